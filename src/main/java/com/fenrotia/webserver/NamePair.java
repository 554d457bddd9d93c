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
        this.name = name;
        this.value = value;
    }
}

// end of NamePair
