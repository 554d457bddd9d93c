/*
 * Holds the server's global state in static fields and runs its startup. init records the start
 * time, loads passwords and alarms, finds the local address, reads agent.ini, makes the data
 * directory, reads persisted global variables into configVars, starts the event dispatcher and
 * runs the startup scripts. Global variables are LockedVector lists of VariableList objects found
 * by name, and the get/set helpers here touch only element 0 of a list. savePersist and
 * loadPersist write and read these lists as "global name count" header lines, each followed by
 * "index value" lines. A separate slot table hands out integer indices for stored objects.
 */
package com.fenrotia.webserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

public final class ServerConfig {

	static LockedVector scratchTable = new LockedVector(10, 10);
	public static double timeScale = 1.0D;

	public static boolean debugEnabled = false;
	static int logLevel = 1;
	static int requestCount = 0;

	public static boolean useLocalAddress = false;
	public static boolean fastIpProbe = false;
	static boolean ready = false;

	public static String selfIpAddress = "0.0.0.0";
	public static String selfHostName = "unknown";

	public static boolean stopRequested = false;
	public static Placeholder stats = new Placeholder();

	public static String pathSeparator = ".";
	public static boolean persistEnabled = true;
	public static boolean autoStart = true;
	public static boolean verbose = false;

	public static String appName = "FenroTia";
	/**
	 * Global variable lists filled by loadPersist during init; init and startHttpServer read their
	 * !!!sys settings from here.
	 */
	public static LockedVector configVars = new LockedVector(10, 2);

	public static int maxWaitMs = 1000;

	public static CtrlWin controlWindow = null;
	public static ServerConnection listener = null;

	public static Properties agentSettings = new Properties();

	public static boolean initialized = false;
	// When set, PasswordManager.load makes only the Admin account and reads no password file.
	public static boolean running = false;
	public static long startTimeSecs = 0L;
	public static Class[] windowClass = new Class[1];
	/**
	 * Slot table used by addSlot, getValueSlot and clearValueSlot; index 0 stays empty, and
	 * getValueSlot returns null for it.
	 */
	static Vector valueSlots = new Vector(12, 10);
	public static boolean shutdown = false;
	public static String[] argValues = null;
	public static double scaleFactor = 1.0D;
	public static String pendingMessage = "";
	public static String lastError = null;
	public static int[] portList = null;
	public static int[] weightList = null;
	/**
	 * With gmtZone this gives the day-name, day, month, year, time and GMT form used for HTTP
	 * dates.
	 */
	static String dateFormatPattern = "EEE, dd MMM yyyy HH:mm:ss zzz";
	static TimeZone gmtZone = TimeZone.getTimeZone("GMT");
	static LockedVector auxTable = null;
	static boolean auxFlag = false;

	// Stores the object in the first free slot (slot 0 is never used) and returns its index.
	static synchronized int addSlot(Object value) {
		// Reuses the lowest freed slot from index 1 upward before growing the table.
		int i;
		for (i = 1; i < valueSlots.size(); i++)
			if (valueSlots.elementAt(i) == null) {
				valueSlots.setElementAt(value, i);
				return i;
			}
		// An empty table is padded to size 1 so the first object lands at index 1; otherwise the
		// object is appended, e.g. size 3 with slots 1 and 2 full returns 3.
		if (valueSlots.size() == 0) {
			valueSlots.setSize(1);
			i = 1;
		} else {
			i = valueSlots.size();
		}
		valueSlots.add(value);
		return i;
	}

	public static long randomUpTo(int n) {
		// A negative bound is flipped, so the result lies in 0..|n| inclusive; n = -5 gives 0 to
		// 5.
		if (n <= 0)
			n = -n;
		return new Random().nextInt(n+1);
	}

	public static VariableList findOrCreateVarBind(LockedVector vars, String name, boolean create, boolean warnMissing) {
		// Exact, case-sensitive name match that skips null entries; with duplicate names the
		// earliest one wins.
		for (int i = 0; i < vars.size(); i++) {
			VariableList varList = (VariableList) vars.get(i);
			if ((varList != null) && (varList.name.equals(name)))
				return varList;
		}
		// A new list is appended empty; the missing-name warning is only reached when create is
		// false.
		if (create) {
			VariableList varList = new VariableList(name);
			vars.add(varList);
			return varList;
		}
		if (warnMissing) {
			logError("Not initialized global varbind " + name);
		}
		return null;
	}

	/**
	 * Same search over a plain array; gives null for an empty array or no match.
	 */
	public static VariableList findVarBind(VariableList[] varLists, String name) {
		for (int i = 0; i < varLists.length; i++)
			if ((varLists[i] != null) && (varLists[i].name.equals(name)))
				return varLists[i];

		return null;
	}

	public static String formatTime(long millis) {
		return formatGmtDate(new Date(millis));
	}

	public static String getVarValue(LockedVector vars, String name) {
		// Never creates the variable; null means it is missing, has no elements, or element 0 is
		// null.
		String value = null;
		VariableList varList = findOrCreateVarBind(vars, name, false, false);
		if ((varList != null) && (varList.size() > 0)) {
			ValueSlot slot = (ValueSlot) varList.elementAt(0);
			if (slot != null)
				value = slot.value.getString();
		}
		return value;
	}

	public static String formatDateString(Date date) {
		if (date == null)
			date = new Date();
		String text = date.toString();
		// Date.toString puts the zone name after the time; for a three-letter zone, characters 20
		// to 23 are that name and its space, so cutting them leaves day, month, day-of-month, time
		// and year.
		return text.substring(0, 20) + text.substring(24);
	}

	public static void init() {
		// Kept in whole seconds since the epoch.
		startTimeSecs = System.currentTimeMillis() / 1000L;

		PasswordManager.load("C");
		AlarmLog.loadAlarms();
		// Only the side effect is used: it sets selfIpAddress and selfHostName.
		detectLocalAddress();
		loadAgentIni();

		File dataDir = new File(FileUtil.resolvePath("@data"));
		if ((!dataDir.exists()) || (!dataDir.isDirectory())) {
			dataDir.mkdir();
		}
		// The copy under @data wins; @persist.vbs is read only when the first cannot be opened or
		// reading it fails.
		if (!loadPersist(configVars, "@data/persist.vbs")) {
			loadPersist(configVars, "@persist.vbs");
		}
		try
		{
			// On failure the error is logged and windowClass[0] stays null.
			windowClass[0] = Class.forName("com.fenrotia.webserver.CtrlWin");
		} catch (Exception ex) {
			logError(ex.getMessage());
		}

		WebEvent.startDispatcher();

		CtrlWin.openWindow("@sys\\init.scr", null, null, null, null, null, null, false, 0, null);
		// Runs only if the init script has not set initialized, and hands the trap script a sample
		// set of trap variables.
		if (!initialized) {
			Vector trapVars = new Vector();
			VariableList varList = new VariableList("ipaddr");
			varList.setString(0, "1.2.3.4");
			trapVars.add(varList);
			varList = new VariableList("enterpise");
			varList.setString(0, "1.2.3.4.5.6.7.8987");
			trapVars.add(varList);
			varList = new VariableList("spec");
			varList.setLong(0, 1L);
			trapVars.add(varList);
			varList = new VariableList("trapn");
			varList.setLong(0, 5L);
			trapVars.add(varList);
			varList = new VariableList("trapvb");
			varList.setLong(0, 23L);
			varList.setString(1, "MyTextTrapVal");
			trapVars.add(varList);
			CtrlWin.openWindow("@sys\\trapscript.scr", null, null, null, null, trapVars, null, false, 0, null);
		}

		// Replaces the default name, and becomes null if the variable was never loaded.
		appName = getVarValue(configVars, "!!!sysAppName");
		ServerLog.log("server", appName + " Started", 2);
	}

	public static void setVarLong(LockedVector vars, String name, long value) {
		// Creates the variable when it is missing, so the write always lands on element 0.
		VariableList varList = findOrCreateVarBind(vars, name, true, true);
		if (varList != null) {
			ValueSlot slot = varList.ensureVar(0);
			if (slot != null)
				slot.value.setLong(value);
		}
	}

	public static void setVarString(LockedVector vars, String name, String value) {
		VariableList varList = findOrCreateVarBind(vars, name, true, true);
		if (varList != null) {
			ValueSlot slot = varList.ensureVar(0);
			if (slot != null)
				slot.value.setStringAs(value, (short) 4);
		}
	}

	public static void printLine(String text) {
		System.out.println(text);
	}

	public static Long getVarLong(LockedVector vars, String name) {
		Long result = null;
		VariableList varList = findOrCreateVarBind(vars, name, false, false);
		if ((varList != null) && (varList.size() > 0)) {
			ValueSlot slot = (ValueSlot) varList.elementAt(0);
			// Null unless element 0 exists and holds a long-typed value.
			if ((slot != null) && (slot.value.isLongType()))
				result = new Long(slot.value.getLong());
		}
		return result;
	}

	static Object getValueSlot(int index) {
		// Index 0, negative indices and indices past the end all give null.
		return ((index > 0) && (index < valueSlots.size())) ? valueSlots.elementAt(index) : null;
	}

	private static String formatGmtDate(Date date) {
		if (date == null)
			date = new Date();
		// A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
		// between callers.
		DateFormat format = new SimpleDateFormat(dateFormatPattern);
		format.setTimeZone(gmtZone);
		return format.format(date);
	}

	public static void startHttpServer() {
		// Defaults are port 80 without security when the settings are absent.
		int port = 80;
		boolean secure = false;
		String portStr = getVarValue(configVars, "!!!sysHttpPort");
		// A non-numeric port throws NumberFormatException out of this method.
		if (portStr != null)
			port = Integer.parseInt(portStr);
		String secureStr = getVarValue(configVars, "!!!sysHttpSecure");
		// Any value other than "0" turns security on.
		if ((secureStr != null) && (!secureStr.equals("0")))
			secure = true;

		// A negative port, e.g. "-1", leaves the web server stopped.
		if (port >= 0)
			WebServer.start(port, secure);
	}

	public static void logError(String message) {
		// Errors are both posted at level 1 and printed; logMessage only posts, at level 2.
		NetTools.postMessage("error", message, 1);
		System.out.println(message);
	}

	public static String currentGmtTime() {
		return formatGmtDate(null);
	}

	static synchronized void clearValueSlot(int index) {
		// Indices past the end are ignored.
		if (index < valueSlots.size())
			valueSlots.setElementAt(null, index);
	}

	public static void savePersist(LockedVector vars, String path) {
		Writer writer = null;
		try {
			writer = FileUtil.openWriter(path, "w");
			for (int i = 0; i < vars.size(); i++) {
				VariableList varList = (VariableList) vars.get(i);
				// Only lists marked active are written; loadPersist sets that mark on every list
				// it reads.
				if (varList.active) {
					// A list named port holding 80 at element 0 is written as "global port 1" then
					// "0 80"; null elements are skipped, so written indices may have gaps.
					Printf.printf(writer, "global %s %d\r\n", varList.name, new Integer(varList.size()));
					for (int j = 0; j < varList.size(); j++) {
						ValueSlot slot = varList.getVar(j);
						if (slot != null)
							if (XmlLoader.isSensitive(varList.name))
								Printf.printf(writer, "%d %s\r\n", new Integer(j), PasswordManager.encodeValue(slot.value.getString()));
							else
								Printf.printf(writer, "%d %s\r\n", new Integer(j), slot.value.getString());
					}
				}
			}
		} catch (IOException ex) {
			logError("cannot write to persist.vbs");
		} finally {
			// Runs even when opening failed, so closeWriter may receive null.
			FileUtil.closeWriter(writer);
		}
	}

	public static void logMessage(String message) {
		NetTools.postMessage("message", message, 2);
	}

	static String getMainKey() {
		return "main";
	}

	public static boolean loadPersist(LockedVector vars, String path) {
		BufferedReader reader = FileUtil.openReader(path);
		if (reader == null) {
			return false;
		}
		// The reader is wrapped in an array because readLogicalLine takes an array of readers.
		BufferedReader[] readers = { reader };
		String resolvedPath = FileUtil.resolvePath(path);

		Vector fields = new Vector();
		VariableList varList = null;
		try {
			String line;
			// Lines that come before the first "global" header are ignored, because varList is
			// still null.
			// values are read whole: a sensitive one is stored as "////n,n,..."
			while ((line = FileUtil.readLogicalLine(readers, resolvedPath, false)) != null) {
				fields.setSize(0);
				if (line.startsWith("global ")) {
					// Element 1 is the variable name, since element 0 holds the word "global"; the
					// count field is not used when reading.
					Printf.scan(line, "%s %s %d", fields);
					varList = findOrCreateVarBind(vars, (String) fields.elementAt(1), true, true);
					varList.active = true;
				}
				else if (varList != null)
				{
					// 32 is the space character: text before the first space is the element index
					// and everything after it, spaces included, is the value; lines without a
					// space are skipped.
					int i = line.indexOf(32);
					if (i != -1) {
						// A non-numeric index throws NumberFormatException, which is not caught
						// here.
						ValueSlot slot = varList.ensureVar(Integer.parseInt(line.substring(0, i)));
						if (XmlLoader.isSensitive(varList.name))
							slot.value.setStringAs(PasswordManager.decodeValue(line.substring(i + 1)), (short) 4);
						else
							slot.value.setStringAs(line.substring(i + 1), (short) 4);
					}
				}
			}
			// True means the whole file was read; false means it could not be opened or a read
			// failed.
			return true;
		} catch (IOException ex) {
			logError("could not read persist.vb");
		} finally {
			FileUtil.closeReader(reader);
		}
		return false;
	}

	static boolean saveAgentIni() {
		try {
			FileOutputStream out = new FileOutputStream(FileUtil.resolvePath("@agent.ini"));
			// Writes every entry of agentSettings in properties format with an empty header
			// comment.
			agentSettings.store(out, "");
			out.close();
			return true;
		} catch (IOException ex) {
			System.out.println("error saving agent.ini file");
		}
		return false;
	}

	private static InetAddress detectLocalAddress() {
		InetAddress address=null,
				fallbackAddress=null;
		try {
			if (fastIpProbe) {
				try {
					// Proves route to the internet - even if this address isn't reachable
					DatagramSocket ds = new DatagramSocket();
					// Connecting a DatagramSocket sends nothing; it only selects the route to that
					// host, so getLocalAddress returns the address of the outgoing interface.
					ds.connect(InetAddress.getByName("8.8.8.8"), 10002);
					address = ds.getLocalAddress();
					selfIpAddress = address.getHostAddress();
					selfHostName = address.getHostName();
					// The host name is cut to its first label unless lookup returned only the IP
					// text.
					int j = selfHostName.indexOf('.');
					if ((j != -1) && (!selfHostName.equals(selfIpAddress)))
						selfHostName = selfHostName.substring(0, j);
					ds.close();
					// An IPv6 result falls through to the interface scan below.
					if (selfIpAddress.indexOf(':') == -1)
						return address;
				}
				catch(Exception ex) {
					System.out.println("Fast way defining self IP Address failed ["+ex.getMessage()+"]");
				}
			}
			// Returns the first non-loopback IPv4 address that passes the filter, or else the last
			// candidate seen; selfIpAddress and selfHostName end up describing the last address
			// examined.
			Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface netInterface = (NetworkInterface) interfaces.nextElement();
				Enumeration addresses = netInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					address = (InetAddress) addresses.nextElement();
					if (address.isLoopbackAddress())
						continue;
					selfIpAddress = address.getHostAddress();
					selfHostName = address.getHostName();
					int j = selfHostName.indexOf('.');
					if ((j != -1) && (!selfHostName.equals(selfIpAddress)))
						selfHostName = selfHostName.substring(0, j);
					// with the fast probe, 192.168.61.1* and 192.168.78.1* are not used as local address
					// above command could return IPv6 address in the form of "accb::-21::22::62:20ff"
					// while IPV4 addresses look like "56.65.152.143"
					if ((!fastIpProbe || (!selfIpAddress.startsWith("192.168.61.1") && !selfIpAddress.startsWith("192.168.78.1")))
							&& selfIpAddress.indexOf(':') == -1)
						return address;
					// excluded or IPv6 address: kept as fallback, search goes on
					fallbackAddress = address;
				}
			}
		}
		catch (SocketException ex) {
			// An interface listing error still returns any candidate found so far.
			return fallbackAddress;
		}
		return fallbackAddress;
	}

	private static boolean loadAgentIni() {
		try {
			FileInputStream in = new FileInputStream(FileUtil.resolvePath("@agent.ini"));
			agentSettings.load(in);
			in.close();
			return true;
		}
		catch (IOException ex) {

		}
		// A missing or unreadable agent.ini is not treated as an error; agentSettings keeps what
		// it already held.
		System.out.println("No file [@agent.ini], which is OK for FenroTia");
		return false;
	}
}
