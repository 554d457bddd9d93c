/*
 * Tracks one tree group of a CtrlWin with its items and child groups. When the window has a
 * session, construction queues a treeCreate message carrying group id, parent id and default
 * state.
 */
package com.fenrotia.webserver;

import java.util.Vector;

final class TreeGroup {
	CtrlWin window;
	int groupId;
	int parentId;
	int level;
	Vector items = new Vector(10, 5);
	Vector childGroups = new Vector(10, 5);
	int selectedIndex = -1;
	int depth = 1;
	boolean expanded = false;

	public TreeGroup(CtrlWin window, int groupId, int parentId, int defaultState, int level) {
		this.window = window;
		this.groupId = groupId;
		this.parentId = parentId;
		this.level = level;

		if (this.window.session != null) {
			String szBuf = "treeCreate" + "\t" + this.groupId + "\t" + this.parentId + "\t" + defaultState + "\t";

			RequestDispatcher.queueMessage(this.window, szBuf);
		}
	}

	/**
	 * Linear search by nodeId; returns null if no item matches.
	 */
	final ViewNode findItem(int itemId) {
		for (int n = 0; n < items.size(); n++) {
			ViewNode item = (ViewNode) items.elementAt(n);
			if (item.nodeId == itemId) {
				return item;
			}
		}
		return null;
	}
}
