/*
 * Runs one R statement on an Rserve connection and turns the REXP it returns into JSON or an XML
 * fragment. An RScript carries the statement text, and evaluate fills result, output and error on
 * it; output is the JSON text from toJson. toJson and toXml walk the REXP recursively, picking a
 * branch by the first type predicate that matches and descending into list elements and
 * attributes. printOnly lets toJson cut a top-level result down to its statement when the text
 * holds neither "print" nor "summary", while escapeString and xmlName are standalone string
 * helpers.
 */
package com.quatalor.rscript;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REXPList;
import org.rosuda.REngine.REXPReference;
import org.rosuda.REngine.REngine;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.RList;
import org.rosuda.REngine.Rserve.RConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RScript {

	private static final Logger log = LoggerFactory.getLogger(RScript.class);
	
	/**
	 * R source passed as-is to parseAndEval; it is also copied into the "sc" key of the JSON
	 * output.
	 */
	public String script;
	/**
	 * Value from the last evaluate, or null when that evaluation failed or threw.
	 */
	public REXP result;
	/**
	 * JSON text of result; null when evaluation failed or returned null.
	 */
	public String output;
	/**
	 * When true, toJson emits only {"sc": script} unless isPrintable(script) holds.
	 */
	public boolean printOnly;
	/**
	 * Message of the REngineException from the last evaluate; stays null for any other exception.
	 */
	public String error;
	
	public RScript(String script, boolean printOnly){
		this.script = script;
		this.printOnly = printOnly;
	}
	
	/**
	 * Evaluates script on c and resets the three result fields first, so a reused RScript never
	 * keeps values from an earlier run.
	 */
	public void evaluate(RConnection c){
		try{
			this.output = null;
			this.error = null;
			this.result = c.parseAndEval(this.script);
			if(this.result != null)
					this.output = RScript.toJson(this.result, this.script, this.printOnly).toString();
		} catch (REngineException rE){
			this.result = null;
			this.error = rE.getMessage();
		} catch (Exception e){
			// Any other exception, including one from a null c, leaves result, output and error
			// all null, so callers see neither output nor error.
			this.result = null;
		}
	}
	

	/**
	 * Escapes text for use inside double quotes. Each double quote becomes backslash-quote, each
	 * CR becomes backslash-r and each LF becomes backslash-n, with literal backslashes. The lazy
	 * .*? matches nothing, so only the single character is replaced. For example, say "hi"
	 * followed by a line break becomes say \"hi\"\n on one line.
	 */
	public static String escapeString(String script) {
		Pattern p = Pattern.compile("\".*?");
		Matcher m = p.matcher(script);
		script = m.replaceAll("\\\\\"");
		p = Pattern.compile("\r.*?");
		m = p.matcher(script);
		script = m.replaceAll("\\\\r");
		p = Pattern.compile("\n.*?");
		m = p.matcher(script);
		script = m.replaceAll("\\\\n");
		return script;
	}
	
	/**
	 * Plain substring test, so "summary(fit)" and "x_printer <- 1" both count as printable; a null
	 * script throws NullPointerException.
	 */
	public static boolean isPrintable(String script){
		if(script.indexOf("print") > -1 || script.indexOf("summary") > -1){
			return true;
		}
	    return false;
	}

	/**
	 * Builds an object with keys "sc", "attr", "dt" and "cont". "dt" names the R type and "cont"
	 * holds either a JSON array of the elements or the library's toString for types with no
	 * element form. Only the outermost call gets a non-null sc, because every recursive call
	 * passes null, so the printOnly cut applies only at the top. Any exception is logged and the
	 * object built so far is returned.
	 */
	public static JSONObject toJson(REXP x, String sc, boolean printOnly) {
		JSONObject jo = new JSONObject();
		try {
			REXPList a = x._attr();
			if (a != null) { // REXP has attributes
				if(sc != null){
					jo.put("sc", sc);
					// With printOnly and a non-printable statement the result is {"sc": sc} alone,
					// returned before attributes or content are added.
					if(printOnly && !RScript.isPrintable(sc)){
						return jo;
					}
				}
				// Attributes are converted like any other value, giving a nested object with its
				// own "dt" and "cont".
				jo.put("attr", toJson(a, null, printOnly)); // add it as an 'attribute' entry
				
			} else {
				if(sc != null){
					jo.put("sc", sc);
					if(printOnly && !RScript.isPrintable(sc)){
						return jo;
					}
				}
			}
			// Branches are tried in order and the first matching predicate wins, so a value that
			// answers several of them takes the earliest one; a factor, for instance, is
			// integer-backed but is caught by isFactor first.
			if (x.isComplex()) {
				jo.put("dt", "complex");
				jo.put("cont", x.toString());
			} else if (x.isEnvironment()) {
				jo.put("dt", "env");
				jo.put("cont", x.toString());
			} else if (x.isExpression()) {
				jo.put("dt", "expression");
				jo.put("cont", x.toString());
			} else if (x.isFactor()) {
				// Each factor element is written as its level label string, not as its integer
				// code.
				String[] s = x.asFactor().asStrings();
				jo.put("dt", "factor");
				JSONArray dataArray = new JSONArray();
				for (int i =0; i < s.length; i++) {
					dataArray.add(s[i]);
				}
				jo.put("cont", dataArray);
			} else if (x.isInteger()) {
				int[] ns = x.asIntegers();
				jo.put("dt", "int");
				JSONArray dataArray = new JSONArray();
				for (int i =0; i < ns.length; i++) {
					dataArray.add(ns[i]);
				}
				jo.put("cont", dataArray);
			} else if (x.isLanguage()) {
				jo.put("dt", "lang");
				jo.put("cont", x.toString());
			} else if (x.isList() || x.isPairList()) {
				RList l = x.asList();
				// A named list becomes a JSON object keyed by element name. Entries whose key is
				// null are skipped, so a partly named list loses its unnamed elements here.
				if (l.isNamed()) {
					int i = 0, n = l.size();
					JSONObject o = new JSONObject();
					while (i < n) {
						String name = l.keyAt(i);
						if (name == null) {
							i++;
							continue;
						}
						o.put(name, toJson(l.at(i), null, printOnly));
						i++;
					}
					jo.put("dt", "namedlist");
					jo.put("cont", o);
				} else {
					JSONArray dataArray = new JSONArray();
					int i = 0, n = l.size();
					while (i < n) {
						dataArray.add(toJson(l.at(i), null, printOnly));
						i++;
					}
					jo.put("dt", "list");
					jo.put("cont", dataArray);
				}
			} else if (x.isLogical()) {
				// Logical bytes map -0x80 to the string "NA", 0 to false and any other value to
				// true, so bytes {1, 0, -0x80} give [true,false,"NA"].
				byte[] b = x.asBytes();
				JSONArray dataArray = new JSONArray();
				final int n = b.length;
				for (int i = 0; i < n; i++) {
					dataArray.add((b[i] == -0x80)? "NA" : (b[i]!=0));
				}
				jo.put("dt", "logical");
				jo.put("cont", dataArray);
			} else if (x.isNull()) {
				jo.put("dt", "null");
				jo.put("cont", "");
			} else if (x.isNumeric()) {
				double[] d = x.asDoubles();
				JSONArray dataArray = new JSONArray();
				int i = 0, n = d.length;
				while (i < n) {
					dataArray.add(d[i]);
					i++;
				}
				jo.put("dt", "numeric");
				jo.put("cont", dataArray);
			} else if (x.isRaw()) {
				jo.put("dt", "raw");
				jo.put("cont", x.toString());
			} else if (x.isRecursive()) {
				RList l = x.asList();
					JSONArray dataArray = new JSONArray();
					int i = 0, n = l.size();
					while (i < n) {
						dataArray.add(toJson(l.at(i), null, printOnly));
						i++;
					}
					jo.put("dt", "recursive");
					jo.put("cont", dataArray);
			} else if (x.isReference()) {
				// A reference carries no "cont"; its engine and handle objects are put into the
				// JSON as they are, under "eng" and "h".
				REXPReference ref = (REXPReference) x;
				Object h = ref.getHandle();
				REngine eng = ref.getEngine();
				jo.put("eng", eng);
				jo.put("h", h);
				jo.put("dt", "ref");
			} else if (x.isString()) {
				String[] s = x.asStrings();
				JSONArray dataArray = new JSONArray();
				for (int i =0; i < s.length; i++) {
					// A null element becomes "" in the array.
					if (s[i] != null) {
						byte[] bytes = s[i].getBytes(StandardCharsets.UTF_8);
						dataArray.add(new String(bytes, StandardCharsets.UTF_8));
					} else {
						dataArray.add("");
					}
				}
				jo.put("dt", "string");
				jo.put("cont", dataArray);
			} else if (x.isSymbol()) {
				String s = x.asString();
				JSONArray dataArray = new JSONArray();
				dataArray.add(s);
				jo.put("dt", "symbol");
				jo.put("cont", dataArray);
			} else if (x.isVector()) {
				// Other vectors record only their length, for example [3] for three elements.
				JSONArray dataArray = new JSONArray();
				dataArray.add(x.length());
				jo.put("dt", "vector");
				jo.put("cont", dataArray);
			} else {
				jo.put("dt", "unknown");
			}
		} catch (Exception e1) {
			// The object is still returned, holding whatever keys were set before the failure.
			log.error("error on rscript, get rexp", e1);
		}
		return jo;
	}
	
	
	
	/** convert REXP to XML */
	/** The name as an XML element name: a character that may not stand there becomes _xHHHH_, its code in hex. */
	private static String xmlName(String name) {
		// Example: "1st name" becomes "_x0031_st_x0020_name", because a digit may not start the
		// name and a space may not appear anywhere in it.
		StringBuilder xmlName = new StringBuilder();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isLetter(c) || c == '_' || (i > 0 && (Character.isDigit(c) || c == '.' || c == '-'))) {
				xmlName.append(c);
			} else {
				xmlName.append(String.format("_x%04X_", (int) c));
			}
		}
		return xmlName.toString();
	}

	/**
	 * Returns an XML fragment with no single root element. A one-element vector is written bare,
	 * and longer ones become comma lists in CDATA or <values><value> entries, depending on type.
	 * When x has attributes, the output is <attr>...</attr><cont>...</cont>. Exceptions are
	 * swallowed and the text built so far is returned.
	 */
	public static String toXml(REXP x) {
		StringBuilder dataXML = new StringBuilder();
		try {
			REXPList a = x._attr();
			if (a != null) { // REXP has attributes
				dataXML.append("<attr>");
				dataXML.append(toXml(a)); // add it as an 'attribute' entry
				dataXML.append("</attr><cont>");
			}
			if (x.isComplex()) {
				dataXML.append(x.toString());
			} else if (x.isEnvironment()) {
				dataXML.append(x.toString());
			} else if (x.isExpression()) {
				dataXML.append(x.toString());
			} else if (x.isFactor()) {
				String[] s = x.asFactor().asStrings();
				// A single level is written bare; several become one CDATA comma list, so levels
				// a, b, a give <![CDATA[a,b,a]]>.
				if(s.length == 1){
					dataXML.append(s[0]);
				} else {
					dataXML.append("<![CDATA[");
					for (int i =0; i < s.length; i++) {
						if(i > 0){
							dataXML.append(",");
						}
						dataXML.append(s[i]);
					}
					dataXML.append("]]>");
				}
			} else if (x.isInteger()) {
				int[] ns = x.asIntegers();
				// Integer vectors without exactly one element are wrapped in <payload>: {1,2,3}
				// gives <payload><![CDATA[1,2,3]]></payload>, and an empty vector gives
				// <payload><![CDATA[]]></payload>.
				if(ns.length == 1){
					dataXML.append(ns[0]);
				} else {
					dataXML.append("<payload><![CDATA[");
					for (int i =0; i < ns.length; i++) {
						if(i > 0){
							dataXML.append(",");
						}
						dataXML.append(ns[i]);
					}
					dataXML.append("]]></payload>");
				}
			} else if (x.isLanguage()) {
				dataXML.append(x.toString());
			} else if (x.isList() || x.isPairList()) {
				RList l = x.asList();
				if (l.isNamed()) {
					dataXML.append("<nameddata>");
				} else {
					dataXML.append("<listdata>");
				}
				
				int i = 0, n = l.size();
				while (i < n) {
					// Each named entry is wrapped in a tag built by xmlName. Entries with a null
					// key are written unwrapped, so unlike toJson they are kept.
					String name = l.keyAt(i);
					if (name != null) {
						dataXML.append("<" + xmlName(name) + ">");
					}
					dataXML.append(toXml(l.at(i)));
					if (name != null) {
						dataXML.append("</" + xmlName(name) + ">");
					}
					i++;
				}
				if (l.isNamed()) {
					dataXML.append("</nameddata>");
				} else {
					dataXML.append("</listdata>");
				}
			} else if (x.isLogical()) {
				byte[] b = x.asBytes();
				// Same byte mapping as toJson: -0x80 gives NA, 0 gives false and anything else
				// gives true.
				if(b.length == 1){
					dataXML.append((b[0] == -0x80)? "NA" : ((b[0]==0)? "false" : "true"));
				} else {
					dataXML.append("<values>");
					for (int i = 0; i < b.length; i++) {
						dataXML.append("<value>");
						dataXML.append((b[i] == -0x80)? "NA" : ((b[i]==0)? "false" : "true"));
						dataXML.append("</value>");
					}
					dataXML.append("</values>");
				}
			} else if (x.isNull()) {
				// null values produce no content
			} else if (x.isNumeric()) {
				// Doubles are appended with Java's double formatting, so 2.0 and 0.5 give
				// <![CDATA[2.0,0.5]]>.
				double[] d = x.asDoubles();
				if(d.length == 1){
					dataXML.append(d[0]);
				} else {
					dataXML.append("<![CDATA[");
					 for (int i = 0; i < d.length; i++) {
						 if(i > 0){
							 dataXML.append(",");
						 }
						 dataXML.append(d[i]);
					 }
					dataXML.append("]]>");
				}
			} else if (x.isRaw()) {
				dataXML.append(x.toString());
			} else if (x.isRecursive()) {
				RList l = x.asList();
				int i = 0, n = l.size();
				// A one-element recursive value is unwrapped to its single child's XML.
				if(n == 1){
					dataXML.append(toXml(l.at(i)));
				} else {
					dataXML.append("<values>");
					while (i < n) {
						dataXML.append("<value>");
						dataXML.append(toXml(l.at(i)));
						dataXML.append("</value>");
						i++;
					}
					dataXML.append("</values>");
				}
			} else if (x.isReference()) {
				REXPReference ref = (REXPReference) x;
				Object h = ref.getHandle();
				REngine eng = ref.getEngine();
				dataXML.append("<eng>" + eng + "</eng><handle>" +h + "</handle>");
			} else if (x.isString()) {
				String[] s = x.asStrings();
				// A lone string is appended as-is, outside CDATA; in longer vectors a null element
				// becomes empty CDATA.
				if(s.length == 1){
					dataXML.append(s[0]);
				} else {
					dataXML.append("<values>");
					for (int i =0; i < s.length; i++) {
						dataXML.append("<value><![CDATA[");
						dataXML.append((s[i] == null)? "" : s[i]);
						dataXML.append("]]></value>");
					}
					dataXML.append("</values>");
				}
			} else if (x.isSymbol()) {
				String s = x.asString();
				dataXML.append("<![CDATA[" + s + "]]>");
			} else if (x.isVector()) {
				dataXML.append("<![CDATA[" + x.length() + "]]>");
			} else {
				dataXML.append("");
			}
			// Closes the <cont> opened after the attributes, keeping the two halves paired.
			if (a != null) { // REXP has attributes
				dataXML.append("</cont>");
			}		
		} catch (Exception e1) {
		}
		return dataXML.toString();
	}

}
