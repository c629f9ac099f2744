/*
 * Runs the maps screen end to end against a local HTTP server built from a temporary folder. It
 * lists two maps, downloads one successfully, fails the other, then reopens the screen to see an
 * update offered. The shadowed DownloadManager fetches nothing, so complete plays the device's
 * part by fetching the file and sending the completion broadcast. Each open starts through
 * Launch.press, so state comes from saved settings.
 */
package com.torsaria.oamdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class MapsforgeMapsActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadsInstallsAndOffersUpdates() throws Exception {
		File vendor = tmp.newFolder("vendor");
		File alps = map(new File(vendor, "maps/Europe/alps.map"));
		map(new File(vendor, "maps/Asia/altai.map"));
		AppSettings saved = Launch.settings();
		// Only locusPath is set, and download ticks only the Locus checkbox, so maps go to
		// mapsVector/ under this root.
		saved.locusPath = tmp.getRoot() + "/Locus/";
		saved.temporaryLocation = tmp.newFolder("downloads") + "/";
		// Makes the activity fetch the zip URL, which the assertion after the first download
		// checks.
		saved.downloadCompressedMaps = true;
		saved.save(RuntimeEnvironment.getApplication());
		HttpServer server = VendorServer.start(vendor, Integer.getInteger("http.proxyPort"));
		try {
			StickyListHeadersListView list = open();
			// Asia's row comes first, so row 0 is altai and row 1 is alps in the steps below.
			assertEquals(Arrays.asList("Asia: altai (Not downloaded)", "Europe: alps (Not downloaded)"), StylesActivityTest.rows(list));

			ShadowRequest request = download(list, 1);
			assertTrue(request.getUri().toString().endsWith("/alps.map.zip"));
			assertEquals("Europe: alps (Download pending)", StylesActivityTest.rows(list).get(1));
			complete(list, request, DownloadManager.STATUS_SUCCESSFUL);
			AppSettings settings = AppSettings.getInstance(list.getContext());
			File installed = new File(settings.locusPath, "mapsVector/alps.map");
			// The header's size field follows the 20 ASCII bytes and two ints, at offset 28. After
			// install it must hold the file's length instead of the 1 that map wrote.
			try (RandomAccessFile f = new RandomAccessFile(installed, "r")) {
				f.seek(28);
				assertEquals(installed.length(), f.readLong());
			}
			// The test expects the version to be the served file's modification time in days,
			// within 0.01.
			assertEquals(alps.lastModified() / 86400000.0f, settings.purchasedMaps.get("alps"), 0.01f);
			assertEquals("Europe: alps (Downloaded)", StylesActivityTest.rows(list).get(1));
			// The downloaded zip must be gone once it has been installed.
			assertFalse(new File(request.getDestination().getPath()).exists());

			// A failed download has no local file, yet it must still clear pendingDownloads and
			// show the failure toast.
			complete(list, download(list, 0), DownloadManager.STATUS_FAILED);
			assertEquals("Asia: altai (Download failed)", StylesActivityTest.rows(list).get(0));
			assertEquals("Map not installed: altai", ShadowToast.getTextOfLatestToast());
			assertFalse(settings.purchasedMaps.containsKey("altai"));
			assertTrue(settings.pendingDownloads.isEmpty());

			// Moving the modification time two days later raises the served version by about 2, so
			// the reopened screen offers an update for alps. altai, never installed, shows as not
			// downloaded again.
			alps.setLastModified(alps.lastModified() + 2 * 86400000L);
			assertEquals(Arrays.asList("Asia: altai (Not downloaded)", "Europe: alps (Update available)"), StylesActivityTest.rows(open()));
		} finally {
			server.stop(0);
		}
	}

	/** The maps screen as a new start of the app opens it from the map-source chooser, once loaded. */
	static StickyListHeadersListView open() throws Exception {
		Activity maps = Launch.press(R.id.btnDownloadMaps);
		StickyListHeadersListView list = (StickyListHeadersListView) maps.findViewById(R.id.mapsList);
		// The adapter is set only in onPostExecute, so its presence marks the end of loading.
		Launch.settle(() -> list.getAdapter() != null);
		return list;
	}

	/** Taps a row and installs into Locus; returns the download that this enqueues. */
	static ShadowRequest download(StickyListHeadersListView list, int row) {
		// Clicks the wrapped ListView, whose positions match the adapter's.
		list.getWrappedList().performItemClick(null, row, 0);
		AlertDialog dialog = Launch.shownDialog();
		((CheckBox) dialog.findViewById(R.id.cbxInstallLocus)).setChecked(true);
		Launch.click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Takes the first pending id. That is the new download, because every earlier one has
		// completed and been removed.
		long id = AppSettings.getInstance(list.getContext()).pendingDownloads.keySet().iterator().next();
		return shadowOf(shadowOf(downloads(list)).getRequest(id));
	}

	/** Does the device's part: fetches a successful download's file, then reports the download. */
	static void complete(StickyListHeadersListView list, ShadowRequest request, int status) throws Exception {
		// Only success copies a file, so a failed download leaves its destination absent.
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			try (InputStream in = new URL(request.getUri().toString()).openStream()) {
				Files.copy(in, new File(request.getDestination().getPath()).toPath());
			}
		}
		request.setStatus(status);
		list.getContext().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
		// The broadcast is delivered on the main looper, so idling runs checkDownloads before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static DownloadManager downloads(StickyListHeadersListView list) {
		return (DownloadManager) list.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/** A Mapsforge map whose size field is wrong. */
	static File map(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// Writes 20 ASCII bytes, two ints and a long, then 100 zero bytes: 136 bytes in all.
			// The long at offset 28 is 1, so a rewrite to the real length is visible.
			f.write("mapsforge binary OSM".getBytes("US-ASCII"));
			f.writeInt(80);
			f.writeInt(3);
			f.writeLong(1);
			f.write(new byte[100]);
		}
		return file;
	}
}
