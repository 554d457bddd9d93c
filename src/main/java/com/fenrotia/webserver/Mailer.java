/*
 * Sends an e-mail by running a native smtp program, passing it the server, port, sender and login
 * read from config variables. When the server is initialized but the bridge reports no network,
 * the message is instead appended to a capped in-memory log. The outcome is the boolean result
 * plus a status text written into errorMsg[0].
 */
package com.fenrotia.webserver;

import com.fenrotia.android.FenroTiaBridge;

import java.util.Vector;

public final class Mailer {
	/**
	 * Messages queued while offline, one per line; it is trimmed to its newest 10000 chars before
	 * each append, so it can briefly exceed that length.
	 */
	static String logBuffer = "";

	static boolean sendMail(String mailTo, String cmdLineArgs,
			String subjectLine, String[] errorMsg) {
		boolean retVal = false;
		String[] nativeCmd;

		// A null errorMsg gets a local one-slot array, so the caller then cannot see the status
		// text.
		if (errorMsg == null)
			errorMsg = new String[1];
		errorMsg[0] = "none";
		try {
			// If no network, collect mail "requests" in an internal log
		if (ServerConfig.initialized && !FenroTiaBridge.isConnected()) {
			if (logBuffer.length() > 10000) {
				// Keep only the newest 10000 chars
				logBuffer = logBuffer.substring(logBuffer.length()-10000);
			}
			logBuffer += "\n" + cmdLineArgs;
			errorMsg[0] = "Android:sendMail: no network";
		} else {
			cmdLineArgs = cmdLineArgs.replace(' ', '_');
			Vector varList = null;
			// Get mail server info from config vars

			String username = ServerConfig.getVarValue(ServerConfig.configVars, "!!!SYSSMTPUSER").trim();
			String password = ServerConfig.getVarValue(ServerConfig.configVars, "!!!SYSSMTPPASSW").trim();
			String port = ServerConfig.getVarValue(ServerConfig.configVars, "!!!SYSSMTPPORT").trim();
			String hostname = ServerConfig.getVarValue(ServerConfig.configVars, "!!!SYSSMTPSERVER").trim();
			String mailFrom = ServerConfig.getVarValue(ServerConfig.configVars, "!!!SYSSMTPFROM").trim();

			nativeCmd = new String[] { FileUtil.resolvePath("@exe/smtp"),
					"SERVER=" + hostname, "PORT=" + port, "TO=" + mailTo, "FROM=" + mailFrom,
					"USER=" + username, "PASS=" + password, "SUBJ=" + subjectLine, "MSG=" + cmdLineArgs };

			varList = ResourceMonitor.runCommand(nativeCmd,
					"/");
			if (varList != null) {
				int j = 0;
				// Empty output lines are skipped. The first non-empty line becomes the status
				// text, and the send fails only if that line contains "ailed". For example, "Send
				// failed" gives false.
				while (j < varList.size()) {
					String scriptOut = (String) varList.elementAt(j);
					if (scriptOut.contentEquals("")) {
						j++;
						continue;
					}
					// Look at the first line only.
					errorMsg[0] = scriptOut;
					retVal = ((scriptOut.indexOf("ailed") == -1) ? true : false);
					break;
				}
				// No output, or only empty lines, leaves j at the list size, and that case counts
				// as success.
				if (j >= varList.size())
					retVal = true;
			} else {
				retVal = false;
				errorMsg[0] = "could not send email";
			}
		}
	} catch (Exception e) {
		retVal = false;
		errorMsg[0] = "e-mail exception " + e.getMessage();
		System.out.println(errorMsg[0]);
	}
	return retVal;
}
}
