package com.quatalor.export;

import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * A deploy server on loopback for the tests, answering as ServerBridge expects: "security" gives the
 * RSA key, "login" succeeds for the user id it decrypts, any other envelope (POST) and any query (GET)
 * comes back in the answer's data.
 */
public final class DeployServerFixture implements AutoCloseable {
	private final HttpServer http;
	private final KeyPair keys;

	public DeployServerFixture(String userId) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/servlet/krcp", exchange -> answer(exchange, userId));
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void answer(HttpExchange exchange, String userId) throws IOException {
		Object data;
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				data = Map.of("query", exchange.getRequestURI().getRawQuery());
			} else {
				JsonNode request = igcServer.objectMapper.readTree(exchange.getRequestBody());
				String ack = request.path("ack").asText();
				RSAPublicKey key = (RSAPublicKey) keys.getPublic();
				if ("security".equals(ack)) {
					data = Map.of("mts", "remote-token", "p1", key.getModulus().toString(16), "p2", key.getPublicExponent().toString(16));
				} else if ("login".equals(ack)) {
					Cipher rsa = Cipher.getInstance("RSA");
					rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
					String user = new String(rsa.doFinal(HexFormat.of().parseHex(request.path("payload").path("userid").asText())),
							StandardCharsets.UTF_8);
					data = user.equals(userId) ? Map.of("login", "ok") : null;
				} else {
					data = request;
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = igcServer.objectMapper.writeValueAsBytes(data != null ? Map.of("data", data) : Map.of("error", "login failed"));
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Override
	public void close() {
		http.stop(0);
	}
}
