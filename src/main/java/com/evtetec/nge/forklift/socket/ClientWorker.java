/*
 * Handles one accepted server-side connection as a Runnable, reading NUL-terminated UTF-8 frames
 * and answering or routing each one through static Server methods. Control frames either get a
 * reply or set the connection type: policy request, echo, and the administrator, diagnostic and
 * hardware handshakes. Other frames go to the administrative queues when the administrator flag is
 * set, are dropped for diagnostic clients, and otherwise go to the general client queue.
 * sendMessage writes replies and may be called from other threads. The alive flag makes the active
 * worker count drop once when reading or writing fails.
 */
package com.evtetec.nge.forklift.socket;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

/**
 *	This class wraps each connection to the socket server.
 *  
 */
public class ClientWorker implements Runnable {
	
	private Socket sock;
	private String lastReadMessage = "";
	private boolean alive = true;
	private String lastSentMessage = "";
	private Writer out = null;
	private boolean administrator = false;
	private boolean hardwareClient = false;
	private boolean diagnosticClient = false;
	private String adminHandshakeResponse = null;
	private String diagnosticHandshakeResponse = null;
	/**
	 * A frame equal to this, ignoring case, is answered with policyResponseString, whose default
	 * the two-argument constructor replaces.
	 */
	private String policyRequestString = "<policy-file-request/>";
	private String policyResponseString = "<policy-file-response/>";
	
	
	public ClientWorker(Socket sock, String policyResponse) {
		this.sock = sock;
		this.policyResponseString = policyResponse;
	}
	
	public ClientWorker(Socket sock) {
		this.sock = sock;
	}
	
	
	public void run() {
		try {
			
			System.out.println("Starting New Socket Server Client Worker...");
			
            Reader input = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
			
			String msg = "";
         
			// The only way out of this loop is a failed read or the end of the stream, so the
			// catch and finally below end every worker.
			while (true) {

				StringBuffer sb = new StringBuffer();
    
				while (true) {
						
					int ch;
					ch = input.read();

					if (ch == -1) {
						throw new EOFException();
                	}

					if (ch == 0) {
						break;
					}

					sb.append((char)ch);
				}

				msg = sb.toString().trim();
                	
				//This is a control message: policy request, echo or connection type handshake
				if (msg.equalsIgnoreCase(policyRequestString) || msg.contains("<message echo=\"true\"") || msg.equalsIgnoreCase("<administrator/>") || msg.equalsIgnoreCase("<diagnostic/>") || msg.startsWith("<hardware type=")) {
					
					// Branches are tested in this order, so a frame containing the echo marker is
					// never read as a handshake. The last branch is reached only by a frame
					// starting with "<hardware type=".
					if (msg.equalsIgnoreCase(policyRequestString)) {
						System.out.println("Returning policy file to client.");
						sendMessage(policyResponseString);
					}
					
					else if (msg.contains("<message echo=\"true\"")) {
						System.out.println("Echo message received: " + msg);
						Server.addEchoMessageReceivedFromClient(msg);
					}
					
					//Admin handshake request from client
					else if (msg.equalsIgnoreCase("<administrator/>")) {
						setAdministrator(true);
						System.out.println("Setting client connection type as administrator.");
						
						if (this.adminHandshakeResponse != null) {
							sendMessage(adminHandshakeResponse);
						}
					}
					
					//Diagnostic handshake request from client
					else if (msg.equalsIgnoreCase("<diagnostic/>")) {
						setDiagnosticClient(true);
						System.out.println("Setting client connection type as diagnostic.");
						
						if (this.diagnosticHandshakeResponse != null) {
							sendMessage(diagnosticHandshakeResponse);
						}
					}
					
					else {
						// The flag records the connection type, but the routing below does not
						// consult it.
						setHardwareClient(true);
						System.out.println("Setting client connection type as hardware.");
					}
				}
                	
                //This is a regular message from a client
                else {
                	
                	//This is a message from an administrative client
                	if (isAdministrator()) {

                		// Reached only when the administrator flag is set. That flag is tested
                		// before the diagnostic flag, so a client that sent both handshakes is
                		// routed here. A frame holding both tags counts as a hwcommand and is
                		// passed on whole.
                		if (msg.contains("<hwcommand>")) {
                			Server.addHardwareCommandReceivedFromAdministrativeClient(msg);
                		}

                		else if  (msg.contains("<hwmessage>")) {
                			Server.addHardwareMessageReceivedFromAdministrativeClient(removeOuterXMLElement(msg, "hwmessage"));
                		}
                		
                		else {
                			Server.addMessageReceivedFromAdministrativeClient(msg);
                		}
                	}
                	
                	//This is a message from a non-administrative client
                	else {

                		//This is a message from a diagnostic client, ignore it
                		if (isDiagnosticClient()) {}
                		
                		//This is a non-diagnostic client message, process it
                		else {
                			Server.addMessageReceivedFromClient(msg);
                		}
                	}
                }
                
                // Updated for every frame, control frames included.
                lastReadMessage = msg;
			}
        } 
		
		catch (Exception ioe) {
        	System.out.println("Exception on Client Worker socket read: " + ioe);
			// alive may already be false if sendMessage failed and decremented the count; this
			// check keeps the count from dropping twice.
			if (alive) {
				Server.incrementActiveWorkerCount(-1);
			}
			alive = false;
        }
		
      	finally {
      		
     		// The try can end only by an exception, which sets alive to false, so the socket is
     		// closed on every exit.
     		if (!alive) {
      			try {sock.close();} catch (Exception e) {}
      		}
      	}
		
	}	// End Run
	
	
    /**
     * Removes every occurrence of the start and end tags, not only the outer pair:
     * "<hwmessage><a/></hwmessage>" becomes "<a/>".
     */
    private String removeOuterXMLElement(String message, String elementToRemove) {

    	CharSequence startTag = "<" + elementToRemove + ">";
    	CharSequence endTag = "</" + elementToRemove + ">";
    	String retMessage = message.replace(startTag, "");
    	retMessage = retMessage.replace(endTag, "");
      	return retMessage;
    }
	
	
	/**
	 * synchronized so replies from several threads don't interleave frames. Does nothing once the
	 * worker is dead, and creates the writer lazily on the first send.
	 */
	public synchronized void sendMessage(String message) {

		if (isAlive()) {
			
			try {
				
				if (out == null) {
					out = new OutputStreamWriter(sock.getOutputStream(), "UTF-8");
				}
		        
				out.write(message.toCharArray());
	        	out.append('\0');
	        	out.flush();
	        	lastSentMessage = message;

		     }
		
        	 catch (Exception e) {
      	  	 	// On a write failure the worker marks itself dead and decrements the count.
      	  	 	// Closing the socket also makes the blocked read in run throw, and run then skips
      	  	 	// a second decrement because alive is already false.
      	  	 	System.out.println("Exception on Client Worker socket write: " + e);
			 	alive = false;
			 	Server.incrementActiveWorkerCount(-1);
			 	try {sock.close();} catch (Exception ce) {}
        	}
		}
	}
	
	
	public String getLastReadMessage() {
		return lastReadMessage;
	}

	public void setLastReadMessage(String lastReadMessage) {
		this.lastReadMessage = lastReadMessage;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}

	public String getLastSentMessage() {
		return lastSentMessage;
	}

	public void setLastSentMessage(String lastSentMessage) {
		this.lastSentMessage = lastSentMessage;
	}

	public boolean isAdministrator() {
		return administrator;
	}

	public void setAdministrator(boolean administrator) {
		this.administrator = administrator;
	}

	public boolean isHardwareClient() {
		return hardwareClient;
	}

	public void setHardwareClient(boolean hardwareClient) {
		this.hardwareClient = hardwareClient;
	}

	public String getAdminHandshakeResponse() {
		return adminHandshakeResponse;
	}

	public void setAdminHandshakeResponse(String adminHandshakeResponse) {
		this.adminHandshakeResponse = adminHandshakeResponse;
	}

	public boolean isDiagnosticClient() {
		return diagnosticClient;
	}

	public void setDiagnosticClient(boolean diagnosticClient) {
		this.diagnosticClient = diagnosticClient;
	}

	public String getDiagnosticHandshakeResponse() {
		return diagnosticHandshakeResponse;
	}

	public void setDiagnosticHandshakeResponse(
			String diagnosticHandshakeResponse) {
		this.diagnosticHandshakeResponse = diagnosticHandshakeResponse;
	}

}  // End ClientWorker Class
