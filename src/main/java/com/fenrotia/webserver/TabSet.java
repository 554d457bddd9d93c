package com.fenrotia.webserver;

import java.util.Vector;

final class TabSet
{
    boolean autoClose = true;
    Vector windows = null;
    CtrlWin pending = null;
    boolean closing = false;
    int lastIndex = -1;
    CtrlWin owner;
    int startTime;

    public TabSet(CtrlWin owner)
    {
	this.owner = owner;
	this.windows = new Vector(12, 10);
	this.startTime = RequestDispatcher.nextSequence();
    }

    /**
     * Closes every window in the set and then the owner. The closing flag is set first so that
     * callbacks can tell a teardown is under way.
     */
    final void close()
    {
	this.closing = true;

	while (this.windows.size() > 0)
	{
	    CtrlWin cw = (CtrlWin) this.windows.elementAt(0);

	    if (cw != null)
	    {
		CtrlWin.closeWindow(cw);
	    }

	    // closeWindow may already have removed the entry from windows, so the entry is removed
	    // only while it is still first.
	    if (this.windows.size() > 0 && this.windows.elementAt(0) == cw)
	    {
		this.windows.remove(0);
	    }
	}

	if (this.owner.panelId == 0)
	{
	    CtrlWin.resumeParent(this.owner, false);
	}

	CtrlWin.closeWindow(this.owner);
    }
}
