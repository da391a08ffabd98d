/*
 * Represents one node of a parsed formula tree and renders it, recursively, as SQL text. The
 * nodeType field picks how a node prints: variables become ${name} placeholders, strings become
 * single-quoted literals, fields become bracketed names or the field's own SQL, and function nodes
 * combine their children's SQL according to the token definition's type and name.
 * containsAggregate walks the same child list depth first to report whether any function node in
 * the subtree is flagged as an aggregate. Both methods read the public fields directly, so callers
 * must fill nodeType, tokenDef or fieldRef, text and children before calling them.
 */
package com.quatalor.formula.token;

import com.quatalor.engine.formula.model.FieldRef;
import com.quatalor.engine.formula.model.TokenDef;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormulaToken extends com.quatalor.engine.formula.core.BaseToken  {
    private static final Logger log = LoggerFactory.getLogger(FormulaToken.class) ;

    /**
     * Node type codes compared against nodeType; any other value falls to the default case of
     * toSql and renders as an empty string.
     */
    public static final int TYPE_FUNCTION = 1 ; 
    public static final int TYPE_NUMBER = 2 ; 
    public static final int TYPE_STRING = 5 ; 
    public static final int TYPE_FIELD = 6 ; 
    public static final int TYPE_VARIABLE = 8 ; 
    
    /**
     * Selects the branch of toSql; a TYPE_FUNCTION node needs a non-null tokenDef and a TYPE_FIELD
     * node needs a non-null fieldRef before rendering.
     */
    public int nodeType ;
    public TokenDef tokenDef ;
    public FieldRef fieldRef ;
    /**
     * Raw source text, read only for TYPE_VARIABLE and TYPE_STRING nodes.
     */
    public String text ;
    public long sequenceNumber ;
    /**
     * Operands in source order; toSql depends on this order, e.g. for BETWEEN child 0 is the
     * tested value and children 1 and 2 are the bounds.
     */
    public List<FormulaToken> children = new ArrayList<FormulaToken>();

    public FormulaToken() {
        // Every construction writes a debug log entry.
        log.debug("formula_token");
    }
    
    /**
     * True if this node is a function whose tokenDef is marked aggregate; otherwise recurses into
     * the children and returns true at the first subtree containing one. A leaf or an empty child
     * list yields false.
     */
    public boolean containsAggregate() {
        boolean hasAgg = (this.nodeType == FormulaToken.TYPE_FUNCTION && this.tokenDef != null && this.tokenDef.isAggregate() );
        if (hasAgg == false && this.children != null) {
            int sz = this.children.size() ;
            for (int i=0; i<sz; i++) {
                if (this.children.get(i).containsAggregate()) {
                    return true ;
                }
            }
        }
        return hasAgg ;
    }
    
    public String toSql() {
        String str = "" ;
        // Set by the special-case branches for function types 1 to 3 so that the generic infix
        // rendering is skipped.
        boolean processed = false;
        switch (this.nodeType) {
            
            case TYPE_VARIABLE:
                // Example: text total becomes ${total}.
                str += "${" + this.text + "}" ; 
                break;
                
            case TYPE_STRING: {
                // Example: "it's" with its quotes becomes 'it''s'; the outer double quotes are
                // dropped and embedded single quotes doubled. A one-character value is never
                // stripped, since the length must exceed 1.
                String val = this.text.trim() ;
                // strip surrounding double quotes before wrapping in single quotes
                if (val.length() > 1 && val.charAt(0) == '"' && val.charAt(val.length()-1) == '"') 
                    val = val.substring(1, val.length()-1) ;
                str = "'" + val.replace("'", "''") + "'" ;
                break;
            }
                
            case TYPE_FIELD:
                // A named field renders as [name]; without a name the field's own SQL expression
                // is emitted unchanged.
                if (this.fieldRef.getName() != null) 
                    str += "[" + this.fieldRef.getName() + "]" ;
                else {
                    str += this.fieldRef.getSql() ;
                }
                break;
                
            case TYPE_FUNCTION: {
                String txt = this.tokenDef.name ;
                int cnt = this.children.size() ;
                switch (this.tokenDef.type) {
                    case 1:
                    case 2:
                    case 3: {
                        // Child 0 is the tested value and the rest form the list; children a, 1, 2
                        // give "a <sql> (1,2)".
                        if (txt.equals("IN") || txt.equals("NOT IN")) {
                            for (int i=0; i<cnt; i++) {
                                if (i == 1)
                                    str += " " + this.tokenDef.getSql() + " (" ;
                                else if (i > 1)
                                    str += "," ;
                                str += this.children.get(i).toSql() ;
                            }
                            str += ")" ;
                            processed = true ;
                        }
                        else if (txt.equals("BETWEEN") || txt.equals("NOT BETWEEN")) {
                            // Needs at least three children (value, lower bound, upper bound) and
                            // renders "value <sql> low AND high".
                            str += this.children.get(0).toSql() + " " + this.tokenDef.getSql() + " " ;
                            str += this.children.get(1).toSql() +  " AND " + this.children.get(2).toSql() ;
                            processed = true ;
                        }
                        else if (txt.equals("()")) {
                            // Parenthesis group: children joined by single spaces, then wrapped
                            // once in parentheses.
                            for (int i=0; i<cnt; i++) {
                                str += (i > 0 ? " " : "") + this.children.get(i).toSql() ; 
                            }
                            str = "(" + str + ")" ;
                            processed = true ;
                        }
                        else if (txt.equals("NOT") || txt.equals("-2")) {
                            // Unary prefix form: the token SQL, a space, then only child 0; any
                            // further children are ignored.
                            str += this.tokenDef.getSql() + " " + this.children.get(0).toSql() ;
                            processed = true ;
                        }
                        else if (txt.equals("ANY") || txt.equals("ALL") || txt.equals("EXISTS")) {
                            // The single operand goes inside parentheses right after the keyword,
                            // with no space between.
                            str += this.tokenDef.getSql() + "(" + this.children.get(0).toSql() +")" ;
                            processed = true ;
                        }
                        else if (txt.equals("IS NULL") || txt.equals("IS NOT NULL")) {
                            // Children are concatenated with no separator and the token SQL is
                            // appended with no space, so any spacing must come from getSql itself.
                            for (int i=0; i<cnt; i++) {
                                str += this.children.get(i).toSql() ; 
                            }
                            
                            str += this.tokenDef.getSql() ;
                            
                            processed = true ;
                        }
                        
                        // Generic infix form for these types: children a, b, c give "a <sql> b
                        // <sql> c"; a single child renders alone.
                        if (!processed) {
                            for (int i=0; i<cnt; i++) {
                                str += (i > 0 ? (" " + this.tokenDef.getSql() + " ") : "") + this.children.get(i).toSql() ; 
                            }
                        }
                        break ;
                    }
                        
                    case 4: {
                        // SUM_SQUARES prints as SUM and each argument is squared in the loop
                        // below, so argument x becomes SUM((x)*(x)).
                        if (txt.equals("SUM_SQUARES")) 
                            str += "SUM(" ;
                        else if (txt.endsWith("_DISTINCT") || txt.endsWith("_DISTINCT1")) {
                            // The token's SQL is split at its first underscore: the part before
                            // becomes the function name and the rest is placed right after the
                            // opening parenthesis, ahead of the arguments. The SQL text must
                            // contain an underscore, since indexOf returning -1 makes substring
                            // throw.
                            String stxt = this.tokenDef.getSql() ; 
                            str += stxt.substring(0,stxt.indexOf("_")) + "("  + stxt.substring(stxt.indexOf("_")+1) ;
                        }
                        else str += this.tokenDef.getSql() + "(" ;
                        
                        if (this.children != null) {
                            for (int i=0; i<cnt; i++) {
                                String arg = this.children.get(i).toSql() ;
                                str += (i > 0 ? ", " : "") + (txt.equals("SUM_SQUARES") ? "(" + arg + ")*(" + arg + ")" : arg) ;
                            }
                        }
                        
                        str += ")" ;
                        break;
                    }
                    
                    case 7: {
                        // Zero-argument tokens print the bare SQL keyword with no parentheses.
                        if (this.tokenDef.argCount == 0) {
                            str += this.tokenDef.getSql() ;
                        }
                        else if (txt.equals("CASE")) {
                            // CASE prints its keyword, then its children joined by ", ", then END.
                            str += this.tokenDef.getSql() + " " ;
                            if (this.children != null) {
                                for (int i=0; i<cnt; i++) {
                                    str += (i > 0 ? ", " : "") + this.children.get(i).toSql() ;
                                }
                            }
                            str += " END" ;
                        }
                        else if (txt.equals("WHEN") || txt.equals("ELSE")) {
                            // WHEN and ELSE print only their keyword and operands with no closing
                            // text; END comes from the enclosing CASE.
                            str += this.tokenDef.getSql() + " " ;
                            if (this.children != null) {
                                for (int i=0; i<cnt; i++) {
                                    str += (i > 0 ? ", " : "") + this.children.get(i).toSql() ;
                                }
                            }
                        }
                        else {
                            // Any other token of this type renders as a call, e.g. "<sql>(a, b)".
                            str += this.tokenDef.getSql() + "(" ;
                            if (this.children != null) {
                                for (int i=0; i<cnt; i++) {
                                    str += (i > 0 ? ", " : "") + this.children.get(i).toSql() ;
                                }
                            }
                            str += ")" ;
                        }
                        break;
                    }    
                       
                    default: {
                        if (this.tokenDef.type == 9 && txt.equals("EUL_DATE_TRUNC")) {
                            // Only the second argument's rendered SQL is rewritten, and only when
                            // it equals that exact literal; the first argument becomes TRUNC's
                            // first operand.
                            String format = this.children.get(1).toSql() ;
                            if (format.equals("'\"\"Q\"\"Q'")) format = "'Q'";
                            str += "TRUNC(" + this.children.get(0).toSql() + ", " + format +")" ;
                        }
                        else if (this.tokenDef.type == 13 && txt.equals("OVER")) {
                            // Child 0 is the expression placed before the keyword; children from
                            // index 1 on are joined by single spaces inside the parentheses.
                            str += this.children.get(0).toSql() +" " + this.tokenDef.getSql() + " (" ;
                            for (int i=1; i<cnt; i++) {
                                str += (i > 1 ? " " : "") + this.children.get(i).toSql() ;
                            }
                            str += ")" ;
                        }
                        else if (this.tokenDef.type == 13 && (txt.equals("PARTITION") || txt.equals("ORDER"))) {
                            // Renders " <sql> BY a, b"; the leading space separates the clause
                            // from whatever the parent put before it.
                            str += " " + this.tokenDef.getSql() + " BY " ;
                            for (int i=0; i<cnt; i++) {
                                str += (i > 0 ? ", " : "") + this.children.get(i).toSql() ;
                            }
                        } else if (this.tokenDef.type == 13 && txt.equals("NPASSORDERCOMP")) {
                            // Children are comma-separated, except that a DESC or ASC function
                            // child attaches to the item before it without a comma: children x,
                            // DESC, y give "x<DESC sql>,y".
                            for (int i=0; i<cnt; i++) {
                                boolean prefixComma = (i > 0) ;
                                if (prefixComma && this.children.get(i).nodeType == TYPE_FUNCTION && 
                                        (this.children.get(i).tokenDef.name.equals("DESC")|| this.children.get(i).tokenDef.name.equals("ASC")))
                                    prefixComma = false ;
                                str += (prefixComma ? "," : "") + this.children.get(i).toSql() ;
                            }
                        } else if (this.tokenDef.type == 13 && txt.equals("WINDOW")) {
                            for (int i=0; i<cnt; i++) {
                                // Each child is prefixed with a space, so the result starts with a
                                // space.
                                str += " " + this.children.get(i).toSql() ;
                            }
                        }
                        else if (this.tokenDef.type == 13 && (txt.equals("NPASSBETWEENCOMP") || txt.equals("NPASSBETWEEN")) ) {
                            // NPASSBETWEEN adds the BETWEEN and AND keywords itself, while
                            // NPASSBETWEENCOMP emits only space-prefixed children; unformatted
                            // children a, b give " BETWEEN a AND b".
                            boolean formatted = this.tokenDef.name.equals("NPASSBETWEENCOMP") ;
                            if (!formatted) str += " BETWEEN" ;
                            for (int i=0; i<cnt; i++) {
                                String tmp = this.children.get(i).toSql() ;
                                if (i > 0 && !formatted) str += " AND" ;
                                str += " " + tmp ;
                            }
                        }
                        else if (this.tokenDef.type == 13 && txt.equals("WITHINGROUP") ) {
                            for (int i=0; i<cnt; i++) {
                                String tmp = this.children.get(i).toSql() ;
                                // A WITHINGROUPCOMPONENT child is wrapped in " WITHIN GROUP ( )";
                                // other children are joined by single spaces, with none before the
                                // first.
                                if (this.children.get(i).nodeType == TYPE_FUNCTION && this.children.get(i).tokenDef.name.equals("WITHINGROUPCOMPONENT")) 
                                    str += " WITHIN GROUP (" + tmp + ")"  ;
                                else
                                    str += str.isEmpty() ? tmp : (" " + tmp) ;
                            }
                        }
                        else if (this.tokenDef.type == 13 && txt.equals("WITHINGROUPCOMPONENT") ) {
                            // Children joined by single spaces, with no leading space.
                            for (int i=0; i<cnt; i++) {
                                String tmp = this.children.get(i).toSql() ;
                                str += str.isEmpty() ? tmp : (" " + tmp) ;
                            }
                        }
                        // postfix form: operands first, then the token's own text
                        else if (this.tokenDef.type == 14 && this.tokenDef.flags > 0) {
                            // Every operand and the trailing token SQL get a leading space, so
                            // operand a gives " a <sql>".
                            for (int i=0; i<cnt; i++) {
                                String tmp = this.children.get(i).toSql() ;
                                str += " " + tmp ;
                            }
                            str += " " + this.tokenDef.getSql() ;    
                        }
                        else if (txt.equals("||")) {
                            // Rendered as an infix operator between all children rather than as a
                            // call.
                            for (int i=0; i<cnt; i++) {
                                str += (i > 0 ? (" " + this.tokenDef.getSql() + " ") : "") + this.children.get(i).toSql() ; 
                            }
                        }
                        else if (this.tokenDef.argCount == 0) {
                            // Type 13 tokens without arguments still get empty parentheses; other
                            // types print the bare SQL.
                            str += this.tokenDef.getSql() ;  
                            if (this.tokenDef.type == 13) str += "()" ;
                        }
                        else {
                            // Fallback call form; unlike the calls in the case 7 branch, arguments
                            // are separated by a comma with no space.
                            str += this.tokenDef.getSql() + "(" ;
                            if (this.children != null) {
                                for (int i=0; i<cnt; i++) {
                                    str += (i > 0 ? "," : "") + this.children.get(i).toSql() ;
                                }
                            }
                            str += ")" ;
                        }
                        break;
                    }
                }
                break;
            }
            
            // Unknown node types produce an empty string.
            default:
                break ;
        }
        
        return str ;
    }

}
