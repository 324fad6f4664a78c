/*
 * Escapes text one character at a time so it can sit inside a single- or double-quoted JavaScript
 * string literal, even one embedded in an HTML script block; null gives null.
 */
package com.prisaren.util;

/**
 * Escapes text for a JavaScript string literal, in single or double quotes.
 */
public class JavaScriptUtils {

	public static String javaScriptEscape(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(input.length());
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			switch (c) {
			case '"':
				sb.append("\\\"");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			// Escaping the slash, together with < and > below, keeps a sequence like "</script>"
			// in the text from ending an enclosing script element.
			case '/':
				sb.append("\\/");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\b':
				sb.append("\\b");
				break;
			// Octal 13 is the vertical tab.
			case '\013':
				sb.append("\\v");
				break;
			case '<':
				sb.append("\\u003C");
				break;
			case '>':
				sb.append("\\u003E");
				break;
			// U+2028 and U+2029 are line terminators in older JavaScript, so left raw they would
			// break the string literal.
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
