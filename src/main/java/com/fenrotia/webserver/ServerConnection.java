package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The uplink to a master server, which is this same program on another host: the request
 * channel (socket, reader, writer) logs in as an agent with the MPR line the master's web port
 * reads, and the GUI channel (agentSocket, agentIn, agentOut) is its AGENTGUISESSION, read by
 * GuiReader.
 */
final class ServerConnection {
    Socket socket;
    BufferedReader reader;
    PrintWriter writer;
    Socket agentSocket;
    BufferedReader agentIn;
    PrintStream agentOut;
    boolean connected;
    boolean alive;
    boolean agentReady;
    boolean closing;
    int mprId;
    CtrlWin ctrlWin;
    String label;

    /**
     * Logs in to the master at address:port as the agent name with the login and key; false
     * when the master cannot be reached or refuses.
     */
    final boolean open(String address, int port, boolean secure, String login, String key, String name) {
        try {
            socket = connect(address, port, secure);
            writer = new PrintWriter(socket.getOutputStream(), true);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // The blank line ends the request. The master's reply line carries the MPR number.
            writer.print("MPR=0:0:0:@:MAIN\t" + login + "\t" + key + "\t" + name + "\t\r\n\r\n");
            writer.flush();
            String reply = reader.readLine();
            // No reply, or fewer than two fields, counts as a refusal.
            String[] fields = reply == null ? new String[0] : NetTextUtil.splitTokens('\t', reply, 5);
            if (fields.length < 2) {
                close(false);
                return false;
            }
            mprId = (int) NetTextUtil.parseLong(fields[1]);
            connected = true;
            alive = true;
            // The GUI channel opens only after login, since its MPR line carries the number just
            // assigned.
            agentSocket = connect(address, port, secure);
            DataInputStream in = new DataInputStream(agentSocket.getInputStream());
            agentOut = new PrintStream(agentSocket.getOutputStream(), true);
            TimeoutCloser guard = new TimeoutCloser(agentSocket, in, agentOut, this);
            agentOut.print("MPR=" + mprId + ":0:0:@AGENTGUISESSION\t\r\n\r\n");
            agentOut.flush();
            agentIn = new BufferedReader(new InputStreamReader(in));
            agentIn.readLine();
            // The guard is stopped once the handshake line has arrived, before the reader starts
            // on the channel.
            guard.interrupt();
            agentReady = true;
            new GuiReader(this);
            return true;
        } catch (Exception e) {
            // Any failed step closes whichever sockets exist, so a half-done login leaves no
            // socket open.
            close(false);
            return false;
        }
    }

    private static Socket connect(String address, int port, boolean secure) throws Exception {
        Socket plain = new Socket();
        // A 5 second limit, so an unreachable master fails fast.
        plain.connect(new InetSocketAddress(address, port), 5000);
        if (!secure) {
            return plain;
        }
        // the master's certificate is self-signed, as the one this program ships
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        // With autoClose true, closing the TLS socket also closes the plain socket beneath it.
        return tls.getSocketFactory().createSocket(plain, address, port, true);
    }

    final void onError(IOException e) {
        // close sets closing first, so the errors its own socket shutdown causes are not logged.
        if (!closing) {
            NetTools.postMessage("server", "Master-NMS link: " + e.getMessage(), 1);
        }
        connected = false;
    }

    /**
     * Sends a /COM= command up the link.
     */
    final void sendRequest(String command) {
        if (writer != null) {
            // Every command carries this agent's MPR number for the master.
            writer.print("/COM=" + command + ":MPR=" + mprId + "\r\n");
            writer.flush();
        }
    }

    final void close(boolean notify) {
        closing = true;
        connected = false;
        alive = false;
        try {
            if (socket != null) {
                socket.close();
            }
            if (agentSocket != null) {
                agentSocket.close();
            }
        } catch (IOException e) {
        }
        // Only a close with notify logs. Failed opens close quietly.
        if (notify) {
            NetTools.postMessage("server", "Master-NMS link closed", 2);
        }
    }

    final void close() {
        close(false);
    }
}
