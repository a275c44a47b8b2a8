/*
 * A server limited to one connection must leave a second peer's echo unanswered while the first is
 * open, then answer it once the first closes.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionLimitTest {

	@Test
	public void aWaitingClientIsServedOnceAConnectionCloses() throws Exception {
		int port = Peer.freePort();
		new Server(port, 1, "").start();
		String echo = "<message echo=\"true\"/>";

		Peer first = Peer.connect(port, null);
		try (Peer waiting = new Peer(port)) {
			waiting.send(echo);
			Peer.assertSilent(waiting);

			first.close();
			assertEquals(echo, waiting.receive());
		}
	}
}
