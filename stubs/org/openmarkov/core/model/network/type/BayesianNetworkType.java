/*
 * Stand-in for OpenMarkov's BayesianNetworkType: the one instance that marks a network as a
 * Bayesian network (ProbNet.setNetworkType checks its constraint).
 */
package org.openmarkov.core.model.network.type;

public final class BayesianNetworkType {
	private static final BayesianNetworkType INSTANCE = new BayesianNetworkType();

	private BayesianNetworkType() {
	}

	public static BayesianNetworkType getUniqueInstance() {
		return INSTANCE;
	}

	@Override
	public String toString() {
		return "BayesianNetwork";
	}
}
