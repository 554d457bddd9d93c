/*
 * Turns one whitespace-separated .leds entry into a display element and later computes its current
 * value. The constructor reads the fields in order: index, position, a type keyword mapped to a
 * numeric code, an optional value list, a dotted variable reference, an offset with an optional
 * default, and then colors or a text list. It stops early once the tokens run out, and any
 * malformed field prints a message and clears valid instead of throwing. evaluate reads the bound
 * variable and maps it through offset, values, colorCount, defaultValue and colors, sharing
 * owner.activeLed and owner.ledType with the entries evaluated before it.
 */
package com.fenrotia.webserver;

// Led - one LED/value-binding element from a .leds file.
// Each configured LED variable is an instance of this class.
final class Led {

    boolean valid = false;
    String varName = "";
    /**
     * Only slots 1 and 2 are parsed. Slot 1 selects the variable slot, and slot 2 selects a
     * character position, or is -1 to use the whole numeric value.
     */
    int varRef[] = new int[3];
    LedSet owner = null;
    int left;
    int top;
    int index;
    int colorCount;
    int type;
    int valueCount;
    int offset;
    int defaultValue;
    char[] colors;
    char[] values;
    String listText;

    // Minimum number of parameters per LED type.
    static byte[] minParams;

    /**
     * Parse one .leds entry line.
     *
     * <p>The layout is: <code>index  left,top  type  values  varRef  offset[,default]
     * [colors|listText]</code>.
     *
     * @param line    the raw configuration line
     * @param fileName the .leds file name (for error reporting)
     * @param lineNo  line number within the file (for error reporting)
     * @param owner   the enclosing {@link LedSet}
     */
    public Led(String line, String fileName, int lineNo, LedSet owner) {
        this.owner = owner;
        long[] tmpInt = new long[30];
        this.valid = true;
        this.left = 0;
        this.top = 0;
        this.index = 0;
        this.colorCount = 0;
        this.type = 0;
        this.valueCount = 0;
        this.offset = 0;
        // evaluate returns this when the mapped value is at or past colorCount, so -1 is the
        // result unless a default follows the offset.
        this.defaultValue = -1;
        this.colors = null;
        this.values = null;
        this.listText = null;

        String[] eParts = NetTextUtil.splitTokens(' ', line, 7);
        if (eParts.length < 3) {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\nnot enough parameters");
            return;
        }
        this.index = (int) NetTextUtil.parseLong(eParts[0]);
        if (this.index <= 0) {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\ninvalid index#");
            return;
        }
        // The position token must yield two numbers; for example "120,40" gives left 120 and top
        // 40.
        if (NetTextUtil.parseLongList(eParts[1], tmpInt, 2) < 2) {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\n");
            return;
        }
        this.left = (int) tmpInt[0];
        this.top = (int) tmpInt[1];

        // Type keywords map to the codes 1 to 4 and 6 to 11, which index minParams and select the
        // branches below and in evaluate.
        if (eParts[2].equals("LED")) this.type = 1;
        else if (eParts[2].equals("TEXT")) this.type = 2;
        else if (eParts[2].equals("NAME")) this.type = 3;
        else if (eParts[2].equals("BMP")) this.type = 4;
        else if (eParts[2].equals("PENT")) this.type = 6;
        else if (eParts[2].equals("LINE")) this.type = 7;
        else if (eParts[2].equals("MNU")) this.type = 8;
        else if (eParts[2].equals("HOTS")) this.type = 9;
        else if (eParts[2].equals("MATRIX")) this.type = 10;
        else if (eParts[2].equals("CTEXT")) this.type = 11;
        else {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\n");
            return;
        }
        if (this.type == 0 || this.type >= minParams.length) {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\ninvalid type");
            return;
        }
        // For example, TEXT needs all seven tokens, while CTEXT needs only five.
        if (eParts.length < (int) minParams[this.type]) {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\nnot enough parameters");
            return;
        }
        // Only NAME, whose minimum is three, can end here, keeping all defaults.
        if (eParts.length == 3) return;

        // values
        if (eParts[3].charAt(0) != 45) // '-'
        {
            // In a quoted list each character is one value; "\"ab\"" gives values 'a','b' and
            // valueCount 2, and a missing closing quote takes the rest of the token.
            if (eParts[3].charAt(0) == 34) // '"'
            {
                int quotePos = eParts[3].indexOf('"', 1);
                String valStr = (quotePos != -1) ? eParts[3].substring(1, quotePos) : eParts[3].substring(1);
                this.valueCount = valStr.length();
                this.values = new char[this.valueCount];
                for (int ri = 0; ri < this.valueCount; ri++) this.values[ri] = valStr.charAt(ri);
            } else {
                // Up to 30 numbers are read, and each is narrowed to a 16-bit char when stored; a
                // list that yields no number is rejected.
                this.valueCount = NetTextUtil.parseLongList(eParts[3].substring(0), tmpInt, 30);
                if (this.valueCount == 0) {
                    this.valid = false;
                    ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\ninvalid list");
                    return;
                }
                // LINE keeps every number but counts pairs; "0,0,50,10" stores four chars and sets
                // valueCount to 2.
                if (this.type == 7) {
                    this.values = new char[this.valueCount];
                    for (int ri = 0; ri < this.valueCount; ri++) this.values[ri] = (char) tmpInt[ri];
                    this.valueCount /= 2;
                } else {
                    this.values = new char[this.valueCount];
                    for (int ri = 0; ri < this.valueCount; ri++) this.values[ri] = (char) tmpInt[ri];
                }
            }
        }
        // HOTS needs at least two values, since LedSet.findLedAt uses values[0] and values[1] as
        // its width and height.
        if (this.type == 9 && this.valueCount < 2) {
            this.valid = false;
            ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\ninavlid hot-spot area");
            return;
        }

        if (eParts.length == 4) return;

        // varid
        if (this.type != 0) {
            // With '-' the entry keeps the name "unknown", slot 0 and whole-value mode.
            this.varName = "unknown";
            this.varRef[0] = 0;
            this.varRef[1] = 0;
            this.varRef[2] = -1;
            if (eParts[4].charAt(0) != 45) {
                // The reference must have three dot parts. For example, "dev.3.5" sets varName
                // "dev", varRef[1] 3 and varRef[2] 5, so evaluate reads character 5 of slot 3.
                String[] varIdParts = NetTextUtil.splitTokens('.', eParts[4], 3);
                if (varIdParts.length < 3) {
                    this.valid = false;
                    ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\ninvalid var");
                    return;
                }
                this.varName = varIdParts[0];
                for (int di = 1; di < varIdParts.length; di++)
                    this.varRef[di] = (int) NetTextUtil.parseLong(varIdParts[di]);
            }
        }

        if (eParts.length == 5) return;

        // offset [,default]
        int[] parsedPos = new int[1];
        int pos = 0;
        // parseNumber writes where it stopped into parsedPos, so a comma there starts the default.
        // "10,3" gives offset 10 and default 3, and "-,0" keeps offset 0 with default 0.
        if (eParts[5].charAt(0) != 45) {
            this.offset = (int) NetTextUtil.parseNumber(eParts[5], parsedPos, 0);
            pos = parsedPos[0];
        } else {
            pos = 1;
        }
        if (pos < eParts[5].length() && eParts[5].charAt(pos) == 44) {
            this.defaultValue = (int) NetTextUtil.parseNumber(eParts[5], (int[]) null, pos + 1);
        }

        // list [color-list]
        if (eParts.length == 7) {
            // MNU, and LED entries with a value list, take numeric colors; every other type keeps
            // the seventh token as listText.
            if (this.type != 8 && (this.type != 1 || this.valueCount == 0)) {
                this.listText = eParts[6];
            } else if (eParts[6].charAt(0) != 45) {
                this.colorCount = NetTextUtil.parseLongList(eParts[6], tmpInt, 10);
                if (this.colorCount == 0) {
                    this.valid = false;
                    ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\ninvalid colors");
                    return;
                }
                this.colors = new char[this.colorCount];
                for (int ci = 0; ci < this.colorCount; ci++) this.colors[ci] = (char) tmpInt[ci];
                // Colors are indexed by the position of the matched value, so both lists must be
                // the same length when values exist.
                if (this.valueCount != 0 && this.colorCount != this.valueCount) {
                    this.valid = false;
                    ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\nnumber of colors must be equel to number of values in list");
                    return;
                }
                return;
            }
        }

        // listText
        if (this.type == 4 || this.type == 10 || this.type == 2 || this.type == 11) {
            // minParams already demands seven tokens for TEXT, BMP and MATRIX, so this mainly
            // catches CTEXT. colorCount becomes the number of words, and evaluate sends values at
            // or past it to the default.
            if (eParts.length < 7) {
                this.valid = false;
                ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\nled type must have a list of names/words");
                return;
            }
            this.colorCount = NetTextUtil.countTokens(this.listText);
        }

        if (this.type == 4 || this.type == 10) {
            // At least 8 zeroed slots are made; LedSet.findLedAt reads and writes colors[0] and
            // colors[1] as the element's width and height, or as MATRIX cell size.
            int nc = this.colorCount < 8 ? 8 : this.colorCount;
            this.colors = new char[nc];
            for (int ci = 0; ci < nc; ci++) this.colors[ci] = 0;
            // MATRIX needs max1,max2, which the hit test multiplies by the cell size.
            if (this.type == 10 && this.valueCount < 2) {
                this.valid = false;
                ServerConfig.printLine("led error in : " + fileName + " : line " + lineNo + "\n" + line + "\nMATRIX must have a list of 2 numbers : max1,max2");
                return;
            }
        }

        // Commas separate groups and colons separate frames. Every name is lowercased, loses a
        // BMP_ prefix, gains .gif and is placed in the directory of the owner's file. For example,
        // owner "pages/a.leds" with "BMP_ON:BMP_OFF_BLINKING" gives
        // "pages/on.gif:pages/off.gif_BLINKING".
        if (this.type == 4 && this.listText.indexOf("BMP_") != -1) {
            String newList = "";
            String ledSrcDir = this.owner.name;
            int slashPos = ledSrcDir.lastIndexOf('/');
            if (slashPos != -1) ledSrcDir = ledSrcDir.substring(0, slashPos);
            String[] modeGroups = NetTextUtil.splitTokens(',', this.listText, 100);
            for (int mi = 0; mi < modeGroups.length; mi++) {
                String[] bmpParts = NetTextUtil.splitTokens(':', modeGroups[mi], 30);
                String modeStr = "";
                for (int bi = 0; bi < bmpParts.length; bi++) {
                    String bmpName = new String(bmpParts[bi]);
                    int blinkingIdx = bmpName.indexOf("_BLINKING");
                    if (blinkingIdx != -1) bmpName = bmpName.substring(0, blinkingIdx);
                    if (bmpName.startsWith("BMP_")) bmpName = bmpName.substring(4);
                    bmpName = bmpName.toLowerCase();
                    bmpName = bmpName + ".gif";
                    if (blinkingIdx != -1) bmpName += "_BLINKING";
                    if (bi == 0) {
                        modeStr = new String(ledSrcDir + "/" + bmpName);
                    } else {
                        modeStr += ":" + ledSrcDir + "/" + bmpName;
                    }
                }
                if (mi == 0) {
                    newList = new String(modeStr);
                } else {
                    newList += "," + modeStr;
                }
            }
            this.listText = newList;
        }
    }

    /**
     * Evaluate this LED's current value from the bound variable.
     * Handles menu entries and active-LED routing.
     *
     * @param values      the VariableList[] to look the bound variable up in
     * @param outputText  appended-to error/debug-output buffer
     * @param ctrl        the owning session control window (may be null)
     * @return the evaluated integer value (color index), or -1000 on error
     */
    final int evaluate(VariableList[] values, StringBuffer outputText, CtrlWin ctrl) {
        // Returns 0 for unbound types and -1000 when the variable cannot be read; LedSet.update
        // stops on -1000.
        int value = 0;
        // types without a bound value
        if (this.type == 5 || this.type == 6 || this.type == 3 || this.type == 9) {
            return 0;
        } else if (this.type == 8) {
            // A menu entry becomes the owner's active element and resets ledType, so the bound
            // entries after it map through the menu's lists.
            this.owner.activeLed = this;
            this.owner.ledType = 0;
            return 0;
        }

        int[] varRef = this.varRef;
        VariableList varBind = ServerConfig.findVarBind(values, this.varName);
        if (varBind != null) {
            ValueSlot var = varBind.getVar(varRef[1]);
            if (var != null) {
                if (varRef[2] == -1) value = (int) var.value.numericValue();
                else {
                    // In character mode a position past the value's length yields -1, which
                    // becomes -1000 below.
                    int idx = varRef[2];
                    short slen = var.value.getLength();
                    if (idx >= slen) {
                        if (ServerConfig.debugEnabled) {
                            String deviceName = "", script = "", ctrlName = "";
                            if (ctrl != null && ctrl != CtrlWin.lastClosed) {
                                if (ctrl.script != null && ctrl.script.name != null) script = ctrl.script.name;
                                if (ctrl.device != null && ctrl.device.name != null) deviceName = ctrl.device.name;
                            }
                            outputText.append("leds=" + (this.owner != null && this.owner.name != null ? this.owner.name : ctrlName) + ":ind=" + this.index + ":scr=" + script + ":dev=" + deviceName + ":not enough bytes in reply var=" + this.varName + ", len=" + slen + " <= " + varRef[2]);
                        } else {
                            // Without debugging the buffer is emptied, so no partial message is
                            // kept.
                            outputText.setLength(0);
                        }
                        value = -1;
                    } else {
                        value = (int) var.value.charAt(varRef[2]);
                    }
                }
            } else {
                outputText.append("\ninvalid var " + this.varName + "." + varRef[1]);
                value = -1;
            }
        } else {
            outputText.append("\ninvalid var " + this.varName + "." + varRef[1]);
            value = -1;
        }
        // A whole numeric value of exactly -1 is also reported as -1000, since -1 doubles as the
        // read-failure flag.
        if (value == -1) return -1000;

        // active-LED routing for LEDs
        Led targetLed = this;
        // The first bound entry after a menu fixes ledType. An entry of another type clears
        // activeLed, so the menu mapping covers only a run of same-typed entries that follows it.
        if (this.owner.activeLed != null) {
            if (this.owner.ledType == 0) {
                this.owner.ledType = this.type;
            } else if (this.owner.ledType != this.type) {
                this.owner.activeLed = null;
            }
            if (this.owner.activeLed != null) targetLed = this.owner.activeLed;
        }

        // The offset applies only without a value list, or for LINE; LINE returns at once, so a
        // reading of 130 with offset 100 gives 30.
        if (targetLed.valueCount == 0 || this.type == 7) {
            value -= targetLed.offset;
            if (this.type == 7) return value;
        }
        if (targetLed.valueCount == 0 || this.type == 4) {
            // use value directly
        } else {
            int i;
            // The value becomes the index of its first match, or valueCount if none matches. With
            // values 5,7,9, a reading of 7 gives 1, and 8 gives 3, which is at or past three
            // colors, so the default is returned.
            for (i = 0; i < targetLed.valueCount && value != targetLed.values[i]; i++) ;
            value = i;
        }
        // a value past the last name goes to the default
        if (value >= targetLed.colorCount) return targetLed.defaultValue;
        // LED entries return the color at the matched index instead of the index itself.
        if (this.type == 1 && targetLed.colors != null && value < targetLed.colors.length) return targetLed.colors[value];
        return value;
    }

    static {
        // The table is indexed by type code; slot 0 is never reached because type 0 is rejected
        // first.
        byte[] _minParams = new byte[12];
        _minParams[0] = 0;
        _minParams[1] = 5;
        _minParams[2] = 7;
        _minParams[3] = 3;
        _minParams[4] = 7;
        _minParams[5] = 6;
        _minParams[6] = 5;
        _minParams[7] = 5;
        _minParams[8] = 6;
        _minParams[9] = 4;
        _minParams[10] = 7;
        _minParams[11] = 5;
        minParams = _minParams;
    }
}
