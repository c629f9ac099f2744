/*
 * Holds one map product's catalogue details, download state and install flags, and defines how
 * entries sort. compareTo ranks by sortOrder first and then by title, ignoring case. Titles come
 * from the attached store products when both entries have one, and from the title fields
 * otherwise.
 */
package com.torsaria.oamdl;

import com.torsaria.oamdl.store.StoreProduct;

import java.util.Set;

public final class MapProductEntry implements Comparable {
	public enum ProductState {
		ADIAPMapProduct_State_Unspecified,
		ADIAPMapProduct_State_Download_Pending,
		ADIAPMapProduct_State_Downloading,
		ADIAPMapProduct_State_Download_Failed,
		ADIAPMapProduct_State_Downloaded,
		ADIAPMapProduct_State_Extracting,
		ADIAPMapProduct_State_Update_Available
	}
	
	public StoreProduct product = null;
	public String title = null;
	public String productId = null;
	public int sortOrder = 0;
	public String filePath = null;
	public String version = null;
	public String description = null;
	public String thumbnailUrl = null;
	public String zipFileName = null;
	
	public float score = 0.0f;
	public long size = 0;
	public long lastModified = 0;
	public String category = null;
	public String[] tags = null;
	public Set<String> countries = null;
	
	public boolean selected = false;
	public ProductState state = null;
	public long downloadId = 0;
	
	public boolean installedLocus = false;
	public boolean installedOrux = false;
	public boolean updateAvailable = false;
	public long lastUpdatedTime = -1;
	
	@Override
	public int compareTo(Object another) {
		int sortOrdComp = 0;
		
		// Passing anything other than a MapProductEntry throws ClassCastException.
		MapProductEntry o2 = (MapProductEntry) another;
		if (this.sortOrder < o2.sortOrder)
			sortOrdComp = -1;
		else if (this.sortOrder > o2.sortOrder)
			sortOrdComp = 1;
		
		if (sortOrdComp != 0)
			return sortOrdComp;
		else if (this.product != null && o2.product != null)
			return this.product.getTitle().compareToIgnoreCase(o2.product.getTitle());
		else
			return this.title.compareToIgnoreCase(o2.title);
	}
}
