/*
 * Tests the settings screen: the folder pickers for both app paths, cancelling a picker, and what
 * is saved when the screen pauses. A second test round-trips the purchased-map and
 * pending-download maps through save and a fresh load. Each Launch.settings call simulates a new
 * process, so values compared after it come from storage.
 */
package com.torsaria.oamdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void picksFoldersAndSavesEveryPathWithOneSlash() throws Exception {
		File locus = tmp.newFolder("Locus");
		new File(locus, "maps").mkdir();
		AppSettings saved = Launch.settings();
		saved.oruxPath = tmp.getRoot() + "/oruxmaps/";
		// Saved without a trailing slash; the final check expects exactly one after the settings
		// screen saves it again.
		saved.temporaryLocation = tmp.getRoot().getPath();
		saved.downloadCompressedMaps = true;
		saved.save(RuntimeEnvironment.getApplication());

		SettingsActivity settings = (SettingsActivity) Launch.press(R.id.btnSettings);
		EditText locusEdit = (EditText) settings.findViewById(R.id.edtLocusPath);
		EditText oruxEdit = (EditText) settings.findViewById(R.id.edtOruxPath);
		assertEquals(saved.oruxPath, oruxEdit.getText().toString());
		assertTrue(((CheckBox) settings.findViewById(R.id.cbxDownloadCompressedMaps)).isChecked());

		// A folder that does not exist opens its nearest existing parent.
		locusEdit.setText(locus + "/not/there");
		settings.findViewById(R.id.btnChangeLocusPath).performClick();
		IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		// The picker is built by hand from the recorded intent, since Robolectric only records a
		// started activity.
		FileDialog picker = (FileDialog) Launch.start(request.intent);
		assertEquals(locus.getPath(), ((TextView) picker.findViewById(R.id.txtPath)).getText().toString());
		ListView folders = (ListView) picker.findViewById(R.id.lstFolders);
		// Row 0 is "../", so the first subfolder is row 1; clicking it moves into maps before
		// selecting.
		assertEquals("maps/", folders.getAdapter().getItem(1));
		shadowOf(folders).performItemClick(1);
		picker.findViewById(R.id.btnSelectFolder).performClick();
		// Hands the picker's result to the settings screen as the system would.
		returnResult(settings, request, picker);
		assertEquals(locus + "/maps", locusEdit.getText().toString());

		settings.findViewById(R.id.btnChangeOruxPath).performClick();
		request = shadowOf(settings).getNextStartedActivityForResult();
		picker = (FileDialog) Launch.start(request.intent);
		// Backing out sets no result, so the settings screen gets RESULT_CANCELED and keeps the
		// old path.
		picker.onBackPressed();
		returnResult(settings, request, picker);
		assertEquals(saved.oruxPath, oruxEdit.getText().toString());

		// Pausing is what writes the edited paths to storage.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(settings);
		AppSettings loaded = Launch.settings();
		// The picked path gains a single trailing slash when saved.
		assertEquals(locus + "/maps/", loaded.locusPath);
		assertEquals(saved.oruxPath, loaded.oruxPath);
		assertEquals(tmp.getRoot() + "/", loaded.temporaryLocation);
		assertTrue(loaded.downloadCompressedMaps);
	}

	@Test
	public void savesAndLoadsPurchasedMapsAndPendingDownloads() throws Exception {
		AppSettings settings = Launch.settings();
		Map<String, Float> purchased = new HashMap<String, Float>();
		purchased.put("alps", 2.5f);
		purchased.put("pyrenees", 7f);
		Map<Long, String> pending = new HashMap<Long, String>();
		// Pending ids need not match purchased products: tatra is pending without being purchased,
		// and both maps must still round-trip unchanged.
		pending.put(3L, "alps");
		pending.put(11L, "tatra");
		settings.purchasedMaps.putAll(purchased);
		settings.pendingDownloads.putAll(pending);
		settings.save(RuntimeEnvironment.getApplication());

		AppSettings loaded = Launch.settings();
		assertEquals(purchased, loaded.purchasedMaps);
		assertEquals(pending, loaded.pendingDownloads);
	}

	static void returnResult(Activity settings, IntentForResult request, Activity picker) {
		// The picker must have finished itself before its result is passed on.
		assertTrue(picker.isFinishing());
		shadowOf(settings).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}
}
