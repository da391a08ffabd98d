/*
 * Stand-in for OpenMarkov's PotentialRole: what a potential's values mean.
 */
package org.openmarkov.core.model.network.potential;

public enum PotentialRole {
	CONDITIONAL_PROBABILITY
}
