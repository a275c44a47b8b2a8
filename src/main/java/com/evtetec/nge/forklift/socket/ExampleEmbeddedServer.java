package com.evtetec.nge.forklift.socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Example of the library use: embeds a Server on port 8843 with an admin handshake response and a
 * HardwareCommandListener, connects a Client as administrator and sends each argument as one message.
 */
public class ExampleEmbeddedServer {
	public static void main(String args[]) {
		try {
			final List<String> hwCommands = Collections.synchronizedList(new ArrayList<String>());
			int expectedCommands = 0;
			for (String arg : args) {
				if (arg.contains("<hwcommand>")) {
					expectedCommands++;
				}
			}

			Server server = new Server(8843);
			server.setAdminHandshakeResponse("example-admin");
			server.setHwListener(new HardwareCommandListener() {
				public void newHardwareMessageReceived(List<String> hwMessages) {
					for (String hwMessage : hwMessages) {
						System.out.println("Hardware command: " + hwMessage);
					}
					hwCommands.addAll(hwMessages);
				}
			});
			server.start();

			Client client = new Client();
			client.setServerPort(8843);
			client.setHandshakeMessage("<administrator/>");
			client.start();

			while (!client.isConnected()) {
				Thread.sleep(100);
			}

			for (String arg : args) {
				client.sendMessageToServer(arg);
			}

			// The server and the client threads run forever, so exit once everything has arrived.
			while (hwCommands.size() < expectedCommands || client.getHandshakeResponse() == null) {
				Thread.sleep(100);
			}

			System.out.println("Handshake response: " + client.getHandshakeResponse());
			System.exit(0);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
