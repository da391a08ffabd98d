/*
 * Common root of every edit mode, holding the editor context, that context's toolbox and the
 * network the mode acts on.
 */
package com.quatalor.editmode;

import com.quatalor.network.view.EditorContext;
import com.quatalor.network.view.ToolBox;
import org.openmarkov.core.model.network.ProbNet;

public abstract  class BaseEditMode {
    protected EditorContext context;
    protected ToolBox toolbox;
    protected ProbNet network;
    
    public BaseEditMode (EditorContext ec, ProbNet network) {
        context = ec;
        // The toolbox is read once here, so the mode keeps the toolbox the context had when the
        // mode was built.
        toolbox = ec.getToolBox();
        this.network = network;
    }
}
