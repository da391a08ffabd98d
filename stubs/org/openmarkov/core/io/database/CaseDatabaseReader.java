/*
 * Stand-in for OpenMarkov's CaseDatabaseReader: reads delimited text whose first line names the
 * variables and each further line is a case. The states of a variable are its distinct values in
 * the order they first appear.
 */
package org.openmarkov.core.io.database;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.openmarkov.core.model.network.Variable;

public class CaseDatabaseReader {
	private final String separator;

	public CaseDatabaseReader(String separator) {
		this.separator = separator;
	}

	public CaseDatabase load(String path) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				rows.add(line.split(Pattern.quote(separator), -1));
			}
		}
		if (rows.isEmpty()) {
			throw new IOException("No variables in " + path);
		}
		String[] names = rows.get(0);
		List<List<String>> states = new ArrayList<List<String>>();
		for (int v = 0; v < names.length; v++) {
			states.add(new ArrayList<String>());
		}
		int[][] cases = new int[rows.size() - 1][names.length];
		for (int c = 0; c < cases.length; c++) {
			String[] row = rows.get(c + 1);
			if (row.length != names.length) {
				throw new IOException("Case " + (c + 1) + " has " + row.length + " values for " + names.length + " variables");
			}
			for (int v = 0; v < names.length; v++) {
				String value = row[v].trim();
				if (!states.get(v).contains(value)) {
					states.get(v).add(value);
				}
				cases[c][v] = states.get(v).indexOf(value);
			}
		}
		List<Variable> variables = new ArrayList<Variable>();
		for (int v = 0; v < names.length; v++) {
			variables.add(new Variable(names[v].trim(), states.get(v)));
		}
		return new CaseDatabase(variables, cases);
	}
}
