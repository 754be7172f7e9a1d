/*
 * Checks that PGHALogTrackPlugin creates a missing log file named by server.log_track.files and
 * tails it, and that a config without that key leaves the plugin unconfigured.
 */
package com.ralnoro.emi.pgha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.hyperic.util.config.ConfigResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGHALogTrackPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void createsTheMissingLogFileAndTailsIt() throws Exception {
		// The file is not created here. LogFileTailPlugin.configure opens each listed file
		// read-only and throws if it cannot, so this passes only if the plugin creates the file
		// first.
		File log = new File(tmp.getRoot(), "pgha.log");
		ConfigResponse config = new ConfigResponse();
		config.setValue("server.log_track.files", log.getPath());
		PGHALogTrackPlugin plugin = new PGHALogTrackPlugin();

		plugin.configure(config);

		assertTrue(log.exists());
		// The new file is empty, so its length, which is where its tail starts, is 0.
		assertEquals(Long.valueOf(0), plugin.getTailPositions().get(log.getPath()));
	}

	@Test
	public void withoutAFileSettingNothingIsConfigured() throws Exception {
		ConfigResponse config = new ConfigResponse();
		config.setValue("pg_port", "5432");
		PGHALogTrackPlugin plugin = new PGHALogTrackPlugin();

		plugin.configure(config);

		// AgentPlugin starts with an empty ConfigResponse, so a missing pg_port shows the given
		// config was never stored.
		assertNull(plugin.getConfig().getValue("pg_port"));
		assertTrue(plugin.getTailPositions().isEmpty());
	}
}
