package com.prisaren.download;

import android.content.Context;

import java.io.File;

/**
 * Prepares downloading for the app.
 */
public class DownloadManager {

	/**
	 * Makes sure the download directory exists.
	 */
	public static void init(Context context, String downloadPath) {
		new File(downloadPath).mkdirs();
	}
}
