/*
 * The network editor's context that edit modes are built with; it holds the editor's toolbox.
 */
package com.quatalor.network.view;

public class EditorContext {
	private ToolBox toolBox = new ToolBox();

	public ToolBox getToolBox() {
		return toolBox;
	}
}
