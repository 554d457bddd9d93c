/*
 * Drives script windows through the HTTP front end and the comet channel. Each page carries its
 * window port after "var mainwinport=", which port reads. A client long-polls /webvolkcomet with
 * its MPR and PRT numbers and gets tab-separated lines such as getText or setText; it answers a
 * getText with a request that ends in "rsp=value=rsp". The tests cover the login and password
 * dialogs, which page gets a window's lines and messages, timer blocks, flow and labels in the
 * script language, and the formatting helpers. The last test checks that the shipped .sco files
 * equal the compiled form of their sources.
 */
package com.fenrotia.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrotia.android.AppHost;

import java.io.File;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptWindowTest {
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
        PasswordManager.initialized = false; // the next start reads its own password file
    }

    private static int port(String html) {
        // 16 is the length of "var mainwinport=", so i points at the first digit, and the number
        // runs up to the next ';'.
        int i = html.indexOf("var mainwinport=") + 16;
        return Integer.parseInt(html.substring(i, html.indexOf(';', i)));
    }

    @Test
    public void accessPageAndScriptUrlsOpenWindows() throws Exception {
        host = AppHost.start(false);
        assertEquals("FenroTia", ServerConfig.appName);
        host.post("/MPR=4:/", "username=Admin&password=");
        String access = host.get("/MPR=4:/autorefresh");
        // Opening the access page records the first-page script in !!!sysLastPage.
        assertEquals("@sys/firstpage.scr", CompileScripts.global("!!!sysLastPage"));
        assertTrue(access, access.contains("<a href='@devices/devlist.scr?@devices/devlist.dlg?list?text/html'>Devices</a>"));
        assertTrue(access.contains("<a href='@sys/chpass.scr?@sys/chpass.dlg?password?text/html'>Change Password</a>"));

        String page = AppHost.body(host.get("/MPR=4:/@sys/chpass.scr?@sys/chpass.dlg?p?text/html"));
        assertTrue(page, page.contains("<script src=\"../client_min.js?"));
        assertTrue(page.contains("<title>Change Password</title>"));
        assertTrue(page.contains("id=\"103\""));
        // The window is found by the port from its page together with the client of MPR 4.
        CtrlWin win = WebRequestHandler.findWindow(port(page), WebClient.findByMpr(4));
        assertEquals("@sys/chpass.scr", win.scriptName);
        // not logged in: a script URL gives no window
        assertFalse(AppHost.body(host.get("/MPR=9:/@sys/chpass.scr?@sys/chpass.dlg?p?text/html")).contains("mainwinport"));
    }

    @Test
    public void clickRunsItsWhenBlockAndTheTextReachesThePage() throws Exception {
        host = AppHost.start(false);
        // A request with no MPR number opens the login window.
        String page = host.get("/application");
        assertTrue(page, page.contains("<title>Login</title>"));
        int prt = port(page);
        // The first comet request for the new page is answered with "0", "mpr" and the MPR number
        // given to this client.
        String hello = AppHost.body(host.get("/webvolkcomet?/application:PRT=" + prt + ":"));
        assertTrue(hello, hello.startsWith("0\tmpr\t"));
        int mpr = Integer.parseInt(hello.split("\t")[2]);
        String comet = "/webvolkcomet?MPR=" + mpr + ":PRT=" + prt + ":";

        // The click on item 1 runs the login block, which asks for the text of 101, then of 102,
        // and then sets 100.
        host.get("/COM=CLICK:MPR=" + mpr + ":PRT=" + prt + ":IDN=1:");
        assertEquals(prt + "\tgetText\t101\t\n", AppHost.body(host.get(comet)));
        host.get(comet + "rsp=Admin=rsp");
        assertEquals(prt + "\tgetText\t102\t\n", AppHost.body(host.get(comet)));
        host.get(comet + "rsp==rsp");
        assertEquals(prt + "\tsetText\t100\tLogged in as Admin\t0\t0\t\n", AppHost.body(host.get(comet)));
        assertEquals("Admin", WebClient.findByMpr(mpr).agentEntry.userName);

        // the close button of a window without a block for it closes the window
        host.get("/COM=CLICK:MPR=" + mpr + ":PRT=" + prt + ":IDN=2:");
        AppHost.idle(100);
        assertEquals(null, WebRequestHandler.findWindow(prt, WebClient.findByMpr(mpr)));
        // With the window gone, comet requests for its port are refused with 503.
        assertTrue(host.get(comet).startsWith("HTTP/1.0 503 Not Authorized!!"));
    }

    @Test
    public void linesReachThePageOfTheirWindowAndNotAnEarlierPage() throws Exception {
        host = AppHost.start(false);
        int login = port(host.get("/application"));
        int mpr = Integer.parseInt(AppHost.body(host.get("/webvolkcomet?/application:PRT=" + login + ":")).split("\t")[2]);
        host.post("/MPR=" + mpr + ":/", "username=Admin&password=");
        CompileScripts.install("hello", "main() { setText(100, \"hello\"); showMessage(\"hi\", \"Note\", 0); }\n");
        // The earlier socket keeps a comet request for the login page waiting while the new page
        // opens.
        try (Socket earlier = new Socket("127.0.0.1", host.port)) {
            earlier.getOutputStream().write(("GET /webvolkcomet?MPR=" + mpr + ":PRT=" + login + ": HTTP/1.0\r\n\r\n").getBytes());
            AppHost.idle(100);
            int page = port(AppHost.body(host.get("/MPR=" + mpr + ":/@hello.scr?@sys/chpass.dlg?p?text/html")));
            String comet = "/webvolkcomet?MPR=" + mpr + ":PRT=" + page + ":";
            String lines = AppHost.body(host.get(comet));
            // The lines can arrive in two comet replies, so a second request is made when the
            // message is not in the first.
            if (!lines.contains("message")) {
                lines += AppHost.body(host.get(comet));
            }
            // a message (a line of no window) goes to the page of the window that shows it
            assertEquals(page + "\tsetText\t100\thello\t0\t0\t\n0\tmessage\tNote\thi\t\n", lines);
            // The earlier page must get no byte within 300 ms; reaching fail means it got one.
            earlier.setSoTimeout(300);
            try {
                fail("the earlier page got " + earlier.getInputStream().read());
            } catch (SocketTimeoutException e) {
                // nothing for the page that has gone
            }
        }
    }

    @Test
    public void aMessageOfAWindowWithNoPageGoesToTheNewestLivePage() throws Exception {
        host = AppHost.start(false);
        host.post("/MPR=6:/", "username=Admin&password=");
        CompileScripts.install("quiet", "main() { n = 0; }\n");
        int live = port(AppHost.body(host.get("/MPR=6:/@quiet.scr?@sys/chpass.dlg?p?text/html")));
        // A second window of the same script gives a second port, whose page connection is closed
        // below.
        int gone = port(AppHost.body(host.get("/MPR=6:/@quiet.scr?@sys/chpass.dlg?p?text/html")));
        assertTrue(AppHost.body(host.get("/webvolkcomet?MPR=6:PRT=" + live + ":")).startsWith("0\tmpr\t6\t"));
        try (Socket page = new Socket("127.0.0.1", host.port); Socket left = new Socket("127.0.0.1", host.port)) {
            page.getOutputStream().write(("GET /webvolkcomet?MPR=6:PRT=" + live + ": HTTP/1.0\r\n\r\n").getBytes());
            AppHost.idle(100);
            left.getOutputStream().write(("GET /webvolkcomet?MPR=6:PRT=" + gone + ": HTTP/1.0\r\n\r\n").getBytes());
            AppHost.idle(100);
            left.close();
            CompileScripts.install("note", "main() { showMessage(\"hi\", \"Note\", 0); }\n");
            // The window is opened for client 6 but has no page of its own, so its message has to
            // reach the live page.
            CtrlWin.openWindow("@note.scr", null, null, WebClient.findByMpr(6), null, null, null, false, 0, null);
            page.setSoTimeout(10000);
            // readAllBytes reads until the server closes the HTTP/1.0 reply, so got holds the
            // headers and the whole body.
            String got = new String(page.getInputStream().readAllBytes());
            assertTrue(got, got.endsWith("\r\n\r\n0\tmessage\tNote\thi\t\n"));
        }
    }

    @Test
    public void changePasswordWindowSetsTheNewPasswordOnlyAfterTheOldOne() throws Exception {
        host = AppHost.start(false);
        host.post("/MPR=4:/", "username=Admin&password=");
        int prt = port(AppHost.body(host.get("/MPR=4:/@sys/chpass.scr?@sys/chpass.dlg?p?text/html")));
        String comet = "/webvolkcomet?MPR=4:PRT=" + prt + ":";
        host.get(comet);
        // Three rounds: a wrong old password, then the right (empty) old password with "n3w~", and
        // then with "n3w". Only the last one changes the password.
        for (String[] tried : new String[][] { { "wrong", "Wrong password: nothing changed" },
                { "", "Bad symbol in the new password: nothing changed", "n3w~" }, { "", "Password of Admin changed", "n3w" } }) {
            host.get("/COM=CLICK:MPR=4:PRT=" + prt + ":IDN=1:");
            assertEquals(prt + "\tgetText\t103\t\n", AppHost.body(host.get(comet)));
            host.get(comet + "rsp=Admin=rsp");
            assertEquals(prt + "\tgetText\t101\t\n", AppHost.body(host.get(comet)));
            host.get(comet + "rsp=" + tried[0] + "=rsp");
            // The prompt for the new password (102) comes only after a correct old password.
            if (tried[0].equals("")) {
                assertEquals(prt + "\tgetText\t102\t\n", AppHost.body(host.get(comet)));
                host.get(comet + "rsp=" + tried[2] + "=rsp");
            }
            assertEquals(prt + "\tsetText\t100\t" + tried[1] + "\t0\t0\t\n", AppHost.body(host.get(comet)));
        }
        // After the change the empty password fails, and "n3w" logs in.
        assertTrue(host.post("/MPR=5:/", "username=Admin&password=").contains("Login failed!"));
        assertTrue(host.post("/MPR=6:/", "username=Admin&password=n3w").contains("/MPR=6:/autorefresh"));
    }

    @Test
    public void timerBlocksRunOnTheTickAndAMissingCommandStopsTheScript() throws Exception {
        host = AppHost.start(false);
        CompileScripts.install("ticker", "main() { !!!ticks = 0; }\nwhen (TIMER) { !!!ticks = !!!ticks + 1; }\n",
                "missing", "main() { x = getDirContents(\"a\"); !!!after = 1; }\n");
        assertNotNull(CtrlWin.openWindow("@ticker.scr", null, null, null, null, null, null, false, 0, null));
        // The wait ends once at least two TIMER ticks have run the block.
        AppHost.waitWhile(30, 100, () -> Integer.parseInt(CompileScripts.global("!!!ticks")) < 2);
        assertTrue(Integer.parseInt(CompileScripts.global("!!!ticks")) >= 2);
        // getDirContents has no implementation, so the script stops before !!!after = 1.
        CtrlWin.openWindow("@missing.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.idle(100);
        assertEquals("", CompileScripts.global("!!!after"));
        assertTrue(AlarmLog.alarms.lastElement().toString(), AlarmLog.alarms.toString().contains("command getDirContents has no implementation"));
    }

    @Test
    public void statementsFlowAsWritten() throws Exception {
        host = AppHost.start(false);
        // Traced: sum is 1+2+4 = 7 with 3 skipped, k leaves the loop at 6 and is doubled to 12,
        // and call(twice) sets r = 42 before return. 7/2 gives 3.5, 7%3 gives 1, "a" < "b" gives
        // 1, and -k gives -12. quit keeps the labelled lines from also running inline.
        CompileScripts.install("flow", "main()\n{\n  sum = 0;\n  for (i = 1, i <= 4, i = i + 1)\n  {\n    if (i == 3)\n    {\n      continue;\n    }\n"
                + "    sum = sum + i;\n  }\n  k = 0;\n  while (1)\n  {\n    k = k + 1;\n    if (k > 5) { break; }\n  }\n"
                + "  if (k < 0) { k = 100; } else { k = k * 2; }\n  call(twice);\n"
                + "  !!!flow = sum + \",\" + k + \",\" + r + \",\" + (7 / 2) + \",\" + (7 % 3) + \",\" + (\"a\" < \"b\") + \",\" + -k;\n"
                + "  quit;\n  :twice;\n  r = 2 * (20 + 1);\n  return;\n}\n");
        CtrlWin.openWindow("@flow.scr", null, null, null, null, null, null, false, 0, null);
        assertEquals("7,12,42,3.5,1,1,-12", CompileScripts.global("!!!flow"));
        // a label on the statement after a loop stays on that statement, not on the loop's end
        CompileScripts.install("label", "main()\n{\n  t = 0;\n  for (i = 1, i <= 2, i = i + 1)\n  {\n    t = t + 1;\n  }\n  :after;\n"
                + "  t = t + 10;\n  if (t < 30)\n  {\n    goto(after);\n  }\n  !!!lab = i + \",\" + t + \",\" + isSubStr(\"hello world\", \"world\");\n}\n");
        CtrlWin.openWindow("@label.scr", null, null, null, null, null, null, false, 0, null);
        assertEquals("3,32,6", CompileScripts.global("!!!lab"));
    }

    @Test
    public void textAndValuesFollowTheirFormats() throws Exception {
        // Rounding: 0.46 to one decimal gives 0.5, 2.7 with no decimals gives 3, and 0.456 with
        // two significant digits gives 0.46.
        assertEquals("0.5|3|0.46", Printf.format("%.1f|%.0f|%.2g", 0.46, 2.7, 0.456));
        Long[] counted = { 123L, 0L };
        java.io.StringWriter w = new java.io.StringWriter();
        // The %n stores the count of characters written so far, 3 for "123", into counted[1].
        Printf.printf(w, "%d%n", counted);
        assertEquals(3L, (long) counted[1]);
        assertEquals("aa|a/b", NetTextUtil.replaceAll("a", "a", "aa") + "|" + NetTextUtil.replaceAll("a///b", "//", "/"));
        StringBuffer hex = new StringBuffer();
        NetTextUtil.parseFieldsOut("\001\002", hex, "%02X", 2);
        assertEquals("102", hex.toString());
        Variant dotted = new Variant();
        dotted.parse("1.2.3", 6);
        Variant filled = new Variant();
        filled.setLongAt(0, 4);
        filled.setLongAt(1, 5);
        StringBuffer copied = new StringBuffer();
        StringBuffer set = new StringBuffer();
        // The copy keeps the dotted form, and setLongAt at indexes 0 and 1 makes a value printed
        // as "4.5".
        new Variant(dotted).toText(copied);
        filled.toText(set);
        assertEquals("1.2.3|4.5", copied + "|" + set);
        File xml = File.createTempFile("attrs", ".xml");
        // One attribute is single-quoted and one double-quoted, and the slash inside a value is
        // kept.
        Files.write(xml.toPath(), "<m a='x/y' b=\"1\">t</m>".getBytes());
        XmlElement root = XmlLoader.loadXml(xml.getPath());
        assertEquals("x/y|1", root.getAttribute("a") + "|" + root.getAttribute("b"));
    }

    @Test
    public void shippedScriptsAreTheirCompiledSources() throws Exception {
        File build = Files.createTempDirectory("shipped").toFile();
        Vector names = new Vector();
        for (String f : new String[] { "commons.h", "sys/init.scr", "sys/login.scr", "sys/firstpage.scr", "sys/waitwin.scr",
                "sys/chpass.scr", "sys/bledev.scr", "sys/bledevices.scr", "sys/monitoragent.scr", "sys/confagent.scr",
                "devices/devlist.scr", "devices/pollingscript.scr" }) {
            new File(build, f).getParentFile().mkdirs();
            Files.copy(new File("src/main/assets", f).toPath(), new File(build, f).toPath());
            names.add(f);
        }
        // Only the 11 .scr files count, as commons.h is copied but not compiled.
        assertEquals(11, CompileScripts.compileAll(build).size());
        // The loop starts at 1 to skip commons.h, and each built .sco must equal the shipped one
        // as text.
        for (int i = 1; i < names.size(); i++) {
            String sco = ((String) names.elementAt(i)).replace(".scr", ".sco");
            assertEquals(sco, new String(Files.readAllBytes(new File("src/main/assets", sco).toPath())),
                    new String(Files.readAllBytes(new File(build, sco).toPath())));
        }
    }
}
