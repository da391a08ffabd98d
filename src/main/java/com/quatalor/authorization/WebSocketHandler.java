/*
 * Jetty WebSocket endpoint for one kernel connection belonging to a KernelClient. Each incoming
 * kernel message is tagged in its parentHeader with a client session id, looked up from
 * NotebookExporter.clientSessionIds by the message's session id, and relayed to a javax.websocket
 * client session. Outgoing messages use the Jetty session that onConnect stores and onClose
 * clears. When an execute_reply arrives and owner.markCellExecuted() returns true, the owner is
 * notified and disconnected. Text frames may be up to 64 * 1024 * 1024 bytes.
 */
package com.quatalor.authorization;

import com.quatalor.exceptions.GenericException;
import com.quatalor.jupyter.KernelClient;
import com.quatalor.jupyter.Message2;
import com.quatalor.jupyter.NotebookExporter;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebSocket(maxTextMessageSize = 64 * 1024 * 1024)
public class WebSocketHandler {
 
	private static final Logger LOG = LoggerFactory.getLogger(WebSocketHandler.class);
	
	private Session wsSession;

	private javax.websocket.Session clientSession;
	
	private final KernelClient owner;
	
	public WebSocketHandler(KernelClient owner) {
		this.owner = owner;
	}
	
	public void setClientSession(javax.websocket.Session s){
		// A null session is logged but still stored; onMessage then drops messages instead of
		// forwarding them.
		if ( s == null)
			LOG.error("client session error!");
		
		clientSession = s;
	}
	
	@OnWebSocketClose
	public void onClose(int statusCode, String reason) {
		LOG.info("connection closed: {} - {}", statusCode, reason);
		wsSession = null;
	}

	@OnWebSocketConnect
	public void onConnect(Session session) {
		LOG.info("got connect: {}", session);		
		wsSession = session;		
	}

	@OnWebSocketMessage
	public void onMessage(String msg) {		
		
		LOG.debug("got msg: {}", msg);

		try {
			String json = null;
			String sid = null;
			
			ObjectMapper mapper = igcServer.objectMapper;
			Message2 message = mapper.readValue(msg, Message2.class);
			// The parentHeader session wins, and header.session is used only when it is missing.
			if (message.parentHeader.has("session"))
				sid = message.parentHeader.get("session").asText();
			
			// fall back to the session id of the header
			if (sid == null && message.header != null &&  message.header.session != null)
				sid = message.header.session;
     		
			if (sid != null) {
				// The cast assumes parentHeader is a JSON object node, and the looked-up id may be
				// null when the sid is unknown.
				String csession = NotebookExporter.clientSessionIds.get(sid);
				((ObjectNode)message.parentHeader).put("csession", csession);
				
				json = mapper.writeValueAsString(message);
								
				// With no client session, or one that is closed, the relayed message is dropped
				// and only logged.
				if (clientSession == null || (clientSession != null &&  !clientSession.isOpen()))
					LOG.debug("session closed");
				else
					clientSession.getBasicRemote().sendText(json);

				// if it execute message, close websocket after finish that execution
				if ( message.msgType != null && message.msgType.equals("execute_reply") && owner.markCellExecuted()) {
					owner.notifyListener();
					owner.disconnect();					
				}
			} else {
				LOG.debug("sid is null!");				
			}

		} catch (Exception e) {			
			// Parse and send failures are only logged, so one bad message does not close the
			// socket.
			LOG.error("error on message ", e);
		}
	}
	
	@OnWebSocketError
	public void onError(Throwable err) {
        LOG.error("websocket error: ", err);
    }

	public void sendString(String s) throws GenericException {		
		// Sending is asynchronous and does not wait for delivery. Calling this before onConnect or
		// after onClose throws NullPointerException, because wsSession is null then.
		wsSession.getRemote().sendStringByFuture(s);
		
	}
	
	public void send(Message2 m) throws GenericException {
		ObjectMapper mapper = igcServer.objectMapper;
		try {
			String json = mapper.writeValueAsString(m);
			sendString(json);
		} catch (Exception e) {			
			throw new GenericException(e);
		}
		
	}
	
	public boolean isClosed() {
		// Counts as closed before the first connect and after onClose as well.
		if (wsSession == null)
			return true;
		
		return ! wsSession.isOpen();
	}
	
	public void close () {
		if (wsSession != null)
			wsSession.close();
	}
}
