package com.quatalor.core.data.meta;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.io.File;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports a metadata content file (the installer's install/sample_meta/*.xml) into the base
 * repository, in the tenant of the session:
 *
 * <pre>
 * &lt;metadata&gt;
 *   &lt;item uid="..." pid="..." type="Folder" name="Samples" description="..."/&gt;
 *   &lt;item uid="..." pid="..." type="Pool" name="sample_db"&gt;
 *     &lt;memo&gt;...&lt;/memo&gt;
 *     &lt;content&gt;{"jdbcurl": "${db_jdbcurl}", ...}&lt;/content&gt;
 *   &lt;/item&gt;
 * &lt;/metadata&gt;
 * </pre>
 *
 * type is the metadata type name (MetadataObject), pid the folder (absent or the item's own uid
 * for a top level item; folders stand before their items), content the JSON of the item's content,
 * in which each ${key} is replaced by the value of that key given to importFile. An item of the
 * uid that exists already is replaced. The file goes in as one transaction.
 */
public class MetaImporter extends RequestHandler {
	private static final Logger LOG = LoggerFactory.getLogger(MetaImporter.class);

	private static final XmlMapper XML = (XmlMapper) new XmlMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public MetaImporter(igcServer server, UserSession userSession, String requestKey, ActionRequest request,
			boolean scheduled, HttpSession httpSession, boolean flag) {
		super(server, userSession, requestKey, request, scheduled, httpSession, flag);
	}

	/**
	 * Action 64: option imp_load imports the file of params "file" from install/sample_meta into the
	 * tenant of the session, its ${key} marks filled from the request's values.
	 */
	@Override
	public ActionResult execute() throws GenericException {
		String option = requestContext.params.get("option");
		if (!"imp_load".equals(option)) {
			return errorResult(200, null, null);
		}
		File file = new File(server.paths.getInstallDir() + "sample_meta/", new File(requestContext.params.get("file")).getName());
		if (!file.isFile()) {
			return errorResult(900, "content " + file.getName() + " does not exist!", null);
		}
		Connection conn = server.connectionManager.getConnection(igcServer.BASE_DB_KEY);
		try {
			importFile(conn, userSession, file, requestContext.values);
		} catch (GenericException e) {
			return errorResult(900, e.getMessage(), e);
		} finally {
			server.connectionManager.releaseConnection(igcServer.BASE_DB_KEY, conn, 1);
		}
		return new ActionResult();
	}

	/**
	 * Imports the items of the file and commits them.
	 *
	 * @param values replacements of the ${key} marks in the contents
	 */
	public void importFile(Connection conn, UserSession session, File file, Map<String, String> values)
			throws GenericException {
		try {
			MetaFile metaFile = XML.readValue(file, MetaFile.class);
			int count = 0;
			if (metaFile.items != null) {
				for (MetaItem item : metaFile.items) {
					int type = MetadataObject.getTypeCode(item.type);
					Object content = null;
					if (item.content != null && !item.content.trim().isEmpty()) {
						String text = fillValues(item.content, values);
						content = igcServer.objectMapper.readValue(text,
								ActionRequest.getContentType(MetadataObject.getTypeName(type)));
					}
					saveContent(conn, session, item.uid, item.pid, type, item.name, item.description, content,
							item.memo, 0, true, session.internalId, session.internalId, false, 0);
					count++;
				}
			}
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
			LOG.info("{} metadata items imported from {}", count, file.getName());
		} catch (Exception e) {
			try {
				if (!conn.getAutoCommit()) {
					conn.rollback();
				}
			} catch (Exception e1) {
				LOG.error("error on rollback of metadata import", e1);
			}
			LOG.error("error on importing metadata file {}", file.getName(), e);
			throw e instanceof GenericException ? (GenericException) e : new GenericException(e);
		}
	}

	private static String fillValues(String content, Map<String, String> values) {
		String text = content;
		if (values != null) {
			for (Map.Entry<String, String> value : values.entrySet()) {
				String escaped = value.getValue() == null ? ""
						: new String(JsonStringEncoder.getInstance().quoteAsString(value.getValue()));
				text = text.replace("${" + value.getKey() + "}", escaped);
			}
		}
		return text;
	}

	@JacksonXmlRootElement(localName = "metadata")
	static class MetaFile {
		@JacksonXmlElementWrapper(useWrapping = false)
		@JacksonXmlProperty(localName = "item")
		public List<MetaItem> items;
	}

	static class MetaItem {
		@JacksonXmlProperty(isAttribute = true)
		public String uid;
		@JacksonXmlProperty(isAttribute = true)
		public String pid;
		@JacksonXmlProperty(isAttribute = true)
		public String type;
		@JacksonXmlProperty(isAttribute = true)
		public String name;
		@JacksonXmlProperty(isAttribute = true)
		public String description;
		public String memo;
		public String content;
	}
}
