/*
 * Checks that PGHAScriptControlPlugin runs the server type's PROGRAM from the agent's PDK scripts
 * folder. It also checks that the run's log line lands in the agent log folder or in the file
 * named by pg_log, and that a missing log folder fails the action.
 */
package com.ralnoro.emi.pgha;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGHAScriptControlPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private PGHAScriptControlPlugin plugin = new PGHAScriptControlPlugin();

	/** An agent home with the stand-in control program in its PDK folder */
	@Before
	public void setUp() throws Exception {
		// This mirrors an agent home: the log folder three levels above pdk is tmp/log, which is
		// where the default log goes.
		File pdk = new File(tmp.getRoot(), "bundles/agent/pdk");
		File scripts = new File(pdk, "work/scripts/emi-services");
		scripts.mkdirs();
		// COPY_ATTRIBUTES keeps the source file's attributes, such as the execute permission the
		// plugin needs to start the copy.
		Files.copy(Paths.get("../stubs/agent/bundles/agent/pdk/work/scripts/emi-services/pgha_control.sh"),
				new File(scripts, "pgha_control.sh").toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		// ProductPluginManager.getPdkDir reads this property, so it must be set before any action
		// runs.
		System.setProperty("pdk.dir", pdk.getPath());
		Properties type = new Properties();
		// getControlProgram reads PROGRAM from the type properties set here.
		type.setProperty("PROGRAM", "pgha_control.sh");
		plugin.setType("PGHA", type);
	}

	private String doAction(String pgLog) throws Exception {
		ConfigResponse config = new ConfigResponse();
		config.setValue("pg_path", "/opt/pg");
		config.setValue("pg_user", "postgres");
		config.setValue("pg_port", "5432");
		config.setValue("pg_trig", "/tmp/trig");
		config.setValue("pg_log", pgLog);
		plugin.configure(config);
		plugin.doAction("start", new String[] { "fast", "now" });
		// Each pg_* value and action argument above appears in this expected line, so a mismatch
		// points to the setting that was not passed on.
		return "action=start args=[fast now] path=/opt/pg user=postgres port=5432 trigger=/tmp/trig";
	}

	@Test
	public void runsTheControlProgramLoggingToTheAgentLog() throws Exception {
		// newFolder creates tmp/log; the log file itself is left for the plugin to create.
		File log = new File(tmp.newFolder("log"), "pgha_scripts.log");

		String expected = doAction("default");

		String logged = new String(Files.readAllBytes(log.toPath()));
		assertTrue(logged, logged.contains(expected));
	}

	@Test
	public void logsToTheGivenPgLog() throws Exception {
		File log = new File(tmp.getRoot(), "own.log");

		String expected = doAction(log.getPath());

		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(expected));
	}

	@Test
	public void failsWhenTheAgentLogFolderIsMissing() throws Exception {
		try {
			// Neither this test nor setUp creates tmp/log, so an empty pg_log is expected to fail
			// with a PluginException that wraps an IOException.
			doAction("");
			fail("no log folder, yet the action ran");
		} catch (PluginException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
	}
}
