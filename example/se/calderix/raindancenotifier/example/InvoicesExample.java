package se.calderix.raindancenotifier.example;

import java.io.IOException;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.io.support.ResourcePropertySource;

import se.calderix.raindancenotifier.domain.InvoiceNotification;
import se.calderix.raindancenotifier.services.RaindanceInvoicesService;

/**
 * Does the Spring host's part: loads the service with raindance.properties and prints a user's invoices.
 * Arguments: the user codes, then the largest count of invoices if one is wanted.
 */
public class InvoicesExample {

	/**
	 * @param settings settings that take the place of those in raindance.properties
	 */
	public static AnnotationConfigApplicationContext start(final Map<String, Object> settings) throws IOException {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		MutablePropertySources sources = context.getEnvironment().getPropertySources();
		// Added first, these settings outrank system properties, environment variables and the
		// file.
		sources.addFirst(new MapPropertySource("settings", settings));
		// The file goes last, so every other source outranks it; it is read here, so a missing
		// file fails with an IOException.
		sources.addLast(new ResourcePropertySource("classpath:raindance.properties"));
		context.scan("se.calderix.raindancenotifier.services");
		// Refresh comes after all sources are in place, since it creates the scanned beans.
		context.refresh();
		return context;
	}

	public static void main(final String[] args) throws IOException {
		// No overriding settings; the context is closed when printing ends or fails.
		try (AnnotationConfigApplicationContext context = start(Map.of())) {
			RaindanceInvoicesService service = context.getBean(RaindanceInvoicesService.class);
			// With no arguments args[0] throws; a count that is not a whole number throws
			// NumberFormatException.
			for (InvoiceNotification invoice : args.length > 1 ? service.getInvoices(args[0],
					Integer.parseInt(args[1])) : service.getInvoices(args[0])) {
				System.out.println(invoice.getInvoiceId() + " | " + invoice.getSupplierName() + " | "
						+ invoice.getAmount() + " " + invoice.getCurrency() + " | " + invoice.getMessage() + " | "
						+ invoice.getClientCode() + " | expires " + invoice.getExpires() + " | " + invoice.getType()
						+ " " + invoice.getTypeDescription() + " | " + invoice.getUrl());
			}
		}
	}
}
