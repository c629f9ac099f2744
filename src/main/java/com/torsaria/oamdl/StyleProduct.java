/*
 * Plain holder for one style entry of the product list; the caller fills its public fields.
 */
package com.torsaria.oamdl;

/**
 * One map style as the vendor's product list describes it.
 */
public final class StyleProduct {
	public String productId = null;
	public String group = null;
	public String category = null;
	public String zipFileName = null;
	public String info_url = null;
	public float version = 0.0f;
}
