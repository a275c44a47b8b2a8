/*
 * Starts the socket server from a properties file whose path is the single command-line argument.
 * It loads the file, reads the port, the connection limit and the policy file path, then builds
 * and starts a Server. A wrong argument count or a load failure prints a message and returns
 * without starting anything.
 */
package com.evtetec.nge.forklift.socket;

import java.io.FileInputStream;
import java.util.Properties;

public class Main {
	
	private static Server socketServer = null;
	
	public static void main(String[] args) {
		
		if (!validArgs(args)) {
    		System.out.println("Please include the path to the configuration properties file as the only parameter.");
    		return;
		}
		
		Properties props;
		
		try {
			props = loadProperties(args[0].trim());
		} catch (Exception e) {
			System.out.println("Error loading configuration properties file!");
			e.printStackTrace();
			return;
		}
		
		//Load config properties
    	int port = Integer.parseInt(props.getProperty("socket_server_port"));
    	// A missing or non-numeric value makes parseInt throw NumberFormatException out of main,
    	// as with the port line above.
    	int maxConnections = Integer.parseInt(props.getProperty("socket_server_max_connections"));
    	String policyFilePath = props.getProperty("socket_server_policy_file_path");
    	
    	//Start the socket server
        System.out.println("Starting socket server on port " + port + ".  Max Connections: " + maxConnections + "  Policy File Path: " + policyFilePath);
        socketServer = new Server(port, maxConnections, policyFilePath);
        socketServer.start();
	}
	
	
	private static boolean validArgs(String[] args) {
		
		if (args.length == 1) {
			return true;
		}
		
		return false;
	}
	
	
	private static Properties loadProperties(String configFilePath) throws Exception {
		
		Properties props = new Properties();
		FileInputStream fis = new FileInputStream(configFilePath);
		try {
			props.load(fis);
		} finally {
			fis.close();
		}
		
		return props;
	}

}
