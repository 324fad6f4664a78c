package com.prisaren.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Prepares downloading for the app and downloads files into its download directory.
 */
public class DownloadManager {

	private static String downloadPath;

	/**
	 * Makes sure the download directory exists.
	 */
	public static void init(Context context, String downloadPath) {
		DownloadManager.downloadPath = downloadPath;
		new File(downloadPath).mkdirs();
	}

	/**
	 * Downloads url in the background into the download directory under its last path segment; the
	 * file appears there once it is complete.
	 */
	public static void download(String url) {
		final DownloadTask task = new DownloadTask(url, new File(downloadPath, url.substring(url.lastIndexOf('/') + 1)));
		new Thread() {
			@Override
			public void run() {
				File part = new File(task.getFile().getPath() + ".part");
				try {
					InputStream in = new URL(task.getUrl()).openStream();
					OutputStream out = new FileOutputStream(part);
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0; ) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					part.renameTo(task.getFile());
				} catch (Exception e) {
					e.printStackTrace();
					part.delete();
				}
			}
		}.start();
	}
}
