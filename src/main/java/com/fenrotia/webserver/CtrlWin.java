package com.fenrotia.webserver;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A script window: a compiled script running on a thread of its own, with its variables, its
 * dialog page and the client (browser) that shows it.
 */
public final class CtrlWin {
    // The sentinel a closed window's slot points at.
    static CtrlWin lastClosed = null;
    static int openCount = 0;

    CompiledScript script;
    String scriptName;
    String windowName;
    Dialog page;
    WebClient session;
    int sessionId;
    WebRequestHandler worker;
    UserAccount context;
    CtrlWin parent;
    CtrlWin parentWin;
    CtrlWin owner;
    TabSet sheet;
    TabSet sheetHost;
    boolean sheetMode;
    String sheetName;
    int panelId;
    boolean htmlClient = true;
    int mode;
    String title;
    Vector tagB;
    boolean bConfigWindow;
    Vector controlScripts;
    Vector bars;
    Hashtable env = new Hashtable();
    String source;
    Device2 device;
    Vector listsA;
    Vector listsB;
    Vector mainArgs;
    Vector params;
    VariableList[] vars;
    Variant[] stack;
    int stackTop;
    int pc;
    ScriptStatement instruction;
    Condition statement;
    boolean finished;
    int lastEventId;
    int countA;
    int scrollPos;
    ServerConnection socket;
    WebClient pendingWindow;

    /**
     * Opens a script as a window; null when the script cannot be had.
     */
    static CtrlWin openWindow(String scriptPath, String dialogPath, UserAccount context, WebClient client,
            WebRequestHandler worker, Vector params, CtrlWin parent, boolean sheetMode, int panelId, CtrlWin owner) {
        CompiledScript cs = CharClass.compile(scriptPath);
        if (cs == null) {
            return null;
        }
        throw new UnsupportedOperationException();
    }

    static CtrlWin openScriptWindow(String scriptPath, String dialogPath, UserAccount context, WebClient client,
            WebRequestHandler worker, Vector params, CtrlWin parent, boolean sheetMode, int panelId,
            WebRequestHandler presenter, ServerConnection pageSource, CtrlWin owner) {
        throw new UnsupportedOperationException();
    }

    static void closeWindow(CtrlWin win) {
        throw new UnsupportedOperationException();
    }

    static void resumeParent(CtrlWin win, boolean run) {
        throw new UnsupportedOperationException();
    }

    /**
     * The open windows running the script of this name.
     */
    static Vector findWindows(String scriptName) {
        throw new UnsupportedOperationException();
    }

    static void sendClick(String scriptName, int controlId, Vector params) {
        throw new UnsupportedOperationException();
    }

    final void tickTimer() {
        throw new UnsupportedOperationException();
    }

    final void postEvent(ControlEvent event) {
        throw new UnsupportedOperationException();
    }

    final void wakeUp() {
        throw new UnsupportedOperationException();
    }

    final void waitEvent(int timeoutMs) {
        throw new UnsupportedOperationException();
    }

    final void setDriver(WebClient client, boolean htmlClient) {
        throw new UnsupportedOperationException();
    }

    final CtrlWin getRootWindow() {
        throw new UnsupportedOperationException();
    }

    final ControlItem getItemById(int id) {
        throw new UnsupportedOperationException();
    }

    final ImageControl getImageControl(int id) {
        return null;
    }

    final XyPlot findGraph(int id) {
        return null;
    }

    final Graph3D findGraph3D(int id) {
        throw new UnsupportedOperationException();
    }

    final CellTable findTable(int id) {
        throw new UnsupportedOperationException();
    }

    final TreeGroup findTree(int id) {
        throw new UnsupportedOperationException();
    }

    final Vector getArgs() {
        throw new UnsupportedOperationException();
    }

    final String getArg(int index) {
        throw new UnsupportedOperationException();
    }

    static Long getLongAt(int index, Vector args) {
        throw new UnsupportedOperationException();
    }

    static String getStringAt(int index, Vector args) {
        throw new UnsupportedOperationException();
    }

    static Double getDoubleAt(int index, Vector args) {
        throw new UnsupportedOperationException();
    }

    static String getVarString(VariableList list, int index) {
        throw new UnsupportedOperationException();
    }

    static long[] getLongArrayVar(VariableList list, int index) {
        throw new UnsupportedOperationException();
    }

    final VariableList getVarArray(String name, boolean create) {
        throw new UnsupportedOperationException();
    }

    final ValueSlot getVarBind(int varIndex, int element, boolean create, boolean reverse) {
        throw new UnsupportedOperationException();
    }

    final ValueSlot getVarRef(String operand, boolean create, int[] end, boolean warn) {
        throw new UnsupportedOperationException();
    }

    final String evalOperand(String operand, boolean quote) {
        throw new UnsupportedOperationException();
    }

    final boolean resolveLong(String operand, long[] value) {
        throw new UnsupportedOperationException();
    }

    final boolean runtimeError(String message) {
        throw new UnsupportedOperationException();
    }
}
