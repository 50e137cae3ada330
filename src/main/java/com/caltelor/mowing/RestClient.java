/*
 * One lazily made RestClient serves every caller. sendJson builds the request body, sends it and
 * waits for the whole reply before it returns. It reports the outcome only through the cookie
 * store, never through a return value or a thrown exception.
 */
package com.caltelor.mowing;

import android.webkit.CookieManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Posts name/value pairs to the web services as one JSON object. The reply, or the failure's
 * message, is stored with CookieManager under "RESULTS", where the caller reads it back.
 */
public class RestClient {

	private static RestClient instance;

	/**
	 * Synchronized, so callers on different threads all receive the same instance.
	 */
	public static synchronized RestClient getInstance() {
		if (instance == null) {
			instance = new RestClient();
		}
		return instance;
	}

	public void sendJson(ArrayList<NameValuePair> nameValuePairs, String url) {
		String results;
		try {
			JSONObject json = new JSONObject();
			for (NameValuePair pair : nameValuePairs) {
				// A null value becomes JSONObject.NULL, so the key still appears in the body as
				// null instead of being dropped; a repeated name keeps only its last value.
				json.put(pair.getName(), pair.getValue() == null ? JSONObject.NULL : pair.getValue());
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			// getInputStream throws for an error status, so a reply such as 500 lands in the catch
			// and its message, not the body, is stored.
			results = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			connection.disconnect();
		} catch (Exception e) {
			// Any failure, from building the JSON to connecting, ends here; a refused connection,
			// for example, stores a message that the save test expects to contain "refused".
			results = e.getMessage();
		}
		// Each call overwrites the previous RESULTS value, so the caller must read it before the
		// next send.
		CookieManager.getInstance().setCookie("RESULTS", results);
	}
}
