/*
 * Copies a raw Variable2 record into view-side fields: name, title, visibility, kind, label text,
 * per-state StateInfo wrappers, key/value properties and table dimensions. Each nested part of the
 * record may be null, and a null part leaves its field at its default.
 */
package com.quatalor.network.view;

import com.quatalor.model.data.Variable2;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.openmarkov.core.model.network.Variable;

public class VariableInfo {

	public static final int KIND_DEFAULT = 0;
	public static final int KIND_FINITE_STATES = 1;

	public String name;
	public String title;

	public boolean visible;
	public int kind;

	private String label;

	private List<StateInfo> states;

	private Properties properties = new Properties();

	private int rows;
	private int columns;

	private Variable variable;

	public VariableInfo(Variable2 rawVar) {

		String s;

		this.name = rawVar.name;
		this.title = rawVar.title;

		this.visible = rawVar.visible;

		this.states = new ArrayList<StateInfo>();

		// A null type is treated as empty so equals cannot throw; any type other than
		// "finiteStates" leaves kind at KIND_DEFAULT (0).
		s = rawVar.type == null ? "" : rawVar.type;

		if (s.equals("finiteStates")) {
			this.kind = KIND_FINITE_STATES;
		}

		s = null;

		if (rawVar.label != null) {
			this.label = rawVar.label;
		}

		if (rawVar.states != null) {
			for (int i = 0; i < rawVar.states.size(); i++) {
				StateInfo si = new StateInfo(rawVar.states.get(i));
				states.add(si);
			}
		}

		if (rawVar.properties != null) {
			for (int i = 0; i < rawVar.properties.size(); i++) {
				String ss = null;
				String val = null;
				ss = rawVar.properties.get(i).name;
				val = rawVar.properties.get(i).value;
				// Properties rejects null keys and values, so an entry missing either makes the
				// constructor throw.
				this.properties.put(ss, val);
			}
		}

		if (rawVar.dimensions != null) {
			// Dimensions are cast to int; without dimensions, rows and columns stay 0.
			this.rows = (int) rawVar.dimensions.rows;
			this.columns = (int) rawVar.dimensions.columns;
		}
	}

	/**
	 * The info of a network variable: its name, its kind (finite states) and the variable itself.
	 */
	public VariableInfo(Variable variable) {
		this.name = variable.getName();
		this.kind = KIND_FINITE_STATES;
		this.variable = variable;
	}

	public Variable getVariable() {
		return variable;
	}

	public String getLabel() {
		return label;
	}

	public int getRows() {
		return rows;
	}

	public int getColumns() {
		return columns;
	}
}
