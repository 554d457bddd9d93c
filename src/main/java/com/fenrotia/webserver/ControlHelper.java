/*
 * Builds tab-separated command strings for a remote client window and either queues them on the
 * CtrlWin or sends them at once, sometimes waiting for and parsing a reply. Most setters first
 * update the local model under win.page (ControlItem labels, selection, alignment, title) and then
 * send the matching command, so the local model and the client stay in step. createControl turns
 * layout codes into window coordinates through four helpers: the position and size resolvers call
 * each other, and pass recursive=true so the inner call uses the raw value and does not recurse
 * again. initCombo collects its commands in win.title, and flushTitle later queues them as one
 * message and clears the buffer. collectEntry builds nested Vectors that encodeTree flattens into
 * text.
 */
package com.fenrotia.webserver;

import java.io.IOException;
import java.util.Vector;

/**
 * Has only static methods and no fields; all state it reads or changes lives on the CtrlWin passed
 * in and on the objects reachable from it.
 */
public final class ControlHelper 
{
	// Turns the special layout codes (100002..100005, their negatives and other negative
	// offsets) into a plain position inside the window.
	private static int resolvePosX(int left, int width, int winWidth, boolean recursive)
	{
		// A code of 100005 pins the control to the left edge, and -100005 pins its right edge to
		// the window's right edge, e.g. winWidth 800 and width 200 give left 600.
		if (left == 100005)
			left = 0;
		else if (left == -100005)
			left = winWidth - (recursive ? width : resolveSizeX(left, width, winWidth, true));
		else if (left == 100002 || left == -100002)
		{
			// When recursive, width is already a resolved size, which stops the recursion;
			// otherwise a size code such as 100002 must be resolved first. Centering with winWidth
			// 800 and width 200 gives 400 - 100 = 300.
			int w = recursive ? width : resolveSizeX(left, width, winWidth, true);
			left = winWidth / 2 - w / 2;
		}
		else if (left == 100003)
		{
			int w = recursive ? width : resolveSizeX(left, width, winWidth, true);
			// One-third point minus half the width: 800 / 3 = 266, minus 100 gives 166.
			left = winWidth / 3 - w / 2;
		}
		else if (left == -100003)
		{
			int w = recursive ? width : resolveSizeX(left, width, winWidth, true);
			// Two-thirds point: 800 * 2 / 3 = 533, minus 100 gives 433.
			left = winWidth * 2 / 3 - w / 2;
		}
		else if (left == 100004)
		{
			int w = recursive ? width : resolveSizeX(left, width, winWidth, true);
			// Quarter point: 200 - 100 = 100.
			left = winWidth / 4 - w / 2;
		}
		else if (left == -100004)
		{
			int w = recursive ? width : resolveSizeX(left, width, winWidth, true);
			left = winWidth * 4 / 4 - w / 2;
		}
		else if (left < 0)
			left = winWidth + left - (recursive ? width : resolveSizeX(left, width, winWidth, true));
		// The plain negative branch above measures from the right edge: left -10, width 200 and
		// winWidth 800 give 800 - 10 - 200 = 590, which leaves a gap of 10 on the right.
		return left;
	}
	/**
	 * Returns the reply text up to the first tab, CR or LF, or "" when the window has no session
	 * and nothing is sent.
	 */
	public static String getPrompt(CtrlWin win, String contents, String title)
	{
		String returned;
		if (win.session != null)
		{
			String request = "getPrompt\t" + contents + "\t" + title + "\t\r\n";
			String response[] = new String[1];
			RequestDispatcher.sendRequestWithTimeout(win, request, win.session, response, true, 99999, 200, true);
			returned = response[0];
			int toklen = NetTextUtil.indexOfAnyChar(returned, "\t\r\n");
			if (toklen != -1)
				returned = returned.substring(0, toklen);
		}
		else
			returned = "";
		return returned;
	}
	/**
	 * Element 0 must be the node's name as a String, and later elements are String leaves or
	 * nested Vectors. For ["File", "Open", ["Recent", "a"]] the result is
	 * "File::2::-1\tOpen\tRecent::1::-1\ta". Leaves are appended as they are, so entries from
	 * collectEntry keep their own name::0::index form.
	 */
	static String encodeTree(Vector v)
	{
		String returned = (String)v.elementAt(0);
		returned = returned + "::" + (v.size() - 1) + "::-1";
		for (int idx = 1; idx < v.size(); idx++)
		{
			Object o = v.elementAt(idx);
			if (o instanceof String)
				returned += "\t" + o;
			else //vec
				returned += "\t" + encodeTree((Vector)o);
		}
		return returned;
	}
	/**
	 * Asks for the text of every item in one getText request and writes the answers into the
	 * items' labels, by position. Returns the same Vector it was given, or null when the request
	 * does not return 0 or gives no reply.
	 */
	public static Vector fetchTexts(CtrlWin win, Vector items)
	{
		Vector returned = null;
		String request = "getText";
		for (int idx = 0; idx < items.size(); idx++)
		{
			ControlItem item = (ControlItem)items.elementAt(idx);
			request = request + "\t" + item.id;
		}
		request = request + "\t\r\n";
		String response[] = new String[1];
		// Only a zero result together with a non-null reply counts as success.
		if (RequestDispatcher.sendRequest(win, request, win.session, response, true) == 0 && response[0] != null)
		{
			String roldata = response[0];
			int toklen = NetTextUtil.indexOfAnyChar(roldata, "\r\n");
			if (toklen != -1)
				roldata = roldata.substring(0, toklen);
			if (!roldata.equals("") && roldata.equals("\t"))
			{
			}
			// The tokens line up with the ids in the request, so token i belongs to items[i].
			String data[] = NetTextUtil.splitTokens('\t', roldata, 200);
			returned = items;
			for (int idx = 0; idx < returned.size(); idx++)
			{
				// A missing token or the markers "EmPt" and "Er:getText" give an empty label. A
				// backquote is turned back into a newline, which undoes setText's encoding.
				String value = (idx < data.length && !data[idx].equals("EmPt") && 
					!data[idx].equals("Er:getText")) ? data[idx].replace('`', '\n') : "";
				ControlItem item = (ControlItem)returned.elementAt(idx);
				item.focused = false;
				item.label = value;
			}
		}
		else
			returned = null;
		return returned;
	}
	/**
	 * Queues whatever initCombo has buffered in win.title, then clears the buffer so the next
	 * initCombo starts fresh.
	 */
	private static void flushTitle(CtrlWin win)
	{
		if (win.title != null)
		{
			win.title = win.title;
			RequestDispatcher.queueMessage(win, win.title);
			win.title = null;
		}
	}
	public static void clearListBox(CtrlWin win, int controlID)
	{
		RequestDispatcher.queueMessage(win, "clearListBox\t" + controlID + "\t");
	}
	/**
	 * Changes the local model only for a type 7 control when index is below its item count. With
	 * items ["a","b"], index 1 sets label "b"; a negative index sets selectedIndex but keeps the
	 * label; index 5 changes nothing. The command is queued in every case.
	 */
	public static void setIndex(CtrlWin win, int controlID, int index)
	{
		if (win.page != null)
		{
			ControlItem item = win.page.findControl(controlID);
			if (item != null)
				if (item.type == 7)
					if (index < item.items.size())
					{
						item.selectedIndex = index;
						if (index >= 0)
							item.label = (String)item.items.elementAt(index);
					}
		}
		RequestDispatcher.queueMessage(win, "setIndex\t" + controlID + "\t" + index + "\t");
	}
	/**
	 * Without a session nothing is queued.
	 */
	public static void setSplitControl(CtrlWin win, int controlID, int offset, int percent, int maxSplit)
	{
		if (win.session != null)
		{
			RequestDispatcher.queueMessage(win, "setSplitControl\t" + controlID + "\t" + offset + "\t" + percent + "\t" + maxSplit + "\t");
		}
	}
	/**
	 * Goes ahead only when no control with id parentID is found on the page, and it reads win.page
	 * before any null check, so the page must exist. The local ControlItem gets coordinates in
	 * scaled units, while the command sends the raw left, top, width and height, layout codes
	 * included.
	 */
	public static void createControl(CtrlWin win, int controlID, int parentID, int left, int top, int width, int height, int type, String value)
	{
		if (win.page.findControl(parentID) == null)
		{
			int winWidth = 0;
			int winHeight = 0;
			GraphItem rcWin = new GraphItem(win.page.x, win.page.y, win.page.width, win.page.height);
			// Without a session, captionHeight and padding are added to the page's width and
			// height before layout codes are resolved.
			if (win.session == null) 
			{
				winWidth = win.page.captionHeight;
				winHeight = win.page.padding;
			}
			winWidth += rcWin.width;
			winHeight += rcWin.height;
			int x = resolvePosX(left, width, winWidth, false);
			int y = resolvePosY(top, height, winHeight, false);
			int w = resolveSizeX(left, width, winWidth, false);
			int h = resolveSizeY(top, height, winHeight, false);
			GraphItem newPlace = new GraphItem(x, y, w, h);
			if (win.page != null)
			{
				int wwidth = win.page.pixelWidth;
				int wheight = win.page.pixelHeight;
				// Pixel values are scaled to units with integer division: x * 4 / pixelWidth and y
				// * 8 / pixelHeight. For example, x 300 with pixelWidth 8 gives 150. A pixel size
				// of zero would throw ArithmeticException.
				newPlace.x = newPlace.x * 4 / wwidth;
				newPlace.y = newPlace.y * 8 / wheight;
				newPlace.width = newPlace.width * 4 / wwidth;
				newPlace.height = newPlace.height * 8 / wheight;
			}
			ControlItem item = new ControlItem(controlID, parentID, newPlace.x, newPlace.y, newPlace.width, newPlace.height, value, type,  1, false, win.page);
			win.page.controls.add(item);
			// The message is queued with a session.
			if (win.session != null)
				RequestDispatcher.queueMessage(win, "createControl\t" + controlID + "\t" + parentID + "\t" + left + "\t" + top + "\t" + width + "\t" + height + "\t" + type + "\t" + value + "\t");
		}
	}
	/**
	 * 100001 fills from the resolved left to the right edge, and 100002, 100003 and 100004 take a
	 * half, a third or a quarter of that room. Left 200 with winWidth 800 and code 100002 gives
	 * 300. A negative width stops that far short of the right edge from the raw left: left 100 and
	 * width -20 give 680.
	 */
	private static int resolveSizeX(int left, int width, int winWidth, boolean recursive)
	{
		int rwidth;
		if (width == 100001)
			rwidth = winWidth - (recursive ? left : resolvePosX(left, width, winWidth, true));
		else if (width == 100002)
			rwidth = (winWidth - (recursive ? left : resolvePosX(left, width, winWidth, true))) / 2;
		else if (width == 100003)
			rwidth = (winWidth - (recursive ? left : resolvePosX(left, width, winWidth, true))) / 3;
		else if (width == 100004)
			rwidth = (winWidth - (recursive ? left : resolvePosX(left, width, winWidth, true))) / 4;
		else if (width < 0)
			rwidth = width + (winWidth - left);
		else
			rwidth = width;
		return rwidth;
	}
	/**
	 * Applies the same layout codes as resolvePosX, using top, height and winHeight.
	 */
	private static int resolvePosY(int top, int height, int winHeight, boolean recursive)
	{
		if (top == 100005)
			top = 0;
		else if (top == -100005)
			top = winHeight - (recursive ? height : resolveSizeY(top, height, winHeight, true));
		else if (top == 100002 || top == -100002)
		{
			int h = recursive ? height : resolveSizeY(top, height, winHeight, true);
			top = winHeight / 2 - h / 2;
		}
		else if (top == 100003)
		{
			int h = recursive ? height : resolveSizeY(top, height, winHeight, true);
			top = winHeight / 3 - h / 2;
		}
		else if (top == -100003)
		{
			int h = recursive ? height : resolveSizeY(top, height, winHeight, true);
			top = winHeight * 2 / 3 - h / 2;
		}
		else if (top == 100004)
		{
			int h = recursive ? height : resolveSizeY(top, height, winHeight, true);
			top = winHeight / 4 - h / 2;
		}
		else if (top == -100004)
		{
			int h = recursive ? height : resolveSizeY(top, height, winHeight, true);
			top = winHeight * 4 / 4 - h / 2;
		}
		else if (top < 0)
			top = winHeight + top - (recursive ? height : resolveSizeY(top, height, winHeight, true));
		return top;
	}
	static void setLedImage(CtrlWin win, int controlID, int index, String value)
	{
		RequestDispatcher.queueMessage(win, "setLedImage\t" + controlID + "\t" + index + "\t" + value + "\t");
	}
	/**
	 * Fields are separated by tabs, and cmd and arg are inserted as given.
	 */
	static void tableOperation(CtrlWin win, int controlID, String cmd, String arg)
	{
		RequestDispatcher.queueMessage(win, "tableOperation\t" + controlID + "\t" + cmd + "\t" + arg + "\t");
	}
	/**
	 * Sends a label change for the control or window tagged by tag. Nothing is sent once the
	 * session is closing.
	 */
	public static void setText(CtrlWin win, long tag, String value, boolean encode, boolean focus, boolean resize, int objtype)
	{
		WebClient wc = win.session;
		if (wc == null || !wc.closing) 
		{
			// A newline becomes a backquote, which fetchTexts turns back, and CR and tab become
			// spaces. This keeps the value on one line and leaves the tab-separated field count
			// unchanged.
			value = value.replace('\n', '`');
			value = value.replace('\r', ' ');
			value = value.replace('\t', ' ');
			// In sheet mode, unless encode is set or objtype is 10 or 11, angle brackets are
			// replaced by square brackets.
			if (win.sheetMode && !encode && objtype != 11 && objtype != 10) 
			{
				value = value.replace('<', '[');
				value = value.replace('>', ']');
			}
			// The session's active window gets the command at once, ended with CRLF and with no
			// reply awaited. Any other window queues it.
			String message = "setText\t" + tag + "\t" + value + "\t" +
				(focus ? "1" : "0") + "\t" + (resize ? "1" : "0") + "\t";
			// a window with no session queues, which sends nothing
			if (wc == null || win != wc.activeWindow)
				RequestDispatcher.queueMessage(win, message);
			else
				RequestDispatcher.sendRequest(win, message + "\r\n", win.session, null, false);
		}
	}
	/**
	 * Builds the menu tree that encodeTree flattens. Mode bit 0x20 opens a submenu: a new Vector
	 * headed by name is added to o and remembered in win.tagB. Otherwise a name starting with '!'
	 * while a submenu is open goes into it with the '!' removed. Any other name closes the submenu
	 * and goes into o. Entries are stored as name::0::index, e.g. "!Save" at index 3 adds
	 * "Save::0::3" to the open submenu. Outside the 0x20 case, name must not be empty, or
	 * charAt(0) throws.
	 */
	static void collectEntry(CtrlWin win, Object o, long mode, int index, String name)
	{
		if (win.session != null)
			if (win.page != null)
			{
				if ((mode & 0x20L) != 0) 
				{
					Vector vec = new Vector(12, 10);
					win.tagB = vec;
					vec.add(name);
					((Vector)o).add(vec);
				}
				else 
				{
					String menuName;
					Vector vec;
					if (win.tagB != null && name.charAt(0) == '!')
					{
						menuName = name.substring(1);
						vec = (Vector)win.tagB;
					}
					else 
					{
						win.tagB = null;
						menuName = name;
						vec = (Vector)o;
					}
					// Bit 4 marks a separator: the label is replaced, and a leading '!' left after
					// stripping is kept.
					if ((mode & 4L) != 0)
					{
						if (menuName.charAt(0) == '!')
							menuName = "!separator";
						else
							menuName = "separator";
					}
					String meta = menuName + "::0" + "::" + index;
					vec.add(meta);
				}
			}
	}
	/**
	 * When the window has no page, the session is not reserved, the window has no parent and the
	 * session has no main window, the first session window with a page becomes the main window. If
	 * there is none, the text goes to writeOutput and no dialog is sent.
	 */
	public static void showMessage(CtrlWin win, String caption, String message, int type)
	{
		if (win.session != null)
		{
			if (win.page == null && !win.session.reserved)
			{
				if (win.parent == null)
				{
					WebClient wc = win.session;
					if (wc.mainWindow == null)
					{
						CtrlWin winnew = null;
						for (int idx = 0; idx < wc.windows.size(); idx++)
						{
							CtrlWin winnow = (CtrlWin)wc.windows.get(idx);
							if (winnow.session == wc && winnow.page != null)
							{
								winnew = winnow;
								break;
							}
						}
						wc.mainWindow = winnew;
						if (winnew == null)
						{
							win.session.writeOutput(message);
							return;
						}
					}
				}
			}
			boolean binary = win != null ? win.sheetMode : false;
			String request;
			// A nonzero type sends an error command and drops the caption. Type 0 sends a message
			// command with the caption.
			if (type != 0)
				request = "error\t" + WebClient.sanitize(message, binary) + "\t\r\n";
			else
				request = "message\t" + caption + "\t" + WebClient.sanitize(message, binary) + "\t\r\n";
			// The calling window becomes the session's main window before the request is sent with
			// no window argument.
			win.session.mainWindow = win;
			RequestDispatcher.sendRequestWithTimeout(null, request, win.session, null, false, 10, 30, true);
		}
	}
	/**
	 * Encodes chart calls whose numeric arguments arrive as one-element arrays inside data. Names
	 * not in the list below send only "callFunction\tname\t".
	 */
	static void callFunction(CtrlWin win, String name, Object data[])
	{
		WebClient wc = win.session;
		if (wc == null || !wc.closing) 
		{
			String request = "callFunction\t" + name + "\t";
			int arrayid = 0;
			if (name.equals("spdmUpdate") || name.equals("lineUpdate") || name.equals("piesUpdate") || name.equals("barsUpdate") ||
				name.equals("spdmOpen") || name.equals("lineOpen") || name.equals("piesOpen") || name.equals("barsOpen") ||
				name.equals("lineAdd") || name.equals("barsAdd") || name.equals("piesAdd") || name.equals("spdmClose") || 
				name.equals("lineClose") || name.equals("piesClose") || name.equals("barsClose") ||
				name.equals("lineDelete") || name.equals("piesDelete") || name.equals("barsDelete") ||
				name.equals("grpOperation"))
			{
				if (name.equals("spdmUpdate") || name.equals("lineUpdate") || name.equals("piesUpdate") || name.equals("barsUpdate") ||
					name.equals("grpOperation"))
				{
					// data[0][0] holds a count with an offset that picks the value type: above
					// 1000 means doubles (arrayid 2), above 100 means the second long form
					// (arrayid 1). For example, 1005 gives arrayid 2 and count 5.
					long dlen[] = (long[])data[0];
					if (dlen[0] > 100)
					{
						if (dlen[0] > 1000)
						{
							arrayid = 2;
							// The offset is removed in the caller's array itself, so data[0][0]
							// holds the plain count afterwards and the loop below reads that
							// count.
							dlen[0] -= 1000;
						}
						else 
						{
							arrayid = 1;
							dlen[0] -= 100;
						}
					}
					request += dlen[0] + "\t";
					dlen = (long[])data[1];
					request += dlen[0] + "\t";
				}
				else
				{
					long dlen[] = (long[])data[0];
					request += dlen[0] + "\t";
				}
				if (name.equals("lineAdd") || name.equals("barsAdd") || name.equals("piesAdd")) 
				{
					// The series array holds its name at 0, the series id at 11 and the panel id
					// at 13, and they are sent in the order name, panel id, series id.
					Object seriesdata[] = (Object[])data[1];
					String seriesName = ((StringBuffer)seriesdata[0]).toString();
					long panelID[] = (long[])seriesdata[13];
					long seriesID[] = (long[])seriesdata[11];
					String stmp = seriesName + "\t" + panelID[0] + "\t" + seriesID[0] + "\t";
					request = request + stmp;
				}
				else if (name.equals("spdmOpen") || name.equals("lineOpen") || name.equals("piesOpen") || name.equals("barsOpen")) 
				{
					Object startdata[] = (Object[])data[1];
					String panelName = ((StringBuffer)startdata[0]).toString();
					String userName = ((StringBuffer)startdata[1]).toString();
					String startndata = ((StringBuffer)startdata[2]).toString();
					// spdmOpen always sends "some1" and user id 0. The line, bars and pies
					// variants read slot 6, and read slot 13 only when the array has at least 14
					// entries.
					String utid = "some1";
					long userID = 0;
					if (name.equals("lineOpen") || name.equals("barsOpen") || name.equals("piesOpen"))
					{
						utid = ((StringBuffer)startdata[6]).toString();
						if (startdata.length >= 14)
						{
							long userIDa[] = (long[])startdata[13];
							userID = userIDa[0];
						}
					}
					
					long panelType[] = (long[])startdata[9];
					
					String stmp = null;
					final int panDig = 100;
					final int panFixed = 1000;
					long panelTypeV;
					// panelType picks how slots 3 to 5, 7 and 8 are read. Below 100 they are longs
					// sent as they are. From 100 to 999 they are longs and 100 is subtracted from
					// the type. From 1000 up they are doubles and 1000 is subtracted, e.g. 1003
					// gives type 3.
					if (panelType[0] < panDig)
					{
						panelTypeV = panelType[0];
						long upper = ((long[])startdata[3])[0];
						long lower = ((long[])startdata[4])[0];
						long limit = ((long[])startdata[5])[0];
						long iupper1 = 0, iupper2 = 0;
						if (name.equals("lineOpen") || name.equals("barsOpen") || name.equals("piesOpen"))
						{
							iupper1 = ((long[])startdata[7])[0];
							iupper2 = ((long[])startdata[8])[0];
						}
						stmp = upper + "\t" + lower + "\t" + limit +"\t" + utid + "\t" + 
							iupper1 + "\t" + iupper2;
					}
					else if (panelType[0] < panFixed)
					{
						panelTypeV = panelType[0] - panDig;
						String supper = "" + ((long[])startdata[3])[0];
						String slower = "" + ((long[])startdata[4])[0];
						String supper2 = "" + ((long[])startdata[5])[0];
						String siupper1 = "0";
						String siupper2 = "0";
						if (name.equals("lineOpen") || name.equals("barsOpen") || name.equals("piesOpen"))
						{
							siupper1 = "" + ((long[])startdata[7])[0];
							siupper2 = "" + ((long[])startdata[8])[0];
						}
						stmp = supper + "\t" + slower + "\t" + supper2 +"\t" + utid + "\t" + 
							siupper1 + "\t" + siupper2;
					}
					else 
					{
						panelTypeV = panelType[0] - panFixed;
						double rupper = ((double[])startdata[3])[0];
						double rlower = ((double[])startdata[4])[0];
						double rlimit = ((double[])startdata[5])[0];
						double riupper1 = 0, riupper2 = 0;
						if (name.equals("lineOpen") || name.equals("barsOpen") || name.equals("piesOpen"))
						{
							riupper1 = ((double[])startdata[7])[0];
							riupper2 = ((double[])startdata[8])[0];
						}
						stmp = rupper + "\t" + rlower + "\t" + rlimit + "\t" + utid + "\t" +
							riupper1 + "\t" + riupper2;
					}
					long type[] = (long[])startdata[10];
					long splsize[] = (long[])startdata[11];
					long maxpos[] = (long[])startdata[12];
					String stmp2 = panelName + "\t" + userName + "\t" + startndata + "\t" 
					+ stmp + "\t" + panelTypeV + "\t" + type[0] + "\t" + splsize[0] + "\t" + maxpos[0] + "\t" + userID + "\t";
					request = request + stmp2;
				}
				else if (name.equals("spdmUpdate") || name.equals("lineUpdate") || name.equals("piesUpdate") ||
					name.equals("barsUpdate"))
					for (int idx1 = 0; idx1 < 2; idx1++)
					{
						// data[2] and data[3] each send count values, read as long[] for arrayid 0
						// or 1 and as double[] for arrayid 2.
						Object array[] = (Object[])data[idx1 + 2];
						long dlen[] = (long[])data[0];
						for (int idx2 = 0; idx2 < dlen[0]; idx2++)
						{
							String value;
							if (arrayid == 0)
							{
								long ltmp = ((long[])array[idx2])[0];
								value = ltmp + "\t";
							}
							else if (arrayid == 1)
							{
								long ltmp = ((long[])array[idx2])[0];
								value = ltmp + "\t";
							}
							else
							{
								double rtmp = ((double[])array[idx2])[0];
								value = rtmp + "\t";
							}
							request += value;
						}
					}
			}
			RequestDispatcher.queueMessage(win, request);
		}
	}
	public static void freezeResizing(CtrlWin win, boolean value)
	{
		WebClient wc = win.session;
		if (wc == null || !wc.closing) 
		{
			String request = "freezeResizing\t" + (value ? 1 : 0) + "\t";
			RequestDispatcher.queueMessage(win, request);
		}
	}
	/**
	 * Builds a showMult command listing state, the id count, type and then each id. Id 0 is sent
	 * as 0 and always forces the send. For a real control, a state up to 3 is stored as its align,
	 * and the command is sent only if that changed; a higher state always sends.
	 */
	public static boolean showMult(CtrlWin win, int state, Vector ids, int type)
	{
		boolean returned = true;
		WebClient wc = win.session;
		if (wc == null || !wc.closing) 
		{
			int paratop[] = new int[ids.size()];
			boolean dosetup = false;
			for (int idx = 0; idx < ids.size(); idx++)
			{
				Integer id = (Integer)ids.elementAt(idx);
				if (id.intValue() == 0)
				{
					paratop[idx] = 0;
					dosetup = true;
				}
				else
				{
					ControlItem item = win.page.findControl(id.intValue());
					if (item == null) 
					{
						// An unknown id ends the call with runtimeError's result and queues
						// nothing, but align changes already made for earlier ids stay.
						returned = win.runtimeError("no control " + id.intValue());
						return returned;
					}
					paratop[idx] = item.id;
					if (state <= 3)
					{
						if (item.align != state)
						{
							item.align = (byte)state;
							dosetup = true;
						}
					}
					else
						dosetup = true;
				}
			}
			if (dosetup)
			{
				String request = "showMult\t" + state + "\t" + ids.size() + "\t" + type + "\t";
				for (int idx = 0; idx < ids.size(); idx++)
					request += paratop[idx] + "\t";
				RequestDispatcher.queueMessage(win, request);
			}
		}
		return returned;
	}
	/**
	 * Returns true when there is no page, or when a type 7 control was updated. It returns false
	 * for a missing control or any other type.
	 */
	public static boolean setListItems(CtrlWin win, int controlID, Vector items, boolean clearBefore)
	{
		boolean returned = false;
		if (win.page == null)
			returned = true;
		else
		{
			ControlItem item = win.page.findControl(controlID);
			if (item != null)
				if (item.type == 7)
				{
					// With more than one entry, the given Vector object itself becomes the
					// control's list. With one entry, that entry is appended to the existing list.
					// An empty Vector throws at elementAt(0).
					if (items.size() > 1)
						item.items = items;
					else
						item.items.add((String)items.elementAt(0));
					if (win.session != null)
						initCombo(win, controlID, items, clearBefore);
					returned = true; 
				}
		}
		return returned;
	}
	/**
	 * Writes the four integers from the reply into init[0], height[0], width[0] and depth[0].
	 * Returns false, leaving them untouched, on a null reply, the "Er:getSlotPos" marker or a scan
	 * error.
	 */
	static boolean getSlotPos(CtrlWin win, int controlID, int init[], int height[], int width[], int depth[], boolean getSize)
	{
		boolean returned = false;
		String request = "getSlotPos" + "\t" + controlID + "\t" +
			(getSize ? 1 : 0) + "\t\r\n";
		String response[] = new String[1];
		RequestDispatcher.sendRequestWithTimeout(win, request, win.session, response, true, 10, 100, false);
		String roldata = response[0];
		if (roldata != null && !roldata.equals("Er:getSlotPos"))
		{
			Vector out = new Vector();
			try
			{
				Printf.scan(roldata, "%d %d %d %d", out);
			}
			catch (IOException ex)
			{
				return returned;
			}
			init[0] = (Integer)out.elementAt(0);
			height[0] = (Integer)out.elementAt(1);
			width[0] = (Integer)out.elementAt(2);
			depth[0] = (Integer)out.elementAt(3);
			returned = true;
		}
		return returned;
	}
	/**
	 * controlID 0 means the window caption, which is set only when text is not null and panelId is
	 * 0. Any other id updates that control's label or tooltip.
	 */
	public static boolean setControlText(CtrlWin win, long controlID, String text, boolean enabled, boolean insert, boolean accept)
	{
		boolean returned;
		if (win.page == null && win.sheetHost == null)
			returned = true;
		else if (controlID == 0)
		{
			returned = true;
			if (text != null && win.panelId == 0)
			{
				if (win.page != null)
				{
					// An unchanged title returns early, so the caption is not sent again.
					if (win.page.title != null && win.page.title.equals(text))
						return returned;
					win.page.title = text;
				}
				if (win.session != null)
				{
					// A sheet host with windows redirects the caption to its first window,
					// prefixed with "SHEET:". The icon comes from sheetName or, failing that, a
					// fixed image when a sheet is set.
					if (win.sheetHost != null && win.sheetHost.windows.size() > 0)
					{
						text = "SHEET:" + text;
						win = (CtrlWin)win.sheetHost.windows.elementAt(0);
					}
					String slogo = "";
					if (win.sheetName != null)
						slogo = win.sheetName;
					else if (win.sheet != null)
						slogo = "@sys/compnode.gif";
					RequestDispatcher.queueMessage(win, "setCaption\t" + text + "\t" + slogo + "\t");
				}
			}
		}
		else
		{
			ControlItem item = win.page.findControl(controlID);
			if (item == null)
				returned = false;
			else
			{
				returned = true;
				int type = 0;
				// The "TOOLTIP:" prefix, 8 characters long, is stripped and stored as the
				// description. The text sent still carries the prefix, and type stays 0.
				if (text.startsWith("TOOLTIP:"))
				{
					String desc = text.substring(8);
					if (desc.equals(item.description))
						return returned;
					item.description = desc;
				}
				else
				{
					// Equal text is skipped except for types 5, 7, 10 and 11, which are always
					// resent. Type 11 with insert appends the text and a newline to the label.
					if ((item.label != null && item.label.equals(text)) && 
						item.type != 5 && item.type != 10 && item.type != 11 && item.type != 7)
						return returned;
					item.focused = false;
					if (item.type == 11 && insert)
						item.label = item.label + text + "\n";
					else
						item.label = text;
					type = item.type;
				}
				if (win.session != null)
				{
					// enabled, insert and accept are passed into setText's encode, focus and
					// resize positions.
					ControlHelper.setText(win, controlID, text, enabled, insert, accept, type);
				}
			}
		}
		return returned;
	}
	/**
	 * Returns true only for a reply of "OK" in any case. Without a session it returns false and
	 * sends nothing.
	 */
	public static boolean confirm(CtrlWin win, String message)
	{
		boolean returned = false;
		if (win.session != null)
		{
			boolean binary = win != null ? win.sheetMode : false;
			String request = "confirmM\t" + WebClient.sanitize(message, binary) + "\t\r\n";
			String response[] = new String[1];
			RequestDispatcher.sendRequestWithTimeout(win, request, win.session, response, true, 300, 30, true);
			String sdata = response[0];
			int toklen = NetTextUtil.indexOfAnyChar(sdata, "\t\r\n");
			if (toklen != -1) 
				sdata = sdata.substring(0, toklen);
			if (sdata.equalsIgnoreCase("OK"))
				returned = true;
		}
		return returned;
	}
	/**
	 * colors needs at least seven entries. Entries 0 to 2 are each split into bytes 3, 2 and 1 of
	 * intToBytes' array, in that order, and entries 3 to 6 are sent as they are. That makes 14
	 * values for the 14 %d fields, followed by every control id.
	 */
	public static boolean setColorMult(CtrlWin win, Vector controlIDs, int colors[])
	{
		boolean returned = true;
		WebClient wc = win.session;
		if (wc == null || !wc.closing) 
		{
			Vector values = new Vector(20);
			values.add(new Integer(controlIDs.size()));
			byte farray[] = NetTextUtil.intToBytes(colors[0]);
			values.add(new Integer(farray[3] & 0xff));
			values.add(new Integer(farray[2] & 0xff));
			values.add(new Integer(farray[1] & 0xff));
			farray = NetTextUtil.intToBytes(colors[1]);
			values.add(new Integer(farray[3] & 0xff));
			values.add(new Integer(farray[2] & 0xff));
			values.add(new Integer(farray[1] & 0xff));
			farray = NetTextUtil.intToBytes(colors[2]);
			values.add(new Integer(farray[3] & 0xff));
			values.add(new Integer(farray[2] & 0xff));
			values.add(new Integer(farray[1] & 0xff));
			values.add(new Integer(colors[3]));
			values.add(new Integer(colors[4]));
			values.add(new Integer(colors[5]));
			values.add(new Integer(colors[6]));
			String request = "";
			try
			{
				request = Printf.format("colorMult\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t", values);
			}
			catch (IOException ex)
			{
			}
			for (int idx = 0; idx < controlIDs.size(); idx++)
				request = request + controlIDs.elementAt(idx) + "\t";
			RequestDispatcher.queueMessage(win, request);
		}
		return returned;
	}
	/**
	 * Applies the same size codes as resolveSizeX, using top, height and winHeight.
	 */
	private static int resolveSizeY(int top, int height, int winHeight, boolean recursive)
	{
		int rheight;
		if (height == 100001)
			rheight = winHeight - (recursive ? top : resolvePosY(top, height, winHeight, true));
		else if (height == 100002)
			rheight = (winHeight - (recursive ? top : resolvePosY(top, height, winHeight, true))) / 2;
		else if (height == 100003)
			rheight = (winHeight - (recursive ? top : resolvePosY(top, height, winHeight, true))) / 3;
		else if (height == 100004)
			rheight = (winHeight - (recursive ? top : resolvePosX(top, height, winHeight, true))) / 4;
		else if (height < 0)
			rheight = height + (winHeight - top);
		else
			rheight = height;
		return rheight;
	}
	public static void invalidate(CtrlWin win, int controlID)
	{
		RequestDispatcher.queueMessage(win, "invalidate\t" + controlID + "\t");
	}
	public static void selectLine(CtrlWin win, int controlID, int lineNumber)
	{
		// The fixed 1 is always sent before the line number.
		RequestDispatcher.queueMessage(win, "selectLineMLB\t" + controlID + "\t" + 1 + "\t" + lineNumber + "\t");
	}
	/**
	 * Does not queue anything itself. The command is appended to the win.title buffer and goes out
	 * only when clearBefore is set or flushTitle runs later, so several calls without clearBefore
	 * are sent as one joined message.
	 */
	public static void initCombo(CtrlWin win, int controlID, Vector items, boolean clearBefore)
	{
		String request = "initCombo\t" + controlID + "\t" + items.size() + "\t";
		for (int idx = 0; idx < items.size(); idx++)
		{
			String value = (String)items.elementAt(idx);
			request += value + "\t";
		}
		if (win.title == null)
			win.title = "";
		win.title = win.title + request;
		if (clearBefore)
			flushTitle(win);
	}
}
