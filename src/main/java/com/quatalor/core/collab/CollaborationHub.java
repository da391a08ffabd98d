package com.quatalor.core.collab;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The sessions of the collaboration websocket: a message from one session is relayed as it came to
 * every other open session.
 */
public class CollaborationHub {
	private static final Logger log = LoggerFactory.getLogger(CollaborationHub.class);

	private final Set<Session> sessions = ConcurrentHashMap.newKeySet();

	public void addSession(Session session) {
		sessions.add(session);
	}

	public void removeSession(Session session) {
		sessions.remove(session);
	}

	public void send(Session from, String messageData) {
		for (Session session : sessions) {
			if (session != from && session.isOpen()) {
				try {
					synchronized (session) {
						session.getBasicRemote().sendText(messageData);
					}
				} catch (Exception ex) {
					log.error("error to send message to session", ex);
				}
			}
		}
	}
}
