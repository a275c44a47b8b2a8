/*
 * Starts a server, connects one client of each type plus a second general client that closes at
 * once, and waits up to 20 seconds for the first statistics message sent to the diagnostic client.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StatisticsTest {

	@Test
	public void diagnosticClientsGetTheCountsEvery15Seconds() throws Exception {
		int port = Peer.freePort();
		long before = System.currentTimeMillis();
		new Server(port).start();

		Peer.connect(port, "<administrator/>");
		Peer.connect(port, "<hardware type=\"forklift\"/>");
		Peer.connect(port, null);
		Peer.connect(port, null).close();
		Peer diagnostic = Peer.connect(port, "<diagnostic/>");
		diagnostic.socket.setSoTimeout(20000);

		String message = diagnostic.receive();
		long after = System.currentTimeMillis();
		assertTrue(message, message.startsWith("<statistics>") && message.endsWith("</statistics>"));
		// Cuts off the 12-character opening tag and the 13-character closing tag; field 0 is the
		// send time and field 1 the start time, both in milliseconds.
		String[] fields = message.substring(12, message.length() - 13).split(",");
		long now = Long.parseLong(fields[0]);
		long start = Long.parseLong(fields[1]);
		// now must be at least 14000 ms after start, which is the 15 second period less 1 second
		// of slack.
		assertTrue(before <= start && start + 14000 <= now && now <= after);
		// The seven counts after the two times are compared as one string; five peers connected
		// here and one of them closed before the message.
		assertEquals("5,4,1,1,1,1,1", String.join(",", Arrays.copyOfRange(fields, 2, 9)));
	}
}
