/*
 * Saves pictures for the app. getBasePath picks a storage directory, and saveImageFromServer
 * downloads into a directory on a worker thread, then reports on the main thread. screenShot
 * captures an activity's window, and savePicture writes a bitmap as a JPEG. The only shared state
 * is the main-thread handler used for callbacks.
 */
package com.prisavel.app.car.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.prisaren.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saving pictures: downloads from the server, screenshots of an activity.
 */
public class PictureHelpUtil {

	/**
	 * Gets "success" with the saved file's path, or "fail" with null.
	 */
	public interface OnImageSaveListener {
		void onImageSaveListener(String status, String savePath);
	}

	/**
	 * Bound to the main looper, so listener calls from the download thread arrive on the UI
	 * thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	/**
	 * The app's picture directory on external storage, or in its private files when there is none.
	 */
	public static String getBasePath(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Downloads url to dirPath/fileName in the background; the listener is called on the main
	 * thread.
	 */
	public static void saveImageFromServer(Context context, final String url, final String fileName,
			final String dirPath, final OnImageSaveListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A return of 0 from the download counts as success; any other value is reported
				// as "fail".
				final boolean ok = Utils.downloadFile(url, dirPath, fileName) == 0;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (ok) {
							listener.onImageSaveListener("success", new File(dirPath, fileName).getAbsolutePath());
						} else {
							listener.onImageSaveListener("fail", null);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The activity's window as a bitmap; withStatusBar false cuts off the status bar area.
	 */
	public static Bitmap screenShot(Activity activity, boolean withStatusBar) {
		View view = activity.getWindow().getDecorView();
		// The decor view must already be laid out: a width or height of 0 makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		if (!withStatusBar) {
			Rect frame = new Rect();
			view.getWindowVisibleDisplayFrame(frame);
			// The clamp keeps at least one row: a 1920-pixel window with frame.top 72 gives 1848
			// rows.
			int top = Math.max(0, Math.min(frame.top, bitmap.getHeight() - 1));
			bitmap = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getHeight() - top);
		}
		return bitmap;
	}

	/**
	 * Writes the bitmap as JPEG to dirPath/fileName; true on success.
	 */
	public static boolean savePicture(Bitmap bitmap, String dirPath, String fileName) {
		File dir = new File(dirPath);
		// A missing directory is created first; a null bitmap or a failed mkdirs returns false
		// before any file is opened.
		if (bitmap == null || (!dir.isDirectory() && !dir.mkdirs())) {
			return false;
		}
		File file = new File(dir, fileName);
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				// The stream is closed in finally whether or not compression succeeds.
				return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A write error removes the partly written file.
			file.delete();
			return false;
		}
	}
}
