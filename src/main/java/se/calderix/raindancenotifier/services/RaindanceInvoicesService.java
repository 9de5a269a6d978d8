/*
 * Fetches a user's invoices from an InboxNotifier web service and turns them into
 * InvoiceNotification objects for display. getInvoices(String) first makes sure an endpoint
 * exists. It then calls the service with a configuration that reads the property file and fails on
 * any reported error text. Each response's XML goes to RaindanceXMLUtils for parsing, and every
 * invoice is then classified by its expiry value and given a link. The endpoint field is shared
 * state: setInboxWebService or setRaindanceServiceURL sets it, or the first call that finds it
 * null builds one from the default WSDL.
 */
package se.calderix.raindancenotifier.services;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import se.calderix.portal.raindancenotifier.ws.domain.InboxNotifier;
import se.calderix.portal.raindancenotifier.ws.domain.InboxNotifierService;
import se.calderix.portal.raindancenotifier.ws.domain.InboxResponse;
import se.calderix.portal.raindancenotifier.ws.domain.RDConfiguration;
import se.calderix.portal.raindancenotifier.ws.domain.UserInformation;
import se.calderix.raindancenotifier.domain.InvoiceNotification;

/**
 * Service for Raindanceinvoices.
 */
@Component
public class RaindanceInvoicesService implements InvoiceService<InvoiceNotification> {

	/**
	 * Service name that setRaindanceServiceURL pairs with the WSDL location to pick the service
	 * out of that WSDL.
	 */
	private QName qname = new QName("http://inbox.ws.bapi.raindance.logica.com", "InboxNotifierService");
	private InboxNotifier inboxWebService;
	private static final Log log = LogFactory.getLog(RaindanceInvoicesService.class);

	/**
	 * Base address of the invoice detail page; processUrl appends "?id=" and the invoice id to it.
	 */
	@Value("${raindance.staticInvoiceUrl}")
	String staticInvoiceUrl;

	/**
	 * When not blank, every link goes through this address, with the detail link Base64-encoded
	 * after it.
	 */
	@Value("${raindance.autologinUrl}")
	String autologinUrl;

	/**
	 * Expiry values below this are classified as urgent; 5 when the property is missing.
	 */
	@Value("${raindance.urgentLimit:5}")
	Integer urgentLimit;

	private RDConfiguration inboxConfiguration;

	public RaindanceInvoicesService() {
	}

	public void setInboxWebService(InboxNotifier inboxWebService) {
		this.inboxWebService = inboxWebService;
	}

	public void setInboxConfiguration(RDConfiguration inboxConfiguration) {
		this.inboxConfiguration = inboxConfiguration;
	}

	/**
	 * Cuts the full list to its first maxInvoices entries, e.g. 7 invoices with maxInvoices 5 give
	 * the first 5 as a subList view. maxInvoices must not be negative, because subList rejects a
	 * negative end.
	 */
	@Override
	public final List<InvoiceNotification> getInvoices(final String userCodes, final int maxInvoices) {
		List<InvoiceNotification> allInvoices = getInvoices(userCodes);

		if (allInvoices.size() > maxInvoices) {
			return allInvoices.subList(0, maxInvoices);
		}

		return allInvoices;
	}

	@Override
	public final List<InvoiceNotification> getInvoices(final String userCodes) {
		// Covers the case where neither setter produced an endpoint, including a failed
		// setRaindanceServiceURL.
		if (inboxWebService == null) {
			log.warn("Service endpoint not configured! Creating default endpoint from WSDL...");
			inboxWebService = new InboxNotifierService().getInboxNotifier();
		}

		UserInformation userInformation = new UserInformation();
		userInformation.setUserId(userCodes);

		// Always use the configuration from the property file
		RDConfiguration inboxConfiguration = new RDConfiguration();
		inboxConfiguration.setUsePropertyFile(true);

		List<InboxResponse> invoiceResponses = inboxWebService.getInvoices(inboxConfiguration, userInformation);

		// A single response with non-empty error text fails the whole call with a
		// RuntimeException, and invoices from the other responses are discarded; a null response
		// list passes and gives an empty result.
		if (invoiceResponses != null) {
			for (InboxResponse invoiceResponse : invoiceResponses) {
				String errorText = invoiceResponse.getErrorText();
				if (errorText != null && !"".equals(errorText)) {
					throw new RuntimeException(errorText);
				}
			}
		}

		List<InvoiceNotification> invoices = createInvoiceNotifications(invoiceResponses);

		// Both steps walk the same list and change its elements in place, so the returned objects
		// carry type and link.
		processType(invoices);

		processUrl(invoices);

		return invoices;
	}

	/**
	 * Builds each link, e.g. id 42 gives staticInvoiceUrl + "?id=42". With an autologin address,
	 * that whole link is encoded and appended to autologinUrl instead.
	 */
	private void processUrl(List<InvoiceNotification> invoices) {
		if (invoices != null) {
			for (InvoiceNotification invoiceNotification : invoices) {

				// Generate link
				String detailedInvoiceUrl = staticInvoiceUrl + "?id="
						+ invoiceNotification.getInvoiceId();

				if (StringUtils.isNotBlank(autologinUrl)) {
					// URL-safe Base64 without padding, so the encoded part can be appended to a
					// URL as is; the bytes come from the platform default charset.
					String encodedString = Base64.encodeBase64URLSafeString(detailedInvoiceUrl
							.getBytes());

					invoiceNotification.setUrl(autologinUrl + encodedString);
				} else {
					invoiceNotification.setUrl(detailedInvoiceUrl);
				}
			}
		}
	}

	/**
	 * With the default urgentLimit of 5, an expiry of -1 gives "O", 3 gives "U", and 5 or more
	 * gives "N". A null expiry also gives "N" but with a different description.
	 */
	private void processType(List<InvoiceNotification> invoices) {
		// Set type based on expiration date
		for (InvoiceNotification invoiceNotification : invoices) {
			if (invoiceNotification.getExpires() == null) {
				invoiceNotification.setType("N");
				invoiceNotification.setTypeDescription("Okänd");
			} else if (invoiceNotification.getExpires() < 0) {
				invoiceNotification.setType("O");
				invoiceNotification.setTypeDescription("Förfallen");
			} else if (invoiceNotification.getExpires() < urgentLimit) {
				invoiceNotification.setType("U");
				invoiceNotification.setTypeDescription("Kort tid");
			} else {
				invoiceNotification.setType("N");
				invoiceNotification.setTypeDescription("Normal");
			}
		}
	}

	/**
	 * Invoices from all responses are joined in response order, and each invoice carries the
	 * client code of the response it came from.
	 */
	private List<InvoiceNotification> createInvoiceNotifications(List<InboxResponse> invoiceResponses) {
		List<InvoiceNotification> invoices = new ArrayList<InvoiceNotification>();

		if (invoiceResponses != null) {
			for (InboxResponse invoiceResponse : invoiceResponses) {
				String clientCode = invoiceResponse.getCentral();

				String invoicesXML = invoiceResponse.getInvoicesXML();

				// Responses without invoice XML are skipped
				if (invoicesXML == null) {
					continue;
				}

				invoices.addAll(RaindanceXMLUtils.parseInvoiceDocuments(invoicesXML, clientCode));
			}
		}
		return invoices;
	}

	/**
	 * Method for dependency injection of Raindance service URL
	 *
	 * @param url a String containing the URL to the Raindance service
	 */
	@Value("${raindance.service.url}")
	public void setRaindanceServiceURL(final String url) {
		// A malformed URL only prints a stack trace, and requestUrl stays null but is still passed
		// to the service constructor below.
		URL requestUrl = null;
		try {
			requestUrl = new URL(url + "?wsdl");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Any failure is logged and leaves the previous endpoint in place; if that is null,
		// getInvoices later builds the default one.
		try {
			inboxWebService = new InboxNotifierService(requestUrl, qname).getInboxNotifier();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
	}


}
