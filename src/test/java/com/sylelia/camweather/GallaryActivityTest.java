/*
 * Each test runs GallaryActivity against a local HTTP server on weather_url's port, which logs
 * every query and answers 200 with OSLO for q=Oslo and 404 otherwise; a 64x48 PNG in the cache
 * directory is the picked photo. The tests follow the full path, the no-network stop and the
 * unknown-city toast.
 */
package com.sylelia.camweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.GridView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GallaryActivityTest {
	/**
	 * Built by PreviewActivityTest.weather with condition 601 and sunrise 0, and compared whole
	 * with the extra the activity forwards.
	 */
	static final String OSLO = PreviewActivityTest.weather(601, 0);
	Context app = RuntimeEnvironment.getApplication();
	List<String> queries = new ArrayList<String>();
	HttpServer server;
	File photo;

	@Before
	public void serve() throws Exception {
		int port = Uri.parse(app.getString(R.string.weather_url)).getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			// Matching the end of the query gives the 200 only when q=Oslo comes last, as it does
			// in the app's format, which puts units first.
			boolean oslo = exchange.getRequestURI().getQuery().endsWith("q=Oslo");
			byte[] body = (oslo ? OSLO : "{\"cod\":\"404\"}").getBytes("UTF-8");
			exchange.sendResponseHeaders(oslo ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		photo = new File(app.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		// An all-transparent 64x48 bitmap; the first test checks width 64 to show this file is the
		// one that was decoded.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void launcherPicksAThemeAndAPhotoThenOpensThePreview() throws Exception {
		assertTrue(app instanceof Set_variables);
		GallaryActivity gallary = AppStart.launch("Oslo");
		assertEquals(6, ((GridView) gallary.findViewById(R.id.grid_themes)).getAdapter().getCount());
		assertEquals(Intent.ACTION_PICK, AppStart.pick(gallary, 2, photo).getAction());
		Intent preview = AppStart.awaitPreview(gallary);
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(2, preview.getIntExtra("image", -1));
		assertEquals(OSLO, preview.getStringExtra("JSONdata"));
		assertEquals(64, ((Set_variables) app).getBitmap().getWidth());
	}

	@Test
	public void noConnectionFetchesNothing() throws Exception {
		// A null active network makes ConnectionDetector report false, so the flow stops after
		// storing the photo and the server sees no query.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		GallaryActivity gallary = AppStart.launch("Oslo");
		AppStart.pick(gallary, 0, photo);
		assertNull(AppStart.awaitPreview(gallary));
		assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(queries.isEmpty());
	}

	@Test
	public void unknownCityOpensNoPreview() throws Exception {
		GallaryActivity gallary = AppStart.launch("Atlantis");
		AppStart.pick(gallary, 0, photo);
		assertNull(AppStart.awaitPreview(gallary));
		assertEquals(app.getString(R.string.no_weather), ShadowToast.getTextOfLatestToast());
		// The query shows that the city is sent as typed and in the format's parameter order.
		assertEquals("units=metric&q=Atlantis", queries.get(0));
	}
}
