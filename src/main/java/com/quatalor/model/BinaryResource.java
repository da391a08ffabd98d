package com.quatalor.model;

/**
 * A stored binary item (an image resource): its bytes as Base64 text.
 */
public class BinaryResource extends ConnectionSettings {
	public String content;
}
