/*
 * Stand-in for OpenMarkov's EvidenceCase, the findings entered on a network; the project's code
 * only holds one.
 */
package org.openmarkov.core.model.network;

public class EvidenceCase {
}
