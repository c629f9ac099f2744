/*
 * Holds a store product's title, which is set only at construction.
 */
package com.torsaria.oamdl.store;

/**
 * A product as a store lists it.
 */
public class StoreProduct {
	private String title = null;

	public StoreProduct(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
