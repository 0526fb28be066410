/*
 * Static helpers shared by the screens: an alert with one OK button, a connectivity check, Flurry
 * analytics sessions and events, and Serializable objects persisted as Base64 strings in one
 * private SharedPreferences file. saveObject serializes an object and writes it under a key.
 * loadObject reads that key back, decodes it and deserializes it. The typed getters then cast the
 * result to Language or Country, so a key has to be read with the getter that matches the type
 * saved under it.
 */
package com.sydevo.pds_sdsmobile.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.flurry.android.FlurryAgent;
import com.sydevo.pds_sdsmobile.BuildConfig;
import com.sydevo.pds_sdsmobile.R;
import com.sydevo.pds_sdsmobile.model.businessobjects.Country;
import com.sydevo.pds_sdsmobile.model.businessobjects.Language;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * Dialogs, the network check, analytics and the saved choices (serialized objects kept in
 * SharedPreferences under their keys).
 */
public class Utilities {

	private static final String PREFERENCES_NAME = "pds_sdsmobile";

	public static void showDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// A null listener means the OK button only dismisses the dialog.
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	public static boolean isNetworkConnectionAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Gives false both when there is no active network at all (null) and when one exists but
		// is not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Analytics runs in release builds only.
	 */
	public static void turnOnFlurryIfPossible(Context context) {
		if (!BuildConfig.DEBUG) {
			FlurryAgent.onStartSession(context);
		}
	}

	public static void turnOffFlurry(Context context) {
		FlurryAgent.onEndSession(context);
	}

	public static void logEvent(Context context, String eventName, Map<String, String> parameters) {
		FlurryAgent.logEvent(eventName, parameters);
	}

	public static void saveObject(Context context, Serializable object, String key) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream into the byte buffer before toByteArray reads it.
			out.close();
			// NO_WRAP keeps the encoded string on a single line, and loadObject decodes it with
			// the same flag; apply writes in the background.
			preferences(context).edit()
					.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Language getLastSavedLanguage(Context context, String key) {
		return (Language) loadObject(context, key);
	}

	public static Country getLastSavedCountry(Context context, String key) {
		return (Country) loadObject(context, key);
	}

	/**
	 * Null when nothing is saved under the key or it can't be read back.
	 */
	private static Object loadObject(Context context, String key) {
		String saved = preferences(context).getString(key, null);
		if (saved == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(
					new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)));
			Object object = in.readObject();
			in.close();
			return object;
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
