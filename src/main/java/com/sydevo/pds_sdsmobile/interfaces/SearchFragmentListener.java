package com.sydevo.pds_sdsmobile.interfaces;

import java.util.HashMap;

/**
 * Implemented by the activity hosting the search and scan screens: a product was found.
 */
public interface SearchFragmentListener {

	void onProductCodeFound(String productCode, HashMap<String, Boolean> result);
}
