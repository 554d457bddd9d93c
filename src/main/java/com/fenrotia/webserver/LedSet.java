package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.util.Vector;

// LedSet - a parsed .leds file (a set of Led objects + active-LED state).
// Owns the update evaluation, the findLedAt hit test and the load parser.
final class LedSet {

    // Master cache of loaded LedSets, keyed by name.
    static LockedVector cache = new LockedVector(10, 12);

    /**
     * Cache key used by load; also the path whose directory prefixes BMP image names.
     */
    String name;
    Vector leds;
    /**
     * 0 means no LED type has yet followed the active menu entry.
     */
    int ledType;
    Led activeLed;

    // Private constructor - always use load(name).
    private LedSet(String name) {
        this.name = name;
        this.leds = new Vector(10, 12);
    }

    /**
     * Find a LED at the most recent click coordinates on a LedSet.
     *
     * <p>Looks up the CtrlWin's current page state via win.lastEventId, then
     * scans the LedSet's leds list for the one whose bounding box contains the
     * click.
     *
     * @param win the CtrlWin with the current page + click X/Y
     * @return the {@link Led} hit, or {@code null} if no LED was hit or the page
     *         has no leds file
     */
    static Led findLedAt(CtrlWin win) {
        int all = 0, side1 = 0;
        char cellW = 1;
        char cellH = 1;
        Led window;
        // The last event id selects the page item whose LedSet is tested; 0 or less means no hit.
        int specOff = win.lastEventId;
        if (specOff <= 0) {
            window = null;
        } else {
            LedSet set = null;
            if (win.page != null) {
                ControlItem pItem = win.getItemById(specOff);
                if (pItem != null) {
                    set = pItem.source;
                }
            }
            if (set == null) {
                window = null;
            } else {
                int len = set.leds.size();
                if (len == 0) {
                    window = null;
                } else {
                    int clickX;
                    int clickY;
                    if (win.session == null) {
                        clickX = clickY = 0;
                    } else {
                        clickX = win.session.pendingIndex;
                        clickY = win.session.selectedRow;
                        // On the first click the LED named by selectedColumn takes its width and
                        // height from the session when these are not yet set.
                        if (win.session.clickLine != -1) {
                            Led mouseLed = set.getLed(win.session.clickLine);
                            if (mouseLed != null) {
                                char[] cs = mouseLed.colors;
                                if (cs == null) {
                                    if (mouseLed.values[0] == 0) {
                                        mouseLed.values[0] = (char) win.session.clickWidth;
                                        mouseLed.values[1] = (char) win.session.clickHeight;
                                    }
                                } else {
                                    short s = (short) cs[0];
                                    if (s <= 0) {
                                        cs[0] = (char) win.session.clickWidth;
                                        cs[1] = (char) win.session.clickHeight;
                                    }
                                }
                            }
                        }
                    }
                    int ledIdx = 0;
                    while (true) {
                        if (ledIdx >= len) {
                            window = null;
                            break;
                        }
                        window = set.getLed(ledIdx);
                        if (window != null) {
                            if (win.session == null) {
                                // Without a session, coordinates are scaled by
                                // ServerConfig.timeScale; with one they are compared unscaled.
                                all = (int) (window.left * ServerConfig.timeScale);
                                side1 = (int) (window.top * ServerConfig.timeScale);
                            } else {
                                all = window.left;
                                side1 = window.top;
                            }
                            int side2 = 0, side3 = 0;
                            if (window.type == 4) {
                                char[] sh = window.colors;
                                if (sh != null && (short) sh[0] > 0) {
                                    if (win.session == null) {
                                        side2 = (int) ((window.left + sh[0]) * ServerConfig.timeScale);
                                        side3 = (int) ((sh[1] + window.top) * ServerConfig.timeScale);
                                        // Areas 2 units or less across are widened to 20 and the
                                        // new size is stored back into the LED.
                                        if (side2 - all <= 2.0 * ServerConfig.timeScale) {
                                            side2 = (int) ((window.left + 20) * ServerConfig.timeScale);
                                            sh[0] = 20;
                                        }
                                        if (side3 - side1 <= 2.0 * ServerConfig.timeScale) {
                                            side3 = (int) ((window.top + 20) * ServerConfig.timeScale);
                                            sh[1] = 20;
                                        }
                                    } else {
                                        side2 = sh[0] + window.left;
                                        side3 = window.top + sh[1];
                                        if (side2 - all <= 2) {
                                            side2 = window.left + 20;
                                            sh[0] = 20;
                                        }
                                        if (side3 - side1 <= 2) {
                                            side3 = window.top + 20;
                                            sh[1] = 20;
                                        }
                                    }
                                } else {
                                    char[] vals = window.values;
                                    if (vals != null && (short) vals[0] > 0) {
                                        if (win.session == null) {
                                            side2 = (int) ((window.left + vals[0]) * ServerConfig.timeScale);
                                            side3 = (int) ((vals[1] + window.top) * ServerConfig.timeScale);
                                        } else {
                                            side2 = vals[0] + window.left;
                                            side3 = vals[1] + window.top;
                                        }
                                    } else if (win.session == null) {
                                        side2 = (int) ((window.left + 10) * ServerConfig.timeScale);
                                        side3 = (int) ((window.top + 10) * ServerConfig.timeScale);
                                    } else {
                                        side2 = window.left + 10;
                                        side3 = window.top + 10;
                                    }
                                }
                            } else if (window.type == 9) {
                                char[] vals = window.values;
                                if (vals != null && (short) vals[0] > 0) {
                                    if (win.session == null) {
                                        side2 = (int) ((window.left + vals[0]) * ServerConfig.timeScale);
                                        side3 = (int) ((vals[1] + window.top) * ServerConfig.timeScale);
                                    } else {
                                        side2 = vals[0] + window.left;
                                        side3 = vals[1] + window.top;
                                    }
                                } else if (win.session == null) {
                                    side2 = (int) ((window.left + 10) * ServerConfig.timeScale);
                                    side3 = (int) ((window.top + 10) * ServerConfig.timeScale);
                                } else {
                                    side2 = window.left + 10;
                                    side3 = window.top + 10;
                                }
                            } else if (window.type == 1) {
                                // a LED's box ends 20 past its left and top
                                side2 = win.session == null ? (int) ((window.left + 20) * ServerConfig.timeScale) : window.left + 20;
                                side3 = win.session == null ? (int) ((window.top + 20) * ServerConfig.timeScale) : window.top + 20;
                            } else if (window.type == 10) {
                                char[] mcolors = window.colors;
                                char[] mvals = window.values;
                                side2 = window.left + mvals[0] * mcolors[0];
                                side3 = window.top + mvals[1] * mcolors[1];
                                cellW = mcolors[0];
                                cellH = mcolors[1];
                                // A matrix stops the scan after this LED, whether or not the click
                                // falls inside it.
                                ledIdx = len;
                            } else {
                                // other types have no hit area
                                ledIdx++;
                                continue;
                            }
                            if (clickX >= all && clickX <= side2 && clickY >= side1 && clickY <= side3) {
                                break;
                            }
                        }
                        ledIdx++;
                    }
                    if (window == null) {
                        all = side1 = 0;
                    }
                    // Zero cell sizes are replaced by 1 to avoid division by zero.
                    char fdw = (char) cellW;
                    if (fdw == 0) fdw = 1;
                    char fdh = (char) cellH;
                    if (fdh == 0) fdh = 1;
                    win.countA = (clickX - all) / (int) fdw;
                    win.countB = (clickY - side1) / (int) fdh;
                }
            }
        }
        return window;
    }

    /**
     * Load (or fetch from cache) a LedSet.
     *
     * <p>Parses {@code name} as a {@code .leds} file, adds the resulting
     * LedSet to {@link #cache}, and returns it. Returns {@code null} on
     * file-not-found or parse error.
     *
     * @param name the path to the .leds file
     * @return the {@link LedSet}, or {@code null} on error
     */
    public static LedSet load(String name) {
        int lineNo = 0;
        LedSet fd;

        // A cached set is returned by name without rereading the file.
        for (int i = 0; i < cache.size(); i++) {
            fd = (LedSet) cache.get(i);
            if (fd.name.equals(name)) return fd;
        }
        fd = new LedSet(name);

        BufferedReader br = FileUtil.openReader(name);
        if (br == null) {
            ServerConfig.logError("could not read leds file [" + name + "]");
            return null;
        }
        BufferedReader[] nameStreams = new BufferedReader[1];
        nameStreams[0] = br;
        String fullName = FileUtil.resolvePath(name);
        try {
            do {
                String line = FileUtil.readLogicalLine(nameStreams, fullName, true);
                if (line == null) break;
                line = line.trim();
                lineNo++;
                if (line.equals("")) continue;
                if (line.charAt(0) == '#') continue;
                Led newLed = new Led(line, fullName, lineNo, fd);
                // One bad entry rejects the whole file and nothing is cached.
                if (!newLed.valid) return null;
                // Entries are placed by their index number; gaps stay null and getLed returns null
                // for them.
                if (newLed.index >= fd.leds.size()) fd.leds.setSize(newLed.index + 1);
                fd.leds.setElementAt(newLed, newLed.index);
            } while (true);
            // This close is skipped on an early return or an exception.
            FileUtil.closeReader(br);
        } catch (Exception e) {
            ServerConfig.logError("could not read " + fullName + " " + e.getMessage());
            return null;
        }
        cache.add(fd);
        return fd;
    }

    /** Get the Led at {@code index}, or {@code null} if out of range. */
    final Led getLed(int index) {
        if (index >= 0 && index < leds.size()) return (Led) leds.elementAt(index);
        return null;
    }

    /**
     * Evaluate every LED in this LedSet against the current values list and
     * write the results into {@code leds[]}, clearing the slot after the last LED.
     *
     * <p>Returns {@code true} if anything changed so the caller knows to
     * re-render, {@code false} otherwise or on error.
     *
     * @param ctrl         the owning control window
     * @param leds         the char[] to populate
     * @param outputText   a StringBuffer collecting errors
     * @return {@code true} if the output changed, {@code false} otherwise or on error
     */
    final boolean update(CtrlWin ctrl, char[] leds, StringBuffer outputText) {
        int modified = 0;
        int evaluated = 0;
        VariableList[] values = ctrl.vars;
        if (this.leds.size() == 0) return false;
        for (int i = 0; i <= this.leds.size() - 1; i++) {
            Led ind = getLed(i);
            // Type codes of 100 or more are skipped.
            if (ind == null || ind.type >= 100) continue;
            if (ind.type == 10) {
                if (i < leds.length) {
                    evaluated = 0;
                    VariableList vl_ = ServerConfig.findVarBind(values, ind.varName);
                    if (vl_ == null) {
                        outputText.append("\ninvalid varBind (" + ind.varRef[0] + ")");
                        evaluated = -1;
                    } else {
                        // varRef fields are reused here as the variable count and value length,
                        // overwriting what the parser stored.
                        ind.varRef[2] = vl_.size();
                        for (int x = 0; x < ind.varRef[2]; x++) {
                            ValueSlot vl = vl_.getVar(x);
                            if (vl == null) continue;
                            ind.varRef[1] = vl.value.getLength();
                            // Each variable's characters fill a row starting at the matrix LED's
                            // own slot, row length being the value length.
                            int base = ind.varRef[1] * x + i;
                            int k = 0;
                            while (k < ind.varRef[1] && base + k < leds.length) {
                                char cVal = vl.value.charAt(k);
                                if (cVal != leds[base + k]) {
                                    leds[base + k] = cVal;
                                    evaluated = 1;
                                }
                                k++;
                            }
                        }
                    }
                }
                // A matrix fills the slots from its own on, so it ends the update; a bad bind is an
                // error.
                if (evaluated != -1) return evaluated == 1 || modified != 0;
                evaluated = -1000;
            } else {
                evaluated = ind.evaluate(values, outputText, ctrl);
            }
            if (evaluated == -1000) {
                ServerConfig.printLine("error in " + this.name + ", led# " + i + "\n" + outputText.toString());
                return false;
            }
            // LEDs beyond the output array are skipped instead of failing the whole update.
            if (i >= leds.length) {
                if (ServerConfig.debugEnabled) {
                    System.out.println(ctrl.scriptName + ":caught leds error bad led=" + i + ">=" + leds.length);
                }
                continue;
            }
            if (leds[i] != evaluated) {
                modified = 1;
                leds[i] = (char) evaluated;
            }
        }
        // 0xffff in the slot after the last LED forces one report of change; the slot is then
        // cleared to 0.
        if (modified != 0 || (leds.length > this.leds.size() && leds[this.leds.size()] == 0xffff)) {
            if (leds.length > this.leds.size()) leds[this.leds.size()] = 0;
            return true;
        }
        return false;
    }
}
