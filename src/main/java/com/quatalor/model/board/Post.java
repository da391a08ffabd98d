package com.quatalor.model.board;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A post of the board (igcbrdmain), its text (igcbrdcnt, in chunks), its files (igcbrdfiles: fuid, fname)
 * and replies, and the posts before and after it in its category.
 */
public class Post extends Reply {
	public String cdateText;
	public String mdateText;
	public String categoryId;
	public String categoryName;
	public String author;
	public int priority;
	public int readCount;
	public Post previousPost;
	public Post nextPost;
	private String content;
	private StringBuilder chunks;
	private List<Map<String, String>> files = new ArrayList<Map<String, String>>();
	private List<Reply> replies = new ArrayList<Reply>();

	/** adds a stored chunk of the text, in the order of the chunks */
	public void addContent(String chunk) {
		if (chunks == null) {
			chunks = new StringBuilder();
		}
		if (chunk != null) {
			chunks.append(chunk);
		}
	}

	/** the text is the chunks added */
	public void finishContent() {
		content = chunks != null ? chunks.toString() : "";
		chunks = null;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Map<String, String>> getFiles() {
		return files;
	}

	public void setFiles(List<Map<String, String>> files) {
		this.files = files;
	}

	public List<Reply> getReplies() {
		return replies;
	}
}
