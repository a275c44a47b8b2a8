/*
 * Runs the two sample programs against a real server: the receiver on a daemon thread, the sender
 * on the test thread, with System.out captured to check that the receiver printed the echoed
 * message.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs on port 843, the port both test clients have fixed (binding it on Linux needs root).
 */
public class TestClientsTest {

	@Test
	public void receiverPrintsTheMessageTheSenderSends() throws Exception {
		final Server server = new Server();
		server.start();
		// Connecting once returns only when the server is accepting, so the sample programs do not
		// start against a port that is not yet open.
		Peer.connect(843, null).close();

		PrintStream original = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			Thread receiver = new Thread(() -> TestClientReceiver.main(new String[0]));
			// Daemon, so the receiver's thread cannot keep the JVM running after the test.
			receiver.setDaemon(true);
			receiver.start();
			// The sender runs only once the receiver is registered as a live diagnostic client;
			// otherwise the echo could be relayed before the receiver joined and never reach it.
			Peer.waitFor(() -> diagnosticClientConnected(server));

			TestClientSendMessage.main(new String[0]);
			Peer.waitFor(() -> printed.toString().contains("Received Message: <message echo=\"true\"/>"));
		} finally {
			System.setOut(original);
		}
	}

	/**
	 * True once any live worker has made the diagnostic handshake, checked while holding the
	 * list's monitor.
	 */
	private static boolean diagnosticClientConnected(Server server) {
		synchronized (server.getClientConnections()) {
			for (ClientWorker worker : server.getClientConnections()) {
				if (worker.isAlive() && worker.isDiagnosticClient()) {
					return true;
				}
			}
		}
		return false;
	}
}
