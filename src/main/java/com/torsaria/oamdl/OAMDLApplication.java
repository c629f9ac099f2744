/*
 * Lazily creates and caches one Google Analytics tracker per TrackerId, so each id gets the same
 * Tracker object on every later call for as long as the application object lives.
 */
package com.torsaria.oamdl;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class OAMDLApplication extends Application 
{
	public enum TrackerId 
	{
	      APP_TRACKER,
	      GLOBAL_TRACKER,
	      ECOMMERCE_TRACKER,
	}

	HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	/**
	 * Synchronized because the HashMap is not, so two threads asking for a missing id cannot both
	 * create a tracker and overwrite each other's entry.
	 */
	final synchronized Tracker getTracker(TrackerId trackerId) 
	{

		if (!trackers.containsKey(trackerId)) 
		{

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			// Every tracker id uses the same tracking id
			if (trackerId == TrackerId.APP_TRACKER) 
			{
				t = analytics.newTracker("UA-XXXXXXXX-XX");
				
			} else if (trackerId == TrackerId.GLOBAL_TRACKER) 
			{
				t = analytics.newTracker("UA-XXXXXXXX-XX");
				
			} else 
			{
				t = analytics.newTracker("UA-XXXXXXXX-XX");
			}
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}
}
