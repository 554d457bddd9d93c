/*
 * Holds a rectangle's position and size as four ints, all zero unless set through the
 * four-argument constructor.
 */
package com.fenrotia.webserver;

final class GraphItem
{
	int            x      =0;
 	int            y      =0;
	int            width  =0;
	int            height =0;
 	GraphItem ()
        {
	   
	}
	GraphItem (int x, int y, int width, int height)
        {
	   this.x = x;
	   this.y = y;
	   this.width = width;
	   this.height = height;
	}
}
