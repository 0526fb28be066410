/*
 * Shared base for the product-lookup screens: a subclass sets productCode and searchType, then
 * calls findProduct, which shows a progress dialog, makes this fragment the listener of the shared
 * repository from Registry, starts the lookup and logs an analytics event. The repository answers
 * through onFindProductFinished or onRepositoryFailed, and both close the dialog first, so
 * findProduct must have run before either arrives. A hit on either document kind goes to the
 * hosting activity, captured in onAttach; a miss opens a dialog that can lead to a prefilled
 * support mail.
 */
package com.sydevo.pds_sdsmobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.sydevo.pds_sdsmobile.R;
import com.sydevo.pds_sdsmobile.helpers.Utilities;
import com.sydevo.pds_sdsmobile.interfaces.PDSSDSRepositoryListener;
import com.sydevo.pds_sdsmobile.interfaces.SearchFragmentListener;
import com.sydevo.pds_sdsmobile.model.businessobjects.Country;
import com.sydevo.pds_sdsmobile.model.businessobjects.Language;
import com.sydevo.pds_sdsmobile.model.businessobjects.SDSDocument;
import com.sydevo.pds_sdsmobile.model.managers.Registry;
import com.sydevo.pds_sdsmobile.model.repositories.PDSSDSRepository;

import java.util.HashMap;
import java.util.Vector;

public class BaseSearchFragment extends Fragment implements
		PDSSDSRepositoryListener {

	protected SearchFragmentListener listener;
	protected String productCode;
	// 1 = text search, 2 = barcode scan
	protected int searchType;

	private ProgressDialog progressDialog;

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity does not implement
		// SearchFragmentListener, so any activity hosting these fragments must implement it.
		listener = (SearchFragmentListener) activity;
		super.onAttach(activity);
	}

	protected void findProduct(String code) {
		progressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.please_wait), true);
		progressDialog.show();
		PDSSDSRepository repository = Registry.getInstance()
				.getPDSSDSRepository();
		// Listener and context are set before the lookup starts so results come back to this
		// fragment; because the repository is shared through Registry, the fragment that called
		// last is the one that receives them.
		repository.setListener(this);
		repository.setContext(getActivity());
		repository.findProduct(code);
		// searchType picks the label: 1 gives the search string, 2 the scan string, and any other
		// value leaves the logged Type parameter empty.
		String searchTypeString = "";
		if (searchType == 1) {
			searchTypeString = getString(R.string.search_type);
		} else if (searchType == 2) {
			searchTypeString = getString(R.string.scan_type);
		}
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("Type", searchTypeString);
		Utilities.logEvent(getActivity(), "FindProductRequest", parameters);
	}

	private void showProductNotFoundDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.repository_error_no_product_title);
		builder.setMessage(R.string.repository_error_no_product_message);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The negative button serves as a report action rather than a cancel: it closes the dialog
		// and then opens the mail composer.
		builder.setNegativeButton(R.string.reposrt_issue,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showIssueMail();
					}
				});
		builder.create().show();
	}

	private void showIssueMail() {
		String[] recipients = { "appsupport@vendor.example" };
		String subject = "SDS/PDS missing product issue.";
		String searchTypeString = "";
		if (searchType == 1) {
			searchTypeString = getString(R.string.search_type);
		} else if (searchType == 2) {
			searchTypeString = getString(R.string.scan_type);
		}
		// The body uses the productCode field, which the subclass must have set, and the same
		// searchType-to-label mapping as findProduct.
		String body = String.format(
				"Platform: Android\nType of search: %s\nProduct code: %s",
				searchTypeString, productCode);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		// With no app able to handle ACTION_SEND, startActivity throws ActivityNotFoundException,
		// which is caught so a warning dialog appears instead of a crash.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			Utilities.showDialog(getActivity(), getString(R.string.warning),
					getString(R.string.startFragment_no_mail_client));
		}
	}

	@Override
	public void onRepositoryFailed(int errorCode) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Only the no-network and product-not-found codes get a dialog; any other code just
		// dismisses the progress dialog.
		switch (errorCode) {
		case PDSSDSRepository.ERROR_NO_NETWORK:
			Utilities.showDialog(getActivity(),
					getString(R.string.product_sorry_title),
					getString(R.string.repository_error_no_network));
			break;
		case PDSSDSRepository.ERROR_PRODUCT_NOT_FOUND:
			showProductNotFoundDialog();
			break;
		}
	}

	@Override
	public void onPDSLanguagesFinished(Vector<Language> pdsLanguages) {
	}

	@Override
	public void onAILanguagesFinished(Vector<Language> aiLanguages) {
	}

	@Override
	public void onPDFDocumentFinished(String path) {
	}

	@Override
	public void onFindProductFinished(String productCode,
			HashMap<String, Boolean> results) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A missing key counts as false, so a map lacking both "PDSSuccess" and "SDSSuccess" is
		// treated as not found, while e.g. {PDSSuccess=false, SDSSuccess=true} still goes to the
		// listener with the whole map.
		boolean isPDSAvailable = false;
		boolean isSDSAvailable = false;
		if (results.get("PDSSuccess") != null) {
			isPDSAvailable = results.get("PDSSuccess");
		}
		if (results.get("SDSSuccess") != null) {
			isSDSAvailable = results.get("SDSSuccess");
		}
		if (!isPDSAvailable && !isSDSAvailable) {
			showProductNotFoundDialog();
		} else {
			if (listener != null) {
				listener.onProductCodeFound(productCode, results);
			}
		}
	}

	@Override
	public void onSDSCountriesFinished(Vector<Country> sdsCountries) {
	}

	@Override
	public void onSDSLanguagesFinished(Vector<Language> sdsLanguages) {
	}

	@Override
	public void onSDSAvailableDocumentsFinished(Vector<SDSDocument> sdsDocuments) {
	}
}
