/*
 * Keeps a reconnecting client connection to an external socket server on its own thread,
 * exchanging NUL-terminated UTF-8 text frames. run connects and optionally sends the handshake
 * message. It then reads frames until it is stopped or the connection fails, waits three seconds
 * and tries again. Frames wrapped in <adminhandshake> set handshakeResponse. All other frames are
 * queued for getMessagesFromServer to drain, while sendMessageToServer writes through the writer
 * that run created.
 */
package com.evtetec.nge.forklift.socket;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	This class wraps a connection to an external socket server.
 *  Currently it supports 2 functions:  Sending messages to the external server and receiving messages from the external server.
 */
public class Client extends Thread {

	private static Log log = LogFactory.getLog(Client.class);
	
	private String serverAddress = "127.0.0.1";
	private int serverPort = 843;
	private String handshakeMessage = null;
	private String handshakeResponse = null;
	private String serverName = "socket server";
	Writer out = null;
	private boolean connected = false;
	/**
	 * Set by destroy from another thread and checked only between frames, so a blocked read keeps
	 * the thread alive until data or an error arrives.
	 */
	private volatile boolean stopThread = false;
	private List<String> messagesFromServer = Collections.synchronizedList(new ArrayList<String>());
	
    
    public void destroy() {
        stopThread = true;
    }
	

    public void run() {
    	
        // Each pass is one connection attempt. The inner loop ends only on stopThread or an
        // exception; the socket is then closed and the pause runs before the next try.
        while (!connected && !stopThread) {
        	
        	Socket skt = null;
        	
        	try {
        		
                Reader input;
                
                skt = new Socket(serverAddress, serverPort);
                input = new BufferedReader(new InputStreamReader(skt.getInputStream(), "UTF-8"));
                
                //Send a handshake message to the server to let it know who's there
                if (handshakeMessage != null) {
                    // out is assigned only here, so sendMessageToServer can write only after a
                    // handshake was sent; connected likewise becomes true only on this path.
                    out = new OutputStreamWriter(skt.getOutputStream(), "UTF-8");
                	out.write(handshakeMessage.toCharArray());
                	out.append('\0');
                	out.flush();
                	connected = true;
                }
                
                while (!stopThread ) {

                	StringBuffer sb = new StringBuffer();
    
                	// Reads one frame up to its NUL terminator. End of stream becomes an
                	// EOFException, so the catch clears connected and the reconnect path runs.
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
                	
                	String msg = sb.toString().trim();
                	
                	if (msg.startsWith("<adminhandshake>")) {
                		try {
                    		// 16 is the length of "<adminhandshake>", so
                    		// "<adminhandshake>ok</adminhandshake>" gives "ok". Without the end
                    		// tag, indexOf returns -1, substring throws, and the frame is dropped.
                    		handshakeResponse = msg.substring(16, msg.indexOf("</adminhandshake>"));
                    		log.info("Received the following administrative handshake response message from the " + serverName + ": " + handshakeResponse);
                		}
                		catch (Throwable h) {
                			//A malformed handshake response is ignored
                		}
                	}
                	else {
                		log.info("Received the following message from the " + serverName + ":");
                		log.info(msg);
                		messagesFromServer.add(msg);
                	}
                }
            } 
        	
        	catch (Exception e) {
        		connected = false;
              	log.error("Lost client connection to the " + serverName + " with error: " + e.getMessage());	
            }
        	
        	finally {
        		// skt is null when the Socket constructor failed; the resulting
        		// NullPointerException is swallowed along with any close error.
        		try {skt.close();} catch (Exception e) {}
        	}
        	
            try {
                Thread.sleep(3000);
                log.warn("Attempting to reconnect to the " + serverName + ".");
            } catch (Exception e) {
            }
        }
    }
	
	
	public List<String> getMessagesFromServer() {
		
		List<String> messages = new ArrayList<String>();
		
    	// The unlocked size check only skips work. The copy and the clear both hold the list's own
    	// lock, which the synchronized wrapper also uses, so a message added by the reader cannot
    	// fall between them and be lost.
    	if (messagesFromServer.size() > 0) {
    		
    		synchronized(messagesFromServer) {    	
            	messages.addAll(messagesFromServer);
            	messagesFromServer.clear();
            }
    	}
    	
    	return messages;
	}
	
	
	/**
	 * synchronized keeps concurrent callers from interleaving frames on the shared writer. Any
	 * failure, including an unset writer, clears connected and returns false.
	 */
	public synchronized boolean sendMessageToServer(String message) {
		
		try {

			out.write(message.toCharArray());
	        out.append('\0');
	        out.flush();
        		
        	log.info("Sending the following message to the  " + serverName + ":");
        	log.info(message);
        	return true;
		}
		
        catch (Exception e) {
        	connected = false;
        	return false;
        }
	}
	
	
	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}


	public int getServerPort() {
		return serverPort;
	}


	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}


	public String getHandshakeMessage() {
		return handshakeMessage;
	}


	public void setHandshakeMessage(String handshakeMessage) {
		this.handshakeMessage = handshakeMessage;
	}


	public boolean isConnected() {
		return connected;
	}


	public String getServerName() {
		return serverName;
	}


	public void setServerName(String serverName) {
		this.serverName = serverName;
	}


	public String getHandshakeResponse() {
		return handshakeResponse;
	}


	public void setHandshakeResponse(String handshakeResponse) {
		this.handshakeResponse = handshakeResponse;
	}
}
