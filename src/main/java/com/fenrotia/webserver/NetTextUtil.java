package com.fenrotia.webserver;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public final class NetTextUtil {
    public static int indexOfAnyChar(String str, String chars) {
        return indexOfAnyCharFrom(str, chars, 0);
    }

    public static int indexOfAnyCharFrom(String str, String chars, int start) {
        for (int i = start; i < str.length(); i++) {
            char charAt = str.charAt(i);
            for (int j = 0; j < chars.length(); j++) {
                if (charAt == chars.charAt(j)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static int indexOfIgnoreCase(String pattern, String str, int start) {
        int length = str.length();
        for (int i = start; pattern.length() > (i + length) - 1; i++) {
            if (pattern.regionMatches(true, i, str, 0, length)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfAnyString(String pattern, String[] strs) {
        for (int i = 0; i < strs.length; i++) {
            int indexOf = pattern.indexOf(strs[i]);
            if (indexOf != -1) {
                return indexOf;
            }
        }
        return -1;
    }

    public static int indexOfMaybeIgnoreCase(String pattern, String str, int start, boolean ignoreCase) {
        if (!ignoreCase) {
            return pattern.indexOf(str, start);
        }
        return indexOfIgnoreCase(pattern, str, start);
    }

    public static String replaceAllMaybeIgnoreCase(String pattern, String str, String replacement, boolean ignoreCase) {
        int length = str.length();
        int i = 0;
        while (true) {
            i = indexOfMaybeIgnoreCase(pattern, str, i, ignoreCase);
            if (i == -1) {
                return pattern;
            }
            pattern = pattern.substring(0, i) + replacement + pattern.substring(i + length);
            // the next search starts past any match inside the replacement
            i = Math.max(i, i + replacement.length() - length + 1);
        }
    }

    public static String replaceAll(String pattern, String str, String replacement) {
        return replaceAllMaybeIgnoreCase(pattern, str, replacement, false);
    }

    public static int isValidName(String str) {
        int length = str.length();
        char[] address = new char[16];
        // a literal IPv4 or IPv6 address is accepted as it is
        if (length != 0 && parseAddressToChars(address, str) != 0) {
            return 1;
        }
        if (length > 16 || length == 0) {
            return 0;
        }
        for (int i = 0; i < length; i++) {
            if (!Character.isLetterOrDigit(str.charAt(i)) && str.charAt(i) != '_' && str.charAt(i) != '-') {
                return 0;
            }
        }
        return 1;
    }

    static int countTokens(String str) {
        int count = 0;
        int pos = 0;
        while (true) {
            int tokenStart = skipBlanks(str, pos);
            if (tokenStart == -1) {
                return count;
            }
            count++;
            pos = str.indexOf(44, tokenStart);
            if (pos == -1) {
                return count;
            }
            pos++;
        }
    }

    public static int classifyAddress(String str) {
        if (str == null || str.equals("")) {
            return 0;
        }
        if (str.indexOf(58) != -1) {
            return 2;
        }
        for (int i = 0; i < str.length(); i++) {
            if (Character.isAlphabetic(str.charAt(i))) {
                return 3;
            }
        }
        return 1;
    }

    static int skipBlanks(String str, int start) {
        if (str != null) {
            for (int i = start; i < str.length(); i++) {
                char charAt = str.charAt(i);
                if (!(charAt == ' ' || charAt == '\t')) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    static int parseAddress(StringBuffer stringBuffer, String str) {
        if (str.indexOf(58) == -1) {
            Vector vector = new Vector();
            try {
                if (Printf.scan(str, "%d.%d.%d.%d", vector) == 0) {
                    return 0;
                }
            } catch (IOException e) {
                if (vector.size() != 4) {
                    return 0;
                }
            }
            stringBuffer.setLength(0);
            int i = 0;
            while (i < 4) {
                try {
                    long octet = ((Integer) vector.elementAt(i)).longValue();
                    if (octet < 0L || octet > 255L) {
                        return 0;
                    }
                    stringBuffer.append((char) (int) octet);
                    i++;
                } catch (Exception e) {
                    break;
                }
            }
            return 4;
        }
        byte[] address = IpAddressParser.parseIpAddress(str);
        if (address == null) {
            return 0;
        }
        stringBuffer.setLength(0);
        int i = 0;
        while (i < 16) {
            try {
                stringBuffer.append((char) address[i]);
                i++;
            } catch (Exception e) {
                return 0;
            }
        }
        return 16;
    }

    static int parseAddressToChars(char[] chars, String str) {
        int i = 0;
        StringBuffer stringBuffer = new StringBuffer("");
        int length = parseAddress(stringBuffer, str);
        if (length != 0) {
            while (i < length) {
                chars[i] = stringBuffer.charAt(i);
                i++;
            }
        }
        return length;
    }

    static int parseDottedLongs(long[] values, String str) {
        int[] end = new int[1];
        if (str == null || str.length() == 0) {
            return 0;
        }
        int count = 0;
        while (count < values.length) {
            values[count] = parseNumber(str, end, 0);
            count++;
            if (end[0] >= str.length() - 1) {
                return count;
            }
            if (str.charAt(end[0]) != '.') {
                return -1;
            }
            str = str.substring(end[0] + 1);
        }
        return count;
    }

    static int parseLongList(String str, long[] values, int max) {
        StringTokenizer stringTokenizer = new StringTokenizer(str, ",");
        int countTokens = stringTokenizer.countTokens();
        if (countTokens <= max) {
            max = countTokens;
        }
        int count = 0;
        for (int i = 0; i < max; i++) {
            String nextToken = stringTokenizer.nextToken();
            int start = skipBlanks(nextToken, 0);
            if (start == -1) {
                break;
            }
            values[i] = parseNumber(nextToken, null, start);
            count++;
        }
        return count;
    }

    public static byte[] intToBytes(int i) {
        return new byte[]{(byte) (i >>> 24), (byte) (i >>> 16), (byte) (i >>> 8), (byte) i};
    }

    // returns the 1-based index of the first range holding the value, or 0
    static int findRangeIndex(IntRange[] ranges, int count, int value) {
        for (int i = 0; i < count; i++) {
            IntRange intRange = ranges[i];
            if (intRange != null && value >= intRange.min && value <= intRange.max) {
                return i + 1;
            }
        }
        return 0;
    }

    static long parseLong(String str) {
        return parseNumber(str, null, 0);
    }

    static long parseLong(String str, int[] end) {
        return parseNumber(str, end, 0);
    }

    // parses a decimal number, or a hex one after an 'x'; end[0] gets the index where parsing stopped
    public static long parseNumber(String str, int[] end, int i) {
        if (str == null) {
            return 0;
        }
        long value = 0;
        boolean negative = false;
        boolean started = false;
        int radix = 10;
        if (i < str.length() && str.charAt(i) == '-') {
            if (i + 1 < str.length() && str.charAt(i + 1) == ' ') {
                if (end != null) {
                    end[0] = 0;
                }
                return 0;
            }
            negative = true;
            i++;
        }
        for (; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (!started) {
                if (charAt == ' ') {
                    continue;
                }
                started = true;
            }
            if (charAt >= '0' && charAt <= '9') {
                value = ((value * radix) + charAt) - 48;
            } else {
                char toLowerCase = Character.toLowerCase(charAt);
                if (toLowerCase == 'x') {
                    radix = 16;
                } else if (radix != 16 || toLowerCase < 'a' || toLowerCase > 'f') {
                    break;
                } else {
                    value = (((value * 16) + toLowerCase) - 97) + 10;
                }
            }
        }
        if (negative) {
            value = -value;
        }
        if (end != null) {
            end[0] = i;
        }
        return value;
    }

    static IntRange parsePortRange(String str, CtrlWin ctrlWin) {
        IntRange intRange = new IntRange();
        int[] end = new int[1];
        if (str.charAt(0) == '^') {
            if (ctrlWin == null) {
                return null;
            }
            ValueSlot fromRef = ctrlWin.getVarRef(str, false, end, true);
            if (fromRef == null || !fromRef.value.isNumeric()) {
                ctrlWin.runtimeError("bad range 'from'");
                return null;
            }
            intRange.min = (int) fromRef.value.numericValue();
        } else {
            intRange.min = (int) parseNumber(str, end, 0);
        }
        intRange.max = intRange.min;
        for (int i = end[0]; i < str.length(); i++) {
            if (Character.isDigit(str.charAt(i))) {
                intRange.max = (int) parseNumber(str, null, i);
                break;
            }
            if (str.charAt(i) == '^') {
                if (ctrlWin == null) {
                    return null;
                }
                ValueSlot toRef = ctrlWin.getVarRef(str.substring(i), false, null, true);
                if (toRef == null || !toRef.value.isNumeric()) {
                    ctrlWin.runtimeError("bad range 'to'=[" + str + "]");
                    return null;
                }
                intRange.max = (int) toRef.value.numericValue();
                break;
            }
        }
        return intRange;
    }

    static String baseName(String str, boolean stripExtension) {
        String name = str;
        if (name.startsWith("@")) {
            name = name.substring(1);
        }
        int lastIndexOf = name.lastIndexOf(92);
        if (lastIndexOf != -1) {
            name = name.substring(lastIndexOf + 1);
        }
        int lastSlash = name.lastIndexOf(47);
        if (lastSlash != -1) {
            name = name.substring(lastSlash + 1);
        }
        if (stripExtension) {
            lastIndexOf = name.lastIndexOf(46);
            if (lastIndexOf != -1) {
                name = name.substring(0, lastIndexOf);
            }
        }
        return name;
    }

    private static int parseFieldsCore(StringBuffer stringBuffer, String str, String format, int width) {
        int fieldLength = 0;
        int pos = 0;
        String[] tokens = null;
        stringBuffer.setLength(0);
        if (str == null || str.length() == 0) {
            return 0;
        }
        if (format == null || format.length() == 0) {
            format = "%d.";
        }
        char delimiter = format.charAt(format.length() - 1);
        int count;
        boolean delimited;
        // a trailing delimiter splits the text, otherwise the format gives a fixed field length
        if (".:,-_/\\".indexOf(delimiter) != -1) {
            tokens = splitTokens(delimiter, str, 50);
            count = tokens.length;
            delimited = true;
        } else {
            fieldLength = (int) parseNumber(format, null, 1);
            if (fieldLength == 0) {
                ServerConfig.logError("invalid format\nmust have a delimiter or a length");
                return -1;
            }
            count = (str.length() + fieldLength - 1) / fieldLength;
            str.charAt(0);
            delimited = false;
        }
        int outPos = 0;
        for (int i = 0; i < count; i++) {
            String field;
            if (delimited) {
                field = tokens[i];
            } else {
                field = str.substring(pos);
                pos += fieldLength;
            }
            long value;
            if (!field.startsWith("0x") && !field.startsWith("0X")) {
                Vector vector = new Vector();
                try {
                    if (Printf.scan(field, format, vector) == 0) {
                        return -1;
                    }
                } catch (IOException e) {
                    if (vector.size() == 0) {
                        return -1;
                    }
                }
                value = ((Integer) vector.elementAt(0)).longValue();
            } else {
                value = parseNumber(field, null, 0);
            }
            if (width <= 1) {
                stringBuffer.insert(outPos, (char) ((int) value));
                outPos++;
            } else if (width == 2) {
                long high = value / 256;
                stringBuffer.insert(outPos, (char) ((int) high));
                stringBuffer.insert(outPos + 1, (char) ((int) (value - (high * 256))));
                outPos += 2;
            } else {
                long byte0 = value / 16777216;
                stringBuffer.insert(outPos, (char) ((int) byte0));
                long rest = value - (byte0 * 16777216);
                long byte1 = rest / 65536;
                stringBuffer.insert(outPos + 1, (char) ((int) byte1));
                long rest2 = rest - (byte1 * 65536);
                long byte2 = rest2 / 256;
                stringBuffer.insert(outPos + 2, (char) ((int) byte2));
                stringBuffer.insert(outPos + 3, (char) ((int) (rest2 - (byte2 * 256))));
                outPos += 4;
            }
        }
        if (width != 0) {
            count *= width;
        }
        return count;
    }

    static int parseFieldsInto(StringBuffer stringBuffer, String str, String format, int width) {
        return parseFieldsCore(stringBuffer, str, format, width);
    }

    static void parseFieldsOut(String str, StringBuffer stringBuffer, String format, int width) {
        char[] chars = str.toCharArray();
        if (width <= 1) {
            width = 1;
        }
        stringBuffer.setLength(0);
        int i = 0;
        while (i < chars.length) {
            long value = (long) chars[i];
            if (width == 2) {
                value = (long) ((chars[i] * 256) + chars[i + 1]);
                i++;
            } else if (width != 1) {
                value = (long) ((((chars[i] * 16777216) + (chars[i + 1] * 65536)) + (chars[i + 2] * 256)) + chars[i + 3]);
                i += 3;
            }
            String text;
            if (format.indexOf(100) != -1) {
                text = "" + value;
            } else {
                if (format.indexOf(120) != -1) {
                    text = "" + Long.toHexString(value).toLowerCase();
                } else {
                    text = "" + Long.toHexString(value).toUpperCase();
                }
                if (value <= 0xf && format.indexOf(48) != -1) {
                    text = "0" + text;
                }
            }
            if (i + 1 < chars.length) {
                if (format.indexOf(58) != -1) {
                    text = text + ':';
                } else if (format.indexOf(46) != -1) {
                    text = text + '.';
                }
            }
            stringBuffer.append(text);
            i++;
        }
    }

    static boolean matchesWildcard(String str, String text) {
        if (str.equals("*")) {
            return true;
        }
        int indexOf = str.indexOf('*');
        if (str.indexOf('?') == -1 && indexOf == str.length() - 1 && text.equals(str.substring(0, indexOf))) {
            return true;
        }
        return wildcardMatchRecursive(str, text);
    }

    static boolean wildcardMatchRecursive(String str, String text) {
        while (!str.equals("") || !text.contentEquals("")) {
            if (str.length() > 0 && str.charAt(0) == '*' && str.length() != 1 && text.length() == 0) {
                return false;
            }
            if (str.length() > 0 && text.length() > 0 && (str.charAt(0) == '?' || str.charAt(0) == text.charAt(0))) {
                str = str.substring(1);
                text = text.substring(1);
                continue;
            }
            if (str.length() > 0 && str.charAt(0) == '*') {
                return wildcardMatchRecursive(str.substring(1), text) || wildcardMatchRecursive(str, text.substring(1));
            }
            return false;
        }
        return true;
    }

    // mirrors the bit order of each character's low byte
    static StringBuffer reverseBits(StringBuffer stringBuffer) {
        int i = 0;
        while (i < stringBuffer.length()) {
            char charAt = stringBuffer.charAt(i);
            int bit = 0;
            char reversed = '\u0000';
            while (bit < 8) {
                char mask = '\u0001';
                for (int k = 0; k < 7 - bit; k++) {
                    mask = (char) (mask * 2);
                }
                boolean set = (mask & charAt) != 0;
                int mirrored = 7 - bit;
                mask = '\u0001';
                for (int k = 0; k < 7 - mirrored; k++) {
                    mask = (char) (mask * 2);
                }
                bit++;
                reversed = set ? (char) (reversed | mask) : reversed;
            }
            stringBuffer.setCharAt(i, reversed);
            i++;
        }
        return stringBuffer;
    }

    public static String[] splitTokens(char delimiter, String str, int max) {
        char lastNonSpace = '\u0000';
        String[] parts = new String[max];
        int pos = 0;
        int count = 0;
        int length = str.length();
        if (delimiter == '\t') {
            while (pos < length && str.charAt(pos) == ' ') {
                pos++;
            }
            if (pos >= length) {
                return new String[0];
            }
        } else {
            pos = skipBlanks(str, 0);
            if (pos == -1) {
                return new String[0];
            }
        }
        boolean inQuotes = false;
        // set when the text ends right after a delimiter, so no last part is added
        boolean ended = false;
        int start = pos;
        while (pos < length) {
            int next = pos + 1;
            char charAt = str.charAt(pos);
            if (charAt == '\"') {
                pos = next;
                inQuotes = !inQuotes;
                continue;
            }
            if (inQuotes) {
                pos = next;
                continue;
            }
            if (charAt == '\t' && delimiter == ' ') {
                charAt = ' ';
            }
            if (charAt != ' ') {
                lastNonSpace = charAt;
            }
            if (charAt != delimiter || (charAt == ' ' && lastNonSpace == ',')) {
                pos = next;
                continue;
            }
            if (count >= max - 1) {
                break;
            }
            parts[count] = str.substring(start, next - 1);
            count++;
            if (delimiter != '\t') {
                next = skipBlanks(str, next);
                if (next == -1) {
                    ended = true;
                    break;
                }
            } else {
                while (next < length && str.charAt(next) == ' ') {
                    next++;
                }
            }
            if (next >= length) {
                ended = true;
                break;
            }
            pos = next;
            start = next;
        }
        if (!ended) {
            parts[count] = str.substring(start);
            count++;
        }
        if (count >= max) {
            return parts;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = parts[i];
        }
        return result;
    }

    public static String[] splitQuoted(char delimiter, String str, int max) {
        String[] parts = new String[max];
        int lastDelimiter = -1;
        boolean hasContent = false;
        boolean inQuotes = false;
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            if (charAt == '\"' && delimiter != '\"') {
                inQuotes = !inQuotes;
                hasContent = true;
            } else if (!inQuotes) {
                if (charAt == delimiter) {
                    if (hasContent) {
                        if (count >= max) {
                            break;
                        }
                        parts[count] = str.substring(lastDelimiter + 1, i);
                        hasContent = false;
                        lastDelimiter = i;
                        count++;
                    } else {
                        lastDelimiter = i;
                    }
                } else {
                    hasContent = true;
                }
            }
        }
        if (hasContent && count < max) {
            parts[count] = str.substring(lastDelimiter + 1);
            count++;
        }
        if (count >= max) {
            return parts;
        }
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = parts[i];
        }
        return result;
    }
}
