/*
 * Told by KernelClient when the kernel has run every code cell of the notebook.
 */
package com.quatalor.jupyter;

public interface NotebookListener {

	void onUpdate();
}
