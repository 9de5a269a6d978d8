/*
 * Checks RaindanceXMLUtils.parseInvoiceDocuments on invoices XML assembled from the invoice
 * helper. The tests cover field mapping, the client code, expiry parsing, repair of bare
 * ampersands, broken input and concurrent calls. Each test builds its own XML, so no state is
 * shared between tests.
 */
package se.calderix.raindancenotifier.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import se.calderix.raindancenotifier.domain.InvoiceNotification;

public class RaindanceXMLUtilsTest {

	/**
	 * Only id, supplier and expires vary. Supplier goes in unescaped so a test can put a malformed
	 * entity into the XML.
	 */
	private static String invoice(final String id, final String supplier, final String expires) {
		return "<invoice><id>" + id + "</id><supplier>" + supplier + "</supplier><currency>SEK</currency>"
				+ "<amount>120.50</amount><date>2026-12-01</date><message>Hyra " + id + "</message>"
				+ "<due>2026-12-31</due><ocr>123</ocr><expires>" + expires + "</expires></invoice>";
	}

	@Test
	public void parsesEachInvoiceWithItsFieldsAndClientCode() {
		// The second argument is the client code, and it is set on every parsed invoice. An
		// expires of "-2" reads as -2, and an empty one reads as null.
		List<InvoiceNotification> invoices = RaindanceXMLUtils.parseInvoiceDocuments(
				"<invoices>" + invoice("7", "Acme AB", "-2") + invoice("8", "Beta AB", "") + "</invoices>", "K1");

		assertEquals(2, invoices.size());
		InvoiceNotification first = invoices.get(0);
		assertEquals("7", first.getInvoiceId());
		assertEquals("Acme AB", first.getSupplierName());
		assertEquals("SEK", first.getCurrency());
		assertEquals("120.50", first.getAmount());
		assertEquals("Hyra 7", first.getMessage());
		assertEquals(Integer.valueOf(-2), first.getExpires());
		assertEquals("K1", first.getClientCode());
		assertEquals("8", invoices.get(1).getInvoiceId());
		assertNull(invoices.get(1).getExpires());
	}

	@Test
	public void repairsAmpersandsAndLeavesWellFormedOnesAlone() {
		// "&amp AB" has no semicolon, so it is not a valid entity, yet it must read as "& AB". The
		// well-formed "&amp;" must still decode to one "&" and must not be escaped twice.
		List<InvoiceNotification> invoices = RaindanceXMLUtils.parseInvoiceDocuments("<invoices>"
				+ invoice("1", "Acme &amp AB", "3") + invoice("2", "Ernst &amp; Young", "3") + "</invoices>", "K1");

		assertEquals("Acme & AB", invoices.get(0).getSupplierName());
		assertEquals("Ernst & Young", invoices.get(1).getSupplierName());
	}

	@Test
	public void unparsableXmlGivesNoInvoices() {
		// Truncated XML must give an empty list rather than an exception.
		assertTrue(RaindanceXMLUtils.parseInvoiceDocuments("<invoices><invoice>", "K1").isEmpty());
	}

	@Test
	public void parsesConcurrentCallsEachInFull() throws Exception {
		String xml = "<invoices>" + invoice("1", "Acme AB", "3") + invoice("2", "Beta AB", "4") + "</invoices>";
		// 400 parses of the same XML on 4 threads. If parser state were shared, some results would
		// come back short or fail.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<List<InvoiceNotification>>> results = new ArrayList<>();
			for (int i = 0; i < 400; i++) {
				results.add(pool.submit(() -> RaindanceXMLUtils.parseInvoiceDocuments(xml, "K1")));
			}
			for (Future<List<InvoiceNotification>> result : results) {
				// get() rethrows any failure in a task as an ExecutionException, which fails the
				// test.
				assertEquals(2, result.get().size());
			}
		} finally {
			pool.shutdown();
		}
	}
}
