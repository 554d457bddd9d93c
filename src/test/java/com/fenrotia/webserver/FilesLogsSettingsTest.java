/*
 * Tests file upload and delete over HTTP, logical-line reading, the capped alarm log and its
 * reload, persisted globals, and reuse of a storage root across starts. It also covers restarting
 * the listener and the per-user custom web page. Most tests start the app, drive it with HTTP
 * requests or with one-off scripts installed by CompileScripts, and then check files under
 * ServerConfig.pathSeparator, the storage root. login and upload send requests for a given MPR
 * number. A number that has not logged in is used to show what is refused.
 */
package com.fenrotia.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrotia.android.AppHost;
import com.fenrotia.android.Launcher;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesLogsSettingsTest {
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Logs in as Admin with an empty password; each MPR number acts as a separate client, so only
     * the number passed here is logged in.
     */
    private String login(int mpr) throws Exception {
        return host.post("/MPR=" + mpr + ":/", "username=Admin&password=");
    }

    /**
     * The multipart body with boundary XyZ is built by hand; Content-Length uses the char count,
     * which equals the byte count only for single-byte text such as that used here.
     */
    private String upload(int mpr, String fileName, String content) throws Exception {
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"webvolkupload\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n";
        return host.request("POST /MPR=" + mpr + ":/ HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
                + "Content-Length: " + body.length() + "\r\n\r\n" + body, "127.0.0.1");
    }

    @Test
    public void uploadsAndDeletesFiles() throws Exception {
        PasswordManager.initialized = false; // a first start on this storage root
        host = AppHost.start(false);
        // MPR 6 has not logged in yet, so the upload gets an empty reply.
        assertEquals("", upload(6, "a.txt", "refused"));
        login(6);
        // a long form is read up to the buffer's end and answered
        assertTrue(host.post("/MPR=6:/", new String(new char[150000]).replace('\0', 'a')).startsWith("HTTP/1.0 200"));
        String done = upload(6, "notes.txt", "hello upload");
        assertFalse(done, done.contains("alert("));
        // Admin's uploads land in data/admin under the storage root.
        File saved = new File(ServerConfig.pathSeparator, "data/admin/notes.txt");
        assertEquals("hello upload", new String(Files.readAllBytes(saved.toPath())));
        // An upload part with an empty file name is answered with the prompt to choose a file.
        String none = upload(6, "", "");
        assertTrue(none, none.contains("First click on 'Choose File' and select file"));

        // the name in the URL is a name in the folder too
        String part = "--XyZ\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nnamed\r\n--XyZ--\r\n";
        // The name given in the URL starts with "../", yet the file ends up in the upload folder
        // itself, as the next check shows.
        host.request("POST /MPR=6:/?webvolkupload=../named.txt HTTP/1.0\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
                + "Content-Length: " + part.length() + "\r\n\r\n" + part, "127.0.0.1");
        assertTrue(new File(saved.getParentFile(), "named.txt").exists());

        // MPR 8 never logged in, so the delete gets an empty reply and the file stays.
        assertEquals("", host.post("/MPR=8:/", "DELFILE=server_root" + saved.getAbsolutePath()));
        assertTrue(saved.exists());
        String deleted = host.post("/MPR=6:/", "DELFILE=server_root" + saved.getAbsolutePath());
        assertTrue(deleted, deleted.contains("File/s/ deleted OK\")"));
        assertFalse(saved.exists());
        // Deleting a file that is already gone is answered with the error alert.
        String failed = host.post("/MPR=6:/", "DELFILE=server_root" + saved.getAbsolutePath());
        assertTrue(failed.contains("alert(\"Error: could not delete some file/s/\")"));
    }

    @Test
    public void logicalLinesSkipBlankLines() throws Exception {
        File file = File.createTempFile("lines", ".txt");
        // "&" joins a line with the next line that is not blank, "// note" is dropped, and blank
        // lines are skipped, so the result is "a b", then "c", then null at the end.
        Files.write(file.toPath(), "a &\n\n  b // note\n\nc\n".getBytes());
        // The one-element array holds the open reader between calls, so each call continues where
        // the last one stopped.
        java.io.BufferedReader[] reader = { null };
        assertEquals("a b", FileUtil.readLogicalLine(reader, file.getPath(), true));
        assertEquals("c", FileUtil.readLogicalLine(reader, file.getPath(), true));
        assertEquals(null, FileUtil.readLogicalLine(reader, file.getPath(), true));
    }

    @Test
    public void keepsTheAlarmLogAcrossStartsAndClearsIt() throws Exception {
        host = AppHost.start(false);
        // With a cap of 3, the five messages leave only events 2 to 4 in the log.
        AlarmLog.maxAlarms = 3;
        for (int i = 0; i < 5; i++) {
            NetTools.postMessage("test", "event " + i, 2);
        }
        AppHost.idle(50);
        assertEquals(3, AlarmLog.alarms.size());
        assertTrue(AlarmLog.alarms.lastElement().toString().endsWith("  INFO:event 4"));
        assertTrue(AlarmLog.alarms.lastElement().toString().contains(":              test:"));
        AlarmLog.alarms.clear();
        // Reloading the saved log gives the same three entries, with event 2 first.
        AlarmLog.loadAlarms();
        assertEquals(3, AlarmLog.alarms.size());
        assertTrue(AlarmLog.alarms.firstElement().toString().endsWith("event 2"));
        NetTools.postMessage("test", "odd level", 9);
        AppHost.idle(50);
        // Level 9 has no name, so it is logged as UNKNOWN.
        assertTrue(AlarmLog.alarms.lastElement().toString().endsWith(" UNKNOWN:odd level"));

        CompileScripts.install("clear", "main() { clearEvents; }\n");
        // The script runs as Admin, and that user is named in the single entry left after the
        // clear.
        CtrlWin.openWindow("@clear.scr", null, PasswordManager.findUser("Admin"), null, null, null, null, false, 0, null);
        AppHost.waitWhile(50, 20, () -> !AlarmLog.alarms.toString().contains("'Clear Events'"));
        assertEquals(1, AlarmLog.alarms.size());
        assertTrue(AlarmLog.alarms.firstElement().toString().endsWith("/Clear Events/ issued by user [Admin]"));
    }

    @Test
    public void persistsGlobalsWithTheirSensitiveValues() throws Exception {
        host = AppHost.start(false);
        // Persisting a local variable is refused and stops the script, so !!!after is never set.
        CompileScripts.install("keep", "main() { !!!SYSSMTPPASSW = \"s3cr;et\"; persistGlobal(!!!SYSSMTPPASSW);\n"
                + "!!!sysNote = \"a//b\"; persistGlobal(!!!sysNote); local = 1; persistGlobal(local); !!!after = 1; }\n");
        CtrlWin.openWindow("@keep.scr", null, null, null, null, null, null, false, 0, null);
        String file = new String(Files.readAllBytes(new File(ServerConfig.pathSeparator, "data/persist.vbs").toPath()));
        // The password is stored in a form that does not hold the value as written.
        assertTrue(file, file.contains("global !!!SYSSMTPPASSW 1\r\n0 ////"));
        assertFalse(file.contains("s3cr"));
        assertEquals("", CompileScripts.global("!!!after"));
        AppHost.idle(50);
        assertTrue(AlarmLog.alarms.toString().contains("persistGlobal: not a !!! variable"));

        // After clearing the globals, loadPersist restores both values exactly, including the ";"
        // and the "//".
        ServerConfig.configVars.clear();
        assertTrue(ServerConfig.loadPersist(ServerConfig.configVars, "@data/persist.vbs"));
        assertEquals("s3cr;et", CompileScripts.global("!!!SYSSMTPPASSW"));
        assertEquals("a//b", CompileScripts.global("!!!sysNote"));
    }

    @Test
    public void aSecondStartOnTheLaunchersStorageReadsWhatTheFirstWrote() throws Exception {
        String storage = Files.createTempDirectory("storage").toString();
        // The first start uses this directory as its storage root, and the check below confirms
        // the root lies inside it.
        Launcher.useStorage(storage);
        host = AppHost.start(false);
        String root = ServerConfig.pathSeparator;
        assertTrue(root, root.startsWith(storage));
        CompileScripts.install("keep", "main() { !!!sysNote = \"kept\"; persistGlobal(!!!sysNote); }\n");
        CtrlWin.openWindow("@keep.scr", null, null, null, null, null, null, false, 0, null);
        // The globals are cleared before the second start, so the value can only come from the
        // persist file on the same root.
        host.stop();
        ServerConfig.configVars.clear();
        host = AppHost.start(false);
        assertEquals(root, ServerConfig.pathSeparator);
        assertEquals("kept", CompileScripts.global("!!!sysNote"));
    }

    @Test
    public void restartsTheListenerOnThePortOfTheVariables() throws Exception {
        host = AppHost.start(false);
        int next;
        // Port 0 gives a free port, which is closed at once so that the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            next = free.getLocalPort();
        }
        CompileScripts.install("restart", "main() { !!!sysHttpPort = \"" + next + "\"; restartWebServer; }\n");
        CtrlWin.openWindow("@restart.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.waitWhile(50, 20, () -> WebServer.serverSocket == null || WebServer.serverSocket.getLocalPort() != next);
        assertEquals(next, WebServer.serverSocket.getLocalPort());
        // Later requests from host have to go to the new port.
        host.port = next;
        assertTrue(host.get("/sysv.gif").startsWith("HTTP/1.0 200 OK"));

        // a negative port leaves the server stopped
        CompileScripts.install("off", "main() { !!!sysHttpPort = \"-1\"; restartWebServer; }\n");
        // Setting the port to -1 and restarting leaves WebServer.serverSocket null.
        CtrlWin.openWindow("@off.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.waitWhile(50, 20, () -> WebServer.serverSocket != null);
        assertEquals(null, WebServer.serverSocket);
    }

    @Test
    public void opensAndRedrawsTheCustomPage() throws Exception {
        host = AppHost.start(false);
        CompileScripts.install("mine", "main(script) { !!!runs = !!!runs + 1; !!!page = script;\n"
                + "writeToWebPage(\"<p>my page</p>\"); writeFileToWebPage(\"@data/bledevices.txt\"); }\n");
        login(8);
        // "script?45?@mine.scr?-?p" opens the page: 45 becomes the refresh time in the meta tag,
        // and the part after it is stored as the user's SYSCUSTOMWEB.
        String custom = host.get("/MPR=8:/script?45?@mine.scr?-?p");
        assertTrue(custom, custom.contains("CONTENT=\"45;"));
        String ble = new String(Files.readAllBytes(new File("src/main/assets/data/bledevices.txt").toPath()));
        // The page holds the written HTML followed directly by the first line of the shipped BLE
        // device file.
        assertTrue(custom, custom.contains("<p>my page</p>" + ble.split("\n")[0].trim()));
        UserAccount admin = PasswordManager.findUser("Admin");
        assertEquals("@mine.scr?-?p", admin.getAttribute("SYSCUSTOMWEB", false));
        assertEquals("@mine.scr", CompileScripts.global("!!!page"));
        assertEquals("1", CompileScripts.global("!!!runs"));
        host.get("/MPR=8:/MYREFRESH");
        host.get("/MPR=8:/autorefresh");
        // MYREFRESH and autorefresh each run the script again, so the count goes from 1 to 3.
        assertEquals("3", CompileScripts.global("!!!runs"));
        // MY_HOME sets the custom page back to the first page.
        host.get("/MPR=8:/MY_HOME");
        assertEquals("@sys/firstpage.scr??text/html", admin.getAttribute("SYSCUSTOMWEB", false));
        // without a login the page is not set
        host.get("/MPR=12:/script?45?@mine.scr?-?p");
        assertEquals("@sys/firstpage.scr??text/html", admin.getAttribute("SYSCUSTOMWEB", false));
    }
}
