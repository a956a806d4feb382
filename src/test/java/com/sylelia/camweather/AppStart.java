/*
 * launch, pick and awaitPreview drive the launcher as a user would and must run in that order.
 * start chains them from system properties and prints the preview's fields, and
 * GallaryActivityTest reuses the same three helpers.
 */
package com.sylelia.camweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start as Android would make it, in Robolectric, against the weather stand-in: run by
 * the README's start command (properties city, theme and photo), not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	static GallaryActivity launch(String city) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the city is in place before onActivityResult reads it.
		app.getSharedPreferences("city", 0).edit().putString("city", city).commit();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the manifest's launcher intent, so the cast fails if that launcher
		// is not GallaryActivity.
		Class<? extends Activity> launcher = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
		return (GallaryActivity) Robolectric.buildActivity(launcher, main).setup().get();
	}

	/** Taps a theme and hands the photo back as the gallery would; returns what the tap asked for. */
	static Intent pick(GallaryActivity gallary, int theme, File photo) {
		GridView grid = (GridView) gallary.findViewById(R.id.grid_themes);
		grid.performItemClick(grid.getAdapter().getView(theme, null, grid), theme, theme);
		Intent asked = shadowOf(gallary).getNextStartedActivity();
		// Robolectric only records the picker intent, so the result is handed back by hand with a
		// file URI that openInputStream can read.
		shadowOf(gallary).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		return asked;
	}

	/** Waits for the weather: the started preview's intent, or null once a toast says why not. */
	static Intent awaitPreview(GallaryActivity gallary) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about 10 seconds; the loop also stops once any toast is
		// shown, which is how the failure paths end.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
			// Idling the main looper runs the callback the worker posted with runOnUiThread, which
			// starts the preview or shows a toast.
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(gallary).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void start() throws Exception {
		GallaryActivity gallary = launch(System.getProperty("city"));
		// The theme property counts from 1 and defaults to 1, so theme=3 picks grid position 2.
		pick(gallary, Integer.getInteger("theme", 1) - 1, new File(System.getProperty("photo")));
		Intent preview = awaitPreview(gallary);
		if (preview == null) {
			System.out.println("no preview: " + ShadowToast.getTextOfLatestToast());
			return;
		}
		PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
		System.out.println("theme " + (preview.getIntExtra("image", 0) + 1) + ", photo " + p.image.getWidth() + "x"
				+ p.image.getHeight());
		int[] shown = { R.id.city_field, R.id.details_field, R.id.current_temperature_field, R.id.txt_wind,
				R.id.updated_field };
		for (int id : shown) {
			System.out.println(p.getResources().getResourceEntryName(id) + ": " + ((TextView) p.findViewById(id)).getText());
		}
	}
}
