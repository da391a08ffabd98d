/*
 * Evaluates an arithmetic formula to a double and can also rebuild its text. A Tokenizer supplies
 * tokens one at a time, and evaluateTerm reads an operand and then climbs binary operator levels
 * recursively; every call shares the current token and the tokenizer position. Each identifier
 * goes to evaluateFunction. That method reads the numeric value map when one was given, runs an
 * aggregate over rowIndexes when the name sits inside an aggregate call, or else loads a
 * calculated field and evaluates it with a nested evaluator. evaluate() and render() both reset
 * the tokenizer first, so either can be called repeatedly.
 */
package com.quatalor.formula.eval;

import com.quatalor.query.execution.FieldLoader;
import com.quatalor.pivot.tuple.ResponseRecord;
import com.quatalor.pivot.tuple.TupleBuilder;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.CalculatedField;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.FilterCondition;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaEvaluator {
    private static final Logger logger = LoggerFactory.getLogger(FormulaEvaluator.class);

    public static final String DOT = ".";
    public static final String CLOSE_PAREN_TEXT = ")";

    /**
     * The one-argument constructor stores the expression unchanged; the others first remove
     * carriage returns and turn line feeds into spaces.
     */
    private String expression;
    private Tokenizer tokenizer;
    /**
     * Current lookahead token shared by every recursive evaluateTerm call. A branch consumes it by
     * calling tokenizer.next(), and a branch that stops leaves it for its caller to inspect.
     */
    private Token token;
    private String output;
    /**
     * Marker stack for open aggregate calls. AGGREGATE is pushed after an aggregate name and its
     * opening parenthesis, and popped when the close parenthesis is consumed; evaluate() and
     * render() recreate it empty.
     */
    private List<Integer> argumentStack;
    private TupleBuilder source;
    private ColumnInfo2 model;
    private int startIndex;
    public Map<String, String> textValues;
    /**
     * When non-null, identifiers are looked up in this map only, and any aggregate name around
     * them is ignored.
     */
    public Map<String, Double> numericValues;
    public ResponseRecord rowFilter;
    /**
     * Rows an aggregate runs over; sum skips negative entries, while record() with no column
     * counts every entry.
     */
    private List<Integer> rowIndexes;
    /**
     * Column selection for aggregates: when it is null or empty every column index takes part,
     * otherwise only indexes present as keys.
     */
    private HashMap<Integer, Integer> columnFilter;
    /**
     * Aggregates compute only in phase 0; in any other phase they return 0.
     */
    private int phase;
    private FilterCondition filterA = null;
    private FilterCondition filterB = null;
    /**
     * Cleared by evaluate() and set whenever an aggregate branch produced its result.
     */
    public boolean aggregated;
    // storage results for aggregate functions (keyed by column name)
    public Map<String, Double> aggregateResults;

    /**
     * Leaves the model, the value maps and aggregateResults unset, and skips the line-break
     * cleanup; render() needs only the tokenizer and formatValue.
     */
    public FormulaEvaluator(String expression) {
        this.output = "";
        tokenize(expression);
    }

    public FormulaEvaluator(String expression, ColumnInfo2 model, Map<String, String> values, 
            ResponseRecord rowFilter) {
        this.output = "";
        this.model = model;
        this.textValues = values;
        this.rowFilter = rowFilter;
        this.aggregateResults = new HashMap<String, Double>();
        // Once CR is dropped and LF becomes a space, a formula typed over several lines splits
        // correctly, because the tokenizer separates words only on spaces and tabs: "a\r\n+b"
        // becomes "a +b".
        expression = CommonUtil.regexReplace(expression, "\r", "");
        expression = CommonUtil.regexReplace(expression, "\n", " ");
        tokenize(expression);
    }

    public FormulaEvaluator(String expression, ColumnInfo2 model, Map<String, Double> values) {
        this.output = "";
        this.model = model;
        // Because this map is set, evaluateFunction answers every identifier from it, and
        // aggregates and calculated fields are never consulted.
        this.numericValues = values;
        this.aggregateResults = new HashMap<String, Double>();
        expression = CommonUtil.regexReplace(expression, "\r", "");
        expression = CommonUtil.regexReplace(expression, "\n", " ");
        tokenize(expression);
    }

    /**
     * Full context for aggregates. evaluateFunction also uses this form to evaluate a calculated
     * field, passing on its own source, rows, column filter, phase and filters.
     */
    public FormulaEvaluator(String expression, ColumnInfo2 model, 
            TupleBuilder source, int startIndex, 
            List<Integer> rowIndexes, 
            HashMap<Integer, Integer> columnFilter, 
            int phase, 
            FilterCondition filterA, FilterCondition filterB) {
        this.output = "";
        this.source = source;
        this.model = model;
        this.startIndex = startIndex;
        this.columnFilter = columnFilter;
        this.rowIndexes = rowIndexes;
        this.phase = phase;
        this.filterA = filterA;
        this.filterB = filterB;
        this.aggregateResults = new HashMap<String, Double>();
        expression = CommonUtil.regexReplace(expression, "\r", "");
        expression = CommonUtil.regexReplace(expression, "\n", " ");
        tokenize(expression);
    }

    private void tokenize(String expression) {
        this.expression = expression;
        this.tokenizer = new Tokenizer(this.expression);
    }

    /**
     * Reads the first token and evaluates one term at minimum level 0, so every binary operator is
     * accepted at the top. Evaluation ends at the first token that cannot continue the expression
     * and the rest is ignored, so "2 )" gives 2.
     */
    public double evaluate(Connection conn, UserSession s, RequestHandler qc) throws GenericException {
        this.aggregated = false;
        if (tokenizer == null) {
            return Double.NaN;
        } else {
            tokenizer.reset();
        }
        token = tokenizer.next();
        argumentStack = new ArrayList<Integer>();
        return evaluateTerm(conn, s, qc, null, 0);
    }

    /**
     * Rebuilds the formula from its tokens as prefix, text and suffix, passing identifiers through
     * formatValue. Each skipped space or tab becomes one space, and blanks after the last token
     * produce no token, so "a\t+ b " renders as "a + b".
     */
    public String render() {
        if (tokenizer == null) {
            return null;
        } else {
            tokenizer.reset();
        }
        output = "";
        token = tokenizer.next();
        argumentStack = new ArrayList<Integer>();
        String display;
        // next() returns an END token instead of null once the input runs out, so END is what ends
        // this loop.
        while (token != null) {
            String formattedValue = "";
            if (token.type == Token.IDENTIFIER) {
                formattedValue = formatValue(token.text);
                display = token.prefix + formattedValue + token.suffix;
            } else if (token.type == Token.END) {
                break;
            } else {
                display = token.prefix + token.text + token.suffix;
            }
            output += display;
            token = tokenizer.next();
        }
        return output;
    }

    /**
     * Precedence climbing. The first loop reads one operand. The second loop applies binary
     * operators whose level is at least minPower, parsing each right operand one level above
     * the operator's own (^ at its own level, so it groups to the right). For "2+3*4", the plus
     * (level 7) parses its right side at minPower 8; there 3 is read and the times (level 8) is
     * taken, giving 12, so the result is 2+12 = 14; in "10-4-3" the second minus stops the right
     * side, giving (10-4)-3. An operator below minPower stops the loop and stays in token for the
     * caller.
     */
    private double evaluateTerm(Connection conn, UserSession s, RequestHandler qc, Object leftOperand, 
            int minPower) throws GenericException {
        double value = Double.NaN;
        double value2 = Double.NaN;
        // Set once a complete operand has been read; a prefix plus leaves it false so the loop
        // keeps going.
        boolean ignore = false;
        // Operand = Number | '+' Number | '-' Number | (' Expr ')' | ID(' ArgList ')
        while (token != null) {
            switch (token.type) {
            case Token.MINUS:
                token = tokenizer.next();
                // UNARY_MINUS (14) is above every binary level, so only the next operand is
                // negated. In "-2^2" the binary loop applies the power afterwards, giving (-2)^2 =
                // 4.
                value2 = evaluateTerm(conn, s, qc, Integer.valueOf(0), Token.UNARY_MINUS);
                // A NaN operand leaves value as it was; if value already holds a number, the
                // operand is subtracted from it.
                if (!Double.isNaN(value2)) {
                    if (Double.isNaN(value)) {
                        value = value2 * -1;
                    } else {
                        value = value - value2;
                    }
                }
                ignore = true;
                break;
            case Token.PLUS:
                token = tokenizer.next();
                break;
            case Token.OPEN_PAREN:
                // bracketed expression
                token = tokenizer.next();
                // The closing parenthesis is consumed only if it is present. Without it the
                // operand is not marked complete, and the loop looks at the current token again.
                value = evaluateTerm(conn, s, qc, Integer.valueOf(0), 0);
                if (tokenizer.tokenType == Token.CLOSE_PAREN) {
                    token = tokenizer.next();
                    ignore = true;
                }
                break;
            case Token.IDENTIFIER:
                value = evaluateFunction(conn, s, qc, token.text, null);
                token = tokenizer.next();
                ignore = true;
                break;
            // Only an aggregate name followed by "(" is evaluated. A single identifier argument is
            // aggregated. An empty "()" passes an empty column name, which only record turns into
            // a row count. Any other argument is evaluated as a plain expression, without the
            // aggregate.
            case Token.AGGREGATE:
                String aName = token.text;
                token = tokenizer.next();
                if (token.type == Token.OPEN_PAREN) {
                    argumentStack.add(Token.AGGREGATE);
                    token = tokenizer.next();
                    if (token.type == Token.IDENTIFIER) {
                        value = evaluateFunction(conn, s, qc, token.text, aName.toLowerCase());
                        token = tokenizer.next();
                    } else if (token.type == Token.CLOSE_PAREN) {
                        value = evaluateFunction(conn, s, qc, "", aName.toLowerCase());
                    } else {
                        value = evaluateTerm(conn, s, qc, null, 0);
                    }
                    // The close parenthesis is consumed and the marker popped only if it comes
                    // straight after the argument.
                    if (token.type == Token.CLOSE_PAREN) {
                        token = tokenizer.next();
                        if (! argumentStack.isEmpty()) {
                            argumentStack.remove(argumentStack.size() -1);
                        }
                    }
                    ignore = true;
                }
                break;
            case Token.NOT:
                token = tokenizer.next();
                // The operand is parsed at level 5, below + and -, so the negation covers a whole
                // sum; NaN or zero gives 1, anything else gives 0.
                value2 = evaluateTerm(conn, s, qc, leftOperand, 5);
                if (Double.isNaN(value2) || value2 == 0) {
                    value = 1;
                } else {
                    value = 0;
                }
                break;
            case Token.NUMBER:
                value = CommonUtil.parseDoubleOrNaN(token.text);
                token = tokenizer.next();
                ignore = true;
                break;
            // A close parenthesis, comma or END where an operand is expected ends the term with
            // value still NaN, so "()" evaluates to NaN.
            default:
                ignore = true;
                break;
            }
            if (ignore) {
                break;
            }
        }

        // binary operators; precedence levels: + and - 7, * and / 8, ^ 11
        boolean stop = false;
        while (!stop) {
            int opType = token.type;

            switch (opType) {
            case Token.PLUS:
                if (minPower <= 7) {
                    token = tokenizer.next(); 
                    // Parsing the right operand at level 8 means any *, / or ^ after it is applied
                    // first, and a further + or - after it.
                    value2 = evaluateTerm(conn, s, qc, Double.valueOf(value), 8); 
                    @SuppressWarnings("rawtypes")
                    List v2 = new ArrayList();
                    v2.add(Double.valueOf(value));
                    v2.add(Double.valueOf(value2));
                    // applyOperator treats a NaN side of + or - as missing instead of propagating
                    // it.
                    value = applyOperator(v2, opType).doubleValue();
                } else {
                    stop = true; 
                }
                break;
            case Token.MINUS:
                if (minPower <= 7) {
                    token = tokenizer.next(); 
                    value2 = evaluateTerm(conn, s, qc, Double.valueOf(value), 8); 
                    @SuppressWarnings("rawtypes")
                    List v2 = new ArrayList();
                    v2.add(Double.valueOf(value));
                    v2.add(Double.valueOf(value2));
                    value = applyOperator(v2, opType).doubleValue();
                } else {
                    stop = true; 
                }
                break;
            case Token.TIMES:
            case Token.DIVIDE:
                if (minPower <= 8) {
                    token = tokenizer.next(); 
                    // Level 9 keeps a following ^ on the right operand, while a +, -, * or / stops
                    // the recursive call and comes back here.
                    value2 = evaluateTerm(conn, s, qc, Double.valueOf(value), 9); 
                    @SuppressWarnings("rawtypes")
                    List v2 = new ArrayList();
                    v2.add(Double.valueOf(value));
                    v2.add(Double.valueOf(value2));
                    value = applyOperator(v2, opType).doubleValue();
                } else {
                    stop = true; 
                }
                break;
            case Token.POWER:
                if (minPower <= 11) {
                    token = tokenizer.next(); 
                    // Level 11 makes the right operand take just the next operand and any further
                    // ^ operators.
                    value2 = evaluateTerm(conn, s, qc, Double.valueOf(value), 11); 
                    @SuppressWarnings("rawtypes")
                    List v2 = new ArrayList();
                    v2.add(Double.valueOf(value));
                    v2.add(Double.valueOf(value2));
                    value = applyOperator(v2, opType).doubleValue();
                } else {
                    stop = true; 
                }
                break;
            case Token.END:
                stop = true;
                break;
            // Close parentheses and commas end the term and stay in token, which lets the
            // parenthesis branch see the CLOSE_PAREN it waits for.
            default:
                stop = true;
                break;
            }
        }

        return value;
    }

    /**
     * Evaluate a column value given the column name, optionally as the argument
     * of an aggregate function.
     * 
     * @param text
     * @param aggregateName
     * @return value as double or NaN if no value is found
     * @throws GenericException
     */
    protected double evaluateFunction(Connection db, UserSession s, RequestHandler qc, 
            String text, String aggregateName) throws GenericException {
        String columnName;
        String columnNameB = null;
        String filterCondition = null;
        String conditionResultTrue = null;
        String conditionResultFalse = null;
        String filterValue = null;
        Map<String, String> conditionFunction = null;

        // Stays NaN whenever no source below supplies a value.
        double result = Double.NaN;
        columnName = text.trim();
        if (!columnName.isEmpty()) {
            // Bracketed names are parsed into one of three forms before lookup; a name without
            // brackets is used as written.
            if (columnName.charAt(0) == '[' && columnName.charAt(columnName.length() - 1) == ']') {
                // [condition ? true : false], [column=value], [column,filtercolumn=value] or [column]
                String filter = columnName.substring(1, columnName.length() - 1);
                // A name with both ? and : becomes a conditional: "[p=1 ? c : d]" gives condition
                // "p=1", true result "c", false result "d" and column name "condition". The first
                // ? must come before the first :, or substring throws
                // StringIndexOutOfBoundsException.
                if (filter.indexOf("?") > -1 && filter.indexOf(":") > -1) {
                    int offsetA = filter.indexOf("?");
                    int offsetB = filter.indexOf(":");
                    String filterFunction = filter.substring(0, offsetA).trim();
                    conditionResultTrue = filter.substring(offsetA+1, offsetB).trim();
                    conditionResultFalse = filter.substring(offsetB+1).trim();
                    conditionFunction = parseCondition(filterFunction);
                    columnName = "condition";
                } else if (filter.indexOf('=') > -1) {
                    filterCondition = "=";
                    columnName = filter.substring(0, filter.indexOf('='));
                    filterValue = filter.substring(filter.indexOf('=') + 1);
                    if (columnName.indexOf(',') > -1) {
                        columnNameB = columnName.substring(columnName.indexOf(',')+1);
                        columnName = columnName.substring(0, columnName.indexOf(','));
                    } else {
                        columnNameB = columnName;
                    }
                } else {
                    // A plain "[a]" only loses its brackets.
                    columnName = filter;
                }
            }
        }

        // With a numeric map, only the map counts, and a missing key gives NaN.
        if (numericValues != null) {
            if (numericValues.containsKey(columnName)) {
                result = numericValues.get(columnName).doubleValue();
            }
        } else if (aggregateName != null) {
            String aggr = aggregateName.toLowerCase();
            List<Integer> filterIndexes = new ArrayList<Integer>();
            List<Integer> indexes = new ArrayList<Integer>(); 
            indexes = this.findColumnIndexes(columnName);
            if (filterCondition != null) {
                // filterIndexes stays empty when there is no = filter, and isRowExcluded then
                // excludes no row.
                filterIndexes = this.findColumnIndexes(columnNameB);
                // One pair of surrounding parentheses is removed, so "(x)" is matched as "x". An
                // empty value after = makes charAt throw StringIndexOutOfBoundsException.
                if (filterValue.charAt(0) == '(' && filterValue.charAt(filterValue.length()-1) == ')') {
                    filterValue = filterValue.substring(1, filterValue.length()-1);
                }
            }

            // An empty column name comes only from "name()"; record returns the number of entries
            // in rowIndexes, and every other aggregate leaves NaN.
            if (columnName.isEmpty() ) {
                if (aggr.equals("record")) {
                    // record() returns the number of rows (records)
                    result = rowIndexes.size();
                    this.aggregated = true;
                }
            } else if (indexes.isEmpty() && conditionFunction == null) {
                // unknown column
            } else if (aggr.equals("count")) {
                // Counts the distinct keys gathered in uniqueCodes across all rows and selected
                // columns, and stores the count under the column name.
                if (phase == 0) {
                    Map<Object, Integer> uniqueCodes = new HashMap<Object, Integer>();
                    for (int index = 0; index < rowIndexes.size(); index++) {
                        for (int z = 0; z < indexes.size(); z++) {
                            int questionIndex = indexes.get(z).intValue();
                            // A null or empty columnFilter selects every column; otherwise an
                            // index must be a key in it.
                            if (columnFilter != null 
                                    && ! columnFilter.isEmpty() 
                                    && ! columnFilter.containsKey(questionIndex)) {
                                // column is not selected
                            } else {
                                Object uniqueKey;
                                String cellValue = null;
                                uniqueKey = cellValue;
                                if (!uniqueCodes.containsKey(uniqueKey)) {
                                    uniqueCodes.put(uniqueKey, 1);
                                }
                            }
                        }
                    }
                    this.aggregated = true;
                    result = uniqueCodes.size();
                    if (!indexes.isEmpty()) {
                        this.aggregateResults.put(columnName, result);
                    }
                } else {
                    result = 0;
                }
            } else if (aggr.equals("strlength")) {
                // Adds up cell value lengths, or in the conditional form the condition result for
                // each row, over the rows that pass the filter.
                if (phase == 0) {
                    // Starting from NaN instead of 0 means that when nothing contributes, the
                    // result stays NaN.
                    Double lengthValue = Double.NaN;
                    double n;
                    for (int index = 0; index < rowIndexes.size(); index++) {
                        if (! isRowExcluded(filterIndexes, index, filterCondition, filterValue)) {
                            // special condition aggregate
                            if (conditionFunction != null && conditionFunction.containsKey("op")) {
                                n = evaluateCondition(conditionFunction, null, 
                                        conditionResultTrue, 
                                        conditionResultFalse);
                                if (! Double.isNaN(n)) {
                                    if (Double.isNaN(lengthValue)) {
                                        lengthValue = n;
                                    } else {
                                        lengthValue = lengthValue + n;
                                    }
                                }
                            } else {
                                for (int z = 0; z < indexes.size(); z++) {
                                    int questionIndex = indexes.get(z).intValue();
                                    if (columnFilter != null 
                                            && ! columnFilter.isEmpty() 
                                            && ! columnFilter.containsKey(questionIndex)) {
                                        // column is not selected
                                        continue;
                                    }
                                    String cellValue = null;
                                    n = cellValue == null ? Double.NaN : cellValue.length();
                                    {
                                        if (! Double.isNaN(n)) {
                                            if (Double.isNaN(lengthValue)) {
                                                lengthValue = n;
                                            } else {
                                                lengthValue = lengthValue + n;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    this.aggregated = true;
                    result = lengthValue;
                    if (!indexes.isEmpty()) {
                        this.aggregateResults.put(columnName, result);
                    }
                } else {
                    result = 0;
                }
            } else if (aggr.equals("sum")) {
                // Adds the numeric value of every selected cell in the rows that pass the filter,
                // skipping rows with a negative entry in rowIndexes. Non-numeric cells add
                // nothing, so values 3, NaN and 4 give 7, and a sum with no numeric value stays
                // NaN.
                if (phase == 0) {
                    Double withinValue = Double.NaN;
                    double n;
                    for (int index = 0; index < rowIndexes.size(); index++) {
                        if (rowIndexes.get(index) < 0) {
                            continue;
                        }
                        if (! isRowExcluded(filterIndexes, index, filterCondition, filterValue)) {
                            // special condition aggregate
                            if (conditionFunction != null && conditionFunction.containsKey("op")) {
                                n = evaluateCondition(conditionFunction, null, 
                                        conditionResultTrue, 
                                        conditionResultFalse);
                                if (! Double.isNaN(n)) {
                                    if (Double.isNaN(withinValue)) {
                                        withinValue = n;
                                    } else {
                                        withinValue = withinValue + n;
                                    }
                                }
                            } else {
                                for (int z = 0; z < indexes.size(); z++) {
                                    int questionIndex = indexes.get(z).intValue();
                                    if (columnFilter != null 
                                            && ! columnFilter.isEmpty() 
                                            && ! columnFilter.containsKey(questionIndex)) {
                                        // column is not selected
                                        continue;
                                    }
                                    String cellValue = null;
                                    n = CommonUtil.parseDoubleOrNaN(cellValue);
                                    {
                                        if (! Double.isNaN(n)) {
                                            if (Double.isNaN(withinValue)) {
                                                withinValue = n;
                                            } else {
                                                withinValue = withinValue + n;
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                    if (!indexes.isEmpty()) {
                        // Stored even when the sum is NaN, provided the column was found.
                        this.aggregateResults.put(columnName, withinValue);
                    }
                    this.aggregated = true;
                    result = withinValue;
                } else {
                    result = 0;
                }
            } else if (aggr.equals("record")) {
                // Counts the rows that pass the = filter; the column itself only has to exist or
                // carry a condition.
                if (phase == 0) {
                    int count = 0;
                    for (int index = 0; index < rowIndexes.size(); index++) {
                        if (! isRowExcluded(filterIndexes, index, filterCondition, filterValue)) {
                            count++;
                        }
                    }
                    result = (double) count;
                    this.aggregated = true;
                    if (!indexes.isEmpty()) {
                        this.aggregateResults.put(columnName, result);
                    }
                } else {
                    result = 0;
                }
            } else if (aggr.equals("avg")) {
                // d adds up the numeric values, while n counts every selected cell in a passing
                // row, numeric or not. So 4, NaN and 8 average to 12 / 3 = 4, and with nothing
                // counted the result is 0, not NaN.
                if (phase == 0) {
                    double d = 0;
                    double n = 0;
                    double avg = 0;
                    double n2;
                    for (int index = 0; index < rowIndexes.size(); index++) {
                        for (int z = 0; z < indexes.size(); z++) {
                            int questionIndex = indexes.get(z).intValue();
                            if (columnFilter != null 
                                    && ! columnFilter.isEmpty() 
                                    && ! columnFilter.containsKey(questionIndex)) {
                                // column is not selected
                                continue;
                            }
                            String cv = null;
                            if (! isRowExcluded(filterIndexes, index, filterCondition, filterValue)) {
                                n2 = CommonUtil.parseDoubleOrNaN(cv);
                                if (! Double.isNaN(n2)) {
                                    d = d + n2;
                                }
                                n++;
                            }
                        }
                    }
                    avg = 0;
                    if (n > 0) {
                        avg = d / n;
                    }
                    result = avg;
                    if (!indexes.isEmpty()) {
                        this.aggregateResults.put(columnName, result);
                    }
                    this.aggregated = true;
                } else {
                    result = 0;
                }
            } else if (aggr.equals("cumul")) {
                if (phase == 0) {
                    double d = 0;
                    double n2;
                    for (int index = 0; index < rowIndexes.size(); index++) {
                        for (int z = 0; z < indexes.size(); z++) {
                            int questionIndex = indexes.get(z).intValue();
                            if (columnFilter != null 
                                    && ! columnFilter.isEmpty() 
                                    && ! columnFilter.containsKey(questionIndex)) {
                                // column is not selected
                                continue;
                            }
                            String cv = null;
                            if (! isRowExcluded(filterIndexes, index, filterCondition, filterValue)) {
                                n2 = CommonUtil.parseDoubleOrNaN(cv);
                                if (! Double.isNaN(n2)) {
                                    d = d + n2;
                                }
                            }
                        }
                    }
                    result = d;
                    if (!indexes.isEmpty()) {
                        this.aggregateResults.put(columnName, result);
                    }
                    this.aggregated = true;
                } else {
                    result = 0;
                }
            }

        } else {
            List<ResponseRecord> record = null;

            if (conditionFunction != null && conditionFunction.containsKey("op")) {
                result = evaluateCondition(conditionFunction, record, conditionResultTrue, 
                        conditionResultFalse);
            } else if (textValues != null && textValues.containsKey(columnName)) {
                result = CommonUtil.parseDoubleOrNaN(textValues.get(columnName));
            } else {

                // 1) look at value of local column
                List<Integer> indexes = findColumnIndexes(columnName);
                if (! indexes.isEmpty() && record != null && indexes.get(0).intValue() < record.size()) {
                    result = CommonUtil.parseDoubleOrNaN(record.get(indexes.get(0).intValue()).code);
                    this.aggregateResults.put(columnName, result);
                } else {
                    // calculated field (kind 23) has a formula to evaluate
                    ColumnInfo2 column; 
                    // Otherwise the name is looked up among the model's field links and loaded. A
                    // column of kind 23 is cast to CalculatedField, its formula is evaluated by a
                    // nested evaluator sharing this evaluator's rows and filters, and the result
                    // is stored under the name.
                    column = findDefinition(db, s, qc, columnName); 
                    if (column != null && column.type == MetadataObject.TYPE_FORMULA_MEASURE) {
                        CalculatedField calcField = (CalculatedField)column;
                        FormulaEvaluator calcFunction;
                        calcFunction = new FormulaEvaluator(calcField.formula, column, 
                                this.source, this.startIndex, this.rowIndexes, 
                                this.columnFilter, this.phase, this.filterA, this.filterB);
                        result = calcFunction.evaluate(db, s, qc);
                        this.aggregateResults.put(columnName, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true when a row filter is set and the row value does not match it.
     * 
     * @param filterIndexes
     * @param index
     * @param filterCondition
     * @param filterValue
     * @return
     */
    private boolean isRowExcluded(List<Integer> filterIndexes, 
            int index, String filterCondition, String filterValue) {
        boolean result = false;
        // filterIndexes is non-empty only when an = filter was parsed, so filterCondition and
        // filterValue are non-null here; without a filter every row is kept.
        if (!filterIndexes.isEmpty()) {
            String cv;
            cv = null;
            boolean ignore = false;
            if (filterCondition.equals("=") && filterValue.equals(cv)) {
                ignore = true;
            }
            if (! ignore) {
                result = true;
            }
        }
        return result;
    }

    /** 
     * Evaluates a condition such as [name=value ? whenTrue : whenFalse] for a record.
     * @param conditionFunction
     * @param record
     * @param conditionResultTrue
     * @param conditionResultFalse
     * @return
     */
    private double evaluateCondition(Map<String, String> conditionFunction, 
            List<ResponseRecord> record, 
            String conditionResultTrue, 
            String conditionResultFalse) {
        // Stays NaN unless the named column is found in the record and the operator picks a result
        // text.
        double matchResult = Double.NaN;
        String paramResult = null;
        // pname names the column whose record value is compared; the column's first index is its
        // position in the record.
        List<Integer> paramValueIndexes = findColumnIndexes(conditionFunction.get("pname"));
        Object otherCondition = null;
        if (! paramValueIndexes.isEmpty() 
                && record != null && paramValueIndexes.get(0).intValue() < record.size()) {
            String paramValue = record.get(paramValueIndexes.get(0).intValue()).code;
            String matchValue = conditionFunction.get("pvalue");
            String opName = conditionFunction.get("op");
            // Single quotes around the value are removed, so 'x' matches x.
            if (matchValue.startsWith("'") && matchValue.endsWith("'")) {
                matchValue = matchValue.substring(1, matchValue.length()-1);
            }
            // = needs exact, case-sensitive string equality. like matches when the record value
            // contains the text, so like 'ab' matches cab. The in operator from parseCondition has
            // no branch here, so it gives NaN.
            if (opName.equals("=")) {
                if (matchValue.equals(paramValue)) {
                    paramResult = conditionResultTrue;
                } else {
                    paramResult = conditionResultFalse;
                }
            } else if (opName.equals("like")) {
                if (paramValue.indexOf(matchValue) > -1) {
                    paramResult = conditionResultTrue;
                } else {
                    paramResult = conditionResultFalse;
                }
            }
        }
        if (paramResult != null) {
            // The chosen result is first tried as a column name, whose record value is parsed.
            // Otherwise it is parsed as a number, so in "[p=1 ? c : 5]" a false condition yields 5
            // when no column is named 5.
            List<Integer> paramResultIndexes = findColumnIndexes(paramResult);
            if (! paramResultIndexes.isEmpty() && paramResultIndexes.get(0).intValue() < record.size()) {
                matchResult = CommonUtil.parseDoubleOrNaN(record.get(paramResultIndexes.get(0).intValue()).code);
            } else {
                matchResult = CommonUtil.parseDoubleOrNaN(paramResult);
            }

        }
        return matchResult;
    }

    /**
     * Tries = first, then " in ", then " like ", splitting at the first occurrence into trimmed
     * pname and pvalue. Because = comes first, "a like 'x=y'" becomes an = test on "a like 'x". in
     * and like need a space on each side, and with no operator the map is empty, so callers find
     * no op key.
     */
    private Map<String, String> parseCondition(String filterFunction) {
        Map<String, String> conditionFunction = new HashMap<String, String>();
        int offset;
        if ((offset = filterFunction.indexOf("=")) > -1) {
            conditionFunction.put("op", "=");
            conditionFunction.put("pname", filterFunction.substring(0, offset).trim());
            conditionFunction.put("pvalue", filterFunction.substring(offset+1).trim());
        } else if ((offset = filterFunction.indexOf(" in ")) > -1){ 
            conditionFunction.put("op", "in");
            conditionFunction.put("pname", filterFunction.substring(0, offset).trim());
            conditionFunction.put("pvalue", filterFunction.substring(offset+" in ".length()).trim());
        } else if ((offset = filterFunction.indexOf(" like ")) > -1){ 
            conditionFunction.put("op", "like");
            conditionFunction.put("pname", filterFunction.substring(0, offset).trim());
            conditionFunction.put("pvalue", filterFunction.substring(offset+" like ".length()).trim());
        }
        return conditionFunction;
    }

    /**
     * @param name2 column name
     * @return the indexes of the column, empty if it is not found
     */
    private List<Integer> findColumnIndexes(String name2) {
        List<Integer> result;
        result = new ArrayList<Integer>();
        if (name2 != null) {
            // Linear scan of the model's columns. The first exact, case-sensitive name match
            // returns that column's own indexes list; a null or unknown name gives a new empty
            // list.
            for (int i = 0; i < this.model.children.size(); i++) {
                if (name2.equals(this.model.children.get(i).name)) {
                    result = this.model.children.get(i).indexList;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * @param db
     * @param s
     * @param qc
     * @param name2 field link name
     * @return the loaded column definition, or null if it is not found
     * @throws GenericException
     */
    private ColumnInfo2 findDefinition(Connection db, UserSession s, RequestHandler qc, 
            String name2) throws GenericException {
        ColumnInfo2 result = null;
        if (name2 != null) {
            // Takes the first field link whose name matches exactly and loads it through
            // FieldLoader on every call; a null or unmatched name gives null.
            for (int i = 0; i < this.model.getFieldLinks().size(); i++) {
                if (name2.equals(this.model.getFieldLinks().get(i).name)) {
                    result = FieldLoader.load(db, s, qc, 
                            this.model.getFieldLinks().get(i), 0, null, null);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Format an identifier for render(); returns it unchanged.
     * 
     * @param text
     * @return
     */
    protected String formatValue(String text) {
        // Returns the text unchanged; because the method is protected, a subclass can override it
        // to change how render() shows identifiers.
        return text;
    }

    /**
     * Apply a binary operator to two values.
     * 
     * @param values left and right operand
     * @param opType
     * @return
     */
    private Double applyOperator(List<Double> values, int opType) {
        double arg2 = values.get(1).doubleValue();
        double arg1 = values.get(0).doubleValue();
        double value = Double.NaN;
        switch (opType) {
        case Token.PLUS:
            // A NaN side counts as missing: 5 + NaN gives 5, and NaN + NaN stays NaN.
            if (!Double.isNaN(arg1) && !Double.isNaN(arg2)) {
                value = arg1 + arg2;
            } else if (!Double.isNaN(arg1)) {
                value = arg1;
            } else if (!Double.isNaN(arg2)) {
                value = arg2;
            }
            break;
        case Token.MINUS:
            // A NaN left side is treated like 0, so NaN - 3 gives -3.
            if (!Double.isNaN(arg1) && !Double.isNaN(arg2)) {
                value = arg1 - arg2;
            } else if (!Double.isNaN(arg1)) {
                value = arg1;
            } else if (!Double.isNaN(arg2)) {
                value = arg2 * -1;
            }
            break;
        case Token.TIMES:
            // Multiplication and Math.pow below follow IEEE rules, so a NaN operand gives NaN; the
            // one exception is Math.pow with a zero exponent, which returns 1.
            value = arg1 * arg2;
            break;
        case Token.DIVIDE:
            // A zero divisor, including -0.0, gives NaN instead of an infinity; a NaN divisor
            // falls through to the division and also gives NaN.
            if (!Double.isNaN(arg2) && arg2 == 0) {
                value = Double.NaN; 
            } else {
                value = arg1 / arg2;
            }
            break;
        case Token.POWER:
            value = Math.pow(arg1, arg2);
            break;
        }

        return Double.valueOf(value);
    }

}
