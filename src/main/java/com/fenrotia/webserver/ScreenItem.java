/*
 * Holds one table cell with a link to its row, its texts and its style, colour and layout figures.
 * The constructor sets row, style, text, attr, bkgnd, align and height; every other field starts
 * at zero, null or false.
 */
package com.fenrotia.webserver;

/**
 * One cell of a table row.
 */
final class ScreenItem {
    ScreenItemList row;
    int id;
    int style;
    int attr;
    int bkgnd;
    int align;
    int height;
    int flags;
    int state;
    int data;
    String text;
    String bitmap;
    String hint;
    String tooltip;
    int foreColor;
    int backColor;
    int selForeColor;
    int selBackColor;
    int selectLength;
    boolean layoutValid;

    ScreenItem(ScreenItemList row, int style, String text, int attr, int bkgnd, int align, int height) {
        this.row = row;
        this.style = style;
        this.text = text;
        this.attr = attr;
        this.bkgnd = bkgnd;
        this.align = align;
        this.height = height;
    }
}
