package com.quatalor.model;

import java.util.Map;

/**
 * The mail templates a handler sends with (sysconfig/&lt;tenant name&gt;/mail/&lt;name&gt;.json,
 * RequestHandler.sendMail).
 */
public class MailTemplateService {

	public MailTemplate getTemplate(String name) {
		return new MailTemplate(name);
	}

	/** the values of the templates' placeholders that a mail leaves unset: empty */
	public void populateDefaults(Map<String, String> vars) {
		vars.putIfAbsent("TITLE", "");
		vars.putIfAbsent("MESSAGE", "");
	}
}
