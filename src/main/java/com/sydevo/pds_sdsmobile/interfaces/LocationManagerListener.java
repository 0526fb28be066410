package com.sydevo.pds_sdsmobile.interfaces;

import com.sydevo.pds_sdsmobile.model.businessobjects.Country;

/**
 * Callbacks of LocationManager; error codes are its LOCATION_MANAGER_ERROR_ constants.
 */
public interface LocationManagerListener {

	void onGetUserCountryFinished(Country country);

	/**
	 * Can come while a location is awaited, as when the providers are turned off.
	 */
	void onLocationManagerFailed(int errorCode);
}
