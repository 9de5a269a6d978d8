/*
 * Parses invoice XML from the backend into InvoiceNotification objects. parseInvoiceDocuments
 * first patches malformed ampersand entities with correctXml. It then parses the result with one
 * shared DocumentBuilder under a lock and maps each invoice element to a notification by reading
 * its child nodes at fixed positions. Parse errors are logged and give an empty list rather than
 * an exception.
 */
package se.calderix.raindancenotifier.services;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.calderix.raindancenotifier.domain.InvoiceNotification;

public class RaindanceXMLUtils {

	private static final Log log = LogFactory.getLog(RaindanceXMLUtils.class);
	/**
	 * One factory and one builder serve every call; external general and parameter entities are
	 * switched off before the builder is created.
	 */
	private static DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	private static DocumentBuilder db;

	static {
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			log.error("Could not instantiate DocumentBuilder");
			e.printStackTrace();
		}
	}

	public static List<InvoiceNotification> parseInvoiceDocuments(String xmlContent, String clientCode) {

		Document document = null;

		try {

			xmlContent = correctXml(xmlContent);

			// The patched text is handed to the parser as UTF-8 bytes.
			ByteArrayInputStream is = new ByteArrayInputStream(xmlContent.getBytes("UTF-8"));
			// The one DocumentBuilder is not thread-safe and the service is a singleton
			synchronized (db) {
				document = db.parse(is);
			}
		} catch (SAXException e) {
			// On a parse failure the whole XML is logged and document stays null, so the caller
			// gets an empty list.
			log.error("Could not parse XML content: " + xmlContent);
			e.printStackTrace();
		} catch (IOException e) {
			log.error("Could not parse XML content: " + xmlContent);
			e.printStackTrace();
		}

		return makeInvoiceNotificationList(document, clientCode);
	}

	// Repairs malformed entity references in the backend XML
	private static String correctXml(String xmlContent) {
		// The specific "&amp" forms must run before the general replacement on the last line, or
		// it would consume their prefix first.
		xmlContent = xmlContent.replaceAll("\\&amp ", "&amp; ");
		// "&ampD " becomes "&amp; D ", which adds the semicolon and also a space before the
		// letter; the next line does the same for J.
		xmlContent = xmlContent.replaceAll("\\&ampD ", "&amp; D ");
		xmlContent = xmlContent.replaceAll("\\&ampJ ", "&amp; J ");
		// These three escape the ampersand so the token is read as literal text rather than as an
		// entity. Their trailing space keeps each pattern from matching the others.
		xmlContent = xmlContent.replaceAll("\\&apos ", "&amp;apos ");
		xmlContent = xmlContent.replaceAll("\\&aposergy ", "&amp;aposergy ");
		xmlContent = xmlContent.replaceAll("\\&aposs ", "&amp;aposs ");
		// The negative lookahead adds a semicolon after any remaining "&amp" that lacks one, e.g.
		// "&ampX" becomes "&amp;X", while "&amp;" is left as it is.
		xmlContent = xmlContent.replaceAll("\\&amp(?!;)", "&amp;");

		return xmlContent;
	}

	private static List<InvoiceNotification> makeInvoiceNotificationList(Document document, String clientCode) {
		List<InvoiceNotification> invoiceNotifications = new ArrayList<InvoiceNotification>();

		if (document == null) {
			return invoiceNotifications;
		}

		// Every invoice element anywhere in the document, in document order, gives one
		// notification.
		NodeList nodeList = document.getElementsByTagName("invoice");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			invoiceNotifications.add(makeInvoiceNotification(node, clientCode));
		}

		return invoiceNotifications;
	}

	/**
	 * Positions of child nodes within an invoice element; positions 4, 6 and 7 are never read.
	 * Whitespace between elements also counts as child nodes, so these positions only line up when
	 * the children follow one another without whitespace.
	 */
	private static final int invoiceIdIndex = 0;
	private static final int supplierNameIndex = 1;
	private static final int currencyIndex = 2;
	private static final int amountIndex = 3;
	private static final int messageIndex = 5;
	private static final int expiresIndex = 8;

	/**
	 * Needs at least nine child nodes, because NodeList.item returns null for a missing position
	 * and getTextContent on it throws NullPointerException. All values are passed on as raw text.
	 */
	private static InvoiceNotification makeInvoiceNotification(Node node, String clientCode) {
		NodeList childNodes = node.getChildNodes();

		String invoiceId = childNodes.item(invoiceIdIndex).getTextContent();
		String supplierName = childNodes.item(supplierNameIndex).getTextContent();
		String amount = childNodes.item(amountIndex).getTextContent();
		String currency = childNodes.item(currencyIndex).getTextContent();
		String message = childNodes.item(messageIndex).getTextContent();
		String expires = childNodes.item(expiresIndex).getTextContent();

		return new InvoiceNotification(invoiceId, message, supplierName, expires, clientCode, amount, currency);
	}
}
