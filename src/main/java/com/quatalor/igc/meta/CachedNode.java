/*
 * Immutable record of a token string, its lexeme and integer start and end positions, all fixed at
 * construction.
 */
package com.quatalor.igc.meta;

public class CachedNode {

    public final String token;
    public final String lexeme;
    public final int start;
    public final int end;

    public CachedNode(String token, String lexeme, int start, int end) {
        this.token = token;
        this.lexeme = lexeme;
        this.start = start;
        this.end = end;
    }
}
