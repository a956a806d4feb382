/*
 * Blocks for the whole request and decodes the body as UTF-8, which is why GallaryActivity calls
 * it off the main thread.
 */
package com.sylelia.camweather;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the weather JSON as text.
 */
public class JSONParser {

	/** An HTTP GET of url: the body as text, or null when the request fails or is refused. */
	public String getJSONFromUrl(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// Copies 4096-byte chunks until read returns -1 at end of stream; the output
				// buffer grows to hold the whole body.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				// Runs on every path, including the non-200 early return, before the outer catch
				// logs any exception.
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.e("JSONParser", "" + e);
			return null;
		}
	}
}
