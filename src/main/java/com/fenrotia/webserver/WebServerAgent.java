package com.fenrotia.webserver;

/**
 * This server's own position, sent with the ALIVE probe of the uplink.
 */
final class WebServerAgent {
    /**
     * 0.0, 0.0 is sent until a position is set.
     */
    static double latitude = 0.0D;
    static double longitude = 0.0D;
}
