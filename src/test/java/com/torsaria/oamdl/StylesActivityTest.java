/*
 * Drives the styles screen against a local HTTP server built from a temporary folder. It covers
 * the listing, a refresh that replaces the list only once loaded, case-insensitive search, the
 * info button and installing into locusPath. It also covers the help page, a failed refresh after
 * the server stops, and analytics tracking. rows and zip are shared with the other tests.
 */
package com.torsaria.oamdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class StylesActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsFiltersAndInstallsStyles() throws Exception {
		File vendor = tmp.newFolder("vendor");
		// A non-ASCII category checks that names survive the feed and sorting; Cycling still sorts
		// first.
		zip(new File(vendor, "styles/H\u00f6henwege/outdoor.zip"), "outdoor/theme.xml");
		zip(new File(vendor, "styles/Cycling/bike.zip"), "bike/theme.xml");
		HttpServer server = VendorServer.start(vendor, Integer.getInteger("http.proxyPort"));
		StylesActivity styles;
		try {
			styles = (StylesActivity) Launch.press(R.id.btnDownloadStyles);
			StickyListHeadersListView list = (StickyListHeadersListView) styles.findViewById(R.id.stylesList);
			Launch.settle(() -> list.getAdapter() != null);
			assertEquals(Arrays.asList("Cycling: bike", "H\u00f6henwege: outdoor"), rows(list));
			// A refresh shows its list once loaded, and until then leaves the shown one as it is.
			zip(new File(vendor, "styles/Cycling/road.zip"), "road/theme.xml");
			// Background work now runs inline on the calling thread, so the refresh's result waits
			// only on the main looper. The next assert runs before that looper is idled.
			ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
			shadowOf(styles).clickMenuItem(R.id.action_styles_refresh);
			assertEquals(2, rows(list).size());
			Launch.settle(() -> rows(list).size() == 3);
			((EditText) styles.findViewById(R.id.edtSearchStyles)).setText("OUT");
			// Search ignores case, so OUT matches outdoor, and the filtered row keeps its category
			// header.
			assertEquals(Arrays.asList("H\u00f6henwege: outdoor"), rows(list));

			list.getWrappedList().performItemClick(null, 0, 0);
			// The neutral button opens the style's info page instead of installing.
			Launch.click(Launch.shownDialog(), DialogInterface.BUTTON_NEUTRAL);
			Intent details = shadowOf(styles).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, details.getAction());
			assertEquals("http://vendor.example/info/styles/outdoor", details.getDataString());

			AppSettings settings = AppSettings.getInstance(styles);
			// Set on the shared instance after loading, because the install reads it when the
			// dialog is confirmed.
			settings.locusPath = tmp.getRoot() + "/Locus/";
			list.getWrappedList().performItemClick(null, 0, 0);
			AlertDialog install = Launch.shownDialog();
			((CheckBox) install.findViewById(R.id.cbxInstallLocus)).setChecked(true);
			Launch.click(install, DialogInterface.BUTTON_POSITIVE);
			// Installing runs off the main thread, and its end is marked by the toast.
			Launch.settle(() -> ShadowToast.getLatestToast() != null);
			assertEquals("Style installed.", ShadowToast.getTextOfLatestToast());
			// The theme lands under mapsVector/_themes/ with its zip's folder layout. Its content
			// equals its entry name, as zip writes it.
			assertEquals("outdoor/theme.xml", ZipProcessorTest.read(new File(settings.locusPath, "mapsVector/_themes/outdoor/theme.xml")));
			// The ticked checkbox is remembered in the settings.
			assertTrue(settings.installLocus);
		} finally {
			server.stop(0);
		}

		shadowOf(styles).clickMenuItem(R.id.action_styles_help);
		assertEquals("http://www.vendor.example/andro_downloader#styles", shadowOf(styles).getNextStartedActivity().getDataString());
		// With the server stopped, the refresh fails and shows the connection-error dialog instead
		// of a list.
		shadowOf(styles).clickMenuItem(R.id.action_styles_refresh);
		Launch.settle(() -> Launch.shownDialog() != null);
		assertEquals(styles.getString(R.string.connection_error), shadowOf(Launch.shownDialog()).getMessage());

		OAMDLApplication app = (OAMDLApplication) styles.getApplication();
		Tracker tracker = app.getTracker(OAMDLApplication.TrackerId.APP_TRACKER);
		// Opening the styles screen records one hit under the name Styles. Trackers are cached per
		// id and differ between ids.
		assertEquals("Styles", tracker.screenName);
		assertEquals(1, tracker.hits.size());
		assertSame(tracker, app.getTracker(OAMDLApplication.TrackerId.APP_TRACKER));
		assertNotSame(tracker, app.getTracker(OAMDLApplication.TrackerId.GLOBAL_TRACKER));
	}

	/** Each row as "header: text". */
	static List<String> rows(StickyListHeadersListView list) {
		StickyListHeadersAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		// Header and row views are requested with null convertViews, so each is inflated fresh and
		// holds only that position's text.
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getHeaderView(i, null, list)).getText() + ": "
					+ ((TextView) adapter.getView(i, null, list)).getText());
		return rows;
	}

	/** A zip holding one entry whose content is its own name. */
	static void zip(File file, String entry) throws Exception {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			// The entry's bytes are its own name, so a test can tell from the content which entry
			// was extracted.
			out.write(entry.getBytes("UTF-8"));
		}
	}
}
