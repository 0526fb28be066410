package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sydevo.pds_sdsmobile.activities.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import sdsservice.SDSService;

/**
 * Starts the web service stand-in (once per Robolectric sandbox) and MainActivity against it, as
 * the app starts; helpers drive the screens and wait for the answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {

	protected static SDSService service;
	protected MainActivity activity;

	@Before
	public void startApp() throws IOException {
		if (service == null) {
			service = SDSService.start(0, new File("stubs/sdsservice"));
			System.setProperty("pds_sdsmobile.server", "http://127.0.0.1:" + service.getPort() + "/SDS/");
		}
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	protected void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** The message of the latest dialog but a progress dialog, once it shows; else null. */
	protected String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	protected String waitForDialog() {
		waitFor(() -> dialogMessage() != null);
		return dialogMessage();
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected void search(String code) {
		click(R.id.searchTabItemView);
		((EditText) activity.findViewById(R.id.searchCodeEditText)).setText(code);
		click(R.id.searchButton);
	}

	protected boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
