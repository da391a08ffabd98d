/*
 * Splits an SQL expression into Tokens, one per call of nextToken. Numbers and quoted strings
 * (constants), [bracketed] column references (variables), bare names, parentheses, commas and
 * operators are recognised.
 * Operator symbols and words come from the map the parser passes in, before the built-in
 * arithmetic operators + - * / %; a + or - where an operand is expected is unary. A name followed by
 * an opening parenthesis is a function; the words of ExpressionParser.KEYWORDS and FRAME_KEYWORDS
 * are keyword tokens of the same type, and AS has a type of its own. With allowOmittedMul a "*"
 * token is put between a number, [name] or ")" and a following number, [name] or "(", as in 2[a]
 * or (x)(y).
 */
package com.quatalor.sql.expression.token;

import com.quatalor.expression.ExpressionParser;
import com.quatalor.sql.expression.operator.Operator;

import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * SQL expression tokenizer.
 */
public class ExpressionTokenizer {

    private static final Operator ADD = new Operator("+", 2, true, 500);

    private static final Operator SUBTRACT = new Operator("-", 2, true, 500);

    private static final Operator MULTIPLY = new Operator("*", 2, true, 1000);

    private static final Operator DIVIDE = new Operator("/", 2, true, 1000);

    private static final Operator MODULO = new Operator("%", 2, true, 1000);

    private static final Operator UNARY_MINUS = new Operator("-", 1, false, 5000);

    private static final Operator UNARY_PLUS = new Operator("+", 1, false, 5000);

    private final String expression;

    private final int expressionLength;

    /**
     * Operators by symbol or upper-case word.
     */
    private final Map<String, Operator> operators;

    /**
     * Whether a "*" is put between two adjacent operands.
     */
    private final boolean allowOmittedMul;

    private int pos = 0;

    /**
     * The token returned last, null before the first one.
     */
    private Token lastToken;

    /**
     * A token already read that waits behind an inserted "*".
     */
    private Token pendingToken;

    /**
     * Creates a tokenizer for an expression.
     *
     * @param expression the expression string
     * @param operators the operators known to the parser, by symbol or upper-case word
     * @param allowOmittedMul true to put a "*" between two adjacent operands
     */
    public ExpressionTokenizer(String expression, Map<String, Operator> operators, boolean allowOmittedMul) {
        this.expression = expression;
        this.expressionLength = expression.length();
        this.operators = operators;
        this.allowOmittedMul = allowOmittedMul;
    }

    /**
     * @return true while a token is left; trailing blanks are no token
     */
    public boolean hasMoreTokens() {
        if (pendingToken != null) {
            return true;
        }
        skipWhitespace();
        return pos < expressionLength;
    }

    /**
     * Reads the next token.
     *
     * @return the next token
     */
    public Token nextToken() {
        Token token;
        if (pendingToken != null) {
            token = pendingToken;
            pendingToken = null;
        } else {
            skipWhitespace();
            if (pos >= expressionLength) {
                throw new NoSuchElementException("No more tokens in the expression");
            }
            token = readToken();
            if (allowOmittedMul && lastToken != null && endsOperand(lastToken) && startsOperand(token)) {
                pendingToken = token;
                token = new Token(MULTIPLY, "*");
            }
        }
        lastToken = token;
        return token;
    }

    private Token readToken() {
        final char c = expression.charAt(pos);
        if (Character.isDigit(c) || c == '.' && pos + 1 < expressionLength && Character.isDigit(expression.charAt(pos + 1))) {
            return new Token(Token.TYPE_CONSTANT, readNumber());
        }
        if (c == '\'') {
            return new Token(Token.TYPE_CONSTANT, readString());
        }
        if (c == '[') {
            final int end = expression.indexOf(']', pos + 1);
            if (end < 0) {
                throw new IllegalArgumentException("Unclosed '[' at position " + pos + " of the expression");
            }
            final String name = expression.substring(pos + 1, end);
            pos = end + 1;
            return new Token(Token.TYPE_VARIABLE, name);
        }
        if (c == '(') {
            pos++;
            return new Token(Token.TYPE_OPEN_PARENTHESIS, "(");
        }
        if (c == ')') {
            pos++;
            return new Token(Token.TYPE_CLOSE_PARENTHESIS, ")");
        }
        if (c == ',') {
            pos++;
            return new Token(Token.TYPE_SEPARATOR, ",");
        }
        if (Character.isLetter(c) || c == '_') {
            return readWord();
        }
        if (c == '*' && (lastToken == null || lastToken.getType() == Token.TYPE_OPEN_PARENTHESIS || lastToken.getType() == Token.TYPE_SEPARATOR)) {
            // the * of COUNT(*) stands where an operand is expected
            pos++;
            return new Token(Token.TYPE_NAME, "*");
        }
        return readOperator(c);
    }

    /**
     * Digits with an optional fraction and exponent, e.g. 12, 0.5, .5 or 1.5e-3.
     */
    private String readNumber() {
        final int start = pos;
        while (pos < expressionLength && Character.isDigit(expression.charAt(pos))) {
            pos++;
        }
        if (pos < expressionLength && expression.charAt(pos) == '.') {
            pos++;
            while (pos < expressionLength && Character.isDigit(expression.charAt(pos))) {
                pos++;
            }
        }
        if (pos < expressionLength && (expression.charAt(pos) == 'e' || expression.charAt(pos) == 'E')) {
            int exponent = pos + 1;
            if (exponent < expressionLength && (expression.charAt(exponent) == '+' || expression.charAt(exponent) == '-')) {
                exponent++;
            }
            if (exponent < expressionLength && Character.isDigit(expression.charAt(exponent))) {
                pos = exponent;
                while (pos < expressionLength && Character.isDigit(expression.charAt(pos))) {
                    pos++;
                }
            }
        }
        return expression.substring(start, pos);
    }

    /**
     * A string literal in single quotes, a doubled quote standing for one quote; the token keeps
     * the quotes as written.
     */
    private String readString() {
        final int start = pos;
        pos++;
        while (pos < expressionLength) {
            if (expression.charAt(pos) == '\'') {
                if (pos + 1 < expressionLength && expression.charAt(pos + 1) == '\'') {
                    pos += 2;
                    continue;
                }
                pos++;
                return expression.substring(start, pos);
            }
            pos++;
        }
        throw new IllegalArgumentException("Unclosed string literal at position " + start + " of the expression");
    }

    /**
     * A bare word: an operator word, AS, a keyword, a function name or else a plain name.
     */
    private Token readWord() {
        final int start = pos;
        while (pos < expressionLength && (Character.isLetterOrDigit(expression.charAt(pos)) || expression.charAt(pos) == '_' || expression.charAt(pos) == '.')) {
            pos++;
        }
        final String word = expression.substring(start, pos);
        final String upper = word.toUpperCase(Locale.ROOT);
        if (operators.containsKey(upper)) {
            return new Token(operators.get(upper), word);
        }
        if (upper.equals("AS")) {
            return new Token(Token.TYPE_AS, upper);
        }
        // keywords get their upper-case form, which the parser compares exactly
        if (ExpressionParser.KEYWORDS.contains(upper) || ExpressionParser.FRAME_KEYWORDS.contains(upper)) {
            return new Token(Token.TYPE_FUNCTION, upper);
        }
        int next = pos;
        while (next < expressionLength && Character.isWhitespace(expression.charAt(next))) {
            next++;
        }
        if (next < expressionLength && expression.charAt(next) == '(') {
            return new Token(Token.TYPE_FUNCTION, word);
        }
        return new Token(Token.TYPE_NAME, word);
    }

    /**
     * The longest symbol of the parser's operators, else a built-in arithmetic operator.
     */
    private Token readOperator(char c) {
        if (pos + 1 < expressionLength) {
            final String symbol = expression.substring(pos, pos + 2);
            if (operators.containsKey(symbol)) {
                pos += 2;
                return new Token(operators.get(symbol), symbol);
            }
        }
        final String symbol = String.valueOf(c);
        if (operators.containsKey(symbol)) {
            pos++;
            return new Token(operators.get(symbol), symbol);
        }
        final Operator operator;
        switch (c) {
            case '+':
                operator = isOperandExpected() ? UNARY_PLUS : ADD;
                break;
            case '-':
                operator = isOperandExpected() ? UNARY_MINUS : SUBTRACT;
                break;
            case '*':
                operator = MULTIPLY;
                break;
            case '/':
                operator = DIVIDE;
                break;
            case '%':
                operator = MODULO;
                break;
            default:
                throw new IllegalArgumentException("Unknown character '" + c + "' at position " + pos + " of the expression");
        }
        pos++;
        return new Token(operator, symbol);
    }

    /**
     * True at the start, after an operator, an opening parenthesis, a separator or a keyword.
     */
    private boolean isOperandExpected() {
        return lastToken == null || lastToken.getType() == Token.TYPE_OPERATOR || lastToken.getType() == Token.TYPE_OPEN_PARENTHESIS
                || lastToken.getType() == Token.TYPE_SEPARATOR || lastToken.getType() == Token.TYPE_FUNCTION;
    }

    private static boolean endsOperand(Token token) {
        return isNumber(token) || token.getType() == Token.TYPE_VARIABLE || token.getType() == Token.TYPE_CLOSE_PARENTHESIS;
    }

    private static boolean startsOperand(Token token) {
        return isNumber(token) || token.getType() == Token.TYPE_VARIABLE || token.getType() == Token.TYPE_OPEN_PARENTHESIS;
    }

    private static boolean isNumber(Token token) {
        return token.getType() == Token.TYPE_CONSTANT && token.getValue().charAt(0) != '\'';
    }

    private void skipWhitespace() {
        while (pos < expressionLength && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }

}
