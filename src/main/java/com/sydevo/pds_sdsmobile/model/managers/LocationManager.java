/*
 * Finds the device's country and reports it to one listener through a shared singleton. setContext
 * must come before getUserCountry, which posts a task that reuses a last known fix under a day
 * old. Without such a fix, the task registers this object for updates from the best enabled coarse
 * provider. The first update is then reverse-geocoded and updates are stopped. Disabling the
 * provider in use, or its going out of service, reports an error code and also stops updates.
 */
package com.sydevo.pds_sdsmobile.model.managers;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sydevo.pds_sdsmobile.interfaces.LocationManagerListener;
import com.sydevo.pds_sdsmobile.model.businessobjects.Country;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Resolve the user's location and then resolve the user's country.
 */
public class LocationManager implements LocationListener {

	/**
	 * Created on the first getInstance call and returned to every caller, so listener, context and
	 * providerUsed are shared by all of them.
	 */
	private static LocationManager instance;

	// in milliseconds
	private final static long ONE_DAY_TIME = 60 * 60 * 24 * 1000;

	/**
	 * Codes passed to onLocationManagerFailed: 1 when no enabled provider is found, 2 when
	 * geocoding throws IOException, 3 when the provider in use is disabled, and 4 when it goes out
	 * of service.
	 */
	public static final int LOCATION_MANAGER_ERROR_NO_SERVICES_AVAILABLE = 1;
	public static final int LOCATION_MANAGER_ERROR_NO_GEOCODING_SERVICE_AVAILABLE = 2;
	public static final int LOCATION_MANAGER_ERROR_LOCATION_SERVICE_TURNED_OFF = 3;
	public static final int LOCATION_MANAGER_ERROR_PROVIDER_OUT_OF_SERVICE = 4;

	private LocationManagerListener listener;

	private Context context;
	private android.location.LocationManager manager;
	
	/**
	 * Set only when updates are requested; while it is null, the disable and status callbacks
	 * never match a provider name.
	 */
	private String providerUsed;

	protected LocationManager() {
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void setListener(LocationManagerListener listener) {
		this.listener = listener;
	}

	public static LocationManager getInstance() {
		if (instance == null)
			instance = new LocationManager();
		return instance;
	}

	public void getUserCountry() {
		// The Handler binds to the calling thread's Looper, so the search, including the blocking
		// geocoder call, runs later on that thread.
		Handler h = new Handler();
		h.post(new Runnable() {
			public void run() {
				// region Find user's country
				LocationManager.this.manager = (android.location.LocationManager) LocationManager.this.context
						.getSystemService(Context.LOCATION_SERVICE);
				
				Location lastKnownLocation = null;

				List<String> providers = LocationManager.this.manager
						.getAllProviders();
				// Stops at the first provider, in getAllProviders order, that has any fix; only
				// that fix's age is checked, even if a later provider holds a newer one.
				for (String provider : providers) {
					lastKnownLocation = LocationManager.this.manager
							.getLastKnownLocation(provider);
					if (lastKnownLocation != null) {
						Log.i(getClass().getSimpleName(),"Found last known location for provider " + provider);
						break;
					}
				}

				// if last known location not null, and the time elapsed from
				// its obtaining is no more than 24 hours, then we use
				// it-otherwise we'll request it again.
				if (lastKnownLocation != null && isLastKnownLocationValid(lastKnownLocation)) {
					
					Log.i(getClass().getSimpleName(),"Last known location is valid and will be used.");
					
					// The country passed on is null when geocoding finds no address or fails.
					if (LocationManager.this.listener != null)
						LocationManager.this.listener
								.onGetUserCountryFinished(getCountryBasedOnLocation(lastKnownLocation));
				} else {
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					// With enabledOnly true this returns null when no enabled provider fits, which
					// leads to error code 1.
					String provider = LocationManager.this.manager
							.getBestProvider(criteria, true);
					Log.i(getClass().getSimpleName(),"Last known location was not valid and location will be get using " + provider);
					
					if (provider != null && provider.length() > 0) {
						providerUsed = provider;
						// Minimum interval 10000 ms and minimum distance 10000 m; the listener
						// callbacks below arrive on this object.
						LocationManager.this.manager.requestLocationUpdates(
								provider, 10000L, 10000.0F, LocationManager.this);
					} else {
						if (LocationManager.this.listener != null)
							LocationManager.this.listener
									.onLocationManagerFailed(LOCATION_MANAGER_ERROR_NO_SERVICES_AVAILABLE);
					}
				}
				// endregion
			}
		});
	}

	private Country getCountryBasedOnLocation(Location location) {
		Country country = null;
		try {
			if (location != null) {

				// region Configuration setup
				// The geocoder alone answers in English; the app's locale and resources stay.
				Locale locale = new Locale("en", "US");
				// endregion

				// region Instance setup, get address
				Geocoder gc = new Geocoder(this.context, locale);
				List<Address> addresses = gc.getFromLocation(
						location.getLatitude(), location.getLongitude(), 1);

				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					// A Country is returned even when the address has neither code nor name; those
					// fields then stay unset.
					country = new Country();
					if (address.getCountryCode() != null)
						country.setCode(address.getCountryCode());
					if (address.getCountryName() != null)
						country.setName(address.getCountryName());
				}
				// endregion
			}
		} catch (IOException e) {
			// The method still returns null afterwards, so its caller also calls
			// onGetUserCountryFinished with null.
			if (this.listener != null)
				this.listener
						.onLocationManagerFailed(LOCATION_MANAGER_ERROR_NO_GEOCODING_SERVICE_AVAILABLE);
			e.printStackTrace();
		}

		return country;
	}

	private boolean isLastKnownLocationValid(Location location) {
		// Age is measured against the wall clock: a fix from 3 hours ago gives 10,800,000 ms,
		// below the 86,400,000 ms limit, so it is reused.
		long elapsedTime = System.currentTimeMillis() - location.getTime();
		
		Log.i(getClass().getSimpleName(),"Last known location is " + elapsedTime / 1000 + "seconds old.");
		
		return (elapsedTime < ONE_DAY_TIME);

	}

	@Override
	public void onLocationChanged(Location location) {

		if (listener != null)
			listener.onGetUserCountryFinished(getCountryBasedOnLocation(location));

		// Removing updates after the first fix means each request yields one result.
		manager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) {
		// if provider disabled, then if the provider is the one we use, remove
		// the listener, otherwise don't do anything

		if (provider.equalsIgnoreCase(providerUsed)) {
			Log.i(getClass().getSimpleName(),"Provider " + provider + "has been turned off.");
			if (listener != null)
				listener.onLocationManagerFailed(LOCATION_MANAGER_ERROR_LOCATION_SERVICE_TURNED_OFF);
			manager.removeUpdates(this);
		}

	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		// Unlike onProviderDisabled, this comparison is case-sensitive.
		if (provider.equals(providerUsed)
				&& status == LocationProvider.OUT_OF_SERVICE) {
			Log.i(getClass().getSimpleName(),"Provider "  + provider + "is out of service.");
			if (listener != null)
				listener.onLocationManagerFailed(LOCATION_MANAGER_ERROR_PROVIDER_OUT_OF_SERVICE);

			manager.removeUpdates(this);
		}
	}

}
