package com.fenrotia.webserver;

/**
 * What is known of a client's browser.
 */
final class BrowserInfo {
    boolean urlEncoded;
}
