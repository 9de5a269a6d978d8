package se.calderix.raindancenotifier.stubs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jws.WebService;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.Endpoint;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.calderix.portal.raindancenotifier.ws.domain.InboxNotifier;
import se.calderix.portal.raindancenotifier.ws.domain.InboxResponse;
import se.calderix.portal.raindancenotifier.ws.domain.RDConfiguration;
import se.calderix.portal.raindancenotifier.ws.domain.UserInformation;

/**
 * Stand-in for Raindance's InboxNotifier web service, which can't be had here. It serves the same SOAP
 * contract on localhost, answering from stubs/inbox.xml: for each central, the invoices XML of each user code.
 */
@WebService(endpointInterface = "se.calderix.portal.raindancenotifier.ws.domain.InboxNotifier",
		targetNamespace = "http://inbox.ws.bapi.raindance.logica.com", serviceName = "InboxNotifierService",
		portName = "InboxNotifier")
public class InboxNotifierStub implements InboxNotifier {

	@Override
	public List<InboxResponse> getInvoices(final RDConfiguration config, final UserInformation userInformation) {
		List<String> userCodes = Arrays.asList(userInformation.getUserId().split(","));
		List<InboxResponse> responses = new ArrayList<InboxResponse>();
		try {
			NodeList centrals = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File("stubs/inbox.xml")).getElementsByTagName("central");
			for (int i = 0; i < centrals.getLength(); i++) {
				Element central = (Element) centrals.item(i);
				NodeList users = central.getElementsByTagName("user");
				for (int j = 0; j < users.getLength(); j++) {
					Element user = (Element) users.item(j);
					if (userCodes.contains(user.getAttribute("code"))) {
						InboxResponse response = new InboxResponse();
						response.setCentral(central.getAttribute("code"));
						response.setInvoicesXML(user.getTextContent());
						responses.add(response);
						break;
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (responses.isEmpty()) {
			InboxResponse response = new InboxResponse();
			response.setErrorText("No inbox found for user " + userInformation.getUserId());
			responses.add(response);
		}
		return responses;
	}

	public static Endpoint publish(final int port) {
		return Endpoint.publish("http://localhost:" + port + "/raindance/InboxNotifier", new InboxNotifierStub());
	}

	public static void main(final String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
		publish(port);
		System.out.println("InboxNotifier stand-in at http://localhost:" + port + "/raindance/InboxNotifier");
	}
}
