/*
 * Runs a background thread that reads lines from a connection's agent input stream and turns each
 * into a control event posted to the matching window, or hands the line to a window that is
 * waiting for a label reply. The constructor starts the thread at once, so the connection must be
 * fully set up before construction. The loop stops when the stream ends, when the connection is
 * closing, disconnected or not ready, or when a field fails to parse. On exit the agent streams
 * and socket are closed and the connection's agent fields are cleared to null.
 */
package com.fenrotia.webserver;

import java.io.IOException;

final class GuiReader extends Thread
{
    /**
     * Shared with the connection's other users; this thread reads and writes its fields with no
     * locking.
     */
    public ServerConnection connection;


    public GuiReader(ServerConnection connection)
    {
        this.connection = connection;
        // Because the thread starts here, run may begin before the constructor returns to its
        // caller.
        start();
    }


    @Override
    public final void run()
    {
        String ln;

        try
        {
            // Checked on each pass, so a close from another thread ends the loop before the next
            // blocking read.
            while (!connection.closing && connection.reader != null &&
                    connection.agentIn != null)
            {
                ln = connection.agentIn.readLine();

                // A null line means the stream has ended, so the connection is marked not ready
                // and the error is reported before leaving the loop.
                if (ln == null)
                {
                    connection.agentReady = false;

                    connection.onError(new IOException("5: Server closed gui  connection"));

                    break;
                }

                // Checked again after the blocking read, since the connection's state may have
                // changed while waiting.
                if (connection.closing || !connection.connected || !connection.agentReady)
                    break;

                // Cuts the line at the first CR or LF, so "12\tab\r" becomes "12\tab".
                int ix = NetTextUtil.indexOfAnyChar(ln, "\r\n");

                if (ix >= 0)
                    ln = ln.substring(0, ix);

                if (ln.length() == 0)
                    continue;

                // A pending window takes the next non-empty line as its label, and clearing
                // ctrlWin sends later lines to event parsing.
                if (connection.ctrlWin != null)
                {
                   // expect label back
                   connection.label = ln;
                   connection.ctrlWin.wakeUp();
                   connection.ctrlWin = null; // done
                   continue;
                }

                // receive event fields
                {
                    // A limit of -1 keeps trailing empty fields so the field indexes stay fixed;
                    // lines with fewer than 15 fields are ignored.
                    String[] fields = ln.split("\t", -1);

                    if (fields.length >= 15)
                    {
                        // Field 0 is the window number; if no window matches, the line is dropped.
                        CtrlWin cw = WebRequestHandler.findWindow(Integer.parseInt(fields[0]), null);
                        if (cw != null)
                        {
                            String handler = fields[11];

                            // these fields are parsed but not passed on
                            Integer.parseInt(fields[9]);
                            Integer.parseInt(fields[10]);

                            // create event
                            ControlEvent ev = new ControlEvent(
                                    /* handler,   */  handler,
                                    /* name,      */  fields[12],
                                    /* type,      */  fields[13],
                                    /* action,    */  fields[14],
                                    /* actionCode,*/  Integer.parseInt(fields[2]),
                                    /* cmdNo,     */  -1,
                                    /* x,         */  Integer.parseInt(fields[5]),
                                    /* y,         */  Integer.parseInt(fields[7]),
                                    /* w,         */  Integer.parseInt(fields[8]),
                                    /* row,       */  Integer.parseInt(fields[6]),
                                    // values from the field
                                    /* values,    */  fields[4],
                                    null);
                            // Any non-numeric field throws NumberFormatException, which ends the
                            // thread through the handler below.
                            cw.postEvent(ev);
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            connection.onError(e);
        }
        catch (NumberFormatException e)
        {
            // Wrapped as an IOException so onError receives a single exception type.
            connection.onError(new IOException(e.getMessage()));
        }

        // Runs on every exit from the loop; close failures are ignored so the fields below are
        // still cleared.
        try
        {
            if (connection.agentOut != null)
                connection.agentOut.close();

            if (connection.agentIn != null)
                connection.agentIn.close();

            if (connection.agentSocket != null)
                connection.agentSocket.close();
        }
        catch (IOException ex1) { }

        // With these cleared, later code sees that the agent link is gone.
        connection.agentReady = false;
        connection.agentIn    = null;
        connection.agentOut   = null;
        connection.agentSocket = null;
    }
}
