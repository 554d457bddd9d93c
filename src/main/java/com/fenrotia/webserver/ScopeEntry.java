package com.fenrotia.webserver;

/**
 * A block-scoping statement of a script (a "_0001" condition): where it stands and, for a when
 * block, its event type, its control id ranges and where its parameter operands start.
 */
final class ScopeEntry {
    int pc;
    int stackTop;
    ScriptStatement statement;
    Condition condition;
    /**
     * -1 means no event type. Only a when block sets one.
     */
    int whenType = -1;
    IntRange[] ranges;
    String[] rangeTexts;
    int operandEnd;

    ScopeEntry(int pc, int stackTop, ScriptStatement statement, Condition condition) {
        this.pc = pc;
        this.stackTop = stackTop;
        this.statement = statement;
        this.condition = condition;
    }
}
