/*
 * The tools of the network editor that an editor context hands to its edit modes and node views;
 * the program reads none of them yet.
 */
package com.quatalor.network.view;

public class ToolBox {
}
