/*
 * Reads a UTF-8 file holding one JSON object with json-lib, turning both read errors and parse
 * errors into GenericException.
 */
package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class JsonUtil {

	/**
	 * Holds only static methods, so no instance is made.
	 */
	private JsonUtil() {
	}

	/** Reads a UTF-8 file holding one JSON object. */
	public static JSONObject readJson(File file) throws GenericException {
		try {
			return JSONObject.fromObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			throw new GenericException(e);
		}
	}
}
