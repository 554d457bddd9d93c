package com.fenrotia.webserver;

/**
 * Name and value pair.
 */
final class NamePair {
    /** Name part. */
    String name;

    /** Value part. */
    String value;

    NamePair(final String name, final String value) {
        // These null assignments are immediately overwritten by the parameters.
        this.name = null;
        this.value = null;
        this.name = name;
        this.value = value;
    }
}

// end of NamePair
