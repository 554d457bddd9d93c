/*
 * Holds a pair of integer width and height values.
 */
package com.fenrotia.webserver;

final class Point2
{
    int width;
    int height;

    public Point2(int width, int height)
    {
	this.width = width;
	this.height = height;
    }
}
