/*
 * Turns a raw item value into display text using an optional expression. A leading "#" marks a
 * script run by a shared strict JEXL engine. Anything else is a template whose ${VALUE} and
 * ${value} placeholders are replaced by the value.
 */
package com.quatalor.igc.meta;

import com.quatalor.igc.query.parser.ScriptEvaluator;
import com.quatalor.igc.query.parser.StrictArithmetic;
import com.quatalor.plugin.EvalHelper;
import com.quatalor.utility.CommonUtil;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;

/**
 * Evaluates an expression definition to get a display value from an
 * underlying item value.
 *
 */
public class ExpressionValue {

    private String value;
    private String label;
    public String expression;
    public boolean hasResult = false;

    private static final JexlEngine ENGINE;

    static {
        // The strict, non-silent settings make evaluation errors throw rather than yield null. Up
        // to 512 parsed expressions are cached across all instances.
        ENGINE = new JexlEngine(null, new StrictArithmetic(), null, null);
        ENGINE.setCache(512);
        ENGINE.setLenient(false);
        ENGINE.setSilent(false);
        ENGINE.setStrict(true);
    }

    public ExpressionValue(String value, String label, String expression) {
        this.value = value;
        this.label = label;
        this.expression = expression;
    }

    public String evaluate() {
        String usedData = value;
        if (expression != null && !expression.isEmpty()) {
            String exp = expression;
            if (exp.startsWith("#")) {
                // The text after "#" is converted by ScriptEvaluator before compiling. The script
                // sees the value as both value and VALUE, plus an EvalHelper as helper.
                exp = ScriptEvaluator.toJexlExpression(exp.substring(1));
                Expression compiledScript = ENGINE.createExpression(exp);
                JexlContext jc = new MapContext();
                jc.set("value", value);
                jc.set("VALUE", value);
                jc.set("helper", new EvalHelper());
                Object evalResult = compiledScript.evaluate(jc);
                // A null script result keeps the raw value.
                if (evalResult != null) {
                    usedData = evalResult.toString();
                }
            } else {
                // Example: expression "Total: ${value}" with value "42" gives "Total: 42".
                usedData = CommonUtil.regexReplace(exp, "\\$\\{VALUE\\}", value);
                usedData = CommonUtil.regexReplace(usedData, "\\$\\{value\\}", value);
            }
        }
        return usedData;
    }

    public String getLabel() {
        return label;
    }
}
