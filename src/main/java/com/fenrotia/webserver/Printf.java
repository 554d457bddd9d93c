/*
 * Reads and writes text under C-style format strings. The private scan walks a format against
 * characters taken through nextChar and pushBack, which share a pushback stack and a one-element
 * character counter. It writes each converted value into an array, Vector or List through the
 * store helpers, and a mismatch rewinds the reader by one read and throws IOException. printf runs
 * a table-driven state machine over the format, takes arguments from an Object array through the
 * to* converters and formatDecimal, and writes padded fields to a Writer. It calls scan to parse
 * String arguments of 'l' numeric conversions. The public overloads box or copy arguments, or wrap
 * strings in readers and writers.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public final class Printf {
    /**
     * Returns how many values were stored. receivers may be a float, double, int, long, short or
     * String array, an Object array, a Vector or a List. Each stored value goes to slot arg, which
     * then advances. Any mismatch or missing match ends the scan: resetReader rewinds the latest
     * stream read and an IOException carrying err is thrown, so values stored before the failure
     * stay in receivers but the count is lost. A null format reads nothing and returns 0.
     */
    private static int scan(BufferedReader in, String formatStr, Object receivers) throws IOException {
        if (formatStr == null) {
            return 0;
        }
        // One bit per char value (8192 bytes times 8 gives 65536 bits), held as bit c & 7 of byte
        // c >> 3; it is rebuilt for every %s, %c or %[ conversion from that conversion's character
        // set.
        byte[] lut = new byte[8192];
        // Characters consumed so far, kept in an array so nextChar and pushBack can update it in
        // place: each read adds one, each pushBack takes one away, and %n stores the current
        // value.
        int[] r = new int[1];
        // Counts stored conversions only; suppressed ones and %n leave it unchanged.
        int gets = 0;
        int inSize = 0;
        // Next receiver slot. For a Vector or List it starts at the current size, so a Vector
        // already holding two elements gets its first new value at index 2, appended with
        // addElement; arrays start at slot 0.
        int arg = 0;
        int ptr = 0;
        // Holds pushed-back characters for readers that cannot reset; nextChar pops them before it
        // reads the stream.
        Stack xtra = new Stack();
        r[0] = 0;
        if (receivers instanceof Object[]) {
            inSize = 0;
        } else if (receivers instanceof Vector) {
            arg = ((Vector) receivers).size();
        } else {
            try {
                if (receivers instanceof List) {
                    arg = ((List) receivers).size();
                }
            } catch (Throwable e) {
                // a list that cannot report its size is filled from index 0
            }
        }
        while (formatStr.length() > ptr) {
            char c = formatStr.charAt(ptr);
            // Only Unicode space characters in the format count here, as Character.isSpaceChar is
            // false for tab and newline; those are matched literally further down. On the input
            // side nextNonWhitespace skips anything Character.isWhitespace accepts.
            if (Character.isSpaceChar(c)) {
                // Reading the first non-whitespace character and giving it back leaves the reader
                // just before it, so one format space consumes any run of input whitespace,
                // including none.
                pushBack(in, nextNonWhitespace(in, xtra, r), xtra, r);
                while (ptr < formatStr.length() && Character.isSpaceChar(formatStr.charAt(ptr))) {
                    ptr++;
                }
            }
            // A format that ends in whitespace finishes here with the count so far.
            if (ptr >= formatStr.length()) {
                return gets;
            }
            String err;
            // Every break fail lands after this block, where the reader is rewound and the
            // IOException with err is thrown; successful paths continue the outer loop before
            // reaching it.
            fail:
            {
                if (formatStr.charAt(ptr) == '%') {
                    // matched counts digits accepted by a numeric conversion; zero means the
                    // conversion found nothing.
                    int matched = 0;
                    boolean specDone = false;
                    boolean suppress = false;
                    boolean neg = false;
                    // Starts at int size: each h lowers it and each l raises it, so %hd stores a
                    // short, %d an int, %ld a BigInteger and %lf a BigDecimal.
                    int tgtSize = 1;
                    char specChar = 0;
                    int width = 0;
                    // widthDigits records whether a width was written at all, since width alone
                    // cannot tell none from a count that has run down.
                    int widthDigits = 0;
                    boolean positional;
                    // Runs once, or again after a positional n$ prefix; digits accumulate in
                    // number until a character that is not a digit, '*', h or l ends the spec.
                    do {
                        int number = width;
                        while (!specDone) {
                            ptr++;
                            specChar = formatStr.charAt(ptr);
                            if (Character.isDigit(specChar)) {
                                widthDigits++;
                                number = (number * 10) + Character.digit(specChar, 10);
                            } else if (specChar == '*') {
                                suppress = true;
                            } else if (specChar == 'h' || specChar == 'H') {
                                tgtSize--;
                            } else if (specChar == 'l' || specChar == 'L') {
                                tgtSize++;
                            } else {
                                specDone = true;
                            }
                        }
                        // After '$', specDone stays true, so the next pass skips the modifier
                        // loop: the character straight after '$' is taken as the conversion and
                        // the width is reset to 0. For %2$d, number 2 becomes arg, used directly
                        // as the slot index, and 'd' is the conversion.
                        if (specChar == '$') {
                            // the number before '$' selects the receiver slot
                            ptr++;
                            specChar = formatStr.charAt(ptr);
                            positional = true;
                            width = 0;
                            widthDigits = 0;
                            arg = number;
                        } else {
                            positional = false;
                            width = number;
                        }
                    } while (positional);
                    if (!suppress) {
                        inSize = arg;
                    }
                    boolean stop = false;
                    // Lowercased, so 'D', 'E' or 'S' behave like their lowercase forms.
                    char nextInput = Character.toLowerCase(formatStr.charAt(ptr));
                    int next;
                    // %n reads nothing; %c and %[ take the next character as it is, so leading
                    // whitespace can belong to the value; every other conversion skips whitespace
                    // first.
                    if ('n' != nextInput) {
                        if ('c' != nextInput && '[' != nextInput) {
                            next = nextNonWhitespace(in, xtra, r);
                        } else {
                            next = nextChar(in, xtra, r);
                        }
                    } else {
                        next = c;
                    }
                    // break done ends a conversion successfully, break scanSet jumps to parsing
                    // the %[ set from the format, and break whitespaceSet to the code that builds
                    // the %s set; %c arrives there with its set already chosen.
                    done:
                    {
                        int invert;
                        boolean setDefined;
                        String negSets;
                        scanSet:
                        {
                            whitespaceSet:
                            {
                                boolean prefixHandled;
                                switch (nextInput) {
                                    case 'C':
                                    case 'c':
                                        negSets = "]";
                                        invert = -1;
                                        setDefined = true;
                                        break whitespaceSet;
                                    case 'E':
                                    case 'F':
                                    case 'G':
                                    case 'e':
                                    case 'f':
                                    case 'g': {
                                        String digits = "";
                                        // Collects an optional sign, integer digits, and an
                                        // optional '.' with fraction digits into a decimal string;
                                        // a '+' is consumed but not kept.
                                        if ('-' == next) {
                                            digits = "-";
                                        }
                                        if ('+' == next || '-' == next) {
                                            next = nextChar(in, xtra, r);
                                        }
                                        while (Character.isDigit((char) next)) {
                                            matched++;
                                            digits = digits + (char) next;
                                            next = nextChar(in, xtra, r);
                                        }
                                        if ('.' == (char) next) {
                                            next = nextChar(in, xtra, r);
                                            digits = String.valueOf(digits) + ".";
                                            while (Character.isDigit((char) next)) {
                                                matched++;
                                                digits = digits + (char) next;
                                                next = nextChar(in, xtra, r);
                                            }
                                        }
                                        int ex;
                                        // An exponent is looked for only once a mantissa digit was
                                        // seen, so input such as 'e5' alone does not match.
                                        if (matched != 0 && ('e' == next || 'E' == next)) {
                                            next = nextChar(in, xtra, r);
                                            String exS = '-' == next ? "-" : "";
                                            if ('+' == next || '-' == next) {
                                                next = nextChar(in, xtra, r);
                                            }
                                            boolean bAct = false;
                                            while (Character.isDigit((char) next)) {
                                                matched++;
                                                exS = exS + (char) next;
                                                next = nextChar(in, xtra, r);
                                                bAct = true;
                                            }
                                            if (bAct) {
                                                ex = Integer.parseInt(exS);
                                            } else {
                                                ex = 0;
                                            }
                                        } else {
                                            ex = 0;
                                        }
                                        // The first character that is not part of the number goes
                                        // back to the reader for the next format item.
                                        pushBack(in, next, xtra, r);
                                        if (matched != 0) {
                                            if (!suppress) {
                                                gets++;
                                                // For %lf and wider, the exponent is folded into an
                                                // exact BigDecimal instead of going through double.
                                                if (tgtSize > 1) {
                                                    BigDecimal dtv = new BigDecimal(digits);
                                                    if (ex != 0) {
                                                        int prec = dtv.scale();
                                                        BigInteger bm = dtv.movePointRight(dtv.scale()).toBigInteger();
                                                        // Trace for 1.5e3: digits '1.5' has scale 1 and
                                                        // unscaled value 15, expv = 1 - 3 = -2, so two zeros
                                                        // are appended to give 1500 with scale 0. For
                                                        // 2.5e-2, expv = 1 + 2 = 3 and the result is 25 with
                                                        // scale 3, that is 0.025.
                                                        int expv = prec - ex;
                                                        if (expv < 0) {
                                                            String m = bm.toString();
                                                            while (expv < 0) {
                                                                m = String.valueOf(m) + "0";
                                                                expv++;
                                                            }
                                                            bm = new BigInteger(m);
                                                        }
                                                        dtv = new BigDecimal(bm, expv);
                                                    }
                                                    // The stored type follows the receiver: float and
                                                    // double arrays get the primitive, String arrays the
                                                    // decimal text, and object receivers the BigDecimal
                                                    // itself. Receivers of other kinds are left
                                                    // untouched, though the slot still advances.
                                                    if (receivers instanceof float[]) {
                                                        ((float[]) receivers)[arg] = dtv.floatValue();
                                                    } else if (receivers instanceof double[]) {
                                                        ((double[]) receivers)[arg] = dtv.doubleValue();
                                                    } else if (receivers instanceof String[]) {
                                                        ((String[]) receivers)[arg] = dtv.toString();
                                                    } else if (receivers instanceof Vector) {
                                                        Vector vt3 = (Vector) receivers;
                                                        // A slot at or past the end is appended rather than
                                                        // placed at arg, so a positional slot beyond the
                                                        // size lands at the end; lower slots are
                                                        // overwritten.
                                                        if (arg >= vt3.size()) {
                                                            vt3.addElement(dtv);
                                                        } else {
                                                            vt3.setElementAt(dtv, arg);
                                                        }
                                                    } else if (receivers instanceof Object[]) {
                                                        ((Object[]) receivers)[arg] = dtv;
                                                    } else if (receivers instanceof List) {
                                                        List vt4 = (List) receivers;
                                                        if (arg >= vt4.size()) {
                                                            vt4.add(dtv);
                                                        } else {
                                                            vt4.set(arg, dtv);
                                                        }
                                                    }
                                                    arg++;
                                                } else {
                                                    // Narrower sizes parse the collected digits with
                                                    // Double.parseDouble and store a float, a double,
                                                    // its text, or a boxed Float for object receivers.
                                                    double val2 = Double.parseDouble(digits);
                                                    if (receivers instanceof float[]) {
                                                        ((float[]) receivers)[arg] = (float) val2;
                                                    } else if (receivers instanceof double[]) {
                                                        ((double[]) receivers)[arg] = val2;
                                                    } else if (receivers instanceof String[]) {
                                                        ((String[]) receivers)[arg] = Double.toString(val2);
                                                    } else if (receivers instanceof Vector) {
                                                        Vector vt = (Vector) receivers;
                                                        if (arg >= vt.size()) {
                                                            vt.addElement(new Float(val2));
                                                        } else {
                                                            vt.setElementAt(new Float(val2), arg);
                                                        }
                                                    } else if (receivers instanceof Object[]) {
                                                        ((Object[]) receivers)[arg] = new Float(val2);
                                                    } else if (receivers instanceof List) {
                                                        List vt2 = (List) receivers;
                                                        if (arg >= vt2.size()) {
                                                            vt2.add(new Float(val2));
                                                        } else {
                                                            vt2.set(arg, new Float(val2));
                                                        }
                                                    }
                                                    arg++;
                                                }
                                            }
                                            break done;
                                        }
                                        // No digit matched: fail with an empty message.
                                        err = "";
                                        break fail;
                                    }
                                    case 'N':
                                    case 'n': {
                                        // Stores r[0], the characters consumed so far minus those
                                        // given back, as a short, int or BigInteger by size; %n
                                        // reads no input and does not add to the returned count.
                                        BigInteger charCount = new BigInteger(Integer.toString(r[0]));
                                        if (!suppress) {
                                            switch (tgtSize) {
                                                case 0:
                                                    storeShort(receivers, arg, charCount.shortValue());
                                                    arg++;
                                                    break;
                                                case 1:
                                                    storeInt(receivers, arg, charCount.intValue());
                                                    arg++;
                                                    break;
                                                case 2:
                                                    storeBigInteger(receivers, arg, charCount);
                                                    arg++;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break done;
                                    }
                                    case 'S':
                                    case 's':
                                        // %s starts with an empty, non-inverted set; its stop set
                                        // is filled in after the whitespaceSet block.
                                        negSets = "";
                                        setDefined = false;
                                        invert = 0;
                                        break whitespaceSet;
                                    case '[':
                                        // %[ takes its set from the format text after '[', parsed
                                        // after the scanSet block.
                                        negSets = "";
                                        setDefined = false;
                                        invert = 0;
                                        break scanSet;
                                    case 'd':
                                    case 'o':
                                    case 'u':
                                        // d, o and u take a sign below but no base prefix; i and x
                                        // also go through the 0 and 0x prefix checks.
                                        prefixHandled = false;
                                        neg = false;
                                        matched = 0;
                                        break;
                                    // %i is scanned as decimal unless the prefix says otherwise,
                                    // and falls through to share the sign and prefix code with %x.
                                    // Traces: '17' gives 17, '017' switches to octal and gives 15,
                                    // and '0x1F' switches to hex and gives 31.
                                    case 'i':
                                        nextInput = 'd';
                                    case 'x':
                                        if ('-' == next) {
                                            neg = true;
                                        }
                                        if ('+' == next || '-' == next) {
                                            // A sign uses up one width position; with a width of 1
                                            // the sign fills it, no digit is read and the
                                            // conversion fails. Without a width, widthDigits is 0
                                            // and width just goes negative.
                                            if (--width == 0 && widthDigits != 0) {
                                                stop = true;
                                            } else {
                                                next = nextChar(in, xtra, r);
                                            }
                                        }
                                        // A leading '0' is consumed to look at the character after
                                        // it: 'x' or 'X' switches to hex and is skipped, anything
                                        // else counts the 0 as a matched digit.
                                        if ('0' == next) {
                                            next = nextChar(in, xtra, r);
                                            if ('x' != next && 'X' != next) {
                                                matched = 1;
                                                // For %i the 0 makes the rest octal; for %x the
                                                // following character is given back and the 0 is fed
                                                // into the digit loop as next.
                                                if ('x' != nextInput) {
                                                    nextInput = 'o';
                                                } else {
                                                    pushBack(in, next, xtra, r);
                                                    next = '0';
                                                }
                                            } else {
                                                next = nextChar(in, xtra, r);
                                                nextInput = 'x';
                                            }
                                        }
                                        prefixHandled = true;
                                        break;
                                    default:
                                        if (formatStr.charAt(ptr) != next) {
                                            pushBack(in, next, xtra, r);
                                            err = "";
                                            break fail;
                                        }
                                        if (!suppress) {
                                            arg = inSize;
                                        }
                                        break done;
                                }
                                // d, o and u handle the sign here, with the same width accounting
                                // as i and x.
                                if (!prefixHandled) {
                                    if ('-' == next) {
                                        neg = true;
                                    }
                                    if ('+' == next || '-' == next) {
                                        if (--width == 0 && widthDigits != 0) {
                                            stop = true;
                                        } else {
                                            next = nextChar(in, xtra, r);
                                        }
                                    }
                                }
                                // The value is built in a BigInteger so long digit runs cannot
                                // overflow; narrowing to short or int happens only when storing.
                                BigInteger tv = new BigInteger("0");
                                while (!stop) {
                                    // xInteger is the radix used to turn the single current
                                    // character into its digit value before it is added.
                                    int xInteger = 16;
                                    if ('x' == nextInput) {
                                        char tNext = Character.toLowerCase((char) next);
                                        // A hex digit multiplies the total by 16 through
                                        // shiftLeft(4), then the digit value 0 to 15 is added.
                                        if (Character.isDigit(tNext) || (tNext >= 'a' && tNext <= 'f')) {
                                            tv = tv.shiftLeft(4);
                                            xInteger = 16;
                                        } else {
                                            stop = true;
                                        }
                                    } else if (Character.isDigit((char) next)) {
                                        // Octal accepts 0 to 7 and shifts by 3 bits; an 8 or 9
                                        // ends the number and is left for the next item.
                                        if ('o' == nextInput) {
                                            if ('8' > next) {
                                                xInteger = 8;
                                                tv = tv.shiftLeft(3);
                                            } else {
                                                stop = true;
                                            }
                                        } else {
                                            xInteger = 10;
                                            tv = tv.multiply(new BigInteger("10"));
                                        }
                                    } else {
                                        stop = true;
                                    }
                                    if (!stop) {
                                        matched++;
                                        tv = tv.add(new BigInteger(new String(new char[]{(char) next}), xInteger));
                                        // A width caps the digits read. Trace %2d on '12345':
                                        // after '1' width drops to 1, after '2' it reaches 0 and
                                        // the loop stops without reading further, so 12 is stored
                                        // and '345' is left for the next item.
                                        if (widthDigits != 0 && --width == 0) {
                                            stop = true;
                                            continue;
                                        }
                                        next = nextChar(in, xtra, r);
                                        continue;
                                    }
                                    // The character that ended the number is given back; the width
                                    // stop above skips this because it read nothing extra.
                                    pushBack(in, next, xtra, r);
                                }
                                if (neg) {
                                    tv = tv.negate();
                                }
                                if (matched != 0) {
                                    if (!suppress) {
                                        gets++;
                                        // Size 0 keeps the low 16 bits and size 1 the low 32 bits
                                        // of the BigInteger: %hd on '70000' stores 70000 - 65536 =
                                        // 4464. Size 2 stores the whole BigInteger, or its low 64
                                        // bits into a long array.
                                        switch (tgtSize) {
                                            case 0:
                                                storeShort(receivers, arg, tv.shortValue());
                                                arg++;
                                                break;
                                            case 1:
                                                storeInt(receivers, arg, tv.intValue());
                                                arg++;
                                                break;
                                            case 2:
                                                storeBigInteger(receivers, arg, tv);
                                                arg++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break done;
                                }
                                // Neither a digit nor a 0 prefix was found.
                                err = "No match!";
                                break fail;
                            }
                            // %s stops at whitespace, or only at line ends for %ls
                            if (!setDefined) {
                                if (tgtSize == 2) {
                                    negSets = "\r\n]";
                                } else {
                                    // The '-' between tab and carriage return is parsed as a
                                    // range, so this set holds space plus codes 9 to 13: tab, line
                                    // feed, vertical tab, form feed and carriage return.
                                    negSets = " \t-\r]";
                                }
                                // invert goes from 0 to -1, every bit set as a byte; XOR with it
                                // flips each lut bit in the membership test, so the listed
                                // characters become the ones that stop the scan.
                                invert = (byte) (invert - 1);
                                setDefined = true;
                            }
                        }
                        if (!setDefined) {
                            // For %[ the set is the rest of the format after '['; whatever follows
                            // the closing ']' stays in negSets and is used later to find where the
                            // bracket was.
                            negSets = formatStr.substring(ptr + 1);
                            ptr++;
                            // A leading '^' is dropped and inverts the set, as for %s.
                            if (negSets.length() > 0 && '^' == negSets.charAt(0)) {
                                negSets = negSets.substring(1);
                                invert = (byte) (invert - 1);
                            }
                        }
                        // lut is shared across conversions, so it is cleared before each set is
                        // built.
                        for (int i2 = 0; i2 < 8192; i2++) {
                            lut[i2] = 0;
                        }
                        char lastCh;
                        // A ']' right after '[' or '[^' is a member rather than the end; its bit
                        // is bit 5 of byte 11, since ']' is code 93 = 11 * 8 + 5.
                        if ('[' == nextInput && negSets.length() > 0 && ']' == negSets.charAt(0)) {
                            lastCh = ']';
                            negSets = negSets.substring(1);
                            // bit for ']'
                            lut[11] = 32;
                        } else {
                            lastCh = 0;
                        }
                        // Builds the set up to the closing ']'. X-Y, with a previous member X and
                        // a Y that is not ']', marks every code between them in either order, so
                        // 'a-c' and 'c-a' both give a, b and c. After a range lastCh is cleared,
                        // so a '-' right after it is literal, as is a '-' at the start or just
                        // before ']'.
                        while (negSets.length() > 0 && ']' != negSets.charAt(0)) {
                            char set0 = negSets.charAt(0);
                            negSets = negSets.substring(1);
                            if ('-' == set0 && lastCh != 0 && (negSets.length() <= 0 || ']' != negSets.charAt(0))) {
                                char set1 = negSets.charAt(0);
                                negSets = negSets.substring(1);
                                char rangeEnd;
                                if (lastCh < set1) {
                                    rangeEnd = set1;
                                } else {
                                    rangeEnd = lastCh;
                                    lastCh = set1;
                                }
                                for (; lastCh <= rangeEnd; lastCh++) {
                                    lut[lastCh >> 3] |= 1 << (lastCh & 7);
                                }
                                lastCh = 0;
                                continue;
                            }
                            lut[set0 >> 3] |= 1 << (set0 & 7);
                            lastCh = set0;
                        }
                        // The format ran out before a closing ']'.
                        if (negSets.length() == 0) {
                            err = "trunc'd format string!";
                            break fail;
                        }
                        if ('[' == nextInput) {
                            // ptr now points at the closing ']', so the ptr++ after the done block
                            // steps past it.
                            ptr = formatStr.length() - negSets.length();
                        }
                        // next was read to skip leading whitespace or to start the value; giving
                        // it back lets the loop below test it like every later character.
                        pushBack(in, next, xtra, r);
                        String tv2 = "";
                        boolean bGot = false;
                        int next2;
                        while (true) {
                            next2 = nextChar(in, xtra, r);
                            // A character continues the value while its lut bit, flipped when
                            // invert is -1, is set; end of input also ends the value.
                            if (-1 == next2 || ((lut[next2 >> 3] ^ invert) & 1 << (next2 & 7)) == 0) {
                                break;
                            }
                            // Suppressed conversions still consume the characters but build no
                            // string.
                            if (!suppress) {
                                tv2 = tv2 + (char) next2;
                            }
                            bGot = true;
                        }
                        pushBack(in, next2, xtra, r);
                        // An empty value is a failure, suppressed or not.
                        if (!bGot) {
                            err = "No match!";
                            break fail;
                        }
                        if (!suppress) {
                            gets++;
                            if ('c' != nextInput) {
                                // String arrays are Object arrays, so they take the Object[]
                                // branch below as well.
                                if (receivers instanceof Vector) {
                                    Vector vt5 = (Vector) receivers;
                                    if (arg >= vt5.size()) {
                                        vt5.addElement(tv2);
                                    } else {
                                        vt5.setElementAt(tv2, arg);
                                    }
                                } else if (receivers instanceof Object[]) {
                                    ((Object[]) receivers)[arg] = tv2;
                                } else if (receivers instanceof List) {
                                    List vt6 = (List) receivers;
                                    if (arg >= vt6.size()) {
                                        vt6.add(tv2);
                                    } else {
                                        vt6.set(arg, tv2);
                                    }
                                }
                                arg++;
                            }
                        }
                    }
                    // Moves past the conversion character, or the closing ']', to the next format
                    // item.
                    ptr++;
                    continue;
                }
                // A literal format character must equal the very next input character; no
                // whitespace is skipped before it.
                int next3 = ptr + 1;
                char fc = formatStr.charAt(ptr);
                int inChar = nextChar(in, xtra, r);
                if (fc == inChar) {
                    ptr = next3;
                    continue;
                }
                // On mismatch the character is given back before failing.
                pushBack(in, inChar, xtra, r);
                err = "";
            }
            // Rewinds to the mark made before the latest stream read. The message is empty except
            // for 'No match!' and the truncated-set case.
            resetReader(in);
            throw new IOException(err);
        }
        return gets;
    }

    /**
     * Converts an argument for h conversions: numbers narrow with shortValue, strings are parsed
     * and throw NumberFormatException on bad text, characters give their code, booleans 1 or 0,
     * anything else is parsed from toString.
     */
    private static short toShort(Object objVal) {
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;Short object expected.");
        }
        return objVal instanceof Number ? ((Number) objVal).shortValue() : objVal instanceof String ? Short.parseShort((String) objVal) : objVal instanceof Character ? (short) ((Character) objVal).charValue() : objVal instanceof Boolean ? (short) (((Boolean) objVal).booleanValue() ? 1 : 0) : Short.parseShort(objVal.toString());
    }

    /**
     * Returns null for a String and for any type not listed, which tells printf to parse the
     * argument's text with scan instead; numbers keep their longValue.
     */
    private static Long toLong(Object objVal) {
        Long ret = null;
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;Long or BigInteger object expected.");
        } else if (objVal instanceof Number) {
            ret = new Long(((Number) objVal).longValue());
        } else if (objVal instanceof String) {
            ret = null;
        } else if (objVal instanceof Character) {
            ret = new Long(((Character) objVal).charValue());
        } else if (objVal instanceof Boolean) {
            ret = new Long(((Boolean) objVal).booleanValue() ? 1 : 0);
        }
        return ret;
    }

    /**
     * Reports whether the reader was rewound; pushBack uses false to fall back to the xtra stack.
     */
    private static boolean resetReader(BufferedReader in) throws IOException {
        if (in.markSupported()) {
            in.reset();
            return true;
        }
        return false;
    }

    /**
     * Returns the first non-whitespace character, or -1 at end of input; every skipped character
     * still counts in r.
     */
    private static int nextNonWhitespace(BufferedReader inStream, Stack xtra, int[] r) throws IOException {
        int lChar;
        do {
            lChar = nextChar(inStream, xtra, r);
            if (lChar == -1) {
                break;
            }
        } while (Character.isWhitespace((char) lChar));
        return lChar;
    }

    /**
     * Pushback characters are served first, so several come back in reverse order of pushing.
     * Before each stream read a one-character mark is set, which lets a later reset undo exactly
     * that read.
     */
    private static int nextChar(BufferedReader inStream, Stack xtra, int[] r) throws IOException {
        int retChar;
        if (xtra.empty()) {
            r[0] = r[0] + 1;
            if (inStream.markSupported()) {
                inStream.mark(1);
            }
            retChar = inStream.read();
        } else {
            r[0] = r[0] + 1;
            retChar = ((Character) xtra.pop()).charValue();
        }
        return retChar;
    }

    /**
     * The count drops even for -1, matching the increment nextChar made when it returned -1. A
     * real character is either restored by reset or pushed on xtra; end of input is never stored.
     */
    private static void pushBack(BufferedReader inStream, int nextChar, Stack xtra, int[] r) throws IOException {
        r[0] = r[0] - 1;
        if (nextChar != -1 && !resetReader(inStream)) {
            xtra.push(new Character((char) nextChar));
        }
    }

    /**
     * Characters become one-character strings; other objects use toString.
     */
    private static String toStr(Object objVal) {
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;String object expected.");
        } else if (objVal instanceof String) {
            return (String) objVal;
        } else {
            if (objVal instanceof Character) {
                return new String(new char[]{((Character) objVal).charValue()});
            }
            return objVal.toString();
        }
    }

    /**
     * Arguments that are not a Character give the first character of their string form; an empty
     * string throws IllegalArgumentException.
     */
    private static char toChar(Object objVal) {
        char ret;
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;Character object expected.");
        } else if (objVal instanceof Character) {
            ret = ((Character) objVal).charValue();
        } else {
            String val = toStr(objVal);
            if (val.length() > 0) {
                ret = val.charAt(0);
            } else {
                throw new IllegalArgumentException("error in printf;char expected.");
            }
        }
        return ret;
    }

    /**
     * Numbers narrow with intValue, so a Long keeps only its low 32 bits; strings and other
     * objects are parsed and may throw NumberFormatException.
     */
    private static int toInt(Object objVal) {
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;Integer object expected.");
        } else if (objVal instanceof Number) {
            return ((Number) objVal).intValue();
        } else {
            if (objVal instanceof String) {
                return Integer.parseInt((String) objVal);
            }
            if (objVal instanceof Character) {
                return ((Character) objVal).charValue();
            }
            if (objVal instanceof Boolean) {
                return ((Boolean) objVal).booleanValue() ? 1 : 0;
            }
            return Integer.parseInt(objVal.toString());
        }
    }

    /**
     * Used for float conversions without 'l': numbers go through floatValue, strings through
     * Float.valueOf.
     */
    private static float toFloat(Object objVal) {
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;Float object expected.");
        } else if (objVal instanceof Number) {
            return ((Number) objVal).floatValue();
        } else {
            if (objVal instanceof String) {
                return Float.valueOf((String) objVal).floatValue();
            }
            if (objVal instanceof Character) {
                return (float) ((Character) objVal).charValue();
            }
            if (objVal instanceof Boolean) {
                return (float) (((Boolean) objVal).booleanValue() ? 1 : 0);
            }
            return Float.valueOf(objVal.toString()).floatValue();
        }
    }

    /**
     * Like toLong, returns null for strings and unlisted types so printf parses their text into a
     * BigDecimal.
     */
    private static Double toDouble(Object objVal) {
        Double ret = null;
        if (objVal == null) {
            throw new IllegalArgumentException("error in printf;null value;Double or BigDecimal object expected.");
        } else if (objVal instanceof Number) {
            ret = new Double(((Number) objVal).doubleValue());
        } else if (objVal instanceof String) {
            ret = null;
        } else if (objVal instanceof Character) {
            ret = new Double((double) ((Character) objVal).charValue());
        } else if (objVal instanceof Boolean) {
            ret = new Double((double) (((Boolean) objVal).booleanValue() ? 1 : 0));
        }
        return ret;
    }

    /**
     * Stores an int by receiver type: int and long arrays take the number, String arrays its
     * decimal text, object receivers a boxed Integer. Any other receiver, a short array included,
     * is left unchanged.
     */
    private static void storeInt(Object receivers, int arg, int val) {
        if (receivers instanceof int[]) {
            ((int[]) receivers)[arg] = val;
        } else if (receivers instanceof long[]) {
            ((long[]) receivers)[arg] = (long) val;
        } else if (receivers instanceof String[]) {
            ((String[]) receivers)[arg] = Integer.toString(val);
        } else if (receivers instanceof Vector) {
            Vector vt = (Vector) receivers;
            if (arg >= vt.size()) {
                vt.addElement(val);
            } else {
                vt.setElementAt(val, arg);
            }
        } else if (receivers instanceof Object[]) {
            ((Object[]) receivers)[arg] = val;
        } else if (receivers instanceof List) {
            List vt2 = (List) receivers;
            if (arg >= vt2.size()) {
                vt2.add(val);
            } else {
                vt2.set(arg, val);
            }
        }
    }

    /**
     * Stores a short, widening it for int and long arrays and boxing it as a Short for object
     * receivers.
     */
    private static void storeShort(Object receivers, int arg, short val) {
        if (receivers instanceof short[]) {
            ((short[]) receivers)[arg] = val;
        } else if (receivers instanceof int[]) {
            ((int[]) receivers)[arg] = val;
        } else if (receivers instanceof long[]) {
            ((long[]) receivers)[arg] = (long) val;
        } else if (receivers instanceof String[]) {
            ((String[]) receivers)[arg] = Short.toString(val);
        } else if (receivers instanceof Vector) {
            Vector vt = (Vector) receivers;
            if (arg >= vt.size()) {
                vt.addElement(val);
            } else {
                vt.setElementAt(val, arg);
            }
        } else if (receivers instanceof Object[]) {
            ((Object[]) receivers)[arg] = val;
        } else if (receivers instanceof List) {
            List vt2 = (List) receivers;
            if (arg >= vt2.size()) {
                vt2.add(val);
            } else {
                vt2.set(arg, val);
            }
        }
    }

    /**
     * Stores a BigInteger; a long array gets its low 64 bits through longValue, and int or short
     * arrays are not written.
     */
    private static void storeBigInteger(Object receivers, int arg, BigInteger val) {
        if (receivers instanceof long[]) {
            ((long[]) receivers)[arg] = val.longValue();
        } else if (receivers instanceof String[]) {
            ((String[]) receivers)[arg] = val.toString();
        } else if (receivers instanceof Vector) {
            Vector vt = (Vector) receivers;
            if (arg >= vt.size()) {
                vt.addElement(val);
            } else {
                vt.setElementAt(val, arg);
            }
        } else if (receivers instanceof Object[]) {
            ((Object[]) receivers)[arg] = val;
        } else if (receivers instanceof List) {
            List vt2 = (List) receivers;
            if (arg >= vt2.size()) {
                vt2.add(val);
            } else {
                vt2.set(arg, val);
            }
        }
    }

    /**
     * Renders dVal for conv 'e', 'f' or 'g' with scl digits of precision, working on the decimal
     * digits of the unscaled value and rounding half up on them; forceC picks 'E' over 'e', and
     * any other conv yields an empty string. Callers pass exact BigDecimals, so a double 2.675,
     * whose binary value lies just below it, prints 2.67 at two places.
     */
    private static String formatDecimal(char conv, BigDecimal dVal, int scl, boolean forceC) {
        boolean bNull = false;
        // intlen is the scale, the count of digits after the point, and str holds the magnitude's
        // digits without the point: 123.45 gives str '12345', valLen 5, intlen 2.
        int intlen = dVal.scale();
        BigInteger iVal = dVal.movePointRight(intlen).toBigInteger();
        int sign = iVal.signum();
        String str = iVal.abs().toString(10);
        int valLen = str.length();
        String sOut = "";
        switch (conv) {
            case 'e': {
                // nExp is the decimal exponent of the leading digit: for 123.45 it is 5 - 2 - 1 =
                // 2, and for 0.00123 (str '123', scale 5) it is 3 - 5 - 1 = -3.
                int nExp = valLen - intlen - 1;
                int pExp = scl + 1;
                // Pads with zeros so str has at least scl + 2 digits: the scl + 1 printed ones
                // plus one rounding digit.
                while (pExp >= str.length()) {
                    str = String.valueOf(str) + "0";
                }
                boolean nonZero = false;
                for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    if (Character.isDigit(c) && c != '0') {
                        nonZero = true;
                        break;
                    }
                }
                // Adding 5 to the first scl + 2 digits rounds at the last of them, which is not
                // printed. A carry that lengthens the number raises the exponent: 9.996 at
                // precision 2 gives head '9996' + 5 = '10001' and prints 1.00e+001.
                if (nonZero) {
                    // round by adding 5 to the digit after the last one kept
                    String head = str.substring(0, pExp + 1);
                    str = new BigInteger(head).add(new BigInteger("5")).toString(10);
                    if (str.length() > head.length()) {
                        nExp++;
                    }
                }
                String sIn3 = str.substring(0, 1);
                String sTruncate = str.substring(1, pExp);
                String scale = Integer.toString(Math.abs(nExp));
                // The exponent is written with a sign and at least three digits, as in e+002 or
                // e-003.
                while (scale.length() < 3) {
                    scale = "0" + scale;
                }
                if (sTruncate.length() > 0) {
                    sOut = String.valueOf(sIn3) + ".";
                    sOut = String.valueOf(sOut) + sTruncate;
                    sOut = String.valueOf(sOut) + (forceC ? 'E' : 'e');
                    sOut = String.valueOf(sOut) + (nExp < 0 ? '-' : '+');
                    sOut = sOut + scale;
                    break;
                }
                sOut = String.valueOf(sIn3) + (forceC ? 'E' : 'e');
                sOut = String.valueOf(sOut) + (nExp < 0 ? '-' : '+');
                sOut = sOut + scale;
                break;
            }
            case 'f': {
                String sIn = "";
                // Value below 1 with zeros between the point and the first significant digit; pad
                // counts them: 0.00123 has intlen 5, valLen 3, pad 2.
                if (valLen < intlen) {
                    int pad = intlen - valLen;
                    // All digits fit in the precision: 0.00123 at precision 6 becomes '001230',
                    // printed as 0.001230.
                    if (intlen <= scl) {
                        String zeros = "";
                        for (int i2 = 0; i2 < pad; i2++) {
                            zeros = "0" + zeros;
                        }
                        sIn = zeros + str;
                        while (sIn.length() < scl) {
                            sIn = String.valueOf(sIn) + "0";
                        }
                        sOut = "0";
                    } else if (scl - pad < 0) {
                        for (int i3 = 0; i3 < scl; i3++) {
                            sIn = String.valueOf(sIn) + "0";
                        }
                        sOut = "0";
                    } else {
                        // Otherwise round at index scl - pad of str. Trace 0.0096 at precision 3:
                        // pad 2, so the digit at index 1 ('6') rounds head '9' up to '10'; the
                        // longer result needs one pad zero fewer, giving '010' and 0.010.
                        if (Character.digit(str.charAt(scl - pad), 10) > 4) {
                            String head = str.substring(0, scl - pad);
                            String headNum = head.length() == 0 ? "0" : head;
                            sIn = new BigInteger(headNum).add(new BigInteger("1")).toString(10);
                            pad = sIn.length() > scl - pad ? pad - 1 : pad;
                        } else {
                            sIn = "" + str.substring(0, scl - pad);
                        }
                        for (int i4 = 0; i4 < pad; i4++) {
                            sIn = "0" + sIn;
                        }
                        sOut = "0";
                    }
                } else {
                    // sOut takes the integer digits, or '0' when there are none, as for 0.5.
                    sOut = str.substring(0, valLen - intlen);
                    if (sOut.length() == 0) {
                        sOut = "0";
                    }
                    if (scl >= 0) {
                        // Fewer stored fraction digits than the precision: copy them and pad with
                        // zeros.
                        if (intlen < scl) {
                            sIn = str.substring(valLen - intlen);
                            for (int i5 = 0; i5 < scl - intlen; i5++) {
                                sIn = String.valueOf(sIn) + "0";
                            }
                        } else if (Character.digit(intlen != scl ? str.charAt((valLen - intlen) + scl) : '0', 10) > 4) {
                            String iVal2 = new BigInteger("0" + str.substring(0, (valLen - intlen) + scl)).add(new BigInteger("1")).toString(10);
                            sIn = iVal2.substring(iVal2.length() - scl);
                            sOut = iVal2.substring(0, iVal2.length() - scl);
                            if (sOut.length() == 0) {
                                sOut = "0";
                            }
                        } else {
                            sIn = str.substring(valLen - intlen, (valLen - intlen) + scl);
                        }
                    }
                }
                if (sIn.length() > 0) {
                    sOut = String.valueOf(sOut) + ".";
                    sOut = String.valueOf(sOut) + sIn;
                }
                break;
            }
            case 'g': {
                // Fixed notation when the integer digits fit in the precision and fewer than four
                // zeros follow the point before the first significant digit; otherwise exponent
                // form. Here scl counts significant digits, not fraction digits.
                if (valLen - intlen <= scl && intlen - valLen < 4) {
                    String sIn = "";
                    if (valLen < intlen) {
                        int pad2 = intlen - valLen;
                        // More significant digits than allowed: round at index scl. 0.012345 at
                        // precision 3 keeps '123' since the next digit is 4, restores one leading
                        // zero and prints 0.0123.
                        if (valLen > scl) {
                            if (Character.digit(str.charAt(scl), 10) > 4) {
                                sIn = new BigInteger(str.substring(0, scl)).add(new BigInteger("1")).toString(10);
                                if (sIn.length() > scl) {
                                    pad2--;
                                }
                            } else {
                                sIn = "" + str.substring(0, scl);
                            }
                            for (int i7 = 0; i7 < pad2; i7++) {
                                sIn = "0" + sIn;
                            }
                            sOut = "0";
                        } else {
                            for (int i8 = 0; i8 < pad2; i8++) {
                                str = "0" + str;
                            }
                            sIn = str;
                            sOut = "0";
                        }
                    } else {
                        sOut = str.substring(0, valLen - intlen);
                        int intlen2;
                        if (sOut.length() == 0) {
                            sOut = "0";
                            intlen2 = 0;
                        } else {
                            // intlen2 is the number of integer digits, which use up part of the
                            // precision; it is 0 when the integer part is only the added '0'.
                            intlen2 = sOut.length();
                        }
                        if (scl > 0) {
                            if (intlen <= scl - intlen2) {
                                sIn = str.substring(valLen - intlen);
                                for (int i9 = 0; i9 < scl - intlen; i9++) {
                                    sIn = String.valueOf(sIn) + "0";
                                }
                            } else if (Character.digit(intlen != scl ? str.charAt(((valLen - intlen) + scl) - intlen2) : '0', 10) > 4) {
                                String iVal3 = new BigInteger(str.substring(0, ((valLen - intlen) + scl) - intlen2)).add(new BigInteger("1")).toString(10);
                                sIn = iVal3.substring(iVal3.length() - scl + intlen2);
                                sOut = iVal3.substring(0, iVal3.length() - scl + intlen2);
                                if (sOut.length() == 0) {
                                    sOut = "0";
                                }
                            } else {
                                sIn = str.substring(valLen - intlen, ((valLen - intlen) + scl) - intlen2);
                            }
                        }
                    }
                    // Unlike 'f', 'g' drops trailing fraction zeros and then the point: 2.50
                    // prints 2.5 and 3.0 prints 3.
                    while (sIn.length() > 0 && sIn.charAt(sIn.length() - 1) == '0') {
                        sIn = sIn.substring(0, sIn.length() - 1);
                    }
                    if (sIn.length() > 0) {
                        sOut = String.valueOf(sOut) + ".";
                        sOut = String.valueOf(sOut) + sIn;
                    }
                    break;
                }
                // Exponent form with scl significant digits: 1234567 at precision 3 has nExp 6,
                // head '1234' + 5 = '1239', and prints 1.23e+006.
                int nExp = valLen - intlen - 1;
                int pExp = scl + 1;
                while (pExp >= str.length()) {
                    str = String.valueOf(str) + "0";
                }
                boolean truncZeros = false;
                for (int i2 = 0; i2 < str.length(); i2++) {
                    char c3 = str.charAt(i2);
                    if (Character.isDigit(c3) && c3 != '0') {
                        truncZeros = true;
                        break;
                    }
                }
                if (truncZeros) {
                    String head = str.substring(0, pExp);
                    str = new BigInteger(head).add(new BigInteger("5")).toString(10);
                    if (str.length() > head.length()) {
                        nExp++;
                    }
                }
                String sIn3 = str.substring(0, 1);
                // A nonzero first digit leaves scl - 1 digits after the point; the extra rounding
                // digit of head is dropped here.
                String sTruncate = str.substring(1, !sIn3.equalsIgnoreCase("0") ? pExp - 1 : pExp);
                String scale = Integer.toString(Math.abs(nExp));
                while (scale.length() < 3) {
                    scale = "0" + scale;
                }
                while (sTruncate.length() > 0 && sTruncate.charAt(sTruncate.length() - 1) == '0') {
                    sTruncate = sTruncate.substring(0, sTruncate.length() - 1);
                }
                if (sTruncate.length() > 0) {
                    sOut = String.valueOf(sIn3) + ".";
                    sOut = String.valueOf(sOut) + sTruncate;
                    sOut = String.valueOf(sOut) + (forceC ? 'E' : 'e');
                    sOut = String.valueOf(sOut) + (nExp < 0 ? '-' : '+');
                    sOut = sOut + scale;
                    break;
                }
                sOut = String.valueOf(sIn3) + (forceC ? 'E' : 'e');
                sOut = String.valueOf(sOut) + (nExp < 0 ? '-' : '+');
                sOut = sOut + scale;
                break;
            }
            default:
                break;
        }
        if (sign < 0) {
            // a value rounded to all zeros is printed without a minus sign
            for (int i6 = 0; i6 < sOut.length(); i6++) {
                char c2 = sOut.charAt(i6);
                if (Character.isDigit(c2) && c2 != '0') {
                    bNull = true;
                    break;
                }
            }
            if (bNull) {
                return "-" + sOut;
            }
            return sOut;
        }
        return sOut;
    }

    /**
     * Writes formatStr to outStream, replacing each conversion with values from array. Each format
     * character moves a state machine whose states copy literals (0), start a spec (1), collect
     * flags (2), width (3), the precision separator (4), precision (5) and size letters (6), and
     * finally convert and emit (7). Per-spec settings live in the locals below and are reset at
     * state 1 and after each written field. Arguments are taken in order unless a n$ prefix moves
     * argIndex; reading past the array end throws ArrayIndexOutOfBoundsException.
     */
    public static void printf(Writer outStream, String formatStr, Object[] array) throws IOException {
        // transition table: the low nibble of entries 0..88 classifies a character,
        // the high nibble of class * 8 + state gives the next state
        int[] state_table = new int[97];
        state_table[0] = 6;
        state_table[3] = 6;
        state_table[4] = 8;
        state_table[5] = 1;
        state_table[8] = 16;
        state_table[10] = 3;
        state_table[11] = 6;
        state_table[12] = 2;
        state_table[13] = 6;
        state_table[14] = 2;
        state_table[15] = 16;
        state_table[16] = 4;
        state_table[17] = 69;
        state_table[18] = 69;
        state_table[19] = 69;
        state_table[20] = 5;
        state_table[21] = 5;
        state_table[22] = 5;
        state_table[23] = 5;
        state_table[24] = 5;
        state_table[25] = 53;
        state_table[26] = 48;
        state_table[28] = 80;
        state_table[33] = 32;
        state_table[34] = 56;
        state_table[35] = 56;
        state_table[36] = 88;
        state_table[37] = 88;
        state_table[38] = 8;
        state_table[39] = 8;
        state_table[40] = 7;
        state_table[41] = 56;
        state_table[42] = 48;
        state_table[43] = 48;
        state_table[44] = 87;
        state_table[45] = 80;
        state_table[46] = 7;
        state_table[49] = 32;
        state_table[50] = 32;
        state_table[51] = 8;
        state_table[56] = 8;
        state_table[57] = 96;
        state_table[58] = 96;
        state_table[59] = 96;
        state_table[60] = 96;
        state_table[61] = 96;
        state_table[62] = 96;
        state_table[65] = 112;
        state_table[66] = 120;
        state_table[67] = 120;
        state_table[68] = 120;
        state_table[69] = 120;
        state_table[70] = 120;
        state_table[71] = 8;
        state_table[72] = 7;
        state_table[73] = 8;
        state_table[76] = 7;
        state_table[78] = 8;
        state_table[79] = 8;
        state_table[80] = 8;
        state_table[83] = 8;
        state_table[85] = 8;
        state_table[88] = 8;
        state_table[89] = 83;
        state_table[90] = 111;
        state_table[91] = 102;
        state_table[92] = 116;
        state_table[93] = 104;
        state_table[94] = 101;
        state_table[95] = 109;
        state_table[96] = 97;
        // Added to a digit character beyond '9': '0' + 10 is code 58, so 7 yields 'A' and 39
        // yields 'a'. Only x and X set it, and it carries over between conversions.
        int letterOffset = 0;
        // Bits: 1 '+', 2 space, 4 '-', 8 zero padding, 0x10 'l', 0x20 'h', 0x40 the conversion
        // prints a sign, 0x80 '#', 0x100 the value is negative, 0x200 octal needs a leading 0.
        int modflags = 0;
        int radix = 0;
        int fieldSize = 0;
        int fieldPrecision = 0;
        // Prefix written before padding zeros: a sign, a 0x, or both, at most three characters;
        // numPrefix says how many are in use.
        char[] numString = new char[3];
        int numPrefix = 0;
        boolean upperCase = false;
        // skipOutput marks a state 7 character that writes no field: a n$ prefix or %n.
        boolean skipOutput = false;
        String charVal = "";
        // Set when ',' stands where '.' would, and then also used as the decimal separator in
        // float output.
        boolean commaDecimal = false;
        int charLen = 0;
        // Characters written so far, reported by %n; the loop also stops if it ever turns
        // negative.
        int count = 0;
        int curState = 0;
        int argIndex = 0;
        int len = formatStr.length();
        boolean leadingZero = false;
        int digitsOnly = 0;
        int posn = 0;
        while (posn < len && count >= 0) {
            char eC = formatStr.charAt(posn);
            posn++;
            // Characters outside ' ' to 'x' all get class 0, so letters such as 'y' and 'z' and
            // control characters share that class.
            curState = state_table[(eC >= ' ' && eC <= 'x' ? state_table[eC - 32] & 0xf : 0) * 8 + curState] >> 4;
            switch (curState) {
                // Literal text is copied through one character at a time.
                case 0:
                    outStream.write(eC);
                    count++;
                    break;
                // A fresh spec; precision -1 means none was given.
                case 1:
                    digitsOnly = 0;
                    modflags = 0;
                    fieldPrecision = -1;
                    commaDecimal = false;
                    skipOutput = false;
                    upperCase = false;
                    numPrefix = 0;
                    fieldSize = 0;
                    break;
                case 2:
                    switch (eC) {
                        case ' ':
                            modflags |= 2;
                            break;
                        case '#':
                            modflags |= 0x80;
                            break;
                        case '+':
                            modflags |= 1;
                            break;
                        case '-':
                            modflags |= 4;
                            break;
                        case '0':
                            modflags |= 8;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // '*' takes the width from the next argument; a negative one means left
                    // alignment with its absolute value, so -8 acts as width 8 with the '-' flag.
                    if (eC == '*') {
                        fieldSize = toInt(array[argIndex]);
                        argIndex++;
                        if (fieldSize < 0) {
                            modflags |= 4;
                            fieldSize = -fieldSize;
                        }
                        break;
                    }
                    // When 0 is the first width digit and another digit follows, zero padding is
                    // turned on; the 0 adds nothing to the width value.
                    if (digitsOnly == 0) {
                        leadingZero = eC == '0';
                    }
                    if (digitsOnly == 1 && leadingZero) {
                        modflags |= 8;
                    }
                    digitsOnly++;
                    fieldSize = (fieldSize * 10) + Character.digit(eC, 10);
                    break;
                case 4:
                    fieldPrecision = 0;
                    // Precision becomes 0 as soon as the separator is seen, so a separator with no
                    // digits means precision 0.
                    if (eC == ',') {
                        commaDecimal = true;
                    }
                    break;
                case 5:
                    // A negative '*' precision is treated as none given.
                    if (eC == '*') {
                        fieldPrecision = toInt(array[argIndex]);
                        argIndex++;
                        if (fieldPrecision < 0) {
                            fieldPrecision = -1;
                        }
                        break;
                    }
                    fieldPrecision = (fieldPrecision * 10) + Character.digit(eC, 10);
                    break;
                case 6:
                    switch (eC) {
                        case 'H':
                        case 'h':
                            modflags |= 0x20;
                            break;
                        case 'L':
                        case 'l':
                            modflags |= 0x10;
                            break;
                        default:
                            break;
                    }
                    break;
                // Handles the conversion character. Integer conversions leave the switch with a
                // plain break to the shared digit code after it; all others leave through break
                // convert with charVal and charLen ready or with output skipped.
                case 7: {
                    boolean radixSet = false;
                    boolean decimalRadix = false;
                    boolean upperDigits = false;
                    convert:
                    {
                        switch (eC) {
                            // A n$ prefix: the number collected as width becomes argIndex as it
                            // is, so a width of 1 before '$' selects array[1]. curState is forced
                            // back to 1 so the following characters parse as a spec, the zero flag
                            // picked up from the digits is cleared, and skipOutput keeps '$' from
                            // writing a field.
                            case '$':
                                // positional argument: the width read so far is the argument index
                                curState = 1;
                                skipOutput = true;
                                modflags &= ~8;
                                digitsOnly = 0;
                                argIndex = fieldSize;
                                fieldPrecision = -1;
                                fieldSize = 0;
                                break convert;
                            case 'D':
                            case 'I':
                            case 'd':
                            case 'i':
                                // Case bodies fall through: d, i, u, b, X and x all end at the
                                // radix step, and radixSet turns each later body into a no-op once
                                // an earlier one chose the radix, so only x and X switch to base
                                // 16. 0x40 marks conversions whose sign is printed.
                                modflags |= 0x40;
                                radix = 10;
                                decimalRadix = true;
                                radixSet = true;
                            case 'U':
                            case 'u':
                                // u is decimal without 0x40, so a negative value is printed as its
                                // magnitude with no sign.
                                if (!radixSet) {
                                    radix = 10;
                                    decimalRadix = true;
                                    radixSet = true;
                                }
                            case 'B':
                            case 'b':
                                if (!radixSet) {
                                    modflags |= 0x40;
                                    radix = 2;
                                    decimalRadix = true;
                                    radixSet = true;
                                }
                            case 'X':
                                if (!radixSet) {
                                    modflags |= 0x40;
                                    letterOffset = 7;
                                    radixSet = true;
                                    upperDigits = true;
                                }
                            case 'x':
                                if (!radixSet) {
                                    modflags |= 0x40;
                                    letterOffset = 39;
                                    radixSet = true;
                                    upperDigits = false;
                                }
                                if (!decimalRadix) {
                                    radix = 16;
                                    // '#' adds '0' and a letter at letterOffset + 81: 88 'X' for
                                    // X, 120 'x' for x.
                                    if ((modflags & 0x80) != 0) {
                                        numString[0] = '0';
                                        numString[1] = (char) (letterOffset + 81);
                                        numPrefix = 2;
                                    }
                                }
                                break;
                            case 'C':
                            case 'c': {
                                char ch = toChar(array[argIndex]);
                                argIndex++;
                                charVal = new String(new char[]{ch});
                                charLen = 1;
                                break convert;
                            }
                            case 'E':
                            case 'F':
                            case 'G':
                                // Uppercase conversions fold to lowercase after noting that the
                                // exponent letter must be 'E'.
                                upperCase = true;
                                eC = Character.toLowerCase(eC);
                            case 'e':
                            case 'f':
                            case 'g': {
                                modflags |= 0x40;
                                // Default precision is 6; for g, a precision of 0 is raised to 1
                                // significant digit.
                                if (fieldPrecision < 0) {
                                    fieldPrecision = 6;
                                } else if (fieldPrecision == 0 && eC == 'g') {
                                    fieldPrecision = 1;
                                }
                                BigDecimal dtv2;
                                // With 'l', BigDecimal and BigInteger arguments are used exactly
                                // and other numbers through their double value; strings and other
                                // objects are parsed by scan with ' %lf ', which throws
                                // IOException on text that is not a number.
                                if ((modflags & 0x10) != 0) {
                                    Object o = array[argIndex];
                                    if (o instanceof BigDecimal) {
                                        dtv2 = (BigDecimal) o;
                                    } else if (o instanceof BigInteger) {
                                        dtv2 = new BigDecimal((BigInteger) o);
                                    } else {
                                        Double ddt = toDouble(array[argIndex]);
                                        if (ddt == null) {
                                            String sdt = toStr(array[argIndex]);
                                            Object[] objtar = new Object[1];
                                            Printf.scan(sdt, " %lf ", objtar);
                                            dtv2 = (BigDecimal) objtar[0];
                                        } else {
                                            dtv2 = new BigDecimal(ddt.doubleValue());
                                        }
                                    }
                                    argIndex++;
                                } else {
                                    // Without 'l' the value passes through float, so an f
                                    // conversion of 123456789 prints 123456792.000000.
                                    double d = toFloat(array[argIndex]);
                                    dtv2 = new BigDecimal(d);
                                    argIndex++;
                                }
                                charVal = formatDecimal(eC, dtv2, fieldPrecision, upperCase);
                                // '#' with precision 0 keeps a trailing point.
                                if ((modflags & 0x80) != 0 && fieldPrecision == 0) {
                                    charVal = String.valueOf(charVal) + ".";
                                }
                                // The minus from formatDecimal moves into the sign prefix so
                                // padding zeros go between the sign and the digits.
                                if (charVal.length() > 0 && charVal.charAt(0) == '-') {
                                    modflags |= 0x100;
                                    charVal = charVal.substring(1);
                                }
                                if (commaDecimal) {
                                    charVal = charVal.replace('.', ',');
                                }
                                charLen = charVal.length();
                                break convert;
                            }
                            case 'N':
                            case 'n':
                                // %n writes the count into the argument array itself, boxed to
                                // match the array's element type; arrays of other types get a
                                // Long.
                                if (array instanceof Long[]) {
                                    array[argIndex] = new Long(count);
                                } else if (array instanceof Integer[]) {
                                    array[argIndex] = count;
                                } else if (array instanceof Short[]) {
                                    array[argIndex] = new Short((short) count);
                                } else if (array instanceof Byte[]) {
                                    array[argIndex] = new Byte((byte) count);
                                } else if (array instanceof String[]) {
                                    array[argIndex] = Long.toString(count);
                                } else {
                                    array[argIndex] = new Long(count);
                                }
                                argIndex++;
                                skipOutput = true;
                                break convert;
                            case 'O':
                            case 'o':
                                upperDigits = false;
                                break;
                            case 'S':
                            case 's':
                                // A precision cuts the string to that many characters.
                                charVal = toStr(array[argIndex]);
                                argIndex++;
                                charLen = charVal.length();
                                if (fieldPrecision != -1 && fieldPrecision < charLen) {
                                    charVal = charVal.substring(0, fieldPrecision);
                                    charLen = fieldPrecision;
                                }
                                break convert;
                            default:
                                break convert;
                        }
                        // Only 'o' reaches here without a radix: base 8, and with '#' the 0x200
                        // bit asks for a leading 0.
                        if (!radixSet) {
                            radix = 8;
                            modflags |= 0x40;
                            if ((modflags & 0x80) != 0) {
                                modflags |= 0x200;
                                radix = 8;
                            }
                        }
                        Object ov = array[argIndex];
                        boolean isBig;
                        // BigInteger and BigDecimal arguments skip narrowing and go to the exact
                        // path below.
                        if (!(ov instanceof BigInteger) && !(ov instanceof BigDecimal)) {
                            long num2;
                            // h narrows through toShort, so 70000 prints as 4464.
                            if ((modflags & 0x20) != 0) {
                                num2 = toShort(array[argIndex]);
                                argIndex++;
                                isBig = false;
                            } else if ((modflags & 0x10) != 0) {
                                Long mtv = toLong(array[argIndex]);
                                // A non-numeric 'l' argument is parsed as an integer by scan with
                                // '%li', so its text may carry 0 or 0x prefixes.
                                if (mtv == null) {
                                    String sdt2 = toStr(array[argIndex]);
                                    argIndex++;
                                    String sdt3 = sdt2.trim();
                                    Object[] objtar2 = new Object[1];
                                    Printf.scan(sdt3, "%li", objtar2);
                                    BigInteger parsed = (BigInteger) objtar2[0];
                                    isBig = true;
                                    num2 = 0L;
                                    ov = parsed;
                                } else if (mtv.longValue() == Long.MIN_VALUE) {
                                    ov = BigInteger.valueOf(mtv.longValue());
                                    argIndex++;
                                    num2 = 0L;
                                    isBig = true;
                                } else {
                                    num2 = mtv.longValue();
                                    argIndex++;
                                    isBig = false;
                                }
                            } else {
                                // Without h or l the argument narrows to int, so a Long keeps only
                                // its low 32 bits.
                                num2 = toInt(array[argIndex]);
                                argIndex++;
                                isBig = false;
                            }
                            if (!isBig) {
                                // Signed conversions keep the magnitude and record the sign in
                                // 0x100; the others just drop the sign.
                                if ((modflags & 0x40) != 0) {
                                    if (num2 < 0L) {
                                        num2 = -num2;
                                        modflags |= 0x100;
                                    }
                                } else {
                                    num2 = Math.abs(num2);
                                }
                                // Precision is the minimum digit count, 1 by default; an explicit
                                // precision turns zero padding off.
                                if (fieldPrecision < 0) {
                                    fieldPrecision = 1;
                                } else {
                                    modflags &= ~8;
                                }
                                // Zero gets no 0x prefix.
                                if (num2 == 0L) {
                                    numPrefix = 0;
                                }
                                charVal = "";
                                int remaining = fieldPrecision;
                                // Produces digits least significant first, continuing while digits
                                // are still owed to the precision or value remains. Trace 255 in
                                // hex with precision 1: 15 maps to '0' + 15 = 63, past '9', plus
                                // 39 gives 'f'; the quotient 15 gives another 'f', then the loop
                                // ends with 'ff'. 42 at precision 5 gives 00042.
                                while (true) {
                                    fieldPrecision = remaining - 1;
                                    if (remaining <= 0 && num2 == 0L) {
                                        break;
                                    }
                                    int digit = (int) (num2 % radix) + '0';
                                    num2 /= (long) radix;
                                    if (digit > '9') {
                                        digit += letterOffset;
                                    }
                                    charVal = (char) digit + charVal;
                                    remaining = fieldPrecision;
                                }
                            }
                        } else {
                            isBig = true;
                            argIndex++;
                        }
                        // Exact values are printed with BigInteger.toString in the chosen radix
                        // and case; a BigDecimal is cut toward zero by toBigInteger, and precision
                        // matters only for zero below.
                        if (isBig) {
                            BigInteger mtv2;
                            if (ov instanceof BigInteger) {
                                mtv2 = (BigInteger) ov;
                            } else {
                                mtv2 = ((BigDecimal) ov).toBigInteger();
                            }
                            if (mtv2.signum() < 0) {
                                if ((modflags & 0x40) != 0) {
                                    modflags |= 0x100;
                                }
                                mtv2 = mtv2.abs();
                            }
                            String stv = mtv2.toString(radix);
                            if (upperDigits) {
                                charVal = stv.toUpperCase();
                            } else {
                                charVal = stv.toLowerCase();
                            }
                        }
                        // Precision 0 with a zero value prints no digits; the long path already
                        // yields an empty string there, since its loop ends at once when precision
                        // and value are both 0.
                        if (fieldPrecision == 0 && charVal.equalsIgnoreCase("0")) {
                            charVal = "";
                        }
                        charLen = charVal.length();
                        // Octal '#' adds a leading 0 unless the digits already start with one, for
                        // example from a precision.
                        if ((modflags & 0x200) != 0 && charLen != 0 && charVal.charAt(0) != '0') {
                            charVal = "0" + charVal;
                            charLen++;
                        }
                    }
                    // A field is written as leading spaces, prefix, padding zeros, value, trailing
                    // spaces, with count kept in step.
                    if (!skipOutput) {
                        // The sign goes in front of any 0x already in numString by shifting it
                        // right, so with '+' and '#' set, 255 in x writes +0xff.
                        if ((modflags & 0x40) != 0) {
                            if ((modflags & 0x100) != 0) {
                                if (numPrefix > 0) {
                                    numString[2] = numString[1];
                                    numString[1] = numString[0];
                                }
                                numString[0] = '-';
                                numPrefix++;
                            } else if ((modflags & 1) != 0) {
                                if (numPrefix > 0) {
                                    numString[2] = numString[1];
                                    numString[1] = numString[0];
                                }
                                numString[0] = '+';
                                numPrefix++;
                            } else if ((modflags & 2) != 0) {
                                if (numPrefix > 0) {
                                    numString[2] = numString[1];
                                    numString[1] = numString[0];
                                }
                                numString[0] = ' ';
                                numPrefix++;
                            }
                        }
                        // Padding left over after value and prefix; with zero padding and width 5,
                        // -42 has charLen 2, prefix '-' and banner 5 - 2 - 1 = 2, writing -0042.
                        int banner = Math.max(0, (fieldSize - charLen) - numPrefix);
                        // Right alignment with spaces unless '-' or '0' was given; '-' wins over
                        // '0' and pads with trailing spaces.
                        if ((modflags & 0xc) == 0) {
                            for (int i5 = 0; i5 < banner; i5++) {
                                outStream.write(' ');
                            }
                            count += banner;
                        }
                        if (numPrefix > 0) {
                            outStream.write(numString, 0, numPrefix);
                            count += numPrefix;
                        }
                        if ((modflags & 8) != 0 && (modflags & 4) == 0) {
                            for (int i6 = 0; i6 < banner; i6++) {
                                outStream.write('0');
                            }
                            count += banner;
                        }
                        if (charLen > 0) {
                            outStream.write(charVal, 0, charLen);
                            count += charLen;
                        }
                        if ((modflags & 4) != 0) {
                            for (int i7 = 0; i7 < banner; i7++) {
                                outStream.write(' ');
                            }
                            count += banner;
                        }
                        // Reset only after a field is written; %n and n$ leave these for the spec
                        // still being parsed or for the next state 1.
                        upperCase = false;
                        fieldPrecision = -1;
                        numPrefix = 0;
                        fieldSize = 0;
                        modflags = 0;
                    }
                    skipOutput = false;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Convenience overloads box their arguments into an Object array for the array version.
     */
    public static void printf(Writer outStream, String formatStr, Object a1) throws IOException {
        printf(outStream, formatStr, new Object[]{a1});
    }

    public static void printf(Writer outStream, String formatStr, Object a1, Object a2) throws IOException {
        printf(outStream, formatStr, new Object[]{a1, a2});
    }

    public static void printf(Writer outStream, String formatStr, Object a1, Object a2, Object a3, Object a4) throws IOException {
        printf(outStream, formatStr, new Object[]{a1, a2, a3, a4});
    }

    /**
     * The long is boxed as a Long; a plain d conversion still narrows it to int through toInt, so
     * values beyond int range need 'l'.
     */
    public static void printf(Writer outStream, String formatStr, long a1) throws IOException {
        printf(outStream, formatStr, new Long(a1));
    }

    /**
     * Copies the Vector into an array; a null or empty Vector yields a null array, so the format
     * must then consume no arguments.
     */
    public static void printf(Writer outStream, String formatStr, Vector vt) throws IOException {
        Object[] a = null;
        if (vt != null && vt.size() > 0) {
            a = new Object[vt.size()];
            Enumeration en = vt.elements();
            int i = 0;
            while (en.hasMoreElements()) {
                a[i] = en.nextElement();
                i++;
            }
        }
        printf(outStream, formatStr, a);
    }

    /**
     * Public entry points that only route to the private scan by receiver type.
     */
    public static int scan(BufferedReader in, String format, Vector vvals) throws IOException {
        return scan(in, format, (Object) vvals);
    }

    public static int scan(BufferedReader in, String format, Object[] ovals) throws IOException {
        return scan(in, format, (Object) ovals);
    }

    /**
     * Formats into a string, as printf does into a writer.
     */
    public static String format(String formatStr, Object... args) throws IOException {
        // Collects the printf output in a StringWriter and returns its text.
        StringWriter w = new StringWriter();
        printf(w, formatStr, args);
        return w.toString();
    }

    public static String format(String formatStr, Vector vt) throws IOException {
        StringWriter w = new StringWriter();
        printf(w, formatStr, vt);
        return w.toString();
    }

    /**
     * Reads from a fresh reader over the string, so unconsumed text is dropped and a failed scan
     * leaves no reader state behind.
     */
    public static int scan(String in, String format, Vector vvals) throws IOException {
        return scan(new BufferedReader(new StringReader(in)), format, vvals);
    }

    public static int scan(String in, String format, Object[] ovals) throws IOException {
        return scan(new BufferedReader(new StringReader(in)), format, ovals);
    }
}
