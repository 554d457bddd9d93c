/*
 * Routes incoming web requests for one client session and builds that session's HTTP response text
 * in a single string buffer. routeRequest sorts a request path into code 0, 1 or 2 and writes any
 * chosen action and target into caller-supplied one-element arrays. handleCommand parses
 * colon-separated "KEY=value" command strings, dispatches clicks, window closes and keep-alive
 * reports, and appends an "OK" or "BAD" line to a handler that it creates when needed. The
 * instance methods append HTML through appendOutput, which enforces a size cap, and readChunk
 * later hands the buffer out in pieces. Static helpers check file access, decode URLs and run PHP
 * pages through php-cgi. Each constructor call raises ServerConfig.requestCount, and release or
 * finalize lowers it again exactly once.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Vector;

public final class WebRequestHandler
{

    /**
     * Client whose fields this handler reads and updates while it builds output; it is fixed at
     * construction.
     */
    WebClient session;
    /**
     * Whole response built so far, headers first and then body; bufferLength mirrors its length in
     * characters.
     */
    String    buffer;
    int       bufferLength;
    /**
     * Index of the next character readChunk hands out; truncateOutput resets it to 0.
     */
    int       readOffset;
    /**
     * Length of the first string appended to an empty buffer, which is treated as the header part;
     * readChunk measures the body from here and truncateOutput cuts back to it.
     */
    int       bodyStart;
    /**
     * Window opened by launchWindow or rendered by writeWindowHtml; release clears it.
     */
    CtrlWin   window;
    boolean   windowOpened;
    String    userName;
    boolean   keepAlive;
    boolean   pending;
    /**
     * When set, writeAccessPage launches this page spec instead of the agent's SYSCUSTOMWEB
     * attribute or the default first page.
     */
    String    customPage;

    /**
     * Makes release idempotent, so requestCount drops once per handler even when both release and
     * finalize run.
     */
    private boolean closed;
    static final String[] EMPTY_ARGS    = new String[0];
    /**
     * Drawn once when the class loads, from ServerConfig.randomUpTo(10000).
     */
    static int            sessionSeed   = (int)ServerConfig.randomUpTo(10000);
    static int            clientCount   = 0;
    /**
     * Shared across all handlers: overwritten by every constructor call and every release call, so
     * it holds whichever handler was touched last.
     */
    static WebRequestHandler current       = null;
    byte                  state         = 0;
    /**
     * Counter that renderPhp increments and returns as the page text while
     * ServerConfig.initialized is set.
     */
    static int            pageCounter   = 1;
    /**
     * Rotates through 1 to 39 to name the prepend files a1.php to a39.php, so the same 39 file
     * names are reused in turn.
     */
    static int            phpFileIndex  = 0;

    /**
     * Registers one more open request in ServerConfig.requestCount; callers must later call
     * release, or leave it to finalize, to balance the count.
     */
    WebRequestHandler(
    WebClient caller)
    {
        closed = false;
        ServerConfig.requestCount++;
        current = this;
        session = caller;
        buffer = "";
        bufferLength = 0;
        readOffset = 0;
        bodyStart = 0;
        window = null;
        windowOpened = false;
        userName = null;
        keepAlive = true;
        pending = false;
        customPage = null;
    }

    /**
     * Classifies paths[0] and returns 0, 1 or 2. Navigation pages reset holder.status and return
     * 2. Logout returns 1, and clicks return 1 for reserved clients and 2 otherwise. A 0 leaves
     * the request to the caller, possibly with paths[0] rewritten into a script call. Chosen
     * actions go into actionRoutes[0] and map targets into targetPaths[0]; only index 0 of each
     * array is read or written.
     */
    static int routeRequest(String[] paths, String[] targetPaths, String[] actionRoutes, WebClient holder)
    {
        String path = paths[0];
        int result;
        // The search starts at index 1, past the leading slash. A client without agentEntry that
        // asks for a ".scr?" script is answered with 2 and gets no further routing.
        if(holder.agentEntry == null && path.indexOf(".scr?", 1) != -1)
        {
            holder.status = 0;
            result = 2;
        } else
        if(path.indexOf(".gif") == -1 && path.indexOf(".class") == -1 && path.indexOf(".htm") == -1 && path.indexOf(".avi") == -1 && path.indexOf(".wav") == -1)
        {
            // Drops the first character, which is taken to be the leading '/'.
            String page = path.substring(1);
            if(page.equals("MYREFRESH") || page.equals("autorefresh"))
            {
                holder.status = 0;
                result = 2;
            } else
            if(ServerConfig.initialized && page.indexOf("watchvideo.mp4") != -1)
            {
                holder.status = 0;
                actionRoutes[0] = "watchvideo";
                result = 2;
            } else
            if(ServerConfig.initialized && page.indexOf("stopvideo") != -1)
            {
                holder.status = 0;
                actionRoutes[0] = "stopvideo";
                result = 2;
            } else
            if(page.equals("DEVLIST_PAGE"))
            {
                // Leaving custom-page mode (loginMode 5) removes the SYSCUSTOMWEB attribute, so
                // writeAccessPage stops launching the custom page; each page branch below repeats
                // this step.
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                // Device list maps to loginMode 1 when ServerConfig.logLevel is 0 and to mode 0
                // otherwise.
                holder.loginMode = ServerConfig.logLevel == 0 ? 1 : 0;
                holder.status = 0;
                result = 2;
            } else
            if(page.equals("MAPLIST_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 3;
                holder.status = 0;
                result = 2;
            } else
            if(page.equals("FILES_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 6;
                holder.status = 0;
                result = 2;
            } else
            if(page.equals("MAPVIEW_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 2;
                holder.status = 0;
                actionRoutes[0] = "SUBMAP";
                targetPaths[0] = "main";
                result = 2;
            } else
            if(page.equals("HELP_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 4;
                holder.status = 0;
                result = 2;
            } else
            if(page.startsWith("ALARM_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 0;
                holder.status = 0;
                // Any previous user is dropped first, so an "ALARM_PAGE" with no colon leaves
                // sessionUser null.
                if(holder.sessionUser != null)
                    holder.sessionUser = null;
                // Decoding "%3A" lets both "ALARM_PAGE:bob" and "ALARM_PAGE%3Abob" set sessionUser
                // to "bob", the text after the first colon.
                String decoded = NetTextUtil.replaceAllMaybeIgnoreCase(page, "%3A", ":", false);
                int colon = decoded.indexOf(':');
                if(colon != -1)
                    holder.sessionUser = decoded.substring(colon + 1);
                result = 2;
            } else
            if(page.startsWith("FILES_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 6;
                holder.status = 0;
                // The folder is cleared first, so a path without a colon leaves it empty.
                holder.inputBuffer.setStringAs("", (short)4);
                // "%40" is decoded before "%3A", and afterwards each '@' in the folder part stands
                // for a path separator; on a '/' system "data@logs" becomes "data/logs".
                String decoded = NetTextUtil.replaceAllMaybeIgnoreCase(page, "%40", "@", false);
                decoded = NetTextUtil.replaceAllMaybeIgnoreCase(decoded, "%3A", ":", false);
                int colon = decoded.indexOf(':');
                if(colon != -1)
                {
                    String folder = decoded.substring(colon + 12);
                    folder = folder.replace('@', File.separatorChar);
                    holder.inputBuffer.setStringAs(folder, (short)4);
                }
                result = 2;
            } else
            if(page.startsWith("LOG_OUT"))
            {
                // LOG_OUT is dispatched and recorded only while the client has an open state, but
                // the result is 1 in either case.
                if(holder.openState != 0)
                {
                    Action.dispatchAction("-", "-", "-", "-", holder, "LOG_OUT", 0, holder.mprNumber, 0, 0, 0, 0, 0, 0, null);
                    holder.openState = 0;
                    actionRoutes[0] = "LOG_OUT";
                }
                result = 1;
            } else
            if(page.equals("OPEN_PREV"))
            {
                // With a current route, the target is "main" and the method returns at once with
                // no dispatch. Without one, the target stays "Upper" and a CLICK is dispatched
                // with both coordinates set to 0x7fff (32767).
                if(holder.openState != 0)
                {
                    actionRoutes[0] = "SUBMAP";
                    targetPaths[0] = "Upper";
                    if(holder.route != null)
                    {
                        targetPaths[0] = "main";
                        if(!holder.reserved)
                            result = 2;
                        else
                            result = 1;
                        return result;
                    }
                    holder.pendingIndex = 0x7fff;
                    holder.selectedRow = 0x7fff;
                    Action.dispatchAction("-", "-", "-", "-", holder, "CLICK", 0, 0, 0, 0, 0, 0, 0, 0, null);
                }
                if(!holder.reserved)
                    result = 2;
                else
                    result = 1;
            } else
            if(page.startsWith("MAPIMAGECLICK?"))
            {
                // Clicks are processed only while the client has an open state; otherwise only the
                // reserved check below decides the result.
                if(holder.openState != 0)
                {
                    Vector coords = new Vector();
                    try
                    {
                        // Offset 15 skips "/MAPIMAGECLICK?" in the raw path, so
                        // "/MAPIMAGECLICK?120,45" gives pendingIndex 120 and selectedRow 45.
                        Printf.scan(path.substring(15), "%d,%d", coords);
                    }
                    catch(IOException ioexception) { }
                    holder.pendingIndex = ((Integer)coords.elementAt(0)).intValue();
                    holder.selectedRow = ((Integer)coords.elementAt(1)).intValue();
                    Point2 point = new Point2(holder.pendingIndex, holder.selectedRow);
                    // While the route is not loaded, the click is hit-tested against SUBMAP
                    // listener areas. Point2 carries x in width and y in height here.
                    if(!holder.route.loaded)
                    {
                        for(int i = 0; i < holder.route.listeners.size(); i++)
                        {
                            NamedValue link = (NamedValue)holder.route.listeners.elementAt(i);
                            if(link.value.equals("SUBMAP"))
                            {
                                GraphItem area = link.handler;
                                // Bounds are inclusive on both ends: an area at x 10 with width 20
                                // accepts x from 10 to 30. The first matching listener wins and
                                // its name becomes the target.
                                if(point.width >= area.x && point.width <= area.x + area.width && point.height >= area.y && point.height <= area.y + area.height)
                                {
                                    actionRoutes[0] = "SUBMAP";
                                    targetPaths[0] = link.name;
                                    if(!holder.reserved)
                                        result = 2;
                                    else
                                        result = 1;
                                    return result;
                                }
                            }
                        }

                    }
                    // When no sub-map area matched, the click goes to the action layer using the
                    // coordinates already stored on holder.
                    Action.dispatchAction("-", "-", "-", "-", holder, "CLICK", 0, 0, 0, 0, 0, 0, 0, 0, null);
                }
                if(!holder.reserved)
                    result = 2;
                else
                    result = 1;
            } else
            if(page.startsWith("script?") || page.equals("MY_HOME"))
            {
                // "MY_HOME" sets a 99999-second refresh and the default first page.
                // "script?30?@sys/x.scr??text/html" parses 30 from index 7, just after "script?",
                // stores it as timeoutSeconds, and URL-decodes the rest after the number as the
                // page spec.
                if(holder.agentEntry != null)
                {
                    String customPage;
                    if(page.equals("MY_HOME"))
                    {
                        holder.timeoutSeconds = 99999;
                        customPage = "@sys/firstpage.scr??text/html";
                    } else
                    {
                        int end[] = new int[1];
                        holder.timeoutSeconds = (int)NetTextUtil.parseNumber(page, end, 7);
                        customPage = urlDecode(page.substring(end[0] + 1));
                    }
                    // Storing the page and setting loginMode 5 makes writePageHeader use
                    // timeoutSeconds as the refresh and makes writeAccessPage launch this page.
                    holder.agentEntry.setAttribute("SYSCUSTOMWEB", customPage, false, false);
                    holder.loginMode = 5;
                }
                holder.status = 0;
                result = 2;
            } else
            if(page.indexOf("?callscript") != -1)
            {
                if(holder.agentEntry != null)
                {
                    // "%2C" is turned into a comma before URL decoding, and the path is split on
                    // '?' into at most 100 fields: script, dialog, action, and then arguments.
                    String fields[] = NetTextUtil.splitTokens('?', urlDecode(NetTextUtil.replaceAll(page, "%2C", ",")), 100);
                    if(fields.length >= 4)
                    {
                        holder.reference = fields[2];
                        boolean link = fields[2].indexOf("_LINK") != -1;
                        if(link)
                        {
                            // For "_LINK" actions, the last field may end in ":n", where n indexes
                            // route.observers. "arg:3" selects observer 3 and trims the field to
                            // "arg".
                            int colon = fields[fields.length - 1].indexOf(':');
                            if(colon != -1 && holder.route != null)
                            {
                                int ledIndex = (int)NetTextUtil.parseNumber(fields[fields.length - 1], null, colon + 1);
                                fields[fields.length - 1] = fields[fields.length - 1].substring(0, colon);
                                if(ledIndex < holder.route.observers.size())
                                {
                                    LedPlaceholder placeholder = (LedPlaceholder)holder.route.observers.elementAt(ledIndex);
                                    holder.route.ledPlaceholder = placeholder;
                                    // MOVE_LINK while DeviceMap.mapCounter is 0 marks the route as
                                    // loaded and modified.
                                    if(fields[2].equals("MOVE_LINK") && DeviceMap.mapCounter == 0)
                                    {
                                        holder.route.loaded = true;
                                        holder.route.modified = true;
                                    }
                                }
                            }
                        }
                        // For other actions with an empty or "-" fifth field, a ":value" suffix on
                        // the last field moves into fields[4]. Without a suffix, the dialog field
                        // takes the route's current name.
                        if(!link && fields.length >= 5 && (fields[4].equals("-") || fields[4].equals("")))
                        {
                            int colon = fields[fields.length - 1].indexOf(':');
                            if(colon != -1)
                            {
                                fields[4] = fields[fields.length - 1].substring(colon + 1);
                                fields[fields.length - 1] = fields[fields.length - 1].substring(0, colon);
                            } else
                            if(holder.route != null && holder.route.namedValue != null)
                                fields[1] = holder.route.namedValue.name;
                            if(fields[2].equals("MOVE_DEVICE") && DeviceMap.mapCounter == 0 && holder.route != null)
                                holder.route.loaded = true;
                        }
                        // Non-reserved clients, short requests and "websetdevice" scripts are
                        // rewritten into "/script?dialog?action?arg?text/html" and returned as 0
                        // for the caller to serve. Other requests open the window directly and
                        // return 1.
                        if(!holder.reserved || fields.length < 5 || fields[0].indexOf("websetdevice") != -1)
                        {
                            String dialog = fields[1];
                            // An empty or "-" dialog falls back to "@sys/empty.dlg".
                            if(dialog.equals("-") || dialog.equals(""))
                                dialog = "@sys/empty.dlg";
                            paths[0] = "/" + fields[0] + "?" + dialog + "?" + fields[2] + "?" + fields[3] + "?text/html";
                            result = 0;
                        } else
                        {
                            Action.openWindow(fields[0], fields[1], holder, null, fields);
                            result = 1;
                        }
                    } else
                    {
                        // Fewer than four fields leaves paths[0] unchanged and lets the caller
                        // serve it as a plain request.
                        result = 0;
                    }
                }
                else
                {
                    holder.status = 0;
                    result = 2;
                }
            } else
            {
                result = 0;
            }
        } else
        {
            result = 0;
        }
        return result;
    }

    /**
     * Scans this client's windows in order and skips CtrlWin.lastClosed. It returns the first
     * sheet, or failing that the first sheetHost, whose startTime equals i and whose owning window
     * belongs to webclient; it returns null when none match. The sheet is tested before the
     * sheetHost of the same window.
     */
    static TabSet findSessionWindow(int i, WebClient webclient)
    {
        int j = 0;
        do
        {
            if(j >= webclient.windows.size())
                break;
            CtrlWin ctrlwin = (CtrlWin)webclient.windows.get(j);
            if(ctrlwin != CtrlWin.lastClosed)
            {
                if(ctrlwin.sheet != null && ctrlwin.session != null && ctrlwin.session == webclient && ctrlwin.sheet.startTime == i)
                    return ctrlwin.sheet;
                if(ctrlwin.sheetHost != null && ctrlwin.session != null && ctrlwin.session == webclient && ctrlwin.sheetHost.startTime == i)
                    return ctrlwin.sheetHost;
            }
            j++;
        } while(true);
        return null;
    }

    /**
     * Query-string lookup: returns the text after "name=" up to the next '&' or the end of the
     * text, or null when the key is absent. For "a=1&b=2" and name "a" it returns "1" and sets
     * end[0] to 4, the start of the next pair, so a caller can keep scanning from there.
     */
    static String extractParam(String text, String name, int from, int end[])
    {
        String value = null;
        String key = name + "=";
        int start = text.indexOf(key, from);
        if(start != -1)
        {
            start += key.length();
            int amp = text.indexOf('&', start);
            if(amp != -1)
                value = text.substring(start, amp);
            else
                value = text.substring(start);
            if(end != null)
            {
                if(amp != -1)
                    end[0] = amp + 1;
                else
                    end[0] = text.length();
            }
        } else
        {
            value = null;
        }
        return value;
    }

    /**
     * Parses a command made of colon-terminated "KEY=value" fields and returns false when there is
     * no "COM=" field or the command is not recognised. Each recognised command appends one "OK"
     * or "BAD" line to handlers[0], and creates that handler for holder when it is null. It stamps
     * holder.lastRequestTime in whole seconds before anything else.
     */
    static boolean handleCommand(String s, WebClient holder, WebRequestHandler[] handlers, CtrlWin ctrlwin)
    {
        holder.lastRequestTime = System.currentTimeMillis() / 1000L;
        String[] field = new String[1];
        // CLONE3D messages are forwarded to linked clients. For
        // "/COM=CLONE3D:\tbutton\t7:PRT=12:", when 12 is neither mprNumber nor mainWindowId, the
        // forwarded text is "CHILDWND:12:CLONE3D:\tbutton\t7\t\r\n"; for the main window the
        // "CHILDWND:12:" prefix is left out.
        int cloneIndex = s.indexOf("/COM=CLONE3D:");
        boolean handled;
        if(cloneIndex != -1)
        {
            if(handlers[0] == null)
                handlers[0] = new WebRequestHandler(holder);
            handlers[0].appendOutput("OK\t\r\n");
            int portIndex = s.indexOf(":PRT=");
            int portEnd = s.indexOf(':', portIndex + 1);
            int port = Integer.parseInt(s.substring(portIndex + 5, portEnd));
            String prefix;
            if(port != holder.mprNumber && port != holder.mainWindowId)
                prefix = "CHILDWND:" + s.substring(portIndex + 5, portEnd + 1);
            else
                prefix = "";
            String message = prefix + s.substring(cloneIndex + 5, portIndex) + "\t\r\n";
            if(holder.linkedClients != null)
            {
                for(int k = 0; k < holder.linkedClients.size(); k++)
                {
                    WebClient clone = (WebClient)holder.linkedClients.elementAt(k);
                    // Each clone gets its own thread, so a slow clone does not hold up this reply
                    // or the other clones.
                    new Thread(new CloneForwarder(clone, message)).start();
                }
            }
            handled = true;
        } else
        if(!extractField(s, field, "COM="))
        {
            handled = false;
        } else
        {
            String command = field[0];
            // Missing text fields default to a single space, and missing coordinate and size
            // fields default to "-1", so their parsed values become -1.
            String dsc = !extractField(s, field, "DSC=") ? " " : field[0];
            String dev = !extractField(s, field, "DEV=") ? " " : field[0];
            String typ = !extractField(s, field, "TYP=") ? " " : field[0];
            String dlg = !extractField(s, field, "DLG=") ? " " : field[0];
            String prt = !extractField(s, field, "PRT=") ? " " : field[0];
            String mpr = !extractField(s, field, "MPR=") ? " " : field[0];
            String idn = !extractField(s, field, "IDN=") ? " " : field[0];
            String xco = !extractField(s, field, "XCO=") ? "-1" : field[0];
            String yco = !extractField(s, field, "YCO=") ? "-1" : field[0];
            String lnd = !extractField(s, field, "LND=") ? "-1" : field[0];
            String wid = !extractField(s, field, "WID=") ? "-1" : field[0];
            String hig = !extractField(s, field, "HIG=") ? "-1" : field[0];
            String scr = !extractField(s, field, "SCR=") ? "-1" : field[0];
            String sjv = !extractField(s, field, "SJV=") ? "-1" : field[0];
            String sheet = !extractField(s, field, "SHEET=") ? "-1" : field[0];
            int mprNum = (int)NetTextUtil.parseLong(mpr);
            int portNum = (int)NetTextUtil.parseLong(prt);
            int controlId = (int)NetTextUtil.parseLong(idn);
            int x = (int)NetTextUtil.parseLong(xco);
            int y = (int)NetTextUtil.parseLong(yco);
            int line = (int)NetTextUtil.parseLong(lnd);
            int width = (int)NetTextUtil.parseLong(wid);
            int height = (int)NetTextUtil.parseLong(hig);
            int scroll = (int)NetTextUtil.parseLong(scr);
            int sjvNum = (int)NetTextUtil.parseLong(sjv);
            int sheetNum = (int)NetTextUtil.parseLong(sheet);
            // SJV 0 or 1 is stored as scriptMode with javaFallback 0. Any value of 2 or more gives
            // scriptMode 0 and javaFallback 1. A negative or absent value leaves both as they are.
            if(sjvNum >= 0)
            {
                if(sjvNum <= 1)
                {
                    holder.scriptMode = (byte)sjvNum;
                    holder.javaFallback = 0;
                } else
                {
                    holder.scriptMode = 0;
                    holder.javaFallback = 1;
                }
            }
            if(command.equals("OPENWINDOW"))
            {
                if(handlers[0] == null)
                    handlers[0] = new WebRequestHandler(holder);
                handlers[0].appendOutput("OK\t\r\n");
                handled = true;
            } else
            if(command.equals("CLOSEMAINWINDOW"))
            {
                // Logs out only when the MPR number resolves to this same client and it has an
                // open state; any other case answers "BAD".
                WebClient target = WebClient.findByMpr(mprNum);
                if(handlers[0] == null)
                    handlers[0] = new WebRequestHandler(holder);
                if(target == holder && target.openState != 0)
                {
                    Action.dispatchAction("-", "-", "-", "-", holder, "LOG_OUT", 0, holder.mprNumber, 0, 0, 0, 0, 0, 0, ctrlwin);
                    holder.openState = 0;
                    handlers[0].appendOutput("OK\t\r\n");
                } else
                {
                    handlers[0].appendOutput("BAD\t\r\n");
                }
                handled = true;
            } else
            if(!command.equals("ALIVE") && !command.equals("ALIVEWINAGENT"))
            {
                if(command.equals("CLOSEWINDOW"))
                {
                    if(handlers[0] == null)
                        handlers[0] = new WebRequestHandler(holder);
                    // With a SHEET number, the sheet is closed by passing "CLOSESHEET" in the
                    // description slot and the sheet number in the port slot.
                    if(sheetNum != -1)
                    {
                        Action.closeWindow(dev, typ, "CLOSESHEET", dlg, holder, sheetNum, ctrlwin);
                        handlers[0].appendOutput("OK\t\r\n");
                        handled = true;
                    } else
                    {
                        CtrlWin target;
                        // A window passed in by the caller takes precedence over looking one up by
                        // its port id.
                        if(ctrlwin == null)
                            target = findWindow(portNum, holder);
                        else
                            target = ctrlwin;
                        if(target == null)
                        {
                            if(ServerConfig.debugEnabled)
                                NetTools.postMessage("server", "Debug: no ctrlWin " + portNum + " to close, webclient ip=" + holder.hostName, 1);
                            handlers[0].appendOutput("BAD\t\r\n");
                        } else
                        {
                            holder.activeWindow = target;
                            Action.closeWindow(dev, typ, dsc, dlg, holder, portNum, target);
                            handlers[0].appendOutput("OK\t\r\n");
                        }
                        handled = true;
                    }
                } else
                if(!command.equals("CLICK") && !command.equals("DCLICK") && !command.equals("MENU") && !command.equals("RCLICK") && !command.equals("TBLED"))
                {
                    handled = false;
                } else
                {
                    if(handlers[0] == null)
                        handlers[0] = new WebRequestHandler(holder);
                    // Click geometry is stored on holder before dispatch, so dispatchAction and
                    // later routing can read it from there.
                    holder.pendingIndex = x;
                    holder.selectedRow = y;
                    holder.clickLine = line;
                    holder.clickWidth = width;
                    holder.clickHeight = height;
                    holder.clickScroll = scroll;
                    CtrlWin target;
                    if(ctrlwin == null)
                        target = findWindow(portNum, holder);
                    else
                        target = ctrlwin;
                    if(target == null)
                    {
                        if(ServerConfig.debugEnabled)
                            NetTools.postMessage("server", "Debug: no ctrlWin " + portNum + ", webclient ip=" + holder.hostName, 1);
                        // Even without a target window, a DCLICK with scroll 9999 is answered
                        // "OK".
                        if(scroll == 9999 && command.equals("DCLICK"))
                            handlers[0].appendOutput("OK\t\r\n");
                        else
                            handlers[0].appendOutput("BAD\t\r\n");
                    } else
                    {
                        holder.activeWindow = target;
                        // another web clone clicked: hand the window chain over to this client
                        if(target.session != holder && (!dsc.equals("MYGRAPH3D") || line != 9 && line != 32 && line != 31))
                        {
                            boolean htmlClient = target.htmlClient;
                            if(holder.browserInfo != null)
                                htmlClient = true;
                            else
                            if(holder.appletInfo != null)
                                htmlClient = false;
                            CtrlWin last = target;
                            CtrlWin next;
                            for(CtrlWin win = target; win != null && win.session != null; win = next)
                            {
                                win.session = holder;
                                win.htmlClient = htmlClient;
                                next = win.parentWin;
                                last = win;
                            }
                            last.setDriver(holder, htmlClient);
                            if(ServerConfig.debugEnabled)
                                System.out.println("*** changing webclones 'driver' ***");
                        }
                        BrowserInfo browserInfo = holder.browserInfo;
                        // Fields are URL-decoded only for browsers that report URL-encoded
                        // parameters.
                        if(browserInfo != null && browserInfo.urlEncoded)
                        {
                            dsc = urlDecode(dsc);
                            dev = urlDecode(dev);
                            typ = urlDecode(typ);
                            dlg = urlDecode(dlg);
                        }
                        Graph3D graph;
                        if(dsc.equals("MYGRAPH3D") && (graph = target.findGraph3D(controlId)) != null)
                        {
                            if(line != 9)
                            {
                                if(line == 32)
                                {
                                    dlg.replace(',', '\t');
                                    if(graph.meshes.size() > 0)
                                    {
                                        GraphMesh series = (GraphMesh)graph.meshes.elementAt(0);
                                        Graph3DPoint point = new Graph3DPoint();
                                        series.subItems.add(point);
                                    }
                                    graph.window.postEvent(new ControlEvent(null, null, null, null, 32758, -1, -1, -1, -1, -1, "CLICK", null));
                                } else
                                if(line == 31)
                                {
                                    graph.arrange(null);
                                } else
                                if(line == 33)
                                {
                                    graph.startTime = 1L;
                                    graph.lastTime = 1L;
                                    graph.pickedIndex = 1;
                                    dlg.replace(',', '\t');
                                } else
                                if(line == 34)
                                {
                                    if(graph.pickedIndex != -1)
                                    {
                                        graph.pickedIndex = -1;
                                        graph.stamp = -1L;
                                        graph.startTime = -1L;
                                        graph.lastTime = -1L;
                                    }
                                } else
                                {
                                    FenroTiaBridge.noOpB();
                                }
                            }
                        } else
                        {
                            // A per-control script exists only for ids from 1 up to one less than
                            // the size of controlScripts. It is posted as event 90000 to the
                            // session's single script window.
                            if(target != null && target.controlScripts != null && controlId > 0 && controlId < target.controlScripts.size())
                            {
                                String script = (String)target.controlScripts.elementAt(controlId);
                                if(script != null)
                                {
                                    CtrlWin scriptWin;
                                    // Locking the session makes concurrent clicks share one lazily
                                    // created script window instead of each creating its own.
                                    synchronized(target.session)
                                    {
                                        if(target.session.scriptWindow != null)
                                            scriptWin = target.session.scriptWindow;
                                        else
                                            scriptWin = target.session.scriptWindow = WindowCommands.createWaitWindow(target, null);
                                    }
                                    if(scriptWin != null)
                                        scriptWin.postEvent(new ControlEvent(null, null, null, null, 90000, -1, -1, -1, -1, -1, "CLICK", VariableList.appendVar(null, null, new Variant(script))));
                                }
                            }
                            Action.dispatchAction(dev, typ, dsc, dlg, holder, command, controlId, portNum, line, x, y, width, height, scroll, target);
                            // mirror the action to the web clones of this client
                            if(holder.linkedClients != null && target.page != null && controlId > 0)
                            {
                                ControlItem item = target.page.findControl((long)controlId);
                                // Graph and 3D-graph controls are not mirrored. Tables and trees
                                // are mirrored only for a row index of 0 or more. A check box
                                // sends "1" when item.checked is 0 and "0" otherwise, and other
                                // control types send nothing.
                                if(item != null && target.findGraph(controlId) == null && target.findGraph3D(controlId) == null)
                                {
                                    String cloneMessage;
                                    if(target.findTable(controlId) != null && line >= 0)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\ttable\t" + controlId + "\t" + line + "\t" + scroll + "\t\r\n";
                                    else
                                    if(target.findTree(controlId) != null && line >= 0)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\ttree\t" + controlId + "\t" + line + "\t\r\n";
                                    else
                                    if(item.type == 3)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\tbutton\t" + controlId + "\t\r\n";
                                    else
                                    if(item.type == 1)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\tcheck\t" + controlId + "\t" + (item.checked == 0 ? "1" : "0") + "\t\r\n";
                                    else
                                    if(item.type == 2)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\tradio\t" + controlId + "\t\r\n";
                                    else
                                    if(item.type == 7)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\tcombo\t" + controlId + "\t" + line + "\t\r\n";
                                    else
                                        cloneMessage = null;
                                    if(cloneMessage != null)
                                    {
                                        for(int k = 0; k < holder.linkedClients.size(); k++)
                                            ((WebClient)holder.linkedClients.elementAt(k)).send(cloneMessage, 1);
                                    }
                                }
                            }
                        }
                        handlers[0].appendOutput("OK\t\r\n");
                    }
                    handled = true;
                }
            } else
            {
                // ALIVE and ALIVEWINAGENT report device state. Only the client that owns the MPR
                // number and has an open state gets "OK" and has the reported state applied.
                if(handlers[0] == null)
                    handlers[0] = new WebRequestHandler(holder);
                WebClient target = WebClient.findByMpr(mprNum);
                if(target != null && target == holder && target.openState != 0)
                {
                    handlers[0].appendOutput("OK\t\r\n");
                    // A DEV value containing a comma is stored as WIFIPWR, and the property is
                    // written only when the value has changed.
                    if(dev != null && !dev.equals(" ") && dev.indexOf(',') != -1)
                    {
                        String wifi = target.getProperty("WIFIPWR");
                        if(wifi == null || !dev.equals(wifi))
                            target.setProperty("WIFIPWR", dev);
                    }
                    String geo = target.getProperty("GEOLOCATION");
                    // A DSC value containing a comma is taken as "lat,lon". It is processed only
                    // when it differs from the stored GEOLOCATION; otherwise the BLE, threshold
                    // and close checks below are tried instead.
                    if(!(geo != null && dsc.equals(geo)) && !dsc.equals(" ") && dsc.indexOf(',') != -1)
                    {
                        target.setProperty("GEOLOCATION", dsc);
                        String geoAlert = target.getProperty("GEOALERT");
                        if(geoAlert != null)
                        {
                            // GEOALERT holds seven tab-separated parts: [0] is "2" for miles, [3]
                            // is the home "lat,lon", [4] is the threshold, [5] is "1" to send
                            // mail, and [6] is the mail recipient.
                            String[] alertParts = NetTextUtil.splitTokens('\t', geoAlert, 7);
                            if(alertParts.length >= 7)
                            {
                                String normalMessage = "somevalue";
                                double threshold = -1.0;
                                double lat1 = -1.0;
                                double lon1 = -1.0;
                                double lat2 = -1.0;
                                double lon2 = -1.0;
                                // A value that fails to parse leaves its -1 default, and the
                                // distance is still computed from those defaults.
                                try
                                {
                                    threshold = Double.parseDouble(alertParts[4]);
                                    String[] home = NetTextUtil.splitTokens(',', alertParts[3], 2);
                                    lat1 = Double.parseDouble(home[0]);
                                    lon1 = Double.parseDouble(home[1]);
                                    String[] position = NetTextUtil.splitTokens(',', dsc, 2);
                                    lat2 = Double.parseDouble(position[0]);
                                    lon2 = Double.parseDouble(position[1]);
                                }
                                catch(Exception exception) { }
                                // haversine distance in km
                                double dLat = (lat2 - lat1) * 0.017453292519943295;
                                double dLon = (lon2 - lon1) * 0.017453292519943295;
                                double sinLat = Math.sin(dLat / 2.0);
                                double latTerm = Math.sin(dLat / 2.0) * sinLat;
                                double cosLat1 = Math.cos(0.017453292519943295 * lat1);
                                double lonFactor = Math.cos(lat2 * 0.017453292519943295) * cosLat1 * Math.sin(dLon / 2.0);
                                double hav = Math.sin(dLon / 2.0) * lonFactor + latTerm;
                                double distance = 6371.0 * (Math.atan2(Math.sqrt(hav), Math.sqrt(1.0 - hav)) * 2.0);
                                String unit = "km";
                                if(alertParts[0].equals("2"))
                                {
                                    // 1.609344 km per mile; threshold is compared in the same unit
                                    // that [0] selects.
                                    distance /= 1.609344;
                                    unit = "miles";
                                }
                                // ACTIVEGEOALERT works as a latch. The alarm, at level 5, is
                                // posted once when the distance first goes above the threshold.
                                // The back-to-normal notice, at level 3, is posted once when the
                                // distance returns to the threshold or below, and the latch is
                                // then cleared.
                                String activeAlert = target.getProperty("ACTIVEGEOALERT");
                                if(distance > threshold)
                                {
                                    if(activeAlert == null)
                                    {
                                        target.setProperty("ACTIVEGEOALERT", "1");
                                        String alarmMessage = "somevalue";
                                        try
                                        {
                                            alarmMessage = Printf.format("Distance %.4f[%s] is beyond threshold of %.4f[%s]", Double.valueOf(distance), unit, Double.valueOf(threshold), unit);
                                        }
                                        catch(IOException ioexception) { }
                                        NetTools.postMessage(target.agentName, alarmMessage, 5);
                                        if(alertParts[5].equals("1"))
                                            Mailer.sendMail(alertParts[6], alarmMessage, target.agentName, null);
                                    }
                                } else
                                if(activeAlert != null)
                                {
                                    target.removeProperty("ACTIVEGEOALERT");
                                    try
                                    {
                                        normalMessage = Printf.format("Distance %.4f[%s] is below threshold of %.4f[%s] /back to normal/", Double.valueOf(distance), unit, Double.valueOf(threshold), unit);
                                    }
                                    catch(IOException ioexception) { }
                                    NetTools.postMessage(target.agentName, normalMessage, 3);
                                    if(alertParts[5].equals("1"))
                                        Mailer.sendMail(alertParts[6], normalMessage, target.agentName, null);
                                }
                            }
                        }
                    } else
                    if(dsc.equals("BLEEVENT") && target.agentName != null)
                    {
                        int eventType;
                        int level;
                        // "connected" gives event 5 at level 3, and the exact text "disconnec" in
                        // any case gives event 4 at level 5. Any other operation gives event 6 at
                        // level 2.
                        if(dlg.equalsIgnoreCase("connected"))
                        {
                            eventType = 5;
                            level = 3;
                        } else
                        if(dlg.equalsIgnoreCase("disconnec"))
                        {
                            eventType = 4;
                            level = 5;
                        } else
                        {
                            eventType = 6;
                            level = 2;
                        }
                        WebEvent.enqueue(new WebEvent(15, eventType, dev, typ, xco, holder, null));
                        NetTools.postMessage("server", "BLE Device MAC=[" + dev + "] type=[" + typ + " op=[" + dlg + "] n_dev=" + yco + " RSSI/DIST=" + xco + " mess=" + lnd, level);
                    } else
                    if(dsc.equals("RESTHRESH") && target.agentName != null)
                    {
                        int level;
                        String event;
                        // A resource report of "OFF" posts a back-to-normal notice at level 3; any
                        // other value posts an above-threshold notice at level 5.
                        if(typ.equalsIgnoreCase("OFF"))
                        {
                            level = 3;
                            event = "back to normal";
                        } else
                        {
                            level = 5;
                            event = "above threshold";
                        }
                        NetTools.postMessage("server", "Agent [" + target.agentName + " resource=[" + dev + "] usage=[" + xco + "] thresh=[" + yco + "] event=[" + event + "]", level);
                    } else
                    if(dsc.equals("AGENTCLOSE") && target.agentName != null)
                    {
                        NetTools.agentClosed(target);
                    }
                } else
                {
                    handlers[0].appendOutput("BAD\t\r\n");
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Checks run in order, and the first decisive one returns. The key and PKCS#12 file names and
     * the full-path root check refuse the request before any allowance is tested, so no client
     * gets those files. The access rules then follow, and the last step is a refusal.
     */
    static boolean isFileAllowed(String path, boolean fullPath, WebClient client, String host)
    {
        if(path.endsWith("myca.key") || path.endsWith("myca.p12"))
        {
            if(ServerConfig.debugEnabled)
            {
                String message = "did not allow file [" + path + "], because ends with myca.key or myca.p12";
                NetTools.postMessage("Server", message, 1);
                System.out.println(message);
            }
            return false;
        }
        // Full paths must start with ServerConfig.pathSeparator, compared case-insensitively after
        // backslashes become slashes, so "C:\Data\x.txt" passes under the root "c:/data".
        if(fullPath && !path.toLowerCase().replace('\\', '/').startsWith(ServerConfig.pathSeparator.toLowerCase().replace('\\', '/')))
        {
            if(ServerConfig.debugEnabled)
            {
                String message = "did not allow fullpath file [" + path + "] because its path does not start from [" + ServerConfig.pathSeparator + "]";
                NetTools.postMessage("Server", message, 1);
                System.out.println(message);
            }
            return false;
        }
        // ".well-known" paths are open to anyone as long as they contain no "..".
        if(path.indexOf(".well-known") != -1 && path.indexOf("..") == -1)
            return true;
        // An authenticated client asking from its own host may fetch any remaining file.
        if(client.agentEntry != null && client.hostName.equals(host))
            return true;
        String extension = ".xxx";
        // The extension runs from the last dot, so "page.min.js" gives ".js". Listed web
        // extensions are allowed for relative paths only, in any case.
        int dot = path.lastIndexOf('.');
        if(dot != -1)
            extension = path.substring(dot);
        if(dot != -1 && !fullPath && (extension.equalsIgnoreCase(".htm") || extension.equalsIgnoreCase(".html") || extension.equalsIgnoreCase(".ico") || extension.equalsIgnoreCase(".js") || extension.equalsIgnoreCase(".css") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jnlp") || extension.equalsIgnoreCase(".jar") || extension.equalsIgnoreCase(".bmp")))
            return true;
        // Otherwise, the file is allowed when any authenticated session comes from the same host
        // name.
        WebClient other = findSessionByHost(host);
        if(other != null)
        {
            if(ServerConfig.debugEnabled)
            {
                String message;
                if(other.webOnly || other.agentName == null)
                    message = "allow file [" + path + "] to client [" + host + "] because there is another session";
                else
                    message = "allow file [" + path + "] to agent [" + other.agentName + "]";
                NetTools.postMessage("Server", message, 2);
            }
            return true;
        }
        // The refusal reason is only worked out and posted when debugging is on.
        String reason = "not authentic";
        if(ServerConfig.debugEnabled)
        {
            if(client.agentEntry != null)
                if(client.mprNumber == 0)
                    reason = "mprnumb==0";
                else
                    reason = "source failed";
            NetTools.postMessage("debug", "did not allow [" + reason + "] to send [" + path + "]", 1);
        }
        return false;
    }

    /**
     * Returns in value[0] the text after the first occurrence of key, up to the next ':' or the
     * end of the text, and returns false when the key is absent. For "COM=CLICK:IDN=5:" and key
     * "IDN=" the value is "5".
     */
    static boolean extractField(String text, String value[], String key)
    {
        int start = text.indexOf(key);
        if(start == -1)
            return false;
        start += key.length();
        int colon = text.indexOf(':', start);
        // Special case for "BMP=" while fastIpProbe is set: a one-character value followed by ":\"
        // or ":/", that is a drive letter, runs on to the next colon. "BMP=C:\img.bmp:" gives
        // "C:\img.bmp".
        if(colon != -1)
            value[0] = text.substring(start, colon - start != 1 || !ServerConfig.fastIpProbe || !key.equals("BMP=") || text.length() <= colon + 1 || text.charAt(colon + 1) != '\\' && text.charAt(colon + 1) != '/' ? colon : text.indexOf(':', start + 2));
        else
            value[0] = text.substring(start);
        return true;
    }

    /**
     * Writes code to a rotating aN.php file in dir and runs php-cgi with that file as
     * auto_prepend_file, the script as -f and dir as the working directory. It returns php-cgi's
     * standard output with the line breaks removed, as bytes in the platform charset, or an empty
     * result when the run fails.
     */
    private static byte[] runPhpScript(String code, File dir, String script)
    {
        Writer writer = null;
        Process process = null;
        BufferedReader reader = null;
        String output = "";
        phpFileIndex++;
        if(phpFileIndex >= 40)
            phpFileIndex = 1;
        String phpFile = dir.getAbsolutePath() + "/a" + phpFileIndex + ".php";
        phpFile = phpFile.replace('\\', '/');
        try
        {
            writer = new BufferedWriter(new FileWriter(phpFile));
            writer.write(code);
        }
        catch(IOException ioexception)
        {
            if(ServerConfig.debugEnabled)
                System.out.println("could not write php script" + phpFile);
        }
        // The writer is closed before php-cgi starts, so the prepend file is complete when PHP
        // reads it.
        FileUtil.closeWriter(writer);
        try
        {
            // '@' paths are resolved before the command is built.
            if(script.charAt(0) == '@')
                script = FileUtil.resolvePath(script);
            String extension = "php_gd2.dll";
            // The gd2 extension is named as a .so file when ServerConfig.persistEnabled is set and
            // as a .dll file otherwise.
            if(ServerConfig.persistEnabled)
                extension = "php_gd2.so";
            if(ServerConfig.fastIpProbe)
            {
                // In this mode, both paths use backslashes and a leading backslash is dropped from
                // the script, so "/web/a.php" becomes "web\a.php" relative to dir.
                String windowsScript = script.replace('/', '\\');
                String windowsPhpFile = phpFile.replace('/', '\\');
                if(windowsScript.charAt(0) == '\\')
                    windowsScript = windowsScript.substring(1);
                String command[] = new String[7];
                command[0] = "php-cgi";
                command[1] = "-d";
                command[2] = "extension=" + extension;
                command[3] = "-d";
                command[4] = "auto_prepend_file=" + windowsPhpFile;
                command[5] = "-f";
                command[6] = windowsScript;
                process = Runtime.getRuntime().exec(command, null, dir);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                output = "";
                for(String line; (line = reader.readLine()) != null;)
                    output += line;

            } else
            {
                String command[] = new String[7];
                command[0] = "php-cgi";
                command[1] = "-d";
                command[2] = "extension=" + extension;
                command[3] = "-d";
                command[4] = "auto_prepend_file=" + phpFile;
                command[5] = "-f";
                command[6] = script;
                process = Runtime.getRuntime().exec(command, null, dir);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                output = "";
                for(String line; (line = reader.readLine()) != null;)
                    output += line;
                process.waitFor();

            }
        }
        catch(Exception exception)
        {
            ServerConfig.logError("error running php-cgi" + exception.toString());
        }
        if(reader != null)
            try
            {
                reader.close();
            }
            catch(IOException ioexception1) { }
        // The process is destroyed after its output has been read, whether or not the run
        // succeeded.
        if(process != null)
            process.destroy();
        return output.getBytes();
    }

    // makes a value safe inside a single-quoted PHP string literal
    private static String phpEscape(String s)
    {
        if(s == null)
            return s;
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Builds a PHP prelude that sets REQUEST_METHOD, QUERY_STRING and the $_POST or $_GET entries,
     * then runs the script from its own directory. While ServerConfig.initialized is set it runs
     * nothing and returns the incremented counter instead; the first such call returns "2".
     */
    static byte[] renderPhp(String method, String script, String query, String outFile)
    {
        if(ServerConfig.initialized)
        {
            pageCounter = 1 + pageCounter;
            return ("" + pageCounter).getBytes();
        }
        String dir;
        if(script.charAt(0) == '@')
            dir = FileUtil.resolvePath(script);
        else
            dir = script;
        // The working directory is the script path up to its last separator; a path with no
        // separator is used whole.
        int slash = dir.lastIndexOf(File.separatorChar);
        if(slash != -1)
            dir = dir.substring(0, slash);
        String prelude = "<?php ";
        // With no query, the prelude sets nothing and is just "<?php  ?>".
        if(query != null)
        {
            prelude += "$_SERVER['REQUEST_METHOD']='" + phpEscape(method) + "'; ";
            // POST takes the raw body as its query. GET needs a leading '?', which is removed, and
            // pairs with an empty name are skipped: "?a=1&b=2" sets $_GET['a']='1' and
            // $_GET['b']='2'. Both methods read at most 255 pairs.
            if(method.equalsIgnoreCase("POST"))
            {
                prelude += "$_SERVER['QUERY_STRING']='" + phpEscape(query) + "'; ";
                String fields[] = NetTextUtil.splitTokens('&', query, 255);
                for(int j = 0; j < fields.length; j++)
                {
                    String pair[] = NetTextUtil.splitTokens('=', fields[j], 2);
                    prelude += "$_POST['" + phpEscape(pair[0]) + "']='" + phpEscape(pair[1]) + "'; ";
                }

            } else
            if(method.equalsIgnoreCase("GET") && query.charAt(0) == '?')
            {
                query = query.substring(1);
                prelude += "$_SERVER['QUERY_STRING']='" + phpEscape(query) + "'; ";
                String fields[] = NetTextUtil.splitTokens('&', query, 255);
                for(int k = 0; k < fields.length; k++)
                {
                    String pair[] = NetTextUtil.splitTokens('=', fields[k], 2);
                    if(!pair[0].equals(""))
                        prelude += "$_GET['" + phpEscape(pair[0]) + "']='" + phpEscape(pair[1]) + "'; ";
                }

            }
        }
        String code = prelude + " ?>";
        File dirFile = new File(dir);
        // Only the last directory level is created when it is missing.
        if(!dirFile.exists())
            dirFile.mkdir();
        byte output[] = runPhpScript(code, dirFile, script);
        // When outFile is given, the same output is also written to that file.
        if(outFile != null)
        {
            Writer writer = FileUtil.openWriter(outFile, "w");
            try
            {
                Printf.printf(writer, "%s", new String(output));
            }
            catch(IOException ioexception)
            {
            }
            FileUtil.closeWriter(writer);
        }

        return output;
    }

    /**
     * Looks up a window by sessionId. Pass -1 scans webclient's own windows first, and the later
     * passes scan every other client, skipping webclient so it is not searched twice. The first
     * match that is not CtrlWin.lastClosed is returned, or null when none match.
     */
    static CtrlWin findWindow(int i, WebClient webclient)
    {
        for(int j = -1; j < WebClient.clients.size(); j++)
        {
            LockedVector lockedvector;
            if(j == -1 && webclient != null)
            {
                lockedvector = webclient.windows;
            } else
            {
                WebClient webclient1 = (WebClient)WebClient.clients.get(j);
                if(webclient1 == webclient)
                    continue;
                lockedvector = webclient1.windows;
            }
            for(int k = 0; k < lockedvector.size(); k++)
            {
                CtrlWin ctrlwin = (CtrlWin)lockedvector.get(k);
                if(ctrlwin != CtrlWin.lastClosed && ctrlwin.sessionId == i)
                    return ctrlwin;
            }

        }

        return null;
    }

    static String getParam(String text, String name)
    {
        return extractParam(text, name, 0, null);
    }

    /**
     * Restores text sent with substitute markers: "=m1signm1=" becomes '#', "=m2persm2=" becomes
     * '%', and each backtick becomes a tab. "a=m1signm1=b`c" gives "a#b\tc".
     */
    static String stripSignature(String s)
    {
        s = NetTextUtil.replaceAllMaybeIgnoreCase(s, "=m1signm1=", "#", false);
        s = NetTextUtil.replaceAllMaybeIgnoreCase(s, "=m2persm2=", "%", false);
        return s.replace('`', '\t');
    }

    /**
     * Decodes as UTF-8 through URLDecoder. If that throws, for example on a stray '%' as in
     * "100%", it turns '+' into a space and then replaces a fixed list of escapes in order. The
     * '+' step runs first, so an encoded "%2B" still comes out as '+'.
     */
    static String urlDecode(String s)
    {
        String decoded;
        try
        {
            decoded = URLDecoder.decode(s, "UTF-8");
        }
        catch(Exception exception)
        {
            if(ServerConfig.debugEnabled)
            {
                System.out.println("bad url decoding exception " + exception.getMessage());
                System.out.println("String=[" + s + "]");
            }
            s = NetTextUtil.replaceAll(s, "+", " ");
            decoded = s;
            if(decoded.indexOf('%') != -1)
            {
                decoded = NetTextUtil.replaceAll(decoded, "%21", "!");
                decoded = NetTextUtil.replaceAll(decoded, "%20", " ");
                decoded = NetTextUtil.replaceAll(decoded, "%40", "@");
                decoded = NetTextUtil.replaceAll(decoded, "%3A", ":");
                decoded = NetTextUtil.replaceAll(decoded, "%5C", "\\");
                decoded = NetTextUtil.replaceAll(decoded, "%26", "&");
                // "%25" is replaced after "%21" has already been handled, so "%2521" becomes "%21"
                // and is not decoded a second time.
                decoded = NetTextUtil.replaceAll(decoded, "%25", "%");
                decoded = NetTextUtil.replaceAll(decoded, "%23", "#");
                decoded = NetTextUtil.replaceAll(decoded, "%2F", "/");
                decoded = NetTextUtil.replaceAll(decoded, "%2B", "+");
                decoded = NetTextUtil.replaceAll(decoded, "%3B", ";");
                decoded = NetTextUtil.replaceAll(decoded, "%7C", "|");
                decoded = NetTextUtil.replaceAll(decoded, "%2C", ",");
                decoded = NetTextUtil.replaceAll(decoded, "%3D", "=");
                decoded = NetTextUtil.replaceAll(decoded, "%3F", "?");
                decoded = NetTextUtil.replaceAll(decoded, "%24", "$");
                decoded = NetTextUtil.replaceAll(decoded, "%22", "\"");
                decoded = NetTextUtil.replaceAll(decoded, "%3C", "<");
                decoded = NetTextUtil.replaceAll(decoded, "%3E", ">");
                decoded = NetTextUtil.replaceAll(decoded, "%5E", "^");
                decoded = NetTextUtil.replaceAll(decoded, "%7E", "~");
                decoded = NetTextUtil.replaceAll(decoded, "%60", "`");
                decoded = NetTextUtil.replaceAll(decoded, "%5B", "[");
                decoded = NetTextUtil.replaceAll(decoded, "%5D", "]");
                System.out.println("StrinR=[" + decoded + "]");
            }
        }
        return decoded;
    }

    /**
     * Returns the first client whose host name matches, ignoring case, and that has an agentEntry,
     * or null when there is none.
     */
    private static WebClient findSessionByHost(String s)
    {
        WebClient webclient = null;
        for(int j = 0; j < WebClient.clients.size(); j++)
        {
            webclient = (WebClient)WebClient.clients.get(j);
            if(webclient != null &&  webclient.hostName.equalsIgnoreCase(s)&& webclient.agentEntry != null)
                return webclient;
        }
        webclient = null;
        return webclient;
    }

    /**
     * Hands out the buffer in pieces of at most 10000 characters through chunk[0], returning 1
     * while text remains and 0 once readOffset reaches bufferLength.
     */
    final int readChunk(String chunk[])
    {
        if(readOffset < bufferLength)
        {
            // The patch runs only on the first read, so text appended after reading has begun does
            // not change the header.
            if(readOffset == 0)
            {
                // replace the placeholder length with the real body length
                int lengthAt = buffer.indexOf("Content-Length: 1 ");
                if(lengthAt != -1)
                {
                    String length = "" + buffer.substring(bodyStart).getBytes().length; // bytes as pumpSession sends them
                    // Offset 16 is the length of "Content-Length: ", so only the "1" is replaced
                    // and the trailing space is kept. A 2500-byte body turns "Content-Length: 1 "
                    // into "Content-Length: 2500 ".
                    buffer = buffer.substring(0, lengthAt + 16) + length + buffer.substring(lengthAt + 17);
                    bufferLength = buffer.length();
                }
            }
            int count = bufferLength - readOffset;
            count = Math.min(10000, count);
            chunk[0] = buffer.substring(readOffset, readOffset + count);
            readOffset += count;
            return 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Decrements requestCount only on the first call; later calls, including the one from
     * finalize, only reset current.
     */
    final void release()
    {
        current = this;
        if(closed)
        {
            return;
        } else
        {
            closed = true;
            window = null;
            ServerConfig.requestCount--;
            return;
        }
    }

    /**
     * Writes a dialog as absolutely positioned HTML. Depth 0 is a top-level page: it gets a new
     * sessionId, the full document head and scripts, an outer bordered div, and the closing tags.
     * Deeper calls write a fragment whose content uses z-index depth+10 and whose resize edges use
     * depth+11, so depth 2 gives 12 and 13.
     */
    final void writeWindowHtml(CtrlWin ctrlWin, int depth)
    {
        window = ctrlWin;
        Dialog dialog = ctrlWin.page;
        GraphItem rectangle;
        if(depth == 0)
        {
            window.sessionId = RequestDispatcher.nextSequence();
            appendOutput("<!doctype html><html>\n<head><meta charset=\"utf-8\" />\n<meta name=\"viewport\" content=\"user-scalable=yes, width=device-width,height=device-height, initial-scale=1.0, maximum-scale=2.0\" />\n<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" /><meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\" /><meta name=\"mobile-web-app-capable\" content=\"yes\" /><link rel=\"shortcut icon\"  href=\"apple-touch-icon.png\"><link rel=\"apple-touch-icon\" href=\"sysv.gif\"/><link rel=\"apple-touch-icon-precomposed\" href=\"sysv.gif\"/>");
            // When debugging is on and "@web/myclient.js" exists, the separate client scripts are
            // loaded; otherwise the single bundled script is used. The query strings change with
            // ServerConfig.startTimeSecs, so the URLs differ between server starts.
            if(ServerConfig.debugEnabled && !ServerConfig.initialized && FileUtil.exists("@web/myclient.js"))
            {
                appendOutput("<script src=\"../jquery.min.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../jquery.jstree.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../myclient.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../mytable.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../mygraph.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../mytree.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../xctrl.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../mysheet.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../grnwin.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../webgl-utils.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../glMatrix.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../opengldevice.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../mygraph3d.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../drawprim.js?" + ServerConfig.startTimeSecs + "\"></script>\n<script src=\"../html2canvas.js?" + ServerConfig.startTimeSecs + "\"></script>\n");
            } else
            {
                appendOutput("<script src=\"../client_min.js?" + ServerConfig.startTimeSecs + "\"></script>\n");
                appendOutput("<script src=\"../jquery.jstree.js\"></script>\n");
            }
            appendOutput("<script> var mainwinport=" + window.sessionId + "; </script>\n");
            appendOutput("<title>" + dialog.title + "</title>\n</head><body style=\"background-color:#E8E8E8; font-size:" + dialog.pixelHeight + "px; \">\n");
        }
        String fontStyle = "font-size:" + (dialog.pixelHeight - 2) + "px;";
        // Dialogs titled anything other than "cmmc" drop the explicit font size and have their own
        // pixel sizes changed in place, height ×1.2 and width ×1.4, so a pixelHeight of 10 becomes
        // 12.
        if(!dialog.title.equals("cmmc"))
        {
            fontStyle = "";
            dialog.pixelHeight = (int)((double)dialog.pixelHeight * 1.2D);
            dialog.pixelWidth = (int)((double)dialog.pixelWidth * 1.4D);
        }
        int titleHeight = dialog.pixelHeight;
        // Dialogs with a system menu get no title bar height.
        if(dialog.hasSysMenu)
            titleHeight = 0;
        // The outer box is the dialog size plus margins, scaled to pixels and then shrunk by 4 in
        // width and 6 in height.
        rectangle = new GraphItem(0, 0, dialog.width + 5, dialog.height + titleHeight + 4);
        Dialog.scale(rectangle, dialog.pixelWidth, dialog.pixelHeight);
        rectangle.width -= 4;
        rectangle.height -= 6;
        int height = rectangle.height;
        int width = rectangle.width;
        String zIndex = "";
        if(depth != 0)
            zIndex = " z-index:" + (depth + 10) + "; ";
        String sideZIndex = "z-index:1;";
        if(depth != 0)
            sideZIndex = " z-index:" + (depth + 11) + "; ";
        if(depth == 0)
            appendOutput("\n<div style=\" border:1px solid black; position:absolute; top:0px; left:0px;   width: " + width + "px; height:" + height + "px;  \" >");
        rectangle.height = titleHeight + 3;
        int iconSize = rectangle.height;
        String titleHeightStyle = "height: " + rectangle.height + "px; ";
        // border style, kept across controls
        String borderStyle = "";
        // A custom title bar, close button, icon and four resize edges are drawn only for plain
        // windows: no system menu, not a sheet, and panelId 0. The content is then pushed 4 more
        // pixels below the bar.
        if(!dialog.hasSysMenu && window.sheet == null && window.panelId == 0)
        {
            appendOutput("\n<div ");
            String titleEnd = ">" + dialog.title + "</div>";
            appendOutput("id=\"mytitle\"  style=\" " + zIndex + " background-color:#888888; cursor:default;  color:white;  text-align:left; text-indent: 4px; font-weight:bold; font-size:" + titleHeight + "px; position: absolute; top: " + rectangle.y + "px; left: " + (rectangle.x + iconSize) + "px; width: " + (width - iconSize) + "px; " + titleHeightStyle + " \"" + titleEnd);
            appendOutput("\n<button id=\"2\" type=\"button\" onclick=\"myclick(this,1,this.parentNode.children[7]);\" style=\" " + zIndex + " position: absolute; top:0px; right:0px;  color:red; font-weight:bold;  " + titleHeightStyle + " \"    >X</button>");
            iconSize -= 2;
            appendOutput("\n<img width=\"" + iconSize + "\" height=\"" + iconSize + "\" src=\"../sysv.gif\"  style=\" " + zIndex + "  position: absolute; top:0px; left:0px;  border:1px solid black; \"   />\n");
            appendOutput("\n<div id=\"mytopside\"    onmousedown=\"sidedown(this);\"   style=\" " + sideZIndex + " cursor:n-resize; position: absolute; top:0px;     left:0px;   height:5px; width:inherit; \"></div>");
            appendOutput("\n<div id=\"mybottomside\" onmousedown=\"sidedown(this);\"   style=\" " + sideZIndex + " cursor:s-resize; position: absolute; bottom:-5px; left:0px;   height:5px; width:inherit; \"></div>");
            appendOutput("\n<div id=\"myleftside\"   onmousedown=\"sidedown(this);\"   style=\" " + sideZIndex + " cursor:w-resize; position: absolute; top:0px;     left:0px;   height:inherit; width:5px; \"></div>");
            appendOutput("\n<div id=\"myrightside\"  onmousedown=\"sidedown(this);\"   style=\" " + sideZIndex + " cursor:e-resize; position: absolute; top:0px;     right:-5px; height:inherit; width:5px; \"></div>");
            titleHeight += 4;
        }
        String background = "#E8E8E8";
        String foreground = "black";
        if("g".charAt(0) != 'g')
        {
            if("g".charAt(0) == 'w')
            {
                foreground = "black";
                background = "white";
            } else
            if("g".charAt(0) == 'b')
            {
                foreground = "white";
                background = "black";
            }
        }
        appendOutput("\n<div class=\"mywindow\" style=\" " + zIndex + "  overflow:auto;  background-color:" + background + "; color:" + foreground + "; position: absolute; top:" + titleHeight + "px; left:0px;   width: " + width + "px; height:" + (height - titleHeight) + "px;    \">");
        // Controls are written from last to first. Each control's own coordinates are changed in
        // place, moved by 2 and shrunk by 2, before being scaled to pixels.
        for(int index = dialog.controls.size() - 1; index >= 0; index--)
        {
            ControlItem control = (ControlItem)dialog.controls.elementAt(index);
            control.x += 2;
            control.width -= 2;
            control.y += 2;
            control.height -= 2;
            control.parent = dialog;
            String tail = " />";
            String overflowStyle = "";
            String heightStyle = null;
            appendOutput("\n");
            String text = control.text;
            if(text == null)
                text = "";
            String colorStyle = "";
            if("g".charAt(0) == 'b')
                colorStyle = " background-color:black; color:white; ";
            else
            if("g".charAt(0) == 'w')
                colorStyle = " background-color:white; color:black; ";
            String fontFamily = "";
            rectangle.x = control.x;
            rectangle.y = control.y;
            rectangle.width = control.width;
            rectangle.height = control.height;
            Dialog.scale(rectangle, dialog.pixelWidth, dialog.pixelHeight);
            boolean separator = false;
            // Control types: 1 check box, 2 radio button, 3 button or separator, 4 text label, 5
            // text field, 10 password, 11 multi-line text, 6 and 9 table, 7 combo box, 12 group
            // box. Any other type is skipped by the continue in the default branch.
            switch(control.type)
            {
            case 1:
                appendOutput("<div class=\"checkdiv\" ");
                tail = "><input type=\"CHECKBOX\" value=\"ch" + control.id + "\" id=\"ch" + control.id + "\"  onclick=\"myclick(this,1,this.parentNode.parentNode);\"    /><label for=\"ch" + control.id + "\">" + text + "</label></div> ";
                break;

            case 2:
                appendOutput("<div class=\"radiodiv\" ");
                tail = "><input type=\"radio\" value=\"rd" + control.id + "\" id=\"rd" + control.id + "\" onclick=\"myclick(this,1,this.parentNode.parentNode);\"     /><label for=\"rd" + control.id + "\">" + text + "</label></div> ";
                break;

            case 3:
                if(control.height > 4 && control.width > 4)
                {
                    appendOutput("<button type=\"button\" onmouseover=\"mymouseover(this,1,this.parentNode);\" onmouseout=\"mymouseover(this,2,this.parentNode);\"   onclick=\"myclick(this,1,this.parentNode);\"   ondblclick=\"myclick(this,2,this.parentNode);\"  ");
                    tail = ">" + text + "</button>";
                    break;
                }
                // a thin button is drawn as a separator line
                separator = true;
                if(control.height <= 4)
                {
                    rectangle.width -= 4;
                    rectangle.height = 2;
                } else
                if(control.width <= 4)
                {
                    rectangle.width = 2;
                    rectangle.height -= 4;
                }
                control.style = 1;
                borderStyle = "border-style:groove;";
                appendOutput("<span ");
                tail = "></span>";
                break;

            case 4:
                appendOutput("<span ");
                tail = ">" + text + "</span>";
                break;

            case 5:
            case 10:
            case 11:
                if(control.type == 11)
                {
                    appendOutput("<textarea  class=\"myeditm\" autocapitalize=\"off\" autocorrect=\"off\" autocomplete=\"off\" spellcheck=\"false\" onchange=\"myclick(this,1,this.parentNode);\"   onkeyup=\"myclick(this,1,this.parentNode);\"   onkeypress=\"mykeypressed(event,this);\"  ");
                    tail = ">" + text + "</textarea>";
                    break;
                }
                if(control.type == 10)
                {
                    appendOutput("\n<input name = \"DummyUsername\" type=\"text\" style=\"display:none;\">\n");
                    appendOutput("<input name = \"DummyPassword\" type=\"password\" style=\"display:none;\">\n");
                    appendOutput("<input class=\"myedit\" type=\"password\" value=\"" + text + "\"  onchange=\"myclick(this,1,this.parentNode);\"   onkeyup=\"myclick(this,1,this.parentNode);\"   onkeypress=\"mykeypressed(event,this);\"  ");
                    heightStyle = "";
                    break;
                }
                appendOutput("<input class=\"myedit\" type=\"text\" autocapitalize=\"off\" autocorrect=\"off\" autocomplete=\"off\"  spellcheck=\"false\" value=\"" + text + "\"      onchange=\"myclick(this,1,this.parentNode);\"   onkeyup=\"myclick(this,1,this.parentNode);\"   onkeypress=\"mykeypressed(event,this);\"  ");
                heightStyle = "";
                break;

            case 6:
            case 9:
                colorStyle = " background-color:white;   border:1px solid black; ";
                fontFamily = "font-family:monospace; ";
                appendOutput("<div class=\"tablediv\" ");
                overflowStyle = "overflow:auto;  ";
                tail = "><table BGCOLOR=white BORDERCOLOR=black cellspacing=\"0\" cellpadding=\"0\" border=\"0\" ></table></div>";
                break;

            case 7:
                appendOutput("<select class=\"mycombo\"  onchange=\"myclick(this,1,this.parentNode);\"   ");
                tail = "></select>";
                heightStyle = "";
                break;

            case 12:
                appendOutput("<fieldset ");
                tail = "><legend>" + text + "</legend></fieldset>";
                rectangle.width -= 3;
                rectangle.height -= 3;
                colorStyle = "  padding: 0px; background-color:#E8E8E8; margin:0px;  ";
                break;

            default:
                continue;
            }
            // Bordered controls lose 2 px in each direction to make room for the 1 px border. A
            // separator keeps its groove style, because its style was forced to 1 above.
            if(control.style != 0)
            {
                if(!separator)
                {
                    borderStyle = " border:1px solid black; ";
                    rectangle.width -= 2;
                    rectangle.height -= 2;
                }
            } else
            {
                borderStyle = "";
            }
            // Text fields, password fields and combo boxes set an empty height style so the
            // browser sizes them; all other types get the scaled height.
            if(heightStyle == null)
                heightStyle = "height: " + rectangle.height + "px; ";
            String textColor;
            // The control with id 2 is drawn red and the one with id 1 green; other controls use
            // the font style chosen for the dialog.
            if(control.id == 2)
                textColor = "color:red;";
            else
            if(control.id == 1)
                textColor = "color:green;";
            else
                textColor = fontStyle;
            appendOutput("id=\"" + control.id + "\" style=\"position: absolute; top: " + rectangle.y + "px; left: " + rectangle.x + "px; width: " + rectangle.width + "px; " + fontFamily + overflowStyle + heightStyle + borderStyle + colorStyle + textColor + " \"" + tail);
        }

        appendOutput("\n</div>");
        if(depth == 0)
        {
            appendOutput("\n</div>");
            appendOutput("\n</body></html>");
        }

    }

    /**
     * Writes the login form, preceded by error in red when it is given. The form posts back to a
     * URL that carries a fresh sequence number after "MPR=". session.name is set from
     * messageBuffer, or from the server's own address when messageBuffer is empty, and addresses
     * containing ':' are bracketed, so "fe80::1" becomes "[fe80::1]".
     */
    final void writeLoginForm(String error, String host)
    {
        if(error != null)
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=RED WEIGHT=BOLD><p>" + error + "</FONT>\n");
        int sequence = RequestDispatcher.nextSequence();
        String address = session.messageBuffer;
        if(address.equals(""))
            address = ServerConfig.selfIpAddress;
        if(address.indexOf(':') != -1)
            session.name = "[" + address + "]";
        else
            session.name = address;
        appendOutput("<FORM NAME=\"myform\" METHOD=\"POST\" ACTION=\"http" + session.clientAddress + "://" + host + ":" + session.defaultTimeout + "/MPR=" + sequence + ":/\">\n");
        appendOutput("User Name:<INPUT TYPE=TEXT NAME=\"username\" SIZE=20 VALUE= > \n");
        appendOutput("Password :<INPUT TYPE=PASSWORD NAME=\"password\" SIZE=20 VALUE= > \n");
        appendOutput("<INPUT TYPE=SUBMIT NAME=\"mybutton\" VALUE=\"Login!\">\n");
        appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=BLUE WEIGHT=BOLD><p>\n");
        appendOutput("First time defaults: \n");
        appendOutput("enter \"Admin\" as \"User Name\" and leave \"Password\" empty.</p>\n");
        // The HTML5 or Java choice is offered only while ServerConfig.initialized is not set.
        if(!ServerConfig.initialized)
        {
            appendOutput("<p><input type=\"radio\" name=\"donotusejava\" value=\"html\" checked>Use HTML5 GUI");
            appendOutput(" <input type=\"radio\" name=\"donotusejava\" value=\"java\">Use Java(if available)</p>");
        }
        appendOutput("</FORM>\n");
        appendOutput("</FONT>\n");
        appendOutput("<FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD><p>\n");
        appendOutput("<br><a href=\"application\">Advanced HTML5 GUI " + ServerConfig.getVarValue(ServerConfig.configVars, "!!!sysVersionString") + "</a> (better for desktop and tablet browsers)");
        appendOutput("</FONT>\n");
        // A pending message in outputBuffer is shown once as a script alert, then cleared so it is
        // not shown again.
        String message = session.outputBuffer.getString();
        if(!message.equals(""))
        {
            appendOutput("<script language=\"JavaScript1.2\">alert(\"" + message + "\");</script>");
            session.outputBuffer.setStringAs("", (short)4);
        }
    }

    /**
     * Opens the window for a page spec already split on '?'. Each field becomes a variable list
     * named "par0", "par1" and so on, holding its text unless the field is "NotInitialized".
     * windowOpened is set before the open call, and the returned window is kept in window.
     */
    final void launchWindow(String fields[], String dialog)
    {
        boolean link = fields.length >= 3 && fields[2].indexOf("_LINK") != -1;
        // For actions other than "_LINK", an empty or "-" fourth field is filled from a ":value"
        // last field, or else from the route's current name.
        if(!link && fields.length >= 4 && (fields[3].equals("-") || fields[3].equals("")))
        {
            if(fields[fields.length - 1].charAt(0) == ':')
                fields[3] = fields[fields.length - 1].substring(1);
            else
            if(session.route != null && session.route.namedValue != null)
                fields[3] = session.route.namedValue.name;
            if(fields[2].equals("MOVE_DEVICE") && DeviceMap.mapCounter == 0 && session.route != null)
                session.route.loaded = true;
        }
        Vector params = null;
        for(int i = 0; i < fields.length; i++)
        {
            if(i == 0)
                params = new Vector(3, 1);
            VariableList param = new VariableList("par" + i);
            if(!fields[i].equals("NotInitialized"))
                param.ensureVar(0).value.setStringAs(fields[i], (short)4);
            params.add(param);
        }

        windowOpened = true;
        window = CtrlWin.openWindow(fields[0], dialog, session.agentEntry, session, this, params, null, false, 0, null);
    }

    /**
     * Writes the page head with a meta refresh back to this client's "MPR=" URL. For the OEM
     * strings META, ICMP, OZC and JCN, when debugging is off and the client is not logged in (or
     * is logging out), it writes only a 0-second redirect to /application and returns.
     */
    final void writePageHeader(String fields[], String notice, int refresh, String host, String target)
    {
        String oem = ServerConfig.getVarValue(ServerConfig.configVars, "!!!sysOEMstring");
        if(!(!oem.equalsIgnoreCase("META") && !oem.equalsIgnoreCase("ICMP") && !oem.equalsIgnoreCase("OZC") && !oem.equalsIgnoreCase("JCN") || ServerConfig.debugEnabled || session.openState != 0 && session.agentEntry != null && (fields == null || !fields[0].equals("LOG_OUT"))))
        {
            appendOutput("<!doctype html><html>\n<head><meta http-equiv=\"refresh\" content=\"0; url=/application\" /><title>wait...</title> wait... \r\n</head>\r\n<body BGCOLOR=\"#E8E8E8\">\r\n");
            return;
        }
        String base = "<base TARGET=\"firstframe\">";
        // Links open in the whole window (_top) before login and on logout, and in "firstframe"
        // otherwise.
        if(session.openState == 0 || fields != null && fields[0].equals("LOG_OUT"))
            base = "<base TARGET=\"_top\">";
        // A logged-in client with a custom web page refreshes at its own timeoutSeconds, and a
        // refresh of 0 also falls back to timeoutSeconds.
        if(session.agentEntry != null && session.openState != 0 && session.agentEntry.getAttribute("SYSCUSTOMWEB", false) != null)
            refresh = session.timeoutSeconds;
        int refreshSeconds = refresh != 0 ? refresh : session.timeoutSeconds;
        // The order of the 12 arguments must match the placeholders of the format below: name,
        // base, refresh, scheme suffix, host, port, MPR, target, banner, name, server address and
        // title text.
        Vector args = new Vector(10, 1);
        args.add(ServerConfig.appName);
        args.add(base);
        args.add(Integer.valueOf(refreshSeconds));
        args.add(WebServer.secureSuffix);
        args.add(host);
        args.add(Integer.valueOf(WebServer.port));
        args.add(Integer.valueOf(session.mprNumber));
        args.add(target);
        args.add(session.bannerPath);
        args.add(ServerConfig.appName);
        args.add(session.messageBuffer);
        String title = null;
        // The SYSWEBTITLE attribute wins. Without it, a logged-in agent shows its user name, and
        // otherwise the text is empty.
        if(session.agentEntry != null)
            title = session.agentEntry.getAttribute("SYSWEBTITLE", false);
        if(title == null && session.agentEntry != null && session.openState != 0)
            args.add(" , User=\"" + session.agentEntry.userName + "\"");
        else
        if(title != null)
            args.add(title);
        else
            args.add("");
        try
        {
            appendOutput(Printf.format("<!doctype html><html>\n<head><title>%s Remote Access</title> %s \r\n<meta charset=\"utf-8\" />\n<meta name=\"viewport\" content=\"user-scalable=yes, width=device-width,height=device-height, initial-scale=1.0, maximum-scale=1.5\" />\n<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\" />\n<link rel=\"apple-touch-icon\" href=\"sysv.gif\"/>\n<link rel=\"apple-touch-icon-precomposed\" href=\"sysv.gif\"/>\n<meta HTTP-EQUIV=\"REFRESH\"  CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/%s\">\n</head>\r\n<body BGCOLOR=\"#E8E8E8\">\r\n<h3><center> <img src=\"%s\" border=2>  </center></h3><p>\r\n<h3><center>%s Remote Access,  Server IP=%s %s</center></h3><p>\r\n", args));
            if(notice != null)
                appendOutput(Printf.format("<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=BLUE WEIGHT=BOLD><p>%s</FONT>\n", notice));
        }
        catch(IOException ioexception) { }
    }

    /**
     * Copies a text file into the output, cutting each line at its first "//" and adding CRLF to
     * each line that is left. Empty lines and whole-line comments are dropped, and any "//" cuts a
     * line, including one inside a URL. Returns false when the file cannot be opened.
     */
    final boolean writeFileContents(String name)
    {
        String path = FileUtil.resolvePath(name);
        BufferedReader reader = FileUtil.openReader(name);
        if(reader != null)
        {
            BufferedReader readers[] = new BufferedReader[1];
            readers[0] = reader;
            String line;
            do
            {
                line = FileUtil.readLogicalLine(readers, path, false);
                if(line == null)
                    break;
                int comment = line.indexOf("//");
                if(comment != -1)
                {
                    if(comment == 0)
                        continue;
                    line = line.substring(0, comment);
                }
                if(line.length() != 0 && !line.startsWith("//"))
                    appendOutput(line + "\r\n");
            } while(true);
            // Closes whatever reader remains in the array slot after reading ends.
            if(readers[0] != null)
            {
                FileUtil.closeReader(readers[0]);
                readers[0] = null;
            }
            return true;
        }
        return false;
    }

    /**
     * The first string appended to an empty buffer becomes the header, and bodyStart marks its
     * end. The cap is 0x17318, that is 95000 characters. A string that would pass it is dropped
     * whole, session.status is raised from 0 to 1, and the method returns 0. With 94990 characters
     * buffered, a 20-character string is refused.
     */
    final int appendOutput(String s)
    {
        int i = 1;
        if(bufferLength == 0)
            bodyStart = s.length();
        if(bufferLength + s.length() > 0x17318)
        {
            if(session.status == 0)
                session.status = 1;
            i = 0;
        } else
        {
            bufferLength += s.length();
            buffer = new String(buffer + s);
        }
        return i;
    }

    /**
     * Cuts the buffer back to the header and restarts reading, so the body can be built again.
     */
    final void truncateOutput()
    {
        buffer = buffer.substring(0, bodyStart);
        bufferLength = bodyStart;
        readOffset = 0;
    }

    /**
     * Checks for refusal in order: no agent, then a host mismatch, then an MPR number of 0. The
     * first check that fails writes its message and stops, so nothing is launched. Otherwise the
     * page launches the default first page, or the custom page when loginMode is 5 or customPage
     * is set.
     */
    final void writeAccessPage(String host)
    {
        String refusal = null;
        if(session.agentEntry == null)
        {
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
            appendOutput("Access is NOT AUTHORIZED /not authenticated/");
            refusal = "not authenticated";
        } else
        if(!session.hostName.equals(host))
        {
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
            appendOutput("Access is NOT AUTHORIZED /source check failed/");
            refusal = "source check failed";
        } else
        if(session.mprNumber == 0)
        {
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
            appendOutput("Access is NOT AUTHORIZED /mprnumb=0 check failed/");
            refusal = "mprnumb=0 check failed";
        }
        if(refusal != null)
        {
            if(ServerConfig.debugEnabled)
                NetTools.postMessage("Debug", "did not allow access: [" + refusal + "]", 1);
        } else
        {
            // Unlike writeLoginForm, this writes the server's own address into messageBuffer when
            // it is empty, so the default stays for later pages.
            if(session.messageBuffer.equals(""))
                session.messageBuffer = ServerConfig.selfIpAddress;
            if(session.messageBuffer.indexOf(':') != -1)
            {
                session.name = "[" + session.messageBuffer + "]";
            } else
            {
                session.name = session.messageBuffer;
            }
            // The expiry warning appears when cursor is between 0 and 10 days, inclusive, and
            // links to the password-change script.
            if(session.agentEntry != null && session.agentEntry.cursor >= 0 && session.agentEntry.cursor <= 10)
            {
                appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
                appendOutput("Warning: your password will expire in " + session.agentEntry.cursor + " days, use ");
                appendOutput("<a href=\"@sys%5Cchpass.scr?@sys%5Cchpass.dlg?myparametervalueB?devtype?devname?callscript\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=BLUE>Change Password</FONT></a>");
                appendOutput(" to update it.");
                appendOutput("</FONT><p>\n");
            }
            // Pending messages are shown before the launch and checked again after it, so a
            // message present after launchWindow returns is also shown once and then cleared.
            String message = session.outputBuffer.getString();
            if(!message.equals(""))
            {
                appendOutput("<script language=\"JavaScript1.2\">alert(\"" + message + "\");</script>");
                session.outputBuffer.setStringAs("", (short)4);
            }
            if(session.loginMode != 5 && customPage == null)
            {
                if(session.agentEntry != null)
                {
                    session.reference = "@sys/firstpage.scr??text/html";
                    launchWindow(NetTextUtil.splitTokens('?', "@sys/firstpage.scr??text/html", 100), null);
                }
            } else
            if(session.agentEntry != null)
            {
                String page;
                // customPage takes precedence over the SYSCUSTOMWEB attribute; when both are null,
                // nothing is launched.
                if(customPage != null)
                    page = customPage;
                else
                    page = session.agentEntry.getAttribute("SYSCUSTOMWEB", false);
                if(page != null)
                {
                    session.reference = page;
                    launchWindow(NetTextUtil.splitTokens('?', page, 100), null);
                }
            }
            message = session.outputBuffer.getString();
            if(!message.equals(""))
            {
                appendOutput("<script language=\"JavaScript1.2\">alert(\"" + message + "\");</script>");
                session.outputBuffer.setStringAs("", (short)4);
            }
        }
    }

    @Override
    protected final void finalize()
        throws Throwable
    {
        // Ensures a handler that was never released still lowers requestCount once; the closed
        // flag stops a second decrement.
        release();
        super.finalize();
    }
}
