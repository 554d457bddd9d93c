package com.fenrotia.webserver;

import java.util.Vector;

/**
 * One control of a dialog page: its type, id, position and size.
 */
final class ControlItem {
    int type;
    int id;
    int x;
    int y;
    int width;
    int height;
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
        this.type = type;
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = text;
        this.style = style;
        this.kind = kind;
        this.enabled = enabled;
        this.parent = parent;
    }
}
