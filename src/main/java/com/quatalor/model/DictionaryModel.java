package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Dictionary (locale resource) content: the entries of one locale.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DictionaryModel extends ConnectionSettings {

	public @JsonProperty("locale") String locale;

	public @JsonProperty("entries") List<LocaleEntry> entries = new ArrayList<LocaleEntry>();

	/** repository path the model was loaded from */
	@JsonIgnore
	public String recordPath;

	/** true when entries changed since loading */
	@JsonIgnore
	public boolean dirty = false;

	/**
	 * Adds ("A") or modifies ("M") the entry cols[1] with the value cols[2].
	 */
	public void applyEntry(String[] cols, LocaleFile file) {
		String key = cols[1];
		String value = cols[2];
		for (LocaleEntry entry : entries) {
			if (key.equals(entry.key)) {
				entry.value = value;
				dirty = true;
				return;
			}
		}
		LocaleEntry entry = new LocaleEntry();
		entry.key = key;
		entry.value = value;
		entries.add(entry);
		dirty = true;
	}

	/**
	 * Removes the entry of the key.
	 */
	public void removeEntry(String key) {
		if (entries.removeIf(entry -> key.equals(entry.key)))
			dirty = true;
	}
}
