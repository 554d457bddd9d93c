package com.fenrotia.webserver;

/**
 * A named entry of a map with its kind (for example "SUBMAP") and its hot area on the map image.
 */
final class NamedValue {
    String name;
    String value;
    GraphItem handler;
}
