/*
 * Stand-in for the Fast Android Networking library, which no registry reached here serves: a GET
 * request with headers, run with HttpURLConnection on a background thread. The answer, or an
 * ANError for an I/O error, an HTTP error status or a body that isn't the expected JSON, is
 * delivered on the main thread.
 */
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidNetworking {

	/**
	 * One thread runs every request in turn, unlike the library, which runs requests on a pool of
	 * threads.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static RequestBuilder get(String url) {
		return new RequestBuilder(url);
	}

	public static class RequestBuilder {
		private final String url;
		private final Map<String, String> headers = new LinkedHashMap<>();

		RequestBuilder(String url) {
			this.url = url;
		}

		public RequestBuilder addHeaders(String name, String value) {
			headers.put(name, value);
			return this;
		}

		/**
		 * Requests run one at a time in the order they are made, so the priority changes nothing.
		 */
		public RequestBuilder setPriority(Priority priority) {
			return this;
		}

		public Request build() {
			return new Request(url, headers);
		}
	}

	public static class Request {
		private final String url;
		private final Map<String, String> headers;
		private final Handler mainThread = new Handler(Looper.getMainLooper());

		Request(String url, Map<String, String> headers) {
			this.url = url;
			this.headers = headers;
		}

		public void getAsString(final StringRequestListener listener) {
			executor.execute(() -> {
				try {
					String body = load();
					mainThread.post(() -> listener.onResponse(body));
				} catch (ANError e) {
					mainThread.post(() -> listener.onError(e));
				}
			});
		}

		public void getAsJSONArray(final JSONArrayRequestListener listener) {
			executor.execute(() -> {
				try {
					JSONArray array = new JSONArray(load());
					mainThread.post(() -> listener.onResponse(array));
				} catch (ANError e) {
					mainThread.post(() -> listener.onError(e));
				} catch (JSONException e) {
					mainThread.post(() -> listener.onError(new ANError(e)));
				}
			});
		}

		/**
		 * Characters that may not stand in a URL as given (a space, a letter beyond ASCII) are
		 * percent-encoded first; escapes already in it stay as they are.
		 */
		private String load() throws ANError {
			try {
				StringBuilder text = new StringBuilder();
				for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
					boolean legal = b > ' ' && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0;
					text.append(legal ? String.valueOf((char) b) : String.format("%%%02X", b & 0xff));
				}
				URL encoded = new URL(text.toString());
				HttpURLConnection connection = (HttpURLConnection) encoded.openConnection();
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				try {
					int status = connection.getResponseCode();
					if (status >= 400) {
						throw new ANError("HTTP " + status + " for " + url);
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						body.write(buffer, 0, n);
					}
					in.close();
					return body.toString("UTF-8");
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				throw new ANError(e);
			}
		}
	}
}
