/*
 * Robolectric tests of MainActivity's shell: the action bar and its two tabs, which fragment fills
 * the container, the tab indicators, and the home button (information dialog on start, back to
 * start from a tab). They also cover the short-code warning, the round trip through the scanner
 * intent, and the analytics session. Each test begins with the activity that AppRunner sets up.
 */
package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydevo.pds_sdsmobile.activities.ScanFragment;
import com.sydevo.pds_sdsmobile.activities.SearchFragment;
import com.sydevo.pds_sdsmobile.activities.StartFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class MainActivityTest extends AppRunner {

	private Object screen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/**
	 * Each tab item holds its own indicator image, so the lookup is scoped to that tab's view.
	 */
	private boolean indicatorShown(int tab) {
		return activity.findViewById(tab).findViewById(R.id.tabSelectedIndicatorImageView)
				.getVisibility() == View.VISIBLE;
	}

	@Test
	public void startsOnTheStartScreenWithBothTabs() {
		assertTrue(activity.getActionBar().isShowing());
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
		assertNotNull(((ImageView) activity.findViewById(R.id.scanTabItemView)
				.findViewById(R.id.tabIconImageView)).getDrawable());
		assertTrue(screen() instanceof StartFragment);
		assertFalse(indicatorShown(R.id.searchTabItemView));
		assertFalse(indicatorShown(R.id.scanTabItemView));
		assertEquals("Search", ((TextView) activity.findViewById(R.id.searchTabItemView)
				.findViewById(R.id.tabTitleTextView)).getText().toString());
		// Analytics is read from the FlurryAgent log tag: the session starts with the activity and
		// ends once it is paused and stopped.
		assertEquals(List.of("session started"), analytics());
		controller.pause().stop();
		assertEquals(List.of("session started", "session ended"), analytics());
	}

	@Test
	public void homeOnTheStartScreenShowsTheInformation() {
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals("Version: 1.2.0\nBuild: 21\nAndroid version: " + Build.VERSION.RELEASE, waitForDialog());
	}

	@Test
	public void tabsSwitchScreensAndHomeGoesBackToStart() {
		click(R.id.searchTabItemView);
		assertTrue(screen() instanceof SearchFragment);
		assertTrue(indicatorShown(R.id.searchTabItemView));
		click(R.id.scanTabItemView);
		assertTrue(screen() instanceof ScanFragment);
		assertTrue(indicatorShown(R.id.scanTabItemView));
		assertFalse(indicatorShown(R.id.searchTabItemView));
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// Runs the main looper so that the fragment change triggered by home has happened before
		// the checks.
		idle();
		assertTrue(screen() instanceof StartFragment);
		assertFalse(indicatorShown(R.id.scanTabItemView));
		// Home from a tab only returns to the start screen and shows no information dialog.
		assertEquals(null, dialogMessage());
	}

	@Test
	public void aSearchCodeShorterThanFiveCharactersIsRefused() {
		search("ABCD");
		assertEquals(activity.getString(R.string.search_code_too_short), waitForDialog());
	}

	@Test
	public void aScannedCodeIsLookedUpAsAScan() {
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		click(R.id.scanTabItemView);
		click(R.id.scanButton);
		Intent scan = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Delivers the result as if the scanner app had returned ABCDE12345 under SCAN_RESULT.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "ABCDE12345"));
		assertEquals(activity.getString(R.string.repository_error_no_network), waitForDialog());
		assertTrue(analytics().contains("event FindProductRequest {Type=scan}"));
	}

	@Test
	public void withoutAScannerAppTheScanWarns() {
		// checkActivities makes starting an intent that no activity resolves throw
		// ActivityNotFoundException, as happens here with the scan intent.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(R.id.scanTabItemView);
		click(R.id.scanButton);
		assertEquals(activity.getString(R.string.scan_no_scanner), waitForDialog());
	}
}
