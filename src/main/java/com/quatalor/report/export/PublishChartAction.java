/*
 * Handles a publish request. It saves a timestamped backup of the published file named by the wid
 * and address parameters, then overwrites that file with the request payload written through
 * igcServer.objectMapper. Nothing happens when the publish path setting is empty.
 */
package com.quatalor.report.export;

import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishChartAction extends RequestHandler
{
	private static final Logger logger = LoggerFactory.getLogger(PublishChartAction.class);

	public PublishChartAction(igcServer _app, UserSession _session, String _appName,	ActionRequest _request,
			boolean _silent, HttpSession _httpSession, boolean _runAsync)
	{
		super(_app, _session, _appName, _request, _silent, false, _httpSession, _runAsync);
	}

	/**
	 * Backs up the published xml file and writes the request payload to it.
	 */
	@Override
	public ActionResult execute()
	{
		ActionResult result = new ActionResult();

		String name = requestContext.parameters.get("address");
		String version = requestContext.parameters.get("wid");

		// Names containing "/" or "\" are refused so they cannot reach outside the publish folder.
		// In that case an empty result is returned.
		if (!isPlainName(name) || !isPlainName(version))
		{
			logger.error("Invalid publish name or version");
			return result;
		}

		if (!server.environment.getValue("publish", "path").isEmpty())
		{
			String publish = (server.environment.getValue("publish", "path"));
			// With wid "3" and address "sales", this gives "3_sales.xml" and a backup
			// "3_sales.bakup" followed by a fourteen-digit timestamp, so each publish keeps its
			// own backup.
			String fileNameBak = publish + "/" + version + "_" + name + ".bakup" + CommonUtil.formatNow("yyyyMMddHHmmss");
			String fileName = publish + "/" + version + "_" + name + ".xml";

			//create backup of the published file
			File src = new File(fileName);

			File dest = new File(fileNameBak);
			try (InputStream is = new FileInputStream(src))
			{
				try (OutputStream os = new FileOutputStream(dest))
				{
					byte[] buffer = new byte[1024];
					int length;

					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					while ((length = is.read(buffer)) > 0)
					{
						os.write(buffer, 0, length);
					}
				}
			}
			catch (Exception ex)
			{
				logger.error("Error on write file" , ex);
				// A missing source, as on a first publish, is only logged and the payload is still
				// written. A failure while the file exists returns error 900 before the file is
				// overwritten.
				if (src.exists())
				{
					return errorResult(900, ex.getMessage(), ex);
				}
			}

			//write the payload to the published file
			File outputFile = new File(fileName);
			try (OutputStream out = new FileOutputStream(outputFile))
			{
			
				try (BufferedOutputStream buffer = new BufferedOutputStream(out))
				{
					igcServer.objectMapper.writeValue(buffer, requestContext.payload);
					out.flush();
				}
			}
			catch (Exception ex)
			{
				logger.error("error on output file", ex);
				// A write failure reports error 900. The backup made above stays in place.
				result = errorResult(900, ex.getMessage(), ex);
			}


		}
		return result;
	}

	private static boolean isPlainName(String value)
	{
		// null counts as plain, as does any text without a slash or backslash.
		return value == null || !(value.contains("/") || value.contains("\\"));
	}

}
