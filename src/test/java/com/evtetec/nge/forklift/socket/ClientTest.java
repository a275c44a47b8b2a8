/*
 * Tests that Client keeps the server's handshake answer, queues incoming messages until they are
 * read, refuses to send before start, reconnects after a lost connection and ends after destroy.
 * One test runs against a real Server, and the other two use a bare listener so the test itself
 * controls accepting and closing. Each test binds its own free port, so no state is shared between
 * tests.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ClientTest {

	@Test
	public void clientKeepsTheHandshakeResponseQueuesMessagesAndSends() throws Exception {
		int port = Peer.freePort();
		Server server = new Server(port);
		server.setAdminHandshakeResponse("welcome");
		server.start();

		final Client client = new Client();
		client.setServerPort(port);
		client.setHandshakeMessage("<administrator/>");
		// Before start the send is expected to return false.
		assertFalse(client.sendMessageToServer("<order>too early</order>"));
		client.start();

		// A general peer with no handshake: the server relays general messages to administrators
		// such as this client, and the client's own messages back to general peers.
		try (Peer general = Peer.connect(port, null)) {
			Peer.waitFor(() -> client.getHandshakeResponse() != null);
			assertEquals("welcome", client.getHandshakeResponse());

			general.send("<status>ready</status>");
			final List<String> received = new ArrayList<String>();
			// addAll returns true only once something was added, so this polls until the first
			// non-empty batch; reading is expected to empty the queue, as the next assertion
			// checks.
			Peer.waitFor(() -> received.addAll(client.getMessagesFromServer()));
			assertEquals(Arrays.asList("<status>ready</status>"), received);
			assertTrue(client.getMessagesFromServer().isEmpty());

			// Once connected, the send returns true and the text arrives unchanged at the general
			// peer.
			assertTrue(client.sendMessageToServer("<order>pallet 7</order>"));
			assertEquals("<order>pallet 7</order>", general.receive());
		}
	}

	@Test
	public void clientReconnectsAfter3SecondsAndSendsItsHandshakeAgain() throws Exception {
		// With a bare listener the test can close the first connection itself; the 10 second
		// accept timeout stops a missing reconnect from hanging the test.
		try (ServerSocket listener = new ServerSocket(0)) {
			listener.setSoTimeout(10000);
			Client client = new Client();
			client.setServerPort(listener.getLocalPort());
			client.setHandshakeMessage("<diagnostic/>");
			client.start();

			try (Peer first = new Peer(listener.accept())) {
				assertEquals("<diagnostic/>", first.receive());
			}
			// The time the connection dropped; the second accept must come at least 2900 ms later,
			// which is 3 seconds less 100 ms of slack.
			long lost = System.currentTimeMillis();

			try (Peer second = new Peer(listener.accept())) {
				assertTrue(System.currentTimeMillis() - lost >= 2900);
				assertEquals("<diagnostic/>", second.receive());
			}
		}
	}

	@Test
	public void clientWithoutHandshakeEndsAfterDestroyAndTheNextMessage() throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			Client client = new Client();
			client.setServerPort(listener.getLocalPort());
			client.start();

			try (Peer server = new Peer(listener.accept())) {
				// The thread is expected to end only after destroy and one more incoming message,
				// so the peer sends one and join waits up to 6 seconds.
				client.destroy();
				server.send("<status>bye</status>");
				client.join(6000);
				assertFalse(client.isAlive());
			}
		}
	}
}
