/*
 * Keeps one in-memory copy of the user's settings, filled from the private "OAMDL" preferences
 * file the first time getInstance gets a context. save writes the whole copy back. Scalar options
 * map straight to preference keys. The two maps are flattened into a count key plus indexed keys
 * and rebuilt from those keys on load. Callers change the public fields directly and must call
 * save for the changes to persist.
 */
package com.torsaria.oamdl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AppSettings {
	private static AppSettings instance = null;
	
	// Settings
	public boolean firstStart = true;
	public boolean installLocus = false;
	public boolean installOrux = false;
	public String locusPath = null;
	public String oruxPath = null;
	public String temporaryLocation = null;
	public boolean downloadCompressedMaps = false;
	
	public Map<String, Float> purchasedMaps = null;
	public Map<Long, String> pendingDownloads = null;
	
	private AppSettings(Context context) {
		this.load(context);
	}
	
	/**
	 * Builds the instance on the first call that has a non-null context. Before that, a null
	 * context returns null; afterwards the context argument is ignored.
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null && context != null)
			instance = new AppSettings(context);
		return instance;
	}
	
	public void save(Context context) {
		SharedPreferences settings = context.getSharedPreferences("OAMDL", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("firstStart", this.firstStart);
	    editor.putBoolean("installLocus", this.installLocus);
	    editor.putBoolean("installOrux", this.installOrux);
	    editor.putString("locusPath", this.locusPath);
	    editor.putString("oruxPath", this.oruxPath);
	    editor.putString("temporaryLocation", this.temporaryLocation);
	    editor.putBoolean("downloadCompressedMaps", this.downloadCompressedMaps);
	    
	    // Save purchased maps
	    int count = this.purchasedMaps.size();
	    editor.putInt("purchasedMapsCount", count);
	    int i = 0;
	    if (count > 0) {
		    for (Map.Entry<String, Float> e : this.purchasedMaps.entrySet()) {
		    	// Entries become purchasedMapsProductId_0/purchasedMapsVersion_0, _1 and so on, in
		    	// the map's iteration order. The index only pairs a key with its value and carries
		    	// no ordering meaning.
		    	editor.putString("purchasedMapsProductId_" + i, e.getKey());
		    	editor.putFloat("purchasedMapsVersion_" + i, e.getValue());
		    	i++;
		    }
	    }
	    
	    // Save pending downloads
	    count = this.pendingDownloads.size();
	    editor.putInt("pendingDownloadsCount", count);
	    i = 0;
	    if (count > 0) {
		    for (Map.Entry<Long, String> e : this.pendingDownloads.entrySet()) {
		    	editor.putLong("pendingDownloadsId_" + i, e.getKey());
		    	editor.putString("pendingDownloadsProductId_" + i, e.getValue());
		    	i++;
		    }
	    }

	    // An editor's clear is applied before its puts at commit, whatever the call order. This
	    // drops keys left over from an earlier, longer list (for example _2 after the map shrinks
	    // to two entries) while keeping everything written above; commit writes synchronously.
	    editor.clear().commit();
	}
	
	private void load(Context context) {
		SharedPreferences settings = context.getSharedPreferences("OAMDL", Context.MODE_PRIVATE);
	    this.firstStart = settings.getBoolean("firstStart", true);
	    this.installLocus = settings.getBoolean("installLocus", false);
	    this.installOrux = settings.getBoolean("installOrux", false);
	    // The defaults end with a slash because other code appends subfolder names straight onto
	    // these paths.
	    this.locusPath = settings.getString("locusPath", 
	    		Environment.getExternalStorageDirectory().toString() + "/Locus/");
	    this.oruxPath = settings.getString("oruxPath", 
	    		Environment.getExternalStorageDirectory().toString() + "/oruxmaps/");
	    
	    String defTmpLocation;
	    // getExternalStoragePublicDirectory exists only from API 8, so older devices fall back to
	    // a folder in the storage root.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
	    	defTmpLocation = Environment.getExternalStorageDirectory().toString() + "/OAMDL/";
	    else
	    	defTmpLocation = 
	    		Environment.getExternalStoragePublicDirectory(
	    				Environment.DIRECTORY_DOWNLOADS).toString() + "/OAMDL/";
	    
	    (new File(defTmpLocation)).mkdirs();
		// The trailing slash matters: the style download appends "tmpstyle.dat" directly to this
		// value.
		this.temporaryLocation = settings.getString("temporaryLocation", defTmpLocation);
		
	    this.downloadCompressedMaps = settings.getBoolean("downloadCompressedMaps", false);
	    
	    // Load purchased maps
	    this.purchasedMaps = new HashMap<String, Float>();
	    int count = settings.getInt("purchasedMapsCount", 0);
	    for (int i = 0; i < count; i++) {
		    String productIdTag = "purchasedMapsProductId_" + i;
		    String versionTag = "purchasedMapsVersion_" + i;

		    String purchasedMapProductId = settings.getString(productIdTag, null);
		    // A missing product id at some index is skipped, so the loaded map may hold fewer than
		    // count entries. A missing version reads as 0.0.
		    if (purchasedMapProductId != null) {
			    float purchasedMapVersion = settings.getFloat(versionTag, 0.0f);
			    this.purchasedMaps.put(purchasedMapProductId, purchasedMapVersion);
		    }
	    }
	    
	    // Load pending downloads
	    this.pendingDownloads = new HashMap<Long, String>();
	    count = settings.getInt("pendingDownloadsCount", 0);
	    for (int i = 0; i < count; i++) {
		    String idTag = "pendingDownloadsId_" + i;
		    String productIdTag = "pendingDownloadsProductId_" + i;

		    Long pendingDownloadsId = settings.getLong(idTag, -1);
		    // An id of -1 means the key is absent, and that entry is dropped. A present id with no
		    // product id is still stored, mapped to null.
		    if (pendingDownloadsId != -1) {
			    String pendingDownloadsProductId = settings.getString(productIdTag, null);
			    this.pendingDownloads.put(pendingDownloadsId, pendingDownloadsProductId);
		    }
	    }
	}
}
