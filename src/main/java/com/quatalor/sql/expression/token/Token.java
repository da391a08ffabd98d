/*
 * One token of an SQL expression. The type is one of the constants below; operator tokens also
 * carry their Operator. The parser stores on function-like tokens how many arguments they take,
 * and Expression2 attaches the argument tokens when it rebuilds the tree.
 */
package com.quatalor.sql.expression.token;

import com.quatalor.sql.expression.operator.Operator;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL expression token.
 */
public class Token {

    /** A constant: a number such as 12 or 1.5e3, or a quoted string such as 'it''s'. */
    public static final int TYPE_CONSTANT = 1;

    /** An operator; getOperator() tells which. */
    public static final int TYPE_OPERATOR = 2;

    /** A function name followed by an opening parenthesis, or a keyword such as OVER or PARTITION. */
    public static final int TYPE_FUNCTION = 3;

    public static final int TYPE_OPEN_PARENTHESIS = 4;

    public static final int TYPE_CLOSE_PARENTHESIS = 5;

    /** A column reference written in brackets, [name]; the value is the name inside them. */
    public static final int TYPE_VARIABLE = 6;

    /** The argument separator ','. */
    public static final int TYPE_SEPARATOR = 7;

    /** A bare name such as a column name or an SQL word (CASE, DISTINCT, NULL, ...), or the * of COUNT(*). */
    public static final int TYPE_NAME = 8;

    /** The word AS; the words after it up to the closing parenthesis are taken as plain names. */
    public static final int TYPE_AS = 9;

    /**
     * One of the constants above, or 10, to which the parser retypes the plain names after AS.
     */
    private int type;

    private final String value;

    private final Operator operator;

    private int argCount = 0;

    private final List<Token> arguments = new ArrayList<>();

    /**
     * Creates a token that is not an operator.
     *
     * @param type the token type
     * @param value the token text
     */
    public Token(int type, String value) {
        this.type = type;
        this.value = value;
        this.operator = null;
    }

    /**
     * Creates an operator token.
     *
     * @param operator the operator
     * @param value the token text as written
     */
    public Token(Operator operator, String value) {
        this.type = TYPE_OPERATOR;
        this.value = value;
        this.operator = operator;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the operator of an operator token, null for other tokens
     */
    public Operator getOperator() {
        return operator;
    }

    public int getArgCount() {
        return argCount;
    }

    public void setArgCount(int argCount) {
        this.argCount = argCount;
    }

    public void addArgument(Token argument) {
        arguments.add(argument);
    }

    public List<Token> getArguments() {
        return arguments;
    }

}
