/*
 * Registers, through its EditModeInfo annotation, an edit mode named Edit.Mode.Chance whose node
 * type is always NodeType.CHANCE.
 */
package com.quatalor.editmode;

import com.quatalor.network.view.EditorContext;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;

/**
 * Chance Mode.
 */
@EditModeInfo(name = "Edit.Mode.Chance", icon = "chance.gif", tooltip = "chance.gif")
public class ChanceMode extends NodeEditMode {
    /**
     * This two-argument signature is what EditModeManager looks up reflectively.
     */
    public ChanceMode(EditorContext ec, ProbNet network) {
        super(ec, network, NodeType.CHANCE);
    }
}
