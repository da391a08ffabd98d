package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A mail the server sent (igcsm, igcdlog): its header and, for the content request, its text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MailSummary extends MailItem {
	public String id;
	public String title;
	public String content;
}
