/*
 * Holds raw header lines and the User-Agent value, empty by default.
 */
package com.fenrotia.webserver;

import java.util.Vector;

final class RequestHeaders { public RequestHeaders() { this.headerLines = new Vector();

        this.userAgent = ""; }

    Vector headerLines;
    String userAgent;
}
