/*
 * Stand-in for the Fast Android Networking library's listener of a text answer (see
 * AndroidNetworking).
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {

	void onResponse(String response);

	void onError(ANError anError);
}
