package com.sydevo.pds_sdsmobile.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sydevo.pds_sdsmobile.R;
import com.sydevo.pds_sdsmobile.helpers.Utilities;

/**
 * Looks up a typed product code. The repository takes the first five characters as the quality,
 * so a shorter code gets a warning instead of a lookup.
 */
public class SearchFragment extends BaseSearchFragment implements View.OnClickListener {

	private EditText searchCodeEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		searchCodeEditText = (EditText) view.findViewById(R.id.searchCodeEditText);
		view.findViewById(R.id.searchButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		String code = searchCodeEditText.getText().toString().trim();
		// Trimmed before the check, so " ABCD " counts as four characters and is refused.
		if (code.length() < 5) {
			Utilities.showDialog(getActivity(), getString(R.string.warning),
					getString(R.string.search_code_too_short));
		} else {
			productCode = code;
			// 1 marks a typed code, as 2 marks a scanned one.
			searchType = 1;
			findProduct(code);
		}
	}
}
