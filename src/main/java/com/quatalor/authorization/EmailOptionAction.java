/*
 * Handles one request on an "IGCBASE" connection and branches on the "option" parameter.
 * "check_email" builds a mail server config from the posted system config and sends a test message
 * to the given recipients. "updatecontent" stores posted connection settings for the record named
 * by the "address" parameter and reloads the server config when that record is sys_config. Any
 * other option loads that record for the session's MTS code. The connection is taken first and
 * handed back in the finally block.
 */
package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.jdbc.ShareMailAction;
import com.quatalor.igc.meta.MailServerConfig;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.SystemConfigModel;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailOptionAction extends RequestHandler {
	
	private static final Logger LOG = LoggerFactory.getLogger(EmailOptionAction.class);
	
	public EmailOptionAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request, boolean scheduled, HttpSession httpSession, boolean flag){
		super(server, userSession, requestKey, request, scheduled, false,httpSession, flag);		
	}
	
	@Override
	public ActionResult execute() throws GenericException {
		
		Connection connection = null;
		ActionResult result = null;
		
		try {
			connection = server.connectionManager.getConnection("IGCBASE");
			
			UserSession session = this.userSession;			
			Map<String, String> P = requestContext.parameters;
			String sAddress = P.get("address");
			String option = P.get("option");
			
			if ("check_email".equals(option)) {
				// The request body is read as a SystemConfigModel, and its mail fields are copied
				// one by one into a fresh MailServerConfig used only for this test send.
				SystemConfigModel config = ActionRequest.readAs(requestContext.content, SystemConfigModel.class);
				MailServerConfig ec = new MailServerConfig();
				// The ssl flag maps to encryption "ssl" or an empty string. The port is turned
				// into text because MailServerConfig keeps it as a string, e.g. 587 becomes "587".
				ec.encryption = config.mailUseSsl ? "ssl" : "";
				ec.startTls = config.mailUseTls;
				ec.hostName = config.mailHost;
				ec.portNumber = Integer.toString(config.mailPort);
				ec.useAuth = config.mailUseAuth;
				ec.setAuthUser(config.mailAccount);
				ec.setPassword(config.getMailPassword());
				ec.setEnabled(true);
				String email = P.get("recipients");
				String subject = "reports.example: sendmail test!";
				String message = "Wow! The message is successful and you've got this email to move trash folder!\n\n";
				message += "reports.example: sendmail team appreciated for your patience to reach this!\n";
			
				try {
					// sendMail answers with a status code. "S" gives an empty successful result,
					// "I" leads to the host and port checks below, and any other code is reported
					// inside the error text.
					String res = ShareMailAction.sendMail(connection, server, ec, null, config.mailSender, email, subject, message, "text");
					if (res.equals("S")) {
						result = new ActionResult();
					} else if (res.equals("I")) {
						// The host is checked before the port, so when both are empty only the
						// host error is returned.
						if((ec.hostName == null) || (ec.hostName != null && ec.hostName.isEmpty()))
							result = errorResult(900, "host name is required parameter!", null);
						else if((ec.portNumber == null) || (ec.portNumber != null && ec.portNumber.isEmpty()))
							result = errorResult(900, "port number is required parameter!", null);
					} else 
						result = errorResult(900, "Error on email server! ("+res+")", null);
				} catch (Exception e) {
					// Exceptions from sending are turned into an error result rather than thrown,
					// so the outer catch does not run for them.
					result = errorResult(900, "Error while sending email!", e);
				}
			} else if ("updatecontent".equals(option)) {
				
				// Only a session whose MTS name is "ROOT" may change sys_config; others get
				// AMPERR_238. A missing address parameter throws here and ends in the outer catch.
				if (sAddress.equals("sys_config") && ! "ROOT".equals(session.getMtsName()))
					throw new GenericException("AMPERR_238");
				
				ConnectionSettings settings = ActionRequest.readAs(requestContext.content, ConnectionSettings.class);
				result = updateContent(connection, sAddress, settings);
				
				// The reload runs only after an update without error, so a failed write leaves the
				// loaded config as it was.
				if (result.error == null && sAddress.equals("sys_config")) {
					server.loadConfig();
				}
				
			} else {
				result = RequestHandler.loadRecord(connection, server, sAddress, session.getMtsCode());
			}
			
		} catch(Exception exp) {
			// This path releases the connection itself without the release mode and sets the local
			// to null before the finally block's release call runs. The cause is then rethrown
			// wrapped in GenericException.
			LOG.error("error on option content service.", exp);
			server.connectionManager.releaseConnection("IGCBASE", connection);
			connection = null;
			throw new GenericException(exp);
		} finally {
			server.connectionManager.releaseConnection("IGCBASE", connection, this.releaseMode);
		}
		
		return result;
	}
	
}
