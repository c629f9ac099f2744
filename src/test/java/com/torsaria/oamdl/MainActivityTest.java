/*
 * Checks the main screen's buttons: which are visible, and that the maps button shows a chooser.
 * The chooser's first entry opens the Mapsforge list and its cancel opens nothing. The styles and
 * settings buttons start their screens, and help opens a web page.
 */
package com.torsaria.oamdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsOpenTheirScreensAndPages() throws Exception {
		Activity main = Launch.app();
		// The app runs with its own Application subclass, which the styles test casts to for its
		// trackers.
		assertEquals(OAMDLApplication.class, main.getApplication().getClass());
		for (int id : new int[] { R.id.btnDownloadMaps, R.id.btnDownloadStyles, R.id.btnSettings, R.id.btnGeneralHelp })
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btnRequestMaps).getVisibility());

		main.findViewById(R.id.btnDownloadMaps).performClick();
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Mapsforge", chooser.getListView().getAdapter().getItem(0));
		shadowOf(chooser).clickOnItem(0);
		assertEquals(MapsforgeMapsActivity.class.getName(), started(main).getComponent().getClassName());
		assertFalse(chooser.isShowing());

		main.findViewById(R.id.btnDownloadMaps).performClick();
		chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Cancelling closes the chooser without starting any screen, which the null check after it
		// confirms.
		Launch.click(chooser, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(chooser.isShowing());
		assertEquals(null, started(main));

		main.findViewById(R.id.btnDownloadStyles).performClick();
		assertEquals(StylesActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.btnSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.btnGeneralHelp).performClick();
		Intent help = started(main);
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://www.map-provider.example/andro_downloader", help.getDataString());
	}

	/**
	 * Consumes the next started intent, so each check sees only what the last click started. It
	 * returns null when nothing was started.
	 */
	static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
