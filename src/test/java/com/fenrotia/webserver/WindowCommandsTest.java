/*
 * Robolectric tests of script-driven windows. Each test installs a script and dialog, logs a
 * client in, opens the window page and reads the window port from it. It then acts as the browser:
 * it sends control events through /COM= requests and reads the commands the script queues through
 * the webvolkcomet poll path. Commands come back as tab-separated lines that start with the window
 * port, so assertions look for port-prefixed fragments. A script may spread its output over
 * several polls, so tests poll again until the expected command appears. Other checks read script
 * globals, files written under ServerConfig.pathSeparator, or the last AlarmLog entry.
 */
package com.fenrotia.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrotia.android.AppHost;
import com.fenrotia.android.Launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowCommandsTest {
    private AppHost host;
    /**
     * The window port parsed from the opened page. It is part of every comet and click path.
     */
    private int prt;
    private String comet;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Starts the app, logs client 5 in and opens the script with a dialog of a label (100), a
     * table (200) and a button (1) as a window of its page.
     */
    private void open(String source) throws Exception {
        host = AppHost.start(false);
        CompileScripts.install("win", source);
        // IDOK is the button that clicks arrive at as id 1, and LISTBOX 200 is the control the
        // table commands address.
        Files.write(new File(ServerConfig.pathSeparator, "win.dlg").toPath(), ("WIN DIALOG DISCARDABLE 0, 0, 200, 120\n"
                + "CAPTION \"Test\"\nBEGIN\n    LTEXT \"\", 100, 10, 10, 150, 10\n    LISTBOX 200, 10, 30, 150, 60\n"
                + "    PUSHBUTTON \"Go\", IDOK, 10, 96, 40, 14\nEND\n").getBytes());
        // Logs client 5 in with an empty password, which the server accepts for Admin.
        host.post("/MPR=5:/", "username=Admin&password=");
        // The path names the script and the dialog separated by "?", and the page is asked for as
        // text/html.
        String page = AppHost.body(host.get("/MPR=5:/@win.scr?@win.dlg?p?text/html"));
        // 16 is the length of "var mainwinport=", and the port number runs from there to the next
        // semicolon.
        int i = page.indexOf("var mainwinport=") + 16;
        prt = Integer.parseInt(page.substring(i, page.indexOf(';', i)));
        comet = "/webvolkcomet?MPR=5:PRT=" + prt + ":";
    }

    private String next() throws Exception {
        // One poll of the window's queue, which returns whatever command lines are pending for
        // port prt.
        return AppHost.body(host.get(comet));
    }

    private void click(int id) throws Exception {
        // Sends a CLICK event for control id to window prt of client 5, which runs the script's
        // matching when block.
        host.get("/COM=CLICK:MPR=5:PRT=" + prt + ":IDN=" + id + ":");
    }

    @Test
    public void tablesGetTheirLinesAndCells() throws Exception {
        open("main() { tableSetLine(200, \"Name\\tValue\", 0, 0, 0, 0, 0, 0, 28); tableSetLine(200, \"cpu\\t5\", 0, 0, 0, 0, 0, 0, 26);\n"
                + " tableSetLine(200, \"r5\", 0, 0, 0, 0, 0, 0, 31, 0, 5); tableSetLine(200, \"r3\", 0, 0, 0, 0, 0, 0, 31, 0, 3); tableOperation(200, \"save\", \"@data/r.txt\"); }\n"
                + "when (CLICK, 1) { tableChangeCell(200, 1, 1, 0, 0, \"7\"); tableSetLine(200, \"x\", 0, 0, 0, 0, 0, 0, 99); }\n");
        // The header line is sent with "T" and the data line with "A". If the first poll does not
        // yet hold the "A" line, a second poll is read.
        String lines = next();
        if (!lines.contains("\tA\t")) {
            lines += next();
        }
        assertTrue(lines, lines.contains("\ttableSetLine\t200\tT\t2\t"));
        assertTrue(lines.contains("\tName\t\t") && lines.contains("\tValue\t\t"));
        assertTrue(lines.contains("\ttableSetLine\t200\tA\t2\t") && lines.contains("\tcpu\t\t"));
        // a replacement row takes the place a replacement past the end padded
        assertTrue(new String(Files.readAllBytes(new File(ServerConfig.pathSeparator, "data/r.txt").toPath())).startsWith("6 1\r\n"));
        // The block first changes cell (1,1) to "7" and then calls tableSetLine with operation 99.
        // The second call produces no line, only the "bad operation" alarm.
        click(1);
        String change = next();
        assertTrue(change, change.startsWith(prt + "\ttableChangeCell\t200\t1\t1\t"));
        assertTrue(change.contains("\t7\t"));
        // Gives the script time to reach the failing call before the last alarm is read.
        AppHost.idle(50);
        assertTrue(AlarmLog.alarms.lastElement().toString().contains("tableSetLine: bad operation"));
    }

    @Test
    public void tablesSortSaveLoadEditAndTellTheClickedCell() throws Exception {
        // The third row is built from variable r, whose elements 0 and 1 become the row's two
        // cells.
        open("main() { tableSetLine(200, \"Name\\tValue\", 0, 0, 0, 0, 0, 0, 28); tableSetLine(200, \"cpu\\t5\", 0, 0, 0, 0, 0, 0, 26);\n"
                + " r.0 = \"mem\"; r.1 = 42; tableSetLine(200, r, 0, 0, 0, 0, 0, 0, 26); }\n"
                + "when (CLICK, 1) { tableOperation(200, \"sort\", \"0,0\"); !!!saved = tableOperation(200, \"save\", \"@data/t.txt\");\n"
                + " !!!loaded = tableOperation(200, \"load\", \"@data/t.txt\"); tableEditCell(200, 1, 1); !!!empty = tableOperation(200, \"load\", \"@e.txt\"); }\n"
                + "when (CLICK, 200) { !!!clicked = sysClickId + \",\" + sysSelectedLine + \",\" + sysSelectedCell; }\n"
                + "when (TBLED, 200, text) { tableChangeCell(200, sysSelectedLine, sysSelectedCell, 0, 0, text); }\n");
        // A file of two empty lines, which the load still reports as 1.
        Files.write(new File(ServerConfig.pathSeparator, "e.txt").toPath(), "\n\n".getBytes());
        String lines = "";
        // Up to five polls, stopping once the row built from r has arrived.
        for (int i = 0; i < 5 && !lines.contains("\tmem\t"); i++) {
            lines += next();
        }
        assertTrue(lines, lines.contains("\tmem\t\t") && lines.contains("\t42\t\t"));
        click(1);
        lines = "";
        for (int i = 0; i < 5 && !lines.contains("tableEditCell"); i++) {
            lines += next();
        }
        // After the sort, the table is cleared and its lines sent again, with mem now before cpu.
        assertTrue(lines, lines.startsWith(prt + "\tclearListBox\t200\t\n"));
        assertTrue(lines.contains("\tName v \t") && lines.indexOf("\tmem\t") < lines.indexOf("\tcpu\t"));
        // Waits for the last global the block sets, so the saved and loaded results are read only
        // after the whole block has run.
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!empty").equals(""));
        assertEquals("1|1|1", CompileScripts.global("!!!saved") + "|" + CompileScripts.global("!!!loaded") + "|" + CompileScripts.global("!!!empty"));
        String saved = new String(Files.readAllBytes(new File(ServerConfig.pathSeparator, "data/t.txt").toPath()));
        // The saved file holds the rows in sorted order, mem before cpu.
        assertTrue(saved, saved.startsWith("3 1\r\n") && saved.indexOf("mem") < saved.indexOf("cpu"));
        assertTrue(lines.endsWith(prt + "\ttableEditCell\t200\t1\t1\tNOMENU\t\n"));

        // LND and WID become sysSelectedLine and sysSelectedCell for the click, which gives
        // "200,2,1".
        host.get("/COM=CLICK:MPR=5:PRT=" + prt + ":IDN=200:LND=2:WID=1:");
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!clicked").equals(""));
        assertEquals("200,2,1", CompileScripts.global("!!!clicked"));
        // the page's edit field sends the new text URL-encoded, and the block keeps it
        host.get("/COM=TBLED:MPR=5:PRT=" + prt + ":IDN=200:LND=1:WID=1:DLG=hot%209%25:");
        String change = next();
        assertTrue(change, change.startsWith(prt + "\ttableChangeCell\t200\t1\t1\t") && change.contains("\thot 9%\t"));
    }

    @Test
    public void promptsWaitForTheAnswer() throws Exception {
        open("main() { setControlColor(\"255,0,0\", \"0,0,255\", 0, 14, 0, 100); }\nwhen (CLICK, 1) { name = getPrompt(\"your name\", \"Name?\"); setText(100, \"Hello \" + name);\n"
                + " if (getConfirm(\"Sure?\") == 1) { showMessage(\"yes\", \"Answer\");\n}\n}\n");
        // setControlColor sends one colorMult line with the two colors split into their parts.
        assertEquals(prt + "\tcolorMult\t1\t255\t0\t0\t0\t0\t255\t0\t0\t0\t0\t0\t-1\t-1\t100\t\n", next());
        click(1);
        // getPrompt sends the question and makes the script wait; nothing more is queued until an
        // answer arrives.
        assertEquals(prt + "\tgetPrompt\tyour name\tName?\t\n", next());
        // The answer travels in the poll path between "rsp=" and "=rsp", and the script continues
        // with name set to "Ada".
        host.get(comet + "rsp=Ada=rsp");
        String set = next();
        if (!set.contains("confirmM")) {
            set += next();
        }
        assertTrue(set, set.contains(prt + "\tsetText\t100\tHello Ada\t0\t0\t\n"));
        assertTrue(set.contains("\tconfirmM\tSure?\t"));
        // Answering OK makes getConfirm return 1, so showMessage queues a message line, which
        // carries port 0.
        host.get(comet + "rsp=OK=rsp");
        assertEquals("0\tmessage\tAnswer\tyes\t\n", next());
    }

    @Test
    public void menusReachTheirBlocksAndTreesAreMade() throws Exception {
        host = AppHost.start(false);
        Files.write(new File(ServerConfig.pathSeparator, "menu.xml").toPath(), ("<?xml version=\"1.0\"?>\n<menu name=\"Main\">\n"
                + "<item name=\"Open\" id=\"11\"></item>\n<item name=\"sep\"></item>\n<menu name=\"More\">\n"
                + "<item name=\"About\" id=\"12\"></item>\n</menu>\n</menu>\n").getBytes());
        // open starts its own host, so this one is stopped once the menu file is written.
        host.stop();
        open("main() { addMenu(\"@menu.xml\"); treeCreate(300, 0, 1, 1); }\nwhen (MENU, 11) { setText(100, \"open\"); addMenu(\"@none.xml\"); }\n");
        String lines = next();
        // Each menu entry is sent as name::children::id. Main has 3 children and More has 1,
        // entries without an id get -1, and the "sep" item becomes a separator.
        assertTrue(lines, lines.contains(prt + "\taddMenu\tMain::3::-1\tOpen::0::11\tseparator::0::-1\tMore::1::-1\tAbout::0::12\t\n"));
        if (!lines.contains("treeCreate")) {
            lines += next();
        }
        assertTrue(lines, lines.contains(prt + "\ttreeCreate\t300\t0\t1\t\n"));
        // A MENU event with id 11 runs the when (MENU, 11) block.
        host.get("/COM=MENU:MPR=5:PRT=" + prt + ":IDN=11:");
        assertEquals(prt + "\tsetText\t100\topen\t0\t0\t\n", next());
        AppHost.idle(50);
        // The missing menu file in that block leaves an alarm naming the file.
        assertTrue(AlarmLog.alarms.lastElement().toString().contains("addMenu: no menu file @none.xml"));
    }

    @Test
    public void theWaitWindowShowsItsTextsAndCloses() throws Exception {
        open("main() { startWaitWin(\"working\"); setWaitWinText(\"almost\"); endWaitWin; }\n");
        String lines = "";
        // Polls until the close line arrives, collecting the wait window's child window and text
        // lines before it.
        for (int i = 0; i < 5 && !lines.contains("\tclose\t"); i++) {
            lines += next();
        }
        assertTrue(lines, lines.contains("\tchildWindow\t"));
        assertTrue(lines.contains("\tsetText\t100\tworking\t"));
        assertTrue(lines.contains("\tsetText\t100\talmost\t"));
        // The second text is queued before the close command.
        assertTrue(lines.indexOf("almost") < lines.indexOf("\tclose\t"));
    }

    @Test
    public void variableFilesAndMemoryFigures() throws Exception {
        open("main() { a.0 = \"one\"; a.1 = \"two words\"; a.2 = 42; saveVars(a, \"@data/v.txt\"); n = loadVars(b, \"@data/v.txt\");\n"
                + " !!!loaded = b.1 + \"|\" + b.2 + \"|\" + n; m = loadVars(c, \"@data/none.txt\"); !!!missing = m;\n"
                + " mem = getMemory; !!!mem = mem.2; obj = getMemObject(0); !!!obj = obj.0; }\n");
        AppHost.idle(50);
        // saveVars writes a "varbind" header with the name and element count, then one
        // index-and-value line for each element, with CRLF endings. A value containing a space is
        // kept whole on its line.
        assertEquals("varbind a 3\r\n0 one\r\n1 two words\r\n2 42\r\n",
                new String(Files.readAllBytes(new File(ServerConfig.pathSeparator, "data/v.txt").toPath())));
        assertEquals("two words|42|3", CompileScripts.global("!!!loaded"));
        // loadVars of a missing file returns 0 elements.
        assertEquals("0", CompileScripts.global("!!!missing"));
        // Element 2 of getMemory equals CtrlWin.openCount.
        assertEquals("" + CtrlWin.openCount, CompileScripts.global("!!!mem"));
    }

    @Test
    public void mailGoesThroughTheSmtpProgram() throws Exception {
        open("main() { }\nwhen (CLICK, 1) { !!!sent = sendEmail(\"ops@example.org\", \"disk full\", \"Alert $5 due\"); }\n");
        // The mail program must be installed before the click, since sendEmail goes through it.
        Launcher.installMailProgram();
        // Port 0 lets the system choose a free port, which the next lines give to the mailer as
        // its SMTP server.
        try (ServerSocket smtp = new ServerSocket(0)) {
            ServerConfig.setVarString(ServerConfig.configVars, "!!!SYSSMTPSERVER", "127.0.0.1");
            ServerConfig.setVarString(ServerConfig.configVars, "!!!SYSSMTPPORT", "" + smtp.getLocalPort());
            ServerConfig.setVarString(ServerConfig.configVars, "!!!SYSSMTPUSER", "");
            ServerConfig.setVarString(ServerConfig.configVars, "!!!SYSSMTPPASSW", "");
            ServerConfig.setVarString(ServerConfig.configVars, "!!!SYSSMTPFROM", "fenrotia@example.org");
            click(1);
            StringBuilder got = new StringBuilder();
            try (Socket s = smtp.accept()) {
                // The read timeout makes a stalled conversation fail the test instead of hanging
                // it.
                s.setSoTimeout(20000);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                // The server greeting must come first, because SMTP clients wait for it before
                // sending commands.
                out.print("220 test\r\n");
                out.flush();
                String line;
                boolean data = false;
                // A minimal SMTP server. After DATA it collects lines until a lone "." and then
                // answers 250, QUIT ends the exchange with 221, and every other command gets 250.
                while ((line = in.readLine()) != null) {
                    got.append(line).append('\n');
                    if (data) {
                        if (line.equals(".")) {
                            data = false;
                            out.print("250 queued\r\n");
                        }
                    } else if (line.toUpperCase().startsWith("DATA")) {
                        data = true;
                        out.print("354 go\r\n");
                    } else if (line.toUpperCase().startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        break;
                    } else {
                        out.print("250 ok\r\n");
                    }
                    out.flush();
                }
            }
            assertTrue(got.toString(), got.toString().toUpperCase().contains("RCPT TO:<OPS@EXAMPLE.ORG>"));
            // The third argument of sendEmail becomes the Subject header.
            assertTrue(got.toString().contains("Subject: Alert $5 due"));
            assertTrue(got.toString().contains("disk_full"));
        }
        AppHost.waitWhile(50, 50, () -> CompileScripts.global("!!!sent").equals(""));
        assertEquals("1", CompileScripts.global("!!!sent"));

        // without a network the mail is only kept
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Clears the active network, so the next send finds none.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        // Clears the result first, so the wait below sees only the second send's answer.
        ServerConfig.setVarString(ServerConfig.configVars, "!!!sent", "");
        click(1);
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!sent").equals(""));
        assertEquals("0", CompileScripts.global("!!!sent"));
        // The unsent mail's text is kept at the end of Mailer.logBuffer.
        assertTrue(Mailer.logBuffer.endsWith("\ndisk full"));
        assertTrue(AlarmLog.alarms.lastElement().toString().contains("sendEmail: Android:sendMail: no network"));
    }

    @Test
    public void dialogsReadTheirHeaderAndCopyTheirControls() throws Exception {
        host = AppHost.start(false);
        // A header with no CAPTION line, whose last two numbers give the 100 by 50 size.
        Files.write(new File(ServerConfig.pathSeparator, "d.dlg").toPath(), "D DIALOG 0, 0, 100, 50\nBEGIN\n    LTEXT \"\", 100, 1, 1, 10, 10\nEND\n".getBytes());
        // An empty dialog file loads as null.
        Files.write(new File(ServerConfig.pathSeparator, "e.dlg").toPath(), new byte[0]);
        Dialog dialog = Dialog.load("@d.dlg");
        assertEquals("100,50", dialog.width + "," + dialog.height);
        Dialog copy = dialog.copy();
        // Each control copied into the new dialog points to the copy as its parent.
        assertTrue(((ControlItem) copy.controls.elementAt(0)).parent == copy);
        assertEquals(null, Dialog.load("@e.dlg"));
        // a window with no session sets its texts too
        CompileScripts.install("st", "main() { setText(100, \"x\"); !!!set = 1; }\n");
        CtrlWin.openWindow("@st.scr", "@d.dlg", null, null, null, null, null, false, 0, null);
        assertEquals("1", CompileScripts.global("!!!set"));
    }

    @Test
    public void graphs3dLoadAModelAndServeItsGeometry() throws Exception {
        open("main() { graph3dSet(200, 1, 2, 3); addToDataChunk(\"m\", \"drawPrim,0,3,3,0,0,1,0,0,0,0,0,1,0,0,0,1,0\");\n"
                + " setModelFromDataChunk(\"m\", 200); displayModel(200, 1, 1, \"tri\"); }\n"
                + "when (CLICK, 32758) { !!!picked = 1; }\n");
        String lines = "";
        // Up to four polls, stopping once displayModel has been sent.
        for (int i = 0; i < 4 && !lines.contains("displayModel"); i++) {
            lines += next();
        }
        assertTrue(lines, lines.contains(prt + "\tgraph3dSet\t200,"));
        // a window with no data chunks yet has none of that name
        CompileScripts.install("nochunk", "main() { graph3dSet(200, 1, 2, 3); setModelFromDataChunk(\"m\", 200); }\n");
        // A second window opened without a data chunk named "m" leaves an alarm instead of a
        // model.
        CtrlWin.openWindow("@nochunk.scr", "@win.dlg", null, null, null, null, null, false, 0, null);
        AppHost.idle(100);
        assertTrue(AlarmLog.alarms.toString(), AlarmLog.alarms.lastElement().toString().contains("setModelFromDataChunk no such datachunk"));
        assertTrue(lines, lines.contains("\tdisplayModel\t200\t"));
        // LOADGIF with 3dimage.gif for control 200 returns the model's geometry as a non-empty 200
        // response.
        String geometry = host.get("/MPR=5:/LOADGIF:BMP=3dimage.gif:PRT=" + prt + ":IDN=200:LND=999:");
        assertTrue(geometry, geometry.startsWith("HTTP/1.0 200 OK"));
        assertTrue(AppHost.body(geometry).length() > 0);
        // a view line of the graph goes to the linked browsers
        host.post("/MPR=6:/", "username=Admin&password=");
        String clonePage = AppHost.body(host.get("/MPR=6:/@sys/chpass.scr?@sys/chpass.dlg?p?text/html"));
        int at = clonePage.indexOf("var mainwinport=") + 16;
        String clonePrt = clonePage.substring(at, clonePage.indexOf(';', at));
        // Linking is set directly on client 5, so its graph view commands are passed on to client
        // 6.
        WebClient.findByMpr(5).linkedClients = new java.util.Vector();
        WebClient.findByMpr(5).linkedClients.add(WebClient.findByMpr(6));
        // The SCR value "rotate`1" reaches the linked browser as a CHILDWND line for port prt,
        // with rotate and 1 as separate fields and port 0 first.
        host.get("/MPR=5:/LOADGIF:BMP=3dimage.gif:PRT=" + prt + ":IDN=200:LND=5:SCR=rotate`1:");
        String cloneLines = AppHost.body(host.get("/webvolkcomet?MPR=6:PRT=" + clonePrt + ":"));
        if (!cloneLines.contains("rotate")) {
            cloneLines += AppHost.body(host.get("/webvolkcomet?MPR=6:PRT=" + clonePrt + ":"));
        }
        assertTrue(cloneLines, cloneLines.contains("0\tCHILDWND:" + prt + ":rotate\t1\t\n"));
        // A click on control 200 with DSC=MYGRAPH3D runs the block for id 32758, not a block for
        // 200.
        host.get("/COM=CLICK:MPR=5:PRT=" + prt + ":IDN=200:DSC=MYGRAPH3D:LND=32:");
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!picked").equals(""));
        assertEquals("1", CompileScripts.global("!!!picked"));
    }

    @Test
    public void ledsShowTheVariablesAndAClickFindsItsLed() throws Exception {
        open("main() { status.0 = 1; setOverLeds(200, \"@devices/router/router.leds\"); }\n"
                + "when (CLICK, 1) { status.0 = 5; setOverLeds(200, \"@devices/router/router.leds\"); }\n"
                + "when (CLICK, 200) { !!!pointed = sysPointedLed; setOverLeds(999, \"@devices/router/router.leds\"); }\n");
        // Only the first line is compared; the split keeps the newline on it.
        assertEquals(prt + "\tsetLedImage\t200\t1\t2\t10\t10\t\n", next().split("(?<=\n)")[0]);
        // A click at (45, 15) on the LED image gives sysPointedLed 2.
        host.get("/COM=CLICK:MPR=5:PRT=" + prt + ":IDN=200:XCO=45:YCO=15:");
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!pointed").equals(""));
        assertEquals("2", CompileScripts.global("!!!pointed"));
        // a LED's box reaches 20 past its left and top
        ServerConfig.setVarString(ServerConfig.configVars, "!!!pointed", "");
        // A click at (28, 28) gives LED 1.
        host.get("/COM=CLICK:MPR=5:PRT=" + prt + ":IDN=200:XCO=28:YCO=28:");
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!pointed").equals(""));
        assertEquals("1", CompileScripts.global("!!!pointed"));
        AppHost.idle(50);
        // Asking for LEDs on a control the page does not have leaves an alarm naming control 999.
        assertTrue(AlarmLog.alarms.lastElement().toString().contains("setOverLeds: no control 999 on the page"));
        // a value of none of the LED's values takes the default
        click(1);
        assertEquals(prt + "\tsetLedImage\t200\t1\t65535\t10\t10\t\n", next().split("(?<=\n)")[0]);
    }
}
