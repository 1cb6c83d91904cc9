package qnext.external.services.common.xml.dom.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers: building, writing, parsing and reading documents. No method
 * throws a checked exception.
 */
public final class XmlUtils {

	private static DocumentBuilder newBuilder() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Creates a new document with a root element of the given name.
	 * @return the root element
	 */
	public static Element createRootElement(String name) {
		Document doc = newBuilder().newDocument();
		Element root = doc.createElement(name);
		doc.appendChild(root);
		return root;
	}

	/**
	 * Writes the whole document as text, indented or compact. The text reads
	 * back with <code>parse</code>.
	 */
	public static String serialize(Document doc, boolean indent) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Appends a new element of the given name to parent.
	 * @return the new element
	 */
	public static Element createChild(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * Appends <code>&lt;name&gt;text&lt;/name&gt;</code> to parent.
	 * @return the new element
	 */
	public static Element addTextElement(Element parent, String name, String text) {
		Element child = createChild(parent, name);
		child.setTextContent(text);
		return child;
	}

	/**
	 * Parses XML text.
	 * @return the document, or null when the text is not well-formed XML
	 */
	public static Document parse(String xml) {
		try {
			return newBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the first direct child element with the given tag, or null (also
	 * for a null parent).
	 */
	public static Node findChild(Node parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Returns the value of the named attribute, or def when it is absent.
	 */
	public static String getAttribute(NamedNodeMap attrs, String name, String def) {
		Node attr = attrs.getNamedItem(name);
		return attr == null ? def : attr.getNodeValue();
	}

	/**
	 * Reads the text "true" or "false" in any case; any other text, no text or
	 * a null node gives def.
	 */
	public static boolean getBoolean(Node n, boolean def) {
		String text = getText(n, "");
		if (text.equalsIgnoreCase("true")) {
			return true;
		}
		if (text.equalsIgnoreCase("false")) {
			return false;
		}
		return def;
	}

	/**
	 * Reads the text as an int, or def when it is not one.
	 */
	public static int getInt(Node n, int def) {
		return parseInt(getText(n, null), def);
	}

	/**
	 * Returns the trimmed text content, or def for a null node.
	 */
	public static String getText(Node n, String def) {
		return n == null ? def : n.getTextContent().trim();
	}

	/**
	 * Parses the trimmed text as an int, or returns def for null or bad text.
	 */
	public static int parseInt(String s, int def) {
		if (s != null) {
			try {
				return Integer.parseInt(s.trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}
}
