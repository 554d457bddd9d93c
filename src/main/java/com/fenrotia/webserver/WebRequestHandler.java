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

    WebClient session;
    String    buffer;
    int       bufferLength;
    int       readOffset;
    int       bodyStart;
    CtrlWin   window;
    boolean   windowOpened;
    String    userName;
    boolean   keepAlive;
    boolean   pending;
    String    customPage;

    private boolean closed;
    static final String[] EMPTY_ARGS    = new String[0];
    static int            sessionSeed   = (int)ServerConfig.randomUpTo(10000);
    static int            clientCount   = 0;
    static WebRequestHandler current       = null;
    byte                  state         = 0;
    static int            pageCounter   = 1;
    static int            phpFileIndex  = 0;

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

    static int routeRequest(String[] paths, String[] targetPaths, String[] actionRoutes, WebClient holder)
    {
        String path;
        path = paths[0];
        int flag;
        if(holder.agentEntry == null && path.indexOf(".scr?", 1) != -1)
        {
            holder.status = 0;
            flag = 2;
        } else
        if(path.indexOf(".gif") == -1 && path.indexOf(".class") == -1 && path.indexOf(".htm") == -1 && path.indexOf(".avi") == -1 && path.indexOf(".wav") == -1)
        {
            String str;
            str = path.substring(1);
            if(str.equals("MYREFRESH") || str.equals("autorefresh"))
            {
                holder.status = 0;
                flag = 2;
            } else
            if(ServerConfig.initialized && str.indexOf("watchvideo.mp4") != -1)
            {
                holder.status = 0;
                actionRoutes[0] = "watchvideo";
                flag = 2;
            } else
            if(ServerConfig.initialized && str.indexOf("stopvideo") != -1)
            {
                holder.status = 0;
                actionRoutes[0] = "stopvideo";
                flag = 2;
            } else
            if(str.equals("DEVLIST_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = ServerConfig.logLevel == 0 ? 1 : 0;
                holder.status = 0;
                flag = 2;
            } else
            if(str.equals("MAPLIST_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 3;
                holder.status = 0;
                flag = 2;
            } else
            if(str.equals("FILES_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 6;
                holder.status = 0;
                flag = 2;
            } else
            if(str.equals("MAPVIEW_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 2;
                holder.status = 0;
                actionRoutes[0] = "SUBMAP";
                targetPaths[0] = "main";
                flag = 2;
            } else
            if(str.equals("HELP_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 4;
                holder.status = 0;
                flag = 2;
            } else
            if(str.startsWith("ALARM_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 0;
                holder.status = 0;
                if(holder.sessionUser != null)
                    holder.sessionUser = null;
                String str1;
                str1 = NetTextUtil.replaceAllMaybeIgnoreCase(str, "%3A", ":", false);
                int j;
                j = str1.indexOf(':');
                if(j != -1)
                    holder.sessionUser = str1.substring(j + 1);
                flag = 2;
            } else
            if(str.startsWith("FILES_PAGE"))
            {
                if(holder.loginMode == 5 && holder.agentEntry != null)
                    holder.agentEntry.removeAttribute("SYSCUSTOMWEB", true, false);
                holder.loginMode = 6;
                holder.status = 0;
                holder.inputBuffer.setStringAs("", (short)4);
                String str4;
                str4 = NetTextUtil.replaceAllMaybeIgnoreCase(str, "%40", "@", false);
                str4 = NetTextUtil.replaceAllMaybeIgnoreCase(str4, "%3A", ":", false);
                int j4;
                j4 = str4.indexOf(':');
                if(j4 != -1)
                {
                    String str5;
                    str5 = str4.substring(j4 + 12);
                    str5 = str5.replace('@', File.separatorChar);
                    holder.inputBuffer.setStringAs(str5, (short)4);
                }
                flag = 2;
            } else
            if(str.startsWith("LOG_OUT"))
            {
                if(holder.openState != 0)
                {
                    Action.dispatchAction("-", "-", "-", "-", holder, "LOG_OUT", 0, holder.mprNumber, 0, 0, 0, 0, 0, 0, null);
                    holder.openState = 0;
                    actionRoutes[0] = "LOG_OUT";
                }
                flag = 1;
            } else
            if(str.equals("OPEN_PREV"))
            {
                if(holder.openState != 0)
                {
                    actionRoutes[0] = "SUBMAP";
                    targetPaths[0] = "Upper";
                    if(holder.route != null)
                    {
                        targetPaths[0] = "main";
                        if(!holder.reserved)
                            flag = 2;
                        else
                            flag = 1;
                        return flag;
                    }
                    holder.pendingIndex = 0x7fff;
                    holder.selectedRow = 0x7fff;
                    Action.dispatchAction("-", "-", "-", "-", holder, "CLICK", 0, 0, 0, 0, 0, 0, 0, 0, null);
                }
                if(!holder.reserved)
                    flag = 2;
                else
                    flag = 1;
            } else
            if(str.startsWith("MAPIMAGECLICK?"))
            {
                if(holder.openState != 0)
                {
                    Vector vector1;
                    vector1 = new Vector();
                    try
                    {
                        Printf.scan(path.substring(15), "%d,%d", vector1);
                    }
                    catch(IOException ioexception) { }
                    holder.pendingIndex = ((Integer)vector1.elementAt(0)).intValue();
                    holder.selectedRow = ((Integer)vector1.elementAt(1)).intValue();
                    Point2 point;
                    point = new Point2(holder.pendingIndex, holder.selectedRow);
                    if(!holder.route.loaded)
                    {
                        for(int k = 0; k < holder.route.listeners.size(); k++)
                        {
                            NamedValue namedvalue;
                            namedvalue = (NamedValue)holder.route.listeners.elementAt(k);
                            if(namedvalue.value.equals("SUBMAP"))
                            {
                                GraphItem rectangle1;
                                rectangle1 = namedvalue.handler;
                                boolean flag2;
                                flag2 = false;
                                if(point.width >= rectangle1.x && point.width <= rectangle1.x + rectangle1.width && point.height >= rectangle1.y && point.height <= rectangle1.y + rectangle1.height)
                                    flag2 = true;
                                if(flag2)
                                {
                                    actionRoutes[0] = "SUBMAP";
                                    targetPaths[0] = namedvalue.name;
                                    if(!holder.reserved)
                                        flag = 2;
                                    else
                                        flag = 1;
                                    return flag;
                                }
                            }
                        }

                    }
                    Action.dispatchAction("-", "-", "-", "-", holder, "CLICK", 0, 0, 0, 0, 0, 0, 0, 0, null);
                }
                if(!holder.reserved)
                    flag = 2;
                else
                    flag = 1;
            } else
            if(str.startsWith("script?") || str.equals("MY_HOME"))
            {
                if(holder.agentEntry != null)
                {
                    String str2;
                    if(str.equals("MY_HOME"))
                    {
                        holder.timeoutSeconds = 99999;
                        str2 = "@sys/firstpage.scr??text/html";
                    } else
                    {
                        int ai1[];
                        ai1 = new int[1];
                        holder.timeoutSeconds = (int)NetTextUtil.parseNumber(str, ai1, 7);
                        str2 = urlDecode(str.substring(ai1[0] + 1));
                    }
                    holder.agentEntry.setAttribute("SYSCUSTOMWEB", str2, false, false);
                    holder.loginMode = 5;
                }
                holder.status = 0;
                flag = 2;
            } else
            if(str.indexOf("?callscript") != -1)
            {
                if(holder.agentEntry != null)
                {
                    String as1[];
                    boolean flag3;
                    as1 = NetTextUtil.splitTokens('?', urlDecode(NetTextUtil.replaceAll(str, "%2C", ",")), 100);
                    if(as1.length >= 4)
                    {
                        holder.reference = as1[2];
                        if(as1[2].indexOf("_LINK") != -1)
                            flag3 = true;
                        else
                            flag3 = false;
                        if(flag3)
                        {
                            int k1;
                            k1 = as1[as1.length - 1].indexOf(':');
                            if(k1 != -1 && holder.route != null)
                            {
                                int l1;
                                l1 = (int)NetTextUtil.parseNumber(as1[as1.length - 1], null, k1 + 1);
                                as1[as1.length - 1] = as1[as1.length - 1].substring(0, k1);
                                if(l1 < holder.route.observers.size())
                                {
                                    LedPlaceholder rectangle;
                                    rectangle = (LedPlaceholder)holder.route.observers.elementAt(l1);
                                    holder.route.ledPlaceholder = rectangle;
                                    if(as1[2].equals("MOVE_LINK") && DeviceMap.mapCounter == 0)
                                    {
                                        holder.route.loaded = true;
                                        holder.route.modified = true;
                                    }
                                }
                            }
                        }
                        if(!flag3 && as1.length >= 5 && (as1[4].equals("-") || as1[4].equals("")))
                        {
                            int l;
                            l = as1[as1.length - 1].indexOf(':');
                            if(l != -1)
                            {
                                as1[4] = as1[as1.length - 1].substring(l + 1);
                                as1[as1.length - 1] = as1[as1.length - 1].substring(0, l);
                            } else
                            if(holder.route != null && holder.route.namedValue != null)
                                as1[1] = holder.route.namedValue.name;
                            if(as1[2].equals("MOVE_DEVICE") && DeviceMap.mapCounter == 0 && holder.route != null)
                                holder.route.loaded = true;
                        }
                        if(!holder.reserved || as1.length < 5 || as1[0].indexOf("websetdevice") != -1)
                        {
                            String s1;
                            s1 = as1[1];
                            if(s1.equals("-") || s1.equals(""))
                                s1 = "@sys/empty.dlg";
                            paths[0] = "/" + as1[0] + "?" + s1 + "?" + as1[2] + "?" + as1[3] + "?text/html";
                            flag = 0;
                        } else
                        {
                            Action.openWindow(as1[0], as1[1], holder, null, as1);
                            flag = 1;
                        }
                    } else
                    {
                        flag = 0;
                    }
                }
                else
                {
                    holder.status = 0;
                    flag = 2;
                }
            } else
            {
                str.startsWith("OPEN_DEVICE");
                flag = 0;
            }
        } else
        {
            flag = 0;
        }
        return flag;
    }

    static TabSet findSessionWindow(int i, WebClient webclient)
    {
        int j;
        j = 0;
        do
        {
            if(j >= webclient.windows.size())
                break;
            CtrlWin ctrlwin;
            ctrlwin = (CtrlWin)webclient.windows.get(j);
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

    static String extractParam(String s, String s1, int i, int ai[])
    {
        String s2 = null;
        String s3;
        s3 = (new StringBuilder(String.valueOf(s1))).append("=").toString();
        int j;
        j = s.indexOf(s3, i);
        if(j != -1)
        {
            j += s3.length();
            int k = s.indexOf('&', j);
            if(k != -1)
                s2 = s.substring(j, k);
            else
                s2 = s.substring(j);
            if(ai != null)
            {
                if(k != -1)
                    ai[0] = k + 1;
                else
                    ai[0] = s.length();
            }
        } else
        {
            s2 = null;
        }
        return s2;
    }

    static boolean handleCommand(String s, WebClient holder, WebRequestHandler[] handlers, CtrlWin ctrlwin)
    {
        holder.lastRequestTime = System.currentTimeMillis() / 1000L;
        String[] field = new String[1];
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
            String message = (new StringBuilder(String.valueOf(prefix))).append(s.substring(cloneIndex + 5, portIndex)).append("\t\r\n").toString();
            if(holder.linkedClients != null)
            {
                for(int k = 0; k < holder.linkedClients.size(); k++)
                {
                    WebClient clone = (WebClient)holder.linkedClients.elementAt(k);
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
                    if(sheetNum != -1)
                    {
                        Action.closeWindow(dev, typ, "CLOSESHEET", dlg, holder, sheetNum, ctrlwin);
                        handlers[0].appendOutput("OK\t\r\n");
                        handled = true;
                    } else
                    {
                        CtrlWin target;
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
                            if(target != null && target.controlScripts != null && controlId > 0 && controlId < target.controlScripts.size())
                            {
                                String script = (String)target.controlScripts.elementAt(controlId);
                                if(script != null)
                                {
                                    CtrlWin scriptWin;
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
                                if(item != null && target.findGraph(controlId) == null && target.findGraph3D(controlId) == null)
                                {
                                    String cloneMessage;
                                    if(target.findTable(controlId) != null && line >= 0)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\ttable\t" + controlId + "\t" + line + "\t" + scroll + "\t\r\n";
                                    else
                                    if(target.findTree(controlId) != null && line >= 0)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\ttree\t" + controlId + "\t" + line + "\t\r\n";
                                    else
                                    if(item.left == 3)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\tbutton\t" + controlId + "\t\r\n";
                                    else
                                    if(item.left == 1)
                                        cloneMessage = (new StringBuilder("CHILDWND:")).append(target.sessionId).append(":CLONE3D:\tcheck\t").append(controlId).append("\t").append(item.checked == 0 ? "1" : "0").append("\t\r\n").toString();
                                    else
                                    if(item.left == 2)
                                        cloneMessage = "CHILDWND:" + target.sessionId + ":CLONE3D:\tradio\t" + controlId + "\t\r\n";
                                    else
                                    if(item.left == 7)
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
                if(handlers[0] == null)
                    handlers[0] = new WebRequestHandler(holder);
                WebClient target = WebClient.findByMpr(mprNum);
                if(target != null && target == holder && target.openState != 0)
                {
                    handlers[0].appendOutput("OK\t\r\n");
                    if(dev != null && !dev.equals(" ") && dev.indexOf(',') != -1)
                    {
                        String wifi = target.getProperty("WIFIPWR");
                        if(wifi == null || !dev.equals(wifi))
                            target.setProperty("WIFIPWR", dev);
                    }
                    String geo = target.getProperty("GEOLOCATION");
                    if(!(geo != null && dsc.equals(geo)) && !dsc.equals(" ") && dsc.indexOf(',') != -1)
                    {
                        target.setProperty("GEOLOCATION", dsc);
                        String geoAlert = target.getProperty("GEOALERT");
                        if(geoAlert != null)
                        {
                            String[] alertParts = NetTextUtil.splitTokens('\t', geoAlert, 7);
                            if(alertParts.length >= 7)
                            {
                                String normalMessage = "somevalue";
                                double threshold = -1.0;
                                double lat1 = -1.0;
                                double lon1 = -1.0;
                                double lat2 = -1.0;
                                double lon2 = -1.0;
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
                                    distance /= 1.609344;
                                    unit = "miles";
                                }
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

    static boolean isFileAllowed(String s, boolean flag, WebClient webclient, String s1)
    {
        boolean flag1;
        flag1 = true;
        if(s.endsWith("myca.key") || s.endsWith("myca.p12"))
        {
            if(ServerConfig.debugEnabled)
            {
                String s2;
                s2 = (new StringBuilder("did not allow file [")).append(s).append("], because ends with myca.key or myca.p12").toString();
                NetTools.postMessage("Server", s2, 1);
                System.out.println(s2);
            }
            return false;
        }
        if(flag && !s.toLowerCase().replace('\\', '/').startsWith(ServerConfig.pathSeparator.toLowerCase().replace('\\', '/')))
        {
            if(ServerConfig.debugEnabled)
            {
                String s3;
                s3 = (new StringBuilder("did not allow fullpath file [")).append(s).append("] because its path does not start from [").append(ServerConfig.pathSeparator).append("]").toString();
                NetTools.postMessage("Server", s3, 1);
                System.out.println(s3);
            }
            return false;
        }
        if(s.indexOf(".well-known") != -1 && s.indexOf("..") == -1)
            return true;
        if(webclient.agentEntry != null && webclient.hostName.equals(s1))
            return true;
        String extension;
        extension = ".xxx";
        int i;
        i = s.lastIndexOf('.');
        if(i != -1)
            extension = s.substring(i);
        if(i != -1 && !flag && (extension.equalsIgnoreCase(".htm") || extension.equalsIgnoreCase(".html") || extension.equalsIgnoreCase(".ico") || extension.equalsIgnoreCase(".js") || extension.equalsIgnoreCase(".css") || extension.equalsIgnoreCase(".gif") || extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg") || extension.equalsIgnoreCase(".jnlp") || extension.equalsIgnoreCase(".jar") || extension.equalsIgnoreCase(".bmp")))
            return true;
        WebClient finalwebclient;
        finalwebclient = findSessionByHost(s1);
        if(finalwebclient != null)
        {
            if(ServerConfig.debugEnabled)
            {
                String s7;
                if(finalwebclient.webOnly || finalwebclient.agentName == null)
                    s7 = (new StringBuilder("allow file [")).append(s).append("] to client [").append(s1).append("] because there is another session").toString();
                else
                    s7 = (new StringBuilder("allow file [")).append(s).append("] to agent [").append(finalwebclient.agentName).append("]").toString();
                NetTools.postMessage("Server", s7, 2);
            }
            return flag1;
        }
        String s6;
        s6 = "not authentic";
        if(ServerConfig.debugEnabled)
        {
            if(webclient.agentEntry != null)
                if(webclient.mprNumber == 0)
                    s6 = "mprnumb==0";
                else
                    s6 = "source failed";
            NetTools.postMessage("debug", (new StringBuilder("did not allow [")).append(s6).append("] to send [").append(s).append("]").toString(), 1);
        }
        flag1 = false;
        return false;
    }

    static boolean extractField(String s, String as[], String s1)
    {
        int i;
        i = s.indexOf(s1);
        if(i == -1)
            return false;
        i += s1.length();
        int j;
        j = s.indexOf(':', i);
        if(j != -1)
            as[0] = s.substring(i, j - i != 1 || !ServerConfig.fastIpProbe || s1.equals("BMP=") != true || s.length() <= j + 1 || s.charAt(j + 1) != '\\' && s.charAt(j + 1) != '/' ? j : s.indexOf(':', i + 2));
        else
            as[0] = s.substring(i);
        return true;
    }

    private static byte[] runPhpScript(String s, File file, String s1)
    {
        String s2;
        Writer writer = null;
        Process process = null;
        BufferedReader bufferedreader = null;
        String s3 = "";
        phpFileIndex++;
        if(phpFileIndex >= 40)
            phpFileIndex = 1;
        s2 = (new StringBuilder(String.valueOf(file.getAbsolutePath()))).append("/a").append(phpFileIndex).append(".php").toString();
        s2 = s2.replace('\\', '/');
        try
        {
            writer = new BufferedWriter(new FileWriter(s2));
            writer.write(s);
        }
        catch(IOException ioexception)
        {
            if(ServerConfig.debugEnabled)
                System.out.println((new StringBuilder("could not write php script")).append(s2).toString());
        }
        FileUtil.closeWriter(writer);
        try
        {
            if(s1.charAt(0) == '@')
                s1 = FileUtil.resolvePath(s1);
            String s4 = "php_gd2.dll";
            if(ServerConfig.persistEnabled)
                s4 = "php_gd2.so";
            if(ServerConfig.fastIpProbe)
            {
                String s5 = s1.replace('/', '\\');
                String s7 = s2.replace('/', '\\');
                if(s5.charAt(0) == '\\')
                    s5 = s5.substring(1);
                String as[];
                as = new String[7];
                as[0] = "php-cgi";
                as[1] = "-d";
                as[2] = (new StringBuilder("extension=")).append(s4).toString();
                as[3] = "-d";
                as[4] = (new StringBuilder("auto_prepend_file=")).append(s7).toString();
                as[5] = "-f";
                as[6] = s5;
                process = Runtime.getRuntime().exec(as, null, file);
                bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                s3 = "";
                for(String s8; (s8 = bufferedreader.readLine()) != null;)
                    s3 = (new StringBuilder(String.valueOf(s3))).append(s8).toString();

            } else
            {
                String as6[];
                as6 = new String[7];
                as6[0] = "php-cgi";
                as6[1] = "-d";
                as6[2] = (new StringBuilder("extension=")).append(s4).toString();
                as6[3] = "-d";
                as6[4] = (new StringBuilder("auto_prepend_file=")).append(s2).toString();
                as6[5] = "-f";
                as6[6] = s1;
                process = Runtime.getRuntime().exec(as6, null, file);
                bufferedreader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                s3 = "";
                for(String s8; (s8 = bufferedreader.readLine()) != null;)
                    s3 = (new StringBuilder(String.valueOf(s3))).append(s8).toString();
                process.waitFor();

            }
        }
        catch(Exception exception)
        {
            ServerConfig.logError((new StringBuilder("error running php-cgi")).append(exception.toString()).toString());
        }
        if(bufferedreader != null)
            try
            {
                bufferedreader.close();
            }
            catch(IOException ioexception1) { }
        if(process != null)
            process.destroy();
        return s3.getBytes();
    }

    // makes a value safe inside a single-quoted PHP string literal
    private static String phpEscape(String s)
    {
        if(s == null)
            return s;
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    static byte[] renderPhp(String s, String s1, String s2, String s3)
    {
        if(ServerConfig.initialized)
        {
            pageCounter = 1 + pageCounter;
            return ("" + pageCounter).getBytes();
        }
        int i;
        String s4;
        if(s1.charAt(0) == '@')
            s4 = FileUtil.resolvePath(s1);
        else
            s4 = s1;
        i = s4.lastIndexOf(File.separatorChar);
        if(i != -1)
            s4 = s4.substring(0, i);
        String s5;
        s5 = "<?php ";
        if(s2 != null)
        {
            s5 = (new StringBuilder(String.valueOf(s5))).append("$_SERVER['REQUEST_METHOD']='").append(phpEscape(s)).append("'; ").toString();
            if(s.equalsIgnoreCase("POST"))
            {
                s5 = (new StringBuilder(String.valueOf(s5))).append("$_SERVER['QUERY_STRING']='").append(phpEscape(s2)).append("'; ").toString();
                String as[];
                as = NetTextUtil.splitTokens('&', s2, 255);
                for(int j = 0; j < as.length; j++)
                {
                    String as4[];
                    as4 = NetTextUtil.splitTokens('=', as[j], 2);
                    s5 = (new StringBuilder(String.valueOf(s5))).append("$_POST['").append(phpEscape(as4[0])).append("']='").append(phpEscape(as4[1])).append("'; ").toString();
                }

            } else
            if(s.equalsIgnoreCase("GET") && s2.charAt(0) == '?')
            {
                s2 = s2.substring(1);
                s5 = (new StringBuilder(String.valueOf(s5))).append("$_SERVER['QUERY_STRING']='").append(phpEscape(s2)).append("'; ").toString();
                String as1[];
                as1 = NetTextUtil.splitTokens('&', s2, 255);
                for(int k = 0; k < as1.length; k++)
                {
                    String as5[];
                    as5 = NetTextUtil.splitTokens('=', as1[k], 2);
                    if(!as5[0].equals(""))
                        s5 = (new StringBuilder(String.valueOf(s5))).append("$_GET['").append(phpEscape(as5[0])).append("']='").append(phpEscape(as5[1])).append("'; ").toString();
                }

            }
        }
        String s6;
        s6 = (new StringBuilder(String.valueOf(s5))).append(" ?>").toString();
        File file;
        file = new File(s4);
        if(!file.exists())
            file.mkdir();
        byte abyte1[];
        abyte1 = runPhpScript(s6, file, s1);
        if(s3 != null)
        {
            Writer writer1;
            writer1 = FileUtil.openWriter(s3, "w");
            try
            {
                Printf.printf(writer1, "%s", new String(abyte1));
            }
            catch(IOException ioexception)
            {
            }
            FileUtil.closeWriter(writer1);
        }

        return abyte1;
    }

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
                WebClient webclient1;
                webclient1 = (WebClient)WebClient.clients.get(j);
                if(webclient1 == webclient)
                    continue;
                lockedvector = webclient1.windows;
            }
            for(int k = 0; k < lockedvector.size(); k++)
            {
                CtrlWin ctrlwin;
                ctrlwin = (CtrlWin)lockedvector.get(k);
                if(ctrlwin != CtrlWin.lastClosed && ctrlwin.sessionId == i)
                    return ctrlwin;
            }

        }

        return null;
    }

    static String getParam(String s, String s1)
    {
        String s2;
        s2 = extractParam(s, s1, 0, null);
        return s2;
    }

    static String stripSignature(String s)
    {
        s = NetTextUtil.replaceAllMaybeIgnoreCase(s, "=m1signm1=", "#", false);
        s = NetTextUtil.replaceAllMaybeIgnoreCase(s, "=m2persm2=", "%", false);
        return s.replace('`', '\t');
    }

    static String urlDecode(String s)
    {
        String s1;
        try
        {
            s1 = URLDecoder.decode(s, "UTF-8");
        }
        catch(Exception exception)
        {
            if(ServerConfig.debugEnabled)
            {
                System.out.println((new StringBuilder("bad url decoding exception ")).append(exception.getMessage()).toString());
                System.out.println((new StringBuilder("String=[")).append(s).append("]").toString());
            }
            s = NetTextUtil.replaceAll(s, "+", " ");
            s1 = s;
            if(s1.indexOf('%') != -1)
            {
                s1 = NetTextUtil.replaceAll(s1, "%21", "!");
                s1 = NetTextUtil.replaceAll(s1, "%20", " ");
                s1 = NetTextUtil.replaceAll(s1, "%40", "@");
                s1 = NetTextUtil.replaceAll(s1, "%3A", ":");
                s1 = NetTextUtil.replaceAll(s1, "%5C", "\\");
                s1 = NetTextUtil.replaceAll(s1, "%26", "&");
                s1 = NetTextUtil.replaceAll(s1, "%25", "%");
                s1 = NetTextUtil.replaceAll(s1, "%23", "#");
                s1 = NetTextUtil.replaceAll(s1, "%2F", "/");
                s1 = NetTextUtil.replaceAll(s1, "%2B", "+");
                s1 = NetTextUtil.replaceAll(s1, "%3B", ";");
                s1 = NetTextUtil.replaceAll(s1, "%7C", "|");
                s1 = NetTextUtil.replaceAll(s1, "%2C", ",");
                s1 = NetTextUtil.replaceAll(s1, "%3D", "=");
                s1 = NetTextUtil.replaceAll(s1, "%3F", "?");
                s1 = NetTextUtil.replaceAll(s1, "%24", "$");
                s1 = NetTextUtil.replaceAll(s1, "%22", "\"");
                s1 = NetTextUtil.replaceAll(s1, "%3C", "<");
                s1 = NetTextUtil.replaceAll(s1, "%3E", ">");
                s1 = NetTextUtil.replaceAll(s1, "%5E", "^");
                s1 = NetTextUtil.replaceAll(s1, "%7E", "~");
                s1 = NetTextUtil.replaceAll(s1, "%60", "`");
                s1 = NetTextUtil.replaceAll(s1, "%5B", "[");
                s1 = NetTextUtil.replaceAll(s1, "%5D", "]");
                System.out.println((new StringBuilder("StrinR=[")).append(s1).append("]").toString());
            }
        }
        return s1;
    }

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

    final int readChunk(String s[])
    {
        if(readOffset < bufferLength)
        {
            if(readOffset == 0)
            {
                // replace the placeholder length with the real body length
                int i = buffer.indexOf("Content-Length: 1 ");
                if(i != -1)
                {
                    String s1;
                    s1 = "" + buffer.substring(bodyStart).getBytes().length; // bytes as pumpSession sends them
                    String s2 = (new String(buffer.substring(0, i + 16))).concat(s1);
                    s2 = (new StringBuilder(String.valueOf(s2))).append(buffer.substring(i + 17)).toString();
                    buffer = s2;
                    bufferLength = buffer.length();
                }
            }
            int j = bufferLength - readOffset;
            j = Math.min(10000, j);
            s[0] = buffer.substring(readOffset, readOffset + j);
            readOffset += j;
            return 1;
        } else
        {
            return 0;
        }
    }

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

    final void writeWindowHtml(CtrlWin ctrlwin, int i)
    {
        window = ctrlwin;
        Dialog dialog = ctrlwin.page;
        GraphItem rectangle;
        if(i == 0)
        {
            window.sessionId = RequestDispatcher.nextSequence();
            appendOutput("<!doctype html><html>\n<head><meta charset=\"utf-8\" />\n<meta name=\"viewport\" content=\"user-scalable=yes, width=device-width,height=device-height, initial-scale=1.0, maximum-scale=2.0\" />\n<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" /><meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\" /><meta name=\"mobile-web-app-capable\" content=\"yes\" /><link rel=\"shortcut icon\"  href=\"apple-touch-icon.png\"><link rel=\"apple-touch-icon\" href=\"sysv.gif\"/><link rel=\"apple-touch-icon-precomposed\" href=\"sysv.gif\"/>");
            if(ServerConfig.debugEnabled && !ServerConfig.initialized && FileUtil.exists2("@web/myclient.js"))
            {
                appendOutput((new StringBuilder("<script src=\"../jquery.min.js?")).append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../jquery.jstree.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../myclient.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../mytable.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../mygraph.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../mytree.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../xctrl.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../mysheet.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../grnwin.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../webgl-utils.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../glMatrix.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../opengldevice.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../mygraph3d.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../drawprim.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").append("<script src=\"../html2canvas.js?").append(ServerConfig.startTimeSecs).append("\"></script>\n").toString());
            } else
            {
                String s;
                s = (new StringBuilder("<script src=\"../client_min.js?")).append(ServerConfig.startTimeSecs).append("\"></script>\n").toString();
                appendOutput(s);
                s = "<script src=\"../jquery.jstree.js\"></script>\n";
                appendOutput(s);
            }
            appendOutput((new StringBuilder("<script> var mainwinport=")).append(window.sessionId).append("; </script>\n").toString());
            appendOutput((new StringBuilder("<title>")).append(dialog.title).append("</title>\n").append("</head><body style=\"background-color:#E8E8E8; font-size:").append(dialog.pixelHeight).append("px; \">\n").toString());
        }
        String s4;
        s4 = (new StringBuilder("font-size:")).append(dialog.pixelHeight - 2).append("px;").toString();
        if(!dialog.title.equals("cmmc"))
        {
            s4 = "";
            dialog.pixelHeight = (int)((double)dialog.pixelHeight * 1.2D);
            dialog.pixelWidth = (int)((double)dialog.pixelWidth * 1.4D);
        }
        int j;
        j = dialog.pixelHeight;
        if(dialog.hasSysMenu)
            j = 0;
        rectangle = new GraphItem(0, 0, dialog.width + 5, dialog.height + j + 4);
        Dialog.scale(rectangle, dialog.pixelWidth, dialog.pixelHeight);
        rectangle.width -= 4;
        rectangle.height -= 6;
        int k = rectangle.height;
        int l = rectangle.width;
        String s7 = "";
        if(i != 0)
            s7 = (new StringBuilder(" z-index:")).append(i + 10).append("; ").toString();
        String s9;
        s9 = "z-index:1;";
        if(i != 0)
            s9 = (new StringBuilder(" z-index:")).append(i + 11).append("; ").toString();
        if(i == 0)
            appendOutput("\n<div style=\" border:1px solid black; position:absolute; top:0px; left:0px;   width: " + l + "px; height:" + k + "px;  \" >");
        rectangle.height = j + 3;
        int j1 = rectangle.height;
        String s10 = (new StringBuilder("height: ")).append(rectangle.height).append("px; ").toString();
        // border style, kept across controls
        String s11 = "";
        if(!dialog.hasSysMenu && window.sheet == null && window.panelId == 0)
        {
            appendOutput("\n<div ");
            String s12 = ">" + dialog.title + "</div>";
            appendOutput("id=\"mytitle\"  style=\" " + s7 + " background-color:#888888; cursor:default; " + " color:white; " + " text-align:left; " + "text-indent: 4px; font-weight:bold; font-size:" + j + "px; position: absolute; top: " + rectangle.y + "px; left: " + (rectangle.x + j1) + "px; " + "width: " + (l - j1) + "px; " + s10 + " \"" + s12);
            appendOutput("\n<button id=\"2\" type=\"button\" onclick=\"myclick(this,1,this.parentNode.children[7]);\" style=\" " + s7 + " position: absolute; top:0px; right:0px;  color:red; font-weight:bold;  " + s10 + " \"    >X</button>");
            j1 -= 2;
            String s17 = (new StringBuilder("\n<img width=\"")).append(j1).append("\" height=\"").append(j1).append("\" ").append("src=\"../sysv.gif\"  ").append("style=\" ").append(s7).append(" ").append(" position: absolute; top:0px; left:0px;  border:1px solid black; \"").append("   />").append("\n").toString();
            appendOutput(s17);
            String s19 = "\n<div id=\"mytopside\"    " + "onmousedown=\"sidedown(this);\"   " + "style=\" " + s9 + " cursor:n-resize; position: absolute; top:0px;     left:0px;   height:5px; width:inherit; \"></div>";
            appendOutput(s19);
            String s21 = "\n<div id=\"mybottomside\" " + "onmousedown=\"sidedown(this);\"   " + "style=\" " + s9 + " cursor:s-resize; position: absolute; bottom:-5px; left:0px;   height:5px; width:inherit; \"></div>";
            appendOutput(s21);
            String s22 = "\n<div id=\"myleftside\"   " + "onmousedown=\"sidedown(this);\"   " + "style=\" " + s9 + " cursor:w-resize; position: absolute; top:0px;     left:0px;   height:inherit; width:5px; \"></div>";
            appendOutput(s22);
            String s23 = "\n<div id=\"myrightside\"  " + "onmousedown=\"sidedown(this);\"   " + "style=\" " + s9 + " cursor:e-resize; position: absolute; top:0px;     right:-5px; height:inherit; width:5px; \"></div>";
            appendOutput(s23);
            j += 4;
        }
        String s24;
        s24 = "#E8E8E8";
        String s5;
        s5 = "black";
        if("g".charAt(0) != 'g')
        {
            if("g".charAt(0) == 'w')
            {
                s5 = "black";
                s24 = "white";
            } else
            if("g".charAt(0) == 'b')
            {
                s5 = "white";
                s24 = "black";
            }
        }
        String s33;
        s33 = (new StringBuilder("\n<div class=\"mywindow\" style=\" ")).append(s7).append("  overflow:auto;  background-color:").append(s24).append("; ").append("color:").append(s5).append("; ").append("position: absolute; top:").append(j).append("px; left:0px;   width: ").append(l).append("px; height:").append(k - j).append("px;    ").append("\">").toString();
        appendOutput(s33);
        for(int j2 = dialog.controls.size() - 1; j2 >= 0; j2--)
        {
            ControlItem controlitem = (ControlItem)dialog.controls.elementAt(j2);
            controlitem.right += 2;
            controlitem.cellWidth -= 2;
            controlitem.bottom += 2;
            controlitem.cellHeight -= 2;
            controlitem.parent = dialog;
            String s34 = " />";
            String s1 = "";
            String heightStyle = null;
            appendOutput("\n");
            String s = controlitem.text;
            if(s == null)
                s = "";
            String s25 = "";
            if("g".charAt(0) == 'b')
                s25 = " background-color:black; color:white; ";
            else
            if("g".charAt(0) == 'w')
                s25 = " background-color:white; color:black; ";
            String s27 = "";
            rectangle.x = controlitem.right;
            rectangle.y = controlitem.bottom;
            rectangle.width = controlitem.cellWidth;
            rectangle.height = controlitem.cellHeight;
            Dialog.scale(rectangle, dialog.pixelWidth, dialog.pixelHeight);
            boolean flag2 = false;
            switch(controlitem.left)
            {
            case 1: // '\001'
                appendOutput("<div class=\"checkdiv\" ");
                s34 = "><input type=\"CHECKBOX\" value=\"ch" + controlitem.top + "\" id=\"ch" + controlitem.top + "\"  onclick=\"myclick(this,1,this.parentNode.parentNode);\"    /><label for=\"ch" + controlitem.top + "\">" + s + "</label></div> ";
                break;

            case 2: // '\002'
                appendOutput("<div class=\"radiodiv\" ");
                s34 = "><input type=\"radio\" value=\"rd" + controlitem.top + "\" id=\"rd" + controlitem.top + "\" onclick=\"myclick(this,1,this.parentNode.parentNode);\"     /><label for=\"rd" + controlitem.top + "\">" + s + "</label></div> ";
                break;

            case 3: // '\003'
                if(controlitem.cellHeight > 4 && controlitem.cellWidth > 4)
                {
                    appendOutput("<button type=\"button\" onmouseover=\"mymouseover(this,1,this.parentNode);\" onmouseout=\"mymouseover(this,2,this.parentNode);\"   onclick=\"myclick(this,1,this.parentNode);\"   ondblclick=\"myclick(this,2,this.parentNode);\"  ");
                    s34 = ">" + s + "</button>";
                    break;
                }
                // a thin button is drawn as a separator line
                flag2 = true;
                if(controlitem.cellHeight <= 4)
                {
                    rectangle.width -= 4;
                    rectangle.height = 2;
                } else
                if(controlitem.cellWidth <= 4)
                {
                    rectangle.width = 2;
                    rectangle.height -= 4;
                }
                controlitem.style = 1;
                s11 = "border-style:groove;";
                appendOutput("<span ");
                s34 = "></span>";
                break;

            case 4: // '\004'
                appendOutput("<span ");
                s34 = ">" + s + "</span>";
                break;

            case 5: // '\005'
            case 10: // '\n'
            case 11: // '\013'
                if(controlitem.left == 11)
                {
                    appendOutput("<textarea  class=\"myeditm\" autocapitalize=\"off\" autocorrect=\"off\" autocomplete=\"off\" spellcheck=\"false\" onchange=\"myclick(this,1,this.parentNode);\"   onkeyup=\"myclick(this,1,this.parentNode);\"   onkeypress=\"mykeypressed(event,this);\"  ");
                    s34 = ">" + s + "</textarea>";
                    break;
                }
                if(controlitem.left == 10)
                {
                    appendOutput("\n<input name = \"DummyUsername\" type=\"text\" style=\"display:none;\">\n");
                    appendOutput("<input name = \"DummyPassword\" type=\"password\" style=\"display:none;\">\n");
                    appendOutput("<input class=\"myedit\" type=\"password\" value=\"" + s + "\"  onchange=\"myclick(this,1,this.parentNode);\"   onkeyup=\"myclick(this,1,this.parentNode);\"   onkeypress=\"mykeypressed(event,this);\"  ");
                    heightStyle = "";
                    break;
                }
                appendOutput("<input class=\"myedit\" type=\"text\" autocapitalize=\"off\" autocorrect=\"off\" autocomplete=\"off\"  spellcheck=\"false\" value=\"" + s + "\"      onchange=\"myclick(this,1,this.parentNode);\"   onkeyup=\"myclick(this,1,this.parentNode);\"   onkeypress=\"mykeypressed(event,this);\"  ");
                heightStyle = "";
                break;

            case 6: // '\006'
            case 9: // '\t'
                s25 = " background-color:white;   border:1px solid black; ";
                s27 = "font-family:monospace; ";
                appendOutput("<div class=\"tablediv\" ");
                s1 = "overflow:auto;  ";
                s34 = "><table BGCOLOR=white BORDERCOLOR=black cellspacing=\"0\" cellpadding=\"0\" border=\"0\" ></table></div>";
                break;

            case 7: // '\007'
                appendOutput("<select class=\"mycombo\"  onchange=\"myclick(this,1,this.parentNode);\"   ");
                s34 = "></select>";
                heightStyle = "";
                break;

            case 12: // '\f'
                appendOutput("<fieldset ");
                s34 = "><legend>" + s + "</legend></fieldset>";
                rectangle.width -= 3;
                rectangle.height -= 3;
                s25 = "  padding: 0px; background-color:#E8E8E8; margin:0px;  ";
                break;

            default:
                continue;
            }
            if(controlitem.style != 0)
            {
                if(!flag2)
                {
                    s11 = " border:1px solid black; ";
                    rectangle.width -= 2;
                    rectangle.height -= 2;
                }
            } else
            {
                s11 = "";
            }
            if(heightStyle == null)
                heightStyle = "height: " + rectangle.height + "px; ";
            int i4;
            i4 = rectangle.y + 0;
            String s40;
            if(controlitem.top == 2)
                s40 = "color:red;";
            else
            if(controlitem.top == 1)
                s40 = "color:green;";
            else
                s40 = s4;
            appendOutput("id=\"" + "" + controlitem.top + "\" style=\"position: absolute; top: " + i4 + "px; left: " + rectangle.x + "px; width: " + rectangle.width + "px; " + s27 + s1 + heightStyle + s11 + s25 + s40 + " \"" + s34);
        }

        appendOutput("\n</div>");
        if(i == 0)
        {
            appendOutput("\n</div>");
            appendOutput("\n</body></html>");
        }

    }

    final void writeLoginForm(String s, String s1)
    {
        int i;
        if(s != null)
            appendOutput((new StringBuilder("<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=RED WEIGHT=BOLD><p>")).append(s).append("</FONT>\n").toString());
        i = RequestDispatcher.nextSequence();
        String s2;
        s2 = session.messageBuffer;
        if(s2.equals(""))
            s2 = ServerConfig.selfIpAddress;
        if(s2.indexOf(':') != -1)
            session.name = "[" + s2 + "]";
        else
            session.name = s2;
        appendOutput((new StringBuilder("<FORM NAME=\"myform\" METHOD=\"POST\" ACTION=\"http")).append(session.clientAddress).append("://").append(s1).append(":").append(session.defaultTimeout).append("/MPR=").append(i).append(":/\">\n").toString());
        appendOutput("User Name:<INPUT TYPE=TEXT NAME=\"username\" SIZE=20 VALUE= > \n");
        appendOutput("Password :<INPUT TYPE=PASSWORD NAME=\"password\" SIZE=20 VALUE= > \n");
        appendOutput("<INPUT TYPE=SUBMIT NAME=\"mybutton\" VALUE=\"Login!\">\n");
        appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=BLUE WEIGHT=BOLD><p>\n");
        appendOutput("First time defaults: \n");
        appendOutput("enter \"Admin\" as \"User Name\" and leave \"Password\" empty.</p>\n");
        if(!ServerConfig.initialized)
        {
            appendOutput("<p><input type=\"radio\" name=\"donotusejava\" value=\"html\" checked>Use HTML5 GUI");
            appendOutput(" <input type=\"radio\" name=\"donotusejava\" value=\"java\">Use Java(if available)</p>");
        }
        appendOutput("</FORM>\n");
        appendOutput("</FONT>\n");
        appendOutput("<FONT FACE=\"Times New Roman\" SIZE=4 WEIGHT=BOLD><p>\n");
        appendOutput((new StringBuilder("<br><a href=\"application\">Advanced HTML5 GUI ")).append(ServerConfig.getVarValue(ServerConfig.configVars, "!!!sysVersionString")).append("</a> (better for desktop and tablet browsers)").toString());
        appendOutput("</FONT>\n");
        String s12;
        s12 = session.outputBuffer.getString();
        if(!s12.equals(""))
        {
            appendOutput((new StringBuilder("<script language=\"JavaScript1.2\">alert(\"")).append(s12).append("\");</script>").toString());
            session.outputBuffer.setStringAs("", (short)4);
        }
    }

    final void launchWindow(String as[], String s)
    {
        boolean flag;
        flag = false;
        if(as.length >= 3 && as[2].indexOf("_LINK") != -1)
            flag = true;
        if(!flag && as.length >= 4 && (as[3].equals("-") || as[3].equals("")))
        {
            if(as[as.length - 1].charAt(0) == ':')
                as[3] = as[as.length - 1].substring(1);
            else
            if(session.route != null && session.route.namedValue != null)
                as[3] = session.route.namedValue.name;
            if(as[2].equals("MOVE_DEVICE") && DeviceMap.mapCounter == 0 && session.route != null)
                session.route.loaded = true;
        }
        Vector vector;
        vector = null;
        for(int i = 0; i < as.length; i++)
        {
            if(i == 0)
                vector = new Vector(3, 1);
            VariableList variablelist;
            variablelist = new VariableList("par" + i);
            if(!as[i].equals("NotInitialized"))
                variablelist.ensureVar(0).value.setStringAs(as[i], (short)4);
            vector.add(variablelist);
        }

        windowOpened = true;
        window = CtrlWin.openWindow(as[0], s, session.agentEntry, session, this, vector, null, false, 0, null);
    }

    final void writePageHeader(String as[], String s, int i, String s1, String s2)
    {
        String s3;
        s3 = ServerConfig.getVarValue(ServerConfig.configVars, "!!!sysOEMstring");
        if(!(!s3.equalsIgnoreCase("META") && !s3.equalsIgnoreCase("ICMP") && !s3.equalsIgnoreCase("OZC") && !s3.equalsIgnoreCase("JCN") || ServerConfig.debugEnabled || session.openState != 0 && session.agentEntry != null && (as == null || !as[0].equals("LOG_OUT"))))
        {
            appendOutput((new StringBuilder("<!doctype html><html>\n")).append("<head><meta http-equiv=\"refresh\" content=\"0; url=/application\" /><title>wait...</title> wait... \r\n").append("</head>\r\n").append("<body BGCOLOR=\"#E8E8E8\">\r\n").toString());
            return;
        }
        String s5 = "<base TARGET=\"firstframe\">";
        if(session.openState == 0 || as != null && as[0].equals("LOG_OUT"))
            s5 = "<base TARGET=\"_top\">";
        if(session.agentEntry != null && session.openState != 0 && session.agentEntry.getAttribute("SYSCUSTOMWEB", false) != null)
            i = session.timeoutSeconds;
        int j;
        j = i != 0 ? i : session.timeoutSeconds;
        Vector vector;
        vector = new Vector(10, 1);
        vector.add(ServerConfig.appName);
        vector.add(s5);
        vector.add(Integer.valueOf(j));
        vector.add(WebServer.secureSuffix);
        vector.add(s1);
        vector.add(Integer.valueOf(WebServer.port));
        vector.add(Integer.valueOf(session.mprNumber));
        vector.add(s2);
        vector.add(session.bannerPath);
        vector.add(ServerConfig.appName);
        vector.add(session.messageBuffer);
        String s9;
        s9 = null;
        if(session.agentEntry != null)
            s9 = session.agentEntry.getAttribute("SYSWEBTITLE", false);
        if(s9 == null && session.agentEntry != null && session.openState != 0)
            vector.add(" , User=\"" + session.agentEntry.userName + "\"");
        else
        if(s9 != null)
            vector.add(s9);
        else
            vector.add("");
        if(session.receivedCounter.getLong() == 0L)
        {
            String remotePage = WebServer.remotePage;
        }
        try
        {
            appendOutput(Printf.format("<!doctype html><html>\n" + "<head>" + "<title>%s Remote Access</title> %s \r\n" + "<meta charset=\"utf-8\" />\n" + "<meta name=\"viewport\" content=\"user-scalable=yes, width=device-width,height=device-height, initial-scale=1.0, maximum-scale=1.5\" />\n" + "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n" + "<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\" />\n" + "<link rel=\"apple-touch-icon\" href=\"sysv.gif\"/>\n" + "<link rel=\"apple-touch-icon-precomposed\" href=\"sysv.gif\"/>\n" + "<meta HTTP-EQUIV=\"REFRESH\"  CONTENT=\"%d;" + "URL=http" + "%s" + "://" + "%s" + ":" + "%d" + "/" + "MPR=" + "%d" + ":/" + "%s" + "\">\n" + "</head>\r\n" + "<body BGCOLOR=\"#E8E8E8\">\r\n" + "<h3><center>" + " <img src=\"%s\" border=2>" + "  " + "</center></h3><p>\r\n" + "<h3><center>" + "%s" + " Remote Access,  Server IP=" + "%s" + " " + "%s" + "</center></h3><p>\r\n", vector));
            if(s != null)
                appendOutput(Printf.format("<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=BLUE WEIGHT=BOLD><p>%s</FONT>\n", s));
        }
        catch(IOException ioexception) { }
    }

    final boolean writeFileContents(String s)
    {
        String s1 = FileUtil.resolvePath(s);
        BufferedReader bufferedreader = FileUtil.openReader(s);
        if(bufferedreader != null)
        {
            BufferedReader as[] = new BufferedReader[1];
            as[0] = bufferedreader;
            String s2;
            do
            {
                s2 = FileUtil.readLogicalLine(as, s1, false);
                if(s2 == null)
                    break;
                int i;
                i = s2.indexOf("//");
                if(i != -1)
                {
                    if(i == 0)
                        continue;
                    s2 = s2.substring(0, i);
                }
                if(s2.length() != 0 && s2.startsWith("//") != true)
                    appendOutput(s2 + "\r\n");
            } while(true);
            if(as[0] != null)
            {
                FileUtil.closeReader(as[0]);
                as[0] = null;
            }
            return true;
        }
        return false;
    }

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

    final void truncateOutput()
    {
        buffer = buffer.substring(0, bodyStart);
        bufferLength = bodyStart;
        readOffset = 0;
    }

    final void writeAccessPage(String s)
    {
        String s1;
        s1 = null;
        if(session.agentEntry == null)
        {
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
            appendOutput("Access is NOT AUTHORIZED /not authenticated/");
            s1 = "not authenticated";
        } else
        if(!session.hostName.equals(s))
        {
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
            appendOutput("Access is NOT AUTHORIZED /source check failed/");
            s1 = "source check failed";
        } else
        if(session.mprNumber == 0)
        {
            appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
            appendOutput("Access is NOT AUTHORIZED /mprnumb=0 check failed/");
            s1 = "mprnumb=0 check failed";
        }
        if(s1 != null)
        {
            if(ServerConfig.debugEnabled)
                NetTools.postMessage("Debug", "did not allow access: [" + s1 + "]", 1);
        } else
        {
            if(session.messageBuffer.equals(""))
                session.messageBuffer = ServerConfig.selfIpAddress;
            if(session.messageBuffer.indexOf(':') != -1)
            {
                session.name = "[" + session.messageBuffer + "]";
            } else
            {
                session.name = session.messageBuffer;
            }
            if(session.agentEntry != null && session.agentEntry.cursor >= 0 && session.agentEntry.cursor <= 10)
            {
                appendOutput("<FONT FACE=\"Times New Roman\" SIZE=2 COLOR=RED WEIGHT=BOLD><p>\n");
                appendOutput("Warning: your password will expire in " + session.agentEntry.cursor + " days, use ");
                appendOutput("<a href=\"@sys%5Cchpass.scr?@sys%5Cchpass.dlg?myparametervalueB?devtype?devname?callscript\"><FONT FACE=\"Times New Roman\" SIZE=2 COLOR=BLUE>Change Password</FONT></a>");
                appendOutput(" to update it.");
                appendOutput("</FONT><p>\n");
            }
            String s3;
            s3 = session.outputBuffer.getString();
            if(!s3.equals(""))
            {
                appendOutput((new StringBuilder("<script language=\"JavaScript1.2\">alert(\"")).append(s3).append("\");</script>").toString());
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
                String s4;
                if(customPage != null)
                    s4 = customPage;
                else
                    s4 = session.agentEntry.getAttribute("SYSCUSTOMWEB", false);
                if(s4 != null)
                {
                    session.reference = s4;
                    launchWindow(NetTextUtil.splitTokens('?', s4, 100), null);
                }
            }
            String s5 = session.outputBuffer.getString();
            if(!s5.equals(""))
            {
                String s6 = (new StringBuilder("<script language=\"JavaScript1.2\">alert(\"")).append(s5).append("\");</script>").toString();
                appendOutput(s6);
                session.outputBuffer.setStringAs("", (short)4);
            }
        }
    }

    @Override
    protected final void finalize()
        throws Throwable
    {
        release();
        super.finalize();
    }
}
