/*
 * Runs the product search end to end. A found code opens a ProductFragment with the PDS toggle on,
 * English preselected and a search event logged. An unknown code or a failing lookup shows the
 * no-product dialog, whose negative button starts a mail report, or a warning when no mail app is
 * present. Offline, a network dialog appears instead.
 */
package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ToggleButton;

import com.sydevo.pds_sdsmobile.activities.ProductFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends AppRunner {

	/**
	 * Presses the negative button of the latest dialog, which is the report choice in these tests,
	 * then idles so that the started intent or the next dialog is in place before the caller
	 * checks.
	 */
	private void report() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void aFoundCodeOpensTheProductScreen() {
		assertTrue(openProduct("ABCDE12345") instanceof ProductFragment);
		assertTrue(((ToggleButton) activity.findViewById(R.id.PDSButton)).isChecked());
		assertEquals("English", spinner(R.id.PDSLanguageSpinner).getSelectedItem().toString());
		// The expected text follows the analytics stub's log format: the event name, then the
		// parameters as a sorted map, so Type=search prints as {Type=search}.
		assertTrue(analytics().contains("event FindProductRequest {Type=search}"));
	}

	@Test
	public void anUnknownCodeIsReportedByMail() {
		assertNull(openProduct("ZZZZZ12345"));
		assertEquals(activity.getString(R.string.repository_error_no_product_message), waitForDialog());
		report();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "appsupport@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("SDS/PDS missing product issue.", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Platform: Android\nType of search: search\nProduct code: ZZZZZ12345",
				mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutAMailAppTheReportWarns() {
		// With activity checking on, Robolectric throws when an intent starts that no installed
		// activity resolves, as on a device with no mail client.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		openProduct("ZZZZZ");
		waitForDialog();
		report();
		assertEquals(activity.getString(R.string.startFragment_no_mail_client), waitForDialog());
	}

	@Test
	public void offlineTheSearchSaysSo() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		openProduct("ABCDE12345");
		assertEquals(activity.getString(R.string.repository_error_no_network), waitForDialog());
	}

	@Test
	public void aFailingLookupIsNotFound() throws Exception {
		withServiceDown(() -> assertNull(openProduct("ABCDE12345")));
		assertEquals(activity.getString(R.string.repository_error_no_product_message), waitForDialog());
	}
}
