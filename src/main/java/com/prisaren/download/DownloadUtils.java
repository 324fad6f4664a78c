/*
 * Static helpers for a download feature: free space on external storage, whether an Ethernet or
 * Wi-Fi link is up, whether the SD card is mounted, and saving or loading paused tasks as an XML
 * file. writeSavePauseXML writes a pauseTasks root with one task element per url/file pair,
 * escaping attribute text. readSavePauseXML parses those elements back into DownloadTask objects,
 * and the DOM parser decodes the escapes. readSavePauseXML only reads the path from
 * getTaskSaveFile, so tasks meant to be read back must be written to that same file.
 */
package com.prisaren.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DownloadUtils {

	private static final String	TAG						= DownloadUtils.class.getSimpleName();

	private static final String	SAVE_PAUSE				= "download_pause.xml";

	// xml头信息
	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * Free bytes are available blocks times block size. Both are widened to long before
	 * multiplying: 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is past the int range.
	 * If StatFs throws a RuntimeException the result stays 0.
	 */
	public static long getAvailableStorage() {

		String storageDirectory = Environment.getExternalStorageDirectory().toString();
		Log.v(TAG, "getAvailableStorage. storageDirectory : " + storageDirectory);

		long avaliableSize = 0;
		try {
			StatFs stat = new StatFs(storageDirectory);
			avaliableSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
			Log.v(TAG, "getAvailableStorage. avaliableSize : " + avaliableSize);

		} catch (RuntimeException ex) {
			Log.e(TAG, "getAvailableStorage - exception. return 0");
		}

		return avaliableSize;
	}

	// 检查网络状态
	@SuppressLint("InlinedApi")
	public static boolean isOnline(Context context) {

		// Returns true only when an active network is available and the Ethernet or Wi-Fi entry
		// reports CONNECTED or UNKNOWN. Ethernet is checked first; a mobile-only connection
		// returns false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isAvailable()) {

			// 以太网连接
			NetworkInfo info = cm
					.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
			if (info != null) {
				if (info.getState() == NetworkInfo.State.CONNECTED
						|| info.getState() == NetworkInfo.State.UNKNOWN) {
					return true;
				}
			}
			info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null) {
				if (info.getState() == NetworkInfo.State.CONNECTED
						|| info.getState() == NetworkInfo.State.UNKNOWN) {
					return true;
				}
			}
		}

		return false;
	}

	// 判断SD卡状态
	public static boolean isSDCardAvailable() {
		// Only the MEDIA_MOUNTED state counts, so a read-only mount is reported as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	// 写下载暂停保存的信息
	public static void writeSavePauseXML(Set<DownloadTask> task, File taskSaveFile) {
		FileOutputStream fos = null;
		try {
			// The old file is removed and recreated, so each call replaces the saved set rather
			// than appending to it. If the parent directory does not exist, createNewFile throws
			// and nothing is written.
			if (taskSaveFile.exists()) {
				taskSaveFile.delete();
			}
			taskSaveFile.createNewFile();
			fos = new FileOutputStream(taskSaveFile);
			// The whole document is built in memory and then written with a single write call.
			StringBuilder res = new StringBuilder(XML_HEADER + '\n' + "<pauseTasks>" + '\n');
			for(DownloadTask taskVal : task){
				res.append("<task url=\"" + escapeXml(taskVal.getUrl()) + "\" file=\""
						+ escapeXml(taskVal.getFile().getPath()) + "\"/>" + '\n');
			}
			res.append("</pauseTasks>");
			fos.write(res.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 转义xml属性值中的特殊字符
	private static String escapeXml(String value) {
		// String.valueOf turns a null value into the text "null" instead of throwing. The
		// ampersand is replaced first so later entities are not escaped twice: a"b&c becomes
		// a&quot;b&amp;c.
		return String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	public static Set<DownloadTask> readSavePauseXML(Context context) {
		Set<DownloadTask> res = new HashSet<DownloadTask>();
		File taskSaveFile = getTaskSaveFile(context);
		// With no saved file, or a file that fails to parse, an empty set is returned.
		if (taskSaveFile.exists()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document document = null;
			try {
				DocumentBuilder builder = factory.newDocumentBuilder();
				document = builder.parse(taskSaveFile);
				Element element = document.getDocumentElement();
				final NodeList nodeList = element.getElementsByTagName("task");
				for (int i = 0, count = nodeList.getLength(); i < count; i++) {
					Element node = (Element) nodeList.item(i);
					// getAttribute returns an empty string for a missing attribute, so such an
					// element still becomes a task.
					DownloadTask task = new DownloadTask(node.getAttribute("url"), new File(node.getAttribute("file")));
					res.add(task);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	public static File getTaskSaveFile(Context context) {
		// The path has no leading slash, so it resolves against the process's current directory.
		return new File("data/data/" + context.getPackageName() + "/download/" + SAVE_PAUSE);
	}
}
