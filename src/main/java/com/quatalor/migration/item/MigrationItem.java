/*
 * Holds one object read from an export file and serializes it with Jackson under the property
 * names shown, leaving the parsing buffers out. parseRecord fills the identity fields from the
 * record that starts the item, appendLine adds one column from that record and from each later
 * one, and finishContent decodes the collected text into a NodeUtil. finishContent nulls the
 * buffer, so appendLine cannot follow it.
 */
package com.quatalor.migration.item;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.NodeUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MigrationItem {
	//
	private final static Logger log = LoggerFactory.getLogger(MigrationItem.class);
	//
	public final static int TYPE_NEW = 0;
	public final static int TYPE_EXISTING = 1;
	//
	public final static int STATUS_FAILED = 5;
	public final static int STATUS_SKIPPED = 6;
	//
	public final static int STATUS_PENDING = 7;
	public final static int STATUS_DONE = 8;
	public final static int STATUS_CONFLICT = 9;
	public final static int STATUS_ERROR = 10;
	//
	private final static int FORMAT_LEGACY = 0;
	/**
	 * Column indexes hold for version 2.0 and above; parseRecord adds 2 to each of them for older
	 * layouts.
	 */
	private final static int FIELD_UID_OFFSET = 2;
	public final static int FIELD_BASE = 3;
	//
	private final static int FIELD_PATH_OFFSET = 4;
	private final static int FIELD_PARENT_OFFSET = 6;
	private final static int FIELD_NODEPATH_OFFSET = 8;
	private final static int FIELD_DESC_OFFSET = 9;
	private final static int FIELD_MEMO_OFFSET = 10;
	//
	@JsonProperty("uid")
	public String uid;
	@JsonProperty("pid")
	public String parentId;
	@JsonProperty("type")
	public int type;
	//
	@JsonProperty("name")
	public String name;
	//
	@JsonProperty("nodepath")
	public String nodePath;
	//
	@JsonProperty("nodepath_name")
	public String nodePathName;// from ## tag
	//
	@JsonProperty("description")
	public String description;
	//
	@JsonProperty("memo")
	public String memo;
	//
	@JsonProperty("status")
	public int status = 0;
	//
	@JsonIgnore
	private StringBuilder contentBuffer;
	@JsonIgnore
	private NodeUtil content;//during import.
	//
	@JsonIgnore
	private int fieldIndex = -1;
	//
	public MigrationItem() {
		//
		this.contentBuffer = new StringBuilder();
		//
	}
	//
	@JsonIgnore
	public void parseRecord(float fileVersion, List<String> fields) {
		//
		Long longUid = null;
		Long refUid = null;
		String refId = null;
		//
		int FIELD_TYPE_OFFSET = FIELD_UID_OFFSET;
		int FIELD_NAME_OFFSET = FIELD_PATH_OFFSET;
		int FIELD_NODEPATH_OFFSET = MigrationItem.FIELD_NODEPATH_OFFSET;
		int FIELD_DESC_OFFSET = MigrationItem.FIELD_DESC_OFFSET;
		int FIELD_MEMO_OFFSET = MigrationItem.FIELD_MEMO_OFFSET;
		//
		fieldIndex = FIELD_PARENT_OFFSET;
		//
		//find layout
		if (fields.size() == 13){//only 13 elements
			// A 13-field record always uses the shifted layout, whatever version the caller
			// passes; the change stays local to this call.
			fileVersion = 1.5f;
		}
		//
		if (!Float.isNaN(fileVersion) && fileVersion < 2.0f) {
			//
			longUid = CommonUtil.parseLongOrMinusOne(fields.get(0));
			refUid = CommonUtil.parseLongOrMinusOne(fields.get(1));
			//legacy layout: two leading id columns shift every field by two
			FIELD_TYPE_OFFSET = FIELD_UID_OFFSET + 2;
			FIELD_NAME_OFFSET = FIELD_PATH_OFFSET + 2;
			FIELD_NODEPATH_OFFSET = MigrationItem.FIELD_NODEPATH_OFFSET + 2;
			FIELD_DESC_OFFSET = MigrationItem.FIELD_DESC_OFFSET + 2;
			FIELD_MEMO_OFFSET = MigrationItem.FIELD_MEMO_OFFSET + 2;
			//
			fieldIndex = FIELD_PARENT_OFFSET + 2;
			refId = MetadataObject.formatUid(longUid, refUid);
		} else {
			//file version = 2.0f+
			refId = fields.get(0);
		}
		//
		if (this.uid != null){
			// A second call only logs this and overwrites uid with the new record's id.
			log.info(">> uid double");
		}
		this.uid = refId;
		//
		this.type = Integer.parseInt(fields.get(FIELD_TYPE_OFFSET));
		//name unescaping.
		this.name = fields.get(FIELD_NAME_OFFSET);
		if (!this.name.isEmpty()) {
			this.name = RequestHandler.unescapeName(this.name);
		}
		//
		this.nodePath = fields.get(FIELD_NODEPATH_OFFSET);
		//
		String description = fields.get(FIELD_DESC_OFFSET);
		String memo = fields.get(FIELD_MEMO_OFFSET);
		//base64decoded
		if (memo != null && !memo.isEmpty()) {
			memo = CommonUtil.base64DecodeText(memo);
		}
		this.memo = memo;
		//
		if (description != null && !description.isEmpty()) {
			description = CommonUtil.base64DecodeText(description);
		}
		this.description = description;
	}
	
	@JsonIgnore
	public void appendLine(List<String> fields){
		// Columns are joined with no separator, so pieces from consecutive records run together
		// before decoding.
		contentBuffer.append(fields.get(this.fieldIndex));
	}
	
	@JsonIgnore
	public void finishContent() throws GenericException {
		// The whole concatenated buffer is decoded once, after every record for this item has been
		// appended.
		String rawLine = RequestHandler.decodeContent(contentBuffer.toString());
		//
		this.content = new NodeUtil(rawLine);
		//keep only content.
		this.contentBuffer = null;
	}	
	//
}
