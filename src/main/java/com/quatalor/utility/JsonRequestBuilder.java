package com.quatalor.utility;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Builds a JSON request body as a tree. object() is the root object; object(name) on a builder
 * goes into the object under that name, making it when missing, so two paths through
 * "query" reach the same node. array(name) does the same for an array.
 */
public class JsonRequestBuilder {

	private final ObjectNode root;

	public JsonRequestBuilder(ObjectMapper mapper) {
		this.root = mapper.createObjectNode();
	}

	public ObjectNode getRoot() {
		return root;
	}

	public ObjectBuilder object() {
		return new ObjectBuilder(root, null);
	}

	public static class ObjectBuilder {

		private final ObjectNode node;
		private final ArrayNode arrayNode;

		ObjectBuilder(ObjectNode node, ArrayNode arrayNode) {
			this.node = node;
			this.arrayNode = arrayNode;
		}

		/** The object this builder stands on. */
		public ObjectNode node() {
			return node;
		}

		/** The array made by array(name), null on a builder made by object(). */
		public ArrayNode arrayNode() {
			return arrayNode;
		}

		public ObjectBuilder object(String name) {
			JsonNode child = node.get(name);
			ObjectNode o = child instanceof ObjectNode ? (ObjectNode) child : node.putObject(name);
			return new ObjectBuilder(o, null);
		}

		/** A builder on the same object whose arrayNode() is the array under name. */
		public ObjectBuilder array(String name) {
			JsonNode child = node.get(name);
			ArrayNode a = child instanceof ArrayNode ? (ArrayNode) child : node.putArray(name);
			return new ObjectBuilder(node, a);
		}
	}
}
