/*
 * Runs RaindanceInvoicesService inside the Spring context that InvoicesExample.start builds, with
 * raindance.service.url pointed at an InboxNotifierStub endpoint. That endpoint is published once
 * before all tests and stopped after them. Each test builds and closes its own context through
 * invoices(), so tests can pass different settings without affecting each other. The expected
 * invoices, codes and texts depend on the data the stub serves.
 */
package se.calderix.raindancenotifier.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Endpoint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import se.calderix.raindancenotifier.domain.InvoiceNotification;
import se.calderix.raindancenotifier.example.InvoicesExample;
import se.calderix.raindancenotifier.stubs.InboxNotifierStub;

/**
 * Runs the service as Spring joins it, pointed at the stand-in server published on a free port.
 */
public class RaindanceInvoicesServiceTest {

	private static Endpoint stub;
	private static String serviceUrl;

	@BeforeClass
	public static void publishStub() throws Exception {
		// Binding port 0 makes the system pick a free port. Only the number is kept, and the
		// socket is closed at once so the endpoint can bind that port.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Must match the address InboxNotifierStub.publish uses, because the service finds the
		// stub only through this setting.
		serviceUrl = "http://localhost:" + port + "/raindance/InboxNotifier";
		stub = InboxNotifierStub.publish(port);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	/**
	 * A null maxInvoices selects the one-argument getInvoices. The context is closed when the list
	 * is returned, so each call starts fresh.
	 */
	private static List<InvoiceNotification> invoices(final Map<String, Object> settings, final String userCodes,
			final Integer maxInvoices) throws Exception {
		try (AnnotationConfigApplicationContext context = InvoicesExample.start(settings)) {
			RaindanceInvoicesService service = context.getBean(RaindanceInvoicesService.class);
			return maxInvoices == null ? service.getInvoices(userCodes) : service.getInvoices(userCodes, maxInvoices);
		}
	}

	@Test
	public void marksTypesAndLinksOfInvoicesFromBothCentrals() throws Exception {
		// The settings map is added first among the property sources, so its url overrides the one
		// in raindance.properties.
		List<InvoiceNotification> invoices = invoices(Map.of("raindance.service.url", serviceUrl), "anna", null);

		assertEquals(4, invoices.size());
		// Each string joins client code, type and type description, and comparing by index also
		// checks the order of the returned list.
		String[] expected = { "K100 O Förfallen", "K100 U Kort tid", "K200 N Normal", "K200 N Okänd" };
		for (int i = 0; i < expected.length; i++) {
			InvoiceNotification invoice = invoices.get(i);
			assertEquals(expected[i],
					invoice.getClientCode() + " " + invoice.getType() + " " + invoice.getTypeDescription());
		}
		String detail = "http://localhost:8088/raindance/invoice?id=5001";
		// With autologin on, the url is the autologin address with the detail url as target,
		// Base64url-encoded without '=' padding.
		assertEquals("http://localhost:8088/autologin?target="
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(detail.getBytes()), invoices.get(0).getUrl());
	}

	@Test
	public void givesAtMostTheLargestCount() throws Exception {
		assertEquals(1, invoices(Map.of("raindance.service.url", serviceUrl), "anna", 1).size());
	}

	@Test
	public void unknownUserFailsWithTheErrorText() {
		// The stub answers an unknown user with error text only. The test requires that text to
		// come back as the message of a RuntimeException.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> invoices(Map.of("raindance.service.url", serviceUrl), "nobody", null));
		assertEquals("No inbox found for user nobody", e.getMessage());
	}

	@Test
	public void linksStraightToTheInvoiceWithoutAutologin() throws Exception {
		// An empty autologinUrl is expected to give the plain detail url, with no encoding.
		List<InvoiceNotification> invoices = invoices(
				Map.of("raindance.service.url", serviceUrl, "raindance.autologinUrl", ""), "bo", null);
		assertEquals("http://localhost:8088/raindance/invoice?id=7101", invoices.get(0).getUrl());
	}
}
