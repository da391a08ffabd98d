/*
 * Scans script text with a shared cursor and evaluates conditions over parameter values. readLine,
 * nextSegment and nextToken each read from pos onward and move it; the last two also record
 * tokenStart, so resetPosition and peekPrevious can look back. preprocess removes lines beginning
 * with '#' and runs #set assignments, and it belongs before any reading. The static helpers turn
 * ${name} references into plain JEXL names, fill a context from ParamField values plus a helper
 * object, and evaluate with one shared engine. evaluateChain instead walks the tokens and checks
 * each variable directly.
 */
package com.quatalor.igc.query.parser;

import com.quatalor.exceptions.GenericException;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.plugin.EvalHelper;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.util.Map;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.quatalor.igc.meta.ParamField;
import com.quatalor.igc.meta.SystemConfigItem;

public class ScriptEvaluator {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptEvaluator.class);

	private String source;
	private int length;
	private int pos;

	private boolean inQuote = false;
	private boolean inBraces = false;
	private boolean newlineSeen = false;
	private char lastNewlineChar;
	private int tokenStart = 0;

	/**
	 * Shared by every evaluation. It is strict, non-lenient and non-silent, so evaluation errors
	 * raise JexlException instead of yielding null, and up to 512 parsed expressions are cached.
	 */
	private static final JexlEngine ENGINE = new JexlEngine(null, new ScriptArithmetic(), null, null);

	static {
		ScriptEvaluator.ENGINE.setCache(512);
		ScriptEvaluator.ENGINE.setLenient(false);
		ScriptEvaluator.ENGINE.setSilent(false);
		ScriptEvaluator.ENGINE.setStrict(true);
	}

	public ScriptEvaluator(String source) {
		this.source = source;
		this.length = this.source.length();
		this.pos = 0;
	}

	/**
	 * Returns the text up to the next line break and steps past it, treating \n, \r and \r\n each
	 * as one break, so "a\r\nb" gives "a", then "b". At the end of the source it returns an empty
	 * string, the same as for a blank line.
	 */
	public String readLine() {
		String out = "";
		while (pos < length) {
			boolean end = false;
			char c = source.charAt(pos);
			switch (c) {
				case '\n':
					end = true;
					break;
				case '\r':
					end = true;
					if (length > pos + 1) {
						char n = source.charAt(pos + 1);
						if (n == '\n') {
							pos++;
						}
					}
					break;
				default:
					out += Character.toString(c);
			}
			pos++;
			if (end) {
				break;
			}
		}
		return out;
	}

	public boolean hasNewline() {
		return newlineSeen;
	}

	public char getLastNewlineChar() {
		return lastNewlineChar;
	}

	public void advance(int count) {
		pos = pos + count;
	}

	/**
	 * Returns the next piece of the current line: literal text up to a marker, a directive word, a
	 * whole ${...} reference, a bind name, a quoted string, or the rest of the line. It returns
	 * null once the source is used up. Example: "abc ${x} d" yields "abc ", then "${x}", then " d"
	 * with the line's newline.
	 */
	public String nextSegment() {
		String s = null;
		newlineSeen = false;
		tokenStart = pos;
		if (pos < length) {				// still something left to parse
			String line = null;
			// The line keeps its trailing newline, so the fallback scan can return it as part of a
			// segment.
			int index = source.indexOf("\n", pos);
			if (index >=pos) {
				line = source.substring(pos, index + 1);
			}
			else {
				line = source.substring(pos);
			}
			int len = line.length();

			int sat = line.indexOf("@", 0);
			int ssub = line.indexOf("$", 0);

			if ((sat > ssub) && ssub > 0 || sat < 0 && ssub > 0) {				// variable beginning print literal before it first
				int silent = -1;
				for (int i = ssub + 2; i < len; i++) {
					char c = line.charAt(i);
					if (c == '}') {
						silent = i;
						break;
					}
					else if (c == '\r' || c == '\n' || c == '\t') {
						break;
					}
				}

				// A ${...} closed on this line stops the segment just before the '$'. A bare '$',
				// or one whose brace is not closed before a tab or line break, stays in the
				// literal text.
				if (ssub + 1 < len && line.charAt(ssub + 1) == '{' && silent > 0) {
					s = line.substring(0, ssub);
					pos = pos + ssub;
				}
				else {
					s = line.substring(0, ssub + 1);
					pos = pos + ssub + 1;
				}
			}
			else if ((ssub > sat) && sat > 0 || ssub < 0 && sat > 0) {				// directive beginning print literal before it first
				String word = null;
				for (int i = sat + 1; i < len; i++) {
					char c = line.charAt(i);
					if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
						break;
					}
					else {
						word = word == null ? Character.toString(c) : word + Character.toString(c);
					}
				}

				String word2 = (word != null) ? word.toUpperCase() : null;
				// Only these four words, in any letter case, are split off as directives; any
				// other '@' stays in the literal text.
				if (word2 != null && (word2.equals("IF") || word2.equals("ELSE") || word2.equals("ELSEIF") || word2.equals("END"))) {
					s = line.substring(0, sat);
					pos = pos + sat;
				}
				else {
					s = line.substring(0, sat + 1);
					pos = pos + sat + 1;
				}
			}
			else if (sat == 0) {
				// At the start of a line, any word after '@' is returned with it, and the cursor
				// stops on the whitespace that follows the word.
				String word = null;
				int i = sat + 1;
				for (; i < len; i++) {
					char c = line.charAt(i);
					if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
						break;
					}
					else {
						word = word == null ? Character.toString(c) : word + Character.toString(c);
					}
				}

				s = "@" + (word != null ? word : "");
				pos = pos + i;
			}
			else if (ssub == 0) {
				// At the start of a line, a ${...} closed before a tab or line break is returned
				// whole; otherwise only the '$' is returned.
				int silent = -1;
				for (int i = ssub + 2; i < len; i++) {
					char c = line.charAt(i);
					if (c == '}') {
						silent = i;
						break;
					}
					else if (c == '\r' || c == '\n' || c == '\t') {
						break;
					}
				}

				if (ssub + 1 < len && line.charAt(ssub + 1) == '{' && silent > 0) {
					s = line.substring(0, silent + 1);
					pos = pos + silent + 1;
				}
				else {
					s = line.substring(0, ssub + 1);
					pos = pos + ssub + 1;
				}
			}

			// No marker applied, so the line is scanned character by character for a bind name, a
			// comment or a quoted string.
			if (s == null) {
				int i = 0;
				String out = "";
				boolean spaceSeen = true;
				while (i < len) {
					char c = line.charAt(i);
					// A line starting with ':' or '?' yields just that name, ending before
					// whitespace, a comma, a parenthesis, '+' or '/'; ":id, x" gives ":id".
					if (i == 0 && (c == ':' || c == '?') && i + 1 < len) {
						i++;
						out = out + c;
						for (; i < len; i++) {
							char nc = line.charAt(i);
							if (nc == ' ' || nc == '\t' || nc == '\r' || nc == '\n' || nc == ',' || nc == '(' || nc == ')' || nc == '+' || nc == '/') {
								break;
							}
							else {
								out = out + nc;
							}
						}
						break;
					}
					else if (c == '-' && i + 1 < len && line.charAt(i + 1) == '-') {			// line comment
						// Keeps only the text scanned so far; with out set to null, the code below
						// returns that text and moves past the whole line.
						line = out;
						out = null;
						break;
					}
					else if (c == '/' && i + 1 < len && line.charAt(i + 1) == '/') {			// line comment
						line = out;
						out = null;
						break;
					}
					else if (c == '/' && i + 1 < len && line.charAt(i + 1) == '*') {			// block comment starting
						int ind = source.indexOf("*/", pos + i);
						if (ind > pos + i) {
							pos = ind + 2;
							return out;
						}
						else {
							break;
						}
					}
					else if (c == ' ') {
						spaceSeen = true;
						i++;
						out = out + c;
						continue;
					}
					else if (i > 0 && spaceSeen && c == ':') {
						break;
					}
					else if (i > 0 && spaceSeen && c == '?') {
						break;
					}
					else if (c == '\'') {
						spaceSeen = false;
						out = out + c;
						i++;

						// read string
						while (i < len) {
							c = line.charAt(i);
							if (c == '\'') {
								i++;
								out = out + c;
								if (i < len) {
									char c2 = line.charAt(i);
									if (c2 == '\'') {
										i++;
										out = out + c;
									}
									else {
										break;
									}
								}
								else {
									break;
								}
							}
							else if (c == '\\') {
								// a 'backslash' escape
								i++;
								out = out + c;
								if (i < len) {
									char c2 = line.charAt(i);
									if (c2 == '\'') {
										i++;
										out = out + c2;
									}
								}
								else {
									break;
								}
							}
							else {
								i++;
								out = out + c;
							}
						}

						break;
					}
					else {
						out = out + c;
						i++;
					}
				}

				// out copies each consumed character once, so advancing by its length lands just
				// after what was read.
				if (!StringUtils.isEmpty(out)) {
					s = out;
					pos = pos + out.length();
				}
				else {
					// after a comment only the text before it is returned, the rest of the line is skipped
					s = line;
					pos = pos + len;
				}
			}
		}
		return s;
	}

	public String peekPrevious() {
		String r = null;
		// Null when the last token started at the very beginning of the source.
		if ((tokenStart - 1) > -1) {
			r = String.valueOf(source.charAt(tokenStart - 1));
		}
		return r;
	}

	public String peekCurrent() {
		String r = null;
		if (pos > -1 && pos < source.length()) {
			r = String.valueOf(source.charAt(pos));
		}
		return r;
	}

	/**
	 * Counts calls over the life of the instance and is never reset, so after 1001 calls nextToken
	 * returns null whatever text is left.
	 */
	private int callDepth = 0;
	/**
	 * Each token includes the delimiter that ends it, with whitespace turned into spaces. "${a} =
	 * 'b'" gives "${a}", " =" and " 'b'", which callers trim.
	 */
	public String nextToken() {
		String s = null;

		if (callDepth > 1000) {
			return s;		// limits the number of tokens read
		}
		callDepth++;

		newlineSeen = false;
		tokenStart = pos;
		int l = source.length();
		while (pos < l) {
			boolean consume = false;
			boolean end = false;
			char c = source.charAt(pos);
			char n = l > pos + 1 ? source.charAt(pos + 1) : ' ';
			char n2 = l > pos + 2 ? source.charAt(pos + 2) : ' ';

			switch (c) {
				case '=':
				case '<':
				case '>':
					consume = true;
					// Outside quotes and braces, '=', '<' and '>' end a token but are kept as its
					// last character.
					if (!inQuote && !inBraces) {
						end = true;
					}
					break;
				case '\r':
				case '\n':
				case '\t':
				case ' ':
					consume = true;
					if (!inQuote && !inBraces) {
						if (c == '\r' || c == '\n' || c == '\t') {
							lastNewlineChar = c;
							newlineSeen = true;
						}
						// Outside quotes and braces, a space ends a token only after non-blank
						// text, so leading spaces join the next token. A tab or line break always
						// ends it and sets the flag read by hasNewline.
						if (c != ' ' || (s != null && (s == null || !s.trim().isEmpty()))) {
							end = true;
						}
					}
					c = ' ';
					break;
				case '$':
					consume = true;
					// Inside ${...}, spaces, quotes and operators do not end the token; only the
					// closing brace does.
					if (n == '{') {
						inBraces = true;
					}
					break;
				case '}':
					consume = true;
					if (inBraces) {
						inBraces = false;
						end = true;
					}
					break;
				case '\'':
					consume = true;
					// An opening quote starts a run in which spaces and operators are kept; the
					// closing quote ends the token.
					if (inQuote && !inBraces) {
						inQuote = false;
						end = true;
					}
					else if (!inBraces) {
						inQuote = true;
					}
					if (n == '$' && n2 == '{') {
						end = true; 		// for the next token ${
					}
					break;
				default:
					consume = true;
					break;
			}
			// Ending before "${" makes the variable start a fresh token, so "a${x}" gives "a" and
			// "${x}".
			if (n == '$' && n2 == '{') {
				end = true;				// for the next token ${
			}
			pos++;		// advance
			if (consume == true) {
				if (s == null) {
					s = Character.toString(c);
				}
				else {
					s = s + Character.toString(c);
				}
			}
			if (end) {
				break;
			}
		}
		// Flags are cleared so an unfinished quote or brace does not carry into the next call.
		inBraces = false;
		inQuote = false;
		return s;
	}

	public void resetPosition() {
		// Unreads the last token or segment, so the next call returns it again.
		pos = tokenStart;
	}

	// pre processing

	public void preprocess(Map<String, ParamField> vars, int dialect) {
		String s = "";
		// Trailing blank lines vanish in split, and blank lines before the first kept line vanish
		// in the join; the rebuilt source uses \n only.
		String[] parts = source.split("\\r?\\n");
		for (int i = 0; i < parts.length; i++) {
			String line = parts[i];
			if (!line.isEmpty() && line.charAt(0) == '#') {
				applyDirective(line, vars, dialect);
			}
			else {
				s = s.isEmpty() ? line : s + "\n" + line;
			}
		}
		// pos is not reset, so reading that already happened is not redone.
		source = s;
		length = source.length();
	}

	/**
	 * Handles only "#set name = expression", such as "#set total = ${a} + 1". The expression, with
	 * ${x} turned into x, is evaluated against the current variables and stored as text in the
	 * named field. That field is created as type 2 when absent, so later directives see the
	 * result. Other directives are ignored, and a JexlException is logged so the remaining lines
	 * still run.
	 */
	private void applyDirective(String line, Map<String, ParamField> vars, int dialect) {
		try {
			String s = line.substring(1);
			if (s.startsWith("set")) {
				s = s.substring(3);
				int i = s.indexOf("=");
				if (i > -1) {
					String name = s.substring(0, i).trim();
					String cond = s.substring(i + 1);
					cond = toJexlExpression(cond);
					Expression e = ENGINE.createExpression(cond);
					JexlContext ctx = new MapContext();
					for (String k : vars.keySet()) {
						ParamField pf = vars.get(k);
						if (pf.getType() == 2) {
							String pv = pf.getFormattedValue(false, -1, dialect, false);
							ctx.set(pf.getName(), pv);
						}
						else {
							String pv = pf.getRawValue();
							ctx.set(pf.getName(), pv);
						}
					}
					ctx.set("helper", new EvalHelper());
					Object o = e.evaluate(ctx);
					ParamField pf = null;
					if (vars.containsKey(name)) {
						pf = vars.get(name);
					}
					else {
						pf = new ParamField(2, name);
						vars.put(pf.getName(), pf);
					}
					// A null result leaves the field as reset left it.
					pf.reset();
					if (o != null) {
						pf.setValue(o.toString());
					}
				}
			}
		}
		catch (JexlException gex) {
			LOG.error("executing pre processing ", gex);
		}
	}

	// static utils

	static public boolean evaluateCondition(String cond, Map<String, ParamField> vars, int dialect) {
		// Type 2 fields enter the context formatted without quoting, others as raw values. The
		// result must be a Boolean, so any other value fails the cast and a null one fails the
		// unboxing. vars must not be null.
		boolean b = false;
		cond = toJexlExpression(cond);
		Expression e = ENGINE.createExpression(cond);
		JexlContext ctx = new MapContext();
		for (String k : vars.keySet()) {
			ParamField pf = vars.get(k);
			if (pf.getType() == 2) {
				String pv = pf.getFormattedValue(false, -1, dialect, false);
				ctx.set(pf.getName(), pv);
			}
			else {
				String pv = pf.getRawValue();
				ctx.set(pf.getName(), pv);
			}
		}

		ctx.set("helper", new EvalHelper());

		b = (Boolean) e.evaluate(ctx);
		return b;
	}

	/**
	 * Removes the ${ and } around each reference, so "${a} == 'x' && ${b}" becomes "a == 'x' &&
	 * b". A "${" with no later '}' is copied unchanged along with the rest of the text.
	 */
	static public String toJexlExpression(String cond) {
		String s = "";
		int x = 0;
		int i = cond.indexOf("${");
		if (i < 0) {
			s = cond;
		}
		while (i > -1) {
			int i2 = cond.indexOf("}", i);
			if (i2 < i) {
				s = s + cond.substring(x);
				break;
			}
			else {
				String nt = cond.substring(i + 2, i2);
				s = (s + cond.substring(x, i)) + nt;
				x = i2 + 1;
				i = cond.indexOf("${", i2);
				if (i < 0) {
					s = s + cond.substring(i2 + 1);
				}
			}
		}
		return s;
	}

	/**
	 * Adds each referenced name missing from vars as an empty type 2 field before evaluating, so
	 * every name is present in the context. Names taken from :x tokens keep the colon. vars must
	 * not be null for the evaluation.
	 */
	static public boolean evaluateWithVars(String cond, Map<String, ParamField> vars, int dialect) {
		boolean op = true;
		ScriptEvaluator li = new ScriptEvaluator(cond);
		String tk;
		String var = null;
		while ((tk = li.nextToken()) != null) {
			String name = extractVariableName(tk, false);
			if (name != null) {
				if (vars != null && !vars.containsKey(name)) {
					ParamField pf = new ParamField(2, name);
					vars.put(name, pf);
				}
				var = li.nextToken();
				if (var != null) {
					var = var.trim();
				}
				var = null;
			}
		}
		return evaluateCondition(cond, vars, dialect);
	}

	/**
	 * evaluateChain passes only "=". IN and LIKE are substring tests; IN looks for the unquoted
	 * right side inside the raw left side.
	 */
	static private boolean compareOp(String op, String lv, String nt) {
		boolean res = false;
		if (op.equals("=")) {
			lv = unquote(lv);
			nt = unquote(nt);
			res = lv.equals(nt);
		}
		else if (op.equals("IN")) {
			if (lv.indexOf(unquote(nt)) > -1) {
				res = true;
			}
		}
		else if (op.equals("LIKE")) {
			String m = unquote(nt);
			if (unquote(lv).indexOf(m) > -1) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Strips one pair of matching single or double quotes; any other text is returned as is.
	 */
	static private String unquote(String text) {
		if (text != null) {
			if (text.startsWith("'") && text.endsWith("'")) {
				text = text.substring(1, text.length() - 1);
			}
			else if (text.startsWith("\"") && text.endsWith("\"")) {
				text = text.substring(1, text.length() - 1);
			}
		}
		return text;
	}

	/**
	 * Accepts "${name}", ":name" (colon kept) and "?name" (mark dropped), the last two only
	 * outside quotes. After trimming, tokens of two characters or fewer give null, so ":a" is not
	 * a name.
	 */
	static public String extractVariableName(String tk, boolean inQuotes) {
		String name = null;
		tk = tk.trim();
		if (tk.length() > 2 && tk.charAt(0) == '$' && tk.charAt(1) == '{' && tk.charAt(tk.length() - 1) == '}') {
			name = tk.substring(2, tk.length() - 1);
		}
		else if (!inQuotes && tk.length() > 2 && tk.charAt(0) == ':') {
			name = tk;
		}
		else if (!inQuotes && tk.length() > 2 && tk.charAt(0) == '?') {
			name = tk.substring(1);
		}
		return name;
	}

	/**
	 * Parameter values come first, with type 2 fields formatted with quoting. The system
	 * configuration for appName is consulted only when no value is found, and only dynamic items
	 * there give a value; a plain item yields null.
	 */
	static public String resolveValue(Connection conn, RequestHandler mr, UserSession us, String var, Map<String, ParamField> vars, String appName, int dialect, boolean forQuerySet) throws GenericException {
		String out = null;
		if (vars != null && var != null && vars.containsKey(var)) {
			ParamField pf = vars.get(var);
			if (pf.getType() == 2) {
				out = pf.getFormattedValue(true, -1, dialect, forQuerySet);
			}
			else {
				out = pf.getRawValue();
			}
		}
		if (out == null && var != null) {
			Map<String, SystemConfigItem> props = igcServer.loadSystemConfigMap(conn, mr, appName);
			if (props != null && props.containsKey(var)) {
				SystemConfigItem att = props.get(var);
				if (att.isDynamic()) {
					out = att.resolveValue(conn, mr, us, props);
				}
			}
		}
		return out;
	}

	/**
	 * True only if the condition names at least one variable and every variable passes. A variable
	 * followed by = must equal the next token; any other variable must have a value that is
	 * neither empty nor ''. It stops at the first failure. Example: with region formatted as 'EU',
	 * "${region} = 'EU'" reads "=" and "'EU'", reduces both sides to EU and holds. Unknown names
	 * are added to vars.
	 */
	static public boolean evaluateChain(Connection conn, RequestHandler mr, UserSession us, String cond, Map<String, ParamField> vars, String appName, int dialect) throws GenericException {
		boolean res = true;
		ScriptEvaluator li = new ScriptEvaluator(cond);
		String tk;
		String var = null;
		int c = 0;
		String op = null;
		String lv = null;
		String nt = null;
		int ll = 0;
		// At most 1001 tokens are examined here, and nextToken applies its own cap as well.
		while ((tk = li.nextToken()) != null && ll <= 1000) {
			ll++;
			String name = extractVariableName(tk, false);
			if (name != null) {
				c++;
				// resolve variable value
				String v = resolveValue(conn, mr, us, name, vars, appName, dialect, false);
				if (vars != null && !vars.containsKey(name)) {
					ParamField pf = new ParamField(2, name);
					vars.put(name, pf);
				}
				var = li.nextToken();
				if (var != null) {
					var = var.trim();
				}
				if (var != null && var.equals("=") && v != null) {
					op = var;
					lv = v;
					nt = li.nextToken();
					if (nt != null) {
						nt = nt.trim();
					}
					// Outer quotes are stripped only from tokens longer than two characters;
					// compareOp unquotes again, so '' still compares as empty.
					if (nt != null && nt.length() > 2 && nt.charAt(0) == '\'' && nt.charAt(nt.length() - 1) == '\'') {
						nt = nt.substring(1, nt.length() - 1);
					}
					res = compareOp(op, lv, nt);
					if (!res) {
						break;		// chain is broken
					}
					var = null;
				}
				else {
					// The token after the variable is put back so the next loop pass reads it
					// again.
					li.resetPosition();
					if ((v == null) || (v != null && (v.isEmpty() || "''".equals(v)))) {
						res = false;
						break;
					}
				}
			}
		}
		if (c == 0 && res) {				// there is no variable at all, so the chain does not hold
			res = false;
		}
		return res;
	}
}
