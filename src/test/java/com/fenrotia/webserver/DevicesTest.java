/*
 * Tests the device, map, SNMP, BLE and map-action commands of the script language inside an app
 * that each test starts with AppHost.start and the @After method stops. The run helper installs a
 * one-off script under a fresh name, opens it as a window, waits briefly and returns the script's
 * !!!out global. Failures show up in two ways: the script stops before it sets !!!out, and the
 * newest AlarmLog entry names the reason. Some tests also bind an agent to a device by sending an
 * MPR line over a raw socket. Others rewrite map XML under the storage root and reload it, to
 * check that data survives.
 */
package com.fenrotia.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrotia.android.AppHost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * The app started by the current test; it stays null if a test fails before AppHost.start
     * returns, which is why stop checks it.
     */
    private AppHost host;

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Runs a script in the started app; its !!!out global is the result.
     */
    private String run(String source) throws Exception {
        // Clearing !!!out first means a script that stops before assigning it yields "" rather
        // than the value left by an earlier run.
        ServerConfig.setVarString(ServerConfig.configVars, "!!!out", "");
        // The pre-increment gives each call its own script name (dev1, dev2, ...), so each install
        // writes a new .sco instead of replacing an earlier one.
        CompileScripts.install("dev" + (++scripts), source);
        // The window is opened by its .scr name, and the app loads the .sco that install placed
        // beside it on the storage root.
        CtrlWin.openWindow("@dev" + scripts + ".scr", null, null, null, null, null, null, false, 0, null);
        // The result is read after a fixed 50 ms, so a script that takes longer than that would
        // return "" here.
        AppHost.idle(50);
        return CompileScripts.global("!!!out");
    }

    /**
     * JUnit builds a new instance for each test, so numbering restarts at 1 in every test.
     */
    private int scripts;

    /**
     * Vector.lastElement throws when the log is empty, so this is only called after a step that is
     * expected to log something.
     */
    private String lastLog() {
        return AlarmLog.alarms.lastElement().toString();
    }

    @Test
    public void deviceTypesAndMapsLoadAtTheStart() throws Exception {
        host = AppHost.start(false);
        assertEquals("Router", run("main() { t = getDevices; !!!out = t.0; }\n"));
        // The expected text traces the fields in order: 1 map, 1 device, current index 0, name
        // router1, type Router, its poll script, and poll interval 10.
        assertEquals("1,1,0,router1,Router,@devices/pollingscript.scr,10",
                run("main() { setCurrDevInd(\"router1\"); !!!out = sysNumberOfMaps + \",\" + sysNumberOfDevices + \",\" + sysDeviceInd"
                        + " + \",\" + sysDeviceName + \",\" + sysDeviceType + \",\" + sysDevicePollScript + \",\" + sysPollInt; }\n"));
        // An unknown name makes setCurrDevInd return 0 and leaves no device current, which shows
        // as index -1.
        assertEquals("0,-1", run("main() { r = setCurrDevInd(\"nosuch\"); !!!out = r + \",\" + sysDeviceInd; }\n"));
        // Reading sysDeviceName with no current device stops the script before !!!out = "x", so
        // run gives "".
        assertEquals("", run("main() { sysDeviceName; !!!out = \"x\"; }\n"));
        assertTrue(lastLog().contains("sysDeviceName: no current device"));
        run("main() { loadDevices(\"@data/none.xml\"); }\n");
        assertTrue(lastLog().contains("loadDevices: cannot get devices"));
        // the types there were stay
        assertEquals("Router", run("main() { t = getDevices; !!!out = t.0; }\n"));
    }

    @Test
    public void eachDeviceRunsItsPollScriptAndAnAgentOfItsNameLinksToIt() throws Exception {
        host = AppHost.start(false);
        MapDevice router = MapDevice.findDevice("router1");
        assertEquals("@devices/pollingscript.scr", router.ctrlWin.scriptName);
        assertEquals(router, router.ctrlWin.device);
        // An interval of 1 makes the next poll come soon after the reload below.
        router.pollInterval = 1;
        // Clearing !!!lastPoll first means the wait only ends on a poll that ran with the
        // simulation on.
        ServerConfig.setVarString(ServerConfig.configVars, "!!!lastPoll", "");
        run("main() { !!!sysIsSimulation = \"1\"; loadDevices(\"@data/devices.xml\"); }\n");
        // The wait only ends early once the poll script has stored the simulated value, and the
        // assertion after it checks the value the wait ended with.
        AppHost.waitWhile(50, 100, () -> !CompileScripts.global("!!!lastPoll").equals("FenroTiaRouter"));
        assertEquals("FenroTiaRouter", CompileScripts.global("!!!lastPoll"));

        try (Socket s = new Socket("127.0.0.1", host.port)) {
            // A 10 s read timeout turns a missing reply into a failure instead of a hang.
            s.setSoTimeout(10000);
            // The request is one tab-separated MPR line naming router1, ended by a blank line; the
            // second tab field of the reply is the MPR number of the agent created for it.
            s.getOutputStream().write("MPR=0:0:0:@:MAIN\tAdmin\t\trouter1\t\r\n\r\n".getBytes());
            String[] reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split("\t");
            WebClient agent = WebClient.findByMpr(Integer.parseInt(reply[1]));
            // The new agent must be linked both as the device's devList and as the pending window
            // of the device's poll window.
            assertEquals(agent, router.devList);
            assertEquals(agent, router.ctrlWin.pendingWindow);
        }
    }

    @Test
    public void anAddedDevicePollsAndADeletedOnesWindowPollsNothing() throws Exception {
        host = AppHost.start(false);
        // addDevice reads the name, map and type from d.0, d.1 and d.2.
        run("main() { d.0 = \"router2\"; d.1 = \"main\"; d.2 = \"Router\"; addDevice(d); }\n");
        MapDevice added = MapDevice.findDevice("router2");
        CtrlWin poll = added.ctrlWin;
        assertEquals(added, poll.device);
        try (Socket s = new Socket("127.0.0.1", host.port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write("MPR=0:0:0:@:MAIN\tAdmin\t\trouter2\t\r\n\r\n".getBytes());
            String[] reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().split("\t");
            assertEquals(WebClient.findByMpr(Integer.parseInt(reply[1])), poll.pendingWindow);
        }
        run("main() { deleteDevice(\"router2\"); }\n");
        // The long idle gives the window time to tick after the delete, so the checks below see
        // what a tick does once the device is gone.
        AppHost.idle(2500);
        // The poll window stays open but is detached from its device.
        assertTrue(!poll.finished && poll.device == null);
        // No poll ran against the removed device, because that would have logged "no current
        // device".
        assertFalse(AlarmLog.alarms.toString().contains("no current device"));
    }

    @Test
    public void deviceRecordsAndParametersSurviveAReload() throws Exception {
        host = AppHost.start(false);
        // The fields r.0 to r.3 and r.7 of the record, and s.1 and s.9 of the stats, are checked
        // against the shipped data of router1.
        assertEquals("router1|main|Router|127.0.0.1|the lab router|main|100",
                run("main() { setCurrDevInd(0); r = getDeviceData; s = getDeviceStats;\n"
                        + " !!!out = r.0 + \"|\" + r.1 + \"|\" + r.2 + \"|\" + r.3 + \"|\" + r.7 + \"|\" + s.1 + \"|\" + s.9; }\n"));
        // The wildcard "port*" with the value DELETE removes port1 and port2 together; d.17 = 1
        // sets field 17 of the record.
        run("main() { setCurrDevInd(0); setDeviceParam(\"owner\", \"ops\"); setAppParam(\"theme\", \"dark\"); setDeviceParam(\"port1\", \"a\");"
                + " setDeviceParam(\"port2\", \"b\"); setDeviceParam(\"port*\", \"DELETE\"); d.17 = 1; setDeviceData(d); }\n");
        // Reloading both files means the next check reads only what the previous script saved.
        run("main() { loadDevices(\"@data/devices.xml\"); loadMaps(\"@data/maps.xml\"); }\n");
        // Tracing "ops|lab|dark||1": owner kept, location from the device file, theme from the app
        // params, port2 empty because it was deleted, and field 17 = 1.
        assertEquals("ops|lab|dark||1", run("main() { setCurrDevInd(0); r = getDeviceData; !!!out = getDeviceParam(\"owner\") + \"|\" + getDeviceParam(\"location\")"
                + " + \"|\" + getAppParam(\"theme\") + \"|\" + getDeviceParam(\"port2\") + \"|\" + r.17; }\n"));
        // Tracing "1,2,1,1": addDevice returns 1, the count rises to 2, deleteDevice returns 1,
        // and the count falls back to 1.
        assertEquals("1,2,1,1", run("main() { setCurrDevInd(0); d.0 = \"router2\"; d.1 = \"main\"; d.2 = \"Router\"; a = addDevice(d); n = sysNumberOfDevices;\n"
                + " x = deleteDevice(\"router2\"); !!!out = a + \",\" + n + \",\" + x + \",\" + sysNumberOfDevices; }\n"));
        assertEquals("0", run("main() { !!!out = deleteDevice(\"nosuch\"); }\n"));

        // a rename with a move to another map survives a reload
        java.io.File root = new java.io.File(ServerConfig.pathSeparator);
        // The spare map is written with no devlist attribute so that the later addDevice has to
        // create one.
        java.nio.file.Files.write(new java.io.File(root, "data/maps.xml").toPath(), ("<?xml version=\"1.0\"?>\n<maps>\n"
                + "<map name=\"main\" path=\"@data/maps/main\" devlist=\"@data/maps/main/devlist.xml\"></map>\n"
                + "<map name=\"lab\" path=\"@data/maps/lab\" devlist=\"@data/maps/lab/devlist.xml\"></map>\n"
                + "<map name=\"spare\" path=\"@data/maps/spare\"></map>\n</maps>\n").getBytes());
        new java.io.File(root, "data/maps/lab").mkdirs();
        java.nio.file.Files.write(new java.io.File(root, "data/maps/lab/devlist.xml").toPath(), ("<?xml version=\"1.0\"?>\n<devlist>\n"
                + "<devone name=\"probe1\" devfile=\"@data/maps/lab/probe1.xml\" type=\"Router\"></devone>\n</devlist>\n").getBytes());
        java.nio.file.Files.write(new java.io.File(root, "data/maps/lab/probe1.xml").toPath(),
                "<?xml version=\"1.0\"?>\n<devone name=\"probe1\">\n</devone>\n".getBytes());
        // Setting d.0 and d.1 renames router1 to core1 and moves it to the lab map in one
        // setDeviceData call.
        run("main() { loadMaps(\"@data/maps.xml\"); setCurrDevInd(\"router1\"); d.0 = \"core1\"; d.1 = \"lab\"; setDeviceData(d); }\n");
        run("main() { loadMaps(\"@data/maps.xml\"); }\n");
        // The renamed device keeps its owner param, and the old name no longer resolves, so
        // setCurrDevInd("router1") gives 0.
        assertEquals("core1|lab|ops|0", run("main() { setCurrDevInd(\"core1\"); r = getDeviceData; !!!out = r.0 + \"|\" + r.1 + \"|\""
                + " + getDeviceParam(\"owner\") + \"|\" + setCurrDevInd(\"router1\"); }\n"));
        assertTrue(new java.io.File(root, "data/maps/lab/core1.xml").exists());
        // no second device of a name in a map; a param of a file with no params node goes; a map
        // with no devlist file gets its own
        assertEquals("", run("main() { setCurrDevInd(\"probe1\"); d.0 = \"core1\"; setDeviceData(d); !!!out = 1; }\n"));
        assertTrue(lastLog().contains("already exists"));
        // The four-argument setDeviceParam and the DELETE both run on a device file that has no
        // params node, and the script still reaches !!!out = 1.
        assertEquals("1", run("main() { setCurrDevInd(\"probe1\"); setDeviceParam(\"x\", \"1\", 0, 0); setDeviceParam(\"x\", \"DELETE\"); !!!out = 1; }\n"));
        run("main() { d.0 = \"probe2\"; d.1 = \"spare\"; d.2 = \"Router\"; addDevice(d); }\n");
        assertTrue(new java.io.File(root, "data/maps/spare/devlist.xml").exists());
        assertFalse(new String(java.nio.file.Files.readAllBytes(new java.io.File(root, "data/maps/main/devlist.xml").toPath())).contains("ozonudev"));
        // setCurrDevInd("router1") returns 0 after the move, so 0 - 1 gives -1.
        assertEquals("-1", run("main() { !!!out = setCurrDevInd(\"router1\") - 1; }\n"));
    }

    @Test
    public void snmpIsAnsweredFromTheSimulation() throws Exception {
        host = AppHost.start(false);
        // the maps' devices take the types that loadDevices loads with the simulation
        assertEquals("FenroTiaRouter|1", run("main() { !!!sysIsSimulation = \"1\"; loadDevices(\"@data/devices.xml\");"
                + "\n setCurrDevInd(0); r = snmpSend(1, \"sysDescr\"); !!!out = r.0 + \"|\" + sysSnmpResult; }\n"));
        assertEquals("error|4", run("main() { setCurrDevInd(0); r = snmpSend(1, \"sysNoSuch\"); !!!out = r.0 + \"|\" + sysSnmpResult; }\n"));
        assertEquals("some|2", run("main() { setCurrDevInd(0); r = snmpSend(1, \"1.3.6.1.9.9.9,ifDescr\", 99); !!!out = r.0 + \"|\" + sysSnmpResult; }\n"));
        // With the simulation off no answer comes, so r.0 is "timeout" and sysSnmpResult is 0.
        assertEquals("timeout|0|0", run("main() { !!!sysIsSimulation = \"0\"; setCurrDevInd(0); r = snmpSend(1, \"sysDescr\");"
                + " !!!out = r.0 + \"|\" + sysSnmpResult + \"|\" + !commOK; }\n"));
        // A walk: mode 2 gives the next index after k in idx.0 and the loop ends once
        // sysSnmpResult is not 1. Traced: from 0 the loop reads 1 (eth0, 1000), from 1 it reads 2
        // (eth1, 100), and from 2 it gets error with result 3.
        assertEquals("1:eth0:1000,2:eth1:100,error:3", run("main() { !!!sysIsSimulation = \"1\"; setCurrDevInd(0); k = 0; w = \"\";\n"
                + "while (1)\n{\nr = snmpSend(2, \"ifDescr\", k, idx);\nif (sysSnmpResult != 1)\n{\nbreak;\n}\n"
                + "k = idx.0; v = snmpSend(1, \"ifDescr,ifSpeed\", k); w = w + k + \":\" + v.0 + \":\" + v.1 + \",\";\n}\n"
                + "!!!out = w + r.0 + \":\" + sysSnmpResult; }\n"));
        // Mode 4 with the value array n sets ifDescr at index 1 to wan0, which the mode 1 read
        // then returns.
        assertEquals("wan0|1", run("main() { setCurrDevInd(0); k = 1; n.0 = \"wan0\"; snmpSend(4, \"ifDescr\", k, n);"
                + " v = snmpSend(1, \"ifDescr\", k); !!!out = v.0 + \"|\" + sysSnmpResult; }\n"));
        // A plain string in place of a value array stops the script before !!!out = "1".
        assertEquals("", run("main() { setCurrDevInd(0); snmpSend(4, \"ifDescr\", k, \"x\"); !!!out = \"1\"; }\n"));
        assertTrue(lastLog().contains("snmpSend: SET/TRAP bad setvalues"));
        // an empty MIB file is a load error, and later loads still run
        java.nio.file.Files.write(new java.io.File(ServerConfig.pathSeparator, "empty.mio").toPath(), new byte[0]);
        assertEquals("", run("main() { r = loadMibs(\"@empty.mio\"); !!!out = \"1\"; }\n"));
        assertTrue(lastLog().contains("loadMibs: error in mio=@empty.mio"));
        // After the failed load a real MIB file still loads, and the script runs to its end.
        assertEquals("1", run("main() { r = loadMibs(\"@devices/router/system.mio\"); !!!out = \"1\"; }\n"));
    }

    @Test
    public void bleDevicesAreListedAndLabelled() throws Exception {
        host = AppHost.start(false);
        // The device list is static and outlives a single test, so it is reset here.
        BleDevice.devices = null;
        assertEquals("door|AA:BB:CC:DD:EE:01|ibeacon", run("main() { d = getBLEDevice(0); !!!out = d.0 + \"|\" + d.1 + \"|\" + d.2; }\n"));
        // Tracing "1,0,": a known address is relabelled (1), an unknown address is refused (0),
        // and index 5 is past the list, so it gives an empty value.
        assertEquals("1,0,", run("main() { a = setBLEDevice(\"AA:BB:CC:DD:EE:01\", \"front door\"); b = setBLEDevice(\"00:11\", \"x\");"
                + " d = getBLEDevice(5); !!!out = a + \",\" + b + \",\" + d; }\n"));
        // The relabel is written back at once as tab-separated fields with the new label first,
        // ending in CRLF.
        assertEquals("front door\tAA:BB:CC:DD:EE:01\tibeacon\t1\t\r\n", new String(java.nio.file.Files.readAllBytes(
                new java.io.File(ServerConfig.pathSeparator, "data/bledevices.txt").toPath())));
        run("main() { getBLEDevice(\"abc\"); }\n");
        assertTrue(lastLog().contains("getBLEDevice: bad ind"));
    }

    @Test
    public void mapActionsReachTheScriptTheyName() throws Exception {
        host = AppHost.start(false);
        CompileScripts.install("mapact", "main(script, dialog, action, device) { !!!act = action + \"|\" + device; }\n"
                + "when (CLICK, 0) { !!!prev = !!!prev + 1; }\n");
        host.post("/MPR=31:/", "username=Admin&password=");
        // After the script name, the URL carries a dialog, the action SELECT_DEVICE, the device
        // router1 and a fourth part; main receives the action and the device as its third and
        // fourth arguments.
        String page = host.get("/MPR=31:/@mapact.scr?@sys/empty.dlg?SELECT_DEVICE?router1?callscript");
        assertTrue(page, page.contains("<title>FenroTia</title>"));
        assertEquals("SELECT_DEVICE|router1", CompileScripts.global("!!!act"));
        // back to the previous map: with no map shown, a click on the active window
        int at = page.indexOf("var mainwinport=") + 16;
        // The port is read from the page the same way ScriptWindowTest.port does, and the click on
        // item 5 makes this the active window.
        host.get("/COM=CLICK:MPR=31:PRT=" + page.substring(at, page.indexOf(';', at)) + ":IDN=5:");
        host.get("/MPR=31:/OPEN_PREV");
        // The CLICK block sets !!!prev to "1" from an empty value.
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!prev").equals(""));
        assertEquals("1", CompileScripts.global("!!!prev"));
        // the map view makes "main" the client's map: back stays on it, and a click on it reaches the script
        host.get("/MPR=31:/MAPVIEW_PAGE");
        host.get("/MPR=31:/OPEN_PREV");
        // The click at 40,25 on the map image of "main" reaches the script's CLICK block a second
        // time.
        host.get("/MPR=31:/MAPIMAGECLICK?40,25");
        AppHost.waitWhile(50, 20, () -> CompileScripts.global("!!!prev").equals("1"));
        assertEquals("2", CompileScripts.global("!!!prev"));
    }
}
