/*
 * Immutable record tying a websocket Session to the application, action, group and token it
 * registered with. SessionRegistry keys entries by the session and uses the group and token to
 * choose broadcast recipients.
 */
package com.quatalor.messaging;

import javax.websocket.Session;

public class SessionEntry {
    public final String application;
    public final String action;
    public final String groupId;

    public final String token;
    public final Session session;

    public SessionEntry(String application, String action, String groupId, String token,
                        Session session) {
        this.application = application;
        this.action = action;
        this.groupId = groupId;
        this.token = token;
        this.session = session;
    }
}
