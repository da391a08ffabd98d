/*
 * Starts an embedded Jetty with MainEndpoint as a websocket endpoint on a free port, opens three
 * client connections and sends a login from each: two to the group ROOT and one to OTHER. The
 * third login carries a token the server holds a session for. It must reach the earlier ROOT
 * client and no one else, and it must set the webSocket field of that UserSession. Each client
 * collects its incoming text in its own blocking queue, so the test thread can wait for messages
 * with timeouts.
 */
package com.quatalor.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quatalor.TestServer;
import com.quatalor.authorization.UserSession;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The websocket login: it registers the client's session with its group, and the group hears of it. */
class MainEndpointTest {

	@TempDir
	Path home;

	@Test
	void loginRegistersTheSessionAndTellsTheGroup() throws Exception {
		igcServer server = TestServer.installed(home, "websocket");
		UserSession user = TestServer.login(server, "Adm1n@Pwd!");
		// The session map is keyed by the lower-cased token, while the third login below sends the
		// token as it is.
		server.sessions.put(user.token.toLowerCase(), user);
		// The container creates endpoint instances from the class itself, so the server reaches
		// them through this static setter, which must be called before any client connects.
		MainEndpoint.setServer(server);

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		WebSocketServerContainerInitializer.configure(context, (sc, container) -> container.addEndpoint(MainEndpoint.class));
		// Port 0 lets the system pick a free port, which is read back from the first connector to
		// build the URI.
		Server jetty = new Server(0);
		jetty.setHandler(context);
		jetty.start();
		try {
			URI uri = URI.create("ws://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/websocket/endpoint");
			WebSocketContainer client = ContainerProvider.getWebSocketContainer();
			BlockingQueue<String> first = new LinkedBlockingQueue<>();
			BlockingQueue<String> other = new LinkedBlockingQueue<>();
			BlockingQueue<String> second = new LinkedBlockingQueue<>();
			Session a = connect(client, uri, first);
			Session b = connect(client, uri, other);
			Session c = connect(client, uri, second);
			a.getBasicRemote().sendText(login("1", "ROOT", "token-a"));
			b.getBasicRemote().sendText(login("2", "OTHER", "token-b"));
			// The pause gives the first two logins time to register before the third one is
			// broadcast. Without it, the ROOT client may not yet be in its group and would hear
			// nothing.
			Thread.sleep(300);
			c.getBasicRemote().sendText(login("3", "ROOT", user.token));

			// Waits up to five seconds for the first ROOT client to receive the third login, then
			// reads it as JSON and checks its id and token.
			JsonNode heard = igcServer.objectMapper.readTree(first.poll(5, TimeUnit.SECONDS));
			assertEquals("3", heard.get("id").asText());
			assertEquals(user.token, heard.get("token").asText());
			// The OTHER client gets 300 ms to show that the broadcast stays within the sender's
			// group. After that wait, a short check of the sender's own queue is enough.
			assertNull(other.poll(300, TimeUnit.MILLISECONDS), "another group hears nothing");
			assertNull(second.poll(10, TimeUnit.MILLISECONDS), "the sender hears nothing of its own login");
			// The webSocket field may be set after the broadcast has gone out, so it is polled for
			// up to about one second (50 × 20 ms).
			for (int i = 0; i < 50 && user.webSocket == null; i++)
				Thread.sleep(20);
			assertNotNull(user.webSocket);
		} finally {
			jetty.stop();
		}
	}

	/**
	 * Builds the message by plain concatenation with no escaping, so ids, groups and tokens must
	 * not contain quotes.
	 */
	private static String login(String id, String mts, String token) {
		return "{\"application\":\"_main_\",\"action\":\"login\",\"id\":\"" + id + "\",\"mts\":\"" + mts
				+ "\",\"token\":\"" + token + "\"}";
	}

	/**
	 * Each text message on this connection is added to the given queue on the container's thread,
	 * which is why a thread-safe queue is used.
	 */
	private static Session connect(WebSocketContainer client, URI uri, BlockingQueue<String> received) throws Exception {
		return client.connectToServer(new Endpoint() {
			@Override
			public void onOpen(Session session, EndpointConfig config) {
				session.addMessageHandler(new MessageHandler.Whole<String>() {
					@Override
					public void onMessage(String message) {
						received.add(message);
					}
				});
			}
		}, ClientEndpointConfig.Builder.create().build(), uri);
	}
}
