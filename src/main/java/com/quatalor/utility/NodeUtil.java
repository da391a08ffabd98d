/*
 * Reading and changing XML documents through the W3C DOM: an instance holds one parsed document
 * (the report templates that JasperTemplate rewrites), the static methods work on its nodes.
 * Documents are parsed without namespace awareness, so names keep their prefix ("jr:table") and
 * paths select by the names as written. hardenFactory makes a parser factory read no external
 * DTDs or entities.
 */
package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class NodeUtil {

	private final Document document;

	/**
	 * Parses the XML text.
	 */
	public NodeUtil(String content) throws GenericException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			hardenFactory(factory);
			document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
		} catch (Exception e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Makes the factory's parsers read no external DTDs and expand no external entities or
	 * XIncludes (documents with a DOCTYPE still parse).
	 */
	public static void hardenFactory(DocumentBuilderFactory factory) throws ParserConfigurationException {
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
	}

	/**
	 * The first node the XPath expression selects in the document, null when there is none.
	 */
	public Node selectNode(String path) {
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(path, document, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException("not a valid path: " + path, e);
		}
	}

	/**
	 * Writes the document to the file (UTF-8).
	 */
	public void save(File file) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(file));
		} catch (Exception e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	public static String nodeName(Node node) {
		return node.getNodeName();
	}

	/**
	 * The child elements of the node, in their order; a copy, so the caller may remove them
	 * while going through it.
	 */
	public static List<Node> childNodes(Node node) {
		List<Node> children = new ArrayList<Node>();
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add(list.item(i));
			}
		}
		return children;
	}

	/**
	 * The first child element of the name, null when there is none.
	 */
	public static Node findChild(Node node, String name) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	/** The text of the first child element of the name, "" when there is none. */
	public static String childText(Node node, String name) {
		Node child = findChild(node, name);
		return child != null ? child.getTextContent() : "";
	}

	/**
	 * The value of the element's attribute, null when it has none.
	 */
	public static String attributeValue(Node node, String name) {
		Element element = (Element) node;
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/** The attributes of the element as name-value pairs. */
	public static Properties getAttributes(Node node) {
		Properties props = new Properties();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			props.setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		return props;
	}

	/** The text of the node and its descendants. */
	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	public static void setAttributeValue(Node node, String name, String value) {
		((Element) node).setAttribute(name, value);
	}

	/** Same as setAttributeValue. */
	public static void setAttribute(Node node, String name, String value) {
		setAttributeValue(node, name, value);
	}

	/** The text of the node and of all nodes below it. */
	public static String textContent(Node node) {
		return node.getTextContent();
	}

	/**
	 * Replaces what the element holds by the text.
	 *
	 * @param cdata write the text as a CDATA section (as report expressions are written)
	 */
	public static void setText(Node node, String text, boolean cdata) {
		while (node.getFirstChild() != null) {
			node.removeChild(node.getFirstChild());
		}
		Document doc = node.getOwnerDocument();
		node.appendChild(cdata ? doc.createCDATASection(text) : doc.createTextNode(text));
	}

	/**
	 * Appends a new child element of the name to the element and returns it. Every call adds an
	 * element: the callers build new elements with it (columns, fields and their parts).
	 */
	public static Node getOrCreateChild(Node parent, String name) {
		return parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	/**
	 * Inserts a new element of the name into the parent right after the node after (at the end
	 * when after is null) and returns it.
	 */
	public static Node createElementAfter(Node parent, String name, Node after) {
		Element element = parent.getOwnerDocument().createElement(name);
		return parent.insertBefore(element, after != null ? after.getNextSibling() : null);
	}

	/**
	 * Moves the node (or adds a node of the same document) to the end of the parent's children.
	 */
	public static void appendChild(Node parent, Node child) {
		parent.appendChild(child);
	}

	/** Takes the node out of the document. */
	public static void removeNode(Node node) {
		if (node.getParentNode() != null) {
			node.getParentNode().removeChild(node);
		}
	}

	/**
	 * The attributes of the element and the texts of its child elements that hold only text, by
	 * name (e.g. &lt;item name="a"&gt;&lt;type&gt;text&lt;/type&gt;&lt;/item&gt; gives name=a and type=text).
	 */
	public static Properties toProperties(Node node) {
		Properties properties = new Properties();
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				properties.setProperty(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
		}
		for (Node child : childNodes(node)) {
			if (childNodes(child).isEmpty()) {
				properties.setProperty(child.getNodeName(), child.getTextContent().trim());
			}
		}
		return properties;
	}
}
