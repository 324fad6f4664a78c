/*
 * Sends API calls over HTTP and turns the answers into JsonNode data or an ApiInvocationException.
 * Both invoke forms build a parameter map and wrap it in one JSON envelope with the app
 * credentials and with the access token and session id taken from AccountService; the upload calls
 * instead send JPEG bytes to their own URLs. Every request ends in post, which checks the HTTP
 * code and the answer's status and extracts data. Subclasses add envelope fields through
 * fillEnvelope, which runs on every invoke before params is set.
 */
package com.prisavel.app.car.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;
import com.prisavel.app.car.service.AccountService;
import com.prisavel.app.car.service.ApiInvocationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Calls the main API: every call is a JSON POST of
 * {"method","appId","appKey","accessToken","sessionId","params"} to the API URL, answered with
 * {"status","message","data"}. Status "0" returns data; any other status, and any HTTP or I/O
 * failure (as status "-1"), throws ApiInvocationException. Dates in params are sent as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class ApiInvokerImpl implements ApiInvoker {

	/**
	 * Milliseconds, used by post for connecting and for each read.
	 */
	private static final int CONNECT_TIMEOUT = 15000;

	private static final int READ_TIMEOUT = 30000;

	private final String apiMainUrl;

	private final String appId;

	private final String appKey;

	private final String modifyAvatarUrl;

	private final String uploadShareUrl;

	private final AccountService accountService;

	/**
	 * gzipUrl and ctx are accepted for the application's call; no request uses them.
	 */
	public ApiInvokerImpl(String apiMainUrl, String appId, String appKey, String modifyAvatarUrl,
			String uploadShareUrl, String gzipUrl, AccountService accountService, Context ctx) {
		this.apiMainUrl = apiMainUrl;
		this.appId = appId;
		this.appKey = appKey;
		this.modifyAvatarUrl = modifyAvatarUrl;
		this.uploadShareUrl = uploadShareUrl;
		this.accountService = accountService;
	}

	@Override
	public JsonNode invoke(String method, Object... keyValues) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (keyValues != null) {
			// Values are read in pairs, and a trailing key without a value is dropped: ("a", 1,
			// "b") sends only a=1. Keys go through String.valueOf, so a null key becomes "null".
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				// LinkedHashMap keeps the caller's order; a repeated key keeps its first position
				// but takes the last value.
				params.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
			}
		}
		return invoke(method, params);
	}

	@Override
	public JsonNode invoke(String method, Map<String, Object> params) {
		// A new formatter per call, since SimpleDateFormat has mutable state and must not be
		// shared across threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		Map<String, Object> sent = new LinkedHashMap<String, Object>();
		if (params != null) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				Object value = e.getValue();
				sent.put(e.getKey(), value instanceof Date ? sdf.format((Date) value) : value);
			}
		}
		// A logged-in user's session comes first; without one the session held under the code is
		// used.
		String sessionId = accountService.getSessionIdOfCurrentUser();
		if (sessionId == null) {
			sessionId = accountService.getSessionIdOfCode();
		}
		Map<String, Object> envelope = new LinkedHashMap<String, Object>();
		envelope.put("method", method);
		envelope.put("appId", appId);
		envelope.put("appKey", appKey);
		envelope.put("accessToken", accountService.getAccessTokenOfCurrentUser());
		envelope.put("sessionId", sessionId);
		// Called before params is added, so any extra fields come before params in the JSON.
		fillEnvelope(envelope);
		envelope.put("params", sent);
		byte[] body;
		try {
			body = ObjectMapperHelper.getObjectMapper().writeValueAsBytes(envelope);
		} catch (IOException e) {
			// ApiInvocationException is unchecked, since post and the invoke methods declare no
			// throws.
			throw new ApiInvocationException(method, "-1", "请求参数无法编码: " + e.getMessage());
		}
		return post(method, apiMainUrl, "application/json; charset=UTF-8", body);
	}

	/**
	 * Adds fields of this invoker's kind to the request envelope; the main API adds none.
	 */
	protected void fillEnvelope(Map<String, Object> envelope) {
	}

	@Override
	public JsonNode invokeUpload(String account, Bitmap avatar) {
		String url = modifyAvatarUrl;
		if (url != null) {
			try {
				// The account is appended as a query parameter, after '&' when the URL already has
				// a query: a URL ending in "?x=1" gets "&account=" and the encoded account. A null
				// modifyAvatarUrl stays null, and post reports it.
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + "account=" + URLEncoder.encode(account, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this is not reached in
				// practice.
				throw new IllegalStateException(e);
			}
		}
		return post("invokeUpload", url, "image/jpeg", jpeg(avatar));
	}

	@Override
	public JsonNode invokeUploadShare(Bitmap screenshot) {
		return post("invokeUploadShare", uploadShareUrl, "image/jpeg", jpeg(screenshot));
	}

	private static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG quality 90 out of 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}

	private JsonNode post(String method, String url, String contentType, byte[] body) {
		if (url == null) {
			throw new ApiInvocationException(method, "-1", "未配置服务器地址");
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			// Fixed-length streaming sends the body without buffering it and sets Content-Length.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
			} finally {
				os.close();
			}
			// Blocks until the response headers arrive, bounded by READ_TIMEOUT.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new ApiInvocationException(method, "-1", "服务器错误 (HTTP " + code + ")");
			}
			InputStream is = conn.getInputStream();
			JsonNode answer;
			try {
				answer = ObjectMapperHelper.getObjectMapper().readTree(is);
			} finally {
				is.close();
			}
			if (answer == null || !answer.isObject()) {
				throw new ApiInvocationException(method, "-1", "服务器应答无法识别");
			}
			String status = answer.path("status").asText("");
			if (!"0".equals(status)) {
				// A server-side failure keeps the server's own status and message, so callers and
				// ApiInvocationGuard can match status codes such as "1005".
				throw new ApiInvocationException(method, status, answer.path("message").asText(""));
			}
			JsonNode data = answer.get("data");
			// A missing data field and an explicit JSON null both give null.
			return data == null || data.isNull() ? null : data;
		} catch (IOException e) {
			// Timeouts, connection errors and unparsable JSON (Jackson's parse errors are
			// IOExceptions) become status "-1"; exceptions thrown inside the try are not
			// IOExceptions and pass through unchanged.
			throw new ApiInvocationException(method, "-1", "网络连接失败: " + e.getMessage());
		} finally {
			if (conn != null) {
				// Runs on success and failure alike, releasing the connection.
				conn.disconnect();
			}
		}
	}
}
