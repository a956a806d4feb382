/*
 * A theme tap stores its grid position and opens the image picker. onActivityResult puts the
 * decoded photo in Set_variables, checks the network and fetches the saved city's weather on a
 * worker thread. showPreview then runs on the UI thread and hands PreviewActivity the position and
 * the raw JSON as extras, while the bitmap stays in application state.
 */
package com.sylelia.camweather;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * The launcher: a grid of the six themes. Tapping one asks the gallery for a photo; with the photo
 * and the weather of the city in the "city" preferences it opens PreviewActivity.
 */
public class GallaryActivity extends ActionBarActivity {
	static final int PICK_IMAGE = 1;
	// In the order of theam_one to theam_six, so that a position is PreviewActivity's "image".
	Integer[] mThumbIds = { R.drawable.thumb_one, R.drawable.thumb_two, R.drawable.thumb_three,
			R.drawable.thumb_four, R.drawable.thumb_five, R.drawable.thumb_six };
	/**
	 * The last tapped position, kept across the picker round trip; a new tap before the result
	 * arrives replaces it.
	 */
	int theme;
	ConnectionDetector cd;
	JSONParser jsonParser = new JSONParser();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallary);
		cd = new ConnectionDetector(getApplicationContext());
		GridView grid = (GridView) findViewById(R.id.grid_themes);
		grid.setAdapter(new ImageAdapter(this, mThumbIds));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				theme = position;
				startActivityForResult(new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Another request, a cancelled pick or a result without data is ignored.
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) {
			return;
		}
		try {
			// A photo that cannot be decoded stores null, since decodeStream returns null instead
			// of throwing; a stream that cannot be opened ends the flow.
			InputStream in = getContentResolver().openInputStream(data.getData());
			((Set_variables) getApplicationContext()).setBitmap(BitmapFactory.decodeStream(in));
			in.close();
		} catch (Exception e) {
			Log.e("GallaryActivity", "" + e);
			return;
		}
		if (!cd.isConnectingToInternet()) {
			Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
			return;
		}
		String city = getSharedPreferences("city", 0).getString("city",
				getString(R.string.default_city));
		// The city is percent-encoded for the URL, so "New York" becomes New%20York.
		final String url = String.format(getString(R.string.weather_url), Uri.encode(city));
		// Fixes the theme at pick time for the worker, whatever theme holds when the fetch ends.
		final int position = theme;
		// The fetch runs off the main thread; its result comes back to it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String json = jsonParser.getJSONFromUrl(url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showPreview(position, json);
					}
				});
			}
		}).start();
	}

	private void showPreview(int position, String json) {
		// Null means a non-200 answer or any fetch failure, so an unknown city and a network error
		// share this toast.
		if (json == null) {
			Toast.makeText(this, R.string.no_weather, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent i = new Intent(this, PreviewActivity.class);
		i.putExtra("image", position);
		i.putExtra("JSONdata", json);
		startActivity(i);
	}
}
