package com.fenrotia.webserver;

import java.util.Vector;

/**
 * One row of a table: its cells and its layout figures.
 */
final class ScreenItemList {
    CellTable table;
    /**
     * Holds only ScreenItem objects. itemAt casts every element and would throw on any other type.
     */
    Vector items = new Vector(12, 10);
    int firstIndex;
    int lastIndex;
    int defaultSize;
    int height;

    ScreenItemList(CellTable table) {
        this.table = table;
    }

    /**
     * Returns null when the index is out of range.
     */
    final ScreenItem itemAt(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return (ScreenItem) items.elementAt(index);
    }
}
