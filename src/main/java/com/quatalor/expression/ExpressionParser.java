/*
 * Converts an SQL-style expression string into reverse Polish order and wraps the result in an
 * Expression2. toRpn makes three passes over one shared list of tokens. It first collects every
 * token from the tokenizer. It then sets argument counts on function-like tokens by scanning ahead
 * to their closing parenthesis. Finally a shunting-yard pass sends operands to the output and
 * holds operators, function tokens and open parentheses on a stack. The same Token objects, with
 * their counts and any retyping, end up in the returned array.
 */
package com.quatalor.expression;

import com.quatalor.sql.expression.operator.Operator;
import com.quatalor.sql.expression.token.ExpressionTokenizer;
import com.quatalor.sql.expression.token.Token;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQL expression parser.
 */
public class ExpressionParser {

    /**
     * The expression string.
     */
    private final String expression;

    /**
     * Variable names.
     */
    private final Set<String> variables;

    /**
     * All operators known to the parser.
     */
    private static final Map<String, Operator> OPERATORS = new HashMap<>();
    
    
    /**
     * Public and mutable, so other code can read or extend it; lookups use exact, case-sensitive
     * string equality.
     */
    public static final Set<String> KEYWORDS = new HashSet<>();
    
    public static final Set<String> FRAME_KEYWORDS = new HashSet<>();
    

    /**
     * Custom function names.
     */
    private final Set<String> customFunctions;

    static {

    	// NOT and IN are registered with the same arguments as the comparison operators; AND and
    	// OR differ from them only in the last argument.
    	OPERATORS.put("=", new Operator("=", 2, false, 450));
    	
        OPERATORS.put("<", new Operator("<", 2, false, 450));

        OPERATORS.put("<=", new Operator("<=", 2, false, 450));

        OPERATORS.put(">", new Operator(">", 2, false, 450));
        
        OPERATORS.put(">=", new Operator(">=", 2, false, 450));
        
        OPERATORS.put("!=", new Operator("!=", 2, false, 450));
        
        OPERATORS.put("<>",  new Operator("<>", 2, false, 450));

        OPERATORS.put("NOT",  new Operator("NOT", 2, false, 450));

        OPERATORS.put("IN",  new Operator("IN", 2, false, 450));

        OPERATORS.put("AND", new Operator("AND", 2, false, 400));
        
        OPERATORS.put("OR", new Operator("OR", 2, false, 400));

        KEYWORDS.add("OVER");
        KEYWORDS.add("ORDER");
        KEYWORDS.add("BY");
        KEYWORDS.add("PARTITION");
        KEYWORDS.add("INTERVAL");
        KEYWORDS.add("ASC");
        KEYWORDS.add("DESC");
        
        FRAME_KEYWORDS.add("ROWS");
        FRAME_KEYWORDS.add("RANGE");

    }
	
    /**
     * Flag passed on to the tokenizer.
     */
    private boolean allowUnary = true;

    /**
     * Creates a new parser for an expression string.
     *
     * @param expression the expression string
     */
    public ExpressionParser(String expression) {
        // Null and whitespace-only strings are rejected here; an accepted string is stored
        // untrimmed.
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("Expression can not be empty");
        }
        this.expression = expression;
        this.variables = new HashSet<>(4);
        this.customFunctions = new HashSet<>(4);
    }

    /**
     * Parses the SQL expression.
     *
     * @return the parsed expression.
     */
    public Expression2 parse() {
        if (this.expression.isEmpty()) {
            throw new IllegalArgumentException("The expression can not be empty");
        }
        // The variable and custom-function sets are still empty at this point, and allowUnary
        // reaches the tokenizer as its allowOmittedMul flag.
        final Token[] outputQueue = toRpn(this.expression, this.variables, OPERATORS, this.customFunctions, this.allowUnary);
        return new Expression2(outputQueue);
    }

    /**
     * Convert the SQL expression into a queue of tokens in reverse Polish
     * order.
     *
     * @param expression Input expression
     * @param variables variable names
     * @param operators configured operators
     * @param customFunctions custom functions
     * @param allowOmittedMul flag passed on to the tokenizer
     * @return Token queue
     */
    public static Token[] toRpn(String expression, final Set<String> variables, final Map<String, Operator> operators,
            final Set<String> customFunctions, boolean allowOmittedMul) {

        final Deque<Token> stack = new ArrayDeque<>();
        final List<Token> output = new ArrayList<>();

        final ExpressionTokenizer tokenizer = new ExpressionTokenizer(expression, operators, allowOmittedMul);

        // Tokens are buffered in a list first because argument counting looks ahead from each
        // token to its closing parenthesis.
        final List<Token> input = new ArrayList<Token>();


        /* For each token */
        while (tokenizer.hasMoreTokens()) {

            /* get next token */
            final Token token = tokenizer.nextToken();

            /* add token to the input, we might process it later if token is a function or an open bracket */
            input.add(token);

        }

        // Counts set in this pass are read later by Expression2.toTreeString, which pops exactly
        // argCount items for each type 3, type 9 or IN token.
        final int inputLength = input.size();

        /* dealing now with function arguments */
        for (int i = 0; i < inputLength; i++) {


            // Every type 3 token other than the OVER, PARTITION and ORDER keywords takes the counting
            // branch below, as do the IN operator and type 9 tokens. A type 3 token or IN followed
            // by a type 4 token, or any type 9 token, is scanned ahead; otherwise a type 3 token
            // gets 0 and IN gets 1. The count is the number of depth-0 separators (type 7) plus
            // one, e.g. f(a, g(b, c)) gives 2 because the comma inside g is at depth 1.
            String token = null;
            if (input.get(i).getType() == 3 && KEYWORDS.contains(input.get(i).getValue())) {
                token = input.get(i).getValue();
            }

            /* if current token is a function */
            if (input.get(i).getType() == 3 && !("OVER".equals(token) || "PARTITION".equals(token) || "ORDER".equals(token))
                    || input.get(i).getType() == 2 && input.get(i).getOperator().getName().equals("IN")
                    || input.get(i).getType() == 9) {



                /* how many arguments does the function have ? */
                int numArgs = 0;

                /* if current token is not last in the sequencce */
                if (input.get(i).getType() == 9 || inputLength > i + 1 && input.get(i + 1).getType() == 4) {


                    /* set by parentheses count */
                    int openedParenthesesCount = 0;

                    /* iterate next elements from current position to discover function arguments */
                    for (int tmpIndex = (input.get(i).getType() == 9 ? i + 1 : i + 2);  tmpIndex < inputLength; tmpIndex++) {

                        /* if token is a closed bracket and parentheses count is 0, we ended */
                        if (openedParenthesesCount == 0 && input.get(tmpIndex).getType() == 5) {

                            // The depth-0 close test runs before the decrement below, so only the
                            // close matching the function's own parenthesis ends the scan. The
                            // last argument has no separator after it and is counted here, unless
                            // the previous token is the opening parenthesis, which gives f() a
                            // count of 0. With no matching close the scan runs to the end and that
                            // last argument is never counted.
                            if (input.get(tmpIndex - 1).getType() != 4) {
                                /* increased parameter count */
                                ++numArgs;
                            }

                            break;

                        } else if (input.get(tmpIndex).getType() == 4) {
                            /* if token is an opened bracket, increase parentheses count */
                            ++openedParenthesesCount;
                        } else if (input.get(tmpIndex).getType() == 5) {
                            /* if token is a closed bracket, decrease parentheses count */
                            --openedParenthesesCount;
                        }

                        /* if current position is a parameter and openedParenthesesCount == 0 */
                        if (openedParenthesesCount == 0 && input.get(tmpIndex).getType() == 7) {
                            /* increased parameter count */
                            ++numArgs;
                        }

                    }


                } else if (input.get(i).getType() == 2) {
                    /* if current token is an operator, set arguments count to 1, we'll process it right after */
                    numArgs = 1;
                }


                /* set arguments count to current token */
                input.get(i).setArgCount(numArgs);
            } else if (token != null && token.equals("OVER")) {

                /* OVER clause: count its PARTITION and ORDER parts */
                int constantNarg = 0;

                if (i + 1 < inputLength && input.get(i + 1).getType() == 4) {

                    String prevVar = null;
                    Token over = null;

                    /* set by parentheses count */
                    int openedParenthesesCount = 0;

                    /* iterate next elements from current position to discover function arguments */
                    for (int tmpIndex = i + 2; tmpIndex < inputLength; tmpIndex++) {

                        String innerVar = null;
                        if (input.get(tmpIndex).getType() == 3 && KEYWORDS.contains(input.get(tmpIndex).getValue())) {
                            innerVar = input.get(tmpIndex).getValue();
                        }

                        /* if token is a closed bracket and parentheses count is 0, we ended */
                        if (openedParenthesesCount == 0 && input.get(tmpIndex).getType() == 5) {

                            if (input.get(tmpIndex - 1).getType() != 4) {
                                /* increased parameter count */
                                ++constantNarg;
                            }

                            break;

                        } else if (input.get(tmpIndex).getType() == 4) {
                            /* if token is an opened bracket, increase parentheses count */
                            ++openedParenthesesCount;
                        } else if (input.get(tmpIndex).getType() == 5) {
                            /* if token is a closed bracket, decrease parentheses count */
                            --openedParenthesesCount;
                        } else if (openedParenthesesCount == 0 && innerVar != null && (innerVar.equals("PARTITION") || innerVar.equals("ORDER") || innerVar.equals("RANGE"))) {
                            prevVar = innerVar;
                            over = input.get(tmpIndex);
                            over.setArgCount(1);
                            /* increased parameter count */
                            ++constantNarg;
                        } else if (openedParenthesesCount == 0 && prevVar != null) {
                            if (prevVar.equals("PARTITION")) {

                                if (over != null && input.get(tmpIndex).getType() == 7) {
                                    over.setArgCount(over.getArgCount() + 1);
                                }

                            } else if (prevVar.equals("ORDER")) {
                                if (over != null && input.get(tmpIndex).getType() == 7) {
                                    over.setArgCount(over.getArgCount() + 1);
                                }
                            } else if (over != null && prevVar.equals("RANGE")) {
                                over.setArgCount(over.getArgCount() + 1);
                            }
                        }



                    }
                }

                input.get(i).setArgCount(constantNarg);
            }

        }



        // Second pass, a shunting-yard conversion: operands go straight to output, while
        // operators, type 3 tokens and open parentheses wait on the stack until something pops
        // them.
        for (int i = 0; i < inputLength; i++) {

            final Token token = input.get(i);

            switch (token.getType()) {
                case 1:
                case 6:
                case 8:
                    /* operands go straight to the output queue */
                    output.add(token);
                    break;
                case 3: {
                    /* BY is skipped; a token following RANGE goes to the output queue */
                    if (!token.getValue().equals("BY")) {
                        // A type 3 token arriving while a type 3 RANGE token is on top is output
                        // as an operand instead of being stacked, so RANGE stays on top and every
                        // following type 3 word is treated the same way; BY tokens never reach
                        // either the stack or the output.
                        if (!stack.isEmpty() && stack.peek().getType() == 3 && stack.peek().getValue().equals("RANGE")) {
                            output.add(token);
                            break;
                        }
                        // Other type 3 tokens wait here until the close of their argument list, a
                        // separator or the final drain pops them.
                        stack.push(token);
                    }
                    break;
                }
                case 2: {
                    // Only operators directly on top are compared; an open parenthesis or type 3
                    // token stops popping. An incoming operator pops a stacked one with a higher
                    // precedence value, or an equal value when the incoming one is
                    // left-associative; e.g. an incoming AND (400) pops a stacked = (450).
                    while (!stack.isEmpty() && stack.peek().getType() == 2) {
                        Token current = token, previous = stack.peek();
                        // A unary operator arriving on a binary one stops popping at once and is
                        // stacked above it.
                        if (current.getOperator().getArity() == 1 && previous.getOperator().getArity() == 2) {
                            break;
                        } else if (current.getOperator().isLeftAssociative() && current.getOperator().getPrecedence() <= previous.getOperator().getPrecedence()
                                || current.getOperator().getPrecedence() < previous.getOperator().getPrecedence()) {

                            // Pop previous token from stack and append it to the output queue
                            output.add(stack.pop());
                            continue;
                        }
                        break;
                    }

                    /* Place the token on the operator stack */
                    stack.push(token);
                    break;
                }
                case 4: {
                    // Parentheses open, place it on the stack
                    stack.push(token);
                    break;
                }
                case 5: {

                    // Everything above the matching open parenthesis is output. With no open
                    // parenthesis on the stack, the loop stops once the Deque empties and a
                    // mismatched-parentheses error is thrown.
                    while (!stack.isEmpty() && stack.peek().getType() != 4) {
                        output.add(stack.pop());
                    }
                    if (stack.isEmpty()) {
                        throw new IllegalArgumentException("Mismatched parentheses detected. Please check the expression");
                    }
                    stack.pop();    /* remove the open parenthesis */



                    // A type 3 token or IN waiting under the parenthesis is emitted right after
                    // its arguments, which lets Expression2 pop them by count; if x, 1 and 2 are
                    // operand tokens, x IN (1, 2) becomes x 1 2 IN.
                    if (!stack.isEmpty() && (stack.peek().getType() == 3 || (stack.peek().getType() == 2 && stack.peek().getOperator().getName().equals("IN")))) {
                        output.add(stack.pop()); /* pop the function and push onto the output */
                    }
                    break;
                }
                case 7: {
                    /* while the token at the top of the stack is not an opening parenthesis keep pouring to the output */
                    while (!stack.isEmpty()  && canPopOnSeparator(stack)) {
                        output.add(stack.pop());
                    }
                    // After the loop, a non-empty stack always has a stopper on top, so this break
                    // is the normal path. A separator needs an open parenthesis or a PARTITION or
                    // ORDER token somewhere below; otherwise the stack empties and the exception
                    // follows.
                    if (!stack.isEmpty() && !canPopOnSeparator(stack)) {
                        break;
                    }
                    throw new IllegalArgumentException("Misplaced function separator ',' or mismatched parentheses");
                }

                case 9: {

                    // The tokens after a type 9 token, up to the first type 5 token, are retyped
                    // to 10 and output as they stand, before the type 9 token itself, with no
                    // operator or parenthesis handling. Nesting is not tracked, so the first type
                    // 5 token ends the run.
                    int j = i + 1;
                    int nwords = 0;
                    while (j + nwords < inputLength) {
                        Token innerToken = input.get(j + nwords);
                        
                        if(innerToken.getType() == 5) {
                            break;
                        }

                        /* tokens up to the closing parenthesis are output as plain names */
                        innerToken.setType(10);
                        output.add(innerToken);
                        nwords++;
                    }

                    output.add(token);
                    // Skips the consumed tokens; the loop's i++ then lands on the type 5 token
                    // that stopped the run, which case 5 handles on the next iteration.
                    i += (nwords);
                    break;

                }
                default:

                    throw new IllegalArgumentException("Unknown Token type encountered. This should not happen");

            }

        }

        // Whatever is left is output in pop order; an open parenthesis still on the stack means it
        // was never closed.
        while (!stack.isEmpty()) {
            Token element = stack.pop();
            if (element.getType() == 5 || element.getType() == 4) {

                throw new IllegalArgumentException("Mismatched parentheses detected. Please check the expression");
            } else {
                output.add(element);
            }
        }

        return output.toArray(new Token[output.size()]);
    }

    /**
     * True for an operator or a type 3 token other than PARTITION and ORDER; false for an open
     * parenthesis and for those two keywords. So a comma in PARTITION BY a, b stops popping at
     * PARTITION, since BY was dropped and a was already output. Callers check isEmpty first,
     * because peek on an empty Deque returns null.
     */
    private static boolean canPopOnSeparator(Deque<Token> tokens) {
        boolean result = false;
        if(tokens.peek().getType() == 3) {
            result = true;
            String value = tokens.peek().getValue();
            if(value.equals("PARTITION") || value.equals("ORDER")) {
                result = false;
            }
        } else if(tokens.peek().getType() != 4) {
                result = true;
        }

        return result;
    }
}
