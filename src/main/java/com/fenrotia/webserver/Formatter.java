package com.fenrotia.webserver;

/**
 * Number format of one plot axis.
 */
final class Formatter {
    /**
     * Holds the format text as given. No parsing or validation happens here.
     */
    String format;
    /**
     * Not set by the constructor, so it stays 0 until assigned.
     */
    int precision;

    Formatter(String format) {
        this.format = format;
    }
}
