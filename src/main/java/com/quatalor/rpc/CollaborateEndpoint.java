/*
 * Relays collaboration traffic over WebSocket: each opened session is added to one shared
 * CollaborationHub, each text message is passed to the hub together with its sender, and closing
 * removes the session from the hub.
 */
package com.quatalor.rpc;

import com.quatalor.core.collab.CollaborationHub;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServerEndpoint(value = "/websocket/collaborate")
public class CollaborateEndpoint {
    private static final Logger log = LoggerFactory.getLogger(CollaborateEndpoint.class);
    /**
     * Static, so every endpoint instance the container creates works with the same hub and the
     * same set of sessions.
     */
    private static final CollaborationHub hub = new CollaborationHub();

    @OnOpen
    public void onOpen(Session session) {
        log.debug("open websocket session");
        hub.addSession(session);
    }

    @OnMessage
    public void onMessage(String messageData, Session session) {
        hub.send(session, messageData);
    }

    @OnError
    public void onError(Session session, Throwable throwable) {
        log.error("error on session", throwable);
    }

    @OnClose
    public void onClose(Session session) {
        log.debug("close websocket session");
		// Failures while leaving the hub are only logged, so closing does not throw back to the
		// container.
		try {
			hub.removeSession(session);
		} catch (Exception ex) {
			log.error("error on closing session", ex);
		}
    }

}
