/*
 * Stand-in for OpenMarkov's K2 metric: the logarithm of the Cooper-Herskovits score,
 * sum over parent configurations j of log((r-1)! / (N_j + r - 1)!) + sum over states k of log(N_jk!).
 */
package org.openmarkov.learning.algorithm.scoreAndSearch.metric;

import java.util.List;

import org.apache.commons.math3.special.Gamma;
import org.openmarkov.core.io.database.CaseDatabase;

public class K2Metric extends Metric {

	@Override
	public double score(CaseDatabase database, int variable, List<Integer> parents) {
		double score = 0;
		for (int[] configuration : counts(database, variable, parents)) {
			int total = 0;
			for (int count : configuration) {
				score += Gamma.logGamma(count + 1);
				total += count;
			}
			score += Gamma.logGamma(configuration.length) - Gamma.logGamma(total + configuration.length);
		}
		return score;
	}
}
