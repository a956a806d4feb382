/*
 * Each test opens PreviewActivity through open, as GallaryActivity would, then checks one
 * behavior: the text overlay, a JPEG saved under DCIM, share and Instagram intents for
 * .WeatherCam/picture.jpg, failures when those paths are blocked, the gallery button, the menu,
 * the capture helpers and the icon choice. weather fixes sunset one minute after NOW, so the tests
 * move sunrise to switch between day and night.
 */
package com.sylelia.camweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
	/**
	 * Seconds since the epoch, the unit of the JSON's sunrise and sunset, taken once when the
	 * class loads.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;
	Set_variables app = (Set_variables) RuntimeEnvironment.getApplication();
	PreviewActivity a;

	static String weather(int id, long sunrise) {
		return "{\"name\":\"Oslo\",\"weather\":[{\"id\":" + id + ",\"description\":\"light snow\"}],\"main\":{\"temp\":-3.6},"
				+ "\"wind\":{\"speed\":4.1},\"sys\":{\"sunrise\":" + sunrise + ",\"sunset\":" + (NOW + 60) + "}}";
	}

	/** Opens PreviewActivity as GallaryActivity does: the photo in Set_variables, then the extras. */
	void open(int image, String json) {
		// Stored before setup, which runs the activity from create through resume;
		// overlayShowsTheWeatherOverThePhoto checks that this same object is displayed.
		app.setBitmap(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		Intent i = new Intent(app, PreviewActivity.class).putExtra("image", image).putExtra("JSONdata", json);
		a = Robolectric.buildActivity(PreviewActivity.class, i).setup().get();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void assertIcon(int drawable) {
		Object icon = ((ImageView) a.findViewById(R.id.weather_icon)).getDrawable();
		// A null drawable counts as resource 0, so assertIcon(0) means no icon is set; any other
		// drawable must be a BitmapDrawable or the cast fails.
		assertEquals(drawable, icon == null ? 0 : shadowOf((BitmapDrawable) icon).getCreatedFromResId());
	}

	Intent send(int button) {
		open(1, weather(601, 0));
		a.findViewById(button).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared file is a fixed path under external storage; a length above zero shows the
		// overlay was written before the chooser started.
		File picture = new File(Environment.getExternalStorageDirectory(), ".WeatherCam/picture.jpg");
		assertTrue(picture.length() > 0);
		assertEquals(Uri.fromFile(picture), send.getParcelableExtra(Intent.EXTRA_STREAM));
		return send;
	}

	@Test
	public void overlayShowsTheWeatherOverThePhoto() {
		open(2, weather(601, NOW - 60));
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.f_view)).getChildCount());
		assertEquals("OSLO", text(R.id.city_field));
		assertEquals("LIGHT SNOW", text(R.id.details_field));
		assertEquals("4.1/kmph", text(R.id.txt_wind));
		// The expected values show the activity upper-casing name and description, rounding -3.6
		// to -4 with the Celsius sign and labelling wind 4.1 as kmph without converting it.
		assertEquals("-4\u2103", text(R.id.current_temperature_field));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(R.id.updated_field));
		assertIcon(R.drawable.ic_wsnowy);
		assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());
		assertSame(app.getBitmap(), ((BitmapDrawable) a.img_galimage.getDrawable()).getBitmap());
	}

	@Test
	public void saveWritesAJpegUnderDcimAndAsksTheMediaScanner() throws Exception {
		open(0, weather(601, 0));
		a.findViewById(R.id.action_save).performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM/WeatherCam").listFiles();
		assertTrue(saved[0].getName().matches("IMG_\\d+\\.jpg"));
		FileInputStream in = new FileInputStream(saved[0]);
		// The first two bytes are read as one big-endian number; 0xFFD8 is the JPEG start-of-image
		// marker.
		assertEquals(0xFFD8, in.read() << 8 | in.read());
		in.close();
		assertEquals("save to:" + saved[0].getPath(), ShadowToast.getTextOfLatestToast());
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
	}

	@Test
	public void failedWritesSaveAndShareNothing() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		// A directory where the picture file should be and a plain file named DCIM make both
		// writes fail, so share and Instagram start nothing and save reports not saved.
		new File(storage, ".WeatherCam/picture.jpg").mkdirs();
		new File(storage, "DCIM").createNewFile();
		open(0, weather(601, 0));
		a.findViewById(R.id.action_share).performClick();
		a.findViewById(R.id.action_insta).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.action_save).performClick();
		assertEquals("not saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOpensAChooserForTheJpeg() {
		assertEquals("image/JPEG", send(R.id.action_share).getType());
	}

	@Test
	public void instagramGetsTheJpegWithItsCaption() {
		Intent send = send(R.id.action_insta);
		assertEquals("image/*", send.getType());
		assertEquals("com.instagram.android", send.getPackage());
		assertEquals("#WeatherCam", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void galleryButtonGoesBackToTheThemes() {
		open(4, weather(601, 0));
		a.findViewById(R.id.action_gal).performClick();
		assertEquals(GallaryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuHandlesSettings() {
		open(5, weather(601, 0));
		RoboMenu menu = new RoboMenu(a);
		assertTrue(a.onCreateOptionsMenu(menu));
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void captureHelpersAndChangeCity() {
		open(3, weather(601, 0));
		int width = a.lyout_wimage.getWidth(), height = a.lyout_wimage.getHeight();
		// convertToBitmap is expected to hand back the view's own drawing cache object, while
		// viewToBitmap draws into a new bitmap of the view's size.
		assertSame(a.lyout_wimage.getDrawingCache(), a.convertToBitmap(a.lyout_wimage));
		Bitmap drawn = a.viewToBitmap(a.lyout_wimage);
		assertEquals(width + "x" + height, drawn.getWidth() + "x" + drawn.getHeight());
		// The field is cleared first, so finding OSLO afterwards shows that changeCity redraws
		// from the stored JSON rather than from its argument.
		a.cityField.setText("");
		a.changeCity("Paris");
		assertEquals("OSLO", text(R.id.city_field));
	}

	@Test
	public void iconFollowsTheCodeGroupAndDayOrNight() throws Exception {
		open(0, weather(601, 0));
		// The codes pair with the icons by index; 900 expects 0, meaning no icon is set.
		int[] codes = { 211, 301, 500, 611, 741, 804, 900, 800, -800 };
		int[] icons = { R.drawable.ic_wreadytorain, R.drawable.ic_wsomerain, R.drawable.ic_wrainy, R.drawable.ic_wsnowy,
				R.drawable.ic_wsomeclouds, R.drawable.ic_wcloudy, 0, R.drawable.ic_wsun, R.drawable.ic_wmoon };
		for (int i = 0; i < codes.length; i++) {
			// -800: 800 before sunrise
			a.json = new JSONObject(weather(Math.abs(codes[i]), codes[i] < 0 ? NOW + 30 : NOW - 60));
			a.changeCity("Oslo");
			assertIcon(icons[i]);
		}
	}

	@Test
	public void jsonWithoutTheFieldsLeavesThemEmpty() {
		// A JSON with only a name must still render: the missing fields leave the text empty, no
		// icon is set and the progress bar still hides.
		open(0, "{\"name\":\"Paris\"}");
		assertEquals("PARIS", text(R.id.city_field));
		assertEquals("", text(R.id.details_field) + text(R.id.current_temperature_field));
		assertIcon(0);
		assertEquals(View.GONE, a.findViewById(R.id.progressbar).getVisibility());
	}
}
