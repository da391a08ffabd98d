package com.quatalor.install;

import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.OSUtil;

/**
 * Files of the installation folder.
 */
public class FileUtil {

	private FileUtil() {
	}

	/** The whole file as UTF-8 text. */
	public static String read(String path) throws GenericException {
		return OSUtil.readFile(path);
	}
}
