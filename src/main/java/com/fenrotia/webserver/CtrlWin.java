package com.fenrotia.webserver;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A script window: a compiled script running on a thread of its own, with its variables, its
 * dialog page and the client (browser) that shows it. main runs when the window opens; then
 * each event runs the when block that matches its type and control id, until the window closes.
 */
public final class CtrlWin implements Runnable {
    // The window closed last; a slot that still holds it is stale.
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
    MapDevice device;
    Vector listsA;
    Vector listsB;
    Vector mainArgs;
    Vector params;
    VariableList[] vars;
    Variant[] stack = new Variant[16];
    int stackTop;
    int pc;
    ScriptStatement instruction;
    Condition statement;
    boolean finished;
    int lastEventId;
    int countA;
    int countB;
    int scrollPos;
    ServerConnection socket;
    WebClient pendingWindow;
    // the window whose page shows this one; null: a page of its own
    CtrlWin shownIn;

    private final Vector events = new Vector(5, 5);
    private final Vector returns = new Vector(5, 5);
    private static final long MAIN_WAIT_MS = 3000;
    private boolean mainDone;
    private boolean woken;
    private boolean stopped;

    /**
     * Opens a script as a window: compiles or loads it, loads its dialog page, registers it with
     * its client (or the scratch table), writes its HTML to the worker's page when there is one,
     * and runs it on its own thread. Null when the script cannot be had.
     */
    static CtrlWin openWindow(String scriptPath, String dialogPath, UserAccount context, WebClient client,
            WebRequestHandler worker, Vector params, CtrlWin parent, boolean sheetMode, int panelId, CtrlWin owner) {
        CompiledScript cs = CharClass.compile(scriptPath);
        if (cs == null) {
            return null;
        }
        if (cs.blocks == null) {
            cs.indexBlocks();
        }
        CtrlWin win = new CtrlWin();
        win.script = cs;
        win.scriptName = scriptPath.replace('\\', '/');
        win.windowName = dialogPath != null && !dialogPath.equals("") ? dialogPath : win.scriptName;
        win.context = context;
        win.session = client;
        win.worker = worker;
        win.mainArgs = params;
        win.parent = parent;
        win.parentWin = parent;
        win.owner = owner;
        win.sheetMode = sheetMode;
        win.panelId = panelId;
        win.vars = new VariableList[cs.variables.size()];
        win.sessionId = RequestDispatcher.nextSequence();
        win.shownIn = worker != null && worker.window != null ? worker.window : parent;
        if (dialogPath != null && !dialogPath.equals("")) {
            Dialog dialog = Dialog.load(dialogPath);
            if (dialog != null) {
                // each window draws its own copy, as writing the HTML scales the page
                win.page = dialog.copy();
                win.page.window = win;
            }
        }
        if (client != null) {
            client.windows.add(win);
        } else {
            ServerConfig.scratchTable.add(win);
        }
        openCount++;
        if (win.page != null && client != null) {
            if (worker != null && worker.window == null) {
                // the page the worker is answering with shows the window
                Sender.sendWindowData(win, cs.name);
            } else if (worker != null) {
                // a window opened later by a script of that page comes to it through its channel
                WebRequestHandler handler = new WebRequestHandler(client);
                win.mode = ++client.count;
                handler.writeWindowHtml(win, win.mode);
                RequestDispatcher.queueMessage(win, "childWindow\t" + handler.buffer.replace('\n', ' ').replace('\t', ' ') + "\t");
                handler.release();
            } else {
                Sender.sendDialog(win, cs.name);
            }
        }
        new Thread(win, "CtrlWin " + win.scriptName).start();
        // main runs before the opener goes on (init.scr sets what the start reads next), unless
        // it waits on the browser longer than that
        synchronized (win) {
            long end = System.currentTimeMillis() + MAIN_WAIT_MS;
            while (!win.mainDone && !win.stopped && System.currentTimeMillis() < end) {
                try {
                    win.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return win;
    }

    static CtrlWin openScriptWindow(String scriptPath, String dialogPath, UserAccount context, WebClient client,
            WebRequestHandler worker, Vector params, CtrlWin parent, boolean sheetMode, int panelId,
            WebRequestHandler presenter, ServerConnection pageSource, CtrlWin owner) {
        CtrlWin win = openWindow(scriptPath, dialogPath, context, client, presenter != null ? presenter : worker,
                params, parent, sheetMode, panelId, owner);
        if (win != null) {
            win.socket = pageSource;
        }
        return win;
    }

    /**
     * Stops the window's script, removes it from its client and tells the page.
     */
    static void closeWindow(CtrlWin win) {
        if (win == null) {
            return;
        }
        synchronized (win) {
            if (win.finished) {
                return;
            }
            win.finished = true;
            win.stopped = true;
            win.notifyAll();
        }
        if (win.session != null) {
            win.session.windows.remove(win);
            if (win.session.activeWindow == win) {
                win.session.activeWindow = null;
            }
            if (win.page != null) {
                RequestDispatcher.queueMessage(win, "close\t");
            }
        } else {
            ServerConfig.scratchTable.remove(win);
        }
        lastClosed = win;
        openCount--;
    }

    static void resumeParent(CtrlWin win, boolean run) {
        if (win != null && win.parent != null) {
            win.parent.wakeUp();
        }
    }

    /**
     * The open windows running the script of this name.
     */
    static Vector findWindows(String scriptName) {
        Vector found = new Vector(2, 2);
        String name = scriptName.replace('\\', '/');
        Vector all = allWindows();
        for (int w = 0; w < all.size(); w++) {
            if (((CtrlWin) all.elementAt(w)).scriptName.equalsIgnoreCase(name)) {
                found.add(all.elementAt(w));
            }
        }
        return found;
    }

    /**
     * The open windows: those of the scratch table, then each client's.
     */
    static Vector allWindows() {
        Vector all = new Vector(ServerConfig.scratchTable);
        for (int c = 0; c < WebClient.clients.size(); c++) {
            all.addAll(((WebClient) WebClient.clients.get(c)).windows);
        }
        return all;
    }

    /**
     * Posts a click on the control id to every window of the script.
     */
    static void sendClick(String scriptName, int controlId, Vector params) {
        // the when block binds lists: a plain value becomes a list of its own
        Vector lists = null;
        for (int i = 0; params != null && i < params.size(); i++) {
            Object p = params.elementAt(i);
            if (p instanceof VariableList) {
                lists = lists == null ? new Vector(params.size()) : lists;
                lists.add(p);
            } else {
                lists = VariableList.appendVar(lists, null, (Variant) p);
            }
        }
        params = lists;
        Vector wins = findWindows(scriptName);
        for (int i = 0; i < wins.size(); i++) {
            ((CtrlWin) wins.elementAt(i)).postEvent(
                    new ControlEvent(null, null, null, null, controlId, -1, -1, -1, -1, -1, "CLICK", params));
        }
    }

    /**
     * Once a tick: a window with a TIMER block gets a TIMER event, unless one still waits.
     */
    final void tickTimer() {
        if (findBlock(10, -1) == null) {
            return;
        }
        synchronized (this) {
            for (int i = 0; i < events.size(); i++) {
                if (((ControlEvent) events.elementAt(i)).eventCode == 10) {
                    return;
                }
            }
        }
        postEvent(new ControlEvent(null, null, null, null, 0, -1, -1, -1, -1, -1, "TIMER", null));
    }

    final synchronized void postEvent(ControlEvent event) {
        events.add(event);
        notifyAll();
    }

    final synchronized void wakeUp() {
        woken = true;
        notifyAll();
    }

    /**
     * Blocks until wakeUp or close; -1 waits without a limit.
     */
    final synchronized void waitEvent(int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!woken && !stopped) {
            long left = end - System.currentTimeMillis();
            if (timeoutMs >= 0 && left <= 0) {
                break;
            }
            try {
                wait(timeoutMs < 0 ? 0 : left);
            } catch (InterruptedException e) {
                break;
            }
        }
        woken = false;
    }

    private synchronized ControlEvent nextEvent() {
        while (events.isEmpty() && !stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return stopped ? null : (ControlEvent) events.remove(0);
    }

    /**
     * The port of the page that shows this window: its lines go to that page's poll.
     */
    final int pagePort() {
        return shownIn != null ? shownIn.pagePort() : sessionId;
    }

    final void setDriver(WebClient client, boolean htmlClient) {
        session = client;
        this.htmlClient = htmlClient;
    }

    final CtrlWin getRootWindow() {
        CtrlWin win = this;
        while (win.parent != null) {
            win = win.parent;
        }
        return win;
    }

    final ControlItem getItemById(int id) {
        return page == null ? null : page.findControl(id);
    }

    final ImageControl getImageControl(int id) {
        return null;
    }

    final XyPlot findGraph(int id) {
        return null;
    }

    final Graph3D findGraph3D(int id) {
        return findBar(Graph3D.class, id);
    }

    final CellTable findTable(int id) {
        return findBar(CellTable.class, id);
    }

    final TreeGroup findTree(int id) {
        return findBar(TreeGroup.class, id);
    }

    private <T> T findBar(Class<T> type, int id) {
        for (int i = 0; bars != null && i < bars.size(); i++) {
            Object bar = bars.elementAt(i);
            int barId = bar instanceof Graph3D ? ((Graph3D) bar).graphId
                    : bar instanceof CellTable ? ((CellTable) bar).tableId
                    : bar instanceof TreeGroup ? ((TreeGroup) bar).groupId : -1;
            if (type.isInstance(bar) && barId == id) {
                return type.cast(bar);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the run

    @Override
    public final void run() {
        try {
            run(0, script.statements.size());
            synchronized (this) {
                mainDone = true;
                notifyAll();
            }
            // a window with a page, or with when blocks, waits for its events
            if (!stopped && (page != null || script.blocks.size() > 0)) {
                ControlEvent event;
                while ((event = nextEvent()) != null) {
                    handle(event);
                }
            }
        } catch (RuntimeException e) {
            runtimeError("stopped: " + e);
        }
        closeWindow(this);
    }

    /**
     * Runs the when block of the event; with none, a CLOSE or a click on the close button (id 2)
     * closes the window.
     */
    private void handle(ControlEvent event) {
        ScopeEntry se = findBlock(event.eventCode, event.posX);
        if (se == null) {
            if (event.eventCode == 11 || (event.eventCode == 1 && event.posX == 2)) {
                closeWindow(this);
            }
            return;
        }
        ScriptStatement st = stmt(se.pc);
        instruction = st;
        pc = se.pc;
        stackTop = se.stackTop;
        statement = (Condition) st.args.elementAt(se.stackTop);
        params = event.children;
        lastEventId = event.posX;
        returns.removeAllElements();
        if (BuiltinFunctions.bindMainParams(this, true)) {
            run(se.pc + 1, st.labelIndex);
        }
        if (event.eventCode == 11) {
            closeWindow(this);
        }
    }

    private ScopeEntry findBlock(int type, int id) {
        for (int s = 0; script.blocks != null && s < script.blocks.size(); s++) {
            ScopeEntry se = (ScopeEntry) script.blocks.elementAt(s);
            if (se.whenType != type) {
                continue;
            }
            if (id == -1 || se.ranges == null || se.ranges.length == 0) {
                return se;
            }
            for (int r = 0; r < se.ranges.length; r++) {
                IntRange range = se.ranges[r] != null ? se.ranges[r] : NetTextUtil.parsePortRange(se.rangeTexts[r], this);
                if (range != null && id >= range.min && id <= range.max) {
                    return se;
                }
            }
        }
        return null;
    }

    private ScriptStatement stmt(int index) {
        return (ScriptStatement) script.statements.elementAt(index);
    }

    private static String kind(ScriptStatement st) {
        return st.args.size() == 0 ? ":" : ((Condition) st.args.lastElement()).operator;
    }

    // the statement the compiler puts at the end of a block: a bare ":" pointing at its opener
    private static boolean isBlockEnd(ScriptStatement st) {
        return st.text.equals("_0008") && st.jumpIndex >= 0 && kind(st).equals(":");
    }

    /**
     * Runs statements from start until the statement end, the end of a main or when block, or a
     * stop.
     */
    private void run(int start, int end) {
        pc = start;
        while (!stopped && pc >= 0 && pc < script.statements.size() && pc != end) {
            ScriptStatement st = stmt(pc);
            pc = isBlockEnd(st) ? afterBlock(st) : step(st);
        }
    }

    private int afterBlock(ScriptStatement end) {
        ScriptStatement opener = stmt(end.jumpIndex);
        String k = kind(opener);
        if (k.equals("_0011")) {
            return end.jumpIndex;
        }
        if (k.equals("_0010")) {
            instruction = opener;
            int[] parts = forParts(opener);
            if (!evaluate(opener, parts[1] + 1, parts[2]) || !evaluate(opener, parts[0] + 1, parts[1])) {
                return -1;
            }
            return truth(stack[parts[1]]) ? end.jumpIndex + 1 : pc + 1;
        }
        if (k.equals("_0000") || k.equals("_0001")) {
            return -1;
        }
        return pc + 1;
    }

    private int skip(ScriptStatement st) {
        return st.labelIndex >= 0 ? st.labelIndex + 1 : pc + 2;
    }

    private int[] forParts(ScriptStatement st) {
        Condition c = (Condition) st.args.lastElement();
        int[] parts = new int[3];
        for (int i = 0; i < 3; i++) {
            parts[i] = i < c.operands.size() ? (int) NetTextUtil.parseNumber((String) c.operands.elementAt(i), null, 1) : -1;
        }
        return parts;
    }

    /**
     * Executes one statement and gives the index of the next, or -1 to stop.
     */
    private int step(ScriptStatement st) {
        instruction = st;
        String k = kind(st);
        int last = st.args.size() - 1;
        if (k.equals("_0001") || k.equals("_0003")) {
            return skip(st);
        }
        if (k.equals("_0000")) {
            stackTop = last;
            statement = (Condition) st.args.elementAt(last);
            return BuiltinFunctions.bindMainParams(this, false) ? pc + 1 : -1;
        }
        if (k.equals("_0010")) {
            int[] parts = forParts(st);
            if (!evaluate(st, 0, parts[1])) {
                return -1;
            }
            return truth(stack[parts[1]]) ? pc + 1 : skip(st);
        }
        if (!evaluate(st, 0, last - 1)) {
            return -1;
        }
        Condition c = (Condition) st.args.elementAt(last);
        if (k.equals("_0002") || k.equals("_0011")) {
            if (truth(value(operand(c, 0)))) {
                return pc + 1;
            }
            int target = skip(st);
            if (k.equals("_0002") && target < script.statements.size() && kind(stmt(target)).equals("_0003")) {
                return target + 1;
            }
            return target;
        }
        if (k.equals("_0005")) {
            return (int) value(operand(c, 0)).numericValue();
        }
        if (k.equals("_0006")) {
            returns.add(Integer.valueOf(pc + 1));
            return (int) value(operand(c, 0)).numericValue();
        }
        if (k.equals("_0007")) {
            return returns.isEmpty() ? -1 : ((Integer) returns.remove(returns.size() - 1)).intValue();
        }
        if (k.equals("_0008")) {
            stopped = true;
            return -1;
        }
        if (k.equals("_0009")) {
            closeWindow(this);
            return -1;
        }
        if (k.equals("_0004")) {
            if (session != null) {
                while (session.windows.size() > 0) {
                    closeWindow((CtrlWin) session.windows.get(0));
                }
            }
            closeWindow(this);
            return -1;
        }
        if (k.equals("_0012") || k.equals("_0013")) {
            for (int j = pc - 1; j >= 0; j--) {
                ScriptStatement opener = stmt(j);
                String ok = kind(opener);
                if (opener.labelIndex > pc && (ok.equals("_0011") || ok.equals("_0010"))) {
                    if (k.equals("_0012")) {
                        return opener.labelIndex + 1;
                    }
                    pc = opener.labelIndex;
                    return afterBlock(stmt(opener.labelIndex));
                }
            }
            return runtimeError("break or continue outside a loop") ? pc + 1 : -1;
        }
        return evaluate(st, last, last) ? pc + 1 : -1;
    }

    private static String operand(Condition c, int i) {
        return i < c.operands.size() ? (String) c.operands.elementAt(i) : "";
    }

    /**
     * Evaluates the conditions from..to of the statement into the stack; false when a command
     * failed.
     */
    private boolean evaluate(ScriptStatement st, int from, int to) {
        if (stack.length < st.args.size()) {
            stack = new Variant[st.args.size() + 8];
        }
        for (int c = from; c <= to && !stopped; c++) {
            stackTop = c;
            statement = (Condition) st.args.elementAt(c);
            stack[c] = null;
            String op = statement.operator;
            if (op.startsWith("_")) {
                int index = (int) NetTextUtil.parseNumber(op, null, 1);
                if (!command(index)) {
                    return false;
                }
                if (stack[c] == null) {
                    stack[c] = new Variant();
                }
            } else {
                stack[c] = operate(op, statement);
            }
        }
        return true;
    }

    private Variant operate(String op, Condition c) {
        if (op.equals("=")) {
            Variant v = value(operand(c, 1));
            VariableList whole = operand(c, 0).indexOf('.') == -1 ? getVarArray(operand(c, 0), true) : null;
            if (v.children != null && whole != null) {
                // a record (getMemory, getMemObject, ...) fills the list, one element a field
                whole.removeAllElements();
                for (int i = 0; i < v.children.size(); i++) {
                    Variant field = (Variant) v.children.elementAt(i);
                    whole.ensureVar(i).assign(field != null ? field : new Variant());
                }
                return v;
            }
            ValueSlot slot = getVarRef(operand(c, 0), true, null, true);
            if (slot == null) {
                runtimeError("cannot assign to " + operand(c, 0));
                return v;
            }
            slot.assign(v);
            return slot.value;
        }
        if (c.operands.size() < 2) {
            Variant v = value(operand(c, 0));
            return op.equals("-") ? number(-v.numericValue(), v.isDoubleType()) : v;
        }
        Variant a = value(operand(c, 0));
        Variant b = value(operand(c, 1));
        if (op.equals("&&")) {
            return new Variant(truth(a) && truth(b) ? 1L : 0L);
        }
        if (op.equals("||")) {
            return new Variant(truth(a) || truth(b) ? 1L : 0L);
        }
        // a string makes + a concatenation and a comparison textual; unset values count as 0
        boolean numeric = !a.isStringType() && !b.isStringType();
        boolean real = a.isDoubleType() || b.isDoubleType();
        if (op.equals("+") && !numeric) {
            return new Variant(text(a) + text(b));
        }
        if ("==!=<=>=<>".indexOf(op) != -1) {
            int cmp = numeric ? Double.compare(a.numericValue(), b.numericValue()) : text(a).compareTo(text(b));
            boolean r = op.equals("==") ? cmp == 0 : op.equals("!=") ? cmp != 0 : op.equals("<") ? cmp < 0
                    : op.equals(">") ? cmp > 0 : op.equals("<=") ? cmp <= 0 : cmp >= 0;
            return new Variant(r ? 1L : 0L);
        }
        double x = toDouble(a);
        double y = toDouble(b);
        if ((op.equals("/") || op.equals("%")) && y == 0) {
            runtimeError("division by zero");
            return new Variant(0L);
        }
        if (!real && !op.equals("/")) {
            long p = (long) x;
            long q = (long) y;
            return new Variant(op.equals("+") ? p + q : op.equals("-") ? p - q : op.equals("*") ? p * q : p % q);
        }
        double r = op.equals("+") ? x + y : op.equals("-") ? x - y : op.equals("*") ? x * y : op.equals("/") ? x / y : x % y;
        return number(r, real || r != Math.rint(r));
    }

    private static Variant number(double v, boolean real) {
        return real ? new Variant(v) : new Variant((long) v);
    }

    private static double toDouble(Variant v) {
        if (v.isNumeric()) {
            return v.numericValue();
        }
        try {
            return Double.parseDouble(text(v).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String text(Variant v) {
        if (v == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        v.toText(sb);
        String s = sb.toString();
        int nul = s.indexOf(0);
        return nul == -1 ? s : s.substring(0, nul);
    }

    private static boolean truth(Variant v) {
        if (v == null) {
            return false;
        }
        if (v.isNumeric()) {
            return v.numericValue() != 0;
        }
        String s = text(v);
        return !s.equals("") && !s.equals("0");
    }

    /**
     * The value of an operand: a variable, a literal, a number, a range, or the result of an
     * earlier condition of the statement.
     */
    private Variant value(String op) {
        if (op.equals("") || op.equals("null")) {
            return new Variant("");
        }
        char c = op.charAt(0);
        if (c == '{') {
            Variant v = stack[(int) NetTextUtil.parseNumber(op, null, 1)];
            return v == null ? new Variant("") : v;
        }
        if (c == '~') {
            String literal = (String) script.literals.elementAt((int) NetTextUtil.parseNumber(op, null, 1));
            String expanded = TextExpander.expandEscapes(this, literal);
            return new Variant(expanded == null ? literal : expanded);
        }
        if (c == '^') {
            ValueSlot slot = getVarRef(op, false, null, false);
            return slot == null ? new Variant("") : slot.value;
        }
        if (CharClass.isDigit(c) || c == '-') {
            if (op.indexOf('-', 1) != -1) {
                return new Variant(NetTextUtil.parsePortRange(op, this));
            }
            if (op.indexOf('.') != -1) {
                try {
                    return new Variant(Double.parseDouble(op));
                } catch (NumberFormatException e) {
                    return new Variant(op);
                }
            }
            return new Variant(NetTextUtil.parseNumber(op, null, 0));
        }
        return new Variant(op);
    }

    // ------------------------------------------------------------------ variables

    private VariableList list(int index) {
        if (index < 0 || index >= vars.length) {
            return null;
        }
        if (vars[index] == null) {
            String name = (String) script.variables.elementAt(index);
            if (name.startsWith("!!!")) {
                vars[index] = ServerConfig.findOrCreateVarBind(ServerConfig.configVars, name, true, false);
            } else if (name.startsWith("!") && device != null) {
                vars[index] = ServerConfig.findOrCreateVarBind(device.bindings, name, true, false);
            } else {
                vars[index] = new VariableList(name);
            }
        }
        return vars[index];
    }

    /**
     * The whole list of a variable operand ("^N"), or null for any other operand.
     */
    final VariableList getVarArray(String operand, boolean create) {
        if (operand == null || !operand.startsWith("^")) {
            return null;
        }
        return list((int) NetTextUtil.parseNumber(operand, null, 1));
    }

    final ValueSlot getVarBind(int varIndex, int element, boolean create, boolean reverse) {
        VariableList vl = list(varIndex);
        if (vl == null || element < 0) {
            return null;
        }
        return create ? vl.ensureVar(element) : vl.getVar(element);
    }

    /**
     * The slot an operand "^N", "^N.M" or "^N.^K" names; end[0] gets the index after it.
     */
    final ValueSlot getVarRef(String operand, boolean create, int[] end, boolean warn) {
        if (operand == null || !operand.startsWith("^")) {
            if (warn) {
                runtimeError("not a variable: " + operand);
            }
            return null;
        }
        int[] at = new int[1];
        int index = (int) NetTextUtil.parseNumber(operand, at, 1);
        int element = 0;
        if (at[0] + 1 < operand.length() && operand.charAt(at[0]) == '.') {
            if (operand.charAt(at[0] + 1) == '^') {
                ValueSlot inner = getVarRef(operand.substring(at[0] + 1), false, null, false);
                element = inner == null ? 0 : (int) toDouble(inner.value);
                at[0] = operand.length();
            } else {
                element = (int) NetTextUtil.parseNumber(operand, at, at[0] + 1);
            }
        }
        if (end != null) {
            end[0] = at[0];
        }
        VariableList vl = list(index);
        return vl == null ? null : vl.ensureVar(element);
    }

    static String getVarString(VariableList list, int index) {
        ValueSlot slot = list == null ? null : list.getVar(index);
        return slot == null ? null : text(slot.value);
    }

    static long[] getLongArrayVar(VariableList list, int index) {
        ValueSlot slot = list == null ? null : list.getVar(index);
        if (slot == null) {
            return null;
        }
        if (slot.value.isLongArrayType()) {
            return slot.value.getLongArray();
        }
        Long l = getLongAt(0, vectorOf(slot.value));
        return l == null ? null : new long[] { l.longValue() };
    }

    private static Vector vectorOf(Variant v) {
        Vector one = new Vector(1);
        one.add(v);
        return one;
    }

    // ------------------------------------------------------------------ operands of a command

    /**
     * The values of the current condition's operands.
     */
    final Vector getArgs() {
        Vector args = new Vector(statement.operands.size());
        for (int i = 0; i < statement.operands.size(); i++) {
            args.add(value((String) statement.operands.elementAt(i)));
        }
        return args;
    }

    /**
     * The text of operand i of the current condition, or null.
     */
    final String getArg(int index) {
        return index < statement.operands.size() ? (String) statement.operands.elementAt(index) : null;
    }

    static Long getLongAt(int index, Vector args) {
        if (args == null || index >= args.size() || args.elementAt(index) == null) {
            return null;
        }
        Variant v = (Variant) args.elementAt(index);
        if (v.isNumeric()) {
            return Long.valueOf((long) v.numericValue());
        }
        String s = text(v).trim();
        int[] end = new int[1];
        long n = NetTextUtil.parseNumber(s, end, 0);
        return s.length() > 0 && end[0] == s.length() ? Long.valueOf(n) : null;
    }

    static String getStringAt(int index, Vector args) {
        if (args == null || index >= args.size() || args.elementAt(index) == null) {
            return null;
        }
        return text((Variant) args.elementAt(index));
    }

    static Double getDoubleAt(int index, Vector args) {
        if (args == null || index >= args.size() || args.elementAt(index) == null) {
            return null;
        }
        Variant v = (Variant) args.elementAt(index);
        if (v.isNumeric()) {
            return Double.valueOf(v.numericValue());
        }
        try {
            return Double.valueOf(text(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    final String evalOperand(String operand, boolean quote) {
        String s = text(value(operand));
        return quote ? "\"" + s + "\"" : s;
    }

    final boolean resolveLong(String operand, long[] result) {
        Long l = getLongAt(0, vectorOf(value(operand)));
        if (l == null) {
            return false;
        }
        result[0] = l.longValue();
        return true;
    }

    /**
     * Reports a script error with the script and line, and gives false, which stops the run.
     */
    final boolean runtimeError(String message) {
        int line = instruction != null ? instruction.lineNumber : -1;
        ServerConfig.logError("script " + scriptName + " line " + line + ": " + message);
        return false;
    }

    // ------------------------------------------------------------------ commands

    /**
     * Calls the command of the _NNNN token. Each command with an implementation in the tree is
     * called here, through a thin wrapper where its operands need mapping.
     */
    private boolean command(int index) {
        switch (index) {
        case 17: return writeToWebPage(false);
        case 22: return BuiltinFunctions.isSubStr(this);
        case 28: return writeToWebPage(true);
        case 29: return getText();
        case 36: return clearEvents();
        case 38: return setText();
        case 41: return BuiltinFunctions.setControlColor(this);
        case 50: return initCombo();
        case 51: return clearList();
        case 52: return persistGlobal();
        case 60: return restartWebServer();
        case 43: return showMessage();
        case 44: return setUserInfo();
        case 45: return checkUserPassword();
        case 58: return setResult(ControlHelper.confirm(this, argString(0)) ? 1L : 0L);
        case 59: return setResult(ControlHelper.getPrompt(this, argString(0), argString(1)));
        case 64: return WindowCommands.tableSetLine(this);
        case 65: return WindowCommands.tableChangeCell(this);
        case 74: return WindowCommands.pauseExecution(this);
        case 62: return setResult(lastEventId);
        case 63: return setSplitControl();
        case 66: return setResult(session == null ? -1 : session.clickLine);
        case 67: return setResult(session == null ? -1 : session.clickWidth);
        case 83: return selectLine();
        case 96: return createControl();
        case 75: return graph3dSet();
        case 94: return WindowCommands.beginMultiCommand(this);
        case 95: return WindowCommands.endMultiCommand(this);
        case 100: return tableEditCell();
        case 101: return addToDataChunk();
        case 102: return WindowCommands.setModelFromDataChunk(this);
        case 104: return WindowCommands.showWaitWindow(this);
        case 105: return WindowCommands.setWaitWinText(this);
        case 106: return WindowCommands.sendClickEvent(this);
        case 107: return WindowCommands.displayModel(this);
        case 108: return treeCreate();
        case 123: return BuiltinFunctions.saveVars(this);
        case 124: return BuiltinFunctions.loadVars(this);
        case 128: return tableOperation();
        case 135: return sendEmail();
        case 141: return addMenu();
        case 143: return BleDevice.getBLEDevice(this);
        case 144: return BleDevice.setBLEDevice(this);
        case 146: return CtrlCommands.startAgent(this);
        case 150: return BuiltinFunctions.varsFile(this);
        case 159: return MemoryStats.getMemObject(this);
        case 162: return Device.loadDevices(this);
        case 163: return MemoryStats.getMemoryStats(this);
        case 164: return DeviceMap.loadMaps(this);
        case 165: return setResult(DeviceMap.maps == null ? 0 : DeviceMap.maps.size());
        case 166: return setResult(numberOfDevices());
        case 167: return DeviceMap.selectDevice(this);
        case 168: return device == null ? runtimeError("sysDeviceName: no current device") : setResult(device.name);
        case 169: return device == null ? runtimeError("sysDeviceType: no current device") : setResult(device.deviceType.name);
        case 170: return device == null ? runtimeError("sysDevicePollScript: no current device") : setResult(device.deviceType.pollScript);
        case 171: return device == null ? runtimeError("sysPollInt: no current device") : setResult(device.pollInterval);
        case 172: return MapDevice.buildRecord(this);
        case 173: return MapDevice.setDeviceData(this);
        case 174: return MapDevice.addDevice(this);
        case 175: return MapDevice.deleteDevice(this);
        case 176: return MapDevice.getDeviceParam(this);
        case 177: return MapDevice.setDeviceParam(this);
        case 181: return MapDevice.getAppParam(this);
        case 182: return MapDevice.setAppParam(this);
        case 183: return MapDevice.getDeviceStats(this);
        case 184: return sysPointedLed();
        case 185: return setLedImage();
        case 186: return setOverLeds();
        case 187: return BlockCommands.loadMibs(this);
        case 188: return SnmpSender.snmpSend(this);
        case 191: return Device.listDevices(this);
        case 192: return DeviceMap.deviceIndex(this);
        case 193: return setResult(scrollPos);
        case 208: return CtrlCommands.cliOperation(this);
        default:
            String name = index < CharClass.commandNames.length ? CharClass.commandNames[index] : "_" + index;
            return runtimeError("command " + name + " has no implementation");
        }
    }

    private String argString(int i) {
        String s = getStringAt(i, getArgs());
        return s == null ? "" : s;
    }

    private boolean setResult(long v) {
        stack[stackTop] = new Variant(v);
        return true;
    }

    private boolean setResult(String v) {
        stack[stackTop] = new Variant(v == null ? "" : v);
        return true;
    }

    private static long numberOfDevices() {
        long n = 0;
        for (int i = 0; DeviceMap.maps != null && i < DeviceMap.maps.size(); i++) {
            n += ((DeviceMap) DeviceMap.maps.get(i)).devices.size();
        }
        return n;
    }

    // setText(id, text): the control's text on the page (id 0: the caption)
    private boolean setText() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        String s = getStringAt(1, args);
        if (id == null || s == null) {
            return runtimeError("setText: bad operands");
        }
        return setResult(ControlHelper.setControlText(this, id.longValue(), s, false, false, false) ? 1L : 0L);
    }

    // getText(id): the control's text as the browser has it
    private boolean getText() {
        Long id = getLongAt(0, getArgs());
        ControlItem item = id == null ? null : getItemById(id.intValue());
        if (item == null) {
            return runtimeError("getText: bad control id");
        }
        Vector items = new Vector(1);
        items.add(item);
        return setResult(ControlHelper.fetchTexts(this, items) != null ? item.label : "");
    }

    // checkUserPassword(user, password): 1 and the client logged in as the user, or 0
    private boolean checkUserPassword() {
        Vector args = getArgs();
        String user = getStringAt(0, args);
        String password = getStringAt(1, args);
        if (user == null || password == null) {
            return runtimeError("checkUserPassword: bad operands");
        }
        UserAccount entry = PasswordManager.login(password, user, session != null ? session.hostName : null,
                new StringBuffer(), session);
        if (entry != null && session != null) {
            session.agentEntry = entry;
            session.openState = 1;
            WebClient.initAgent(entry);
        }
        return setResult(entry != null ? 1L : 0L);
    }

    // setUserInfo(user, password): the user's new password, saved with the password history
    private boolean setUserInfo() {
        Vector args = getArgs();
        String user = getStringAt(0, args);
        String password = getStringAt(1, args);
        UserAccount entry = user == null ? null : PasswordManager.findUser(user);
        if (entry == null || password == null) {
            return runtimeError("setUserInfo: bad operands");
        }
        return setResult(PasswordManager.setSystemUser(entry.number, entry.userName, password, entry.groupNames()) != null ? 1L : 0L);
    }

    // writeToWebPage(text) / writeFileToWebPage(path): the text or the file added to the page the
    // window's worker answers with
    private boolean writeToWebPage(boolean file) {
        String s = getStringAt(0, getArgs());
        if (s == null || worker == null) {
            return runtimeError("writeToWebPage: no text or no page");
        }
        return setResult(file ? (worker.writeFileContents(s) ? 1L : 0L) : worker.appendOutput(s));
    }

    private Long argLong(int i) {
        return getLongAt(i, getArgs());
    }

    // initCombo(id, list[, clear]): the strings of the list variable as the combo's items
    private boolean initCombo() {
        Long id = argLong(0);
        VariableList list = getVarArray(getArg(1), false);
        if (id == null || list == null) {
            return runtimeError("initCombo: bad operands");
        }
        Vector items = new Vector(list.size());
        for (int i = 0; i < list.size(); i++) {
            items.add(getVarString(list, i) == null ? "" : getVarString(list, i));
        }
        Long clear = argLong(2);
        ControlHelper.initCombo(this, id.intValue(), items, clear == null || clear.longValue() != 0);
        return true;
    }

    // clearList(id)
    private boolean clearList() {
        Long id = argLong(0);
        if (id == null) {
            return runtimeError("clearList: bad id");
        }
        ControlHelper.clearListBox(this, id.intValue());
        return true;
    }

    // selectLine(id, line)
    private boolean selectLine() {
        Long id = argLong(0);
        Long line = argLong(1);
        if (id == null || line == null) {
            return runtimeError("selectLine: bad operands");
        }
        ControlHelper.selectLine(this, id.intValue(), line.intValue());
        return true;
    }

    // clearEvents: the event log is emptied (WebEvent 19) in the name of the window's user
    private boolean clearEvents() {
        String user = context != null ? context.userName : session != null && session.agentEntry != null
                ? session.agentEntry.userName : "server";
        WebEvent.enqueue(new WebEvent(19, 0, user, null, null, null, null));
        return true;
    }

    // setSplitControl(id, offset, percent, maxSplit)
    private boolean setSplitControl() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        Long offset = getLongAt(1, args);
        Long percent = getLongAt(2, args);
        Long max = getLongAt(3, args);
        if (id == null || offset == null || percent == null || max == null) {
            return runtimeError("setSplitControl: bad operands");
        }
        ControlHelper.setSplitControl(this, id.intValue(), offset.intValue(), percent.intValue(), max.intValue());
        return true;
    }

    // createControl(type, id, left, top, width, height, style, text), as ControlItem takes them
    private boolean createControl() {
        Vector args = getArgs();
        int[] n = new int[7];
        for (int i = 0; i < 7; i++) {
            Long v = getLongAt(i, args);
            if (v == null) {
                return runtimeError("createControl: bad operand " + (i + 1));
            }
            n[i] = v.intValue();
        }
        if (page == null) {
            return runtimeError("createControl: no dialog");
        }
        String text = getStringAt(7, args);
        ControlHelper.createControl(this, n[0], n[1], n[2], n[3], n[4], n[5], n[6], text == null ? "" : text);
        return true;
    }

    // tableOperation(id, operation, argument): "sort" by "<column>,<direction>" (0 descending)
    // and the rows sent again, "save" to or "load" from the file; other operations go to the page
    private boolean tableOperation() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        String op = getStringAt(1, args);
        CellTable table = id == null ? null : findTable(id.intValue());
        if (op == null || table == null) {
            return runtimeError("tableOperation: no table " + id);
        }
        String arg = getStringAt(2, args);
        arg = arg == null ? "" : arg;
        if (op.equals("save") || op.equals("load")) {
            return setResult((op.equals("save") ? table.saveTable(arg) : table.loadTable(arg)) ? 1L : 0L);
        }
        if (op.equals("sort")) {
            String[] by = NetTextUtil.splitTokens(',', arg, 2);
            if (by.length < 2) {
                return runtimeError("tableOperation: sort needs column,direction");
            }
            table.sortByColumn((int) NetTextUtil.parseLong(by[0]), (int) NetTextUtil.parseLong(by[1]));
            ControlHelper.clearListBox(this, table.tableId);
            for (int i = 0; i < table.rows.size(); i++) {
                table.sendLine(table.getRow(i), i < table.headerRowCount ? 'T' : 'A', i, 0, 0, 0, 0, 0, 0, -1, 0);
            }
            return true;
        }
        ControlHelper.tableOperation(this, id.intValue(), op, arg);
        return true;
    }

    // tableEditCell(id, row, column[, choices]): the page edits the cell; the choices go with it
    private boolean tableEditCell() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        Long row = getLongAt(1, args);
        Long column = getLongAt(2, args);
        CellTable table = id == null ? null : findTable(id.intValue());
        if (table == null || row == null || column == null) {
            return runtimeError("tableEditCell: bad operands");
        }
        VariableList list = getVarArray(getArg(3), false);
        String[] choices = new String[list == null ? 0 : list.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = getVarString(list, i);
        }
        table.sendEditCell(row.intValue(), column.intValue(), choices, choices.length);
        return true;
    }

    // treeCreate(id, parent, state, level): a tree control of the page
    private boolean treeCreate() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        Long parentId = getLongAt(1, args);
        Long state = getLongAt(2, args);
        Long level = getLongAt(3, args);
        if (id == null || parentId == null) {
            return runtimeError("treeCreate: bad operands");
        }
        if (bars == null) {
            bars = new Vector(10, 2);
        }
        bars.add(new TreeGroup(this, id.intValue(), parentId.intValue(), state == null ? 0 : state.intValue(),
                level == null ? 1 : level.intValue()));
        return true;
    }

    // addMenu(file): the menu of an XML menu file on the page
    private boolean addMenu() {
        String path = argString(0);
        MenuCache menu = path.equals("") ? null : MenuCache.loadMenu(path);
        if (menu == null || menu.config == null) {
            return runtimeError("addMenu: no menu file " + path);
        }
        if (page == null || session == null) {
            return true;
        }
        Vector top = new Vector(2, 2);
        MenuBuilder.buildMenu(this, top, menu.config);
        if (top.size() > 0 && top.elementAt(0) instanceof Vector) {
            RequestDispatcher.queueMessage(this, "addMenu\t" + ControlHelper.encodeTree((Vector) top.elementAt(0)) + "\t");
        }
        return true;
    }

    // persistGlobal(!!!name): the global is kept in @data/persist.vbs for the next start
    private boolean persistGlobal() {
        VariableList global = getVarArray(getArg(0), false);
        if (global == null || !global.name.startsWith("!!!")) {
            return runtimeError("persistGlobal: not a !!! variable: " + getArg(0));
        }
        global.active = true;
        ServerConfig.savePersist(ServerConfig.configVars, "@data/persist.vbs");
        return true;
    }

    // restartWebServer: the listener starts again on the port and security of the variables
    private boolean restartWebServer() {
        if (WebServer.serverSocket != null) {
            WebServer.stop();
        }
        ServerConfig.startHttpServer();
        return true;
    }

    // graph3dSet(id, x, y, z[, 9 more]): the 3D graph of the control, made on first use, and its
    // view state sent to the page
    private boolean graph3dSet() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        int count = args.size() - 1;
        if (id == null || (count != 3 && count != 12)) {
            return runtimeError("graph3dSet: bad operands");
        }
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            Double d = getDoubleAt(i + 1, args);
            if (d == null) {
                return runtimeError("graph3dSet: bad value " + (i + 1));
            }
            values[i] = d.floatValue();
        }
        Graph3D graph = findGraph3D(id.intValue());
        if (graph == null) {
            graph = new Graph3D(this, id.intValue(), values, count);
            if (bars == null) {
                bars = new Vector(10, 2);
            }
            bars.add(graph);
        }
        graph.sendGraphState(id.intValue(), values, count, true);
        return true;
    }

    // setOverLeds(id, file): the .leds file's LEDs over the control, their states from the
    // script's variables sent to the page
    private boolean setOverLeds() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        ControlItem item = id == null ? null : getItemById(id.intValue());
        String file = getStringAt(1, args);
        if (item == null || file == null) {
            return runtimeError("setOverLeds: no control " + id + " on the page");
        }
        LedSet set = LedSet.load(file);
        if (set == null) {
            return runtimeError("setOverLeds: bad leds file " + file);
        }
        item.source = set;
        char[] states = new char[set.leds.size()];
        StringBuffer errors = new StringBuffer();
        set.update(this, states, errors);
        for (int i = 1; i < states.length; i++) {
            // the page places each LED at its left and top in the control
            Led led = set.getLed(i);
            ControlHelper.setLedImage(this, id.intValue(), i, (int) states[i] + (led == null ? "" : "\t" + led.left + "\t" + led.top));
        }
        return true;
    }

    // setLedImage(id, index, value)
    private boolean setLedImage() {
        Vector args = getArgs();
        Long id = getLongAt(0, args);
        Long index = getLongAt(1, args);
        String value = getStringAt(2, args);
        if (id == null || index == null || value == null) {
            return runtimeError("setLedImage: bad operands");
        }
        ControlHelper.setLedImage(this, id.intValue(), index.intValue(), value);
        return true;
    }

    // sysPointedLed: the index of the LED under the last click, or -1
    private boolean sysPointedLed() {
        Led led = LedSet.findLedAt(this);
        return setResult(led == null ? -1 : led.index);
    }

    // addToDataChunk(key, data)
    private boolean addToDataChunk() {
        Vector args = getArgs();
        String key = getStringAt(0, args);
        String data = getStringAt(1, args);
        if (key == null || data == null) {
            return runtimeError("addToDataChunk: bad operands");
        }
        WindowCommands.appendDataChunk(this, key, data);
        return true;
    }

    // sendEmail(to, text, subject): 1 when sent, else 0
    private boolean sendEmail() {
        Vector args = getArgs();
        String to = getStringAt(0, args);
        String text = getStringAt(1, args);
        String subject = getStringAt(2, args);
        if (to == null || text == null) {
            return runtimeError("sendEmail: bad operands");
        }
        String[] error = new String[1];
        boolean sent = Mailer.sendMail(to, text, subject == null ? "" : subject, error);
        if (!sent) {
            ServerConfig.logError("sendEmail: " + error[0]);
        }
        return setResult(sent ? 1L : 0L);
    }

    // showMessage(text[, caption[, type]])
    private boolean showMessage() {
        Vector args = getArgs();
        String s = getStringAt(0, args);
        if (s == null) {
            return runtimeError("showMessage: no text");
        }
        String caption = getStringAt(1, args);
        Long type = getLongAt(2, args);
        ControlHelper.showMessage(this, caption == null ? "" : caption, s, type == null ? 0 : type.intValue());
        return true;
    }
}
