/*
 * Static helpers: Java serialization to and from byte arrays, dp-to-pixel conversion, bold text,
 * truncation, notifications, and a blocking file download. Apart from the notification channel id,
 * no state is kept. The serialization pair round-trips, since bytes from serializable2Byte feed
 * byte2Serializable, and both return null instead of throwing.
 */
package com.prisaren.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	/**
	 * Id of the single channel that showNotification posts to on Android O and later.
	 */
	private static final String NOTIFICATION_CHANNEL = "app_messages";

	/**
	 * Java serialization of obj, or null when it fails.
	 */
	public static byte[] serializable2Byte(Object obj) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			// Throws NotSerializableException, an IOException, when obj or anything it references
			// is not Serializable, so that case also yields null.
			oos.writeObject(obj);
			oos.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The object serialized in bytes, or null when it cannot be read.
	 */
	public static Object byte2Serializable(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		try {
			// Corrupt or truncated bytes and classes that cannot be loaded all reach the catch
			// below and give null.
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				return ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
		// + 0.5 = 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The whole text in bold.
	 */
	public static CharSequence getBoldSpan(String text) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * The first length characters of text; null stays null.
	 */
	public static String ellipsize(String text, int length) {
		// No ellipsis character is added; "abcdef" with length 4 gives "abcd".
		if (text == null || text.length() <= length) {
			return text;
		}
		return text.substring(0, length);
	}

	/**
	 * Posts a notification that is removed when tapped.
	 */
	public static void showNotification(Context context, int id, String ticker, String title, String content,
			PendingIntent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On Android O and later a notification needs a channel; the title given here becomes
			// that channel's name.
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, title,
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, NOTIFICATION_CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// setAutoCancel removes the notification when the user taps it, which also fires the given
		// PendingIntent.
		builder.setSmallIcon(context.getApplicationInfo().icon).setTicker(ticker).setContentTitle(title)
				.setContentText(content).setContentIntent(intent).setAutoCancel(true)
				.setWhen(System.currentTimeMillis());
		nm.notify(id, builder.build());
	}

	/**
	 * Downloads url into dirPath/fileName. Returns 0 on success; on failure -1, and no file is
	 * left behind.
	 */
	public static int downloadFile(String url, String dirPath, String fileName) {
		File dir = new File(dirPath);
		File target = new File(dir, fileName);
		// Bytes go to a ".part" file first so that target only ever appears complete.
		File part = new File(dir, fileName + ".part");
		HttpURLConnection conn = null;
		try {
			// Proceeds only if the directory exists or is created now; otherwise it fails before
			// any network use.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				return -1;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = is.read(buf)) != -1) {
					os.write(buf, 0, n);
				}
			} finally {
				os.close();
				is.close();
			}
			// renameTo is not guaranteed to replace an existing file, so an older target is
			// removed first.
			if (target.exists()) {
				target.delete();
			}
			return part.renameTo(target) ? 0 : -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Runs on every path: after a successful rename the part file no longer exists, and
			// otherwise this removes the partial download.
			part.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
