package com.quatalor.utility;

import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;

import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Builds the error answers of the server. A code (e.g. 304 unauthorized, 900 general error)
 * gives the localized text of the code from the server's locale files, and the answer carries:
 * success false, code the code as a hex literal ("0x0384"), errorCode the code in decimal,
 * message the localized text (a String.format template for some codes), error and errorMessage
 * the text of this occurrence (the given message, or else the cause's message, or else the
 * localized text), and detail the context the error arose in. A message "AMPERR_nnn" stands
 * for the localized text of code nnn.
 */
public class ErrorResponses {

	private static final String AMPERR = "AMPERR_";

	private ErrorResponses() {
	}

	/** Same as build. */
	public static ActionResult create(int code, igcServer server, String message, String context, Throwable cause) {
		return build(code, server, message, context, cause);
	}

	/** Same as build. */
	public static ActionResult buildError(int code, igcServer server, String message, String context, Throwable cause) {
		return build(code, server, message, context, cause);
	}

	/** The error answer in the server's default language; context is the request key, tenant or job it belongs to. */
	public static ActionResult build(int code, igcServer server, String message, String context, Throwable cause) {
		ActionResult result = newError(code, server, message, server == null ? null : server.defaultLocale, cause);
		result.detail = context;
		return result;
	}

	/** Same as the build of six arguments. */
	public static ActionResult create(int code, igcServer server, String message, boolean withTrace, String locale,
			Throwable cause) {
		return build(code, server, message, withTrace, locale, cause);
	}

	/** The error answer in the language locale (the default language when null); withTrace puts the cause's stack trace in detail. */
	public static ActionResult build(int code, igcServer server, String message, boolean withTrace, String locale,
			Throwable cause) {
		ActionResult result = newError(code, server, message, locale, cause);
		if (withTrace && cause != null)
			result.detail = ExceptionUtils.getStackTrace(cause);
		return result;
	}

	private static ActionResult newError(int code, igcServer server, String message, String locale, Throwable cause) {
		ActionResult result = new ActionResult();
		result.success = false;
		result.code = CommonUtil.toHexLiteral(code);
		result.errorCode = Integer.toString(code);
		String localized = server == null ? null : getMessage(server, code, locale);
		String text = message;
		if ((text == null || text.trim().isEmpty()) && cause != null)
			text = cause.getMessage();
		if (text != null && text.startsWith(AMPERR) && server != null) {
			String amp = getMessage(server, CommonUtil.toInt(text.substring(AMPERR.length())), locale);
			if (amp != null)
				text = amp;
		}
		if (text == null || text.trim().isEmpty())
			text = localized != null ? localized : "Error " + code;
		result.message = localized != null ? localized : text;
		result.error = text;
		result.errorMessage = text;
		return result;
	}

	/** The localized text of the code in the language (the default language when it has none), null when there is none. */
	public static String getMessage(igcServer server, int code, String locale) {
		Map<Integer, igcServer.LocaleEntry> messages = locale == null ? null : server.localeMessages.get(locale);
		if ((messages == null || !messages.containsKey(code)) && server.defaultLocale != null)
			messages = server.localeMessages.get(server.defaultLocale);
		if (messages == null)
			return null;
		igcServer.LocaleEntry entry = messages.get(code);
		return entry == null ? null : entry.text;
	}

	/** Replaces every occurrence of the literal token, e.g. "(POOLNAME)", in a message. */
	public static String replace(String message, String token, String value) {
		return CommonUtil.replace(message, token, value);
	}

	/** Same as replace. */
	public static String replaceToken(String message, String token, String value) {
		return replace(message, token, value);
	}
}
