/*
 * Robolectric tests of how the SDS country spinner is preselected from the device's location. Each
 * test sets the last GPS fix or the provider state on the shadowed LocationManager, and the
 * country the geocoder shadow returns. It then opens product ABCDE12345, switches to the SDS tab,
 * and reads the selected country or waits for the error dialog. The cases cover a fresh fix, a
 * stale fix followed by a new one, an unmatched name, no providers, geocoder failure and providers
 * turned off later.
 */
package com.sydevo.pds_sdsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The SDS country from the device's location: the device's fixes and the geocoder's answer are
 * set here, as a device would give them.
 */
@Config(shadows = LocationTest.Geocoding.class)
public class LocationTest extends AppRunner {

	/**
	 * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000; fix ages are written as multiples of
	 * it.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	/** The geocoder's country for every place; none: the geocoding service fails. */
	@Implements(Geocoder.class)
	public static class Geocoding {
		static String country;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			// A null country makes every lookup throw, which is what aGeocoderFailureIsShown
			// relies on.
			if (country == null) {
				throw new IOException("no geocoding service");
			}
			Address address = new Address(Locale.US);
			address.setCountryName(country);
			return List.of(address);
		}
	}

	private ShadowLocationManager device;

	@Before
	public void setUpDevice() {
		device = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// The field is static and some tests change it, so it is reset before each test.
		Geocoding.country = "United States";
	}

	private Location fix(long age) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// The fix's time is now minus age, so fix(25 * HOUR) looks 25 hours old.
		location.setTime(System.currentTimeMillis() - age);
		return location;
	}

	private String openSDS() {
		openProduct("ABCDE12345");
		click(R.id.SDSButton);
		settle();
		return spinner(R.id.SDSCountrySpinner).getSelectedItem().toString();
	}

	@Test
	public void aFixYoungerThanADayGivesTheCountry() {
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(23 * HOUR));
		// The geocoder answers United States, but the spinner entry is United States of America,
		// so the app's match is not an exact string comparison.
		assertEquals("United States of America", openSDS());
		assertEquals("English", spinner(R.id.SDSLanguageSpinner).getSelectedItem().toString());
		// No update listener is left registered, so a fix this recent is used without asking for
		// new updates.
		assertTrue(device.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void anOlderFixWaitsForTheNextOne() {
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(25 * HOUR));
		// Denmark is the selection until a location is known, as the failure tests also expect.
		assertEquals("Denmark", openSDS());
		device.simulateLocation(fix(0));
		settle();
		assertEquals("United States of America", spinner(R.id.SDSCountrySpinner).getSelectedItem().toString());
		assertTrue(device.getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aCountryNameInNoListEntryLeavesTheSelection() {
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(HOUR));
		Geocoding.country = "Atlantis";
		assertEquals("Denmark", openSDS());
	}

	@Test
	public void withoutALocationProviderTheUserIsTold() {
		for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER)) {
			device.setProviderEnabled(provider, false);
		}
		openSDS();
		assertEquals(activity.getString(R.string.location_manager_error_no_location_services), waitForDialog());
	}

	@Test
	public void aGeocoderFailureIsShown() {
		device.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(HOUR));
		Geocoding.country = null;
		assertEquals("Denmark", openSDS());
		assertEquals(activity.getString(R.string.location_manager_error_no_geocoding_service), waitForDialog());
	}

	@Test
	public void theProviderTurnedOffIsShown() {
		openSDS();
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		device.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(activity.getString(R.string.location_manager_error_location_service_turned_off), waitForDialog());
	}
}
