/*
 * Reads a request head from the wrapped stream one byte at a time, splitting it into CRLF lines
 * and gathering lines up to the first empty one into a RequestHeaders.
 */
package com.fenrotia.webserver;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class HttpRequestReader extends FilterInputStream {
    public HttpRequestReader(final InputStream in) { super(in); }

    // Reads up to CRLF and returns the line without it.
    public final String readLine() throws IOException { int char1 = 0;
        int char2 = 0;
        final StringBuffer sb = new StringBuffer();
        while (true) {
            char1 = read();
            // End of stream returns what was read so far, and a LF as the first byte counts as an
            // empty line.
            if ((char1 == -1) || ((char1 == 10) && (sb.length() == 0))) return sb.toString();
            sb.append((char)char1);
            if ((char2 == 13) && (char1 == 10)) break;
            char2 = char1;
        }
        // Drops the CR and LF; a lone LF inside a line is kept.
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    public final RequestHeaders readHeaders() throws IOException
    {
        final RequestHeaders res = new RequestHeaders();

        while (true)
        {
            final String s = readLine();
            if (s.length() <= 0)
                break;
            // Only the exact, case-sensitive name User-Agent is matched, the last one wins, and
            // every line is also kept raw.
            final String[] hs = s.split(": ", 2);
            if ((hs.length == 2) && (hs[0].equals("User-Agent")))
                res.userAgent = hs[1];
            res.headerLines.addElement(s);
        }
        return res;
    }
}
