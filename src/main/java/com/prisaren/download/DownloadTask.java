/*
 * Value object that pairs a source URL with its target file; DownloadManager builds one per
 * download and its worker thread reads both back. Equality and hashing both use url and file, and
 * a null field equals only another null field.
 */
package com.prisaren.download;

import java.io.File;

/**
 * A download of url into file. Equal tasks have the same url and file.
 */
public class DownloadTask {

	private final String url;

	private final File file;

	public DownloadTask(String url, File file) {
		this.url = url;
		this.file = file;
	}

	public String getUrl() {
		return url;
	}

	public File getFile() {
		return file;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DownloadTask)) {
			return false;
		}
		DownloadTask other = (DownloadTask) o;
		return (url == null ? other.url == null : url.equals(other.url))
				&& (file == null ? other.file == null : file.equals(other.file));
	}

	@Override
	public int hashCode() {
		// Null fields count as 0, matching equals, so equal tasks always hash alike; two tasks
		// with null url and null file both hash to 0.
		return 31 * (url == null ? 0 : url.hashCode()) + (file == null ? 0 : file.hashCode());
	}
}
