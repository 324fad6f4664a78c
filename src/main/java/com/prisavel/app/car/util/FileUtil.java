/*
 * Two helpers for image files: one turns a content Uri into a file path through a media-store
 * query, the other writes a bitmap as a JPEG into the app's private files directory.
 */
package com.prisavel.app.car.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	/**
	 * The file path of a content: image Uri from the media store, or null when it has none.
	 */
	public static String getAbsoluteImagePath(Uri uri, Context context) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// Only the DATA column is requested; a provider that does not serve it makes
		// getColumnIndex give -1, which is handled below.
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// An empty cursor makes moveToFirst false, so the result is null rather than an
			// exception.
			return index >= 0 && cursor.moveToFirst() ? cursor.getString(index) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes the picture as a JPEG into the app's files and returns the file.
	 */
	public static File saveMapScreenShot(Context context, Bitmap bitmap) {
		// The millisecond timestamp gives each call a new name, so earlier screenshots are kept.
		File f = new File(context.getFilesDir(), "screenshot_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}
}
