/*
 * Manual test client that connects to localhost port 843 and registers by sending "<diagnostic/>"
 * followed by a NUL character. It then prints every NUL-terminated message it receives until the
 * stream ends or an error is thrown.
 */
package com.evtetec.nge.forklift.socket;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;

public class TestClientReceiver {
	public static void main(String args[]) {
		try {
			System.out.println("Test output");
			Socket skt = new Socket("localhost", 843);
			Reader input = new BufferedReader(new InputStreamReader(skt.getInputStream(), "UTF-8"));

			String message = "<diagnostic/>";
			
			// Send the test message, terminated by a null character
			if (args != null) {
				Writer out = new OutputStreamWriter(skt.getOutputStream(), "UTF-8");
				out.write(message.toCharArray());
				out.append('\0');
				out.flush();				
			}
			
			Thread.sleep(100);

			boolean endWhileLoop = false;
			// endWhileLoop is never set, so only the EOFException or another exception ends this
			// loop.
			while(!endWhileLoop) {
				StringBuffer sb = new StringBuffer();
				while (true) {
					int ch = input.read();

					if (ch == -1) {
						throw new EOFException();
					} else if (ch == 0) {
						break;
					}
					
					sb.append((char)ch);
				}
				
				System.out.println("Received Message: " + sb.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
