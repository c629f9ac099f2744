/*
 * Test helpers that start the app under Robolectric as a fresh process would, and step from the
 * main screen to another screen. One test renders the resulting screen to a PNG. app resets the
 * settings singleton, press clicks a button and follows any chooser, and start builds an activity
 * from an intent. settle and click drive the paused main looper so posted work runs. Other tests
 * use these helpers and must call settings before any activity reads them.
 */
package com.torsaria.oamdl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does and writes what the screen shows to target/screen.png
 * (mvn test -Dtest=Launch). With -Dpress=<button id> that main-screen button is pressed first and
 * the screen it opens (through the first entry of a chooser) is shown once it has loaded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	/** MainActivity, started through the manifest's launcher entry as in a new process. */
	static Activity app() throws Exception {
		settings();
		Context context = RuntimeEnvironment.getApplication();
		return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** AppSettings as a new process loads them. */
	static AppSettings settings() throws Exception {
		// Clearing the private static instance makes the next getInstance build a new object from
		// saved storage. Tests use this to check persistence.
		Field instance = AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return AppSettings.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The screen that a main-screen button opens, through the first entry of the chooser it may show. */
	static Activity press(int button) throws Exception {
		Activity main = app();
		main.findViewById(button).performClick();
		// A button that starts a screen directly leaves a pending intent. Otherwise it has shown a
		// chooser, whose first item is clicked.
		if (shadowOf(main).peekNextStartedActivity() == null)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// getNextStartedActivity consumes the intent, so the caller's own later checks see only
		// what happens afterwards.
		return start(shadowOf(main).getNextStartedActivity());
	}

	static Activity start(Intent intent) {
		try {
			Class<? extends Activity> screen =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup runs create, start, postCreate, resume and visible, so the screen is showing
			// and its onResume registrations exist.
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until done holds, for at most ten seconds, while background tasks post results. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms. Background threads post their results to the main looper, which runs
		// only when idled here.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
		}
		throw new AssertionError("timed out");
	}

	/** Presses a dialog's button, whose listener runs on the main looper. */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog that shows last, unless it is a progress dialog. */
	static AlertDialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded explicitly. A dismissed dialog
		// also yields null.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
				? (AlertDialog) dialog : null;
	}

	@Test
	public void screen() throws Exception {
		String press = System.getProperty("press");
		// The property names a field of R.id, read by reflection; for example,
		// -Dpress=btnSettings.
		Activity activity = press == null ? app() : press(R.id.class.getField(press).getInt(null));
		// Waits until no progress dialog is showing, which marks the end of the screen's loading.
		settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
		View decor = activity.getWindow().getDecorView();
		// setup has already laid out the decor view, giving the bitmap its size. NATIVE graphics
		// mode makes drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
