package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A row of the mail status list (igcsm, first part of each mail).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MailItem {
	public String sid;
	public String iuid;
	public String sender;
	public String email;
	public String createDate;
	public long modDate;
	public String status;
	public String msgType;
	public String subject;
}
