/*
 * Runs Main three times: with no argument and with a missing file it must print the reason and
 * start nothing, then with a written properties file it must start a server that answers a policy
 * request on the configured free port.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void mainStartsTheConfiguredServerOrSaysWhy() throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes each print reach the buffer at once, and the finally restores System.out
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[0]);
			Main.main(new String[] {new File(folder.getRoot(), "missing.properties").getPath()});
		} finally {
			System.setOut(original);
		}
		assertTrue(printed.toString().contains("Please include the path to the configuration properties file as the only parameter."));
		assertTrue(printed.toString().contains("Error loading configuration properties file!"));
		assertFalse(printed.toString().contains("Starting socket server"));

		int port = Peer.freePort();
		File config = folder.newFile("config.properties");
		// With the policy path left empty, the server is expected to answer policy requests with
		// the bare default response.
		Files.writeString(config.toPath(), "socket_server_port=" + port
				+ "\nsocket_server_max_connections=0\nsocket_server_policy_file_path=\n");
		Main.main(new String[] {config.getPath()});

		try (Peer peer = new Peer(port)) {
			peer.send("<policy-file-request/>");
			assertEquals("<policy-file-response/>", peer.receive());
		}
	}
}
