/*
 * Turns one raw piece of formula text into a typed token. The first character alone decides the
 * single-character operators. Any other text is parsed as a double: a number gives NUMBER, one of
 * the aggregate names gives AGGREGATE, and anything else gives IDENTIFIER. The tokenizer passes in
 * the index just past the word, fills in prefix and suffix afterwards, and builds the END token
 * itself.
 */
package com.quatalor.formula.eval;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Token {
    private static final Logger logger = LoggerFactory.getLogger(Token.class);

    /**
     * One of the constants below. It stays NONE only for empty text, and the tokenizer overwrites
     * it with END once the input is exhausted.
     */
    public int type;
    /**
     * Index in the input just past this token, where the tokenizer resumes; it stays 0 for empty
     * text.
     */
    public int position;
    /**
     * Blanks that came before the token, one space for each space or tab skipped, so render() can
     * rebuild the spacing.
     */
    public String prefix;
    public String suffix;
    public String text;

    // token types
    public static final int NONE = 0;
    public static final int END = 1;
    public static final int POWER = 2;
    public static final int PLUS = 3;
    public static final int MINUS = 4;
    public static final int TIMES = 5;
    public static final int DIVIDE = 6;
    public static final int RESERVED_7 = 7;
    public static final int OPEN_PAREN = 8;
    public static final int COMMA = 9;
    public static final int RESERVED_10 = 10;
    public static final int CLOSE_PAREN = 11;
    public static final int RESERVED_12 = 12;
    public static final int RESERVED_13 = 13;
    /**
     * The constructor never assigns this type; the evaluator uses it as the minimum level for a
     * negated operand, higher than every binary operator level.
     */
    public static final int UNARY_MINUS = 14;
    public static final int RESERVED_15 = 15;
    public static final int RESERVED_16 = 16;
    public static final int RESERVED_17 = 17;
    public static final int RESERVED_18 = 18;
    public static final int RESERVED_19 = 19;
    public static final int NOT = 20;
    public static final int RESERVED_21 = 21;
    public static final int IDENTIFIER = 22;
    public static final int RESERVED_23 = 23;
    public static final int RESERVED_24 = 24;
    public static final int NUMBER = 25;
    public static final int RESERVED_26 = 26;
    public static final int AGGREGATE = 27;

    /**
     * Determine the type of the token.
     * @param text
     */
    public Token(String text, int position) {
        char n;
        this.text = text;
        if (text.isEmpty()) {
            type = NONE;
        } else {
            n = text.charAt(0);
            this.position = position;
            type = NONE;
            switch (n) {
            case '*':
                type = TIMES;
                break;
            case '/':
                type = DIVIDE;
                break;
            case '(':
                type = OPEN_PAREN;
                break;
            case ')':
                type = CLOSE_PAREN;
                break;
            case '+':
                type = PLUS;
                break;
            case '-':
                type = MINUS;
                break;
            case '^':
                type = POWER;
                break;
            case ',':
                type = COMMA;
                break;
            default:
                double value = Double.NaN;
                try {
                    // Text such as "NaN" parses to NaN and so is typed as an identifier, while
                    // "1e3" or "Infinity" become NUMBER.
                    value = Double.parseDouble(text);
                } catch (Exception e) {
                    logger.error("error on double value {}", text);
                }
                if (Double.isNaN(value)) {
                    if (isAggregateName(text)) {
                        type = AGGREGATE;
                    } else {
                        type = IDENTIFIER;
                    }
                } else {
                    type = NUMBER;
                }
            }
        }
    }

    /**
     * Matches the text against a fixed list of aggregate function names, ignoring case.
     */
    private boolean isAggregateName(String text) {
        boolean found = false;
        String lowered = text.toLowerCase();
        if (lowered.equals("count") 
                || lowered.equals("record")
                || lowered.equals("avg")
                || lowered.equals("sum")
                || lowered.equals("max")
                || lowered.equals("min")
                || lowered.equals("strlength")
                || lowered.equals("subtotal")
                || lowered.equals("total")) {
            found = true;
        }
        return found;
    }
}
