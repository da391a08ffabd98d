/*
 * Decoding of the paths that class path URLs carry.
 */
package com.quatalor.utility;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class CodecUtil {

	/** the path of a URL with its escapes (%20 and the like) decoded */
	public static String decodeUrlBase64(String path) {
		return URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
