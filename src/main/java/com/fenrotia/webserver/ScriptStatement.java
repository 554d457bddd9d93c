package com.fenrotia.webserver;

import java.util.Vector;

/**
 * One statement of a compiled script: its tokenized text, the source it came from, its block
 * depth and jumps, and its conditions (args). The conditions are evaluated in order; an operand
 * "{N" is the result of condition N of the same statement.
 */
final class ScriptStatement {
    String text;
    String expression;
    int depth;
    int lineNumber;
    int labelIndex;
    int jumpIndex;
    CompiledScript program;
    Vector args = new Vector(2, 2);

    // The two-character operators travel as one-character codes, which Condition maps back.
    private static final String[][] CODES = { { "<=", "`" }, { ">=", "#" }, { "==", "$" }, { "!=", "?" },
            { "&&", "[" }, { "||", "]" } };

    /**
     * With append false the caller adds the statement itself, as the source constructor does at
     * its end.
     */
    ScriptStatement(int depth, int lineNumber, CompiledScript program, String text, int labelIndex,
            int jumpIndex, boolean append) {
        this.depth = depth;
        this.lineNumber = lineNumber;
        this.program = program;
        this.text = text;
        // expression keeps the text as given. Only text is rewritten below.
        this.expression = text;
        this.labelIndex = labelIndex;
        this.jumpIndex = jumpIndex;
        if (append) {
            program.statements.add(this);
        }
    }

    /**
     * A statement of the source as the compiler first splits it: a ":name" statement is a label,
     * and every name in it becomes a script variable unless it is a command.
     */
    ScriptStatement(String text, int depth, int lineNumber, CompiledScript program, Vector labels) {
        this(depth, lineNumber, program, text, -1, -1, false);
        if (text.startsWith(":")) {
            // The label records the index this statement will get, since it is added last.
            labels.add(new NamePair(text.substring(1).trim(), String.valueOf(program.statements.size())));
        } else {
            // the .sco format reads the text as one word; literals are ~N by now
            this.text = this.text.replace(" ", "").replace("\t", "");
            // This runs after the blanks are removed, so "a <= b" ends as "a`b", which the LEVELS
            // table reads.
            for (int i = 0; i < CODES.length; i++) {
                this.text = NetTextUtil.replaceAll(this.text, CODES[i][0], CODES[i][1]);
            }
            int start = -1;
            // i runs one past the end with a blank as sentinel, so a name ending the text is
            // closed too.
            for (int i = 0; i <= this.text.length(); i++) {
                char c = i < this.text.length() ? this.text.charAt(i) : ' ';
                boolean part = Character.isLetterOrDigit(c) || c == '_' || c == '!';
                if (part && start == -1) {
                    start = i;
                } else if (!part && start != -1) {
                    char first = this.text.charAt(start);
                    // A word starting with a digit is a number. A word right after '~' is a
                    // literal's index. Neither becomes a variable.
                    if (!CharClass.isDigit(first) && (start == 0 || this.text.charAt(start - 1) != '~')) {
                        program.addVariable(this.text.substring(start, i));
                    }
                    start = -1;
                }
            }
        }
        program.statements.add(this);
    }

    /**
     * Builds the conditions from the tokenized text; false on a syntax error.
     */
    final boolean parseStatement(String text) {
        // A new parse starts over, so conditions never pile up from an earlier one.
        args.removeAllElements();
        if (text.startsWith(":")) {
            args.add(new Condition(":", new Vector(), this));
            return true;
        }
        // The parse state lives in fields, so one statement parses one text at a time.
        src = text;
        pos = 0;
        try {
            String top = assignment();
            // Text left over is a token the grammar does not take, such as an unmatched ')'.
            if (pos != src.length()) {
                return false;
            }
            // The statement must end with the condition that yields its value. "x" alone has no
            // condition and gets ":" as {0. "a+b" already ends with {0.
            if (args.size() == 0 || !top.equals("{" + (args.size() - 1))) {
                emit(":", top);
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private String src;
    private int pos;

    private char peek() {
        // 0 stands for the end of the text, which stops the operator loop in binary.
        return pos < src.length() ? src.charAt(pos) : 0;
    }

    /**
     * A condition's result is named by its index: the third one emitted yields "{2", which later
     * conditions take as an operand.
     */
    private String emit(String op, String... operands) {
        Vector v = new Vector(operands.length, 1);
        for (int i = 0; i < operands.length; i++) {
            v.add(operands[i]);
        }
        args.add(new Condition(text, op, v, this));
        return "{" + (args.size() - 1);
    }

    /**
     * Right-associative: "a=b=c" emits b=c first, then assigns its result to a.
     */
    private String assignment() {
        String left = binary(0);
        if (peek() == '=') {
            pos++;
            return emit("=", left, assignment());
        }
        return left;
    }

    /**
     * Lowest precedence first: ||, &&, == and !=, comparisons, sums, products. "a+b*c" emits the *
     * before the +.
     */
    private static final String[] LEVELS = { "]", "[", "$?", "<>`#", "+-", "*/%" };

    private String binary(int level) {
        if (level == LEVELS.length) {
            return primary();
        }
        String left = binary(level + 1);
        // Left-associative: "a-b-c" emits a-b first, then subtracts c from its result.
        while (peek() != 0 && LEVELS[level].indexOf(peek()) != -1) {
            String op = String.valueOf(src.charAt(pos++));
            left = emit(op, left, binary(level + 1));
        }
        return left;
    }

    private String primary() {
        char c = peek();
        if (c == '(') {
            pos++;
            String inner = assignment();
            expect(')');
            return inner;
        }
        if (c == '-') {
            pos++;
            String operand = primary();
            // A negated number stays one literal such as "-5". Any other operand becomes 0 minus
            // it.
            return CharClass.isDigit(operand.charAt(0)) ? "-" + operand : emit("-", "0", operand);
        }
        int start = pos;
        if (c == '_' || c == '^' || c == '~' || c == '@') {
            pos++;
        }
        // Dots join names, and '^' joins only right after a dot. A '-' between digits joins a
        // range such as 3-7, never inside a command token.
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '.'
                || (src.charAt(pos) == '^' && src.charAt(pos - 1) == '.')
                || (src.charAt(pos) == '-' && c != '_' && pos + 1 < src.length()
                        && CharClass.isDigit(src.charAt(pos + 1)) && CharClass.isDigit(src.charAt(pos - 1))
                        && inRangeList()))) {
            pos++;
        }
        if (pos == start) {
            throw new IllegalArgumentException("operand expected at " + pos);
        }
        String token = src.substring(start, pos);
        if (c != '_') {
            return token;
        }
        // a command: its arguments, if any, in parentheses
        Vector operands = new Vector(3, 2);
        if (peek() == '(') {
            pos++;
            // Only ')' ends the list. At the end of the text assignment throws, so the loop cannot
            // run past it.
            while (peek() != ')') {
                String arg = assignment();
                // Arguments of _0010 always become conditions, so each is a "{N" reference even
                // when it is a plain name.
                if (token.equals("_0010") && !arg.startsWith("{")) {
                    arg = emit(":", arg);
                }
                operands.add(arg);
                if (peek() == ',') {
                    pos++;
                } else if (peek() != ')') {
                    throw new IllegalArgumentException("',' or ')' expected at " + pos);
                }
            }
            pos++;
        }
        String[] ops = (String[]) operands.toArray(new String[operands.size()]);
        if (token.equals("_0000") || token.equals("_0001")) {
            // main and when keep their parameters in a "," condition that the block points to
            return emit(token, emit(",", ops));
        }
        return emit(token, ops);
    }

    /**
     * A range such as 3-7 is one operand only among the parameters of a when.
     */
    private boolean inRangeList() {
        // This looks at the whole text, so it holds for every operand of a statement that starts
        // with "_0001(".
        return src.startsWith("_0001(");
    }

    private void expect(char c) {
        if (peek() != c) {
            throw new IllegalArgumentException("'" + c + "' expected at " + pos);
        }
        pos++;
    }
}
