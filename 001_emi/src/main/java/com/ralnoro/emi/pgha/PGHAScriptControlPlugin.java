/*
 * Runs a control script for a requested action. It reads the log, port, trigger, user and
 * install-path settings from the resource config and picks the script under the PDK work
 * directory. It then makes sure the log file exists and passes the settings as flag arguments
 * ahead of the action and the caller's extra arguments.
 */
package com.ralnoro.emi.pgha;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.hyperic.hq.product.PluginException;
import org.hyperic.hq.product.ProductPluginManager;
import org.hyperic.hq.product.ScriptControlPlugin;
import org.hyperic.util.ArrayUtil;

public class PGHAScriptControlPlugin extends ScriptControlPlugin {
	public void doAction(String action, String[] args) throws PluginException {
		try {
			String pglog = getConfig().getValue("pg_log");
			String pgport = getConfig().getValue("pg_port");
			String pgtrig = getConfig().getValue("pg_trig");
			String pguser = getConfig().getValue("pg_user");
			// Three levels above the PDK directory is taken as the agent root, which is used only
			// to build the default log path.
			String agentInstallPath = new File(ProductPluginManager.getPdkDir() + "/../../..").getCanonicalPath();
			String installLoc = getConfig().getValue("pg_path");
			String pgprogram = new File(ProductPluginManager.getPdkDir()).getCanonicalPath() + "/work/scripts/emi-services/" + getControlProgram();
			String pgdefault = getTypeProperty("PROGRAM_WIN32");
			getLog().debug("Default " + pgdefault);
			// On Windows, the PROGRAM_WIN32 type property replaces the control program name;
			// pgdefault itself is only logged.
			if (isWin32()) {
				getLog().debug(" Default win32 " + pgdefault);
				pgprogram = new File(ProductPluginManager.getPdkDir()).getCanonicalPath() + "/work/scripts/emi-services/" + getTypeProperty("PROGRAM_WIN32");
			}
			getLog().debug(" control " + pglog);
			// A null, empty or literal "default" setting falls back to the agent root, for example
			// <agent>/log/pgha_scripts.log.
			if (pglog == null || pglog.length() == 0 || "default".equals(pglog)) {
				pglog = agentInstallPath + "/log/" + "pgha_scripts.log";
			}
			getLog().debug(" control 1" + pglog);

			File f = new File(pglog);
			if (!f.exists())
				f.createNewFile();

			// The fixed flag pairs come first, then the action, and combine appends the caller's
			// args after them.
			String[] argv = { "-i", installLoc, "-l", pglog, "-u", pguser, "-p", pgport, "-t", pgtrig, action };
			argv = (String[]) ArrayUtil.combine(argv, args);
			getLog().debug("Test " + Arrays.asList(argv));
			getLog().debug("Program " + pgprogram);
			doCommand(pgprogram, argv);

		} catch (IOException io) {
			// Failures from resolving the canonical paths or creating the log file surface as a
			// PluginException.
			throw new PluginException(io);
		}
	}
}
