/*
 * Stand-in for OpenMarkov's ModelNetUse: how learning uses a model network.
 */
package org.openmarkov.learning.core.util;

/**
 * Stores only two of the six flags it is given, unlike OpenMarkov's ModelNetUse, which also keeps
 * the start, addition, removal and inversion flags.
 */
public class ModelNetUse {
	private final boolean useModelNet;
	private final boolean useNodePositions;

	public ModelNetUse(boolean useModelNet, boolean startFromModelNet, boolean allowLinkAddition,
			boolean allowLinkRemoval, boolean allowLinkInversion, boolean useNodePositions) {
		this.useModelNet = useModelNet;
		this.useNodePositions = useNodePositions;
	}

	public boolean isUseModelNet() {
		return useModelNet;
	}

	public boolean isUseNodePositions() {
		return useNodePositions;
	}
}
