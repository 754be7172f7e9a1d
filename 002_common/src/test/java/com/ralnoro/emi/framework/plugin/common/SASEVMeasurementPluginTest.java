/*
 * Tests how SASEVMeasurementPlugin reads sasev_metrics values from key=value files under
 * metrics.dir. It checks the file name built from Prefix and Subtype, the one-minute cache, "." as
 * a missing value, and the availability of disabled sources.
 */
package com.ralnoro.emi.framework.plugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.hyperic.hq.product.Metric;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SASEVMeasurementPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SASEVMeasurementPlugin plugin = new SASEVMeasurementPlugin() {
    @Override
    protected boolean isEnabled(Metric m) {
      // A source counts as enabled unless source.enabled is exactly "false"; an unset property
      // leaves it enabled.
      return !"false".equals(m.getProperties().getProperty("source.enabled"));
    }
  };

  @Before
  public void setUp() {
    // This makes the framework's base directory exist, so SASEVCommon reports the framework as
    // initialized.
    System.setProperty("emi.framework.dir", tmp.getRoot().getPath());
  }

  private Metric metric(String template, String... props) {
    Metric m = Metric.parse(template);
    m.getProperties().setProperty("metrics.dir", tmp.getRoot().getPath());
    // props holds key/value pairs, so it needs an even length; an odd one throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < props.length; i += 2) {
      m.getProperties().setProperty(props[i], props[i + 1]);
    }
    return m;
  }

  private void write(String name, String text) throws Exception {
    Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes());
  }

  @Test
  public void readsTheValueFromTheMetricsFileAtMostOnceAMinute() throws Exception {
    // Prefix=etl and Subtype=load select etl_load.metrics. Without them the name is
    // sasevdm.metrics, and Subtype=off alone gives sasevdm_off.metrics.
    write("etl_load.metrics", "rows=42\n");
    assertEquals(42.0, plugin.getValue(metric("sasev_metrics:Prefix=etl,Subtype=load:rows")).getValue(), 0);

    write("etl_load.metrics", "rows=43\n");
    // The same plugin reads again within a minute and still returns the cached 42, not the
    // rewritten 43.
    assertEquals(42.0, plugin.getValue(metric("sasev_metrics:Prefix=etl,Subtype=load:rows")).getValue(), 0);
  }

  @Test
  public void dotMarksAMissingValue() throws Exception {
    write("sasevdm.metrics", "rows=.\n");
    assertTrue(plugin.getValue(metric("sasev_metrics::rows")).isNone());
  }

  @Test
  public void disabledSourceGivesOnlyAvailabilityWhenItsFileExists() throws Exception {
    write("sasevdm_off.metrics", "rows=5\n");
    assertTrue(plugin.getValue(metric("sasev_metrics:Subtype=off:rows", "source.enabled", "false")).isNone());
    assertEquals(-0.01, plugin.getValue(
        metric("sasev_metrics:Subtype=off:Availability", "source.enabled", "false")).getValue(), 0);
    // Subtype=gone maps to sasevdm_gone.metrics, which does not exist, so availability is NONE.
    assertTrue(plugin.getValue(
        metric("sasev_metrics:Subtype=gone:Availability", "source.enabled", "false")).isNone());
    // emi.type chooses the client, which is not installed here
    assertTrue(plugin.getValue(metric("sasev_metrics:Subtype=off:Availability", "source.enabled", "false",
        "emi.type", "client")).isNone());
  }
}
