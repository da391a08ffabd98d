/*
 * An operator of the SQL expression grammar: its symbol or word, how many operands it takes, its
 * associativity and its precedence. A higher precedence value binds tighter; the shunting-yard
 * pass of ExpressionParser compares these values to decide when a stacked operator is output.
 */
package com.quatalor.sql.expression.operator;

/**
 * SQL expression operator.
 */
public class Operator {

    /**
     * The symbol or word, e.g. "=", "+" or "IN".
     */
    private final String name;

    /**
     * Number of operands: 1 for a unary operator, 2 for a binary one.
     */
    private final int arity;

    private final boolean leftAssociative;

    private final int precedence;

    /**
     * Creates an operator.
     *
     * @param name the symbol or word of the operator
     * @param arity the number of operands, 1 or 2
     * @param leftAssociative true if the operator is left-associative
     * @param precedence the precedence, higher binds tighter
     */
    public Operator(String name, int arity, boolean leftAssociative, int precedence) {
        this.name = name;
        this.arity = arity;
        this.leftAssociative = leftAssociative;
        this.precedence = precedence;
    }

    public String getName() {
        return name;
    }

    public int getArity() {
        return arity;
    }

    public boolean isLeftAssociative() {
        return leftAssociative;
    }

    public int getPrecedence() {
        return precedence;
    }

}
