/*
 * Declares an empty package-private final class with no members.
 */
package com.fenrotia.webserver;

final class LedPlaceholder {
}
