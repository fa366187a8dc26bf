/*
 * A single shared instance runs blocking HTTP calls on the calling thread. A GET passes a null
 * form to request, while a POST first builds a URL-encoded form; request then writes any body,
 * checks for HTTP 200, reads the whole reply and parses it as a JSONObject. Every failure,
 * including bad parameter encoding, ends as null, so callers check for null instead of catching
 * exceptions.
 */
package cn.m4399.recharge.utils.common.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Synchronous JSON requests, for worker threads: each returns the reply's JSON object, or null on
 * any failure (network, HTTP status other than 200, a body that is not a JSON object).
 */
public class SyncJsonClient {
	/**
	 * Applied to the connect and the read separately, so a slow call can take up to about 30
	 * seconds in total.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	private static final SyncJsonClient instance = new SyncJsonClient();

	private SyncJsonClient() {
	}

	public static SyncJsonClient getInstance() {
		return instance;
	}

	/**
	 * GET url.
	 */
	public JSONObject getJson(String url) {
		return request(url, null);
	}

	/**
	 * POST params (form encoded, UTF-8) to url.
	 */
	public JSONObject requestJson(String url, Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					// For example, {a: "1 2"} becomes "a=1+2". A null value is sent as an empty
					// value, and the order of pairs follows the map's iteration order.
					form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
				}
			}
		} catch (Exception e) {
			return null;
		}
		// An empty form is not null, so a POST with no parameters is still sent as a POST with an
		// empty body.
		return request(url, form.toString());
	}

	private JSONObject request(String url, String form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// A null form means a GET, and no output stream is opened.
			if (form != null) {
				byte[] body = form.getBytes("UTF-8");
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any status other than 200, including other 2xx codes and redirects not followed,
			// gives null without reading the body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// A reply that is a JSON array or any other non-object text throws here and is turned
			// into null by the catch.
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (Exception e) {
			Logger.logVerbose("SyncJsonClient request failed: " + url + ", " + e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early null returns, so the connection is
				// always released.
				connection.disconnect();
			}
		}
	}
}
