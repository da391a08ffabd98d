/*
 * Checks that linking a parent to a chance node lets PotentialUtils.adjustPotentials rebuild the
 * node's potential, and that the node's property table and state views show the result. The Wet
 * node starts with a table over itself alone, gains Rain as a parent, and is then read through
 * NodeProperties, StateTableNode and StateList.
 */
package com.quatalor.network.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quatalor.model.data.TableData;
import com.quatalor.model.data.VisualNode;
import com.quatalor.model.data.VisualState;
import com.quatalor.network.model.NodeProperties;
import com.quatalor.network.model.PotentialUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openmarkov.core.exception.NullListPotentialsException;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.potential.Potential;
import org.openmarkov.core.model.network.potential.PotentialRole;
import org.openmarkov.core.model.network.potential.TablePotential;

/** A node's potential follows a new parent, and its table and state lists show it. */
class NodeStateTableTest {

	@Test
	void potentialTableAndStatesOfANode() throws Exception {
		ProbNet network = new ProbNet();
		Node rain = network.addNode(new Variable("Rain", Arrays.asList("yes", "no")), NodeType.CHANCE);
		Node wet = network.addNode(new Variable("Wet", Arrays.asList("yes", "no")), NodeType.CHANCE);
		List<Potential> potentials = new ArrayList<>();
		// The starting potential covers only Wet, with 0.3 and 0.7 for its two states.
		potentials.add(new TablePotential(List.of(wet.getVariable()), PotentialRole.CONDITIONAL_PROBABILITY,
				new double[] { 0.3, 0.7 }));
		// The link must exist before adjustPotentials runs, because that call is given the node
		// and so sees the new parent.
		network.addLink(rain, wet);
		wet.setPotentials(PotentialUtils.adjustPotentials(potentials, wet));
		assertEquals(3, PotentialUtils.getNumTableRows(wet.getPotentials(), wet));

		TableData table = new NodeProperties(wet).getTable().toTableData();
		// The table has four rows, with the probability at column 2 after the two state columns.
		// Row 1 holds 0.5, so the adjusted potential does not carry over the former 0.3 or 0.7 in
		// that cell.
		assertEquals(4, table.rowCount);
		assertEquals(2, table.outputIndex);
		assertEquals(List.of("no", "yes", 0.5), table.rows.get(1));
		// An empty potential list is rejected with NullListPotentialsException instead of being
		// passed on.
		assertThrows(NullListPotentialsException.class, () -> PotentialUtils.checkNotEmpty(new ArrayList<>()));

		StateTableNode view = new StateTableNode(wet, new EditorContext().getToolBox());
		// refresh fills the view's stateList, and a state named "no EU" is then found in it.
		view.refresh();
		assertNotNull(view.stateList.findState("no EU"));
		// A StateList built on the view finds no state the variable lacks. It copies the states
		// into the VisualNode in the variable's order, yes then no.
		StateList states = new StateList(view);
		assertNull(states.findState("maybe"));
		VisualNode visualNode = new VisualNode();
		states.fillVisualStates(visualNode);
		assertEquals(List.of("yes", "no"), visualNode.visualStates.stream().map((VisualState s) -> s.name).collect(Collectors.toList()));
	}
}
