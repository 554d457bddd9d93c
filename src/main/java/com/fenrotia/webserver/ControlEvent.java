/*
 * Holds the data of one control event: the control's name, type, handler, action, position, size,
 * depth, flags and child list, all stored as passed. The event type text becomes a number in
 * eventCode, and the values array is not set here, so it starts null.
 */
package com.fenrotia.webserver;

import java.util.Vector;

//--------------------------
final class ControlEvent
{
	String objectName;
	int posX;
	int posY;
	int width;
	int height;
	int depth;
	int flags;
	String objectType;
	String handlerName;
	String actionName;
	Vector children;
	Variant [] values;
	int eventCode;
	
	//-----------------------------------
	ControlEvent(String nm,
				 String objTyp,
				 String hndlr,
				 String actn,
				 int argX,
				 int argY,
				 int sizeX,
				 int sizeY,
				 int argDepth,
				 int argFlags,
				 String evType,
				 Vector childs)
	{
		 objectName = nm;
		 objectType = objTyp;
		 handlerName = hndlr;
		 actionName = actn;
		 posX   = argX;
		 posY   = argY;
		 width  = sizeX;
		 height = sizeY;
		 depth = argDepth;
		 flags  = argFlags;
		 children = childs;
		 
		 // Matching is case-sensitive. For example "CLICK" gives 1, "RCLICK" 4 and "CONT" 999, and
		 // any other text gives -1. A null evType throws NullPointerException.
		 if (evType.equals("CONT"))
		 eventCode = 999;
		 else if (evType.equals("CLICK"))
		 eventCode = 1;
		 else if (evType.equals("DCLICK"))
		 eventCode = 2;
		 else if (evType.equals("TBLED"))
		 eventCode = 7;
		 else if (evType.equals("MENU"))
		 eventCode = 8;
		 else if (evType.equals("MCLICK"))
		 eventCode = 9;
		 else if (evType.equals("TIMER"))
		 eventCode = 10;
		 else if (evType.equals("CLOSE"))
		 eventCode = 11;
		 else if (evType.equals("RCLICK"))
		 eventCode = 4;
		 else 
		 eventCode = -1;
	}	
	
}
