/*
 * Checks that an EditModeManager built over an empty ProbNet offers four named modes, and that the
 * node modes it creates carry the node type later used when adding variables to that same network.
 * Unknown names yield null, and no selection mode is set right after construction.
 */
package com.quatalor.editmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quatalor.network.view.EditorContext;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.Variable;

/** The edit modes are found as plugins, made by name and applied to the network they were made for. */
class EditModeManagerTest {

	/**
	 * Creates the named mode only to read its node type, then adds a two-state variable of that
	 * type. A link mode fails the cast, and an unknown name gives null, so getNodeType throws
	 * NullPointerException.
	 */
	private static Node place(EditModeManager manager, ProbNet network, String mode, String name) {
		NodeType nodeType = ((NodeEditMode) manager.createMode(mode)).getNodeType();
		return network.addNode(new Variable(name, Arrays.asList("a", "b")), nodeType);
	}

	@Test
	void createsEachModeByName() {
		ProbNet network = new ProbNet();
		EditModeManager manager = new EditModeManager(new EditorContext(), network);
		// The set comparison ignores the order in which getModes lists the modes, but any extra or
		// missing mode fails.
		assertEquals(Set.of("Edit.Mode.Chance", "Edit.Mode.Decision", "Edit.Mode.Utility", "Edit.Mode.Link"),
				manager.getModes().stream().map(EditModeInfo::name).collect(Collectors.toSet()));

		Node weather = place(manager, network, "Edit.Mode.Chance", "Weather");
		Node umbrella = place(manager, network, "Edit.Mode.Decision", "Umbrella");
		Node comfort = place(manager, network, "Edit.Mode.Utility", "Comfort");
		assertEquals(NodeType.DECISION, umbrella.getNodeType());
		assertEquals(NodeType.UTILITY, comfort.getNodeType());
		assertTrue(manager.createMode("Edit.Mode.Link") instanceof LinkMode);
		assertEquals(NodeType.CHANCE, weather.getNodeType());

		// An unrecognised name gives null rather than an exception.
		assertNull(manager.createMode("Edit.Mode.Unknown"));
		assertNull(manager.getSelectionMode());
	}
}
