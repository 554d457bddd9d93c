/*
 * Expands backslash escapes in a string, replacing \^ references with the text of variables bound
 * in a CtrlWin. expandEscapes scans left to right, rewriting str as it goes and moving i past each
 * replacement. It hands each variable reference to resolveVariable, which fetches the slot through
 * getVarBind and returns the whole value or one element, as text when p is set.
 */
package com.fenrotia.webserver;

public final class TextExpander {
    /**
     * Fetches the whole value of variable vr with 0 as getVarBind's index, for the ^ forms that
     * take an index from another variable.
     */
    private static Variant getVariable(final CtrlWin w, final int vr) { return resolveVariable(w, vr, 0, -1, false); }

    /**
     * Returns null when getVarBind finds no slot; with dim -1 and p false it returns the slot's
     * own value object, not a copy.
     */
    private static Variant resolveVariable(final CtrlWin w, final int ix, final int i, int dim, final boolean p)
    {
        Variant val = new Variant();

        final ValueSlot slot = w.getVarBind(ix, i, false, false);
        if (slot == null) {
            val = null;
        } else if (dim == -1) {
            if (!p) {
                val = slot.value;
            } else {
                final StringBuffer sb = new StringBuffer("");
                slot.value.toText(sb);
                String str = sb.toString();
                // The text is cut at the first NUL character.
                final int ind = str.indexOf('\000');
                if (ind != -1)
                    str = str.substring(0, ind);
                val.setString(str);
            }
        } else {
            // a numeric array gives its element, any other value the code of its character
            if (dim >= 0 && !slot.value.isLongArrayType())
            {
                // The byte cast and the 256 correction keep the character's low eight bits as 0 to
                // 255, so a char of value 0xE9 yields 233 rather than -23.
                val.setLong((byte) slot.value.charAt(dim));
                final long code = val.getLong();
                if (code < 0L)
                    val.setLong(256 + code);
            }
            else if (dim >= 0 && dim < slot.value.getLongArray().length)
            {
                val.setLong(slot.value.getLongArray()[dim]);
            }
            if (p) val.setString(String.valueOf(val.getLong()));
        }
        return val;
    }

    // Expands backslash escapes; "\^n[.d1[.d2]]" is replaced by the text of variable n.
    static String expandEscapes(final CtrlWin w, String str) {
        int[] tmpNum = new int[1];
        int slash = 0;
        for (int i = 0; i < str.length(); i++)
        {
            // Each case sets i so that after the loop's i++ scanning resumes just past the
            // replacement, so produced text is not expanded again.
            slash = str.indexOf('\\', i);
            if (slash == -1)
                break;
            final int ch = slash + 1;
            // A backslash as the last character is left as it is.
            if (ch >= str.length())
                break;
            final char ct = str.charAt(ch);
            switch (ct) {
                case 't':
                case 'n':
                case 'r': {
                    i = ch - 1;
                    String s = null;
                    if (ct == 'n') s = "\n";
                    else if (ct == 't') s = "\t";
                    else s = "\r";
                    str = str.substring(0, i) + s + str.substring(i + 2);
                    break;
                }
                case '"':
                case '.':
                case '_': {
                    i = ch - 1;
                    str = str.substring(0, i) + str.substring(i + 1);
                    break;
                }
                // Two backslashes become one, which is then skipped, so two backslashes before n
                // give a literal backslash and n, not a newline.
                case '\\': {
                    i = ch - 1;
                    str = str.substring(0, i) + "\\" + str.substring(i + 2);
                    break;
                }
                case '^': {

                    if (ch + 1 >= str.length()) {
                        w.runtimeError("no number for var...");
                        return null;
                    }
                    // tmpNum[0] is used as the index just past the parsed number, and the optional
                    // .d1 and .d2 parts are read from there.
                    final int varindex = (int)NetTextUtil.parseNumber(str, tmpNum, ch + 1);
                    int dim = 0;
                    int dim2 = -1;
                    // dim is passed to getVarBind and defaults to 0; dim2 picks an element and
                    // defaults to -1, the whole value; for example \^4.2.7 gives element 7 and
                    // \^4.^9 takes dim from variable 9.
                    if ((tmpNum[0] + 1 < str.length()) && (str.charAt(tmpNum[0]) == '.'))
                    {
                        final char c = str.charAt(tmpNum[0] + 1);
                        switch (c) {
                            case '^':
                                final int xvr = (int)NetTextUtil.parseNumber(str, tmpNum, tmpNum[0] + 2);
                                final Variant vres = getVariable(w, xvr);
                                if (vres == null) {
                                    return null;
                                }
                                dim = (int)vres.getLong();

                                break;
                            case 'x':
                            case 'X':
                                dim = 0;
                                break;
                            default:
                                int p = tmpNum[0] + 1;
                                dim = (int)NetTextUtil.parseNumber(str, tmpNum, p);
                                // When no digits follow the dot, tmpNum[0] steps back onto the
                                // dot, so the dot and what follows stay in the output and dim
                                // stays 0.
                                if (tmpNum[0] == p) {
                                    tmpNum[0] -= 1; dim = 0;
                                }
                                break;
                        }
                        if ((tmpNum[0] + 1 < str.length()) && (str.charAt(tmpNum[0]) == '.'))
                        {
                            final char d = str.charAt(tmpNum[0] + 1);
                            // The second part accepts digits or ^ with a variable number; any
                            // other character leaves dim2 at -1.
                            if (CharClass.isDigit(d)) {
                                dim2 = (int)NetTextUtil.parseNumber(str, tmpNum, tmpNum[0] + 1);
                            } else if (tmpNum[0] + 2 < str.length()) {
                                switch (d) {
                                    case '^':
                                        final int zi = (int)NetTextUtil.parseNumber(str, tmpNum, tmpNum[0] + 2);
                                        final Variant vres = getVariable(w, zi);
                                        if (vres == null) {
                                            return null;
                                        }
                                        dim2 = (int)vres.getLong();

                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // A missing variable is written as the text null.
                    final Variant v = resolveVariable(w, varindex, dim, dim2, true);
                    String vstr = "null";
                    if (v != null)
                        vstr = v.getString();
                    String q = str.substring(0, ch - 1) + vstr;
                    if (tmpNum[0] < str.length()) {
                        q += str.substring(tmpNum[0]);
                    }
                    // Puts i on the last character of vstr so the loop's i++ resumes right after
                    // it.
                    i = ch - 1 + vstr.length() - 1;
                    str = q;

                    break;
                }

                default:
                    // An unknown escape just loses its backslash.
                    i = ch - 1;
                    str = str.substring(0, i) + str.substring(i + 1);
            }
        }
        return str;
    }
}
