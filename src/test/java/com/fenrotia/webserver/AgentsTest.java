/*
 * Runs a real server through AppHost and exercises agents, the uplink, CLI sessions and clone
 * clients. Agents log in over raw sockets with one tab-separated line, then send heartbeats as GET
 * requests under their MPR number; scripts are installed with CompileScripts.install and run by
 * opening their window. Results are read from WebClient state, client properties, script globals
 * and the alarm log, polled with AppHost.waitWhile where they arrive after the request returns.
 */
package com.fenrotia.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrotia.android.AppHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentsTest {
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Sends one login line ended by a blank line, as a request head ends, on a plain socket the
     * caller must close.
     */
    private Socket agent(String line) throws Exception {
        Socket s = new Socket("127.0.0.1", host.port);
        s.setSoTimeout(10000);
        OutputStream out = s.getOutputStream();
        out.write((line + "\r\n\r\n").getBytes());
        out.flush();
        return s;
    }

    /**
     * Only the first reply line counts; an ended stream becomes the empty string, which the tests
     * read as a refused login.
     */
    private static String reply(Socket s) throws Exception {
        String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        return line == null ? "" : line;
    }

    @Test
    public void agentsLogInOnTheWebPort() throws Exception {
        host = AppHost.start(false);
        try (Socket license = agent("MPR=0:0:0:@LICENSE\t")) {
            assertEquals("OKgotit", reply(license));
        }
        // After @:MAIN come user, password and agent name, each ended by a tab.
        try (Socket wrong = agent("MPR=0:0:0:@:MAIN\tAdmin\tnope\tagent1\t")) {
            assertEquals("", reply(wrong));
        }
        try (Socket shortLine = agent("MPR=0:0:0:@:MAIN\tAdmin\t")) {
            assertEquals("", reply(shortLine));
        }
        // The reply's second field is the new client's MPR number; a gui login opens the login
        // script window shortly after, hence the wait.
        try (Socket gui = agent("MPR=0:0:0:@:MAIN\tdevwin\tdevwin\tgui\t")) {
            int mpr = Integer.parseInt(reply(gui).split("\t")[1]);
            WebClient client = WebClient.findByMpr(mpr);
            AppHost.waitWhile(50, 20, () -> client.windows.size() == 0);
            assertEquals("@sys/login.scr", ((CtrlWin) client.windows.get(0)).scriptName);
        }
        // An agent client holds its connection as session and is reserved, which keeps it out of
        // WebClient's idle expiry.
        try (Socket s = agent("MPR=0:0:0:@:MAIN\tAdmin\t\tagent1\t")) {
            String[] r = reply(s).split("\t");
            assertEquals("windows", r[2]);
            int mpr = Integer.parseInt(r[1]);
            WebClient client = WebClient.findByMpr(mpr);
            assertEquals("agent1", client.agentName);
            assertEquals("Admin", client.agentEntry.userName);
            assertTrue(client.session != null && client.reserved);

            // heartbeats store the Wi-Fi and the position
            assertEquals("OK", host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=48.1,11.5:DEV=-60,home:").trim());
            assertEquals("-60,home", client.getProperty("WIFIPWR"));
            assertEquals("48.1,11.5", client.getProperty("GEOLOCATION"));

            // a position beyond the geo alert's distance is logged once, a return to normal too
            client.setProperty("GEOALERT", "1\tx\tx\t48.1,11.5\t10\t0\tops@example.org");
            // GEOALERT's fourth field is the reference point, the fifth the limit in km. North by
            // 0.2 degrees is 0.2 × π/180 × 6371 ≈ 22.239 km, beyond 10; east by 0.1 degrees at
            // latitude 48.1 is about 11.12 × cos 48.1° ≈ 7.43 km, back inside.
            host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=48.3,11.5:");
            host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=48.1,11.6:");
            // RESTHRESH carries the resource in DEV, usage in XCO and threshold in YCO; TYP=ON
            // reports crossing above.
            host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=RESTHRESH:DEV=cpu:TYP=ON:XCO=95:YCO=90:");
            AppHost.idle(50);
            String log = AlarmLog.alarms.toString();
            assertTrue(log, log.contains("agent1:   MAJOR:Distance 22.2390[km] is beyond threshold of 10.0000[km]"));
            assertTrue(log, log.contains("agent1:  NORMAL:Distance 7.4") && log.contains("is below threshold of 10.0000[km] /back to normal/"));
            assertTrue(log, log.contains("MAJOR:Agent [agent1 resource=[cpu] usage=[95] thresh=[90] event=[above threshold]"));

            // a BLE sighting reaches the BLE windows
            CtrlWin.openWindow("@sys/bledev.scr", null, null, null, null, null, null, false, 0, null);
            // The sighting reaches the open BLE window, which sets !!!sysLastBleDevice to the
            // address.
            host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=BLEEVENT:DEV=AABBCCDDEE02:TYP=ibeacon:DLG=seen:XCO=-70:");
            AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!sysLastBleDevice").equals(""));
            assertEquals("AABBCCDDEE02", CompileScripts.global("!!!sysLastBleDevice"));
            // a connected device is the agent's, and leaves it on a disconnect
            CtrlWin.openWindow("@sys/bledevices.scr", null, null, null, null, null, null, false, 0, null);
            // The helper expects device 0 of agent1 to give the address in field 1 and the owning
            // agent in field 3.
            CompileScripts.install("own", "main() { d = getBLEDevice(0, \"agent1\"); !!!owned = d.1 + \"|\" + d.3; }\n");
            for (String op : new String[] { "connected", "disconnec" }) {
                // Cleared before each event so the wait sees only this event's answer.
                ServerConfig.setVarString(ServerConfig.configVars, "!!!sysLastBleAgent", "");
                host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=BLEEVENT:DEV=AABBCCDDEE02:TYP=ibeacon:DLG=" + op + ":XCO=-70:");
                AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!sysLastBleAgent").equals(""));
                assertEquals("agent1", CompileScripts.global("!!!sysLastBleAgent"));
                if (op.equals("connected")) {
                    CtrlWin.openWindow("@own.scr", null, null, null, null, null, null, false, 0, null);
                    assertEquals("AABBCCDDEE02|agent1", CompileScripts.global("!!!owned"));
                }
            }

            // a second login under the same agent name is refused while the first answers
            try (Socket second = agent("MPR=0:0:0:@:MAIN\tAdmin\t\tagent1\t")) {
                // The first login still holds the name, so the duplicate gets no reply line.
                assertEquals("", reply(second));
            }
            assertEquals("BAD", host.get("/COM=ALIVE:MPR=999:DSC=1,2:").trim());

            // AGENTCLOSE removes the agent's client from the list.
            host.get("/COM=ALIVE:MPR=" + mpr + ":DSC=AGENTCLOSE:");
            AppHost.waitWhile(50, 20, () -> WebClient.findByMpr(mpr) != null);
            assertNull(WebClient.findByMpr(mpr));
        }
    }

    @Test
    public void anAgentThatDropsItsSocketIsClosedAndLogsInAgain() throws Exception {
        host = AppHost.start(false);
        // The first round shows a dropped socket removes the agent client, the second that the
        // same agent name may then log in again.
        for (int i = 0; i < 2; i++) {
            int mpr;
            try (Socket s = agent("MPR=0:0:0:@:MAIN\tAdmin\t\tagent2\t")) {
                mpr = Integer.parseInt(reply(s).split("\t")[1]);
            }
            AppHost.waitWhile(50, 20, () -> WebClient.findByMpr(mpr) != null);
            assertNull(WebClient.findByMpr(mpr));
        }
    }

    @Test
    public void cliSessionsRunLocalCommands() throws Exception {
        host = AppHost.start(false);
        // Handle 0 starts the command and returns a positive handle; writes on that handle feed
        // cat, which echoes hello; cliClose returns 0, so the expected value is ready|hello|1|0|1.
        // The string handle is refused and halts the script before !!!after.
        CompileScripts.install("cli", "main() { h = cliOperation(0, \"echo ready; cat\", out); first = out.0;\n"
                + " h2 = cliOperation(h, \"hello\", out); second = out.0;\n"
                + " c = cliOperation(h, \"cliClose\", out);\n"
                + " !!!cli = first + \"|\" + second + \"|\" + (h2 == h) + \"|\" + c + \"|\" + (h > 0);\n"
                + " cliOperation(\"abc\", \"x\", out); !!!after = 1; }\n");
        CtrlWin.openWindow("@cli.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.waitWhile(100, 50, () -> CompileScripts.global("!!!cli").equals(""));
        assertEquals("ready|hello|1|0|1", CompileScripts.global("!!!cli"));
        AppHost.idle(50);
        assertEquals("", CompileScripts.global("!!!after"));
        assertTrue(AlarmLog.alarms.lastElement().toString().contains("cliOperation: bad handle/commstr operand"));
    }

    @Test
    public void clonesGetTheLinesOfTheirBrowser() throws Exception {
        host = AppHost.start(false);
        host.get("/MPR=21:/");
        host.post("/MPR=22:/", "username=Admin&password=");
        // The page names its comet channel port after var mainwinport=, 16 characters, up to the
        // semicolon.
        String page = host.get("/MPR=22:/@sys/chpass.scr?@sys/chpass.dlg?p?text/html");
        int i = page.indexOf("var mainwinport=") + 16;
        String prt = page.substring(i, page.indexOf(';', i));
        WebClient main = WebClient.findByMpr(21);
        // Linking 22 to 21 makes it a clone: lines for 21 are also queued for 22.
        main.linkedClients = new java.util.Vector();
        main.linkedClients.add(WebClient.findByMpr(22));
        host.get("/COM=CLONE3D:table:7:3:PRT=21:MPR=21:");
        // Each queued line is tab-separated and ends with a newline.
        String lines = host.get("/webvolkcomet?MPR=22:PRT=" + prt + ":");
        assertTrue(lines, lines.contains("0\tCLONE3D:table:7:3\t\n"));
    }

    @Test
    public void theUplinkLogsInToTheMasterAndStops() throws Exception {
        host = AppHost.start(false);
        CtrlWin.openWindow("@sys/confagent.scr", null, null, null, null, null, null, false, 0, null);
        // The uplink's master is this very server: a.3 and a.2 give its address and port, a.0 the
        // user, a.4 the key and a.6 the command.
        String args = "a.0 = \"Admin\"; a.1 = 0; a.2 = " + host.port + "; a.3 = \"127.0.0.1\"; a.4 = \"\"; a.5 = \"127.0.0.1\";";
        // a STARTUP with a wrong key is registered unconnected; ALIVE and STOP then act on the live link
        CompileScripts.install("up", "main() { " + args + " a.6 = \"STARTUP\"; a.4 = \"nope\"; !!!bad = startAgent(a);"
                + " a.4 = \"\"; !!!up = startAgent(a); }\n",
                "alive", "main() { " + args + " a.6 = \"ALIVE\"; !!!alive = startAgent(a); }\n",
                "down", "main() { " + args + " a.6 = \"STOP\"; !!!down = startAgent(a); }\n",
                "few", "main() { b.0 = 1; b.5 = 2; startAgent(b); !!!few = 1; }\n");
        // STOP with no uplink does nothing
        CtrlWin.openWindow("@down.scr", null, null, null, null, null, null, false, 0, null);
        assertEquals("0", CompileScripts.global("!!!down"));
        // The wrong key yields 0, the empty one 1; AgentSession.agents stays null until an uplink
        // registers.
        CtrlWin.openWindow("@up.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.waitWhile(50, 20, () -> AgentSession.agents == null);
        assertEquals("0|1", CompileScripts.global("!!!bad") + "|" + CompileScripts.global("!!!up"));
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!sysAgentName").equals(""));
        assertEquals("Admin", CompileScripts.global("!!!sysAgentName"));
        assertEquals("127.0.0.1:" + host.port, CompileScripts.global("!!!sysAgentMaster"));
        // On the master side the uplink appears as a client whose agentName is the uplink's user,
        // holding a session.
        WebClient agentOnMaster = null;
        for (int i = 0; i < WebClient.clients.size(); i++) {
            WebClient c = (WebClient) WebClient.clients.get(i);
            if ("Admin".equals(c.agentName)) {
                agentOnMaster = c;
            }
        }
        assertTrue(agentOnMaster != null && agentOnMaster.session != null);

        // ALIVE sends WebServerAgent's position, stored by the master as latitude,longitude; with
        // both at 0.0 that is 0.0,0.0.
        CtrlWin.openWindow("@alive.scr", null, null, null, null, null, null, false, 0, null);
        assertEquals("1", CompileScripts.global("!!!alive"));
        WebClient agent = agentOnMaster;
        AppHost.waitWhile(50, 20, () -> agent.getProperty("GEOLOCATION") == null);
        assertEquals(WebServerAgent.latitude + "," + WebServerAgent.longitude, agent.getProperty("GEOLOCATION"));

        // STOP keeps the one registered uplink but disconnects it; the master then drops the agent
        // client.
        CtrlWin.openWindow("@down.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!sysAgentStopped").equals(""));
        assertEquals("1", CompileScripts.global("!!!sysAgentStopped"));
        assertEquals(1, AgentSession.agents.size());
        assertTrue(!((AgentSession) AgentSession.agents.get(0)).agentServer.connected);
        AppHost.waitWhile(50, 20, () -> WebClient.clients.contains(agent));
        assertTrue(!WebClient.clients.contains(agent));

        // Too few operands raise an alarm and halt the script, so !!!few stays unset.
        CtrlWin.openWindow("@few.scr", null, null, null, null, null, null, false, 0, null);
        AppHost.idle(50);
        assertEquals("", CompileScripts.global("!!!few"));
        assertTrue(AlarmLog.alarms.toString().contains("startAgent bad operand"));
    }
}
