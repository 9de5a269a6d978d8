package se.calderix.raindancenotifier.services;

import java.util.List;

/**
 * This general interface should be used to obtain invoice information for a user.
 */
public interface InvoiceService<T> {

    /**
     * Returns a list with information necessary to display invoices in the Main menu, including a subject and a link to
     * read the invoice in more detail.
     *
     * @param userCodes   a list of usernames that can correspond to more than one user account in backend systems.
     * @param maxInvoices an int with max amount of invoices to be returned
     */
    List<T> getInvoices(String userCodes, int maxInvoices);

    /**
     * Returns a list with information necessary to display invoices in the Main menu, including a subject and a link to
     * read the invoice in more detail.
     *
     * @param userCodes a list of usernames that can correspond to more than one user account in backend systems.
     */
    List<T> getInvoices(String userCodes);
}
