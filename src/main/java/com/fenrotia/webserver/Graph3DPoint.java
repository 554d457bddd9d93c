package com.fenrotia.webserver;

/**
 * A point added to the first mesh of a 3D graph by a click.
 */
final class Graph3DPoint {
}
