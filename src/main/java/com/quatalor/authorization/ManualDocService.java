/*
 * Reads and writes manual documents as JSON files on disk. execute takes uid and doctype from the
 * path parameters and option and lang from the query, then from the path. The get option reads a
 * file and save writes the request body to it. menu and save_menu do the same for a language's
 * menustructure.json. The report doc type uses a file named by the bare uid under the data
 * folder's userdoc folder, and other types use lang/uid.json under the manual folder. Every file
 * is built by resolveInFolder, which refuses names that resolve outside their base folder.
 */
package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ManualReport;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualDocService extends RequestHandler {

	private static final Logger logger = LoggerFactory.getLogger(ManualDocService.class);

	public ManualDocService(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);
	}

	@Override
	public ActionResult execute() {
		ActionResult actionResult = null;
		
		try {
			String uid = this.requestContext.pathParams.get("uid");
			String docType = this.requestContext.pathParams.get("doctype");
			String option = null;
			String lang = null;

			if (this.requestContext.queryParams != null) {
				option = this.requestContext.queryParams.get("option");
				lang = this.requestContext.queryParams.get("lang");
			}
			// Query parameters take precedence; a path parameter only fills an option or lang the
			// query left null, so option=get in the query and option=save in the path gives get.
			if (option == null && this.requestContext.pathParams.containsKey("option")) {
				option = this.requestContext.pathParams.get("option");
			}
			if (lang == null && this.requestContext.pathParams.containsKey("lang")) {
				lang = this.requestContext.pathParams.get("lang");
			}

			if ("get".equals(option)) {
				actionResult = new ActionResult();

				if (docType != null && docType.equals("report")) {
					ManualReport report = new ManualReport();
					report.uid = uid;
					String manuDocFolder = this.server.paths.getDataFolder() + "userdoc/";

					File file = resolveInFolder(manuDocFolder, uid);
					// A missing or unreadable report file still returns a report that carries only
					// the requested uid.
					if ((file.exists()) && file.canRead()) {
						report = igcServer.objectMapper.readValue(file, ManualReport.class);
						// Set again after reading, so the returned uid is the requested one
						// whatever the stored JSON holds.
						report.uid = uid;
					}
					actionResult.data = report;
				} else {
					File file = resolveInFolder(this.server.paths.getManualFolder(), lang + "/" + uid + ".json");
					if ((file.exists()) && file.canRead()) {
						actionResult.data = igcServer.objectMapper.readValue(file, Map.class);
					} else {
						actionResult.data = new HashMap<>();
					}
				}
			} else if ("save".equals(option)) {
				if (docType != null && docType.equals("report")) {
					String manuDocFolder = this.server.paths.getDataFolder() + "userdoc/";
					File folder = new File(manuDocFolder);
					// userdoc is created on the first save; the manual folder and its lang
					// subfolder are not created here.
					if ((!folder.exists())) {
						folder.mkdirs();
					}

					File file = resolveInFolder(manuDocFolder, uid);
					if (this.requestContext.body != null) {
						igcServer.objectMapper.writeValue(file, this.requestContext.body);
					}
				} else {

					File file = resolveInFolder(this.server.paths.getManualFolder(), lang + "/" + uid + ".json");
					if (this.requestContext.body != null) {
						igcServer.objectMapper.writeValue(file, this.requestContext.body);
					}
				}
				// Save returns an empty result, also when no body was sent and nothing was
				// written.
				actionResult = new ActionResult();
			} else if ("menu".equals(option)) {
				File file = resolveInFolder(this.server.paths.getManualFolder(), lang + "/" + "menustructure" + ".json");
				actionResult = new ActionResult();

				if ((file.exists()) && file.canRead()) {
					actionResult.data = igcServer.objectMapper.readValue(file, JsonNode.class);
				} else {
					actionResult.data = new HashMap<>();
				}
			} else if ("save_menu".equals(option)) {
				File file = resolveInFolder(this.server.paths.getManualFolder(), lang + "/" + "menustructure" + ".json");
				igcServer.objectMapper.writeValue(file, this.requestContext.body);
				actionResult = new ActionResult();
			}

		} catch (Exception e) {
			logger.error("error on manual doc service", e);
			// Any failure, a refused path included, becomes error 900 with the exception message.
			actionResult = errorResult(900, e.getMessage(), e);
		}
		
		// An option other than get, save, menu or save_menu leaves actionResult null and yields
		// error 300.
		return actionResult == null ? errorResult(300, null, null) : actionResult;
	}

	/**
	 * Joins name onto baseFolder by plain concatenation, so baseFolder must end with a separator,
	 * then compares canonical paths by component: with base /d/userdoc/ and name ../x the file
	 * resolves to /d/x, which does not start with /d/userdoc, so an IOException is thrown;
	 * /d/userdocX would fail the same way.
	 */
	private static File resolveInFolder(String baseFolder, String name) throws IOException {
		File base = new File(baseFolder).getCanonicalFile();
		File file = new File(baseFolder + name);
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid document path: " + name);
		}
		// Returns the file as built, not its canonical form; callers check existence and
		// readability themselves.
		return file;
	}

}
