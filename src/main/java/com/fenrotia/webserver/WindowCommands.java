/*
 * Runs script commands for a control window. Each static method reads its operands from
 * window.getArgs() and checks them. On bad input it returns the result of window.runtimeError.
 * Otherwise it updates in-memory state for cell tables, 3D graphs or wait windows and, when a
 * session exists, sends a tab-separated message through RequestDispatcher. The model commands keep
 * text chunks in the root window's env map, parse them into child meshes of a Graph3D and report
 * the mesh's values. window.source serves as a batch buffer, sent by endMultiCommand unless it
 * still holds only the start marker. Wait-window commands share one window per session
 * (session.activeWindow) or, with no session, ServerConfig.controlWindow, creating it lazily.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holder for static command handlers only; it keeps no instance state.
 */
public final class WindowCommands
{
    /**
     * Opens the system wait-window script and dialog with the caller's context, session and
     * worker. Non-null text becomes the single parameter; otherwise no parameter list is passed.
     * Every caller in this class passes null text.
     */
    static CtrlWin createWaitWindow(CtrlWin window, String text)
    {
        Vector paramList = null;
        if (text != null)
        {
            paramList = VariableList.appendVar(null, null, new Variant(text));
        }
        CtrlWin win = CtrlWin.openWindow("@sys\\waitwin.scr", "@sys\\waitwint.dlg", window.context, window.session,
                window.worker, paramList, null, false, 0, null);
        return win;
    }

    /**
     * Concatenates data onto the string stored under key in window.env, creating the entry when
     * absent, so chunks "ab" then "cd" leave "abcd". It needs env to be non-null and the stored
     * value to be a String; setModelFromDataChunk creates env before calling it.
     */
    static void appendDataChunk(CtrlWin window, String key, String data)
    {
        String str = (String) window.env.get(key);
        if (str == null)
        {
            window.env.put(key, data);
        } else
        {
            window.env.put(key, new StringBuilder(String.valueOf(str)).append(data).toString());
        }
    }

    /**
     * Adds one row to the table whose id is operand 0, creating the CellTable and registering it
     * in window.bars on first use. Operand 1 is the row text, operands 2–6 are five colors, 7 is
     * select-start and 8 is the operation code. Operands 9–12 are optional. At least nine operands
     * are required.
     */
    static boolean tableSetLine(CtrlWin window)
    {
        Vector vector = window.getArgs();
        if (vector.size() < 9)
        {
            return window.runtimeError("tableSetLine: not enough operands");
        }
        VariableList varlist;
        Long v = CtrlWin.getLongAt(0, vector);
        if (v == null)
        {
            return window.runtimeError("tableSetLine: bad id");
        }
        int id = v.intValue();
        String text = "";
        // An operand name containing a dot is read as a plain string. Otherwise the name is first
        // tried as an array variable whose elements become tab-separated cells.
        String op = window.getArg(1);
        if (op.indexOf('.') != -1)
        {
            text = CtrlWin.getStringAt(1, vector);
            if (text == null)
            {
                return window.runtimeError("tableSetLine: bad string var operand");
            }
        } else
        {
            varlist = window.getVarArray(op, false);
            if (varlist != null)
            {
                // Joins the elements with tabs and stops at the first null slot, so elements "a",
                // "b", "c" give "a\tb\tc". An empty array leaves the text as "".
                for (int j = 0; j < varlist.size(); j++)
                {
                    ValueSlot varValue = varlist.getVar(j);
                    if (varValue == null)
                    {
                        break;
                    }
                    if (j == 0)
                    {
                        text = CtrlWin.text(varValue.value);
                        continue;
                    }
                    text = new StringBuilder(String.valueOf(text)).append("\t")
                            .append(CtrlWin.text(varValue.value)).toString();
                }

            } else
            {
                // The name is not an array variable, so the operand's string value is used
                // instead.
                text = CtrlWin.getStringAt(1, vector);
                if (text == null)
                {
                    return window.runtimeError("tableSetLine: bad string STRING operand");
                }
            }
        }
        int[] colors = new int[5];
        // Each of the five colors may be a number or an "r,g,b" string. A string packs as r +
        // g*256 + b*65536, so "1,2,3" gives 1 + 512 + 196608 = 197121.
        for (int k = 0; k < 5; k++)
        {
            v = CtrlWin.getLongAt(k + 2, vector);
            if (v == null)
            {
                String color = CtrlWin.getStringAt(k + 2, vector);
                if (color != null)
                {
                    String tokens[] = NetTextUtil.splitTokens(',', color, 3);
                    if (tokens.length >= 3)
                    {
                        try
                        {
                            int vals[] = new int[3];
                            vals[0] = Integer.parseInt(tokens[0]);
                            vals[1] = Integer.parseInt(tokens[1]);
                            vals[2] = Integer.parseInt(tokens[2]);
                            colors[k] = vals[0] + vals[1] * 256 + vals[2] * 256 * 256;
                            continue;
                        } catch (NumberFormatException e)
                        {
                            return window.runtimeError("tableSetLine: bad r,g,b");
                        }
                    }
                }
                // Reached when the operand is not numeric and is either not a string or has fewer
                // than three comma-separated tokens.
                return window.runtimeError("tableSetLine: bad color");
            }
            int value = v.intValue();
            // A numeric -1 is stored as 1 instead of going through the byte conversion.
            if (value == -1)
            {
                colors[k] = 1;
            } else
            {
                // Keeps bytes 3, 2 and 1 of NetTextUtil.intToBytes' result as the high, middle and
                // low byte, and drops byte 0. The result therefore depends on that helper's byte
                // order.
                byte ca[] = NetTextUtil.intToBytes(value);
                colors[k] = (ca[3] & 0xff) * 0x10000 + (ca[2] & 0xff) * 0x100 + (ca[1] & 0xff);
            }
        }

        // Operands 7 and 8 are mandatory. Operands 9–12 below keep their defaults when absent.
        v = CtrlWin.getLongAt(7, vector);
        if (v == null)
        {
            return window.runtimeError("tableSetLine: bad selectstarts");
        }
        int selectStarts = v.intValue();
        v = CtrlWin.getLongAt(8, vector);
        if (v == null)
        {
            return window.runtimeError("tableSetLine: bad operation");
        }
        char tableOp = 0;
        // Maps the script operation number to the single-letter code passed to addRow. Any number
        // not listed is an error.
        switch (v.intValue())
        {
        case 26:
            tableOp = 65; // 'A'
            break;

        case 27:
            tableOp = 89; // 'Y'
            break;

        case 28:
            tableOp = 84; // 'T'
            break;

        case 29:
            tableOp = 88; // 'X'
            break;

        case 30:
            tableOp = 73; // 'I'
            break;

        case 31:
            tableOp = 82; // 'R'
            break;

        case 311: 
            tableOp = 81; // 'Q'
            break;

        case 312: 
            tableOp = 86; // 'V'
            break;

        case 313: 
            tableOp = 87; // 'W'
            break;

        case 314: 
            tableOp = 90; // 'Z'
            break;

        default:
            return window.runtimeError("tableSetLine: bad operation number");
        }
        int show_toolt = 0;
        v = CtrlWin.getLongAt(9, vector);
        if (v != null)
        {
            // Only the value 32 turns the tooltip flag on; any other value leaves it at 0.
            if (v.intValue() == 32)
            {
                show_toolt = 1;
            }
        }
        int min_sel_len = -1;
        v = CtrlWin.getLongAt(10, vector);
        if (v != null)
        {
            min_sel_len = v.intValue();
        }
        int select_str_len = 0;
        v = CtrlWin.getLongAt(11, vector);
        if (v != null)
        {
            // Operand 11 is offset by 14, so 30 gives a select length of 16.
            select_str_len = v.intValue() - 14;
        }
        int row_height = 0;
        v = CtrlWin.getLongAt(12, vector);
        if (v != null)
        {
            row_height = v.intValue();
        }
        // Rows accumulate on an existing table with the same id. The bars vector is created lazily
        // with capacity 10 and increment 2.
        CellTable cellTab = window.findTable(id);
        if (cellTab == null)
        {
            cellTab = new CellTable(window, id);
            if (window.bars == null)
            {
                window.bars = new Vector(10, 2);
            }
            window.bars.add(cellTab);
        }
        cellTab.addRow(text, tableOp, min_sel_len, colors[0], colors[1], colors[2],
                colors[3], colors[4], selectStarts, show_toolt, select_str_len, row_height);
        return true;
    }

    /**
     * Edits one cell of an existing table. Operand 0 is the table id, 1 the row (-1 means last), 2
     * the cell index and 3 the operation; the rest are optional. It updates colors, text or
     * tooltip, hint and heights on the ScreenItem. When a session exists it then queues a
     * tableChangeCell message carrying the cell's resulting state.
     */
    static boolean tableChangeCell(CtrlWin window)
    {
        Vector vector = window.getArgs();
        if (vector.size() < 4)
        {
            return window.runtimeError("tableChangeCell: not enough operands");
        }
        Long v = CtrlWin.getLongAt(0, vector);
        if (v == null)
        {
            return window.runtimeError("tableChangeCell: bad id");
        }
        int id = v.intValue();
        CellTable cellTab = window.findTable(id);
        if (cellTab == null)
        {
            return window.runtimeError((new StringBuilder("tableChangeCell: no table for id=")).append(id)
                    .toString());
        }
        int[] colors = new int[4];
        v = CtrlWin.getLongAt(1, vector);
        if (v == null)
        {
            return window.runtimeError("tableChangeCell: bad i_line");
        }
        int i_line = v.intValue();
        // -1 selects the last row. On an empty table this yields -1 again, and the null row from
        // getRow then ends in an error.
        if (i_line == -1)
        {
            i_line = cellTab.rows.size() - 1;
        }
        ScreenItemList line = cellTab.getRow(i_line);
        if (line == null)
        {
            return window.runtimeError((new StringBuilder("tableChangeCell: no line=")).append(i_line)
                    .toString());
        }
        v = CtrlWin.getLongAt(2, vector);
        if (v == null)
        {
            return window.runtimeError("tableChangeCell: bad i_cell");
        }
        int i_cell = v.intValue();
        ScreenItem cellItem = line.itemAt(i_cell);
        if (cellItem == null)
        {
            return window
                    .runtimeError((new StringBuilder("tableChangeCell: no cell ")).append(i_cell)
                            .append(" for line=").append(i_line).toString());
        }
        int new_select_len = -1;
        int max_height = -1;
        int height = -1;
        int max_sel_len = -1;
        String text = null;
        boolean showtooltip = true;
        // Operand 4 equal to 32 turns off the tooltip flag sent to the client. An absent operand
        // or any other value keeps it on.
        v = CtrlWin.getLongAt(4, vector);
        if (v != null)
        {
            if (v.intValue() == 32)
            {
                showtooltip = false;
            }
        }
        // Operand 5 is read before the operation because it serves both as tooltip text (ops 13
        // and 14) and as plain cell text.
        String next_line = CtrlWin.getStringAt(5, vector);
        v = CtrlWin.getLongAt(3, vector);
        if (v == null)
        {
            return window.runtimeError("tableChangeCell: bad operand 4");
        }
        int op = v.intValue();
        // Op 12 forces the fixed large max_sel_len. Ops 13 and 14 take operand 5 as tooltip text,
        // and op 14 also forces the fixed length. Other ops only read max_sel_len from operand 10.
        if (op == 12)
        {
            max_sel_len = 0x1869f;
        } else
        {
            v = CtrlWin.getLongAt(10, vector);
            if (v != null)
            {
                max_sel_len = v.intValue();
            }
            if (op == 13 || op == 14)
            {
                v = CtrlWin.getLongAt(10, vector);
                if (v != null)
                {
                    max_sel_len = v.intValue();
                }
                if (op == 14)
                {
                    max_sel_len = 0x1869f;
                    text = next_line;
                } else
                {
                    text = next_line;
                }
            }
        }
        v = CtrlWin.getLongAt(11, vector);
        if (v != null)
        {
            new_select_len = v.intValue();
        }
        int i = 0;
        // Reads up to four colors from operands 6–9 and stops at the first absent one. Here r,g,b
        // strings pack as r*65536 + g*256 + b, the reverse order of tableSetLine, so "1,2,3" gives
        // 65536 + 512 + 3 = 66051.
        do
        {
            if (i >= 4)
            {
                break;
            }
            v = CtrlWin.getLongAt(i + 6, vector);
            if (v == null)
            {
                String color = CtrlWin.getStringAt(i + 6, vector);
                if (color == null)
                {
                    break;
                }
                String tokens[] = NetTextUtil.splitTokens(',', color, 3);
                if (tokens.length < 3)
                {
                    return window.runtimeError("tableChangeCell1: bad r,g,b");
                }
                try
                {
                    int vals[] = new int[3];
                    vals[0] = Integer.parseInt(tokens[0]);
                    vals[1] = Integer.parseInt(tokens[1]);
                    vals[2] = Integer.parseInt(tokens[2]);
                    colors[i] = vals[2] + (vals[0] * 256 * 256 + vals[1] * 256);
                } catch (NumberFormatException e)
                {
                    return window.runtimeError("tableChangeCell: bad r,g,b");
                }
            } else
            {
                int value = v.intValue();
                // Numeric colors use the same intToBytes packing as tableSetLine, but here -1 gets
                // no special case.
                byte ca[] = NetTextUtil.intToBytes(value);
                colors[i] = (ca[3] & 0xff) * 0x10000 + (ca[2] & 0xff) * 0x100 + (ca[1] & 0xff);
            }
            i++;
        } while (true);
        // colors are only replaced when all four were given
        if (i >= 4)
        {
            cellItem.foreColor = colors[0];
            cellItem.backColor = colors[1];
            cellItem.selForeColor = colors[2];
            cellItem.selBackColor = colors[3];
        }
        v = CtrlWin.getLongAt(12, vector);
        if (v != null)
        {
            // Uses the same offset of 14 as tableSetLine's select length, so 50 becomes 36.
            max_height = v.intValue() - 14;
        }
        v = CtrlWin.getLongAt(13, vector);
        if (v != null)
        {
            height = v.intValue();
        }
        // A string at operand 14 replaces the hint; without it the old hint stays.
        String s = CtrlWin.getStringAt(14, vector);
        if (s != null)
        {
            cellItem.hint = s;
        }
        // A non-negative operand 11 sets the row height directly. Otherwise selectLength becomes
        // -1 when it is at least -1. When no tooltip text was given and the cell has no tooltip,
        // the row height is also raised to a minimum.
        if (new_select_len >= 0)
        {
            line.height = new_select_len;
        } else
        {
            if (cellItem.selectLength >= -1)
            {
                cellItem.selectLength = new_select_len;
            }
            if (text != null)
            {
                if (text.equals(""))
                {
                }
            } else
            if (cellItem.tooltip == null)
            {
                // The minimum row height is 18 scaled by ServerConfig.timeScale plus the cell height.
                // With scale 1.0 and height 20 it is 38.
                int min_len = (int) ((double) 18 * ServerConfig.timeScale);
                if (height != -1)
                {
                    min_len += height;
                } else
                {
                    min_len += cellItem.height;
                }
                if (line.height < min_len)
                {
                    line.height = min_len;
                }
            }
        }
        // A supplied height is stored only when it differs from the current one.
        if (height != -1 && cellItem.height != height)
        {
            cellItem.height = height;
        }
        // layoutValid is cleared on every call, even when no field changed.
        cellItem.layoutValid = false;
        // With tooltip text (ops 13 and 14) the cell text is emptied and the tooltip is replaced.
        // Otherwise operand 5, when given, becomes the cell text.
        if (text != null)
        {
            cellItem.text = "";
            if (cellItem.tooltip == null || !cellItem.tooltip.equals(text))
            {
                cellItem.tooltip = text;
                if (cellItem.tooltip.equals(""))
                {
                }
            }
        } else
        if (next_line != null)
        {
            if (cellItem.text == null || !cellItem.text.equals(next_line))
            {
                cellItem.text = next_line;
            }
        }
        // Only windows with a session notify the client.
        if (window.session != null)
        {
            int show = 0;
            if (showtooltip)
            {
                show = 1;
            }
            Vector args = new Vector(20, 1);
            // The prefix carries the table id, row, cell and new_select_len. The formatted part
            // then appends the eleven args in order, each followed by a tab. Colors are passed as
            // BigInteger for %d, and a null tooltip is sent as "".
            String args2 = (new StringBuilder("tableChangeCell\t")).append(cellTab.tableId).append("\t")
                    .append(i_line).append("\t").append(i_cell).append("\t").append(new_select_len)
                    .append("\t").toString();
            String fargs = args2;
            String tt;
            if (cellItem.tooltip == null)
            {
                tt = "";
            } else
            {
                tt = cellItem.tooltip;
            }
            args.add(Integer.valueOf(cellItem.id));
            args.add(BigInteger.valueOf(cellItem.foreColor));
            args.add(BigInteger.valueOf(cellItem.backColor));
            args.add(BigInteger.valueOf(cellItem.selForeColor));
            args.add(BigInteger.valueOf(cellItem.selBackColor));
            args.add(cellItem.text);
            args.add(tt);
            args.add(Integer.valueOf(show));
            args.add(Integer.valueOf(max_height));
            args.add(Integer.valueOf(height));
            args.add(Integer.valueOf(max_sel_len));
            String formatted = "";
            try
            {
                // If formatting throws IOException, formatted stays "" and the message goes out
                // with only the prefix.
                formatted = Printf.format("%d\t%d\t%d\t%d\t%d\t%s\t%s\t%d\t%d\t%d\t%d\t", args);
            } catch (IOException e) { }
            fargs = (new StringBuilder(String.valueOf(fargs))).append(formatted).toString();
            RequestDispatcher.queueMessage(cellTab.window, fargs);
        }
        return true;
    }

    /**
     * Blocks the calling thread for the number of milliseconds in operand 0.
     */
    static boolean pauseExecution(CtrlWin window)
    {
        Vector vector = window.getArgs();
        Long v = CtrlWin.getLongAt(0, vector);
        if (v == null)
        {
            return window.runtimeError("pauseExecution: bad param");
        }
        // intValue truncates the long first, so values beyond int range wrap. A negative result
        // makes Thread.sleep throw IllegalArgumentException, which is caught and logged the same
        // way as an interrupt.
        long waitTime = v.intValue();
        try
        {
            Thread.sleep(waitTime);
        } catch (Exception e)
        {
            System.out.println((new StringBuilder("somebody interrupted pauseExecution sleep"))
                    .append(e).toString());
        }
        return true;
    }

    /**
     * For a window with a session, sets source to the batch marker and flushes any batch still
     * open first. Without a session it does nothing and still returns true.
     */
    static boolean beginMultiCommand(CtrlWin window)
    {
        if (window.session != null)
        {
            if (window.source != null)
            {
                endMultiCommand(window);
            }
            window.source = "multiCommand\b";
        }
        return true;
    }

    /**
     * If source holds more than the bare marker, appends CRLF and sends it as one request. source
     * is reset to null in either case, so a second call does nothing.
     */
    static boolean endMultiCommand(CtrlWin window)
    {
        if (window.source != null)
        {
            if (!window.source.equals("multiCommand\b"))
            {
                window.source = (new StringBuilder(String.valueOf(window.source))).append("\r\n").toString();
                RequestDispatcher.sendRequest(window, window.source, window.session, null, false);
            }
            window.source = null;
        }
        return true;
    }

    /**
     * Builds mesh geometry for a Graph3D from a text chunk. Operand 0 is either a key into the
     * root window's env or a '^' array variable whose elements are appended under "tempmodelkey".
     * Operand 1 is the graph id, 2 a value stored in originZ, 3–8 per-axis values, 9 a texture
     * path and 11 a mesh name. The chunk is parsed into child meshes, normalized and folded into
     * the graph bounds, then the mesh state is reported to the client.
     */
    static boolean setModelFromDataChunk(CtrlWin window)
    {
        CtrlWin rootWindow = window.getRootWindow();
        if (rootWindow.page == null)
        {
            return window.runtimeError("setModelFromDataChunk: no dialog");
        }
        Vector vector = window.getArgs();
        VariableList varray = null;
        String key = window.getArg(0);
        // The first operand name must have at least two characters.
        if (key == null || key.length() < 2)
        {
            return window.runtimeError("bad first operand for setModelFromDataChunk");
        }
        // A name that starts with '^' and has no dot is an array variable; anything else is read
        // as a string key. If getVarArray returns null, only a chunk already stored under
        // "tempmodelkey" can be used.
        if (key.charAt(0) != '^' || key.indexOf('.') != -1)
        {
            key = CtrlWin.getStringAt(0, vector);
            if (key == null)
            {
                return window.runtimeError("setModelFromDataChunk: bad key operand");
            }
        } else
        {
            varray = window.getVarArray(key, false);
            key = "tempmodelkey";
        }
        Long v = CtrlWin.getLongAt(1, vector);
        if (v == null)
        {
            return window.runtimeError("setModelFromDataChunk: bad graph3d id");
        }
        int id = v.intValue();
        if (id <= 0)
        {
            return window.runtimeError("setModelFromDataChunk: bad graph3d id");
        }
        // The id must be positive and match an existing graph.
        Graph3D g3d = window.findGraph3D(id);
        if (g3d == null)
        {
            return window.runtimeError("setModelFromDataChunk: bad graph3d id");
        }
        GraphMesh mesh = null;
        // A named mesh is fetched or created. Without a name the first mesh is reused, or a mesh
        // named "unknown" is created when the graph has none.
        String modelName = CtrlWin.getStringAt(11, vector);
        if (modelName != null)
        {
            mesh = g3d.getOrCreateMesh(modelName);
        } else
        {
            if (g3d.meshes.size() > 0)
            {
                mesh = (GraphMesh) g3d.meshes.elementAt(0);
                g3d.getOrCreateMesh(mesh.name);
            } else
            {
                mesh = g3d.getOrCreateMesh("unknown");
            }
        }
        // dirty stays true while the mesh is rebuilt and is cleared before waiters are woken.
        mesh.dirty = true;
        // An empty string key skips the rebuild, but waiters are still woken and the state is
        // still reported.
        if (!key.equals(""))
        {
            if (vector.size() > 2)
            {
                Double dval = CtrlWin.getDoubleAt(2, vector);
                if (dval == null)
                {
                    return window.runtimeError("setModelFromDataChunk:error in linewidth");
                }
                mesh.originZ = dval.floatValue();
            }
            // The texture path is reset on every rebuild. Only operand 9, read when there are at
            // least ten operands, can set it, and "all" or "," leave it null.
            mesh.texturePath = null;
            if (vector.size() >= 10)
            {
                String texPath = CtrlWin.getStringAt(9, vector);
                if (texPath == null)
                {
                    return window.runtimeError("setModelFromDataChunk: bad displayliststring");
                }
                if (!texPath.equals("all") && !texPath.equals(","))
                {
                    mesh.texturePath = texPath;
                }
            }
            // Once there are more than three operands, all of operands 3–8 are required. Operands
            // 3–5 go into mesh.rotation and 6–8 into mesh.translation, one per axis. These arrays
            // are then passed to parsePrims and normalizeVertices.
            if (vector.size() > 3)
            {
                int i = 0;
                do
                {
                    if (i >= 3)
                    {
                        break;
                    }
                    Double minX = CtrlWin.getDoubleAt(i + 3, vector);
                    if (minX == null)
                    {
                        return window.runtimeError("setModelFromDataChunk:error in mins");
                    }
                    mesh.rotation[i] = minX.floatValue();
                    Double maxY = CtrlWin.getDoubleAt(i + 6, vector);
                    if (maxY == null)
                    {
                        return window.runtimeError("setModelFromDataChunk:error in maxs");
                    }
                    mesh.translation[i] = maxY.floatValue();
                    i++;
                } while (true);
            }
            // Array elements are appended to the env entry in order, skipping null slots and null
            // strings, so the chunk is their concatenation.
            if (varray != null)
            {
                if (rootWindow.env == null)
                {
                    rootWindow.env = new Hashtable();
                }
                int i = 0;
                do
                {
                    if (i >= varray.size())
                    {
                        break;
                    }
                    ValueSlot valSlot = (ValueSlot) varray.elementAt(i);
                    if (valSlot != null)
                    {
                        String chunk = valSlot.value.getString();
                        if (chunk != null)
                        {
                            appendDataChunk(rootWindow, key, chunk);
                        }
                    }
                    i++;
                } while (true);
            }
            // The chunk is consumed: it is removed from env after parsing, so another call with
            // the same key needs the data sent again.
            String mvrts = rootWindow.env == null ? null : (String) rootWindow.env.get(key);
            if (mvrts == null)
            {
                return window.runtimeError("setModelFromDataChunk no such datachunk");
            }
            Vector processTree = new Vector(10, 12);
            Primitive.parsePrims(mvrts, processTree, mesh.rotation, mesh.translation, 1);
            rootWindow.env.remove(key);
            // Each parsed primitive becomes a child Mesh numbered from 1 and sized by
            // prim.counter. It is finished before being added.
            for (int i = 0; i < processTree.size(); i++)
            {
                Primitive prim = (Primitive) processTree.elementAt(i);
                Mesh newMesh = new Mesh(i + 1, prim.counter);
                newMesh.add2(prim);
                newMesh.finish();
                mesh.children.add(newMesh);
            }

            // originX takes the smallest rotation value and originY the largest translation value.
            // For example, rotation {2,-1,0} and translation {5,7,3} give originX -1 and originY
            // 7.
            mesh.originX = mesh.rotation[0];
            mesh.originY = mesh.translation[0];
            for (int i = 1; i < 3; i++)
            {
                if (mesh.translation[i] > mesh.originY)
                {
                    mesh.originY = mesh.translation[i];
                }
                if (mesh.rotation[i] < mesh.originX)
                {
                    mesh.originX = mesh.rotation[i];
                }
            }

            Primitive.normalizeVertices(mesh.children, mesh.rotation, mesh.translation, mesh.scale, mesh.alpha,
                    mesh.opacity);
            g3d.updateBounds(mesh);
        }
        mesh.dirty = false;
        g3d.wakeWaiters();
        if (rootWindow.session != null)
        {
            // The reply lists the key, id, originZ, the three rotation and three translation
            // values, the texture path ("all" when null) and the mesh name, each followed by a
            // tab.
            String retMsg = (new StringBuilder("\t")).append(key).append("\t").append(id).append("\t")
                    .append(mesh.originZ).append("\t").append(mesh.rotation[0]).append("\t")
                    .append(mesh.rotation[1]).append("\t").append(mesh.rotation[2]).append("\t")
                    .append(mesh.translation[0]).append("\t").append(mesh.translation[1]).append("\t")
                    .append(mesh.translation[2]).append("\t")
                    .append(mesh.texturePath == null ? "all" : mesh.texturePath).append("\t").append(mesh.name)
                    .append("\t").toString();
            // For a suspended session the message is queued. The scale is recalculated first when
            // scale is not fixed, needsRedraw is set and the graph has exactly one mesh. Otherwise
            // any open batch is flushed before a direct request whose command name ends in R, and
            // a non-zero result posts a server message.
            if (rootWindow.session.suspended)
            {
                if (!Graph3D.fixedScale && g3d.needsRedraw && g3d.meshes.size() == 1)
                {
                    g3d.needsRedraw = false;
                    g3d.recalcScale();
                }
                RequestDispatcher.queueMessage(rootWindow, (new StringBuilder("setModelFromDataChunk")).append(retMsg)
                        .toString());
            } else
            {
                if (rootWindow.source != null)
                {
                    endMultiCommand(rootWindow);
                }
                int resultCode = RequestDispatcher.sendRequest(rootWindow, (new StringBuilder(
                        "setModelFromDataChunkR")).append(retMsg).append("\r\n").toString(), rootWindow.session, null,
                        false);
                if (resultCode != 0)
                {
                    NetTools.postMessage("server", "no response to setModel , actually just code 1", 1);
                }
            }
        }
        return true;
    }

    /**
     * Picks a mesh by the name in operand 3, or else the first mesh. Depending on select_flag
     * (operand 2, default 0), it updates the texture or mesh path from operand 1 or clears
     * attached listeners, tracks, events or pick timing. It then queues a displayModel message
     * with the id, the chosen path ("all" when null), the flag and the mesh name.
     */
    static boolean displayModel(CtrlWin window)
    {
        CtrlWin rootWindow = window.getRootWindow();
        if (rootWindow.page == null)
        {
            return window.runtimeError("displayModel: no dialog");
        }
        Vector vector = window.getArgs();
        Long v = CtrlWin.getLongAt(0, vector);
        if (v == null)
        {
            return window.runtimeError("displayModel: bad graph3d id");
        }
        int id = v.intValue();
        if (id <= 0)
        {
            return window.runtimeError("displayModel: bad graph3d id");
        }
        Graph3D g3d = window.findGraph3D(id);
        if (g3d == null)
        {
            return window.runtimeError("displayModel: bad graph3d id");
        }
        int select_flag = 0;
        GraphMesh mesh = null;
        String modelName = CtrlWin.getStringAt(3, vector);
        if (modelName != null)
        {
            mesh = g3d.findMesh(modelName);
        }
        if (mesh == null && g3d.meshes.size() > 0)
        {
            mesh = (GraphMesh) g3d.meshes.elementAt(0);
        }
        if (mesh == null)
        {
            return window.runtimeError("displayModel: no model to display");
        }
        mesh.dirty = true;
        if (vector.size() >= 3)
        {
            v = CtrlWin.getLongAt(2, vector);
            if (v == null)
            {
                return window.runtimeError("displayModel: error in select_flag");
            }
            select_flag = v.intValue();
        }
        String mesh_text = null;
        // Flag 0 reports texturePath, flag 1 meshPath, and flags 5 or 6 texturePath. Other flags
        // report null, which is sent as "all".
        if (select_flag != 0)
        {
            if (select_flag == 1)
            {
                mesh_text = mesh.meshPath;
            } else
            {
                if (select_flag == 5 || select_flag == 6)
                {
                    mesh_text = mesh.texturePath;
                }
            }
        } else
        {
            mesh_text = mesh.texturePath;
        }
        // Flags 3 and 4 drop listeners and tracks; flag 5 drops events while flag 6 keeps them.
        // Flag -3 resets the picked index and the three timestamps to -1.
        if (select_flag == 3 || select_flag == 4)
        {
            if (mesh.listeners != null || mesh.tracks != null)
            {
                FenroTiaBridge.noOpD();
                mesh.listeners = null;
                mesh.tracks = null;
            }
        }
        if (select_flag == 5 || select_flag == 6)
        {
            if (select_flag == 5)
            {
                if (mesh.events != null)
                {
                    FenroTiaBridge.noOpD();
                    mesh.events = null;
                }
            }
        }
        if (select_flag == -3)
        {
            g3d.pickedIndex = -1;
            g3d.stamp = -1L;
            g3d.lastTime = -1L;
            g3d.startTime = -1L;
        }
        if (vector.size() >= 2)
        {
            String texPath = CtrlWin.getStringAt(1, vector);
            if (texPath == null)
            {
                return window.runtimeError("displayModel: bad displayliststring");
            }
            // Flag 0 treats "all" or "," as clearing texturePath, and flag 1 treats "none" or ","
            // as clearing meshPath. Other flags only check that operand 1 is a string.
            if (select_flag == 0)
            {
                mesh.texturePath = null;
                if (!texPath.equals("all") && !texPath.equals(","))
                {
                    mesh.texturePath = texPath;
                }
                mesh_text = mesh.texturePath;
            } else if (select_flag == 1)
            {
                mesh.meshPath = null;
                if (!texPath.equals("none") && !texPath.equals(","))
                {
                    mesh.meshPath = texPath;
                }
                mesh_text = mesh.meshPath;
            }
        }
        mesh.dirty = false;
        g3d.wakeWaiters();
        if (rootWindow.session != null)
        {
            // The message is queued whether or not the session is suspended. Suspension only gates
            // the scale recalculation.
            if (!Graph3D.fixedScale && g3d.needsRedraw && g3d.meshes.size() == 1 && rootWindow.session.suspended)
            {
                g3d.needsRedraw = false;
                g3d.recalcScale();
            }
            RequestDispatcher.queueMessage(rootWindow, (new StringBuilder("displayModel\t")).append(id).append("\t")
                    .append(mesh_text == null ? "all" : mesh_text).append("\t").append(select_flag).append("\t")
                    .append(mesh.name).append("\t").toString());
        }
        return true;
    }

    /**
     * Posts a type-2 CLICK event to the session's active window or, with no session, to the global
     * control window if one exists. activeWindow is checked again under the session lock before
     * posting.
     */
    static boolean sendClickEvent(CtrlWin window)
    {
        if (window.session == null || window.session.activeWindow != null)
        {
            ControlEvent ce_click = new ControlEvent(null, null, null, null, 2, -1, -1, -1, -1, -1,
                    "CLICK", null);
            if (window.session != null)
            {
                synchronized (window.session)
                {
                    if (window.session.activeWindow != null)
                    {
                        window.session.activeWindow.postEvent(ce_click);
                    }
                }
            } else if (ServerConfig.controlWindow != null)
            {
                ServerConfig.controlWindow.postEvent(ce_click);
            }
        }
        return true;
    }

    /**
     * Gets or lazily creates the wait window: per session under its lock, or else the global
     * control window. When operand 0 is a string, it is posted as the parameter of a type-90000
     * CLICK event. A missing message still ensures the window exists.
     */
    static boolean showWaitWindow(CtrlWin window)
    {
        CtrlWin waitWindow = null;
        String msg = CtrlWin.getStringAt(0, window.getArgs());
        if (window.session != null)
        {
            synchronized (window.session)
            {
                if (window.session.activeWindow != null)
                {
                    waitWindow = window.session.activeWindow;
                } else
                {
                    window.session.activeWindow = waitWindow = createWaitWindow(window, null);
                }
            }
        } else if (ServerConfig.controlWindow != null)
        {
            waitWindow = ServerConfig.controlWindow;
        } else
        {
            ServerConfig.controlWindow = waitWindow = createWaitWindow(window, null);
        }
        if (msg != null && waitWindow != null)
        {
            Vector paramList = null;
            paramList = VariableList.appendVar(paramList, null, new Variant(msg));
            waitWindow
                    .postEvent(new ControlEvent(null, null, null, null, 90000, -1, -1, -1, -1, -1, "CLICK", paramList));
        }
        return true;
    }

    /**
     * Uses the same lookup and lazy creation as showWaitWindow, but the text is mandatory. It is
     * checked before any window is created, so a bad operand never opens one.
     */
    static boolean setWaitWinText(CtrlWin window)
    {
        CtrlWin waitWindow = null;
        String text = CtrlWin.getStringAt(0, window.getArgs());
        if (text == null)
        {
            return window.runtimeError("setWaitWinText: bad text operand");
        }
        if (window.session != null)
        {
            synchronized (window.session)
            {
                if (window.session.activeWindow == null)
                {
                    window.session.activeWindow = waitWindow = createWaitWindow(window, null);
                } else
                {
                    waitWindow = window.session.activeWindow;
                }
            }
        } else if (ServerConfig.controlWindow == null)
        {
            ServerConfig.controlWindow = waitWindow = createWaitWindow(window, null);
        } else
        {
            waitWindow = ServerConfig.controlWindow;
        }
        if (waitWindow != null)
        {
            Vector paramlist = null;
            paramlist = VariableList.appendVar(paramlist, null, new Variant(text));
            waitWindow.postEvent(new ControlEvent(null, null, null, null, 90000, -1, -1, -1, -1, -1,
                    "CLICK", paramlist));
        }
        return true;
    }
}
