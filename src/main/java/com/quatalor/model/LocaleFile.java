/*
 * One locale change file (.rcs) of the locales/ folder, as DbPatchExtraA applies it. The file name
 * is <resource>_<revision>.rcs, e.g. en_US_0501.rcs: the part before the last underscore names the
 * dictionary resource (/SYS_Config/locale/en_US), and the name without its extension is the key
 * that the LOCALE row of igcserver records once the file is applied. A name without an underscore,
 * with an empty resource or revision part, or with a further dot is not valid and is left out (the
 * contents of all igcserver rows are read as version numbers by PatchVersionControl.checkVersion,
 * where a key like "en_US_5.0" would not parse).
 */
package com.quatalor.model;

import java.io.File;

public class LocaleFile {

	private File file;

	/** the file name, by which the files are sorted */
	public String fileName;

	/** the key of the file, stored as content of its LOCALE row in igcserver */
	public String content;

	private String resourceName = null;
	private boolean valid = false;
	private boolean stored = false;

	public LocaleFile(File file) {
		this.file = file;
		this.fileName = file.getName();
		String name = fileName.endsWith(".rcs") ? fileName.substring(0, fileName.length() - 4) : fileName;
		this.content = name;
		int pos = name.lastIndexOf("_");
		if (pos > 0 && pos < name.length() - 1 && name.indexOf('.') < 0) {
			resourceName = name.substring(0, pos);
			valid = true;
		}
	}

	public boolean isValid() {
		return valid;
	}

	public String getKey() {
		return content;
	}

	public String getPath() {
		return file.getPath();
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}

	public boolean isStored() {
		return stored;
	}
}
