package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's config/quatalor.properties (read by OSUtil.readProperties). The file is made
 * of "key=value" lines grouped under section headers:
 *
 * <pre>
 * # comment
 * [META_DATABASE]
 * databasetype=...
 * [APPLICATION]
 * [[service]]
 * environment=development
 * [SINGLESIGNON]
 * [[provider]]
 * enabled=true
 * [[[authentication]]]
 * ...
 * </pre>
 *
 * A header of n brackets opens a sub section of the last header of n-1 brackets. Lines starting
 * with "#" or "!" and blank lines are comments; "key=value" lines before the first header are the
 * file's parameters. Keys and values are trimmed.
 */
public class ApplProperties {

	private static final Logger LOG = LoggerFactory.getLogger(ApplProperties.class);

	private static final String FILE_NAME = "quatalor.properties";

	private final List<ApplProperty> parameters = new ArrayList<ApplProperty>();
	private final List<ApplPropertyGroup> groups = new ArrayList<ApplPropertyGroup>();
	private String trailingComment;

	ApplProperties(BufferedReader reader) throws IOException, GenericException {
		List<ApplPropertyGroup> open = new ArrayList<ApplPropertyGroup>();
		StringBuilder comment = null;
		String line;
		int lineNo = 0;
		while ((line = reader.readLine()) != null) {
			lineNo++;
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#") || text.startsWith("!")) {
				if (comment == null)
					comment = new StringBuilder();
				else
					comment.append('\n');
				comment.append(line);
				continue;
			}
			String commentText = comment == null ? null : comment.toString();
			comment = null;
			if (text.startsWith("[")) {
				int level = 0;
				while (level < text.length() && text.charAt(level) == '[')
					level++;
				int end = text.length();
				while (end > level && text.charAt(end - 1) == ']')
					end--;
				if (text.length() - end != level || end == level)
					throw new GenericException("bad section header at line " + lineNo + ": " + text);
				ApplPropertyGroup group = new ApplPropertyGroup(text.substring(level, end).trim(), level, commentText);
				if (level == 1) {
					groups.add(group);
				} else {
					if (open.size() < level - 1)
						throw new GenericException("section " + text + " at line " + lineNo + " has no parent section");
					open.get(level - 2).getSubProperties().add(group);
				}
				while (open.size() >= level)
					open.remove(open.size() - 1);
				open.add(group);
				continue;
			}
			int eq = text.indexOf('=');
			String key = eq < 0 ? text : text.substring(0, eq).trim();
			String value = eq < 0 ? "" : text.substring(eq + 1).trim();
			ApplProperty p = new ApplProperty(key, value, commentText);
			if (open.isEmpty())
				parameters.add(p);
			else
				open.get(open.size() - 1).getProperties().add(p);
		}
		trailingComment = comment == null ? null : comment.toString();
	}

	/** The top level section of that name (any case), or null. */
	public ApplPropertyGroup getPropertyGroup(String name) {
		for (ApplPropertyGroup g : groups) {
			if (g.groupname.equalsIgnoreCase(name))
				return g;
		}
		return null;
	}

	/** The "key=value" lines standing before the first section. */
	public List<ApplProperty> getParameters() {
		return parameters;
	}

	/**
	 * Writes the properties to quatalor.properties in the folder path (or to path itself when it
	 * names a .properties file). bClean writes only the sections and keys; otherwise the comment
	 * lines read with the file are written back above the lines they stood above.
	 */
	public void updateConfig(String path, boolean bClean) throws GenericException {
		File target = new File(path);
		if (!path.endsWith(".properties"))
			target = new File(target, FILE_NAME);
		StringBuilder sb = new StringBuilder();
		for (ApplProperty p : parameters)
			writeProperty(sb, p, bClean);
		for (ApplPropertyGroup g : groups)
			writeGroup(sb, g, bClean);
		if (!bClean && trailingComment != null)
			sb.append(trailingComment).append('\n');
		try {
			FileUtils.writeStringToFile(target, sb.toString(), StandardCharsets.UTF_8);
			LOG.info("configuration written to {}", target.getPath());
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	private static void writeProperty(StringBuilder sb, ApplProperty p, boolean bClean) {
		if (!bClean && p.comment != null)
			sb.append(p.comment).append('\n');
		sb.append(p.name).append('=').append(p.value == null ? "" : p.value).append('\n');
	}

	private static void writeGroup(StringBuilder sb, ApplPropertyGroup g, boolean bClean) {
		if (bClean)
			sb.append('\n');
		else if (g.comment != null)
			sb.append(g.comment).append('\n');
		String open = "[".repeat(g.level);
		String close = "]".repeat(g.level);
		sb.append(open).append(g.groupname).append(close).append('\n');
		for (ApplProperty p : g.getProperties())
			writeProperty(sb, p, bClean);
		for (ApplPropertyGroup sub : g.getSubProperties())
			writeGroup(sb, sub, bClean);
	}
}
