package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydevo.pds_sdsmobile.activities.MainActivity;
import com.sydevo.pds_sdsmobile.activities.ProductFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import sdsservice.SDSService;

/**
 * Starts the web service stand-in (once per Robolectric sandbox) and MainActivity against it, as
 * the app starts; helpers drive the screens and wait for the answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRunner {

	protected static SDSService service;
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startApp() throws IOException {
		// Static, so one service serves all tests of the sandbox; the URL uses the port it
		// actually got, not the 0 asked for.
		if (service == null) {
			service = SDSService.start(0, new File("stubs/sdsservice"));
			System.setProperty("pds_sdsmobile.server", "http://127.0.0.1:" + service.getPort() + "/SDS/");
		}
		// The user grants the location permission in the settings: the app doesn't ask for it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// setup() runs create, start and resume, as a launch does; analytics starts its session
		// here.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper, its clock going on as the real one does, until the condition holds,
	 * for ten seconds at most.
	 */
	protected void waitFor(BooleanSupplier condition) {
		// A wall-clock deadline: the answers come from the service's real threads.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Gives the service and the app's background work real time between looper runs.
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
		// ProgressDialog is an AlertDialog too, so it is excluded by name; a dismissed dialog
		// counts as none.
		if (!(dialog instanceof AlertDialog) || dialog instanceof ProgressDialog || !dialog.isShowing()) {
			return null;
		}
		TextView message = dialog.findViewById(android.R.id.message);
		return message.getText().toString();
	}

	/**
	 * Waits until no progress dialog has shown for a while: the requests under way are answered
	 * (two overlapping requests share one progress dialog, and the first answer hides it).
	 */
	protected void settle() {
		// An array, since the lambda can't assign a local.
		int[] quiet = { 0 };
		// Any showing progress dialog resets the count (the assignment yields false). Five quiet
		// checks in a row end the wait: about 100 ms with the 10 ms idle and the 10 ms sleep.
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.anyMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing())
						? (quiet[0] = 0) > 0 : ++quiet[0] >= 5);
	}

	protected String waitForDialog() {
		waitFor(() -> dialogMessage() != null);
		return dialogMessage();
	}

	/** What analytics was told, in order. */
	protected List<String> analytics() {
		return ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg).collect(Collectors.toList());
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

	/** Searches the code and waits for the answer: the product screen or a dialog. */
	protected ProductFragment openProduct(String code) {
		search(code);
		settle();
		Object screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// Null when the lookup ended in a dialog instead.
		return screen instanceof ProductFragment ? (ProductFragment) screen : null;
	}

	protected Spinner spinner(int id) {
		return (Spinner) activity.findViewById(id);
	}

	protected void select(int spinner, String name) {
		// No break: the last entry with the name is chosen, and with none the selection stays.
		for (int i = 0; i < spinner(spinner).getCount(); i++) {
			if (spinner(spinner).getItemAtPosition(i).toString().equals(name)) {
				spinner(spinner).setSelection(i);
			}
		}
		// A new selection can start requests, such as a country's languages.
		settle();
	}

	/** Runs the step with the web service stand-in down. */
	protected void withServiceDown(Runnable step) throws IOException {
		int port = service.getPort();
		service.stop();
		try {
			step.run();
		} finally {
			// The same port, since the app's server address holds it. In finally, so later tests
			// find the service up even when the step fails.
			service = SDSService.start(port, new File("stubs/sdsservice"));
		}
	}
}
