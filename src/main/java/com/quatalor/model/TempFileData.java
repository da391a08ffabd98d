package com.quatalor.model;

/**
 * Content of a temporary file item: the file's name and either its bytes in Base64 (data) or its
 * path below the storage folder.
 */
public class TempFileData {
	public String fileName;
	public String data;
	public String path;
}
