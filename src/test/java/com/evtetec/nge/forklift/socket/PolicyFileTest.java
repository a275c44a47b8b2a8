/*
 * A policy request is answered with the default response while the policy file does not exist, and
 * with the file's exact text after the file is written and loadPolicyFile is called.
 */
package com.evtetec.nge.forklift.socket;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PolicyFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void policyRequestGetsTheFileOrTheDefault() throws Exception {
		File policy = new File(folder.getRoot(), "policy.xml");
		int port = Peer.freePort();
		Server server = new Server(port, 0, policy.getPath());
		server.start();

		try (Peer peer = new Peer(port)) {
			peer.send("<policy-file-request/>");
			assertEquals("<policy-file-response/>", peer.receive());
		}

		// Non-ASCII characters and line breaks make the comparison show that the file is read and
		// sent as UTF-8 with its newlines intact.
		String content = "<cross-domain-policy>\n<!-- Gabelstapler – Zugriff für alle -->\n"
				+ "<allow-access-from domain=\"*\" to-ports=\"843\"/>\n</cross-domain-policy>\n";
		Files.write(policy.toPath(), content.getBytes(StandardCharsets.UTF_8));
		// The file is written after start, so it is expected to be served only after this reload.
		server.loadPolicyFile();

		try (Peer peer = new Peer(port)) {
			peer.send("<policy-file-request/>");
			assertEquals(content, peer.receive());
		}
	}
}
