/*
 * Merges locale-specific report theme definitions from .ocnt files under basePath/locales into
 * every stored content model and records which files were applied. applyUpdates loads and sorts
 * the usable locale files and marks those already recorded under the OCNT key in igcserver. It
 * then merges the remaining files into each content named in igcmts through ThemeMerger and saves
 * the result with saveOptionChunks. LocaleFile parses and validates one file; ThemeMerger swaps
 * same-named Styles nodes into a content's themes.
 */
package com.quatalor.dbpatch;

import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.OSUtil;
import com.quatalor.utility.XmlDocument;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class ReportStyleUpdate extends PatchVersionControl {
	private static final Logger LOG12 = LoggerFactory.getLogger(ReportStyleUpdate.class);

	private String basePath = null;
	private List<LocaleFile> localeFiles = null;
	private Map<String, LocaleFile> localeFilesByName = null;
	private String locale = null;
	private List<String> contentNames;

	public ReportStyleUpdate(igcServer IGC, String basePath, String locale) {
		super(IGC);
		this.basePath = basePath;
		// The slash is appended only when missing, so "/opt/app" and "/opt/app/" both lead to
		// "/opt/app/locales".
		if (!this.basePath.endsWith("/")) {
			this.basePath += "/";
		}
		this.contentNames = new ArrayList<String>();
		this.locale = locale;
	}

	public void applyUpdates(Connection cexport, int dialect) throws GenericException {
		loadLocaleFiles();
		// When the locales directory is unreadable, localeFiles stays null and nothing is done, so
		// fixApplied stays unset.
		if (localeFiles != null && !localeFiles.isEmpty()) {
			LOG12.debug("update option content");
			// Files are merged in ascending order number, so a later file replaces a same-named
			// Styles node that an earlier file added.
			Collections.sort(localeFiles, new OrderComparator());
			String query = "SELECT mtu FROM igcmts";
			try (PreparedStatement stmt = cexport.prepareStatement(query)) {
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					String mtu = rs.getString("mtu");
					contentNames.add(mtu);
				}
				rs.close();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			query = "SELECT pname, content, mdate FROM igcserver WHERE pname=?";
			try (PreparedStatement stmt = cexport.prepareStatement(query)) {
				stmt.setString(1, "OCNT");
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					String name = rs.getString("content");
					// A file name already stored under OCNT was merged by an earlier run and is
					// skipped in the loop below.
					if (localeFilesByName.containsKey(name)) {
						localeFilesByName.get(name).setSelected(true);
					}
				}
				rs.close();
			} catch (SQLException e) {
				throw new GenericException(e);
			}
			boolean complete = true;
			query = "INSERT INTO igcserver(pname, content, mdate) values (?, ?, ?)";
			boolean first = true;
			for (int i = 0, n = contentNames.size(); i < n; i++) {
				String mtuName = contentNames.get(i);
				ThemeMerger model = findContent(cexport, mtuName);
				if (model.applicable) {
					complete = true;
					for (int j = 0; j < localeFiles.size(); j++) {
						if (localeFiles.get(j).isSelected()) {
							continue;
						}
						// A failed merge stops the remaining files for this content and blocks its
						// save, yet fixApplied is still set.
						if (!mergeLocale(cexport, model, localeFiles.get(j))) {
							complete = false;
							break;
						}
						// locale files are recorded only once, on the first applicable content
						if (first) {
							try (PreparedStatement stmt = cexport.prepareStatement(query)) {
								stmt.setString(1, "OCNT");
								stmt.setString(2, localeFiles.get(j).name);
								stmt.setLong(3, CommonUtil.currentMillis());
								stmt.executeUpdate();
							} catch (SQLException e) {
								throw new GenericException(e);
							}
						}
					}
					fixApplied = true;
					// Only a content whose merges all succeeded and that was modified is written
					// back, wrapped in an smsg root element.
					if (complete && model.changed) {
						saveOptionChunks(cexport, "<smsg>" + model.getContent() + "</smsg>", locale, mtuName);
					}
					// first is cleared after the first applicable content, so later contents get
					// the same files merged without more OCNT rows being inserted.
					first = false;
				}
			}
		}
	}

	private void loadLocaleFiles() throws GenericException {
		String localePath = basePath + "locales";
		File dir = new File(localePath);
		if (dir != null && dir.canRead()) {
			// The list and the map are rebuilt on each readable call; files that fail the name
			// check or the XML parse are left out of both.
			localeFiles = new ArrayList<LocaleFile>();
			localeFilesByName = new HashMap<String, LocaleFile>();
			for (File file : dir.listFiles()) {
				if (!file.isDirectory() && file.canRead() && file.getName().endsWith(".ocnt")) {
					LocaleFile lf = new LocaleFile(file, locale);
					if (lf.isUsable() && !localeFilesByName.containsKey(lf.getName())) {
						localeFiles.add(lf);
						localeFilesByName.put(lf.getName(), lf);
					}
				}
			}
		}
	}

	private boolean mergeLocale(Connection cexport, ThemeMerger model, LocaleFile localeFile) {
		return model.mergeStyles(localeFile);
	}

	private ThemeMerger findContent(Connection cexport, String name) throws GenericException {
		// the stored option of the content is the XML text ThemeMerger merges into
		return new ThemeMerger(loadOptionText(cexport, locale, name), locale);
	}

	public class OrderComparator implements Comparator<LocaleFile> {

		@Override
		public int compare(LocaleFile a, LocaleFile b) {
			return a.order - b.order;
		}
	}

	public class ThemeMerger {
		private XmlDocument config = null;
		public boolean changed = false;
		private String styleName = null;
		public boolean applicable = false;

		/**
		 * A content that fails to parse is marked not applicable and skipped by applyUpdates.
		 */
		public ThemeMerger(String content, String styleName) {
			config = new XmlDocument(content);
			if (config.parseError) {
				applicable = false;
			} else {
				applicable = true;
			}
			this.styleName = styleName;
		}

		public boolean mergeStyles(LocaleFile localeFile) {
			boolean success = false;
			// Only ReportStyle contents are merged; anything else returns false, which makes
			// applyUpdates treat the content as incomplete.
			if (styleName.equals("ReportStyle") && localeFile.isUsable()) {
				Node themesIgc = config.selectNode("/item/themes");
				Node themesLocale = localeFile.document.selectNode("/smsg/item/themes");
				if (themesIgc != null && themesLocale != null) {
					List list = XmlDocument.findChildren(themesIgc, "Styles");
					Map themes = new HashMap<String, Node>();
					for (int i = 0, n = list.size(); i < n; i++) {
						themes.put(XmlDocument.getAttribute((Node) list.get(i), "name"), list.get(i));
					}
					list = XmlDocument.findChildren(themesLocale, "Styles");
					for (int i = 0, n = list.size(); i < n; i++) {
						String name = XmlDocument.getAttribute((Node) list.get(i), "name");
						if (themes.containsKey(name)) {
							// Example: the content holds Styles a and base_theme and the file
							// holds base_theme; the old base_theme is removed, the file's copy is
							// appended and then moved to index 0.
							XmlDocument.removeNode((Node) themes.get(name));
						}
						Node node = XmlDocument.appendNode(themesIgc, (Node) list.get(i));
						if (name.equals("base_theme")) {
							XmlDocument.moveToIndex(node, 0);
						}
					}
					success = true;
					changed = true;
				}
			}
			return success;
		}

		public String getContent() {
			return XmlDocument.toXmlString(config.document);
		}
	}

	public class LocaleFile {
		private File file;
		public String name;
		private boolean valid = false;
		private int order = -1;
		private boolean selected = false;
		private String locale = null;
		public XmlDocument document = null;

		public LocaleFile(File file, String locale) throws GenericException {
			this.file = file;
			this.locale = locale;
			parseName();
		}

		// file names are expected as <locale>_<order>.ocnt
		private void parseName() throws GenericException {
			String pname = this.file.getName();
			// Example with locale "EN": "en_3.ocnt" gives name "en_3" and parts ["en", "3"], so it
			// is valid with order 3. "fr_1.ocnt" and "en_1_a.ocnt" never become valid, and their
			// XML is never read.
			pname = pname.substring(0, pname.lastIndexOf("."));
			name = pname;
			String[] pnames = pname.split("_");
			String loc = locale.toLowerCase();
			if (pnames.length == 2 && pnames[0].equals(loc)) {
				valid = true;
				order = CommonUtil.parseIntOrMinusOne(pnames[1]);
				loadDocument();
			}
		}

		public void loadDocument() throws GenericException {
			String content = OSUtil.readFile(getFile());
			document = new XmlDocument(content);
			// A parse error clears valid, so isUsable rejects the file and loadLocaleFiles drops
			// it.
			if (document.parseError) {
				valid = false;
			}
		}

		public boolean isUsable() {
			return valid && order > -1;
		}

		public String getName() {
			return name;
		}

		public File getFile() {
			return file;
		}

		public void setSelected(boolean value) {
			selected = value;
		}

		public boolean isSelected() {
			return selected;
		}
	}

}
