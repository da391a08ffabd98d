package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Content of a cube item (type Cube): the data model whose tables it reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataRef extends ConnectionSettings {
	public ModelTable modelTable;
}
