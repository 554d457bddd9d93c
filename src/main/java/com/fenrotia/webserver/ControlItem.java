package com.fenrotia.webserver;

import java.util.Vector;

/**
 * One control of a dialog page: left holds its type, top its id, right and bottom its position,
 * cellWidth and cellHeight its size.
 */
final class ControlItem {
    int left;
    int top;
    int right;
    int bottom;
    int cellWidth;
    int cellHeight;
    String text;
    int style;
    int kind;
    boolean enabled;
    Dialog parent;
    String label;
    String description;
    boolean focused;
    Vector items = new Vector(5, 5);
    int selectedIndex = -1;
    byte align;
    int checked;
    LedSet source;

    ControlItem(int type, int id, int x, int y, int width, int height, String text, int style, int kind,
            boolean enabled, Dialog parent) {
        this.left = type;
        this.top = id;
        this.right = x;
        this.bottom = y;
        this.cellWidth = width;
        this.cellHeight = height;
        this.text = text;
        this.style = style;
        this.kind = kind;
        this.enabled = enabled;
        this.parent = parent;
    }
}
