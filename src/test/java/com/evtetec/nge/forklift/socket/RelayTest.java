/*
 * One server is started before all tests and kept running across them. Each test connects an
 * administrator, a diagnostic, a hardware and a general peer in that order, and closes all four
 * afterwards. Peer.connect returns only once the server has handled the handshake, so every peer's
 * type is set before a test sends anything. Most tests check which peers receive a message and
 * that the rest stay silent for 500 ms.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 3 to 8, on one server with one client of each type connected for each test.
 */
public class RelayTest {

	/**
	 * Shared by all tests, so the server's client list can also hold the workers of peers from
	 * earlier tests.
	 */
	private static Server server;
	private static int port;

	private Peer admin;
	private Peer diagnostic;
	private Peer hardware;
	private Peer general;

	@BeforeClass
	public static void startServer() throws Exception {
		port = Peer.freePort();
		server = new Server(port, 0, "");
		server.setAdminHandshakeResponse("welcome");
		server.start();
	}

	@Before
	public void connectClients() throws Exception {
		admin = Peer.connect(port, "<administrator/>");
		diagnostic = Peer.connect(port, "<diagnostic/>");
		hardware = Peer.connect(port, "<hardware type=\"forklift\"/>");
		general = Peer.connect(port, null);
	}

	@After
	public void closeClients() throws Exception {
		for (Peer peer : new Peer[] {admin, diagnostic, hardware, general}) {
			peer.close();
		}
	}

	@Test
	public void handshakesSetTheClientType() throws Exception {
		try (Peer secondAdmin = new Peer(port)) {
			secondAdmin.send("<administrator/>");
			assertEquals("<adminhandshake>welcome</adminhandshake>", secondAdmin.receive());

			List<String> types = new ArrayList<String>();
			// The list is read while its monitor is held, so the sublist is taken and walked under
			// one lock.
			synchronized (server.getClientConnections()) {
				List<ClientWorker> workers = server.getClientConnections();
				// The last five workers are this test's four peers in connect order plus
				// secondAdmin; a worker of none of the three types yields an empty string, as the
				// general peer does.
				for (ClientWorker worker : workers.subList(workers.size() - 5, workers.size())) {
					types.add((worker.isAdministrator() ? "administrator" : "")
							+ (worker.isDiagnosticClient() ? "diagnostic" : "")
							+ (worker.isHardwareClient() ? "hardware" : ""));
				}
			}
			assertEquals(Arrays.asList("administrator", "diagnostic", "hardware", "", "administrator"), types);
		}
	}

	@Test
	public void echoGoesToEveryClientButHardware() throws Exception {
		String echo = "<message echo=\"true\">ping</message>";
		general.send(echo);
		for (Peer peer : new Peer[] {general, admin, diagnostic}) {
			assertEquals(echo, peer.receive());
		}
		// Hardware peers get no echo; assertSilent waits 500 ms and then expects no unread bytes.
		Peer.assertSilent(hardware);
	}

	@Test
	public void generalMessagesGoToAdministratorsAndDiagnosticDropsItsOwn() throws Exception {
		general.send("<status>ready</status>");
		assertEquals("<status>ready</status>", admin.receive());
		assertEquals("<status>ready</status>", diagnostic.receive());

		diagnostic.send("<status>diagnostic</status>");
		// A diagnostic client's own message is expected to reach nobody, not even the
		// administrator that received the general message.
		Peer.assertSilent(general, hardware, admin);
	}

	@Test
	public void administratorMessagesGoToGeneralAndDiagnosticClients() throws Exception {
		admin.send("<order>pallet 7</order>");
		assertEquals("<order>pallet 7</order>", general.receive());
		assertEquals("<order>pallet 7</order>", diagnostic.receive());
		Peer.assertSilent(admin, hardware);
	}

	@Test
	public void hardwareMessagesLoseTheirTagsAndGoToHardwareAndDiagnosticClients() throws Exception {
		// The outer tag is stripped before relaying, so <hwmessage><speed>2</speed></hwmessage>
		// arrives as <speed>2</speed>.
		admin.send("<hwmessage><speed>2</speed></hwmessage>");
		assertEquals("<speed>2</speed>", hardware.receive());
		assertEquals("<speed>2</speed>", diagnostic.receive());
		Peer.assertSilent(admin, general);
	}

	@Test
	public void hardwareCommandsWaitForTheListener() throws Exception {
		admin.send("<hwcommand>lift</hwcommand>");
		// The command reaches the server before any listener is set in this test; setting one
		// afterwards must deliver the waiting command as one batch within 5 seconds.
		Thread.sleep(200);

		final LinkedBlockingQueue<List<String>> batches = new LinkedBlockingQueue<List<String>>();
		server.setHwListener(new HardwareCommandListener() {
			public void newHardwareMessageReceived(List<String> hwMessages) {
				batches.add(hwMessages);
			}
		});
		assertEquals(Arrays.asList("<hwcommand>lift</hwcommand>"), batches.poll(5, TimeUnit.SECONDS));
		// Hardware commands go only to the listener, never to connected peers.
		Peer.assertSilent(general, diagnostic, hardware);
	}
}
