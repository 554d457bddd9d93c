package com.fenrotia.webserver;

/**
 * An image control of a window: its GIF bytes, and a non-zero state once they are ready.
 */
final class ImageControl {
    /**
     * Declared as Object, so readers must cast it before use.
     */
    Object image;
    int imageState;
}
