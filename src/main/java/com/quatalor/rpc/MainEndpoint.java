/*
 * Main WebSocket endpoint: each connection joins one shared SessionRegistry. A text message read
 * as Message2 with application "_main_" and action "login" registers a SessionEntry for that
 * socket, is broadcast through the registry, and attaches the socket to the user session found by
 * its token. Other messages are ignored.
 */
package com.quatalor.rpc;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.messaging.Message2;
import com.quatalor.messaging.SessionEntry;
import com.quatalor.messaging.SessionRegistry;
import com.fasterxml.jackson.databind.JsonNode;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/websocket/endpoint")
public class MainEndpoint {
    private static final Logger log = LoggerFactory.getLogger(MainEndpoint.class);
    private static final SessionRegistry hub = new SessionRegistry();
    /**
     * Must be set through setServer before login messages arrive, because the user-session lookup
     * receives it.
     */
    private static igcServer server = null;


    public static void setServer(igcServer server) {
		MainEndpoint.server = server;
	}

	@OnOpen
    public void onOpen(Session session) {
        log.debug("open websocket session");
        hub.addSession(session);
    }

    @OnClose
	public void onClose(Session session) {
		log.debug("close websocket session");
		hub.removeSession(session);
	}

	@OnMessage
    public void onMessage(String messageData, Session session) {
        log.debug("message websocket session");
		// Parse errors, missing fields and lookup failures are only logged and do not reach the
		// container.
		try {
	        JsonNode node = igcServer.objectMapper.readTree(messageData);
	        Message2 message = new Message2();
	        message.readFrom(node);
	        if (message.application.equals("_main_") && message.action.equals("login")) {
	        	SessionEntry entry = new SessionEntry(message.sessionId, message.groupId, message.timestamp, message.token, session);
				hub.register(entry);
				hub.broadcast(message);

				RequestHandler.getUserSession(server, message.token, null).setWebSocket(session);
	        }
		} catch (Exception ex) {
			log.error("error on message handler", ex);
		}
    }

    @OnError
    public void onError(Throwable ex) {
        log.error("error on websocket session", ex);
    }

	/**
	 * Gives other code access to the same registry that holds the open sockets.
	 */
	public static SessionRegistry getHub() {
		return hub;
	}
}
