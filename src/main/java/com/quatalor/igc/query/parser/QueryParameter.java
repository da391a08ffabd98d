/*
 * Holds one query parameter read from an XML element: its name and datatype attributes plus the
 * text of each code child under a values element. It renders those values as SQL literal text
 * escaped for a dialect, quoting them unless the datatype is numeric or sql.
 */
package com.quatalor.igc.query.parser;

import com.quatalor.model.ColumnInfo2;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.NodeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Node;

public class QueryParameter {
	public String name;
	public String dataType;
	public List<String> values = new ArrayList<String>();
	public String description;
	public ColumnInfo2 valueSet;
	public String label;

	public QueryParameter(Node xmlNode) {
		if (xmlNode != null) {
			Properties props = NodeUtil.getAttributes(xmlNode);
			setName(props.getProperty("name"));
			dataType = props.getProperty("datatype");

			// values
			Node vns = NodeUtil.findChild(xmlNode, "values");
			// Without a values child the list stays empty.
			if (vns != null) {
				List<Node> values = NodeUtil.childNodes(vns);
				int sz = values.size();
				for (int i = 0; i < sz; i++) {
					Node vn = values.get(i);
					String s = NodeUtil.textContent(NodeUtil.findChild(vn, "code"));
					this.values.add(s);
				}
			}
		}
	}
	
	public void setName(String n) {
		name = n;
	}

	public String getName() {
		return name;
	}

	public boolean isNumeric() {
		if (dataType != null && (dataType.equals("numeric") || dataType.equals("sql"))) {	// data is numeric
			return true;
		}
		return false;
	}

	public List<String> getValues(boolean quoteAll, int dialect) {
		List<String> ret = new ArrayList<String>();
		int sz = values.size();
		for (int i = 0; i < sz; i++) {
			String t = values.get(i);
			// Null and empty entries are dropped, so indexes in getValue count only the kept
			// values.
			if (t != null && !t.isEmpty()) {
				String s = CommonUtil.escapeForDialect(dialect, t);
				if (!isNumeric() && quoteAll) {
					s = "'" + s + "'";
				}
				ret.add(s);
			}
		}
		return ret;
	}

	public String getValue(boolean oneQuoted, int index, int dialect) {
		List<String> del = getValues(oneQuoted, dialect);
		String s = "";
		// An index out of range, or -1, joins all values with commas. For example, values a and b
		// with quoting and a non-numeric type give 'a','b' when escaping leaves them unchanged.
		if (index > -1 && del.size() > index) {
			s = del.get(index);
		}
		else {
			int sz = del.size();
			for (int i = 0; i < sz; i++) {
				if (i == 0) {
					s = del.get(i);
				}
				else {
					s = s + "," + del.get(i);
				}
			}
		}
		// With quoting, having no usable value gives an empty quoted literal instead of an empty
		// string.
		if (s.isEmpty() && oneQuoted) {
			s = "''";
		}
		return s;
	}
}
