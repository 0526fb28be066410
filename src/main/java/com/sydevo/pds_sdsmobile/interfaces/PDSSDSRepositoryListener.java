/*
 * Receives the results of PDSSDSRepository requests: there is one callback for each kind of
 * request, and onRepositoryFailed reports a failure of any of them with an error code.
 */
package com.sydevo.pds_sdsmobile.interfaces;

import com.sydevo.pds_sdsmobile.model.businessobjects.Country;
import com.sydevo.pds_sdsmobile.model.businessobjects.Language;
import com.sydevo.pds_sdsmobile.model.businessobjects.SDSDocument;

import java.util.HashMap;
import java.util.Vector;

/**
 * Callbacks of PDSSDSRepository; error codes are its ERROR_ constants.
 */
public interface PDSSDSRepositoryListener {

	void onRepositoryFailed(int errorCode);

	/**
	 * The results map has the same type that SearchFragmentListener.onProductCodeFound passes on
	 * to the hosting activity.
	 */
	void onFindProductFinished(String productCode, HashMap<String, Boolean> results);

	void onPDSLanguagesFinished(Vector<Language> languages);

	void onAILanguagesFinished(Vector<Language> languages);

	void onSDSCountriesFinished(Vector<Country> countries);

	void onSDSLanguagesFinished(Vector<Language> languages);

	void onSDSAvailableDocumentsFinished(Vector<SDSDocument> documents);

	void onPDFDocumentFinished(String fileName);
}
