/*
 * Registers, through its EditModeInfo annotation, an edit mode named Edit.Mode.Decision whose node
 * type is always NodeType.DECISION.
 */
package com.quatalor.editmode;

import com.quatalor.network.view.EditorContext;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;

/**
 * Decision Mode.
 */
@EditModeInfo(name = "Edit.Mode.Decision", icon = "decision.gif", tooltip = "decision.gif")
public class DecisionMode extends NodeEditMode {
    /**
     * EditModeManager finds this constructor reflectively by its exact (EditorContext, ProbNet)
     * signature.
     */
    public DecisionMode(EditorContext ec, ProbNet network) {
        super(ec, network, NodeType.DECISION);
    }
}
