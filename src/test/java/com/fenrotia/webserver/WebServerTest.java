/*
 * Robolectric tests that start the web server through AppHost and send raw HTTP requests from
 * chosen client addresses. They check status lines, headers and bodies for file serving, login and
 * logout, URL decoding, TLS, host filtering with the stop command, and the periodic tick. Each
 * test keeps its started host in a field so the @After method can stop it. That method also
 * removes the allowed-hosts entry from the static ServerConfig.configVars, so hosts set by one
 * test are not kept for the next. A login posts to a client's MPR path, and later requests reuse
 * that number to reach the same WebClient.
 */
package com.fenrotia.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrotia.android.AppHost;

import java.io.File;
import java.io.FileWriter;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    /**
     * Set by each test's AppHost.start call, and still null when a test fails before starting,
     * which is why stop checks it.
     */
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
        // Looks up the allowed-hosts entry so it can be taken out of the shared list that
        // filtersHostsAndStopsOnlyFromLoopback fills.
        VariableList hosts = ServerConfig.findOrCreateVarBind(ServerConfig.configVars, "!!!sysAllowedHosts", false, false);
        ServerConfig.configVars.remove(hosts);
    }

    /**
     * For example, login(7, "Admin", "") posts "username=Admin&password=&mybutton=Login%21" to
     * "/MPR=7:/" and returns the server's whole response, headers included.
     */
    private String login(int mpr, String user, String password) throws Exception {
        return host.post("/MPR=" + mpr + ":/", "username=" + user + "&password=" + password + "&mybutton=Login%21");
    }

    @Test
    public void servesFilesWithTheirTypesAndRules() throws Exception {
        host = AppHost.start(false);
        String gif = host.get("/sysv.gif");
        assertTrue(gif, gif.startsWith("HTTP/1.0 200 OK"));
        assertTrue(gif.contains("Content-Type: image/gif\r\n"));
        assertTrue(AppHost.body(gif).startsWith("GIF89a"));
        // A HEAD request gets the same Content-Type header as a GET but an empty body.
        String head = host.request("HEAD /sysv.gif HTTP/1.0\r\n\r\n", "127.0.0.1");
        assertTrue(head.contains("Content-Type: image/gif\r\n"));
        assertEquals("", AppHost.body(head));

        // Files written under this web directory are served by their name from the root path, as
        // the note.html request shows.
        File web = new File(ServerConfig.pathSeparator, "web");
        web.mkdirs();
        try (FileWriter w = new FileWriter(new File(web, "note.html"))) {
            w.write("<p>on disk</p>");
        }
        try (FileWriter w = new FileWriter(new File(web, "note.txt"))) {
            w.write("private");
        }
        String disk = host.get("/note.html");
        assertTrue(disk.contains("Content-Type: text/html\r\n"));
        assertEquals("<p>on disk</p>", AppHost.body(disk));
        String missing = host.get("/missing.html");
        assertTrue(missing, missing.startsWith("HTTP/1.0 404 "));
        // a file of a kind that is not public: only for a logged-in client from its own address
        assertTrue(host.get("/MPR=7:/note.txt").startsWith("HTTP/1.0 404"));
        new File(web, ".well-known").mkdirs();
        // The .well-known directory is created first, so the 404 comes from the climb out through
        // ".." and not from a missing directory.
        assertTrue(host.get("/.well-known/../note.txt").startsWith("HTTP/1.0 404"));
        // The delete_after prefix also answers 404, and the next line checks that the file was
        // left in place.
        assertTrue(host.get("/delete_after/note.txt").startsWith("HTTP/1.0 404"));
        assertTrue(new File(web, "note.txt").exists());
        // After client 7 logs in, the same request that was refused now returns the file's
        // contents.
        login(7, "Admin", "");
        assertEquals("private", AppHost.body(host.get("/MPR=7:/note.txt")));

        // A request with only a query and no path is refused with 503, and its Content-Length
        // still matches the body it sends.
        String empty = host.request("GET ?x HTTP/1.0\r\n\r\n", "127.0.0.1");
        assertTrue(empty, empty.startsWith("HTTP/1.0 503 Not Authorized!!"));
        assertTrue(empty.contains("Content-Length: " + AppHost.body(empty).length() + "\r\n"));
    }

    @Test
    public void logsInAndOut() throws Exception {
        host = AppHost.start(false);
        String form = host.get("/");
        assertTrue(form, form.contains("<FORM NAME=\"myform\" METHOD=\"POST\""));
        assertTrue(form.contains("NAME=\"password\""));

        // A wrong password leaves client 3 registered but with openState 0.
        String refused = login(3, "Admin", "wrong");
        assertTrue(refused, refused.contains("Login failed! Please, try again."));
        assertEquals(0, WebClient.findByMpr(3).openState);

        // The lower-case user name is accepted, and the session stores it as "Admin".
        String accepted = login(3, "admin", "");
        assertTrue(accepted, accepted.contains("Wait, connecting"));
        WebClient client = WebClient.findByMpr(3);
        assertEquals(1, client.openState);
        assertEquals("Admin", client.agentEntry.userName);
        assertEquals(180, client.timeoutSeconds);
        String access = host.get("/MPR=3:/autorefresh");
        assertTrue(access, access.contains("User=\"Admin\""));
        // 16 is the length of "Content-Length: ", so this takes the header value up to the line
        // end, and it is compared with the body's byte count rather than its character count.
        String declared = access.substring(access.indexOf("Content-Length: ") + 16, access.indexOf("\r\n", access.indexOf("Content-Length: "))).trim();
        assertEquals(AppHost.body(access).getBytes().length, Integer.parseInt(declared));

        // LOG_OUT answers with the login form again, and sets openState back to 0 and agentEntry
        // to null.
        String out = host.get("/MPR=3:/LOG_OUT");
        assertTrue(out, out.contains("NAME=\"password\""));
        assertEquals(0, client.openState);
        assertEquals(null, client.agentEntry);
    }

    @Test
    public void decodesAnEscapedPercentOnce() {
        // "%2526" becomes "%26" and is not decoded a second time into "&".
        assertEquals("a%26b", WebServer.decodeUrl("a%2526b"));
        assertEquals("a&b:c", WebServer.decodeUrl("a%26b%3Ac"));
    }

    @Test
    public void servesOverTls() throws Exception {
        host = AppHost.start(true);
        String form = host.get("/");
        assertTrue(form, form.startsWith("HTTP/1.0 200 OK"));
        // Over TLS the login form posts to an https address.
        assertTrue(form.contains("ACTION=\"https://"));
        assertTrue(AppHost.body(host.get("/sysv.gif")).startsWith("GIF89a"));
    }

    @Test
    public void filtersHostsAndStopsOnlyFromLoopback() throws Exception {
        ServerConfig.setVarString(ServerConfig.configVars, "!!!sysAllowedHosts", "127.0.0.3");
        ServerConfig.findOrCreateVarBind(ServerConfig.configVars, "!!!sysAllowedHosts", false, false).setString(1, "127.0.1.*");
        host = AppHost.start(false);
        String request = "GET /sysv.gif HTTP/1.0\r\n\r\n";
        String refused = host.request(request, "127.0.0.2");
        assertTrue(refused, refused.startsWith("HTTP/1.0 403 "));
        assertTrue(host.request(request, "127.0.0.3").startsWith("HTTP/1.0 200 OK"));
        assertTrue(host.request(request, "127.0.1.9").startsWith("HTTP/1.0 200 OK"));

        // A one-element array lets the anonymous SecurityManager record the exit status it traps.
        final int[] exitStatus = {-1};
        SecurityManager before = System.getSecurityManager();
        // Every permission is allowed, but System.exit is turned into a SecurityException after
        // the status is recorded, so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit trapped by the test");
            }
        });
        try {
            assertEquals("OK, I will stop", AppHost.body(host.request("GET /stopservice HTTP/1.0\r\n\r\n", "127.0.0.3")));
        } finally {
            // Restored in finally so later tests run without the exit trap.
            System.setSecurityManager(before);
        }
        assertEquals(0, exitStatus[0]);
    }

    @Test
    public void tickExpiresIdleClientsAndPollsEveryTwelfth() throws Exception {
        host = AppHost.start(false);
        login(5, "Admin", "");
        // With web_poll_int set to 1, the session expires after one second of inactivity, as the
        // alert text checked below shows.
        host.post("/MPR=5:/", "web_poll_int=1");
        WebClient client = WebClient.findByMpr(5);
        assertEquals(1, client.openState);
        AppHost.waitWhile(5, 1000, () -> client.openState != 0);
        assertEquals(0, client.openState);
        // A request from the expired client gets the form with an alert naming the inactivity
        // time.
        String form = host.get("/MPR=5:/");
        assertTrue(form, form.contains("alert(\"Session expired after 1 seconds of inactivity\")"));

        // The poll counter and monitor list are cleared so the count of ticks starts from zero.
        EventTask.pollCount = 0;
        ResourceMonitor.monitors.clear();
        // Eleven seconds of main-looper time add no monitor. The twelfth second adds one DiskUsage
        // with a DISK_ name and a positive total size.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertTrue(ResourceMonitor.monitors.isEmpty());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(1, ResourceMonitor.monitors.size());
        assertTrue(((DiskUsage) ResourceMonitor.monitors.get(0)).name.startsWith("DISK_"));
        assertFalse(((DiskUsage) ResourceMonitor.monitors.get(0)).totalSize <= 0);
    }
}
