/*
 * Starts a PolicyServer thread, connects to it on port 943 of the loopback address and sends the
 * request string. It then checks that the full reply names the TCP port range 4502-4506.
 */
package com.quatalor.jdbc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The policy server answers a policy file request on its socket. */
class PolicyServerTest {

	@Test
	void answersThePolicyFileRequest() throws Exception {
		PolicyServer server = new PolicyServer();
		// As a daemon, the server thread, which this test never stops, does not keep the JVM
		// alive.
		server.setDaemon(true);
		server.start();
		Socket socket = null;
		// The server may bind after start returns, so the connection is retried every 100 ms; the
		// failure at tries == 50 is rethrown, after about five seconds.
		for (int tries = 0; socket == null; tries++) {
			try {
				socket = new Socket("127.0.0.1", 943);
			} catch (IOException e) {
				if (tries == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		try (Socket s = socket) {
			// The request ends with a NUL byte; readAllBytes returns only once the server closes
			// the connection.
			s.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.UTF_8));
			String answer = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer.contains("<socket-resource port=\"4502-4506\" protocol=\"tcp\"/>"), answer);
		}
	}
}
