/*
 * Tests ScheduledJobMeasurementPlugin on sasevdm_<subtype>.metrics files. It covers parsing of
 * start and end times given as epoch millis or ISO text, the Availability rules for errors, return
 * codes and long runs, and starting the job script only when enabled and in its collect hour.
 */
package com.ralnoro.emi.framework.plugin.common;

import static com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin.ONE_HOUR;
import static com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin.ONE_MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.hyperic.hq.product.Metric;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScheduledJobMeasurementPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static class JobPlugin extends ScheduledJobMeasurementPlugin {
    @Override
    protected boolean isEnabled(Metric m) {
      return !"false".equals(m.getProperties().getProperty("source.enabled"));
    }
  }

  /**
   * now is taken once per test, so all times written in a test are offsets from the same instant.
   */
  private final long now = System.currentTimeMillis();

  @Before
  public void setUp() {
    System.setProperty("emi.framework.dir", tmp.getRoot().getPath());
  }

  private double value(String subtype, String attribute, String... props) throws Exception {
    Metric m = Metric.parse("sasev_job:Subtype=" + subtype + ":" + attribute);
    m.getProperties().setProperty("metrics.dir", tmp.getRoot().getPath());
    for (int i = 0; i < props.length; i += 2) {
      m.getProperties().setProperty(props[i], props[i + 1]);
    }
    // A new plugin for every call, so no value is reused between reads.
    return new JobPlugin().getValue(m).getValue();
  }

  private File write(String subtype, String text) throws Exception {
    File file = new File(tmp.getRoot(), "sasevdm_" + subtype + ".metrics");
    Files.write(file.toPath(), text.getBytes());
    return file;
  }

  private String[] run(String enable, int hour, File out) throws Exception {
    // run.baseDir resolves against the working directory, so the job script lies under
    // stubs/framework beside the module folder.
    return new String[] { "run.enable", enable, "run.collect.hour", "" + hour,
        "run.baseDir", new File("../stubs/framework").getCanonicalPath(), "run.script", "bin/job.sh",
        "run.args", out.getPath() };
  }

  @Test
  public void statusOfAFinishedRunFromIsoTimes() throws Exception {
    // The ISO formats carry only whole seconds, so start is rounded down to whole seconds to make
    // the parsed value equal it exactly.
    long start = (now - 2 * ONE_HOUR) / 1000 * 1000;
    long end = start + ONE_HOUR;
    SimpleDateFormat offset = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    offset.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Start is written with a +01:00 offset and end in UTC; both must parse to the same epoch
    // millis they came from.
    write("ok", "lastStartTime=" + offset.format(new Date(start)) + "\nlastEndTime="
        + utc.format(new Date(end)) + "\nerrorCount=0\nreturnCode=0\n");

    assertEquals(1.0, value("ok", "Availability"), 0);
    assertEquals(start, value("ok", "lastStartTime"), 0);
    assertEquals(end, value("ok", "lastEndTime"), 0);
    // lastRunDuration is end minus start, here exactly ONE_HOUR.
    assertEquals(ONE_HOUR, value("ok", "lastRunDuration"), 0);
    assertEquals(0, value("ok", "errorCount"), 0);
  }

  @Test
  public void availabilityFromErrorsReturnCodeAndRunDuration() throws Exception {
    String ended = "lastStartTime=" + (now - 2 * ONE_HOUR) + "\nlastEndTime=" + (now - ONE_HOUR) + "\n";
    write("errors", ended + "errorCount=2\n");
    write("partial", ended + "returnCode=1\n");
    write("failed", ended + "returnCode=3\n");
    write("stuck", "lastStartTime=" + (now - 90 * ONE_MINUTE) + "\n");
    write("slow", "lastStartTime=" + (now - 45 * ONE_MINUTE) + "\n");

    // Any errors give 0, return code 1 gives 0.5 and return code 3 gives 0.
    assertEquals(0, value("errors", "Availability"), 0);
    assertEquals(0.5, value("partial", "Availability"), 0);
    assertEquals(0, value("failed", "Availability"), 0);
    // A run started 90 minutes ago with no end counts as failed (0), while one started 45 minutes
    // ago only warns (0.5).
    assertEquals(0, value("stuck", "Availability"), 0);
    assertEquals(0.5, value("slow", "Availability"), 0);
    // With the warning threshold raised to 50 minutes, the 45-minute run is no longer slow and
    // reads 1.
    assertEquals(1, value("slow", "Availability", "run.duration.warning", "50"), 0);
    // No sasevdm_new.metrics file exists, which reads 0.5.
    assertEquals(0.5, value("new", "Availability"), 0);
    // Once disabled, the source reports -0.01 because its file exists, whatever the file says.
    assertEquals(-0.01, value("stuck", "Availability", "source.enabled", "false"), 0);
  }

  @Test
  public void startsTheJobScriptWithinItsHour() throws Exception {
    File out = new File(tmp.getRoot(), "sasevdm_run.metrics");

    // The collect hour is the current hour, so this read is expected to start bin/job.sh in the
    // background with out as its argument.
    value("run", "Availability", run("true", Calendar.getInstance().get(Calendar.HOUR_OF_DAY), out));

    // Waits at most 100 × 100 ms = 10 s for the script to write errorCount.
    for (int i = 0; i < 100 && !(out.exists() && new String(Files.readAllBytes(out.toPath())).contains("errorCount")); i++) {
      Thread.sleep(100);
    }
    String metrics = new String(Files.readAllBytes(out.toPath()));
    assertTrue(metrics, metrics.contains("lastEndTime=") && metrics.contains("returnCode=0"));
  }

  @Test
  public void notStartedOutsideItsHourOrWithRunOff() throws Exception {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    File late = new File(tmp.getRoot(), "late.out");
    File off = new File(tmp.getRoot(), "off.out");

    // (hour + 12) % 24 is always a different hour, for example 15 becomes 3, so only the hour
    // check blocks this run.
    value("late", "Availability", run("true", (hour + 12) % 24, late));
    value("off", "Availability", run("false", hour, off));

    // After 1.5 s, neither output file may exist, which shows neither script started.
    Thread.sleep(1500);
    assertFalse(late.exists());
    assertFalse(off.exists());
  }
}
