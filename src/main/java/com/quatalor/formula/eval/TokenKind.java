/*
 * Groups integer constants, each named after its own value, with an empty public constructor; the
 * class holds no state and has no behaviour.
 */
package com.quatalor.formula.eval;

public class TokenKind {
    public static final int KIND_9 = 9;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_14 = 14;
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;

    public static final int KIND_11 = 11;
    public TokenKind() {
    }

}
