/*
 * Receives what a LearningTask learned: the network, written as a ProbNet2 document (its variables
 * with their states and positions, its links and its potentials), and the result of the task.
 */
package com.quatalor.analytics.bayes.learning;

import com.quatalor.model.data.Coordinates;
import com.quatalor.model.data.LearningResult;
import com.quatalor.model.data.Link2;
import com.quatalor.model.data.Potential2;
import com.quatalor.model.data.ProbNet2;
import com.quatalor.model.data.Variable2;

import java.util.ArrayList;
import java.util.Arrays;

import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.State;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.potential.Potential;
import org.openmarkov.core.model.network.potential.TablePotential;

/**
 * Converts a learned OpenMarkov network into a ProbNet2 document and keeps it, with the task's
 * result, in public fields that callers read afterwards. writeNetwork visits each node once and
 * adds a variable with its states and coordinates, one directed link per parent, and one
 * Potential2 per potential. Only table potentials get their values copied. Variable ids are filled
 * in once every node has been added.
 */
public class LearningWriter {
	public ProbNet2 network;
	public LearningResult result;

	public void writeNetwork(ProbNet learnedNet) {
		ProbNet2 doc = new ProbNet2();
		doc.type = learnedNet.getNetworkType() != null ? learnedNet.getNetworkType().toString() : null;
		doc.label = learnedNet.getName();
		for (Node node : learnedNet.getNodes()) {
			Variable2 variable = variable(node.getName());
			variable.type = "finiteStates";
			// The role is the node type's enum name in lower case; for example, CHANCE becomes
			// "chance".
			variable.role = node.getNodeType().name().toLowerCase();
			for (State state : node.getVariable().getStates()) {
				variable.addState(state.getName());
			}
			variable.coordinates = new Coordinates();
			variable.coordinates.x = node.getCoordinateX();
			variable.coordinates.y = node.getCoordinateY();
			doc.variables.add(variable);
			for (Node parent : node.getParents()) {
				Link2 link = new Link2();
				link.directed = true;
				// The link ends are new Variable2 objects that hold only a name, not the objects
				// added to doc.variables; the parent comes first, then the child.
				link.variables = Arrays.asList(variable(parent.getName()), variable(node.getName()));
				doc.links.add(link);
			}
			for (Potential potential : node.getPotentials()) {
				Potential2 potential2 = new Potential2();
				potential2.type = potential.getClass().getSimpleName();
				potential2.role = potential.getPotentialRole().name();
				potential2.variables = new ArrayList<String>();
				for (Variable potentialVariable : potential.getVariables()) {
					potential2.variables.add(potentialVariable.getName());
				}
				if (potential instanceof TablePotential) {
					// Potentials of any other kind keep whatever values a new Potential2 starts
					// with.
					potential2.values = ((TablePotential) potential).getValues();
				}
				doc.potentials.add(potential2);
			}
		}
		// Runs after the loop, when doc.variables holds every node.
		doc.fillVariableIds();
		// The field is replaced only after the whole conversion succeeds, so an exception above
		// leaves the previous document in place.
		network = doc;
	}

	public void writeResult(LearningResult result) {
		this.result = result;
	}

	private static Variable2 variable(String name) {
		Variable2 variable = new Variable2();
		variable.name = name;
		return variable;
	}
}
