/*
 * Starts the barcode scanner app through its scan intent and, when that activity returns
 * successfully, takes the scanned text as the product code, marks the search as a scan and passes
 * it to the base class's findProduct lookup. If no installed app answers the intent, a warning
 * dialog is shown instead.
 */
package com.sydevo.pds_sdsmobile.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydevo.pds_sdsmobile.R;
import com.sydevo.pds_sdsmobile.helpers.Utilities;

/**
 * Reads a product code with the barcode scanner app and looks it up.
 */
public class ScanFragment extends BaseSearchFragment implements View.OnClickListener {

	private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_RESULT = "SCAN_RESULT";
	/**
	 * onActivityResult checks this code, so results from any other activity this fragment starts
	 * are ignored.
	 */
	private static final int SCAN_REQUEST = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scan, container, false);
		view.findViewById(R.id.scanButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		try {
			startActivityForResult(new Intent(SCAN_ACTION), SCAN_REQUEST);
		} catch (ActivityNotFoundException e) {
			Utilities.showDialog(getActivity(), getString(R.string.warning),
					getString(R.string.scan_no_scanner));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN_REQUEST && resultCode == Activity.RESULT_OK) {
			productCode = data.getStringExtra(SCAN_RESULT);
			// 2 marks a scanned code; SearchFragment sets 1 for a typed one.
			searchType = 2;
			findProduct(productCode);
		}
	}
}
