/*
 * Serves the installer's HTTP API and registers its data sources. init resolves APP_HOME from the
 * context parameter, then the system property, then the environment, and copies each JNDI
 * DataSource found under java:comp/env into ConnectionManager.jndiDataSources. handlePost builds
 * an ActionRequest from the body and refuses work unless the server has license properties and an
 * install marker exists. It then branches on the action code: 13 logs in as ROOT and issues a
 * session token, 23 hands out a fresh RSA public key, and any other code runs appInstaller under
 * the root mts. Tokens and the RSA private key are kept in the HTTP session between calls, and
 * each branch answers with JSON.
 */
package com.quatalor.rpc;

import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.exceptions.GenericException;
import com.quatalor.install.appInstaller;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallerService {
	private static final Logger log = LoggerFactory.getLogger(InstallerService.class);
	/**
	 * Created on the first getInstance call; the private constructor makes getInstance the only
	 * way to obtain an instance.
	 */
	private static InstallerService server = null;

    public static InstallerService getInstance() {
        if (server == null) {
        	server = new InstallerService();
        }
        return server;
    }

    private InstallerService() {
    }

    public void init(ServletContext servletContext) {
    	// The flag is raised before any work is done, so later calls return at once even if this
    	// attempt failed; failures are logged, not thrown.
    	if (initialized)
    		return;
    	initialized = true;
        try {
        	String appHome = servletContext.getInitParameter("APP_HOME");
        	if (appHome == null)
        		appHome = System.getProperty("APP_HOME");
        	if (appHome == null)
        		appHome = System.getenv("APP_HOME");
        	// If none of the three sources defines APP_HOME, this exception is caught below and
        	// logged, and no data sources get registered.
        	if (appHome == null)
        		throw new ServletException("APP_HOME not defined! Set system parameter, or context parameter.");

    		// initialize sources
    		final InitialContext ctx = new InitialContext();
    		// Registration does not depend on APP_HOME and runs before the path is normalised.
    		registerDataSources(ctx);

        	// Adds a trailing slash, so "/opt/app" becomes "/opt/app/".
        	if (!appHome.endsWith("/")) 
        		appHome = appHome + "/";
    		log.info("**********************************************");
    		log.info("**** Starting velora Installer        ********");
    		log.info("**********************************************");
    		log.info(" application loading from : {}", appHome);
    	} catch (Exception ex) {
    		log.error("initialization process failed: ", ex);
    	}
    }

    /**
     * Scans the top level of java:comp/env. A DataSource found there is stored under its own name,
     * and a subcontext is scanned one level deeper by registerDataSourcesIn; any naming failure is
     * wrapped in a GenericException.
     */
    private void registerDataSources(Context ctx) throws GenericException {
    	try {
	    	final Context envCtx = (Context) ctx.lookup("java:comp/env");
	    	final NamingEnumeration<NameClassPair> nameClassPairs = envCtx.list("");
	    	while(nameClassPairs.hasMore()) {
	    		final NameClassPair namePair = nameClassPairs.next();
	            String listItem = namePair.getName();
	    		Object object = envCtx.lookup(listItem);
	    		if (object instanceof Context) {
	    			registerDataSourcesIn(envCtx, listItem);
	    		} else if (object instanceof DataSource) {
    				ConnectionManager.jndiDataSources.put(listItem, (DataSource) object);
	    		}
	    		log.debug("====> {}", listItem);
	    	}
    	} catch(Exception ex) {
    		throw new GenericException(ex);
    	}
    }

    /**
     * Stores the DataSources of one subcontext under "context/name", so "Main" inside "jdbc" is
     * registered as "jdbc/Main". Entries that are themselves contexts are not descended into.
     */
    private void registerDataSourcesIn(Context envCtx, String listContext) throws NamingException {
    	final NamingEnumeration<NameClassPair> nameClassPairs = envCtx.list(listContext);
    	while(nameClassPairs.hasMore()) {
    		final NameClassPair namePair = nameClassPairs.next();
            String listItem = namePair.getName();
            String name = listContext + "/" + listItem;
    		Object object = envCtx.lookup(name);
    		if (object instanceof DataSource) {
    			ConnectionManager.jndiDataSources.put(name, (DataSource) object);
    		}
    		log.debug("=====> {}, {}", listContext, listItem);
    	}
    }

    private boolean initialized = false;

    /**
     * Answers with a fixed JSON ActionResult with code "0x0001" and does not read the request.
     */
    public void rejectDirectAccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("application/json");
        final PrintWriter writer = response.getWriter();
        ActionResult result = new ActionResult();
        result.code = "0x0001";
        result.message = "Do not support direct access to db";
        igcServer.objectMapper.writeValue(writer, result);
        writer.flush();
        writer.close();
    }

    public void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	try {
	    	final igcServer server = igcServer.getInstance();
	    	// read body data
	        request.setCharacterEncoding("UTF-8");
	        String token = null;
	        UserSession userSession = null;
	        // Creates the HTTP session if it is absent, because tokens and the RSA private key are
	        // kept in it across calls.
	        HttpSession httpSession = request.getSession(true);

	        String contentType = request.getHeader("Content-Type");
	        boolean multipartRequest = contentType != null && contentType.startsWith("multipart/form-data");

	        final ActionRequest actionRequest;
	    	// Multipart bodies are left unread, and their request is built from an empty string.
	    	if (multipartRequest) {
				actionRequest = new ActionRequest("", httpSession);
	    	} else {
				final String requestBody = readBody(request.getInputStream());
				actionRequest = createActionRequest(requestBody, httpSession);
	    	}

	        // Falls back to en_US when the locale is missing or empty; the value is used only by
	        // the installer branch.
	        String locale = "en_US";
	        if (actionRequest.locale != null && !actionRequest.locale.isEmpty())
	        	locale = actionRequest.locale;
	        int actionCode = actionRequest.actionCode;
	        String mtsId = actionRequest.mtsId;
	        final String remoteAddr = QuatalorRpcServlet.getClientIp(request);
	        // The client IP also serves as the host value, and both are echoed in the login reply.
	        String localHost = remoteAddr;

	    	ActionResult result = new ActionResult();

	    	// The marker is a file or directory named install under the application home. The
	    	// guards below run in order: a missing license gives 0x0003 before a missing marker
	    	// gives 0x0001, and the action code is examined only when both checks pass.
	    	boolean hasInstall = hasInstallMarker(server.getAppHome());
	        log.info("------------------------------------------------------- installaction access started -");

	        // check current application
	        if (server.licenseProps == null) {
	        	result.code = "0x0003";
	        	result.message = "Application is not located on APP_HOME parameter!";
	        } else if (!hasInstall) {
	        	result.code = "0x0001";
	        	result.message = "No installation items exist on server";
	        } else if (actionCode == 13) {
		        // Action 13 builds a fresh UserSession and logs in the ROOT account.
		        userSession = new UserSession(server, null, "", actionRequest, httpSession, false);
		        userSession.remoteAddr = remoteAddr;
		        userSession.localHost = localHost;
		        userSession.httpSession = httpSession;
		        userSession.login("ROOT", request, response, null, null);
		        userSession.loginDate = new Date();
				if (userSession.isAuthenticated()) {
		            // The token is a lowercase UUID string. It is stored on the user session and
		            // in the HTTP session under "__token_" plus the mts code, with the internal
		            // user id stored under "__token_uid_" plus the same code.
		            token = CommonUtil.newUuidText().toLowerCase();
					userSession.token = token;
	                userSession.loginDate = new Date();
	                String mts = userSession.getMtsCode();
	                // An authenticated session with no mts code aborts the request through the
	                // outer catch, which sends a 500 if nothing has been written yet.
	                if (mts == null || mts != null && mts.isEmpty())
	            		throw new GenericException("mts not specified!");
	                httpSession.setAttribute("__token_"+mts, token);
	                httpSession.setAttribute("__token_uid_"+mts, userSession.internalId);

	                userSession.isAllowedLogin("*", "*");

	                userSession.mtsMode = true;
	                // Stored in server.userSessions, keyed by the lowercase token.
	                server.userSessions.put(token.toLowerCase(), userSession);

                    String redirect = null;
                    // A redirect is set only when params exist, the environment lists applications
                    // and an app name was sent. The first application with a matching name
                    // supplies its url plus "#lang=" and the lang param, so url "/console" with
                    // lang "de" gives "/console#lang=de"; otherwise redirect stays null.
                    if (actionRequest.params != null && server.environment.getApplications() != null && !server.environment.getApplications().isEmpty()) {
                    	String lang = actionRequest.params.get("lang");
                    	String app = actionRequest.params.get("app");
                    	if (app != null && !app.isEmpty()) {
                        	for(int a=0; a<server.environment.getApplications().size(); a++) {
                        		Properties appProps = server.environment.getApplications().get(a);
                        		if (appProps.getProperty("name").equals(app)) {
                        			String url = appProps.getProperty("url");
                        			redirect = url + "#lang=" + lang;
                        			break;
                        		}
                        	}
                    	}
                    }

		            String uid = userSession.internalId;
		            // Missing optional values are sent as empty strings; redirect may be null.
		            Map<String, String> data = new HashMap<>();
		            data.put("address", userSession.remoteAddr == null ? "" : userSession.remoteAddr);
		            data.put("token", token);
		            data.put("uid", uid);
		            data.put("mts", userSession.getMtsCode());
		            data.put("redirect", redirect);
		            data.put("lastaccesstime", userSession.lastLoginTime == null ? "" : userSession.lastLoginTime);
		            data.put("lastaccesshost", userSession.lastHost == null ? "" : userSession.lastHost);
		            data.put("lastaccessaddr", userSession.lastIp == null ? "" : userSession.lastIp);
		            data.put("accesshost", localHost == null ? "" : localHost);
		            data.put("accessaddr", remoteAddr == null ? "" : remoteAddr);
		            data.put("accesstime", userSession.accessTime == null ? "" : userSession.accessTime);
		            
		        	result.data = data;
		            log.info("<< LOGIN >> user loginned to server ({}:{})", userSession.getMtsName(), userSession.userName);
				} else {
		            // Maps loginStatus to an error code: 1 gives 100, 2 gives 101, 3 gives 103, 4
		            // gives 106, 5 gives 107, and any other status, for example 0, gives 102.
		            int errorCode = -1;
		            switch(userSession.loginStatus) {
		            case 1:
		                errorCode = 100;
		                break;
		            case 2:
		                errorCode = 101;
		                break;
		            case 3: 
		                errorCode = 103;
		                break;
		            case 4:
		                errorCode = 106;
		                break;
		            case 5:
		                errorCode = 107;
		                break;
		            default : 
		                errorCode = 102;
		            }
	            	result = ErrorResponses.build(errorCode, server, null, false, null, null);
		            log.info("<< LOGIN >> security error errorcode {}", errorCode);
				}
	        } else if (actionCode == 23) {
	    		// Action 23 puts a new private key into the session and returns the hex modulus as
	    		// p1 and the hex exponent as p2. If key generation failed, both are null.
	    		Properties keys = generateRsaKeys(request, httpSession);
	    		String p1 = keys.getProperty("publicKeyModulus");
	            String p2 = keys.getProperty("publicKeyExponent");
	            String mts = "";
	    		// The optional mts param may be a hyphenated key or a name. findMtu resolves it to
	    		// the stored mtu, and an unknown value yields an empty string.
	    		String mts2 = actionRequest.requestParams.get("mts");
	    		if (mts2 != null && !mts2.isEmpty()) {
	    			String mtu = findMtu(server, mts2);
	    			mts = mtu == null ? "" : mtu;
	    		}
	            Map<String, String> data = new HashMap<>();
	            data.put("mts", mts);
	            data.put("p1", p1);
	            data.put("p2", p2);
	            result.data = data;
            } else {
	        	// Other actions reuse the token saved by an earlier login for the request's mtsId;
	        	// without one, the token stays null.
	        	if (httpSession.getAttribute("__token_"+mtsId) != null)
	        		token = httpSession.getAttribute("__token_"+mtsId).toString();
                // Fallback mtu, kept when no ROOT row is found or the lookup throws.
                String rootMtu = "0122483f-0155fb46";
                
                try {
                	String foundMtu = findMtu(server, "ROOT");
                	if (foundMtu != null)
                		rootMtu = foundMtu;
                } catch(Exception ex) {
                	log.error("error on getting root mts");
                }
            	// A fresh UserSession, bound to the root mts and the request locale, is handed to
            	// the installer, whose execute produces the result.
            	UserSession userSession0 = new UserSession(server, null, "", actionRequest, httpSession, false);
            	userSession0.setMtsCode(rootMtu);
            	userSession0.language = locale;
                
            	appInstaller installer = new appInstaller(server, userSession0, token, actionRequest, false, httpSession, false);
            	installer.userSession = userSession0;
                
 	            result = installer.execute();
	        }

            response.setContentType("application/json; charset=UTF-8");
            // The output stream is wrapped in a UTF-8 writer to match the declared charset.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF8"), true);

        	igcServer.objectMapper.writeValue(out, result);

            out.flush();
            out.close();
	        log.info("------------------------------------------------------- installaction access finished -");

		} catch (Exception ex) {
			log.error("error on installer, post handler", ex);
			// A 500 can be sent only while the response is uncommitted; after that, the failure is
			// only logged.
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }

    /**
     * Generates a 1024-bit RSA pair and stores the private key in the session attribute
     * "__rsaPrivateKey__", replacing any earlier key. Returns the modulus and exponent as
     * lowercase hex, so an exponent of 65537 appears as "10001". On any failure, the returned
     * Properties is empty.
     */
    private Properties generateRsaKeys(HttpServletRequest httpRequest, HttpSession httpSession) {
    	Properties response = new Properties();
    	try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
		    keyGen.initialize(1024);  	
		    KeyPair pair = keyGen.genKeyPair();
		    KeyFactory fact = KeyFactory.getInstance("RSA");  	
		    PublicKey publicKey = pair.getPublic();
		    PrivateKey privateKey = pair.getPrivate();
		    httpSession.setAttribute("__rsaPrivateKey__", privateKey);
		    
		    RSAPublicKeySpec pub = fact.getKeySpec(publicKey, RSAPublicKeySpec.class);
		    String p1 = pub.getModulus().toString(16);
		    String p2 = pub.getPublicExponent().toString(16);
		    response.setProperty("publicKeyModulus", p1);
		    response.setProperty("publicKeyExponent", p2);
    	} catch(Exception ex) {
    		log.error("generate public key", ex);
    	}
    	return response;
    }

    /**
     * Matches the mtu column when the input is a hyphenated key and mtname otherwise, and returns
     * the mtu of the first matching row or null. SQL errors are printed and yield null, and the
     * IGCBASE connection is released in every case.
     */
    public String findMtu(igcServer server, String searchMts) throws GenericException {
    	boolean uuidSearch = CommonUtil.isHyphenatedKey(searchMts);
		String sql = "SELECT mtu, mtname, pstatus FROM igcmts"
				+ " WHERE " + (uuidSearch ? "mtu=?" : "mtname=?");
		String result = null;
		Connection connection = server.connectionManager.getConnection("IGCBASE");
		try {
			try (PreparedStatement stmt = connection.prepareStatement(sql);) {
				stmt.setString(1, searchMts);
				ResultSet resultSet = stmt.executeQuery();
				if (resultSet.next()) {
					result = resultSet.getString("mtu");
					String mtname = resultSet.getString("mtname");
				}
				resultSet.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// the pooled connection is handed back instead of being closed
			server.connectionManager.releaseConnection("IGCBASE", connection, 1);
			connection = null;
		}
		return result;
    }

    /**
     * True when a file or directory named install exists under appHome.
     */
    private boolean hasInstallMarker(String appHome) {
    	File file = new File(appHome + "/install");
	    return file.exists();
    }

    private String readBody(InputStream postBody) {
        Scanner scanner = new Scanner(postBody, "UTF-8");
        // hasNext is false for empty or whitespace-only input, which gives ""; otherwise the \A
        // delimiter makes the whole stream a single token.
        String postBodyString = scanner.hasNext() ? scanner.useDelimiter("\\A").next() : "";
        scanner.close();
        return postBodyString;
    }

    private ActionRequest createActionRequest(String requestBodyData, HttpSession httpSession) throws GenericException {
    	return new ActionRequest(requestBodyData, httpSession);
	}

}
