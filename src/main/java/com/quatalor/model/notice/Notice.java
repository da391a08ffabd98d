package com.quatalor.model.notice;

/**
 * A notice (igcnotice) shown from fromDate to toDate (yyyyMMddHHmm) in a window of mwidth x mheight,
 * its text stored in chunks (igcnoticecnt).
 */
public class Notice {
	public String nuid;
	public String sid;
	public String title;
	public int mwidth;
	public int mheight;
	public String createdText;
	public String updatedText;
	private long created;
	private long updated;
	private String fromDate;
	private String toDate;
	private String content;
	private StringBuilder chunks;

	/** adds a stored chunk of the text, in the order of the chunks */
	public void appendContent(String chunk) {
		if (chunks == null) {
			chunks = new StringBuilder();
		}
		if (chunk != null) {
			chunks.append(chunk);
		}
	}

	/** the text is the chunks added */
	public void finish() {
		content = chunks != null ? chunks.toString() : content;
		chunks = null;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	public long getUpdated() {
		return updated;
	}

	public void setUpdated(long updated) {
		this.updated = updated;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}
}
