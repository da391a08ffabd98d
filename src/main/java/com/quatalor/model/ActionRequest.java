package com.quatalor.model;

import com.quatalor.exceptions.GenericException;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One request of a client. The RPC body is a JSON object whose keys are the
 * names of the public fields below, for example
 * <pre>{"action": 11, "requestType": 0, "mts": "...", "params": {"option": "..."}}</pre>
 * The fields are read and set directly by the servlets, the dispatcher and the handlers.
 * When the body names a "meta_type", its payload, content and target are read
 * as the content class of that metadata type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionRequest {
	private static final Logger LOG = LoggerFactory.getLogger(ActionRequest.class);

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/** content classes of the metadata types (type names as in MetadataObject) and of the option records (igcappoption.optype) */
	private static final Map<String, String> CONTENT_TYPES;

	static {
		Map<String, String> types = new HashMap<String, String>();
		types.put("SysConfig", "com.quatalor.model.ParameterHolder");
		types.put("SysUIConfig", "com.quatalor.model.UiConfigRecord");
		types.put("ExtraSysConfig", "com.quatalor.model.ExtraConfigRecord");
		types.put("Cube", "com.quatalor.model.DataRef");
		types.put("Export", "com.quatalor.model.ExportBundle");
		types.put("CodeMap", "com.quatalor.model.DictionaryModel");
		types.put("Pool", "com.quatalor.igc.meta.ConfigSource");
		types.put("Table", "com.quatalor.model.IndexInfo");
		types.put("Report", "com.quatalor.model.ReportDefinition");
		types.put("SQLReport", "com.quatalor.model.ReportDefinition");
		types.put("Hierarchy", "com.quatalor.model.SectionData");
		types.put("Bobject", "com.quatalor.model.CubeModel");
		types.put("CubeModel", "com.quatalor.model.DataModel");
		types.put("DataModel", "com.quatalor.model.DataModel");
		types.put("DataSet", "com.quatalor.model.ModelGroup");
		types.put("Metric", "com.quatalor.model.ColumnInfo2");
		types.put("BPMN", "com.quatalor.model.workflow.ProcessModel");
		types.put("RestService", "com.quatalor.model.RestService");
		types.put("MongoMR", "com.quatalor.model.MapReduceJob");
		types.put("Post", "com.quatalor.model.board.Post");
		types.put("Notice", "com.quatalor.model.notice.Notice");
		types.put("SyncUser", "com.quatalor.model.SyncConfig");
		types.put("ReportStyle", "com.quatalor.model.ReportStyle");
		types.put("User", "com.quatalor.model.SyncUser");
		types.put("Feature", "com.quatalor.model.PermissionSet");
		types.put("Resource", "com.quatalor.model.BinaryResource");
		types.put("ClassModule", "com.quatalor.model.SourceMetaObject");
		types.put("JavaPackage", "com.quatalor.model.ScheduleConfig");
		types.put("InstallConfig", "com.quatalor.install.InstallConfig");
		CONTENT_TYPES = Collections.unmodifiableMap(types);
	}

	// codes of the request
	public int action;
	public int actionCode;
	public int actionType;
	public int requestType;
	public int type;
	public int protocol;
	public int command;

	// tenant, session and client
	public String mts;
	public String mtu;
	public String mtsId;
	public String sessionKey;
	public String locale;
	public String pluginName;

	// named values of the request
	public Map<String, String> params = new HashMap<String, String>();
	public Map<String, String> data = new HashMap<String, String>();
	public Map<String, String> attributes;
	public Map<String, String> parameters;
	public Map<String, String> paramMap;
	public Map<String, String> requestParams;
	public Map<String, String> pathParams;
	public Map<String, String> queryParams;
	public Map<String, String> query;
	public Map<String, String> body;
	public Map<String, String> values;
	public Map<String, String> options;
	public Map<String, String> fields;
	public Map<String, String> extra;
	public Map<String, Object> formData;
	public Map<String, Object> variables;
	public Map<String, String> item;
	public List<Map<String, String>> items;

	// objects carried by the request
	public Object payload;
	public Object content;
	public Object target;
	public Object report;

	public ActionRequest() {
	}

	/**
	 * Reads a request from its body.
	 *
	 * @param body        the JSON body of the request; empty for a request without body (multipart uploads, internal requests)
	 * @param httpSession the HTTP session the request came with (may be null); the request keeps nothing of it
	 */
	public ActionRequest(String body, HttpSession httpSession) throws GenericException {
		if (body == null || body.trim().isEmpty()) {
			return;
		}
		try {
			JsonNode root = MAPPER.readTree(body);
			if (root == null || !root.isObject()) {
				throw new GenericException("AMPERR_210");
			}
			JsonNode metaType = root.get("meta_type");
			Class<?> contentClass = metaType != null && metaType.isTextual() ? getContentType(metaType.asText()) : null;
			ObjectNode fieldsNode = ((ObjectNode) root).deepCopy();
			fieldsNode.remove("payload");
			fieldsNode.remove("content");
			fieldsNode.remove("target");
			MAPPER.readerForUpdating(this).readValue(fieldsNode);
			// a request gives its code and its named values once: every name a handler reads them under stands for them
			int code = action != 0 ? action : actionCode != 0 ? actionCode : actionType != 0 ? actionType : requestType;
			action = actionCode = actionType = requestType = code;
			if (params == null)
				params = new HashMap<String, String>();
			attributes = attributes != null ? attributes : params;
			parameters = parameters != null ? parameters : params;
			paramMap = paramMap != null ? paramMap : params;
			requestParams = requestParams != null ? requestParams : params;
			pathParams = pathParams != null ? pathParams : params;
			queryParams = queryParams != null ? queryParams : params;
			query = query != null ? query : params;
			values = values != null ? values : params;
			options = options != null ? options : params;
			fields = fields != null ? fields : params;
			extra = extra != null ? extra : params;
			this.payload = readObject(root.get("payload"), contentClass);
			this.content = readObject(root.get("content"), contentClass);
			this.target = readObject(root.get("target"), contentClass);
		} catch (GenericException e) {
			throw e;
		} catch (Exception e) {
			LOG.error("error on reading request body", e);
			throw new GenericException(e);
		}
	}

	private static Object readObject(JsonNode node, Class<?> contentClass) throws Exception {
		if (node == null || node.isNull()) {
			return null;
		}
		Class<?> valueClass = contentClass != null ? contentClass : Object.class;
		return MAPPER.treeToValue(node, valueClass);
	}

	/**
	 * A value of the request (payload, content, target) as the class a handler takes it as: the
	 * value itself when it is one, else read from the form its body gave (a map for a body without meta_type).
	 */
	public static <T> T readAs(Object value, Class<T> type) {
		return value == null || type.isInstance(value) ? type.cast(value) : MAPPER.convertValue(value, type);
	}

	/**
	 * The class the content of a metadata type is read as; a Map for types without own content class.
	 *
	 * @param metaTypeName the type name (MetadataObject.getTypeName)
	 */
	public static Class<?> getContentType(String metaTypeName) {
		String className = metaTypeName != null ? CONTENT_TYPES.get(metaTypeName) : null;
		if (className != null) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				LOG.warn("content class {} of type {} not found", className, metaTypeName);
			}
		}
		return LinkedHashMap.class;
	}
}
