/*
 * Checks that PGHAMeasurementPlugin runs the script named by a pgha metric template's file key on
 * its args and returns the number the script reports.
 */
package com.ralnoro.emi.pgha;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.hyperic.hq.product.Metric;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGHAMeasurementPluginTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void runsTheShellScriptOfTheTemplateWithItsArgs() throws Exception {
		File data = tmp.newFile("data");
		Files.write(data.toPath(), "a\nb\nc\n".getBytes());
		// the stand-in metric script counts the lines of its argument; the template names it without .sh
		String script = new File("../stubs/agent/bundles/agent/pdk/work/scripts/emi-services/pgha_metric").getCanonicalPath();
		Metric metric = Metric.parse("pgha:file=" + script + ",args=" + data + ":LogLines");

		// The data file has three lines, so the expected count is 3.0.
		assertEquals(3.0, new PGHAMeasurementPlugin().getValue(metric).getValue(), 0);
	}
}
