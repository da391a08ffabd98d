/*
 * Tracks websocket sessions and the entry registered for each, and sends messages to them as JSON.
 * Adding a session and registering it are separate steps, and only registered sessions take part
 * in broadcast. removeSession clears both records. The set and map are a plain HashSet and HashMap
 * with no synchronisation.
 */
package com.quatalor.messaging;

import com.quatalor.rpc.igcServer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionRegistry {
    private static final Logger log = LoggerFactory.getLogger(SessionRegistry.class);
    /**
     * Sessions seen by addSession, whether or not they have registered.
     */
    private final Set<Session> sessions = new HashSet<>();
    private final Map<Session, SessionEntry> entries = new HashMap<>();

    public SessionRegistry() {
    }

    public void addSession(Session session) {
        sessions.add(session);
    }

    public void removeSession(Session session) {
        sessions.remove(session);
        if (entries.containsKey(session)) {
            entries.remove(session);
        }
    }

    public void register(SessionEntry entry) {
        // Registering the same session again replaces its earlier entry.
        entries.put(entry.session, entry);
    }

    /**
     * Recipients are open, registered sessions whose groupId equals msg.timestamp and whose token
     * is non-null and differs from msg.token. Example: entries with tokens "a" and "b" in group
     * "g1" and a message with mts "g1" and token "a" reach only "b". Entries with a null token
     * never receive anything.
     */
    public void broadcast(Message2 msg) {
        for (Session session : entries.keySet()) {
            if (session.isOpen()) {
                SessionEntry entry = entries.get(session);
                // the entry's group is matched against the message's "mts" value
                if (msg.timestamp != null && entry.groupId != null && entry.groupId.equals(msg.timestamp)) {
                    // skip the session that sent the message
                    if (entry.token != null && !entry.token.equals(msg.token)) {
                        send(session, msg);
                    }
                }
            }
        }
    }

    /**
     * Serialises with the shared server ObjectMapper and sends synchronously; any failure is
     * logged and swallowed, so the caller never sees an error.
     */
    public void send(Session session, Message2 message) {
        try {
            String content = igcServer.objectMapper.writeValueAsString(message);
            session.getBasicRemote().sendText(content);
        } catch (Exception ex) {
            log.error("error to send message to session", ex);
        }
    }
}
