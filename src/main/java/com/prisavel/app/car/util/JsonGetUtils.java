/*
 * Reads string and int fields from a Jackson JSON node without failing on null input.
 */
package com.prisavel.app.car.util;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads a field of a JSON object, with a default when the node is null or the field is absent
 * or JSON null.
 */
public class JsonGetUtils {

	public static String getAsString(JsonNode node, String field, String def) {
		JsonNode value = node == null ? null : node.get(field);
		return value == null || value.isNull() ? def : value.asText();
	}

	public static int getAsInt(JsonNode node, String field, int def) {
		JsonNode value = node == null ? null : node.get(field);
		// asInt(def) also falls back to def when the value is not a number: text "42" gives 42,
		// text "abc" gives def.
		return value == null || value.isNull() ? def : value.asInt(def);
	}
}
