package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML files read with XPath, as the update information comes.
 */
public class XPathUtils {
	private static final String TAG = "XPathUtils";

	/** The document at uri (such as "file:///..."), or null when it can't be read or parsed. */
	public static Document parseXml(String uri) {
		try {
			// A new factory on each call. Its defaults leave the parser not namespace-aware.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(uri);
		} catch (Exception e) {
			Log.e(TAG, "parseXml(): can't parse " + uri + ": " + e);
			return null;
		}
	}

	/** The text of the node that the expression selects, or null when there is none. */
	public static String getNodeTextContent(Document doc, String expression) {
		Node node = getNode(doc, expression);
		return node == null ? null : node.getTextContent();
	}

	public static Node getNode(Document doc, String expression) {
		// Null when the document is null, the expression is bad, or nothing matches.
		return (Node) evaluate(doc, expression, XPathConstants.NODE);
	}

	public static NodeList getNodeSet(Document doc, String expression) {
		// Null, not an empty list, when the document is null or the expression is bad. A valid
		// expression that matches nothing gives an empty list.
		return (NodeList) evaluate(doc, expression, XPathConstants.NODESET);
	}

	/** The document as text, at most its first 512 characters, for failure reports. */
	public static String convXmlToStringCut512Byte(Document doc) {
		if (doc == null) {
			return "";
		}
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
					new StreamResult(writer));
			String text = writer.toString();
			// The cut is 512 chars, not bytes; non-ASCII text can run longer than 512 bytes.
			return text.length() > 512 ? text.substring(0, 512) : text;
		} catch (Exception e) {
			Log.e(TAG, "convXmlToStringCut512Byte(): " + e);
			return "";
		}
	}

	private static Object evaluate(Document doc, String expression, javax.xml.namespace.QName type) {
		// A null document, which parseXml() returns on failure, gives a null result rather than an
		// exception.
		if (doc == null) {
			return null;
		}
		try {
			return XPathFactory.newInstance().newXPath().evaluate(expression, doc, type);
		} catch (XPathExpressionException e) {
			Log.e(TAG, "evaluate(): bad expression " + expression);
			return null;
		}
	}
}
