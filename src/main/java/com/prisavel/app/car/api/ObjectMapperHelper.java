/*
 * A static holder: the mapper is built once when the class loads, and getObjectMapper always
 * returns that same instance to every caller.
 */
package com.prisavel.app.car.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one ObjectMapper of the app. Unknown properties are ignored.
 */
public class ObjectMapperHelper {

	/**
	 * Every caller shares this instance, so a configuration change made on it anywhere applies to
	 * all of them.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static ObjectMapper getObjectMapper() {
		return MAPPER;
	}
}
