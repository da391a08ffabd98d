package com.quatalor.action.data.upload;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File uploads (actions 27 uploadcontent and 36 upload, and the servlet's multipart requests
 * through ActionDispatcher.processUpload): each file is stored in the upload folder under a
 * new uid and recorded in igclimp (iuid: the user, luid: the file's uid, lname, fext, file_bin),
 * where the download, the resource and the locale import options of ContentHandler read it.
 */
public class UploadAction extends RequestHandler {
	private static final Logger log = LoggerFactory.getLogger(UploadAction.class);

	/** the session token the upload was made with */
	public String token;

	public UploadAction(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	/**
	 * Stores the files of a multipart request in the folder given, within the fileupload limits
	 * (maxfileupload for a file, maxfileupload_builkmode for the request, in bytes). A request
	 * without a logged in session names its session by the form field "token".
	 */
	public ActionResult upload(Connection conn, String path, HttpServletRequest request, HttpServletResponse response)
			throws GenericException {
		UserSession session = userSession;
		if (session == null) {
			session = getUserSession(server, request.getParameter("token"), httpSession);
			if (session == null) {
				throw new GenericException("AMPERR_210");
			}
		}
		long fileLimit = limit("maxfileupload");
		long requestLimit = limit("maxfileupload_builkmode");
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		try {
			long total = 0;
			for (Part part : request.getParts()) {
				String name = part.getSubmittedFileName();
				if (name == null || name.isEmpty()) {
					continue;
				}
				total += part.getSize();
				if ((fileLimit > 0 && part.getSize() > fileLimit) || (requestLimit > 0 && total > requestLimit)) {
					throw new GenericException("file " + name + " is larger than the upload limit");
				}
				String luid = CommonUtil.newUid();
				File file = new File(path, luid);
				file.getParentFile().mkdirs();
				try (InputStream in = part.getInputStream()) {
					Files.copy(in, file.toPath());
				}
				String ext = name.indexOf('.') > -1 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
				String sql = "INSERT INTO igclimp (iuid, luid, lname, fext, file_bin) VALUES (?, ?, ?, ?, ?)";
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					ps.setString(1, session.internalId);
					ps.setString(2, luid);
					ps.setString(3, name);
					ps.setString(4, ext);
					ps.setBytes(5, Files.readAllBytes(file.toPath()));
					ps.executeUpdate();
				}
				Map<String, String> info = new HashMap<String, String>();
				info.put("uid", luid);
				info.put("name", name);
				info.put("size", Long.toString(part.getSize()));
				files.add(info);
				log.info("file {} uploaded as {}", name, luid);
			}
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			throw new GenericException(e);
		}
		token = session.token;
		ActionResult result = new ActionResult();
		result.data = files;
		return result;
	}

	private long limit(String name) {
		String value = server.environment != null ? server.environment.getValue("fileupload", name) : null;
		return value != null ? CommonUtil.parseLongOrMinusOne(value) : -1;
	}

	/**
	 * The files the user of the session uploaded (uid, name, extension).
	 */
	@Override
	public ActionResult execute() {
		Connection conn = null;
		try {
			conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
			List<Map<String, String>> files = new ArrayList<Map<String, String>>();
			try (PreparedStatement ps = conn.prepareStatement("SELECT luid, lname, fext FROM igclimp WHERE iuid=? ORDER BY lname")) {
				ps.setString(1, userSession.internalId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						Map<String, String> info = new HashMap<String, String>();
						info.put("uid", rs.getString("luid"));
						info.put("name", rs.getString("lname"));
						info.put("ext", rs.getString("fext"));
						files.add(info);
					}
				}
			}
			ActionResult result = new ActionResult();
			result.data = files;
			return result;
		} catch (GenericException | SQLException e) {
			log.error("error on listing uploaded files", e);
			return errorResult(900, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn);
		}
	}
}
