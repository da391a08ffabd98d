/*
 * A screen template of the client (config/templates/<name>.json), the layout the client shows a
 * user with. The server hands it to the client as it is read: every entry of the file is kept
 * (see JsonOptions).
 */
package com.quatalor.model;

public class ScreenTemplate extends JsonOptions {
}
