/*
 * Serves one accepted socket connection on its own thread. It reads the request headers and
 * answers 403 to hosts other than this machine that WebServer does not allow. It then dispatches
 * the request to one of several paths: an agent handoff, an XML or COM command session, POST
 * handling (multipart upload, RPC call, form fields), or GET/HEAD handling (Comet polls, websocket
 * handshake, routed console pages, script windows, image requests, static files). Responses are
 * either written straight to the buffered stream or appended to a WebRequestHandler kept in a
 * one-element array, which pumpSession drains and closeSession releases together with the socket.
 * Static files go through serveResource, which turns the URL into a path, and then sendFile, which
 * checks access and writes headers and body.
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

final class WebThread extends Thread {
    /**
     * Body reused for empty file references and for Comet requests naming an unknown window. Its
     * char length is sent as Content-Length, which equals the byte count because the text is
     * ASCII.
     */
    static final String NOT_AUTHORIZED = "<!doctype html><html><h1><body>HTTP/1.0 503 Not Authorized!!</h1></body></html>\r\n";
    /**
     * The accepted connection. run reads and writes it, and closeSession closes it.
     */
    Socket socket;

    public WebThread(Socket s) {
        socket = s;
    }

    /**
     * Maps 500, 401, 404 and 403 to their reason text and any other code to a generic text, so 418
     * would produce the status line "418 ??? No can do". It writes the whole response and then
     * closes the stream, so callers must not write anything after it. IOExceptions are ignored.
     */
    private static void sendStatusPage(BufferedOutputStream bos, int status) {
        String text = status == 500 ? "500 Internal Server Error"
                    : status == 401 ? "401 Access Denied"
                    : status == 404 ? "404 Object Not Found"
                    : status == 403 ? "403 Forbidden"
                    : "??? No can do";
        String body = "<!doctype html><html><h1><body>HTTP/1.0 " + text + "</h1></body></html>" + "\r\n";

        try {
            // Content-Length is body.length(), a char count that matches the bytes from getBytes
            // because the body is plain ASCII.
            String data = "HTTP/1.0 " + status + " " + text + "\r\n"
                        + "Server: Ivan WebSrv SOCK01\r\n"
                        + "Content-Type: text/html\r\n"
                        + "Accept-Ranges: bytes\r\n"
                        + "Content-Length: " + body.length() + "\r\n" + "\r\n"
                        + body;
            bos.write(data.getBytes());
            bos.flush();
            // Closing the buffered stream closes the socket's output stream, which closes the
            // socket itself.
            bos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns false when isFileAllowed refuses the reference, or when the file cannot be opened
     * and the asset fallback does not apply. In that second case nothing at all is written.
     * Returns true once a response has been produced, including the 404 for a missing asset and
     * the 400 written after an exception. serveResource runs the delete_after removal only on
     * true. phpStart of -1 means a static file; any other value renders the page through
     * renderPhp.
     */
    private static boolean sendFile(BufferedOutputStream bos, String reference, String[] firstLine,
                                    int phpStart, String rest, File fref, String contentType,
                                    WebClient client, boolean startsWithSlash, String remoteIp) {
        // Extension used for the mime lookup when the reference contains no dot.
        String ext = "." + "???";
        InputStream fis = null;

        // A refused reference ending in "application" gets the meta-refresh page pointing at
        // /application instead of a 404.
        if (!WebRequestHandler.isFileAllowed(reference, startsWithSlash, client, remoteIp)) {
            boolean notFound = true;
            if (reference.endsWith("application")) {
                String dly = "<!doctype html><html>\n<head><meta http-equiv=\"refresh\" content=\"0; url=/application\" /><title>wait...</title> wait... \r\n</head>\r\n<body BGCOLOR=\"#E8E8E8\">\r\n";
                WebServer.writeResponse(dly.getBytes(), bos, "text/html", true);
                notFound = false;
            }
            if (notFound) {
                sendStatusPage(bos, 404);
            }
            // false tells serveResource that no file was sent, so the delete_after removal is
            // skipped.
            return false;
        }

        try {
            // Only static files are opened here. PHP pages are rendered later from their path.
            if (phpStart == -1) {
                try {
                    // serveResource pre-builds fref for references that look absolute. Otherwise
                    // the reference string is opened directly.
                    if (fref == null) {
                        fref = new File(reference);
                    }
                    fis = new FileInputStream(fref);
                } catch (Exception fe) {
                    // not on disk: fall back to the bundled assets
                    if (!ServerConfig.initialized || !reference.startsWith(ServerConfig.pathSeparator)) {
                        return false;
                    }
                    // Drops pathSeparator plus the one separator after it. For pathSeparator
                    // "/data" (length 5), the reference "/data/web/a.png" is cut at index 6 and
                    // becomes "web/a.png".
                    reference = reference.substring(ServerConfig.pathSeparator.length() + 1);
                    // Collapses "//" into "/" so the asset name contains no doubled slashes.
                    reference = NetTextUtil.replaceAllMaybeIgnoreCase(reference, "//", "/", false);
                    try {
                        fis = FenroTiaBridge.openAsset(reference);
                    } catch (IOException missing) {
                        // A missing asset is answered with 404 and counted as handled, so true is
                        // returned.
                        sendStatusPage(bos, 404);
                        return true;
                    }
                }
            }

            bos.write("HTTP/1.0 200 OK\r\n".getBytes());
            bos.write("Server: WebVolkServer_\r\n".getBytes());
            bos.write(("Date: " + ServerConfig.currentGmtTime() + "\r\n").getBytes());

            // The extension keeps its dot and is taken from the last dot in the whole reference.
            // "/x/page.min.js" gives ".js", while "/a.b/file" gives ".b/file".
            int idx = reference.lastIndexOf('.');
            if (idx != -1) {
                ext = reference.substring(idx);
            }

            // Rendered PHP output is always labeled HTML and marked as not cacheable.
            if (phpStart != -1) {
                bos.write("Content-Type: text/html\r\n".getBytes());
                bos.write("Cache-Control: no-cache, must-revalidate\r\n".getBytes());
            } else {
                String type;
                // contentType is non-null only for ".mp4?" requests that carried a "type=" value.
                // All other files are looked up in the mime table by extension.
                if (contentType != null) {
                    type = contentType;
                } else {
                    type = WebServer.mimeTypes.getProperty(ext);
                }
                // With no known type the file is offered as a download under its base name.
                if (type == null) {
                    type = "application/octet-stream";
                    bos.write(("Content-Disposition: attachment; filename=" + NetTextUtil.baseName(reference, false) + "\r\n").getBytes());
                }
                bos.write(("Content-Type: " + type + "\r\n").getBytes());
            }

            // Assets opened through the fallback have either no fref or an fref for a missing
            // file. File.lastModified returns 0 for a missing file, so Last-Modified is then
            // formatted from 0.
            long lastMod = fref != null ? fref.lastModified() : 0;
            String limit = ServerConfig.formatTime(lastMod);
            // The blank line that ends the headers is written here, so every header must be
            // written before this line.
            bos.write(("Last-Modified: " + limit + "\r\n\r\n").getBytes());

            // HEAD requests receive the headers only; the body is skipped.
            if (!firstLine[0].equalsIgnoreCase("HEAD")) {
                if (phpStart != -1) {
                    File phpFile = fref != null ? fref : new File(reference);
                    // renderPhp receives the method, the canonical path and rest. rest holds
                    // either the URL query or, for POST, the request body.
                    byte[] contents = WebRequestHandler.renderPhp(firstLine[0], phpFile.getCanonicalPath(), rest, null);
                    bos.write(contents);
                } else {
                    // Copies 1024-byte blocks until read returns 0 or -1.
                    byte[] tmp = new byte[1024];
                    do {
                        int ver = fis.read(tmp);
                        if (ver <= 0) {
                            break;
                        }
                        bos.write(tmp, 0, ver);
                    } while (true);
                }
            } else {
                if (ServerConfig.debugEnabled) {
                    NetTools.postMessage("debug", "HEAD request for " + reference, 1);
                }
            }
        } catch (Exception ex) {
            // Any exception during the send is logged in debug mode only.
            if (ServerConfig.debugEnabled) {
                ServerConfig.logError("Debug: Exception sending file " + reference + " " + ex.getMessage());
            }
            // A 400 line naming the reference is written after whatever was already sent, and the
            // method still returns true.
            try {
                bos.write(("HTTP/1.0 400 fileerror1=[" + reference + "]\r\n").getBytes());
                bos.write("Content-Type: text/html\r\n\r\n".getBytes());
            } catch (IOException ioe) {
            }
        }
        // Every path that reaches here closes the file stream and the response stream, including
        // the exception path.
        try {
            if (fis != null) {
                fis.close();
            }
            bos.flush();
            bos.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Converts a URL path into a file reference in steps: decode it, handle the "application"
     * redirect, trim query parts and read an mp4 "type=" value, strip "@", "server_root" and
     * "delete_after" markers, split off a PHP query, then map the result under pathSeparator or
     * keep it as an absolute path. It then calls sendFile and, when the delete marker was present
     * and the send succeeded, deletes the file.
     */
    private static void serveResource(String reference, BufferedOutputStream bos, String[] firstLine,
                                      String rest, WebClient client, String remoteIp) {
        reference = WebRequestHandler.urlDecode(reference);

        // Only the exact string "application", with no leading slash, gets the redirect page here.
        if (reference.equals("application")) {
            String dly = "<!doctype html><html>\n<head><meta http-equiv=\"refresh\" content=\"0; url=/application\" /><title>wait...</title> wait... \r\n</head>\r\n<body BGCOLOR=\"#E8E8E8\">\r\n";
            WebServer.writeResponse(dly.getBytes(), bos, "text/html", true);
            return;
        }

        String tmp;
        // Drops the query after ".js". For "/lib/a.js?v=2", ".js?" is at index 6, the cut is at 9,
        // and tmp becomes "/lib/a.js".
        int idx = reference.indexOf(".js?");
        if (idx != -1) {
            idx += 3;
            tmp = reference.substring(0, idx);
        } else {
            tmp = reference;
        }

        String contentType = null;
        // For "/v.mp4?type=video/mp4&x=1", ".mp4?" is at index 2 and tmp becomes "/v.mp4". "type="
        // is searched from index 7, its value starts at 12 and ends at the '&' at 21, giving
        // contentType "video/mp4". Without an '&' the value runs to the end.
        idx = tmp.indexOf(".mp4?");
        if (idx != -1) {
            tmp = tmp.substring(0, idx + 4);
            idx += 5;
            int idx2 = reference.indexOf("type=", idx);
            if (idx2 != -1) {
                idx2 += 5;
                int idx3 = reference.indexOf('&', idx2);
                if (idx3 == -1) {
                    contentType = reference.substring(idx2);
                } else {
                    contentType = reference.substring(idx2, idx3);
                }
            }
        }

        // decoded keeps the full decoded text, including the query, for the PHP split below.
        // reference continues with the trimmed tmp.
        String decoded = reference;
        reference = tmp;
        // A leading "/@" or "\@" loses its first char so that the '@' rule further down applies.
        // decoded is cut the same way so indices in both strings stay aligned.
        if (reference.startsWith("\\@") || reference.startsWith("/@")) {
            reference = reference.substring(1);
            decoded = decoded.substring(1);
        }

        // For "/x.php?a=1", phpStart is 2 and endIndex is 6. The '?' there makes reference
        // "/x.php" and rest "?a=1", including the '?'. A URL query replaces the rest passed in,
        // which for POST holds the body. A single trailing slash or backslash is removed, so
        // "/d.php/" becomes "/d.php".
        int phpStart = reference.indexOf(".php");
        if (phpStart != -1) {
            int endIndex = phpStart + 4;
            if (endIndex < reference.length() && reference.charAt(endIndex) == '?') {
                reference = decoded.substring(0, endIndex);
                rest = decoded.substring(endIndex);
            }
            int le = reference.length();
            if (reference.charAt(le-1) == '\\' || reference.charAt(le-1) == '/') {
                reference = reference.substring(0, le-1);
            }
        }

        // The "server_root" marker is removed (11 chars, or 12 with its leading slash). The flag
        // records that it was present and is passed to isFileAllowed.
        boolean startsWithSlash = reference.startsWith("server_root");
        if (startsWithSlash) {
            reference = reference.substring(11);
        } else {
            startsWithSlash = reference.startsWith("/server_root");
            if (startsWithSlash) {
                reference = reference.substring(12);
            }
        }

        // "delete_after" counts only at index 0 or 1, that is, optionally after one slash. Its 12
        // chars are removed, and the same index test later triggers deletion after a successful
        // send.
        int deleteIdx = reference.indexOf("delete_after");
        if (deleteIdx == 0 || deleteIdx == 1) {
            reference = reference.substring(deleteIdx + 12);
        }

        File fref = null;
        // 63 is the code of '?'. Any query still left is dropped.
        idx = reference.indexOf(63);
        if (idx != -1) {
            reference = reference.substring(0, idx);
        }

        // An empty reference gets the 503 page. The return also keeps charAt(0) below from being
        // reached on an empty string.
        if (reference.equals("")) {
            String response = "HTTP/1.0 503 Not Authorized!!\r\n"
                            + "Server: Ivan WebSrv SOCK01\r\n"
                            + "Content-Type: text/html\r\n"
                            + "Accept-Ranges: bytes\r\n"
                            + "Content-Length: " + NOT_AUTHORIZED.length() + "\r\n" + "\r\n"
                            + NOT_AUTHORIZED;
            try {
                bos.write(response.getBytes());
                bos.flush();
                bos.close();
            } catch (IOException e) {
            }
            return;
        }

        // "@" names map into the pathSeparator tree with '+' turned into spaces. "@sys/bt_op1.gif"
        // becomes pathSeparator + "/sys/bt_op1.gif".
        if (reference.charAt(0) == '@') {
            reference = reference.replace('+', ' ');
            reference = ServerConfig.pathSeparator + "/" + reference.substring(1);
        } else if (reference.charAt(0) == '/' || reference.charAt(0) == '\\' || (reference.length() >= 2 && reference.charAt(1) == ':')) {
            reference = NetTextUtil.replaceAll(reference.replace('\\', '/'), "//", "/");
            fref = new File(reference);
            if (!fref.exists()) {
                reference = ServerConfig.pathSeparator + "/" + "web/" + reference;
                fref = new File(reference);
            }
        } else {
            // Relative references always go under pathSeparator/web.
            reference = ServerConfig.pathSeparator + "/" + "web/" + reference;
        }

        reference = reference.replace('\\', '/');
        // Cuts out an "/MPR=...:" segment. "/base/web/MPR=5:/img.gif" keeps "/base/web", drops the
        // text up to the ':' before "/", and becomes "/base/web/img.gif".
        idx = reference.indexOf("/MPR=");
        if (idx != -1) {
            int pp = reference.indexOf(":/", idx);
            if (pp != -1) {
                String c = reference.substring(0, idx);
                c += reference.substring(pp + 1);
                reference = c;
            }
        }

        // Deletion happens only after sendFile returned true. If fref was never built, it is made
        // from the final reference.
        if (sendFile(bos, reference, firstLine, phpStart, rest, fref, contentType, client, startsWithSlash, remoteIp)) {
            if (deleteIdx == 0 || deleteIdx == 1) {
                if (fref == null) {
                    fref = new File(reference);
                }
                fref.delete();
                System.out.println("web server: deleteing [" + fref.getAbsolutePath() + "] after sending");
            }
        } else {
            if (ServerConfig.debugEnabled) {
                ServerConfig.logError("sse: File " + reference + " does not exist.");
            }
        }
    }

    /**
     * Closes the socket first, then releases the handler in slot 0 and empties the slot. A
     * repeated call finds the slot empty and only closes the already-closed socket again.
     */
    private void closeSession(WebRequestHandler[] sessions) {
        try {
            socket.close();
        } catch (IOException ioe) {
            ServerConfig.logError("IOException closing socket in WebThread");
        }
        if (sessions[0] != null) {
            sessions[0].release();
            sessions[0] = null;
        }
    }

    /**
     * Asks the handler for the next chunk in wrk[0] and writes it, stopping when readChunk returns
     * 0. It then flushes, closes the stream and calls closeSession. sessions[0] must be set on
     * entry. The socket is closed afterwards, so every caller returns right after this call.
     */
    private void pumpSession(WebRequestHandler[] sessions, BufferedOutputStream output, String[] wrk) throws IOException {
        while (true) {
            int chunkLen = sessions[0].readChunk(wrk);
            if (chunkLen == 0) {
                break;
            }
            output.write(wrk[0].getBytes());
        }
        output.flush();
        output.close(); // Response socket
        closeSession(sessions);
        return;
    }

    /**
     * Handles the whole request on this thread. Most paths end in pumpSession or closeSession. The
     * agent handoff and the Comet hold return without closing the socket, because other code keeps
     * using it.
     */
    @Override
    public final void run() {
        String in;
        String wrk[] = new String[1];
        BufferedOutputStream output;
        BufferedInputStream input;
        HttpRequestReader rs;
        String fromHost = null;
        // One-element arrays let findSession and handleCommand set these values for this method.
        boolean webVolkProtocol[] = {false};
        WebRequestHandler handlers[] = {null};
        WebClient client = null;
        int na;
        // Connections from the server's own address skip the isHostAllowed check.
        String defHost = ServerConfig.selfIpAddress;
        int port = WebServer.port;

        try {
            output = new BufferedOutputStream(socket.getOutputStream(), 20000);
            fromHost = socket.getInetAddress().getHostAddress();
            // Any other host must pass isHostAllowed. A refused host gets a 403 and the socket is
            // closed before any header is read.
            if (!fromHost.equals(defHost) && !WebServer.isHostAllowed(fromHost)) {
                sendStatusPage(output, 403);
                try {
                    socket.close();
                } catch (IOException e) {
                    ServerConfig.logError("IOException occurred when closing 403 error socket.");
                }
                return;
            }

            input = new BufferedInputStream(socket.getInputStream());
            rs = new HttpRequestReader(input);
            // The first header line is the request line. With no header lines the request is
            // treated as "".
            RequestHeaders rh = rs.readHeaders();

            in = "";
            if (rh.headerLines.size() > 0) {
                in = (String) rh.headerLines.elementAt(0);
            }
            // findSession may rewrite the request line through this array, so the request is read
            // from it only after that call.
            String reqLine[] = {in};

            // agent connection on the web port
            if (in.startsWith("MPR=")) {
                // An agent connection ("MPR=" with ":@") is handed over together with the socket.
                // run returns without closeSession, leaving the socket open for the agent code.
                if (in.indexOf(":@") != -1) {
                    WebServer.handleAgentConnection(this.socket, output, rs, in, fromHost, WebServer.secure);
                    return;
                }
            }

            client = WebServer.findSession(reqLine, port, fromHost, WebServer.secureSuffix, port, webVolkProtocol);
            String request = reqLine[0];

            if (client.messageBuffer.equals("")) {
                // bind the client to the local address the request arrived on
                String addr = this.socket.getLocalAddress().getHostAddress();

                if (!addr.equals("0.0.0.0")) {
                    client.messageBuffer = addr;
                } else {
                    if (client.channelName != null && client.channelName.indexOf(':') != -1) {
                        client.messageBuffer = client.channelName;
                    } else {
                        client.messageBuffer = ServerConfig.selfIpAddress;
                    }
                }
            }

            // Addresses containing ':' are bracketed as in URLs, so "fe80::1" becomes "[fe80::1]".
            if (client.messageBuffer.indexOf(':') != -1) {
                client.name = "[" + client.messageBuffer + "]";
            } else {
                client.name = client.messageBuffer;
            }

            // XML command carried in the request line and the following header lines
            na = request.indexOf("/XML=");
            // Everything after "/XML=" (5 chars), followed by all remaining header lines, becomes
            // the handler's input. The handler is kept alive and its output is pumped back.
            if (na != -1) {
                if (handlers[0] != null) {
                    handlers[0].release();
                    handlers[0] = null;
                }

                handlers[0] = new WebRequestHandler(client);
                handlers[0].buffer = request.substring(na + 5);
                for (int i = 1; i < rh.headerLines.size(); i++) {
                    handlers[0].buffer += (String) rh.headerLines.elementAt(i);
                }
                handlers[0].userName = fromHost;
                handlers[0].keepAlive = true;

                pumpSession(handlers, output, wrk);
                return;
            }

            // Points directly to the COM command
            na = request.indexOf("/COM=");
            // A COM command may leave a handler in slot 0. When handleCommand returns false, na
            // stays non-negative, so the check below skips all GET and POST handling and the
            // connection closes without a response.
            if (na != -1) {
                String comAndOthers = request.substring(na);
                if (handlers[0] != null) {
                    handlers[0].release();
                    handlers[0] = null;
                }

                if (WebRequestHandler.handleCommand(comAndOthers, client, handlers, null)) {
                    // Reserved but disabled clients and "/COM=ALIVE" commands get the handler's
                    // output pumped back. pumpSession reads slot 0, so this relies on the handler
                    // handleCommand left there. All other handled commands get an empty 200
                    // response.
                    if ((client.reserved && ! client.enabled) || comAndOthers.startsWith("/COM=ALIVE")) {
                        pumpSession(handlers, output, wrk);
                        return;
                    }
                    String dly = "HTTP/1.0 200 OK\r\n"
                                 + "Server: Ivan WebSrv\r\n"
                                 + "Content-Type: text/html\r\n"
                                 + "Accept-Ranges: bytes\r\n"
                                 + "Content-Length: 0   " + "\r\n" + "\r\n";
                    output.write(dly.getBytes());
                    output.flush();
                    output.close(); // Response socket
                    closeSession(handlers);
                    return;
                }
            }

            String ap[] = new String[1];
            String file[] = new String[1];
            // Computed on the raw request line, before any URL decoding.
            boolean cometHint = request.indexOf("webvolkcomet?") != -1;

            // splitRequestLine puts the method in ap[0] and the path in file[0]. If it fails, or a
            // COM command was not handled, nothing is sent and the connection is closed at the end
            // of run.
            if (!WebServer.splitRequestLine(request, ap, file) || na != -1) {
                // no usable request line, or a /COM= command that was not handled
            } else if (! ap[0].equalsIgnoreCase("GET") && ! ap[0].equalsIgnoreCase("HEAD")) {
                // Of the methods other than GET and HEAD, only POST is handled. Any other method
                // reaches closeSession with no response.
                if (ap[0].equalsIgnoreCase("POST")) {
                    // Session creation time is stored in whole seconds.
                    client.createdTime = System.currentTimeMillis() / 1000;
                    // A 100000-byte buffer reused for upload blocks, the RPC body and form bodies.
                    byte[] upl = new byte[100000];
                    boolean multiPart = false;
                    // A request counts as an RPC call when the path is "/RPC2" or a text/xml
                    // Content-Type header appears.
                    boolean ajaxCall = file[0].equalsIgnoreCase("/RPC2");
                    int lt = 0;
                    // Scans the headers after the request line. Content-Length is parsed after its
                    // 15-char prefix, and every line also goes to parseHeaders. The scan stops at
                    // a bare "\r\n" line.
                    for (int ii = 1; ii < rh.headerLines.size(); ii++) {
                        in = (String) rh.headerLines.elementAt(ii);
                        if (NetTextUtil.indexOfMaybeIgnoreCase(in, "multipart/form-data", 0, true) != -1) {
                            multiPart = true;
                        }
                        if (in.regionMatches(true, 0, "Content-Length:", 0, "Content-Length:".length())) {
                            lt = (int) NetTextUtil.parseNumber(in, null, "Content-Length:".length());
                        }
                        // Accepts text/xml written with zero, one or two spaces after the colon.
                        if (in.regionMatches(true, 0, "Content-Type: text/xml", 0, "Content-Type: text/xml".length())
                            || in.regionMatches(true, 0, "Content-Type:text/xml", 0, "Content-Type:text/xml".length())
                            || in.regionMatches(true, 0, "Content-Type:  text/xml", 0, "Content-Type:  text/xml".length())) {
                            ajaxCall = true;
                        }
                        WebServer.blank();
                        WebServer.parseHeaders(client, in);
                        if (in.equals("\r\n")) {
                            break;
                        }
                    }
                    // channelName, when set, replaces the client name on generated pages.
                    String clientName = client.name;
                    if (client.channelName != null) {
                        clientName = client.channelName;
                    }

                    // The first body line is the boundary. textLmt estimates the bytes still to
                    // come: Content-Length minus twice the boundary length, then minus each part
                    // header read. For lt 5000 and a 40-char boundary it starts at 4920.
                    if (multiPart) {
                        BufferedOutputStream bsc2 = null;
                        try {
                            int ch;
                            String boundary = rs.readLine();
                            int textLmt = lt - boundary.length() * 2;
                            String ll = "some";
                            String nameOnClient = "";
                            // A name given after "webvolkupload=" (14 chars) in the URL is the
                            // default upload name, reduced to its base name.
                            int ef = file[0].indexOf("webvolkupload=");
                            boolean mainPage = false;
                            if (ef != -1) {
                                nameOnClient = NetTextUtil.baseName(file[0].substring(ef + 14), false);
                            }
                            // Reads part headers up to the blank line. A filename="..." value
                            // (10-char prefix) replaces the name. An empty name throws, and its
                            // message reaches the client through the catch below. A field named
                            // "webvolkupload" marks a main-page upload.
                            while (!ll.equals("")) {
                                ll = rs.readLine();
                                textLmt -= ll.length();
                                ef = ll.indexOf("filename=\"");
                                if (ef != -1) {
                                    int ef2 = ll.indexOf('\"', ef + 10);

                                    if (ef2 != -1) {
                                        nameOnClient = ll.substring(ef + 10, ef2);
                                    }
                                    nameOnClient = NetTextUtil.baseName(nameOnClient, false);
                                    if (nameOnClient.equals("")) {
                                        throw (new Exception("First click on 'Choose File' and select file"));
                                    }
                                }
                                if (ll.indexOf("\"webvolkupload\"") != -1) {
                                    mainPage = true;
                                }
                            }
                            // A name still empty falls back to "uploaded.bin".
                            if (nameOnClient.equals("")) {
                                nameOnClient = "uploaded.bin";
                            }

                            String remoteFileName;
                            if ("something.xxx".charAt(0) == '@') {
                                remoteFileName = FileUtil.resolvePath("something.xxx");
                            } else {
                                // With no target directory stored yet, the client must be logged
                                // in, or the connection closes with no response. Main-page uploads
                                // go to pathSeparator/data/<lowercased user name>, other uploads
                                // to pathSeparator. The chosen directory stays in inputBuffer for
                                // later uploads.
                                if (client.inputBuffer.getString().equals("")) {
                                    if (client.agentEntry == null) {
                                        closeSession(handlers);
                                        return;
                                    }
                                    if (mainPage) {
                                        client.inputBuffer.setStringAs(ServerConfig.pathSeparator + File.separatorChar + "data" + File.separatorChar + client.agentEntry.userName.toLowerCase(), (short)4);
                                    } else {
                                        client.inputBuffer.setStringAs(ServerConfig.pathSeparator, (short)4);
                                    }
                                }
                                remoteFileName = client.inputBuffer.getString() + File.separatorChar + nameOnClient;
                            }

                            // initialized is true only while the upload is written. It is reset to
                            // false after the copy, whether the copy succeeded or failed.
                            WebServer.initialized = true;
                            // false opens the file for overwrite, so an existing file of the same
                            // name is truncated.
                            bsc2 = new BufferedOutputStream(new FileOutputStream(new File(remoteFileName), false));
                            // The end marker is "\r\n" plus the boundary, whose length equals
                            // btLen for an ASCII boundary.
                            int btLen = boundary.length() + 2;
                            byte[] bt = new byte[btLen];
                            byte[] bt1 = ("\r\n" + boundary).getBytes();
                            int btI = 0;
                            int countInside = 0;
                            boolean thisIsEnd = false;

                            // copy in large blocks while far from the end, then byte by byte up to "\r\n"+boundary
                            do {
                                // While more than btLen*3 + 100000 bytes remain after what has
                                // been copied, whole blocks go straight to the file. With textLmt
                                // 300000 and btLen 42, the first test is 300000 - 0 - 126 >
                                // 100000. After the first failed test, thisIsEnd keeps the copy
                                // byte by byte.
                                if (!thisIsEnd && textLmt - countInside - btLen * 3 > 100000) {
                                    int bytesRead = rs.read(upl);
                                    if (bytesRead <= 0) {
                                        break;
                                    }
                                    bsc2.write(upl, 0, bytesRead);
                                    countInside += bytesRead;
                                    continue;
                                }

                                thisIsEnd = true;
                                ch = rs.read();
                                if (ch == -1) {
                                    break;
                                }

                                // Sliding window. Once btLen bytes have been collected they are
                                // compared with the marker; a match ends the copy without writing
                                // the marker. Otherwise the oldest byte is written, the rest shift
                                // left one place, and btI points at the last slot for the next
                                // byte.
                                bt[btI++] = (byte) ch;
                                if (btI != bt.length) { // read more
                                    continue;
                                }

                                if (Arrays.equals(bt, bt1)) {
                                    break;
                                }

                                bsc2.write(bt[0]);
                                countInside++;
                                btI = bt.length - 1;
                                System.arraycopy(bt, 1, bt, 0, btI);
                            } while (true);
                            bsc2.flush();

                            // Only uploads that are not main-page uploads report success. Any
                            // exception text reaches the client output as "Error: ...".
                            if (!mainPage) {
                                client.outputBuffer.setStringAs("Uploaded file OK", (short) (1 << 2));
                            }
                        } catch (Exception ioe) {
                            client.writeOutput("Error: " + ioe.getMessage());
                        }
                        if (bsc2 != null) {
                            try {
                                bsc2.close();
                            } catch (IOException e) {
                            }
                        }
                        WebServer.initialized = false;
                    }

                    // For an RPC call, a single read of up to 100000 further body bytes is
                    // appended to a fresh handler's buffer, and the handler's output is pumped
                    // back.
                    if (ajaxCall) {
                        if (handlers[0] != null) {
                            handlers[0].release();
                        }
                        handlers[0] = new WebRequestHandler(client);
                        int bytesRead = rs.read(upl);
                        if (bytesRead != -1) {
                            handlers[0].buffer += new String(upl, 0, bytesRead);
                        }
                        pumpSession(handlers, output, wrk);
                        return;
                    }

                    // Reads up to the smaller of Content-Length and 100000 bytes, or until end of
                    // stream. With lt 250 it stops at 250 bytes. Multipart requests use "\r\n" as
                    // the body text instead.
                    if (!multiPart) {
                        int maxread = 0;
                        int rd;
                        while (maxread < lt && maxread < 100000) {
                            rd = rs.read(upl, maxread, 100000 - maxread);
                            if (rd == -1) {
                                break;
                            }
                            maxread += rd;
                        }
                        if (maxread == 0) {
                            in = "";
                        } else {
                            in = new String(upl, 0, maxread);
                        }
                    } else {
                        in = "\r\n";
                    }

                    // POSTs to paths containing .php, .htm, .txt or .pdf are served as resources,
                    // with the form body passed as rest.
                    if (file[0].indexOf(".php") != -1 || file[0].indexOf(".htm") != -1 || file[0].indexOf(".txt") != -1 || file[0].indexOf(".pdf") != -1) {
                        serveResource(file[0], output, ap, in, client, fromHost);
                        closeSession(handlers);
                        return;
                    }

                    // Each branch below sets the refresh delay, the message and the frame for the
                    // page built after it.
                    boolean nextPage = true; // false while waiting for a device to be found
                    int refresh;
                    String message;
                    String frame;
                    // A script request keeps its handler only when the client is logged in and the
                    // decoded body contains ".scr?" with a '?' at or past index 7. customPage is
                    // then the text after that '?' up to and including ".scr?", plus anything from
                    // the first separator on, plus "?text/html". Otherwise the handler is
                    // released.
                    if (in.indexOf("script%3F") != -1 || in.indexOf("script?") != -1) {
                        if (handlers[0] != null) {
                            handlers[0].release();
                        }
                        handlers[0] = new WebRequestHandler(client);
                        WebRequestHandler handler = handlers[0];
                        boolean cached;
                        if (handler.session.agentEntry == null) {
                            cached = false;
                        } else {
                            String script = WebRequestHandler.urlDecode(in);
                            int end = NetTextUtil.indexOfAnyChar(script, " =&\r\n\t");
                            String tail = "";
                            if (end != -1) {
                                tail = script.substring(end);
                                script = script.substring(0, end);
                            }
                            int scr = script.indexOf(".scr?");
                            if (scr == -1) {
                                cached = false;
                            } else {
                                int q = script.indexOf('?', 7);
                                if (q == -1) {
                                    cached = false;
                                } else {
                                    handler.customPage = script.substring(q + 1, scr + 5) + tail + "?text/html";
                                    cached = true;
                                }
                            }
                        }
                        if (!cached) {
                            handlers[0].release();
                            handlers[0] = null;
                        }
                        refresh = 1000000;
                        message = "Problem (timeout?). Login again";
                        frame = null;
                    } else if (in.indexOf("web_poll_int=") != -1) {
                        int start = in.indexOf("web_poll_int=") + 13;
                        client.timeoutSeconds = (int) NetTextUtil.parseNumber(in, null, start);
                        refresh = client.timeoutSeconds;
                        message = "Problem (timeout?). Login again";
                        frame = null;
                    } else if (in.indexOf("loc_dev_name=") != -1) {
                        int start = in.indexOf("loc_dev_name=") + 13;
                        int ik = NetTextUtil.indexOfAnyCharFrom(in, " &\r\n\t", start);
                        if (ik != -1) {
                            client.reference = in.substring(start, ik);
                        } else {
                            client.reference = in.substring(start);
                        }
                        refresh = 2;
                        nextPage = false;
                        message = "Problem (timeout?). Login again";
                        frame = null;
                    } else if (-1 != in.indexOf("DELFILE=")) {
                        // Deleting files requires a logged-in client. Without one the connection
                        // closes with no response.
                        if (client.agentEntry == null) {
                            closeSession(handlers);
                            return;
                        }
                        boolean failed = false;
                        int start[] = {0};
                        String params = WebRequestHandler.urlDecode(in);
                        while (true) {
                            // extractParam advances start[0], so each pass returns the next
                            // DELFILE value and null ends the loop. The first 11 chars of each
                            // value are removed before the path is used. An unwritable file or a
                            // failed delete marks the batch as failed.
                            String filen = WebRequestHandler.extractParam(params, "DELFILE", start[0], start);
                            if (filen == null) {
                                break;
                            }
                            filen = filen.substring(11);
                            File fdf = new File(filen);
                            if (!fdf.canWrite()) {
                                failed = true;
                                continue;
                            }
                            if (!fdf.delete()) {
                                failed = true;
                            }
                        }
                        if (failed) {
                            client.writeOutput("Error: could not delete some file/s/");
                        } else {
                            client.writeOutput("File/s/ deleted OK");
                        }
                        refresh = 0;
                        message = "Problem (timeout?). Login again";
                        frame = null;
                    } else if (-1 != in.indexOf("&password=")) {
                        // Reads password, username, purpose and donotusejava, using fixed defaults
                        // when a field is absent. donotusejava defaults to "html"; the value
                        // "java" disables the client after login.
                        String dacl = WebRequestHandler.getParam(in, "password");
                        String sp = "somestart11";
                        if (dacl != null) {
                            sp = dacl;
                        }
                        dacl = WebRequestHandler.getParam(in, "username");
                        String un = "somestart12";
                        if (dacl != null) {
                            un = dacl;
                        }
                        dacl = WebRequestHandler.getParam(in, "purpose");
                        String purpose = "optional text for auditing";
                        if (dacl != null) {
                            purpose = dacl;
                        }
                        String pfType = null;
                        dacl = WebRequestHandler.getParam(in, "donotusejava");
                        if (dacl == null) {
                            pfType = "html";
                        } else {
                            pfType = dacl;
                        }
                        String user = WebServer.decodeUrl(un);
                        String password = WebServer.decodeUrl(sp);
                        StringBuffer errorBuffer = new StringBuffer("");
                        // Login succeeds only when an entry is returned and the error buffer stays
                        // empty. On failure the error text becomes the page message.
                        UserAccount entry = PasswordManager.login(password, user, client.hostName, errorBuffer, client);
                        message = errorBuffer.toString();
                        frame = null;
                        if (entry != null && message.equals("")) {
                            if (pfType.equals("java")) {
                                client.enabled = false;
                            }
                            // A successful login marks the session open, stores the account and
                            // the browser's user agent, and posts an opening notice.
                            client.openState = 1;
                            client.agentEntry = entry;
                            client.statusMessage = rh.userAgent;
                            client.agentAddress = password;
                            refresh = client.timeoutSeconds;
                            String opened = "*** WEB Client session opened on " + client.hostName + " by " + client.agentEntry.userName + " ***";
                            // The purpose is added unless it is empty or one of the placeholder
                            // texts. A purpose of "backup" adds ", purpose='backup'".
                            if (!purpose.equals("") && !purpose.equals("novalue") && !purpose.equals("no purpose stated") && !purpose.equals("optional text for auditing") && !purpose.equals("optional+text+for+auditing")) {
                                opened += ", purpose='" + purpose + "'";
                            }
                            NetTools.postMessage("server", opened, 2);
                            WebClient.initAgent(entry);
                            // Display mode 255 is treated as mode 1, and only mode 1 sets frame.
                            if (client.displayMode == 255) {
                                client.displayMode = 1;
                            }
                            if (client.displayMode == 1) {
                                frame = "<!doctype html><html><head><title>%s Web Remote Console Server</title> %s </head>\r\n"
                                      + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                                      + "<meta HTTP-EQUIV=\"REFRESH\"\n"
                                      + "      CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/autorefresh\">"
                                      + "<body BGCOLOR=\"#E8E8E8\">\r\n"
                                      + "<h2><center>%s Web Remote Console,  Server IP=%s</center></h2><p>\r\n"
                                      + "<SCRIPT LANGUAGE=\"JavaScript\" TYPE=\"text/javascript\">\n"
                                      + " winStats='toolbar=no,menubar=no,scrollbars=no,"
                                      + "location=yes,directories=no,status=no,"
                                      + "copyhistory=no,resizable=no,width=500,height=150,"
                                      + "left=10000,top=10000'\n"
                                      + " myWindow = window.open(\"http%s://%s:%d/MPR=%d:/myapplet.htm\",\"notclose\", winStats);\n"
                                      + " myWindow.blur();\n"
                                      + " window.moveTo(0,0);\n"
                                      + "  window.resizeTo(screen.width,screen.height);\n"
                                      + " </SCRIPT>\n";
                            }
                        } else {
                            refresh = 1000000;
                        }
                    } else {
                        // Any other form body gives a refresh of 0.
                        in.equals("");
                        refresh = 0;
                        message = "Problem (timeout?). Login again";
                        frame = null;
                    }

                    // Accounts whose SYSUSEWEBAPP attribute is "1" get a fixed script window
                    // instead of the usual page. substring(1) drops the '@' before the reference
                    // is split on '?'. The second token is the dialog, and the last token,
                    // "text/html", is the content type.
                    if (client.agentEntry != null) {
                        String dacl = client.agentEntry.getAttribute("SYSUSEWEBAPP", false);
                        if (dacl != null && dacl.equals("1")) {
                            file[0] = "@sys/metagraph3d.scr?@sys/metagraph.dlg?myparametervalueB" + "?text/html";
                            if (handlers[0] != null) {
                                handlers[0].release();
                            }
                            handlers[0] = new WebRequestHandler(client);
                            client.reference = WebRequestHandler.urlDecode(file[0].substring(1));
                            String bf[] = NetTextUtil.splitTokens('?', client.reference, 100);
                            handlers[0].launchWindow(bf, bf[1]);
                            WebServer.writeResponse(handlers[0].buffer.getBytes(), output, bf[bf.length - 1], true);
                            handlers[0].release();
                            handlers[0] = null;
                            closeSession(handlers);
                            return;
                        }
                    }

                    String dly = "HTTP/1.0 200 OK\r\n"
                                 + "Server: WebVolkServer_\r\n"
                                 + "Content-Type: text/html\r\n"
                                 + "Accept-Ranges: bytes\r\n"
                                 + "Content-Length: 1            " + "\r\n";
                    dly += "\r\n";

                    // A handler kept by the script branch (customPage set) is reused. Any other
                    // handler is replaced by a fresh one.
                    if (handlers[0] != null) {
                        if (handlers[0].customPage == null) {
                            handlers[0].release();
                            handlers[0] = new WebRequestHandler(client);
                        }
                    } else {
                        handlers[0] = new WebRequestHandler(client);
                    }
                    handlers[0].appendOutput(dly);

                    // After a successful login in display mode 1, a frameset page is pumped in
                    // place of the login or access page.
                    if (frame != null) {
                        Vector vlist = new Vector(10, 1);
                        String frameset;
                        // Clients that have received data, or when ServerConfig is initialized, or
                        // when the client is enabled, get a "Wait, connecting" page that refreshes
                        // at once to /MPR=n:/autorefresh. vlist supplies 9 values for its 9
                        // placeholders. Other clients get a two-row frameset with the main frame
                        // and myapplet.htm; 6 values fill its 6 placeholders.
                        if (client.receivedCounter.getLong() != 0 || ServerConfig.initialized || client.enabled) {
                            vlist.add(ServerConfig.appName);
                            vlist.add(client.messageBuffer);
                            vlist.add(Integer.valueOf(0));
                            vlist.add(WebServer.secureSuffix);
                            vlist.add(clientName);
                            vlist.add(Integer.valueOf(WebServer.port));
                            vlist.add(Integer.valueOf(client.mprNumber));
                            vlist.add(ServerConfig.appName);
                            vlist.add(client.messageBuffer);

                            frameset = "<!doctype html><html><head><title>%s Remote Access, Server IP=%s</title></head>\n"
                                     + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                                     + "<meta HTTP-EQUIV=\"REFRESH\"\n"
                                     + "      CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/autorefresh\" TARGET=\"_self\">\n"
                                     + "<body BGCOLOR=\"#E8E8E8\">\n"
                                     + "<h2><center>%s Web Remote Console,  Server IP=%s</center></h2>\n"
                                     + "<FONT FACE=\"Times New Roman\" SIZE=5 COLOR=BLUE WEIGHT=BOLD><p> Wait, connecting....</FONT>\n"
                                     + "</body></html>";
                        } else {
                            vlist.add(ServerConfig.appName);
                            vlist.add(client.messageBuffer);
                            vlist.add(WebServer.secureSuffix);
                            vlist.add(clientName);
                            vlist.add(Integer.valueOf(WebServer.port));
                            vlist.add(Integer.valueOf(client.mprNumber));

                            frameset = "<!doctype html><html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                                    + "<title>%s Web Remote Console, Server IP=%s</title> </head>\n"
                                    + "<FRAMESET rows=\"*,1\">\n"
                                    + "<FRAME src=\"myfirstandmainframe.htm\" name=\"firstframe\">\n"
                                    + "<FRAME src=\"http%s://%s:%d/MPR=%d:/myapplet.htm\" scrolling=no noresize>\n"
                                    + "</FRAMESET></html>";
                        }
                        handlers[0].appendOutput(Printf.format(frameset, vlist));
                        pumpSession(handlers, output, wrk);
                        return;
                    }

                    // The page header carries the chosen refresh. The login form appears only
                    // while the session is not open and accessMask is 0.
                    handlers[0].writePageHeader(null, null, refresh, clientName, "autorefresh");

                    if (client.openState == 0) {
                        if (client.accessMask == 0) {
                            handlers[0].writeLoginForm(message, clientName);
                        }
                    } else if (!nextPage) {
                        handlers[0].appendOutput("<FONT FACE=\"Times New Roman\" SIZE=4 COLOR=BLUE WEIGHT=BOLD><p>\n");
                        String wait = "Wait, looking for device '" + client.reference + "' ...";
                        handlers[0].appendOutput(wait);
                        handlers[0].appendOutput("</FONT><p>\n");
                    } else {
                        handlers[0].writeAccessPage(fromHost);
                    }
                    handlers[0].appendOutput("</body></html>\r\n\r\n");
                    pumpSession(handlers, output, wrk);
                    return;
                } // the /POST method
            } else { // GET or HEAD method
                // present_open is incremented before use, so the scan starts at the line after the
                // request line. A Sec-WebSocket-Key header, matched in any case, marks a websocket
                // upgrade.
                int present_open = 0;
                boolean ajaxCall = false;
                while (true) // go through all headers
                {
                    present_open++;
                    if (present_open >= rh.headerLines.size()) {
                        break;
                    }

                    in = (String) rh.headerLines.elementAt(present_open);
                    if (in.toUpperCase().indexOf("SEC-WEBSOCKET-KEY") != -1) {
                        ajaxCall = true;
                    }
                    WebServer.blank();
                    WebServer.parseHeaders(client, in);
                    if (in.equals("\r\n")) {
                        break;
                    }
                }
                String clientName = client.name;
                if (client.channelName != null) {
                    clientName = client.channelName;
                }

                // A local request to "/stopservice" answers and then ends the process through
                // System.exit.
                if (client.name.equals("127.0.0.1")) {
                    if (request.indexOf("/stopservice") != -1) {
                        System.out.println("Stopping all and exitting by local web request");
                        WebServer.writeResponse("OK, I will stop".getBytes(), output, null, true);
                        System.exit(0);
                    }
                }

                // Comet requests are decoded and passed through stripSignature before their fields
                // are read.
                if (cometHint) {
                    request = WebRequestHandler.urlDecode(request);
                    request = (WebRequestHandler.stripSignature(request));
                }

                // The window id sits between ":PRT=" and the next ':'. For "...MPR=3:PRT=12:..."
                // wi is 12. A non-numeric value throws NumberFormatException, which the
                // IOException catch below does not handle.
                if (cometHint) {
                    int rpl = request.indexOf("MPR=");
                    if (rpl != -1 || (rpl = request.indexOf("/application")) != -1) {
                        int svp = request.indexOf(":PRT=");
                        if (svp != -1) {
                            int svn = request.indexOf(':', svp + 5);
                            if (svn != -1) {
                                int wi = java.lang.Integer.parseInt(request.substring(svp + 5, svn));
                                CtrlWin w = WebRequestHandler.findWindow(wi, client);
                                // A Comet request for an unknown window gets the 503 page through
                                // a handler.
                                if (w == null) {
                                    if (ServerConfig.debugEnabled) {
                                        NetTools.postMessage("debug", "bad Comet no ctrlWin: should not happen on open, but OK if happened after close " + request, 5);
                                    }
                                    if (handlers[0] == null) {
                                        handlers[0] = new WebRequestHandler(client);
                                    }
                                    handlers[0].appendOutput("HTTP/1.0 503 Not Authorized!!\r\n"
                                                       + "Server: Ivan WebSrv SOCK01\r\n"
                                                       + "Content-Type: text/html\r\n"
                                                       + "Accept-Ranges: bytes\r\n"
                                                       + "Content-Length: " + NOT_AUTHORIZED.length() + "\r\n" + "\r\n"
                                                       + NOT_AUTHORIZED);
                                    pumpSession(handlers, output, wrk);
                                    closeSession(handlers);
                                    return;
                                }
                                // With a profile present, a "rsp=...=rsp" value is accepted only
                                // while a response is awaited. Otherwise a "msg=...=msg" value is
                                // handled. If svp is -1, indexOf treats the negative start as 0.
                                if (client.cometProfile != null) {
                                    ClientProfile dmp = client.cometProfile;
                                    svp = request.indexOf("rsp=", rpl);
                                    if (svp != -1 && (svn = request.indexOf("=rsp", svp)) != -1 && dmp.awaitingResponse) {
                                        dmp.response = request.substring(svp + 4, svn);
                                        dmp.awaitingResponse = false;
                                        dmp.process();
                                        WebServer.writeResponse("rsp_response".getBytes(), output, null, true);
                                    } else {
                                        int msp = request.indexOf("msg=", svp);
                                        int msn;
                                        if (msp == -1 || (msn = request.indexOf("=msg", msp)) == -1) {
                                            // the poll of the window's page waits for its lines
                                            dmp.hold(wi, output, socket);
                                            return;
                                        }
                                        dmp.handleMessage(request.substring(msp + 4, msn));
                                        WebServer.writeResponse("msg_response".getBytes(), output, null, true);
                                    }
                                } else {
                                    // The first Comet request for the client builds a profile in
                                    // Comet mode. On a failed handshake (0), the stream and socket
                                    // fields are cleared before release, and closeSession closes
                                    // the socket.
                                    ClientProfile dmp = new ClientProfile(input, output, socket, client, true);
                                    if (0 == dmp.handshake(rh.headerLines, w)) {
                                        NetTools.postMessage("debug", "bad Comet handshake " + request, 5);

                                        client.cometProfile = null;
                                        dmp.input = null;
                                        dmp.output = null;
                                        dmp.socket = null;
                                        dmp.release();
                                        closeSession(handlers);
                                        return;
                                    }
                                }
                                closeSession(handlers);
                                return;
                            }
                        }
                    }
                }

                // The websocket handshake runs on this connection's streams, and the profile is
                // registered only when the handshake returns non-zero. Its stream and socket
                // fields are then cleared, and closeSession runs as on the other paths.
                if (ajaxCall) {
                    // websocket handshake
                    ClientProfile dmp = new ClientProfile(input, output, socket, client, false);
                    if (0 != dmp.handshake(rh.headerLines, null)) {
                        ClientProfile.register(dmp);
                    }
                    dmp.input = null;
                    dmp.output = null;
                    dmp.socket = null;
                    dmp.release();
                    closeSession(handlers);
                    return;
                }

                // "/license", "/" and "" are handled here without calling routeRequest, because ||
                // stops early, so routed stays 0 for them. routeRequest fills bf and bf2 for the
                // paths it accepts.
                int routed = 0;
                String bf[] = {""};
                String bf2[] = {""};
                boolean refreshable = true;

                if (file[0].equals("/license") || file[0].equalsIgnoreCase("/")
                    || file[0].equalsIgnoreCase("") || (routed = WebRequestHandler.routeRequest(file, bf, bf2, client)) != 0) {
                    // Autorefresh polls leave createdTime unchanged; other page loads reset it.
                    if (!file[0].substring(1).equals("autorefresh")) {
                        client.createdTime = System.currentTimeMillis() / 1000;
                    }
                    if (handlers[0] != null) {
                        handlers[0].release();
                    }
                    handlers[0] = new WebRequestHandler(client);
                    String header = "HTTP/1.0 200 OK\r\n"
                            + "Server: WebVolkServer_\r\n"
                            + "Content-Type: text/html\r\n"
                            + "Accept-Ranges: bytes\r\n"
                            + "Content-Length: 1            " + "\r\n";
                    header += "\r\n";
                    handlers[0].appendOutput(header);
                    int refresh;
                    String message;
                    // A session that is not open gets the login page with a very long refresh.
                    // Unless the request is LOG_OUT, the page header receives placeholder device
                    // and type values. A stored close reason for this mprNumber is shown once and
                    // then removed.
                    if (client.openState == 0) {
                        if (!bf2[0].equals("LOG_OUT")) {
                            bf[0] = "fictivdevice";
                            bf2[0] = "fictivtype";
                        }
                        refresh = 10000000;
                        message = "\"User Name\" and \"Password\" are required to login:";
                        file[0].equals("/license");
                        refreshable = false;
                        String front = "" + client.mprNumber;
                        String reason = WebClient.closeReasons.getProperty(front);
                        if (reason != null) {
                            client.writeOutput(reason);
                            WebClient.closeReasons.remove(front);
                        }
                    } else if (routed != 0) {
                        // A routed page before the server session exists (routed other than 2, and
                        // not LOG_OUT) shows a wait message refreshing every 10 seconds. An
                        // ALR_ACK request shows a 2-second status message.
                        if (routed != 2 && client.session == null && !bf2[0].equals("LOG_OUT")) {
                            refresh = 10;
                            message = "Please, wait, still connecting to server...";
                            refreshable = false;
                        } else if (bf2[0].equalsIgnoreCase("ALR_ACK")) {
                            refresh = 2;
                            message = "Please, wait changing status of event: \"" + bf[0] + "\"...";
                            refreshable = false;
                        } else {
                            message = null; // nothing to report
                            refresh = 0;
                        }
                    } else {
                        message = null; // nothing to report
                        refresh = 0;
                    }
                    if (bf2[0].equals("SUBMAP")) {
                        client.route = DeviceMap.findMap(bf[0]);
                    }
                    handlers[0].writePageHeader(bf2, message, refresh, clientName, "autorefresh");
                    // The login form replaces the access page for sessions that are not open and
                    // for LOG_OUT.
                    if (client.openState == 0 || bf2[0].equals("LOG_OUT")) {
                        handlers[0].writeLoginForm((String) null, clientName);
                        refreshable = false;
                    }
                    if (refreshable) {
                        handlers[0].writeAccessPage(fromHost);
                    }
                    handlers[0].appendOutput("</body></html>\r\n\r\n");
                    pumpSession(handlers, output, wrk);
                    return;
                }

                // Paths with a query, or requests flagged by findSession, open a script window
                // when the path contains ".scr?" and the client is logged in, or when the flag is
                // set. A flagged request is forced to the login script with openState 1. Any other
                // such path is served as a file.
                if (file[0].indexOf('?') != -1 || webVolkProtocol[0]) {
                    if (file[0].indexOf(".scr?") != -1 && client.agentEntry != null || webVolkProtocol[0]) {
                        if (handlers[0] != null) {
                            handlers[0].release();
                        }
                        handlers[0] = new WebRequestHandler(client);
                        String extraPart;
                        if (webVolkProtocol[0]) {
                            // show the login form
                            file[0] = "@sys/login.scr?@sys/login.dlg?myparametervalueB?text/html";
                            client.openState = 1;
                            extraPart = file[0];
                        } else {
                            extraPart = file[0].substring(1);
                        }
                        extraPart = WebRequestHandler.urlDecode(extraPart);
                        client.reference = extraPart;
                        String parts[] = NetTextUtil.splitTokens('?', client.reference, 100);
                        // The first text/html window for a client with no browser info marks that
                        // client's command fields as URL-encoded.
                        if (client.browserInfo == null && parts[parts.length - 1].equals("text/html")) {
                            // the page's client_min.js sends the fields of its commands URL-encoded
                            client.browserInfo = new BrowserInfo();
                            client.browserInfo.urlEncoded = true;
                        }
                        handlers[0].launchWindow(parts, parts[1]);
                        WebServer.writeResponse(handlers[0].buffer.getBytes(), output, parts[parts.length - 1], true);
                        handlers[0].release();
                        handlers[0] = null;
                    } else { // plain HTML
                        serveResource(file[0], output, ap, null, client, fromHost);
                    }
                    closeSession(handlers);
                    return;
                }

                // Paths without a query are handled from here on, with the leading slash removed.
                String page = file[0];
                if (page.charAt(0) == '/') {
                    page = page.substring(1);
                }
                int bmp;
                // The image name runs from ":BMP=" to the next ':'. When fastIpProbe is on and
                // that name is a single char followed by '\' or '/', it is a drive letter and the
                // search moves past it. For ":BMP=C:/img/a.gif:PRT=..." the name becomes
                // "C:/img/a.gif".
                if (page.indexOf("LOADGIF") != -1 && (bmp = page.indexOf(":BMP=")) != -1) {
                    String decoded = WebRequestHandler.urlDecode(page);
                    int nameStart = bmp + 5;
                    int nameEnd = decoded.indexOf(':', nameStart);
                    // a drive letter ("C:\" or "C:/") belongs to the name
                    if (nameEnd - nameStart == 1 && ServerConfig.fastIpProbe && decoded.length() > nameEnd + 1
                        && (decoded.charAt(nameEnd + 1) == '\\' || decoded.charAt(nameEnd + 1) == '/')) {
                        nameEnd = decoded.indexOf(':', nameStart + 2);
                    }
                    String bmpName = decoded.substring(nameStart, nameEnd);
                    String value[] = new String[1];
                    // PRT and IDN default to "-1" when absent. Both values are parsed with
                    // parseInt.
                    String prt = !WebRequestHandler.extractField(decoded, value, "PRT=") ? "-1" : value[0];
                    WebRequestHandler.extractField(decoded, value, "MPR=");
                    String idn = !WebRequestHandler.extractField(decoded, value, "IDN=") ? "-1" : value[0];
                    int winId = Integer.parseInt(prt);
                    int ctrlId = Integer.parseInt(idn);
                    CtrlWin win = WebRequestHandler.findWindow(winId, client);
                    // When the window or its page is missing, an empty GIF is returned, except for
                    // control ids -2 and -3.
                    if ((win == null || win.page == null) && ctrlId != -2 && ctrlId != -3) {
                        if (ServerConfig.debugEnabled) {
                            NetTools.postMessage("Server", "ERROR:LOADGIF Cannot find ctrlWin for " + winId + "! /" + client.hostName + "/[" + bmpName + "]", 1);
                        }
                        WebServer.writeResponse(new byte[0], output, "image/gif", true);
                        closeSession(handlers);
                        return;
                    }
                    // Control id -1 maps the button suffixes to the images under @sys. The
                    // serveResource call below then resolves those names through its '@' rule.
                    if (bmpName.endsWith("BMP_SYSV")) {
                        bmpName = "sysv.gif";
                    } else if (ctrlId == -1) {
                        if (bmpName.endsWith("BMP_OP1")) {
                            bmpName = "@sys/bt_op1.gif";
                        } else if (bmpName.endsWith("BMP_OP0")) {
                            bmpName = "@sys/bt_op0.gif";
                        } else if (bmpName.endsWith("BMP_SS0")) {
                            bmpName = "@sys/bt_sc0.gif";
                        } else if (bmpName.endsWith("BMP_SS1")) {
                            bmpName = "@sys/bt_sc1.gif";
                        } else if (bmpName.endsWith("BMP_LG0")) {
                            bmpName = "@sys/bt_lg0.gif";
                        } else if (bmpName.endsWith("BMP_LG1")) {
                            bmpName = "@sys/bt_lg1.gif";
                        } else if (bmpName.endsWith("BMP_HL0")) {
                            bmpName = "@sys/bt_hl0.gif";
                        } else if (bmpName.endsWith("BMP_HL1")) {
                            bmpName = "@sys/bt_hl1.gif";
                        } else if (bmpName.endsWith("BMP_QT0")) {
                            bmpName = "@sys/bt_qt0.gif";
                        } else if (bmpName.endsWith("BMP_QT1")) {
                            bmpName = "@sys/bt_qt1.gif";
                        }
                    } else if (decoded.indexOf("3dimage.gif") != -1) {
                        // A matching 3D control handles LND codes 992 to 999 itself through
                        // image.writeResponse. If no 3D control matches, the name is served as a
                        // file below.
                        Graph3D image = win.findGraph3D(ctrlId);
                        if (image != null) {
                            if (WebRequestHandler.extractField(decoded, value, "XCO=")) {
                                NetTextUtil.parseLong(value[0]);
                            }
                            if (WebRequestHandler.extractField(decoded, value, "YCO=")) {
                                NetTextUtil.parseLong(value[0]);
                            }
                            int lnd;
                            if (!WebRequestHandler.extractField(decoded, value, "LND=")) {
                                lnd = 0;
                            } else {
                                lnd = Integer.parseInt(value[0]);
                            }
                            String script;
                            if (WebRequestHandler.extractField(decoded, value, "SCR=")) {
                                script = value[0];
                            } else {
                                script = null;
                            }
                            if (lnd <= 999 && lnd >= 992) {
                                image.writeResponse(output, lnd, script);
                            } else {
                                if (lnd == 32) {
                                    if (WebRequestHandler.extractField(decoded, value, "WID=")) {
                                        NetTextUtil.parseLong(value[0]);
                                    }
                                    if (WebRequestHandler.extractField(decoded, value, "HIG=")) {
                                        NetTextUtil.parseLong(value[0]);
                                    }
                                }
                                // A non-empty SCR script is forwarded to each linked client on its
                                // own thread, with '`' turned into a tab and '~' into ':'.
                                // "set`x~1" becomes "set\tx:1\t\r\n". An owner window that is
                                // neither the client's mprNumber nor its main window adds a
                                // prefix: owner 7 gives "CHILDWND:7:".
                                if (script != null && !script.equals("")) {
                                    int ownerId = image.window.sessionId;
                                    String prefix = ownerId != client.mprNumber && ownerId != client.mainWindowId ? "CHILDWND:" + ownerId + ":" : "";
                                    String line = prefix + script.replace('`', '\t').replace('~', ':') + "\t\r\n";
                                    if (client.linkedClients != null) {
                                        for (int i = 0; i < client.linkedClients.size(); i++) {
                                            WebClient linked = (WebClient) client.linkedClients.elementAt(i);
                                            new Thread(new CloneForwarder(linked, line)).start();
                                        }
                                    }
                                }
                                FenroTiaBridge.refresh();
                            }
                            closeSession(handlers);
                            return;
                        }
                    } else if (win != null) {
                        // A pending image on the control is sent once and then cleared. A repeated
                        // request for it falls through to serveResource.
                        ImageControl ctrl = win.getImageControl(ctrlId);
                        if (ctrl != null && ctrl.imageState != 0) {
                            WebServer.writeResponse((byte[]) ctrl.image, output, "image/gif", true);
                            ctrl.image = null;
                            ctrl.imageState = 0;
                            closeSession(handlers);
                            return;
                        }
                    }
                    serveResource(bmpName, output, ap, null, client, fromHost);
                } else if (file[0].indexOf("myfirstandmainframe.htm") != -1) {
                    int ij = 0;
                    if (client.receivedCounter.getLong() != 0 || ServerConfig.initialized || client.enabled) {
                        ij = 0;
                    } else {
                        ij = 8;
                    }
                    Vector vlist = new Vector(10, 1);
                    vlist.add(ServerConfig.appName);
                    vlist.add(client.messageBuffer);
                    vlist.add(Integer.valueOf(ij));
                    vlist.add(WebServer.secureSuffix);
                    vlist.add(clientName);
                    vlist.add(Integer.valueOf(WebServer.port));
                    vlist.add(Integer.valueOf(client.mprNumber));

                    vlist.add(ServerConfig.appName);
                    vlist.add(client.messageBuffer);

                    String frameset = "<!doctype html><html><head><title>%s Web Remote Console, Server IP=%s</title></head>\n"
                             + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                             + "<meta HTTP-EQUIV=\"REFRESH\"\n"
                             + "      CONTENT=\"%d;URL=http%s://%s:%d/MPR=%d:/autorefresh\" TARGET=\"firstframe\">\n"
                             + "<body BGCOLOR=\"#E8E8E8\">\n"
                             + "<h2><center>%s Web Remote Console,  Server IP=%s</center></h2>\n"
                             + "<FONT FACE=\"Times New Roman\" SIZE=5 COLOR=BLUE WEIGHT=BOLD><p> Wait, connecting....</FONT>\n"
                             + "</body></html>";
                    WebServer.writeResponse(Printf.format(frameset, vlist).getBytes(), output, null, false);
                } else if (file[0].indexOf("myapplet.htm") != -1) {
                    String pp;
                    if (client.receivedCounter.getLong() != 0 || ServerConfig.initialized || client.enabled) {
                        pp = "<!doctype html><html><head><title>Do Not Close!</title>"
                             + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />"
                             + "</head>\n<body><body BGCOLOR=\"#E8E8E8\">\n</body></html>\n";
                        pp = Printf.format(pp, Integer.valueOf(client.mprNumber));
                    } else {
                        pp = WebServer.appletPage;
                        pp = Printf.format(pp, Integer.valueOf(client.mprNumber));
                    }
                    WebServer.writeResponse(pp.getBytes(), output, null, false);
                } else if (file[0].indexOf("mapimage.gif") != -1) {
                    // nothing is sent for map images
                } else { // normal file server
                    // Everything else is served as a file through serveResource.
                    serveResource(page, output, ap, null, client, fromHost);
                }
            }
        } catch (IOException e) {
        }
        // Every path that did not return earlier, and every IOException caught above, ends here
        // with the socket closed and the handler released.
        closeSession(handlers);
        return;
    }
}
