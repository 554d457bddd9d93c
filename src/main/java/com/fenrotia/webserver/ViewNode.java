package com.fenrotia.webserver;

/**
 * One node of a tree control.
 */
final class ViewNode {
    int nodeId;
}
