/*
 * Holds one invoice's fields as text fixed at construction, plus type, type description and url,
 * which are null until their setters run. Only the expiry is turned into a number, and that
 * happens when it is read, so building an object never fails on odd expiry text.
 */
package se.calderix.raindancenotifier.domain;

/**
 * An invoice waiting in a user's Raindance inbox, as read from a central's invoice XML.
 */
public class InvoiceNotification {

	private final String invoiceId;
	private final String message;
	private final String supplierName;
	/**
	 * Kept as the raw text so a bad value can't stop construction. getExpires parses it on each
	 * call.
	 */
	private final String expires;
	private final String clientCode;
	private final String amount;
	private final String currency;
	/**
	 * These three fields are the only mutable ones. They stay null until set, so callers must
	 * allow for null.
	 */
	private String type;
	private String typeDescription;
	private String url;

	public InvoiceNotification(final String invoiceId, final String message, final String supplierName,
			final String expires, final String clientCode, final String amount, final String currency) {
		this.invoiceId = invoiceId;
		this.message = message;
		this.supplierName = supplierName;
		this.expires = expires;
		this.clientCode = clientCode;
		this.amount = amount;
		this.currency = currency;
	}

	/**
	 * @return the days to expiry, or null when the text is not a whole number
	 */
	public Integer getExpires() {
		try {
			// For example, "-2" gives -2, while "", "3.5" or null all throw NumberFormatException
			// here and so give null.
			return Integer.valueOf(expires);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getInvoiceId() {
		return invoiceId;
	}

	public String getMessage() {
		return message;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public String getClientCode() {
		return clientCode;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public String getTypeDescription() {
		return typeDescription;
	}

	public void setTypeDescription(final String typeDescription) {
		this.typeDescription = typeDescription;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}
}
