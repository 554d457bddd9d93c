/*
 * Runs a small HTTP server whose state lives entirely in static fields shared by every connection.
 * start records the port and scheme, loads MIME types, fills the allowed-host list from
 * configuration, writes the port and secure flag back to configuration, creates the default
 * session and only then creates the listener thread. The request helpers split and decode the
 * request line, read the Host and User-Agent headers into a WebClient, filter hosts, map a request
 * to a WebClient session and write a complete 200 response. handleAgentConnection answers an
 * agent's connect line, logs it in, replies with a session number and hands the socket to a
 * ClientConnection. stop closes the listening socket and empties the client list.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public final class WebServer
{
  static boolean initialized = false;
  /**
   * Listening port; start replaces this default with its webPort argument.
   */
  public static int port = 80;
  public static boolean secure = false;
  /**
   * Set by start to "s" when secure and "" otherwise, so that "http" + secureSuffix gives the
   * scheme, as in the http%s of remotePage's refresh URL.
   */
  public static String secureSuffix = "";
  /**
   * Set by start together with secureSuffix: "wss" when secure, "ws" otherwise.
   */
  static String webSocketScheme = "ws";
  /**
   * Null until start runs; if mime.prp cannot be loaded it stays an empty Properties rather than
   * null.
   */
  static Properties mimeTypes = null;
  /**
   * stop closes this socket.
   */
  public static ServerSocket serverSocket = null;
  public static boolean running = false;
  /**
   * Host patterns filled by start from the !!!sysAllowedHosts variable; when it is null or empty,
   * isHostAllowed accepts every host.
   */
  static LockedVector allowedHosts = null;
  /**
   * Created by start with an empty host and number 0; findSession returns it for requests that
   * carry no MPR= and are not for "/" or an application path.
   */
  static WebClient defaultSession = null;

  /**
   * Sends one whole HTTP/1.0 200 response and closes the stream, returning the body length on
   * success or -1 if any write fails. Content-Length always comes from b.length, so a 5-byte array
   * gives "Content-Length: 5" and a return value of 5.
   */
  static int writeResponse(byte[] b, BufferedOutputStream os, String contentType, boolean noCache)
    {
      int sentBytes = -1;
      try
      {
        os.write("HTTP/1.0 200 OK\r\n".getBytes());
        os.write(("Content-Length: " + b.length + "\r\n").getBytes());
        if (noCache) {
            os.write("Cache-Control: no-cache, must-revalidate\r\n".getBytes());
        }
        // The Content-Type line carries the blank line that ends the headers, so it has to be the
        // last header written; anything written after it becomes part of the body.
        if(contentType != null)
          os.write(("Content-Type: " + contentType +"\r\n\r\n").getBytes());
        else
          os.write("Content-Type: text/html\r\n\r\n".getBytes());
        // An empty body is only counted in the header; the return value is then 0, not -1.
        if(b.length != 0)
          os.write(b);
        os.flush();
        // Closing ends the connection after this single response, which matches the HTTP/1.0
        // status line sent without keep-alive.
        os.close();
        sentBytes = b.length;
      } catch (Exception ex) {
        // Best-effort error reply on the same stream; any IOException it raises is swallowed, so
        // the caller only sees the -1 result and the logged error.
        try { 
            os.write("HTTP/1.0 400 No can do\r\n".getBytes());
            os.write("Content-Type: text/html\r\n\r\n".getBytes());
            os.flush();
            os.close(); 
        } catch (IOException ioe) {}
        ServerConfig.logError("Error sending memory file " + ex);
      }
      return sentBytes;
    }

    
    /**
     * Template with one %d placeholder, which fills the mprnumb applet parameter.
     */
    public static String appletPage = 
           "<!doctype html><html><head><title>Do Not Close!</title>" +
           "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>\n" +
           "<body><body BGCOLOR=\"#E8E8E8\">\n" +
           "<applet code=devwin archive=\"devwin.jar,jogl/gluegen-rt.jar,jogl/jogl-all.jar\" width=900 height=1 >\n" +
           "<param name=mprnumb value=\"%d\">\n" +
           "<param name=serverplat value=\"java\">\n" +
           "Sorry, looks like your browser doesn't support Java applets\n" +
           "</applet></body></html>\n";
    /**
     * Template whose placeholders, in order, are: a name and extra head markup for the title, the
     * refresh delay in seconds, the secure suffix, host, port and MPR number of the refresh URL, a
     * background image URL, and then a name, server IP and trailing text for the heading. The
     * refresh target has the form http[s]://host:port/MPR=n:/autorefresh.
     */
    static String remotePage = 
           "<!doctype html><html>\n" +
           "<head><title>%s Remote Access</title> %s \r\n" +
           "<meta charset=\"utf-8\" />\n" +
           "<meta name=\"viewport\" content=\"user-scalable=yes, width=device-width,height=device-height, initial-scale=1.0, maximum-scale=1.5\" />\n" +
           "<meta name=\"apple-mobile-web-app-capable\" content=\"yes\" />\n" +
           "<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"black\" />\n" +
           "<link rel=\"apple-touch-icon\" href=\"sysv.gif\"/>\n" +
           "<link rel=\"apple-touch-icon-precomposed\" href=\"sysv.gif\"/>\n" +
           "<meta HTTP-EQUIV=\"REFRESH\"  CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/autorefresh\">\n" +
           "</head>\r\n" +     
           "<body style=\" padding: 130px 0px 0px 0px; overflow: auto; color:white; \" bgcolor=\"#000000\" >\r\n" +   
           "<DIV style=\"width: 100%; left: 0px; top: 0px; height: 130px; overflow: hidden; position: fixed; z-index: 100; background-color: #000000;  white-space: nowrap;\">" +
            "<div  style=\"width:100%; height:48px; backgroundRepeat:repeat-x; background-image:url('%s');\" ></div>" +
            "<h3><center>%s Remote Access,  Server IP=%s %s</center></h3></div>" ;                                    

        
  /**
   * Chooses the WebClient for a request line held in subs[0], rewriting subs[0] in place and
   * reporting through isApplet[0] whether the request is an application page. An explicit MPR=
   * number selects that session; "/" and application paths get a new sequence number, or reattach
   * to a running window by PRT=; anything else shares defaultSession.
   */
  static WebClient findSession(String[] subs, int mprSpace, String host, String secureSuffix, int mprPos, boolean[] isApplet)
    {
      int session = 0,x,y;
      // isApplet is an output slot and is reset first, so a stale true from an earlier call cannot
      // leak through.
      isApplet[0] = false;
      int pos = subs[0].indexOf("MPR=");
      if(pos != -1)
      {
          int[] ll = new int[1];
          // ll[0] receives the end position that parseNumber reports for the number, which is used
          // just below to cut the MPR segment out.
          session = (int)NetTextUtil.parseNumber(subs[0],ll,pos + 4);
          // The MPR=n: segment is removed only when it directly follows " /" (so it is the first
          // path segment), mprSpace equals mprPos, and the request is not /RPC2. Removing it keeps
          // "GET /" and resumes two characters past the reported number end, so that later code
          // sees the real path.
          if(mprSpace == mprPos && subs[0].charAt(pos - 1) == '/' && subs[0].charAt(pos - 2) == ' ' &&
              subs[0].indexOf("/RPC2") == -1)
          {
            subs[0] = subs[0].substring(0,pos) + subs[0].substring(ll[0] + 2);
          }
          if(subs[0].indexOf("LOADGIF") != -1)
            {     }
      } else
      {
          // Splits into at most three tokens, so args[1] is the path.
          String[] args = NetTextUtil.splitTokens(' ',subs[0],3);
          // The assignments inside the condition set isApplet[0] only for the two application
          // prefixes; for "/" the first test short-circuits and isApplet[0] stays false.
          if(args.length >= 2 && (args[1].equalsIgnoreCase("/") || (isApplet[0] = args[1].startsWith("/application")) ||
                  (isApplet[0] = args[1].startsWith("/webvolkcomet?/application")) ))
          {
              // "/application" is 12 characters, so the PRT= lookup only happens when something
              // follows the prefix.
              if(isApplet[0] && args[1].length() > 12)
              {
                 // PRT= asks to rejoin an existing window: every client's windows are searched for
                 // a live sheet-mode CtrlWin with a script and session whose sessionId equals the
                 // PRT number. If none matches, session stays 0 and getOrCreate below is asked for
                 // number 0.
                 pos = args[1].indexOf("PRT=");
                 if(pos != -1)
                 {
                  isApplet[0] = false;
                  int prtNumber = (int)NetTextUtil.parseNumber(args[1],null,pos + 4);
                  for(x = 0;x < WebClient.clients.size();x++)
                  {
                      WebClient webs = (WebClient)WebClient.clients.get(x);
                      for(y = 0;y < webs.windows.size();y++)
                      {
                          CtrlWin ctrlWin = (CtrlWin)webs.windows.get(y);
                          // Skips the last closed window, empty slots and windows that are not
                          // fully set up, so only a usable session is returned.
                          if(ctrlWin == CtrlWin.lastClosed || ctrlWin == null || ctrlWin.script == null || !ctrlWin.sheetMode || ctrlWin.session == null)
                          {
                              continue;
                          }
                          if(ctrlWin.sessionId != prtNumber)
                              continue;
                          return ctrlWin.session;
                      }
                  }
                } else
                {
                  // An application path without PRT= gets a fresh sequence number, and so a new
                  // session.
                  session = RequestDispatcher.nextSequence();
                }
              } else
              {
                  // A plain "/" request also gets a fresh sequence number.
                  session = RequestDispatcher.nextSequence();
              }
          } else
          {
              return defaultSession;
          }
      }
      // getOrCreate may return null; create is then called with the same host, suffix and number.
      WebClient ret = WebClient.getOrCreate(host,session, secureSuffix);
      if(ret == null)
          ret = WebClient.create(host,secureSuffix,session);
      return ret;
    }

    /**
     * Exceptions from closing the socket are ignored, so the client list is cleared and the stop
     * message posted even if the close fails.
     */
    public static void stop()
    {
        try { serverSocket.close(); } catch (IOException ex) {}
        WebClient.clients.clear();

        NetTools.postMessage("server","Web Server stopped",2);
    }

    /**
     * The order matters: the shared state (scheme, MIME table, allowed hosts, config variables,
     * default session) is all set before the listener thread is created. Calling start again
     * clears the client list and rebuilds this state from scratch.
     */
    public static void start(int webPort, boolean secure)
    {
        port = webPort;
        WebServer.secure = secure;
        if(secure)
        {
            WebServer.secureSuffix = "s";
            webSocketScheme = "wss";
        } else
        {
            WebServer.secureSuffix = "";
            webSocketScheme = "ws";
        }
        WebClient.clients.clear();
        mimeTypes = new Properties();
        //deal with mime types
        try
        {
            // A missing resource arrives as null and is turned into an IOException, so it takes
            // the same logged path as a read failure and leaves mimeTypes empty.
            InputStream in = FileUtil.openInputStream("@web/mime.prp");
            if(in == null)
                throw new IOException("no mime.prp file?");
            mimeTypes.load(in);
            in.close();
        } catch (IOException ex)
        {
            ServerConfig.logError("No mime.prp file: the files will be served as default \"application/octet-stream\"");
        }

        allowedHosts = new LockedVector(12,2);
        // Each non-null slot of the !!!sysAllowedHosts list adds its string value as one
        // allowed-host pattern; an absent list leaves allowedHosts empty, which allows all hosts.
        VariableList sysVars = ServerConfig.findOrCreateVarBind(ServerConfig.configVars,
            "!!!sysAllowedHosts",false,false);
        if(sysVars != null)
        {
            for(int x = 0;x < sysVars.size();x++)
            {
                ValueSlot info = sysVars.getVar(x);
                if(info == null)
                    continue;
                allowedHosts.add(info.value.getString());
            }
        }
        // Publishes the active settings as strings, e.g. port 8080 becomes "8080" and secure
        // becomes "1" or "0".
        ServerConfig.setVarString(ServerConfig.configVars,
            "!!!sysHttpPort","" + port);
        ServerConfig.setVarString(ServerConfig.configVars,
            "!!!sysHttpSecure",(WebServer.secure ? "1" : "0"));
        defaultSession = new WebClient("",WebServer.secureSuffix,0);
        //start the listener thread
        new ListenerThread();
    }
    /** reads the Host and User-Agent header lines */
    static void parseHeaders(WebClient info, String subs)
    {
      int x,y;
      // The Host header is read only once per client: once channelName is set, Host lines are
      // ignored and only the User-Agent check below runs. A non-Host line also falls through to
      // that check.
      if(info.channelName == null)
      {
          if(subs.regionMatches(true,0,"Host:",0,5))
          {
            y = x = 5;
            while(true)
            {
              x = subs.indexOf(' ',y);
              if(x == -1) break;
              y = x + 1;
            }
            info.channelName = subs.substring(y);
            // An empty value is replaced so that the charAt(0) test below always has a character.
            if(info.channelName.equals("")) info.channelName = "empty";
            // A bracketed IPv6 literal is kept up to and including ']', which drops any port:
            // "[::1]:8080" becomes "[::1]". Without a closing bracket the server's own host name
            // is used instead.
            if(info.channelName.charAt(0) == '[')
            {
                x = info.channelName.indexOf(']',1);
                if(x != -1)
                  info.channelName = info.channelName.substring(0,x + 1);
                else
                    info.channelName = ServerConfig.selfHostName;
            } else
            {
              // Otherwise the name is cut at the first space, colon, CR or LF, so "host:80"
              // becomes "host".
              x = NetTextUtil.indexOfAnyCharFrom(info.channelName, " :\r\n", 0);
              if(x != -1)
                info.channelName = info.channelName.substring(0,x);
            }
            return;
          } 
      } 
      // Only the first line containing "User-Agent" anywhere, case-insensitively, is stored, and
      // only while sessionData is still empty; it is lower-cased before storing, which is what
      // makes the keyword tests below case-insensitive.
      if(info.sessionData.getString().equals("") && NetTextUtil.indexOfIgnoreCase(subs,"User-Agent",0) != -1)
      {
          subs = subs.toLowerCase();
          info.sessionData.setStringAs(subs,(short)4);
          if(subs.indexOf("android") != -1 || subs.indexOf("blackberry") != -1 ||
              subs.indexOf("iphone") != -1 || subs.indexOf("ipad") != -1 ||
              subs.indexOf("ipod") != -1 || subs.indexOf("opera mini") != -1 ||
              subs.indexOf("iemobile") != -1)
          {
              // A line that matches any of the listed mobile keywords sets receivedCounter to 1.
              info.receivedCounter.setLong(1L);
          }
      }
    }
    /** handles the connect request line of an agent */
    static void handleAgentConnection(Socket socket, BufferedOutputStream os, HttpRequestReader reader, String subs, String host, boolean secure)
    {
        // While ServerConfig.ready is true, every agent connection is refused by closing the
        // socket at once.
        if(ServerConfig.ready)
        {
            try { socket.close(); } catch (IOException ex) {
                ServerConfig.logError("IOException closing zayavka socket."); }
            return;
        }
        // A license line is answered with "OKgotit" and a blank line, then the socket is closed;
        // no client is looked up.
        if(subs.indexOf("@LICENSE\t") != -1)
        {
            try
            {
                os.write("OKgotit\r\n\r\n".getBytes());
                os.flush();
            }
            catch (IOException ex) {
                System.out.println("IOExc while zayavka");
            }
            try { socket.close(); } catch (IOException ex) {
                System.out.println("IOException closing license socket."); }
            return;
        }
        int[] ll = new int[1];
        // Three numbers are read in sequence, each starting one character past the end that
        // parseNumber reported for the previous one: the client number, mpr_cancelling and the
        // websocket id.
        int mprNumber = (int)NetTextUtil.parseNumber(subs,ll,4);
        boolean forcedCancel = false;
        int mpr_cancelling = (int)NetTextUtil.parseNumber(subs,ll,ll[0] + 1);
        int wsID = (int)NetTextUtil.parseNumber(subs,null, ll[0] + 1);
        if(mprNumber == 0)
        {
            //zero asks for a new client number
            mprNumber = RequestDispatcher.nextSequence();
            // forcedCancel records that a fresh number was issued; it enables the client setup and
            // login below and selects the longer reply format.
            forcedCancel = true;
        }
        WebClient curClient = WebClient.getOrCreate(host,mprNumber, WebServer.secureSuffix);
        if(forcedCancel)
        {
            // With a fresh number, the client is either created or an existing one is re-pointed
            // to that number and host.
            if(curClient == null)
                curClient = WebClient.create(host,(secure ? "s" : ""),mprNumber);
            else
            {
                curClient.mprNumber = mprNumber;
                curClient.clientAddress = secure ? "s" : "";
                curClient.hostName = host;
            }
        }
        ClientConnection curConn = null;
        // With no client, the socket is closed and nothing else happens; curConn stays null.
        if(curClient == null)
        {
            try { socket.close(); } catch (IOException ex) {
                ServerConfig.logError("IOException closing zayavka socket."); }
        } else
        {
            // Only a connection whose mpr_cancelling is 0 gets a ClientConnection; for any other
            // value curConn stays null and the socket is closed further down.
            curClient.reserved = true;
            boolean applet = false;
            if(mpr_cancelling == 0)
            {
                // A :MAIN line makes the connection the client's main one, numbered with the
                // client's own number.
                int temp = subs.indexOf(":MAIN");
                if(temp != -1)
                {
                    mpr_cancelling = curClient.mprNumber;
                    if(forcedCancel)
                    {
                        curClient.webOnly = false;
                        if(curClient.openState == 0 || curClient.agentEntry == null)
                        {
                            String username = "somestart11", devName = "somestart12", agentName;
                            // The login fields follow :MAIN, each ending in a tab (character 9):
                            // one skipped field, then device name, user name and agent name. For
                            // ":MAIN\tdev\tusr\tagentA\t" this gives devName "dev", username "usr"
                            // and agentName "agentA". If any tab is missing, mprNumber becomes 0.
                            int newpos = subs.indexOf(9,temp);
                            int newpos2 = -1;
                            //a missing tab-separated field sets mprNumber to 0
                            if(newpos != -1)
                                newpos2 = subs.indexOf(9,newpos + 1);
                            else
                                mprNumber = 0;
                            if(newpos2 != -1)
                            {
                                devName = subs.substring(newpos + 1,newpos2);
                                newpos2++;
                                int newpos3 = subs.indexOf(9,newpos2);
                                if(newpos3 != -1)
                                {
                                    username = subs.substring(newpos2,newpos3);
                                    int start = newpos3 + 1;
                                    int end = subs.indexOf(9,start);
                                    if(end != -1)
                                        agentName = subs.substring(start,end);
                                    else
                                    {
                                        mprNumber = 0;
                                        agentName = "???";
                                    }
                                } else
                                {
                                    mprNumber = 0;
                                    agentName = "???";
                                }
                            } else
                            {
                                mprNumber = 0;
                                agentName = "???";
                            }
                            // Any incomplete field list ends here: the client is marked web-only
                            // and the socket closed.
                            if(mprNumber == 0)
                            {
                                curClient.webOnly = true;
                                try { socket.close(); } catch (IOException ex) {
                                    System.out.println("IOException closing zayavka socket.");
                                }
                                return;
                            }
                            // The "devwin" device and user pair skips password login: the client
                            // is opened in GUI mode, marked web-only and disabled, and an
                            // EventTask is posted for it.
                            if(devName.equals("devwin") && username.equals("devwin"))
                            {
                                curClient.openState = 1;
                                curClient.webOnly = true;
                                curClient.enabled = false;
                                curClient.guiMode = true;
                                FenroTiaBridge.postTask(new EventTask(5,curClient,
                                    null, null,0));
                            } else
                            {
                                StringBuffer errorPlace = new StringBuffer("");
                                // login reports failure either by returning null or by writing
                                // text into errorPlace; either one rejects the agent and resets
                                // the client.
                                UserAccount tempEnt = PasswordManager.login(username, devName, curClient.hostName, errorPlace, curClient);
                                String error = errorPlace.toString();
                                if(tempEnt == null || !error.equals(""))
                                {
                                    curClient.webOnly = true;
                                    curClient.agentEntry = null;
                                    curClient.openState = 0;
                                    try { socket.close(); } catch (IOException ex) {
                                        System.out.println("IOException closing zayavka1 socket.");
                                    }
                                    return;
                                }
                                // Handles another non-web-only client with the same agent name,
                                // compared case-insensitively. If writing a probe to its session
                                // succeeds, its pendingCount is raised, and while that count stays
                                // below 3 the new login is refused. Otherwise, or when the write
                                // fails, an event is posted for the old client and this login
                                // continues, so repeated attempts eventually replace an agent that
                                // stays writable.
                                for(int x = 0;x < WebClient.clients.size();x++)
                                {
                                    WebClient webs = (WebClient)WebClient.clients.get(x);
                                    if(webs != curClient && !webs.webOnly && webs.agentName != null && webs.agentName.equalsIgnoreCase(agentName) )
                                    {
                                      if(webs.session != null)
                                      {
                                          if(webs.session.write("\r\n\r\n") > 0)
                                          {
                                              webs.session.pendingCount++;
                                              if(webs.session.pendingCount < 3)
                                              {
                                                  NetTools.postMessage(agentName,"Request to reconnect valid session for agent [" +
                                                      agentName + "] ignored!",1);
                                                  curClient.webOnly = true;
                                                  curClient.agentEntry = null;
                                                  curClient.openState = 0;
                                                  try { socket.close(); } catch (IOException ex) {
                                                      System.out.println("IOException closing zayavka2 socket.");
                                                  }
                                                  return;
                                              }
                                          }
                                      }
                                      if(ServerConfig.debugEnabled)
                                        NetTools.postMessage("debug","closing previous agent [" + agentName + "]",1);
                                      NetTools.postEvent(webs);
                                    }
                                }
                                //accepted agent login continue ...
                                curClient.agentEntry = tempEnt;
                                // openState 1 marks the client as opened, so a later :MAIN with a
                                // fresh number on this client skips the login block.
                                curClient.openState = 1;
                                curClient.agentName = agentName;
                                curClient.agentKey = agentName;
                                NetTools.postMessage("Server","Agent user '" + devName + "' logged in from " +
                                    curClient.hostName + " name=[" + agentName + "]",2);
                                NetTools.refreshAgentList();
                                // When a device is mapped to this agent, its existing
                                // control-window socket is closed and both its device list and
                                // pending window are pointed at this client.
                                MapDevice agentLink = MapDevice.findDevice(agentName);
                                if(agentLink != null)
                                {
                                  if(agentLink.ctrlWin.socket != null)
                                  {
                                      agentLink.ctrlWin.socket.close();
                                      agentLink.ctrlWin.socket = null;
                                  }
                                  agentLink.devList = curClient;
                                  agentLink.ctrlWin.pendingWindow = curClient;
                                }
                            }
                        }
                    }
                } else if(subs.indexOf("AGENTGUISESSION") != -1)
                {
                  // An agent GUI session is only accepted after a :MAIN login has set agentName;
                  // otherwise the client is marked web-only and the socket closed.
                  applet = true;
                  if(curClient.agentName == null)
                  {
                      curClient.webOnly = true;
                      System.out.println("too early!!! AGENTGUISESSION");
                      try { socket.close(); } catch (IOException ex) {
                          System.out.println("IOException2 closing zayavka socket.");
                      }
                      return;
                  }
                }
                curConn = new ClientConnection(curClient, mpr_cancelling, socket, reader, os, wsID, applet);
                // A sessionId of 0 means the connection could not be set up; it is disposed
                // without any reply.
                if(curConn.sessionId == 0)
                {
                    curConn.dispose();
                    return;
                }
                if(mpr_cancelling == 0) mpr_cancelling = curConn.sessionId;
                // A fresh client gets its session number, its client number and two fixed fields
                // separated by tabs, e.g. "7\t7\twindows\tEN\t\r\n"; an existing client gets only
                // "7\r\n".
                subs = (forcedCancel ? (mpr_cancelling + "\t" + mprNumber + "\twindows\tEN\t\r\n") :
                    (mpr_cancelling + "\r\n") );
                try {
                    os.write(subs.getBytes()); os.flush();
                } catch (IOException ex)
                {
                    ServerConfig.logError("IOExc while zayavka");
                } 
                // Web-only clients and connections that own their windows are served on this
                // thread by processInput and then disposed; all other connections continue to
                // awaitReply below.
                if(curClient.webOnly || curConn.ownsWindows)
                {
                  ClientConnection.processInput(curConn);
                  curConn.dispose();
                  return;
                }
            }
            // curConn is null here only when mpr_cancelling was nonzero on entry, since every path
            // inside that branch either returns or leaves a connection set up.
            if(curConn == null)
            {
                try { socket.close(); } catch (IOException ex) {
                    ServerConfig.logError("IOException closing zayavka socket."); }
            } else
            {
                curConn.awaitReply();
                curConn.dispose();
            }
        }
    }
    /**
     * With no patterns configured, every host is accepted. Otherwise a host passes on exact
     * equality, on a bare "*", or on a wildcard match, which is only tried for patterns containing
     * '*' or '?'. A rejection is posted as a server message before returning false.
     */
    static boolean isHostAllowed(String host)
    {
        if(allowedHosts != null && allowedHosts.size() != 0)
        {
            for(int z = 0;z < allowedHosts.size();z++)
            {
              String temp = (String)allowedHosts.get(z);
              if(temp.equals(host))
                return true;
              if(temp.indexOf('*') != -1 || temp.indexOf('?') != -1)
              {
                  if(temp.equals("*"))
                    return true;
                  if(NetTextUtil.wildcardMatchRecursive(temp,host))
                  {
                      return true;
                  }
              }
            }
            NetTools.postMessage("server","Attemped login from " + host + ", which is not allowed",1);
            return false;
        }
        return true;
    }
    /** splits the "GET /fff/xxx HTTP/1.1\r\n"
     *
     * @param url = "GET /fff/xxx HTTP/1.1\r\n"
     * @param prefix = "GET"
     * @param extra = "/fff/xxx" but not /fff/xxx HTTP ...
     * @return true OK and false error
     */
static boolean splitRequestLine(String url, String[] prefix, String[] extra)
{
    boolean ok = false;
    // With no space in the line, prefix gets the whole line, extra is left untouched and the
    // result is false.
    prefix[0] = url;
    int pos = url.indexOf(' ');
    if(pos != -1)
    {
        prefix[0] = url.substring(0,pos);
        //find ending
        url = url.substring(pos + 1);
        // Without a second space, extra still receives the rest of the line but the result is
        // false. "GET /a HTTP/1.1" gives "GET", "/a" and true; "GET /a" gives "GET", "/a" and
        // false.
        pos = url.indexOf(' ');
        if(pos != -1)
        {
            url = url.substring(0,pos);
            ok = true;
        }
        extra[0] = url;
    }
    return ok;
}

static String blank() { return "";}
/**
 * Decodes a fixed list of percent escapes by successive whole-string replacements, each pass
 * working on the previous one's output; escapes not in the list, such as %20, are left as they
 * are. For example, "%3A%2F" becomes ":/" and "%253A" becomes "%3A", which is not decoded further.
 */
static String decodeUrl(String url)
{
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%3A",":",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%24","$",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%5E","^",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%28","(",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%29",")",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%21","!",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%23","#",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%26","&",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%3D","=",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%2A","*",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%2B","+",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%40","@",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%3F","?",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%2F","/",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%3C","<",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%3E",">",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%2C",",",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%3B",";",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%27","'",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%22","\"",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%5B","[",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%5D","]",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%5C","\\",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%7B","{",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%7D","}",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%7C","|",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%7E","~",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%60","`",false);
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%23","#",false);
    // last, so that an escaped '%' is not decoded a second time
    url = NetTextUtil.replaceAllMaybeIgnoreCase(url,"%25","%",false);
    return url;
}
}
