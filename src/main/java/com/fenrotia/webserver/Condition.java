/*
 * Holds one script condition: an operator and a Vector of operand strings, bound to the statement
 * parser that reports errors. The text constructor turns one-character operator codes into their
 * two-character forms, then checks each operand in order. It stops at the first bad operand after
 * reporting it through parser.program.error, with the fields already set. The compound constructor
 * stores its arguments without translation or checks.
 */
package com.fenrotia.webserver;

import java.util.Vector;

/**
 * Condition between two or more operands.
 */
final class Condition {

    /** Parser for script statements. */
    ScriptStatement parser;

    /** Operator on condition. */
    String operator;

    /** Operands on condition. */
    Vector operands;

    /** Original condition text. */
    String text;

    /**
     * Create condition object.
     */
    Condition(String text, String operator, Vector operands,
            ScriptStatement parser) {
        this.text = text;
        this.parser = parser;
        // Maps the coded operator to its two-character form, e.g. "$" becomes "=="; codes not
        // listed pass through unchanged.
        if (operator.equals("`")) {
            operator = "<=";
        } else if (operator.equals("#")) {
            operator = ">=";
        } else if (operator.equals("$")) {
            operator = "==";
        } else if (operator.equals("?")) {
            operator = "!=";
        } else if (operator.equals("[")) {
            operator = "&&";
        } else if (operator.equals("]")) {
            operator = "||";
        }
        this.operator = operator;
        this.operands = operands;
        // validate operands and warn when probably not correct
        for (int i = 0; i < this.operands.size(); i++) {
            // Operands must all be Strings, or this cast throws ClassCastException.
            String ss = (String) this.operands.elementAt(i);
            // Rewrites "^0000" to "null" in the caller's own Vector, since this.operands is the
            // same object that was passed in.
            if (ss.equals("^0000")) {
                ss = "null";
                this.operands.setElementAt(ss, i);
            }
            // Skips "null" and empty operands before charAt(0), so an empty string cannot throw
            // here.
            if (ss.equals("null") || ss.equals("")) {
                continue;
            }
            // Returning ends validation, so later operands are left unchecked.
            if (Character.isLetter(ss.charAt(0))) {
                this.parser.program
                        .error("Unknown operand [" + ss + "], line="
                                + this.parser.lineNumber);
                return;
            }
            int cind;
            // Only the last '_' is checked; index 0 is allowed as a leading marker. For example,
            // "^3_f" has '_' at index 2 with '3' before it and is reported, while "^3._f" passes.
            cind = ss.lastIndexOf('_');
            if ((cind != -1) && (cind != 0)) {
                if (ss.charAt(cind - 1) != '.') {
                    this.parser.program
                            .error("Probably ';' missing before operand-method     near line="
                                    + this.parser.lineNumber
                                    + " text=["
                                    + this.parser.expression + "]");
                    return;
                }
            }
            // The '^', '~' and '{' checks repeat the same rule: a marker after the start must
            // follow a '.'.
            cind = ss.lastIndexOf('^');
            if ((cind != -1) && (cind != 0)) {
                if (ss.charAt(cind - 1) != '.') {
                    this.parser.program
                            .error("Probably ';' missing before operand-var        near line="
                                    + this.parser.lineNumber
                                    + " text=["
                                    + this.parser.expression + "]");
                    return;
                }
            }
            cind = ss.lastIndexOf('~');
            if ((cind != -1) && (cind != 0)) {
                if (ss.charAt(cind - 1) != '.') {
                    this.parser.program
                            .error("Probably ';' missing before operand-literal    near line="
                                    + this.parser.lineNumber
                                    + " text=["
                                    + this.parser.expression + "]");
                    return;
                }
            }
            cind = ss.lastIndexOf('{');
            if ((cind != -1) && (cind != 0)) {
                if (ss.charAt(cind - 1) != '.') {
                    this.parser.program
                            .error("Probably ';' missing before operand-expression near line="
                                    + this.parser.lineNumber
                                    + " text=["
                                    + this.parser.expression + "]");
                    return;
                }
            }
        }
    }

    /**
     * Create compound condition.
     */
    Condition(String operator, Vector operands, ScriptStatement parser) {
        // Leaves text null, and operator codes such as "[" are kept as given.
        this.operator = operator;
        this.operands = operands;
        this.parser = parser;
    }
}

// end of Condition
