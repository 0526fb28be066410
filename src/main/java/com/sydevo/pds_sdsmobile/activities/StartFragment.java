package com.sydevo.pds_sdsmobile.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sydevo.pds_sdsmobile.R;

/**
 * The start screen, shown until a tab is chosen and again after home.
 */
public class StartFragment extends Fragment {

	/**
	 * Only inflates the layout: it holds no listeners or state, so building it again on home loses
	 * nothing.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_start, container, false);
	}
}
