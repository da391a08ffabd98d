/*
 * Registers, through its EditModeInfo annotation, an edit mode named Edit.Mode.Utility whose node
 * type is always NodeType.UTILITY.
 */
package com.quatalor.editmode;

import com.quatalor.network.view.EditorContext;
import org.openmarkov.core.model.network.NodeType;
import org.openmarkov.core.model.network.ProbNet;

/**
 * Utility Mode.
 */
@EditModeInfo(name = "Edit.Mode.Utility", icon = "utility.gif", tooltip = "utility.gif")
public class UtilityMode extends NodeEditMode {
    /**
     * This two-argument signature is what EditModeManager looks up reflectively.
     */
    public UtilityMode(EditorContext ec, ProbNet network) {
        super(ec, network, NodeType.UTILITY);
    }
}
