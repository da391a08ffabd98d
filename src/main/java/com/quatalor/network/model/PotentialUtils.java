/*
 * Replaces a node's potential list when the variable count of its first potential no longer
 * matches the node's parents. The new list holds one freshly filled table over the node's variable
 * and its current parents. Both builders take the first variable of the first potential as the
 * main variable. They multiply its state count by every parent's to size the table, then fill
 * every cell with one value. The other helpers derive table sizes from the first potential or
 * check that a list has a first element.
 */
package com.quatalor.network.model;

import java.util.ArrayList;
import java.util.List;

import org.openmarkov.core.exception.NullListPotentialsException;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.potential.Potential;
import org.openmarkov.core.model.network.potential.PotentialRole;
import org.openmarkov.core.model.network.potential.TablePotential;

/**
 * This class contains utility methods to manage {@link Potential} lists.
 */
public class PotentialUtils {

    /**
     * Adjust the potential so that its variables match the parent nodes of
     * the destination node.
     *
     * @param potentials  The potential list.
     * @param destination node where the potential is added,
     *                    used to determine the parent nodes to create it with.
     * @return List<Potential> the adjusted potential list
     */
    public static List<Potential> adjustPotentials(List<Potential> potentials, Node destination) {

        List<Potential> result = potentials;
        // A null list or a null first entry is returned unchanged; an empty list throws
        // IndexOutOfBoundsException from get(0).
        if (result == null || result.get(0) == null) {return result;}
        List<Variable> variables = potentials.get(0).getVariables();
        List<Node> parentNodes = destination.getParents();
        // The first variable is the node's own, so variables.size() - 1 counts parents. For
        // example, 3 variables and 1 parent build a uniform table, 2 variables and 3 parents take
        // the zero-utility path, and equal counts keep the list as it is.
        if (variables.size() - 1 > parentNodes.size()) {
            result = createUniformPotential(potentials, destination);
        } else if (variables.size() - 1 < parentNodes.size()) {
            result = createUniformPotentialZeroUtility(potentials, destination);
        }
        return result;
    }

    /**
     * Generate a uniform potential over the node's parents, or a zero
     * potential when the node is a utility node.
     *
     * @param nodePotentials
     * @param newParent
     *
     * @return List<Potential>
     */

    private static List<Potential> createUniformPotentialZeroUtility(List<Potential> nodePotentials,
                                                                     Node newParent) {

        List<Potential> auxPotentials = new ArrayList<Potential>();
        List<Variable> potentialVariables = new ArrayList<Variable>();
        Variable mainVariable = nodePotentials.get(0).getVariable(0);
        potentialVariables.add(mainVariable);
        int numStates = mainVariable.getNumStates();
        // The value is 1/numStates, taken before the parents multiply numStates, so each cell
        // holds one main state's share, e.g. 0.25 for 4 states.
        double prob = 1.0 / new Double(numStates);
        // Utility nodes get 0.0 in every cell.
        if (newParent.getNodeType() == NodeType.UTILITY) {
            prob = 0.0;
        }
        for (Node parent : newParent.getParents()) {
            potentialVariables.add(parent.getVariable());
            // The table size is the product of all state counts: a 3-state variable with parents
            // of 2 and 4 states gives 24 cells.
            numStates *= parent.getVariable().getNumStates();
        }
        double[] table = new double[numStates];
        for (int i = 0; i < numStates; i++)
            table[i] = prob;

        Potential probPotential;
        probPotential = new TablePotential(potentialVariables, PotentialRole.CONDITIONAL_PROBABILITY, table);
        auxPotentials.add(probPotential);
        return auxPotentials;

    }

    /**
     * Generate a uniform potential over the node's parents
     *
     * @param nodePotentials
     * @param newParent
     *
     * @return List<Potential>
     */
    private static List<Potential> createUniformPotential(List<Potential> nodePotentials,
                                                          Node newParent) {

        List<Potential> auxPotentials = new ArrayList<Potential>();
        List<Variable> potentialVariables = new ArrayList<Variable>();
        Variable mainVariable = nodePotentials.get(0).getVariable(0);
        potentialVariables.add(mainVariable);
        int numStates = mainVariable.getNumStates();
        // Unlike the zero-utility builder, this one also gives utility nodes 1/numStates.
        double prob = 1.0 / new Double(numStates);
        for (Node parent : newParent.getParents()) {
            potentialVariables.add(parent.getVariable());
            numStates *= parent.getVariable().getNumStates();
        }
        double[] table = new double[numStates];
        for (int i = 0; i < numStates; i++)
            table[i] = prob;
        Potential probPotential;
        probPotential = new TablePotential(potentialVariables, PotentialRole.CONDITIONAL_PROBABILITY, table);
        auxPotentials.add(probPotential);

        return auxPotentials;
    }

    /**
     * For utility nodes every variable of the first potential counts as a parent; otherwise the
     * first is the node's own and is excluded. A null list gives 0.
     */
    public static int getNumParentVariables(List<Potential> potentials, Node destination) {

        int result = 0;
        if (potentials != null) {
            if (destination.getNodeType() == NodeType.UTILITY) {
                result = potentials.get(0).getNumVariables();
            } else {
                result = potentials.get(0).getNumVariables() - 1;
            }
        }
        return result;
    }


    /**
     * The count has one row per parent, plus one utility row or one row per state of the node's
     * variable. For example, 2 parents and 3 states give 5 rows.
     */
    public static int getNumTableRows(List<Potential> potentials, Node destination) {

        int result = 0;
        if (potentials != null) {
            result = potentials.get(0).getNumVariables() - 1;
            if (destination.getNodeType() == NodeType.UTILITY) {
                result++;
            } else {
                result += destination.getVariable().getStates().length;
            }

        }
        return result;

    }

    public static void checkNotEmpty(List<Potential> potentials) throws NullListPotentialsException {

        if (potentials == null) {
            throw new NullListPotentialsException("");
        }
        // An empty list makes get(0) throw, and that is turned into the same exception a null list
        // gets.
        try {
            potentials.get(0);
        } catch (IndexOutOfBoundsException e) {
            throw new NullListPotentialsException("");
        }

    }

}
