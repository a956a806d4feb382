/*
 * One bitmap lives here for the process; each setBitmap replaces it, and getBitmap returns null
 * before any pick.
 */
package com.sylelia.camweather;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * The application object. It holds the photo picked in GallaryActivity for PreviewActivity.
 */
public class Set_variables extends Application {
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
