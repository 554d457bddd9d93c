package com.fenrotia.webserver;

import java.net.InetAddress;

/**
 * Parses a literal IPv6 address into its 16 bytes.
 */
final class IpAddressParser {
    /**
     * Returns null when the text is not a literal IPv6 address; no name is ever looked up.
     */
    static byte[] parseIpAddress(String str) {
        if (str == null || str.indexOf(':') == -1) {
            return null;
        }
        // This filter keeps host names away from getByName, so no DNS lookup can happen.
        for (int i = 0; i < str.length(); i++) {
            if ("0123456789abcdefABCDEF:.".indexOf(str.charAt(i)) == -1) {
                return null;
            }
        }
        try {
            byte[] address = InetAddress.getByName(str).getAddress();
            return address.length == 16 ? address : null;
        } catch (Exception e) {
            return null;
        }
    }
}
