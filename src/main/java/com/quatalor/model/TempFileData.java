package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Content of a resource item: the name of its file in the resource folder.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TempFileData {
	public String fileName;
}
