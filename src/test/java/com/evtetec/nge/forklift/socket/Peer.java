package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * A raw test connection to a socket server: NUL-terminated UTF-8 messages over TCP.
 */
class Peer implements Closeable {

	final Socket socket;

	Peer(Socket socket) throws IOException {
		this.socket = socket;
		socket.setSoTimeout(5000);
	}

	/**
	 * Connects to 127.0.0.1, retrying while the server is still starting.
	 */
	Peer(int port) throws Exception {
		this(open(port));
	}

	private static Socket open(int port) throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				if (tries == 100) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Connects, sends the handshake (none for a general client) and returns once the server has
	 * handled it, which the answer to a policy request that follows it shows.
	 */
	static Peer connect(int port, String handshake) throws Exception {
		Peer peer = new Peer(port);
		if (handshake != null) {
			peer.send(handshake);
		}
		peer.send("<policy-file-request/>");
		while (!peer.receive().equals("<policy-file-response/>")) {
		}
		return peer;
	}

	void send(String message) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((message + "\0").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	String receive() throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		InputStream in = socket.getInputStream();
		for (int b = in.read(); b != 0; b = in.read()) {
			if (b == -1) {
				throw new EOFException();
			}
			message.write(b);
		}
		return message.toString("UTF-8");
	}

	static void assertSilent(Peer... peers) throws Exception {
		Thread.sleep(500);
		for (Peer peer : peers) {
			assertEquals(0, peer.socket.getInputStream().available());
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			Thread.sleep(20);
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}
