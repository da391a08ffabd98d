package com.quatalor.formula.eval;

public class Tokenizer {
    private String input;
    private int position = 0;
    public int tokenType;

    public Tokenizer(String text) {
        input = text;
        reset();
    }

    public void reset() {
        position = 0;
    }

    public Token next() {
        Token token = readToken(input, position);
        if (token == null) {
            token = new Token("", position);
            token.type = Token.END;
        } else {
            position = token.position;
        }
        tokenType = token.type;
        return token;
    }

    private Token readToken(String input, int i) {
        char ch;
        Token token = null;
        String prefix = "";
        String suffix = "";
        int j;
        boolean insideBrackets = false;
        if (i < input.length()) {
            j = i;
            i = skipLeadingSpaces(input, i);
            if (i - j > 0) {
                // record the blanks in a prefix
                for (int m = 0; m < i-j; m++) {
                    prefix += " ";
                }
            }
            String word = "";
            while (i < input.length()) {
                ch = input.charAt(i);
                if (isOpenBracket(ch)) {
                    insideBrackets = true;
                    i++;
                    word += ch;
                } else if (isCloseBracket(ch) && insideBrackets == true) {
                    i++;
                    word += ch;
                    break;
                } else if (isOperatorChar(ch) && insideBrackets == false
                        && !((ch == '+' || ch == '-') && isExponentMantissa(word))) {
                    if (word.isEmpty()) {
                        word = Character.toString(ch);
                        i++;
                    }
                    break;
                } else if (isSpace(ch) && insideBrackets == false) {
                    // whitespace ends the token outside of brackets
                    break;
                } else {
                    i++;
                    word += ch;
                }
            }
            if (!word.isEmpty()) {
                token = new Token(word, i);
                token.prefix = prefix;
                token.suffix = suffix;
            }
        }
        return token;
    }

    private boolean isOperatorChar(char ch) {
        if (ch == '+' || ch == '-' || ch == '*' || ch == '/'
                || ch == '(' || ch == ')' || ch == '^' || ch == ',') {
            return true;
        }
        return false;
    }

    private boolean isExponentMantissa(String word) {
        return word.matches("(\\d+\\.?\\d*|\\.\\d+)[eE]");
    }

    private boolean isOpenBracket(char ch) {
        if (ch == '[') {
            return true;
        }
        return false;
    }

    private boolean isCloseBracket(char ch) {
        if (ch == ']') {
            return true;
        }
        return false;
    }
    private boolean isSpace(char ch) {
        if (ch == ' ' || ch == '\u0009') {
            return true;
        }
        return false;
    }

    private int skipLeadingSpaces(String input, int i) {
        char ch = input.charAt(i);
        while (i < input.length()) {
            if (ch == ' ' || ch == '\u0009') {
                i++;
                if (i < input.length()) {
                    ch = input.charAt(i);
                }
            } else {
                break;
            }
        }
        return i;
    }

}
