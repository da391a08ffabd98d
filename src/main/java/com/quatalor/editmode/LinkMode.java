/*
 * Registers an edit mode named Edit.Mode.Link that, unlike the node modes, holds no node type,
 * only the shared context and network.
 */
package com.quatalor.editmode;

import com.quatalor.network.view.EditorContext;
import org.openmarkov.core.model.network.ProbNet;

/**
 * Link Mode. 
 */
@EditModeInfo(name = "Edit.Mode.Link", icon = "link.gif", tooltip = "link.gif")
public class LinkMode extends BaseEditMode {

    public LinkMode(EditorContext ec, ProbNet network) {
        super(ec, network);
    }
    
}
