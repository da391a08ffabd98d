package com.quatalor.model;

import java.util.List;

/**
 * The items of a deploy request (ActionRequest.content of action 62).
 */
public class ItemList {
	public List<FieldLinkRecord> items;
}
