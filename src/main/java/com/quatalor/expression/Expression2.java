/*
 * Holds an expression as tokens in reverse Polish order and answers questions about it. validate
 * replays the operand depth to check the balance between operators and operands, and optionally
 * checks that each variable token was registered through setVariable. toTreeString rebuilds the
 * argument tree from the argument counts already stored on the tokens and prints it recursively
 * through encodeNode. The aggregate and window checks scan the flat token array by name.
 */
package com.quatalor.expression;

import com.quatalor.sql.expression.token.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Parsed SQL expression, held as tokens in reverse Polish order.
 */
public class Expression2

{

    /**
     * The expression tokens.
     */
    private final Token[] tokens;

    /**
     * Set of variable names.
     */
    private final Set<String> variables;

    private final Set<String> reservedNames;

    /**
     * Stored in upper case; hasAggregateFunction trims and upper-cases token values before the
     * lookup, and the set cannot be changed after class initialisation.
     */
    private static final Set<String> AGGREGATE_FUNCTIONS;
    static {
        Set<String> functions = new HashSet<>();
        functions.add("SUM");
        functions.add("AVG");
        functions.add("MIN");
        functions.add("MAX");
        functions.add("COUNT");
        functions.add("STD");
        functions.add("STDDEV");
        functions.add("STDDEV_POP");
        functions.add("VAR_POP");
        functions.add("VAR_SAMP");
        functions.add("VARIANCE");
        functions.add("GROUP_CONCAT");
        functions.add("JSON_ARRAYAGG");
        functions.add("JSON_OBJECTAGG");
        functions.add("APPROX_COUNT_DISTINCT");
        functions.add("COLLECT");
        functions.add("CORR");
        functions.add("COVAR_POP");
        functions.add("COVAR_SAMP");
        functions.add("CUME_DIST");
        functions.add("PERCENT_RANK");
        functions.add("PERCENTILE_CONT");
        functions.add("PERCENTILE_DISC");
        functions.add("STATS_CROSSTAB");
        functions.add("STATS_BINOMIAL_TEST");
        functions.add("STATS_F_TEST");
        functions.add("STATS_KS_TEST");
        functions.add("STATS_MODE");
        functions.add("STATS_ONE_WAY_ANOVA");
        functions.add("LISTAGG");
        functions.add("GROUPING");
        functions.add("GROUP_ID");
        functions.add("GROUPING_ID");
        functions.add("MEDIAN");
        AGGREGATE_FUNCTIONS = Collections.unmodifiableSet(functions);
    }

    /**
     * Returns the internal array itself, so a caller's changes to it are seen by this instance.
     */
    public Token[] getTokens() {
        return tokens;
    }

    /**
     * Copy constructor.
     *
     * @param source The Expression2 instance to copy
     */
    public Expression2(Expression2 source) {
        // Arrays.copyOf copies only references, so the copy shares Token objects with the source;
        // building a tree on either one sets the arguments of the same tokens anew.
        this.tokens = Arrays.copyOf(source.tokens, source.tokens.length);
        this.variables = new HashSet<>();
        this.variables.addAll(source.variables);
        this.reservedNames = new HashSet<>(source.reservedNames);
    }

    /**
     * Creates a new expression instance from an array of expression tokens.
     *
     * @param tokens The expression tokens.
     */
    public Expression2(Token[] tokens) {
        // The array is kept as given, not copied; reservedNames is an immutable empty set here,
        // unlike in the copy constructor.
        this.tokens = tokens;
        this.variables = new HashSet<>();
        this.reservedNames = Collections.emptySet();
    }

    /**
     * Marks a variable as set.
     *
     * @param name The variable name.
     *
     * @return This instance for method chaining.
     */
    public Expression2 setVariable(String name) {
        // Duplicates collapse in the set; validate matches names by exact, case-sensitive
        // equality.
        this.variables.add(name);
        return this;
    }

    public Expression2 setVariables(Set<String> names) {


        final Iterator<String> it = names.iterator();
        while(it.hasNext()) {
            setVariable(it.next());
        }
        return this;
    }

    /**
     * Get the variable names used in the expression.
     *
     * @return Names of the variable tokens.
     */
    public Set<String> getVariableNames() {
        // Only type 6 tokens count, and a name used several times is reported once.
        Set<String> result = new HashSet<>();
        for (int i = 0; i < tokens.length; i++) {
            Token item = tokens[i];
            if (item.getType() == 6) {
                result.add(item.getValue());
            }
        }
        return result;
    }

    /**
     * Validation for the expression
     *
     * @param state if true, all variables used must have been previously set.
     * @return ValidationResult containing the result of the evaluation. Never
     * null.
     */
    public ValidationResult validate(boolean state) {
        List<String> errors = new ArrayList<>(0);
        /* check that all variables have been set */
        if (state) {
            // Each occurrence of an unset variable adds its own message, so a repeated name is
            // reported once per use.
            for (Token token : tokens) {
                if (token.getType() == 6) {
                    String var = token.getValue();
                    if (!variables.contains(var)) {
                        errors.add("The setVariable '" + var + "' has not been set");
                    }
                }
            }
        }

        // Replays evaluation depth as toTreeString builds the tree: type 1, 6 and 8 operands add
        // one, binary operators subtract one, IN and function tokens take their argument count and
        // give one result, and other tokens leave the depth unchanged. E.g. a b = goes 1, 2, 1 and
        // passes, a b ends at 2 with too many operands, and = alone drops to -1.
        int expressionLength = 0;

        for (Token item : tokens) {
            switch (item.getType()) {
                case 1:
                case 6:
                case 8:
                    expressionLength++;
                    break;
                case 2:
                    if (item.getOperator().getName().equals("IN")) {
                        expressionLength -= item.getArgCount();
                    } else if (item.getOperator().getArity() == 2) {
                        expressionLength -= 1;
                    }
                    break;
                case 3:
                case 9:
                    expressionLength += 1 - item.getArgCount();
                    break;
            }
            // The check runs after every token, so a leading token that is not counted as an
            // operand fails at once at depth 0; the early return keeps any unset-variable messages
            // already collected.
            if (expressionLength < 1) {
                errors.add("Too many operators");
                 return new ValidationResult(false, errors);
            }
        }

        // An empty token array never enters the loop and ends at depth 0, so without
        // unset-variable errors it is reported valid.
        if (expressionLength > 1) {
            errors.add("Too many operands");
        }

        return errors.size() == 0 ? ValidationResult.VALID : new ValidationResult(false, errors);
    }

    /**
     * Validate the expression. Requires that all variables have already been
     * set.
     *
     * @return ValidationResult containing the result of the evaluation. Never
     * null.
     */
    public ValidationResult validate() {
        return this.validate(true);
    }

    /**
     * Builds the expression tree from the tokens and serializes it. Each node
     * is written as [type, "value"]; operator and function nodes are followed
     * by their arguments in parentheses.
     *
     * @return a string representation of the tree
     */
    public String toTreeString() {

        // Replays the token order: operand tokens are pushed, and each operator or function pops
        // its arguments and is pushed back holding them (only those of this build), so one root
        // should remain. Tokens of unlisted types, such as 10, are neither pushed nor popped.
        final TokenStack stack = new TokenStack();

        for (int i = 0; i < tokens.length; i++) {
            final Token token = tokens[i];
            token.getArguments().clear();
            if (token.getType() == 1) {
                stack.push(token);
            } else if (token.getType() == 6) {
                stack.push(token);
            } else if (token.getType() == 8) {

                stack.push(token);

            } else if (token.getType() == 2) {
                // IN pops its argCount list items, adds them in their original order, then pops
                // one more item, its left operand, and adds it last; e.g. x 1 2 IN gives the
                // arguments 1, 2, x. The size check covers only the list, so with no left operand
                // the extra pop throws EmptyStackException.
                if(token.getOperator().getName().equals("IN")) {

                    Token tmpInToken = token;
                    int args = tmpInToken.getArgCount();

                    if (stack.size() < args) {
                        throw new IllegalArgumentException("Invalid number of arguments available for function");
                    }

                    final Token[] localarguments = new Token[args];
                    for (int j = args - 1; j >= 0; j--) {
                        localarguments[j] = stack.pop();
                    }

                    for (int j = 0; j < localarguments.length; j++) {
                        tmpInToken.addArgument(localarguments[j]);
                    }

                    tmpInToken.addArgument(stack.pop());

                    stack.push(tmpInToken);

                } else {
                    Token tmpToken = token;
                    if (tmpToken.getOperator().getArity() == 2) {
                        // The right operand is on top, so it is popped and added first, ahead of
                        // the left one; fewer than two items makes pop throw EmptyStackException.
                        Token right = stack.pop();
                        Token left = stack.pop();
                        tmpToken.addArgument(right);
                        tmpToken.addArgument(left);

                        stack.push(tmpToken);

                    } else if (tmpToken.getOperator().getArity() == 1) {
                        Token operand = stack.pop();
                        tmpToken.addArgument(operand);

                        stack.push(tmpToken);
                    }
                }
            } else if (token.getType() == 3 || token.getType() == 9) {

                Token tmpFToken = token;

                int args = tmpFToken.getArgCount();

                if (stack.size() < args) {
                    throw new IllegalArgumentException("Invalid number of arguments available for function");
                }

                final Token[] localarguments = new Token[args];

                // Popping fills the array from the end, so arguments are added in source order;
                // e.g. for f(a, b), b goes into slot 1 and a into slot 0.
                for (int j = args - 1; j >= 0; j--) {
                    localarguments[j] = stack.pop();
                }

                for (int j = 0; j < localarguments.length; j++) {
                    tmpFToken.addArgument(localarguments[j]);
                }

                stack.push(tmpFToken);

            }
        }

        // More than one leftover item means operands no token consumed; an empty stack, as for an
        // empty token array, makes the pop below throw EmptyStackException.
        if (stack.size() > 1) {
            throw new IllegalArgumentException("Invalid number of items on the output queue. Might be caused by an invalid number of arguments for a function.");
        }
        return encodeNode(stack.pop());
    }

    /**
     * Serialize a token and its arguments to a string.
     *
     * @param decoded Token to encode
     * @return encoded token
     */
    private String encodeNode(Token decoded) {

        // Operator and type 3 nodes print as [type,"name"], and type 9 nodes as [type] alone, each
        // followed by its encoded arguments in parentheses. Leaves of types 10, 6, 1 and 8 print
        // as [type, "value"], with a space after the comma. Values are inserted as they stand.
        String encoded = "[" + decoded.getType();

        String result;

        if (decoded.getType() == 3 || decoded.getType() == 2 || decoded.getType() == 9) {

            if (decoded.getType() == 3) {
                encoded += "," + "\"" + decoded.getValue() + "\"";
            } else if (decoded.getType() == 2) {
                encoded += "," + "\"" + decoded.getOperator().getName() + "\"";
            }

            encoded += "]";

            encoded += "(";

            int numArgs = decoded.getArguments().size();

            for (int j = 0; j < numArgs; j++) {
                if (j > 0) {
                    encoded += ",";
                }
                encoded += encodeNode(decoded.getArguments().get(j));
            }

            encoded += ")";

            result = encoded;

        } else if (decoded.getType() == 10) {

            encoded += ", \"" + decoded.getValue() + "\"]";
            result = encoded;

        } else if (decoded.getType() == 6) {

            encoded += ", \"" + decoded.getValue() + "\"]";
            result = encoded;

        } else if (decoded.getType() == 1) {

            encoded += ", \"" + decoded.getValue() + "\"]";
            result = encoded;

        } else if (decoded.getType() == 8) {

            encoded += ", \"" + decoded.getValue() + "\"]";
            result = encoded;

        } else {
            throw new IllegalArgumentException("Invalid type to decode_token value.");
        }

        return result;

    }

    /**
     * Checks only type 3 tokens, by trimmed upper-case name, so sum and SUM both match; tokens
     * with a null value are skipped.
     */
    public boolean hasAggregateFunction() {
        boolean hasAggregation = false;
        for (int i = 0; i < tokens.length; i++) {
            Token item = tokens[i];
            if (item.getType() == 3) {
                if (item.getValue() != null) {
                    String name = item.getValue().trim().toUpperCase();
                    if (AGGREGATE_FUNCTIONS.contains(name)) {
                        return true;
                    }
                }
            }
        }
        return hasAggregation;
    }


    /**
     * Matches a type 3 or type 2 token named OVER or PARTITION, ignoring case and surrounding
     * whitespace; a token named ORDER alone does not match.
     */
    public boolean hasWindowFunction() {
        boolean hasOverClause = false;
        for (int i = 0; i < tokens.length; i++) {
            Token item = tokens[i];
            if (item.getType() == 3 || item.getType() == 2) {
                if (item.getValue() != null) {
                    String name = item.getValue().trim().toUpperCase();
                    if (name.equals("PARTITION") || name.equals("OVER")) {
                        return true;
                    }
                }
            }
        }
        return hasOverClause;
    }


}
