package com.prisavel.app.car.api;

import android.graphics.Bitmap;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Calls the server API. Each method returns the "data" node of the answer (null when there is
 * none) and throws com.prisavel.app.car.service.ApiInvocationException on any failure.
 */
public interface ApiInvoker {

	/**
	 * @param keyValues parameters as alternating key, value
	 */
	JsonNode invoke(String method, Object... keyValues);

	JsonNode invoke(String method, Map<String, Object> params);

	/**
	 * Uploads the avatar of the given account.
	 */
	JsonNode invokeUpload(String account, Bitmap avatar);

	/**
	 * Uploads a picture to share; the data holds its URL as "CImgUrl".
	 */
	JsonNode invokeUploadShare(Bitmap screenshot);
}
