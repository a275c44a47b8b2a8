/*
 * Runs a TCP listener that hands each accepted socket to a ClientWorker on its own thread and
 * relays text between connected clients through five static queues. Worker code fills the queues
 * through the static add methods. A sender thread started by run() drains each queue every 20 ms
 * and routes the messages by client kind through the sendMessageTo methods. A diagnostic thread
 * pushes a connection statistics message to diagnostic clients every 15 seconds, and all three
 * loops share clientConnections, which every traversal locks explicitly. The queues are static but
 * reassigned by each constructor, so the add methods feed whichever Server was built last.
 */
package com.evtetec.nge.forklift.socket;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//
// Socket server that accepts client connections (port 843 by default) and relays messages between
// general, administrative, hardware and diagnostic clients.
//
public class Server extends Thread {
	/**
	 * Read once when run() opens the ServerSocket, so changing it after that has no effect on the
	 * listener.
	 */
	private int port = 843;
	/**
	 * Cap on tracked connections, checked before each accept, where 0 means no cap; the count
	 * includes dead workers until cleanupInactiveConnections removes them.
	 */
	private int maxConnections = 0;
	/**
	 * Holds every accepted worker, live or dead, until pruned; each traversal here holds the
	 * list's monitor so indexes stay valid while other threads add or remove entries.
	 */
	private List<ClientWorker> clientConnections;
	
	/**
	 * Private, and changed only through incrementActiveWorkerCount.
	 */
	private static int activeWorkerCount = 0; // Number of workers running in this VM
	
	/**
	 * Each queue is a synchronized list appended to by a static add method and emptied in one
	 * batch by the sender thread.
	 */
	private static List<String> messagesFromClients;
	private static List<String> echoMessagesFromClients;
	private static List<String> hwCommandsFromAdministrativeClients;
	private static List<String> hwMessagesFromAdministrativeClients;
	private static List<String> messagesFromAdministrativeClients;
	private Thread messageSenderThread;
	private Thread diagnosticThread;
	
	/**
	 * Passed to each new worker; the default stays unless loadPolicyFile succeeds on a non-empty
	 * path.
	 */
	private String policyResponseString = "<policy-file-response/>";
	private String policyResponseFilePath = "";
	/**
	 * When non-null, wrapped in adminhandshake tags and handed to each connection accepted
	 * afterwards; null skips that call.
	 */
	private String adminHandshakeResponse = null;
	
	/**
	 * Receives drained hardware commands; while null, those commands stay queued instead of being
	 * dropped.
	 */
	private HardwareCommandListener hwListener = null;
	
	/**
	 * The System.currentTimeMillis() value taken when run() starts, reported as the second field
	 * of the statistics message.
	 */
	private long startTime = 0;

	public Server() {
		super();
		
		// Keeps port 843 and maxConnections 0, so connections are uncapped.
		initCollections();
	}
	
	public Server(int port) {
		super();
		
		this.port = port;
		initCollections();
	}
	
	/**
	 * policyFilePath must be non-null because it is trimmed; an empty or blank path leaves the
	 * default policy response.
	 */
	public Server(int port, int maxConnections, String policyFilePath) {
		super();
		
		this.port = port;
		this.maxConnections = maxConnections;
		
		initCollections();
		
		this.policyResponseFilePath = policyFilePath.trim();
		loadPolicyFile();
	}
	
	private void initCollections() {
		clientConnections = Collections.synchronizedList(new ArrayList<ClientWorker>());
		
		messagesFromClients = Collections.synchronizedList(new ArrayList<String>());
		echoMessagesFromClients = Collections.synchronizedList(new ArrayList<String>());
		
		messagesFromAdministrativeClients = Collections.synchronizedList(new ArrayList<String>());
		hwCommandsFromAdministrativeClients = Collections.synchronizedList(new ArrayList<String>());
		hwMessagesFromAdministrativeClients = Collections.synchronizedList(new ArrayList<String>());
	}
	
	private void initMessageSenderThread() {
		Runnable r = new Runnable() {
			public void run() {
				// The outer loop restarts polling after any exception, so one failed send does not
				// stop later delivery, though messages already drained in the failing batch are
				// not requeued.
				while(true) {	
					try {
						while (true) {
							// These size checks are unlocked peeks; each send method then drains
							// its queue under that queue's lock.
							if (echoMessagesFromClients.size() > 0) {
								sendEchoMessages();
							}
							
							if (messagesFromClients.size() > 0) {
								sendAdministratorMessages();
							}
							
							if (messagesFromAdministrativeClients.size() > 0) {
								sendNonAdministratorMessages();
							}
							
							if (hwMessagesFromAdministrativeClients.size() > 0) {
								sendHardwareMessages();
							}
							
							if (hwCommandsFromAdministrativeClients.size() > 0 && hwListener != null) {
								notifyHardwareCommandMessages();
							}
							
							// The 20 ms pause bounds delivery latency while keeping the poll from
							// spinning.
							Thread.sleep(20);
						}
					
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}

				}
			}
		};
		
		messageSenderThread = new Thread(r);
		messageSenderThread.start();
	}
	
	private void initDiagnosticThread() {
		Runnable r = new Runnable() {
			public void run() {
				while(true) {
					try {
						while (true) {
							// Counts and the recipient list are rebuilt from scratch on every
							// cycle.
							List<ClientWorker> diagnosticClients = new ArrayList<ClientWorker>();
							
							int numAdminClients = 0;
							int numHardwareClients = 0;
							int numGeneralClients = 0;
							int numAliveClients = 0;
							int numStaleClients = 0;
							int numDiagnosticClients = 0;
							
							// Read before the lock is taken, so if connections change in between,
							// the total may differ from alive plus stale.
							int numTotalClients = clientConnections.size();
							
							synchronized (clientConnections) {
								for (int i = 0; i < clientConnections.size(); i++) {
									ClientWorker cc = clientConnections.get(i);
									
									// A live client that is both hardware and diagnostic receives
									// statistics but is counted only as hardware, since the checks
									// below rank hardware first, then administrator, then
									// diagnostic.
									if (cc.isAlive() && cc.isDiagnosticClient()) {
										diagnosticClients.add(cc);
									}
									
									if (!cc.isAlive()) {
										numStaleClients++;
									} else {
										numAliveClients++;
										
										if (cc.isHardwareClient()) {
											numHardwareClients++;
										} else if (cc.isAdministrator()) {
											numAdminClients++;
										} else if (cc.isDiagnosticClient()) {
											numDiagnosticClients++;
										} else {
											numGeneralClients++;
										}
									}
								}
							} 
							
							// Example: six connections with one dead, one hardware, one
							// administrator, one diagnostic and two general yield the fields
							// now,startTime,6,5,1,1,1,1,2; with no live diagnostic client nothing
							// is built or sent.
							if (diagnosticClients.size() > 0) {
								String message = "<statistics>"
												+ System.currentTimeMillis()       + ","
												+ startTime                        + ","
												+ numTotalClients                  + ","
												+ numAliveClients                  + ","
												+ numStaleClients                  + ","
												+ numAdminClients                  + ","
												+ numHardwareClients               + ","
												+ numDiagnosticClients             + ","
												+ numGeneralClients                
												+ "</statistics>";
								for (int i = 0; i < diagnosticClients.size(); i++) {
									// The per-client try keeps one failing diagnostic client from
									// stopping delivery to the rest.
									try {
										ClientWorker cc = diagnosticClients.get(i);
											
										cc.sendMessage(message);
									} catch (Exception f) {
										System.out.println("Error while attempting to send diagnostic message: " + f.getMessage());
									}
								}
							}
							
							Thread.sleep(15000); // Sleep for 15s before sending diagnostic info again.
						}
					
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}

				}
			}
		};
		
		diagnosticThread = new Thread(r);
		diagnosticThread.start();
	}
	
	/**
	 * Each add takes the queue's lock so it cannot interleave with the copy-and-clear step of a
	 * drain.
	 */
	public static void addEchoMessageReceivedFromClient(String message) {
		synchronized (echoMessagesFromClients) {
			echoMessagesFromClients.add(message);
		}
	}
	
	public static void addMessageReceivedFromClient(String message) {
		synchronized (messagesFromClients) {
			messagesFromClients.add(message);
		}
	}

	public static void addMessageReceivedFromAdministrativeClient(String message) {
		synchronized (messagesFromAdministrativeClients) {
			messagesFromAdministrativeClients.add(message);
		}
	}
	
	public static void addHardwareCommandReceivedFromAdministrativeClient(String message) {
		synchronized (hwCommandsFromAdministrativeClients) {
			hwCommandsFromAdministrativeClients.add(message);
		}
	}
	
	public static void addHardwareMessageReceivedFromAdministrativeClient(String message) {
		synchronized (hwMessagesFromAdministrativeClients) {
			hwMessagesFromAdministrativeClients.add(message);
		}
	}

	/**
	 * Copies and clears the queue in one locked step so producers wait only briefly and no message
	 * is sent twice; empty strings are skipped, and echoes reach all live non-hardware clients,
	 * administrators included.
	 */
	private void sendEchoMessages() {
		List<String> messages = new ArrayList<String>();
		synchronized (echoMessagesFromClients) {
			messages.addAll(echoMessagesFromClients);
			echoMessagesFromClients.clear();
		}

		for (int i = 0; i < messages.size(); i++) {
			String messageToSend = messages.get(i);
			
			if (messageToSend.length() > 0) {
				sendMessageToAllClients(messageToSend, true); // Send to all clients and administrator clients
			}
		}
	}
	
	/**
	 * Messages from ordinary clients go only to administrators and diagnostic clients.
	 */
	private void sendAdministratorMessages() {
		List<String> messages = new ArrayList<String>();
		synchronized (messagesFromClients) {
			messages.addAll(messagesFromClients);
			messagesFromClients.clear();
		}

		for (int i = 0; i < messages.size(); i++) {
			String messageToSend = messages.get(i);
			
			if (messageToSend.length() > 0) {
				sendMessageToAdministrators(messageToSend);
			}
		}
	}
	
	/**
	 * Hardware-bound messages from administrators go to hardware and diagnostic clients.
	 */
	private void sendHardwareMessages() {
		List<String> messages = new ArrayList<String>();
		synchronized (hwMessagesFromAdministrativeClients) {
			messages.addAll(hwMessagesFromAdministrativeClients);
			hwMessagesFromAdministrativeClients.clear();
		}

		for (int i = 0; i < messages.size(); i++) {
			String messageToSend = messages.get(i);
			
			if (messageToSend.length() > 0) {
				sendMessageToHardwareClient(messageToSend);
			}
		}
	}

	/**
	 * Unlike the other drains, this passes the whole batch, empty strings included, to the
	 * listener in one call; the sender thread calls it only when hwListener is non-null.
	 */
	private void notifyHardwareCommandMessages() {
		List<String> messages = new ArrayList<String>();
		synchronized (hwCommandsFromAdministrativeClients) {
			messages.addAll(hwCommandsFromAdministrativeClients);
			hwCommandsFromAdministrativeClients.clear();
		}
		hwListener.newHardwareMessageReceived(messages);
	}

	
	/**
	 * Administrator messages go to every live non-hardware client that is not itself an
	 * administrator.
	 */
	private void sendNonAdministratorMessages() {
		List<String> messages = new ArrayList<String>();
		synchronized (messagesFromAdministrativeClients) {
			messages.addAll(messagesFromAdministrativeClients);
			messagesFromAdministrativeClients.clear();
		}

		for (int i = 0; i < messages.size(); i++) {
			String messageToSend = messages.get(i);
			
			if (messageToSend.length() > 0) {
				sendMessageToAllClients(messageToSend, false); // Send to all clients but not administrator clients
			}
		}
	}

	/**
     * Main run thread called when Thread.start() is invoked.
     */
	public void run() {
		// Set first, so the statistics message never reports the initial zero.
		this.startTime = System.currentTimeMillis();
		
		// Both helper threads start before the socket is opened, so they keep running even if the
		// port cannot be bound.
		initMessageSenderThread();
		initDiagnosticThread();
		
		ServerSocket listener = null;
		
		try {
			listener = new ServerSocket(port);
			
			while( true ) {
				// Check if max connections has been reached
				if (clientConnections.size() >= maxConnections && maxConnections != 0) {
					if (maxConnections > 0) {
						cleanupInactiveConnections(); // Cleanup old connections that have closed down
					}
					continue; // Return to while-loop to keep checking if max connections has been reached.
				}
				
				// We've reached this point, so connections are allowed at this time.
				Socket s = listener.accept();
				ClientWorker conn = new ClientWorker(s, this.policyResponseString);
				
				if (this.adminHandshakeResponse != null) {
					conn.setAdminHandshakeResponse("<adminhandshake>" + this.adminHandshakeResponse + "</adminhandshake>");
				}
				
				// Create a new thread for this connection and start it.
				Thread t = new Thread(conn);
				// The worker thread starts before the worker is listed, so a broadcast issued in
				// between does not reach it.
				t.start();

				// Add the connection to the list of active connections.
				synchronized (clientConnections) {
					clientConnections.add(conn);
				}
				
				incrementActiveWorkerCount(1);

				// Periodically iterate through the connections and remove inactive connections.
				if (clientConnections.size() > 10) {
					cleanupInactiveConnections();
				}
			}
		} catch(IOException ioe) {
			System.out.println("IOException on Socket Server listen: " + ioe);
			ioe.printStackTrace();
			// If the ServerSocket constructor failed, listener is still null and the empty catch
			// absorbs the resulting exception; either way run() returns and no further connections
			// are accepted.
			try {listener.close();} catch (Exception e) {}
		}
	}
	
	/**
	 * This helper method will synchronize with the clientConnections list and remove any 
	 * connections that may have terminated.
	 */
	public void cleanupInactiveConnections() {
		// Dead workers are collected first and removed afterwards, so removal never shifts the
		// list under the index loop and skips an entry.
		synchronized (clientConnections) {
			// First identify the inactive connections
			List<ClientWorker> clientsToRemove = new ArrayList<ClientWorker>();
			for (int i = 0; i < clientConnections.size(); i++) {
				ClientWorker cc = clientConnections.get(i);
				
				if (!cc.isAlive()) {
					System.out.println("Removing Inactive Socket Server Client Connection");
					clientsToRemove.add(cc);
				}
			}
			
			// If there were any connections that weren't alive, remove them from the list.
			if (clientsToRemove.size() > 0) {
				for (int i = 0; i < clientsToRemove.size(); i++) {
					ClientWorker cc = clientsToRemove.get(i);
					
					clientConnections.remove(cc);
				}	
			}				
		}
	}
	
	/**
	 * Includes administrators.
	 */
	public void sendMessageToAllClients(String message) {
		sendMessageToAllClients(message, true);
	}
	
	/**
	 * Hardware clients never receive these broadcasts; with includeAdministrators false, only
	 * non-administrator clients do.
	 */
	public void sendMessageToAllClients(String message, boolean includeAdministrators) {
		synchronized (clientConnections) {
			for (int i = 0; i < clientConnections.size(); i++) {
				ClientWorker cc = clientConnections.get(i);
				
				if (cc.isAlive() && !cc.isHardwareClient()) {
					if (includeAdministrators) {
						cc.sendMessage(message);
					} else if (!cc.isAdministrator()) {
						cc.sendMessage(message); // Only send to this client if it isn't an administrator
					}
				}
			}
		}
	}
	
	/**
	 * A client flagged as hardware is skipped even if it is also an administrator or diagnostic
	 * client, because the hardware check comes first.
	 */
	public void sendMessageToAdministrators(String message) {
		synchronized (clientConnections) {
			for (int i = 0; i < clientConnections.size(); i++) {
				ClientWorker cc = clientConnections.get(i);
				
				if (cc.isAlive() && !cc.isHardwareClient()) {
					if (cc.isAdministrator() || cc.isDiagnosticClient()) {
						cc.sendMessage(message);
					} 
				}
			}
		}
	}
	
	/**
	 * Reaches live hardware clients and live diagnostic clients; a dead worker of either kind is
	 * skipped.
	 */
	public void sendMessageToHardwareClient(String message) {
		synchronized (clientConnections) {
			for (int i = 0; i < clientConnections.size(); i++) {
				ClientWorker cc = clientConnections.get(i);
				
				if (cc.isAlive() && cc.isHardwareClient()) {
					cc.sendMessage(message);
				} else if (cc.isAlive() && cc.isDiagnosticClient()) { // Diagnostic clients get the hardware data as well
					cc.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * Reads the whole file as UTF-8 in 1024-character chunks and replaces the policy response only
	 * on success, so any failure keeps the previous one; workers created earlier keep the string
	 * they were given.
	 */
	public void loadPolicyFile() {
		if (this.policyResponseFilePath.length() > 0) {
			BufferedReader reader = null;
			try {
				StringBuffer sb = new StringBuffer(1000);
				reader = new BufferedReader(
						new InputStreamReader(new FileInputStream(this.policyResponseFilePath), "UTF-8"));
				
				char[] buf = new char[1024];
				int numRead = 0;
				while ((numRead = reader.read(buf)) != -1) {
					sb.append(buf, 0, numRead);
				}
				reader.close();
				
				this.policyResponseString = sb.toString();
				
				System.out.println("Loaded policy file successfully.");
			} catch (Exception e) {
				System.out.println("Unable to load policy file: " + e.getMessage());
				e.printStackTrace();
				// reader is still null if the file could not be opened, and the empty catch covers
				// that case.
				try {reader.close();} catch (Exception ce) {}
			}
		}
		
	}

	/**
	 * Returns the live synchronized list, not a copy; callers iterating it must synchronize on it
	 * as this class does.
	 */
	public List<ClientWorker> getClientConnections() {
		return clientConnections;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}

	/**
	 * Being static synchronized, it locks on the Server class rather than an instance; negative
	 * values decrement.
	 */
	public static synchronized void incrementActiveWorkerCount(int value) {
		activeWorkerCount += value;
	}

	public HardwareCommandListener getHwListener() {
		return hwListener;
	}

	/**
	 * May be set after run() starts; commands queued meanwhile are delivered on the sender's next
	 * pass.
	 */
	public void setHwListener(HardwareCommandListener hwListener) {
		this.hwListener = hwListener;
	}

	public String getAdminHandshakeResponse() {
		return adminHandshakeResponse;
	}

	/**
	 * Affects only connections accepted after the call, since the value is read at each accept.
	 */
	public void setAdminHandshakeResponse(String adminHandshakeResponse) {
		this.adminHandshakeResponse = adminHandshakeResponse;
	}
	
}
