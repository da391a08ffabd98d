/*
 * Holds only the name copied from a raw State2 record.
 */
package com.quatalor.network.view;

import com.quatalor.model.data.State2;

public class StateInfo {

	public String name;

	public StateInfo(State2 rawState) {

		this.name = rawState.name;
	}

}
