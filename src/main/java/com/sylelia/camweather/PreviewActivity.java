/*
 * Shows a weather card over a photo and exports the combined view as a JPEG. onCreate parses JSON
 * text passed in the intent. main then inflates one of six card layouts chosen by the "image"
 * extra, fills it through renderWeather and setWeatherIcon, and shows the bitmap held by the
 * application object. The save, share and Instagram buttons share one bmoverlay snapshot of
 * lyout_wimage, copied on the first click and reused afterwards. Save writes a timestamped file
 * under DCIM, while share and Instagram both overwrite one fixed picture.jpg before sending it.
 */
package com.sylelia.camweather;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewActivity extends ActionBarActivity {
	ProgressBar pbar;
	TextView cityField, updatedField, detailsField, currentTemperatureField,
			wind;
	ImageView weatherIcon,img_wind;
	Handler handler;
	Bitmap image;
	JSONObject json;
	/**
	 * Composite snapshot of lyout_wimage; null until the first export click, after which every
	 * export reuses it unchanged.
	 */
	Bitmap bmoverlay;
	String formattedYear,formattedDay,formattedHour,formattedMinute;
	File root,file,datafile,rootPath;
	ImageView img_galimage;
	FrameLayout lyout_wimage;
	Typeface weatherFont;
	String appname;
	ConnectionDetector cd;
	Uri share_uri;
	JSONParser jsonParser = new JSONParser();
	Boolean isInternetPresent = false; 
	String JSONdata;
	/**
	 * Full path of the last saved file, set only after a successful save.
	 */
	String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		appname = getResources().getString(R.string.app_name);
		handler = new Handler();
		cd = new ConnectionDetector(getApplicationContext());
		isInternetPresent = cd.isConnectingToInternet();
		JSONdata=getIntent().getStringExtra("JSONdata");
		// If the extra isn't valid JSON, the exception is printed and json stays null;
		// renderWeather then throws on its first read and logs instead of filling the fields.
		try {
			json = new JSONObject(JSONdata);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		main();
	}

	private void main() {
		LayoutInflater mInflater = null;
		View stub = null;
		// The "image" extra picks the card layout and defaults to 0 when absent; values 0 through
		// 5 map in order to theam_one through theam_six.
		int frame = this.getIntent().getIntExtra("image", 0);
		ViewGroup inclusionViewGroup = (ViewGroup) findViewById(R.id.f_view);
		switch (frame) {
		case 0:
			mInflater = LayoutInflater.from(this);
			stub = mInflater.inflate(R.layout.theam_one, null);
			inclusionViewGroup.addView(stub);
			break;
		case 1:
			mInflater = LayoutInflater.from(this);
			stub = mInflater.inflate(R.layout.theam_two, null);
			inclusionViewGroup.addView(stub);
			break;
			
		case 2:
			mInflater = LayoutInflater.from(this);
			stub = mInflater.inflate(R.layout.theam_three, null);
			inclusionViewGroup.addView(stub);
			break;
			
		case 3:
			mInflater = LayoutInflater.from(this);
			stub = mInflater.inflate(R.layout.theam_four, null);
			inclusionViewGroup.addView(stub);
			break;
			
		case 4:
			mInflater = LayoutInflater.from(this);
			stub = mInflater.inflate(R.layout.theam_five, null);
			inclusionViewGroup.addView(stub);
			break;
			
		case 5:
			mInflater = LayoutInflater.from(this);
			stub = mInflater.inflate(R.layout.theam_six, null);
			inclusionViewGroup.addView(stub);
			break;
		}

		img_galimage = (ImageView) findViewById(R.id.img_galimage);
		lyout_wimage=(FrameLayout) findViewById(R.id.lyout_wimage);
		// Card fields are looked up on stub, the inflated theme view, while img_galimage,
		// lyout_wimage and the buttons come from the activity layout.
		cityField = (TextView) stub.findViewById(R.id.city_field);
		updatedField = (TextView) stub.findViewById(R.id.updated_field);
		detailsField = (TextView) stub.findViewById(R.id.details_field);
		FloatingActionButton gal = (FloatingActionButton) findViewById(R.id.action_gal);
		FloatingActionButton share = (FloatingActionButton) findViewById(R.id.action_share);
		FloatingActionButton save = (FloatingActionButton) findViewById(R.id.action_save);
		FloatingActionButton insta = (FloatingActionButton) findViewById(R.id.action_insta);
		pbar = (ProgressBar) stub.findViewById(R.id.progressbar);
		wind=(TextView)stub.findViewById(R.id.txt_wind);
		img_wind=(ImageView)stub.findViewById(R.id.img_wind);
		currentTemperatureField = (TextView) stub
				.findViewById(R.id.current_temperature_field);
		weatherIcon = (ImageView) stub.findViewById(R.id.weather_icon);
		
		// Measuring with UNSPECIFIED specs and laying out at the measured size gives the frame a
		// size before it appears on screen, so a drawing cache can be built now.
		lyout_wimage.setDrawingCacheEnabled(true);
		lyout_wimage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		lyout_wimage.layout(0, 0, lyout_wimage.getMeasuredWidth(), lyout_wimage.getMeasuredHeight());
		lyout_wimage.buildDrawingCache(true);
		
		weatherFont = Typeface.createFromAsset(getAssets(), "fonts/weather.ttf");
		getSharedPreferences("city", 0);
		// Must run after the lookups above, since it writes to those views and hides pbar.
		renderWeather(json);
		// The cast requires the app's Application class to be Set_variables; the photo is handed
		// over there rather than through the intent.
		image = ((Set_variables) getApplicationContext()).getBitmap();
		img_galimage.setImageBitmap(image);
		gal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PreviewActivity.this,
						GallaryActivity.class);
				startActivity(i);
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copy is taken before the cache is disabled, because disabling it discards
				// the cache bitmap; later clicks skip this and reuse the same snapshot.
				if(bmoverlay == null)
				{
					bmoverlay = Bitmap.createBitmap(lyout_wimage.getDrawingCache());
					lyout_wimage.setDrawingCacheEnabled(false); 
				}
				img_galimage.setImageBitmap(bmoverlay);
				// The folder is DCIM/ plus the app name on external storage, created on the first
				// save; the toast shows its path.
				root = new File(Environment.getExternalStorageDirectory(),
						"DCIM/"+appname+"/");
				if (!root.exists()) {
					Toast.makeText(PreviewActivity.this, "root"+root, Toast.LENGTH_SHORT).show();
					root.mkdirs();
				}
				Calendar c = Calendar.getInstance();
				final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
				final SimpleDateFormat dayFormat = new SimpleDateFormat("d");
				final SimpleDateFormat hourFormat = new SimpleDateFormat("h");
				final SimpleDateFormat minuteFormat = new SimpleDateFormat("m");
				formattedYear = yearFormat.format(c.getTime());
				formattedHour = hourFormat.format(c.getTime());
				formattedDay = dayFormat.format(c.getTime());
				formattedMinute = minuteFormat.format(c.getTime());
			        // The name is IMG_ plus a random 0 to 99, then year, day, 12-hour hour and
			        // minute with no padding; for example n 7, day 3, hour 9, minute 5 gives
			        // IMG_7, the year, then 395.jpg.
			        int n = new Random().nextInt(100);
			        String fname = "IMG_" + n + formattedYear+formattedDay+formattedHour +formattedMinute+ ".jpg";
					file = new File(root, fname);
				try {
					FileOutputStream out = new FileOutputStream(file,false);
					bmoverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					img_galimage.setImageBitmap(bmoverlay);
					path=root.getPath();
					path=path+"/"+fname;
					Toast.makeText(getApplicationContext(), "save to:"+path, Toast.LENGTH_SHORT).show();
					// Broadcasting a media-scanner request for the file lets gallery apps list the
					// new image.
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(file));
					sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(PreviewActivity.this, "not saved", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	
		share.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(bmoverlay == null)
				{
					bmoverlay = Bitmap.createBitmap(lyout_wimage.getDrawingCache());
					lyout_wimage.setDrawingCacheEnabled(false); 
				}
				// Share and Instagram write to the same hidden folder, a dot plus the app name,
				// and overwrite picture.jpg each time (append false), so only the latest export
				// exists there.
				rootPath = new File(Environment.getExternalStorageDirectory(), "."+appname);
				if (!rootPath.exists()) {
					rootPath.mkdirs();
				}

					datafile = new File(rootPath, "picture.jpg");

				try {
					FileOutputStream out = new FileOutputStream(datafile,
							false);
					bmoverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					share_uri = Uri.fromFile(datafile);
				} catch (Exception e) {
					Log.i("save", "" + e);
					return;
				}

				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("image/JPEG");
				sharingIntent.putExtra(Intent.EXTRA_STREAM, share_uri);
				startActivity(Intent.createChooser(sharingIntent,
						"Share image using"));
			}
		});

		insta.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				if(bmoverlay == null)
				{
					bmoverlay = Bitmap.createBitmap(lyout_wimage.getDrawingCache());
					lyout_wimage.setDrawingCacheEnabled(false); 
				}
				rootPath = new File(Environment.getExternalStorageDirectory(), "."+appname);
				if (!rootPath.exists()) {
					rootPath.mkdirs();
				}

					datafile = new File(rootPath, "picture.jpg");

				try {
					FileOutputStream out = new FileOutputStream(datafile,
							false);
					bmoverlay.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					share_uri = Uri.fromFile(datafile);
				} catch (Exception e) {
					Log.i("save", "" + e);
					return;
				}
				String type = "image/*";
				String captionText = "#WeatherCam";
				createInstagramIntent(type, share_uri, captionText);
			}
		});
	}

	private void createInstagramIntent(String type, Uri fileuri, String caption) {
		// Create the new Intent using the 'Send' action.
		Intent share = new Intent(Intent.ACTION_SEND);
		// Set the MIME type
		share.setType(type);
		// Add the URI to the Intent.
		share.putExtra(Intent.EXTRA_STREAM, fileuri);
		// The caption travels as EXTRA_TEXT alongside the image stream.
		share.putExtra(Intent.EXTRA_TEXT, caption);
		// Target Instagram and start the chooser.
		share.setPackage("com.instagram.android");
		startActivity(Intent.createChooser(share, "Share to"));
	}

	/**
	 * Creates an ARGB_8888 bitmap at the view's current width and height, lays the view out at its
	 * layout-param size, then draws it onto that bitmap; a view with zero width or height makes
	 * createBitmap throw.
	 */
	public Bitmap viewToBitmap(View view) {
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
											view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
         view.layout(
                 0,
                 0,
                 view.getLayoutParams().width,view.getLayoutParams().height);
         view.draw(canvas);
        
         return returnedBitmap;
	}
	
	/**
	 * Returns the view's own drawing cache rather than a copy, so its content follows later
	 * rebuilds or disabling of the cache, unlike the copies the click handlers take.
	 */
	protected Bitmap convertToBitmap(FrameLayout layout)
	{
		layout.setDrawingCacheEnabled(true);
		layout.buildDrawingCache();
		return layout.getDrawingCache();
	}

	private void renderWeather(JSONObject json) {
		pbar.setVisibility(ProgressBar.GONE);
		
		// Reads name, weather[0], main, wind and sys; a missing key throws and jumps to the catch,
		// leaving the fields set before it and skipping the icon.
		try {
			Log.i("json", "" + json);
			cityField.setText(json.getString("name").toUpperCase(Locale.US));
			JSONObject details = json.getJSONArray("weather").getJSONObject(0);
			JSONObject main = json.getJSONObject("main");
			detailsField.setText(details.getString("description").toUpperCase(
					Locale.US));
			// The speed is shown as received with "/kmph" appended; no unit conversion is done.
			wind.setText(json.getJSONObject("wind").getString("speed")+"/kmph");
			// %.0f rounds to a whole number, e.g. 21.6 becomes 22, then a unit character is
			// appended.
			currentTemperatureField.setText(String.format("%.0f",
					main.getDouble("temp"))
					+ (char) 0x2103);
			// The shown date is today's device date, not a time from the JSON.
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String updatedOn = df.format(c.getTime());
			updatedField.setText(updatedOn);
			// sunrise and sunset arrive in seconds and are multiplied by 1000 to compare with
			// Date.getTime milliseconds.
			setWeatherIcon(details.getInt("id"),
					json.getJSONObject("sys").getLong("sunrise") * 1000,
					json.getJSONObject("sys").getLong("sunset") * 1000);
		} catch (Exception e) {
			Log.e("SimpleWeather", "One or more fields not found in the JSON data");
		}

	}

	private void setWeatherIcon(int actualId, long sunrise, long sunset) {
		// Codes are grouped by hundreds: 501 / 100 = 5 picks the rain icon and 701 picks some
		// clouds. Only 800 chooses sun or moon by comparing now with sunrise and sunset, while 801
		// to 804 fall to group 8.
		int id = actualId / 100;
		Drawable icon = null;
		if (actualId == 800) {
			long currentTime = new Date().getTime();
			if (currentTime >= sunrise && currentTime < sunset) {
				icon = getResources().getDrawable(R.drawable.ic_wsun);
			} else {
				icon = getResources().getDrawable(R.drawable.ic_wmoon);
			}
		} else {
			switch (id) {
			case 2:
				icon = getResources().getDrawable(R.drawable.ic_wreadytorain);
				break;
			case 3:
				icon = getResources().getDrawable(R.drawable.ic_wsomerain);
				break;
			case 5:
				icon = getResources().getDrawable(R.drawable.ic_wrainy);
				break;
			case 6:
				icon = getResources().getDrawable(R.drawable.ic_wsnowy);
				break;
			case 7:
				icon = getResources().getDrawable(R.drawable.ic_wsomeclouds);
				break;
			case 8:
				icon = getResources().getDrawable(R.drawable.ic_wcloudy);
				break;
			
			}
		}
		// Groups without a case, such as 4 or 9, leave icon null, which clears the image.
		weatherIcon.setImageDrawable(icon);
		img_wind.setVisibility(ImageView.VISIBLE);
	}

	public void changeCity(String city) {

		// Redraws from the stored json; the city argument isn't read.
		renderWeather(json);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gallary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * status picks the success or fail icon; the OK button calls finish, closing the activity and
	 * not just the dialog.
	 */
	private void showAlertDialog(PreviewActivity context, String title, String message,
			boolean status) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon((status) ? R.drawable.success : R.drawable.fail);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		alertDialog.show();
	}
}
