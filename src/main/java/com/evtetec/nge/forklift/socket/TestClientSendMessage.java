package com.evtetec.nge.forklift.socket;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

public class TestClientSendMessage {
	public static void main(String args[]) {
		try {
			Socket skt = new Socket("127.0.0.1", 843);

			String message = "<message echo=\"true\"/>";
				
			Writer out = new OutputStreamWriter(skt.getOutputStream(), "UTF-8");
			out.write(message.toCharArray());
			// The NUL character marks the end of the message, matching the framing the receiver
			// reads.
			out.append('\0'); 
			out.flush();
			
			// Keeps the process alive for 1 s after the flush before it exits.
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
