package com.fenrotia.webserver;

import java.util.Vector;

/**
 * One statement of a compiled script: its tokenized text, the source it came from, its block
 * depth and jumps, and its conditions (args).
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

    ScriptStatement(int depth, int lineNumber, CompiledScript program, String text, int labelIndex,
            int jumpIndex, boolean append) {
        this.depth = depth;
        this.lineNumber = lineNumber;
        this.program = program;
        this.text = text;
        this.expression = text;
        this.labelIndex = labelIndex;
        this.jumpIndex = jumpIndex;
        if (append) {
            program.statements.add(this);
        }
    }

    ScriptStatement(String text, int depth, int lineNumber, CompiledScript program, Vector labels) {
        throw new UnsupportedOperationException();
    }

    final boolean parseStatement(String text) {
        throw new UnsupportedOperationException();
    }
}
