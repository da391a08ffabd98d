/*
 * Keeps a node's variable states as StateEntry objects keyed by their position in the variable's
 * state array. The map is built once on construction, and built again with a column on each reset
 * or rebuild. Lookups by name and the copy into a VisualNode walk keys 0 to size minus one, so
 * they rely on the map holding exactly those keys.
 */
package com.quatalor.network.view;

import com.quatalor.model.data.VisualNode;

import java.util.ArrayList;
import java.util.HashMap;

import org.openmarkov.core.model.network.State;

public class StateList extends BaseList {

	public HashMap<Integer, StateEntry> statesByIndex = null;

	public StateList(NodeView node) {
		// The node must be set before initStates, because initStates reads the variable through
		// it.
		this.node = node;
		statesByIndex = new HashMap<Integer, StateEntry>();
		initStates();
	}

	protected void initStates() {
		org.openmarkov.core.model.network.State[] netstates =
				node.getVariableInfo().getVariable().getStates();
		for (int i = 0; i < netstates.length; i++) {
			StateEntry stateEntry = new StateEntry(node, i, netstates[i].getName());
			statesByIndex.put(i, stateEntry);
		}
	}

	private void buildStates(int column) {

		org.openmarkov.core.model.network.State[] netstates =
				node.getVariableInfo().getVariable().getStates();


		for (int i = 0; i < netstates.length; i++) {

			StateEntry stateEntry =
					new StateEntry(node, i, netstates[i].getName(), column);
			statesByIndex.put(i, stateEntry);

		}

	}

	@Override
	public void reset(int column) {
		// Clearing first drops entries whose index is past a smaller new state count.
		statesByIndex.clear();
		buildStates(column);
	}

	public void rebuild(int column) {
		statesByIndex.clear();
		buildStates(column);
	}

	public StateEntry getState(Integer stateIndex) {
		return this.statesByIndex.get(stateIndex);
	}

	public StateEntry findState(String name) {
		StateEntry stateEntry = null;
		for (int i = 0; i < statesByIndex.size(); i++) {
			// Later matches overwrite earlier ones, so with duplicate names the highest index
			// wins; the result is null when no name matches.
			if (statesByIndex.get(i).getName().equals(name)) {
				stateEntry = statesByIndex.get(i);
			}
		}

		return stateEntry;
	}

	@Override
	public int getSize() {
		return statesByIndex.size();
	}

	@Override
	public void fillVisualStates(VisualNode visualNode) {
		visualNode.visualStates = new ArrayList<>();
		for (int i = 0; i < statesByIndex.size(); i++) {
			visualNode.visualStates.add(statesByIndex.get(i).toState());
		}
	}
}
