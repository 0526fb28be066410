/*
 * Hosts one content area, R.id.fragmentContainer, and swaps it between start, search, scan and
 * product fragments in response to two tab views, the action bar and found products. Each load
 * method replaces the container with a new fragment instance using a fade transition and sets
 * isOnStartScreen, which decides what an action-bar tap does. Tab selection is kept by hand: the
 * tapped tab is selected and the other cleared, and both are cleared on returning to start. Search
 * and scan fragments report a found product through onProductCodeFound, which opens the product
 * fragment with the code and availability map.
 */
package com.sydevo.pds_sdsmobile.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.sydevo.pds_sdsmobile.R;
import com.sydevo.pds_sdsmobile.helpers.Utilities;
import com.sydevo.pds_sdsmobile.interfaces.SearchFragmentListener;
import com.sydevo.pds_sdsmobile.views.TabItemView;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements
		View.OnClickListener, SearchFragmentListener {

	/**
	 * True only while the start fragment is shown; every load method sets it, and
	 * onOptionsItemSelected reads it to choose between going back to start and showing the
	 * information dialog.
	 */
	private boolean isOnStartScreen;

	private TabItemView searchTabItemView;
	private TabItemView scanTabItemView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Analytics is switched on in onCreate and again in onRestart, as onStop switches it off.
		Utilities.turnOnFlurryIfPossible(this);
		setContentView(R.layout.activity_main);

		searchTabItemView = (TabItemView) findViewById(R.id.searchTabItemView);
		scanTabItemView = (TabItemView) findViewById(R.id.scanTabItemView);
		searchTabItemView.setOnClickListener(this);
		searchTabItemView.setTitle(getString(R.string.tabSearchTitle));
		searchTabItemView.setIconImage(R.drawable.search_icon);
		scanTabItemView.setOnClickListener(this);
		scanTabItemView.setTitle(getString(R.string.tabScanTitle));
		scanTabItemView.setIconImage(R.drawable.barcode_icon);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setLogo(R.drawable.ic_launcher);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		// The start fragment is loaded on each onCreate, so the screen opens on it with neither
		// tab selected.
		loadStartFragment();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Utilities.turnOnFlurryIfPossible(this);
	}

	@Override
	protected void onStop() {
		Utilities.turnOffFlurry(this);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any action-bar item arrives here: away from the start screen it acts as back-to-start
		// and clears both tabs, while on the start screen it shows the version information dialog.
		if (!isOnStartScreen) {
			loadStartFragment();
			searchTabItemView.setSelected(false);
			scanTabItemView.setSelected(false);
		} else {
			showInformationDialog();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// Tabs are matched against the stored views, and the other tab is cleared before the new
		// one is selected, so at most one tab appears selected.
		if (v.equals(searchTabItemView)) {
			scanTabItemView.setSelected(false);
			searchTabItemView.setSelected(true);
			loadSearchFragment();
		} else if (v.equals(scanTabItemView)) {
			searchTabItemView.setSelected(false);
			scanTabItemView.setSelected(true);
			loadScanFragment();
		}
	}

	private void loadStartFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// A fresh fragment is created on each call, so nothing from an earlier visit to that
		// screen is carried over.
		StartFragment startFragment = new StartFragment();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.fragmentContainer, startFragment);
		fragmentTransaction.commit();
		// On the start screen the up arrow is hidden but the home button stays enabled, so tapping
		// the logo still reaches onOptionsItemSelected, which then shows the information dialog.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		isOnStartScreen = true;
	}

	private void loadSearchFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		SearchFragment searchFragment = new SearchFragment();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.fragmentContainer, searchFragment);
		fragmentTransaction.commit();
		// Search and scan show the up arrow, which leads back to start through
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		isOnStartScreen = false;
	}

	private void loadScanFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		ScanFragment scanFragment = new ScanFragment();
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.fragmentContainer, scanFragment);
		fragmentTransaction.commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		isOnStartScreen = false;
	}

	private void loadProductFragment(String productCode,
			HashMap<String, Boolean> result) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		ProductFragment productFragment = new ProductFragment();
		// Code and result map are handed over before the commit so the product fragment has them
		// when it is created; the up arrow and tab selection are left as the search or scan screen
		// set them.
		productFragment.setProductCode(productCode);
		productFragment.setResult(result);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.replace(R.id.fragmentContainer, productFragment);
		fragmentTransaction.commit();
		isOnStartScreen = false;
	}

	@SuppressLint("DefaultLocale")
	private void showInformationDialog() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionNumber = String.format("%s %s",
				getString(R.string.information_version_number),
				packageInfo.versionName);
		// versionCode is an int filled into %d, so e.g. a versionCode of 21 shows as the build
		// label followed by 21.
		String buildNumber = String.format("%s %d",
				getString(R.string.information_build_number),
				packageInfo.versionCode);
		String systemVersion = String.format("%s %s",
				getString(R.string.information_android_version),
				Build.VERSION.RELEASE);
		// The message has three label-value lines: app version name, build number and Android
		// release.
		String message = String.format("%s\n%s\n%s", versionNumber, buildNumber,
				systemVersion);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.information_title));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	public void onProductCodeFound(String productCode,
			HashMap<String, Boolean> result) {
		// Called by BaseSearchFragment only when at least one document kind is available, and it
		// just swaps in the product screen.
		loadProductFragment(productCode, result);
	}
}
