/*
 * One parsed XML text and the node operations the schema patches use on it (PatchVersionControl
 * stores the /smsg/item node of an option document, ReportStyleUpdate swaps Styles nodes of report
 * themes). A text that does not parse leaves parseError set and document null instead of throwing,
 * so the caller can skip it. Parsing goes through NodeUtil.hardenFactory (no external DTDs or
 * entities); written text carries no XML declaration, so it can be embedded in another document.
 */
package com.quatalor.utility;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlDocument {
	private static final Logger LOG = LoggerFactory.getLogger(XmlDocument.class);

	public Document document = null;

	/** true when the text did not parse; document is null then */
	public boolean parseError = false;

	public XmlDocument(String content) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			NodeUtil.hardenFactory(factory);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
		} catch (Exception e) {
			LOG.debug("xml content does not parse", e);
			parseError = true;
		}
	}

	/**
	 * The first node the XPath expression selects, null when there is none or the text did not
	 * parse.
	 */
	public Node selectNode(String path) {
		if (document == null)
			return null;
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODE);
		} catch (Exception e) {
			throw new IllegalArgumentException("not a valid path: " + path, e);
		}
	}

	/** The child elements of the node that have the name, in their order. */
	public static List<Node> findChildren(Node node, String name) {
		List<Node> children = new ArrayList<Node>();
		for (Node child : NodeUtil.childNodes(node)) {
			if (child.getNodeName().equals(name))
				children.add(child);
		}
		return children;
	}

	/** The value of the element's attribute, null when it has none. */
	public static String getAttribute(Node node, String name) {
		return NodeUtil.attributeValue(node, name);
	}

	/** Takes the node out of its document. */
	public static void removeNode(Node node) {
		NodeUtil.removeNode(node);
	}

	/**
	 * Appends a copy of the node (which may belong to another document) with all it holds to the
	 * end of the parent's children and returns the copy.
	 */
	public static Node appendNode(Node parent, Node node) {
		Node copy = parent.getOwnerDocument().importNode(node, true);
		return parent.appendChild(copy);
	}

	/**
	 * Moves the element to the position among its parent's child elements (0: first, a position
	 * past the last: last).
	 */
	public static void moveToIndex(Node node, int index) {
		Node parent = node.getParentNode();
		parent.removeChild(node);
		List<Node> siblings = NodeUtil.childNodes(parent);
		parent.insertBefore(node, index < siblings.size() ? siblings.get(index) : null);
	}

	/** The text of the node and all it holds. */
	public static String nodeToString(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException("cannot write the xml node", e);
		}
	}

	/** The text of the whole document. */
	public static String toXmlString(Document document) {
		return nodeToString(document);
	}
}
