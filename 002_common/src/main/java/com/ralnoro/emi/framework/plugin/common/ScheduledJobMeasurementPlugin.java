package com.ralnoro.emi.framework.plugin.common;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;
import org.hyperic.sigar.ptql.ProcessFinder;

/**
 * This class provides functionality for plugins that gather metrics for an ETL
 * job that collects once a day. All jobs may have the following metrics
 * defined:
 * 
 * <code>
 * <ul>
 *   <li>Availability - the status of the job</li>
 *   <li>lastStartTime - The date/time of the last phase execution start (ISO
 * 8601)</li>
 *   <li>lastEndTime - The date/time of the last phase execution end (ISO 8601)
 * </li>
 *   <li>lastRunDuration - The duration (in milliseconds) of the last phase run
 * </li>
 *   <li>errorCount - The number of errors for the phase</li>
 *   <li>returnCode - The return code of the phase (0 for success)</li>
 * </ul>
 * </code>
 * 
 * The Availability metric is used in the following way:
 * 
 * <code>
 * <ul>
 *   <li>Availability = 1 - successful/up</li>
 *   <li>Availability = 0.5 - not yet started, running too long, partial
 * success or no end in over a day</li>
 *   <li>Availability = 0 - error / down</li>
 * </ul>
 * </code>
 * 
 * The job is executed using a helper script when it has not been started
 * today, is not already running and the current hour is within two hours of
 * the scheduled hour of the job.
 */
public abstract class ScheduledJobMeasurementPlugin extends SASEVMeasurementPlugin {

  /**
   * Durations in milliseconds: 60,000, 3,600,000 and 86,400,000.
   */
  public static final long ONE_MINUTE = 1000L * 60L;
  public static final long ONE_HOUR = ONE_MINUTE * 60L;
  public static final long ONE_DAY = ONE_HOUR * 24L;

  /**
   * The amount of time (from the Hyperic javadoc):
   * The collection interval is specified by metric.interval in the
   * configuration properties. The min interval is one minute.
   * The PDK will call getValue on each metric exactly once every
   * metric.interval minutes. The first call to getValue will be
   * a random time in the range 0..metric.interval minutes past "1:00",
   * "2:00", "3:00", ... "0:00". This is done to smooth out the
   * agent's CPU load, especially in the case where a lot of
   * measurement plugins share the same collection interval.
   * Unless error conditions occur, getValue will never be called
   * more than once for any metric during a given minute.
   * The default collection interval is 5 minutes. 
   */
  public static final long COLLECT_INTERVAL = (ONE_MINUTE * 5) - 5000;

  /**
   * The amount of time to ensure the job does not run again (5 minutes)
   */
  public static final long MIN_TIME_BETWEEN_RUNS = (ONE_MINUTE * 5L);

  /**
   * The name of the metric domain for ETL phases
   */
  public static final String DOMAIN_SASEV_JOB = "sasev_job";

  /**
   * The start time (which should be found in the sasevdm_<phase>.metrics file)
   */
  public static final String METRIC_START_TIME = "lastStartTime";

  /**
   * The end time (which should be found in the sasevdm_<phase>.metrics file)
   */
  public static final String METRIC_END_TIME = "lastEndTime";

  /**
   * The last run duration (which should be found in the sasevdm_<phase>.metrics
   * file)
   */
  public static final String METRIC_RUN_DURATION = "lastRunDuration";

  /**
   * The error count of the last run (which should be found in the
   * sasevdm_<phase>.metrics file)
   */
  public static final String METRIC_ERROR_COUNT = "errorCount";

  /**
   * The return code of the last run (which should be found in the
   * sasevdm_<phase>.metrics file)
   */
  public static final String METRIC_RETURN_CODE = "returnCode";

  /**
   * One formatter a thread, as SimpleDateFormat keeps state while parsing and formatting.
   */
  public static final ThreadLocal<SimpleDateFormat> SDF_ISO8601 = ThreadLocal.withInitial(
      () -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXX"));

  /**
   * Last time job was run
   */
  protected long lastRunTime = 0;

  /**
   * Calculates the job metrics and runs the job if needed. There is no
   * guarantee that Hyperic will collect all metrics at the same time.
   * 
   * @param m
   *          The metric to collect a value for
   * @return The metric value for the given metric
   * @throws PluginException
   */
  @Override
  public MetricValue getCustomValue(Metric m) throws PluginException {
    // The job-domain branch only applies to DOMAIN_SASEV_JOB metrics; every metric, in any domain,
    // reaches runJobIfNeeded below.
    MetricValue result = MetricValue.NONE;
    String metricName = m.getAttributeName();

    // ******************************************************
    // Collect metrics based on last run information
    // ******************************************************

    if (DOMAIN_SASEV_JOB.equals(m.getDomainName())) {
      long currentTime = System.currentTimeMillis();

      getLog().info("Calculating value for metric [" + m + "]");

      if (getLog().isTraceEnabled()) {
        logMetric(m);
      }

      // Disabled source: report only whether a metrics file is present
      if ("Availability".equals(metricName) && !isEnabled(m)) {
        if (getMetricsFile(m).exists()) {
          result = new MetricValue(-.01);
        }

        getLog().info("SASEV Job value: [" + m.getAttributeName() + "] = [" + result + "]");
        return result;
      }

      // ***********************************************************
      // Read Run Status counters from file
      // ***********************************************************

      result = getMetricsFileValue(m);

      // Get the error duration (how long a job can run before showing error)
      long errorDuration = 0;

      try {
        // Minutes in the property, converted to ms: the default 60 gives 3,600,000. A non-number
        // leaves 0, so any running job is over the threshold.
        errorDuration = Long.parseLong(m.getProperties().getProperty(
            "run.duration.error", "60"));
        errorDuration *= ONE_MINUTE;
      } catch (NumberFormatException nfe) {
        // Ignore errors parsing number
      }

      // Get the warning duration (determine how long a job can run before
      // showing warning)
      long warningDuration = 0;

      try {
        warningDuration = Long.parseLong(m.getProperties().getProperty(
            "run.duration.warning", "30"));
        warningDuration *= ONE_MINUTE;
      } catch (NumberFormatException nfe) {
        // Ignore errors parsing number
      }

      try {
        // Get the status properties
        long startTime = getMetricsFileValueAsLong(getMetricsFile(m),
            METRIC_START_TIME, Long.MIN_VALUE);
        long endTime = getMetricsFileValueAsLong(getMetricsFile(m),
            METRIC_END_TIME, Long.MIN_VALUE);
        long timeSinceLastEnd = 0;
        long numErrors = getMetricsFileValueAsLong(getMetricsFile(m),
            METRIC_ERROR_COUNT, Long.MIN_VALUE);
        long returnCode = getMetricsFileValueAsLong(getMetricsFile(m),
            METRIC_RETURN_CODE, Long.MIN_VALUE);

        // startTime <= 0 (absent or MIN_VALUE) means the job has never run.
        if (startTime > 0) {
          long runTime = Math.max(0L, currentTime - startTime);

          // An end at or before the start is an earlier run's end while a new run is going;
          // timeSinceLastEnd stays 0 to mean "still running".
          if ((endTime > 0) && (endTime > startTime)) {
            runTime = Math.max(0L, endTime - startTime);

            // The last run has ended after its start time
            timeSinceLastEnd = Math.max(0L, currentTime - endTime);
          }

          if ("Availability".equals(metricName)) {
            // ***********************************************************
            // Perform logic for Availability metric
            // ***********************************************************

            if ((numErrors > 0) || (timeSinceLastEnd > (2 * (ONE_DAY)))) {
              // > 0 errors or it has been longer than 2 days since the last
              // good collect
              result = new MetricValue(0.0f);
            } else if ((timeSinceLastEnd == 0) && (runTime > errorDuration)) {
              // There is no end time (the phase is still running) and the
              // current
              // run duration has reached the error threshold. The job is
              // running, but is probably stuck.
              getLog().error(
                  "ETL Run duration is greater than error threshold: " + runTime);
              result = new MetricValue(0.0f); // down/stuck
            } else if ((timeSinceLastEnd == 0) && (runTime > warningDuration)) {
              // The phase is still running, but the runtime has reached the
              // warning threshold
              getLog()
                  .warn(
                      "ETL Run duration is greater than warning threshold: " + runTime);
              result = new MetricValue(0.5f); // running/warning
            } else if (timeSinceLastEnd > (ONE_DAY + errorDuration)) {
              // TODO - If the run frequency is weekly then only set this if
              // 'x'
              // days since a successful collect
              // The phase has run at least one day since the last good collect
              getLog().debug("Last end time is over a day ago");
              result = new MetricValue(0.5f); // running/warning
            } else if ((returnCode == Long.MIN_VALUE) || (returnCode == 0)) {
              result = new MetricValue(1.0f);
            } else if (returnCode == 1) {
              // Exit 1 means partial success, reported as a warning
              result = new MetricValue(0.5f);
            } else {
              result = new MetricValue(0.0f);
            }
          } else if (METRIC_START_TIME.equals(metricName)) {
            result = new MetricValue(startTime);
          } else if (METRIC_END_TIME.equals(metricName)) {
            if (endTime == Long.MIN_VALUE) {
              result = MetricValue.NONE;
            } else {
              result = new MetricValue(endTime);
            }
          } else if (METRIC_RUN_DURATION.equals(metricName)) {
            // A run that started after currentTime is clamped to 0 and reported as NONE.
            if (runTime == 0) {
              result = MetricValue.NONE;
            } else {
              result = new MetricValue(Math.max(0L, runTime));
            }
          } else if (METRIC_ERROR_COUNT.equals(metricName)) {
            if (numErrors == Long.MIN_VALUE) {
              result = MetricValue.NONE;
            } else {
              result = new MetricValue(Math.max(0L, numErrors));
            }
          }
        } else {
          getLog().info(
              "Unable to determine metric value for [" + metricName
                  + "] since the job has " + "not been started yet");

          // Job has not been run yet
          if ("Availability".equals(metricName)) {
            result = new MetricValue(.5f); // enabled/new
          }
        }
      } catch (Exception e) {
        getLog().warn(
            "Unable to collect value for metric [" + m + "] : " + e);
        getLog().debug("Unable to collect value for metric [" + m + "]", e);
      }
    }

    // *************************************************************************
    // ALWAYS attempt to run job if configured
    // This is done so that if a new ETL is configured we can start it.
    // *************************************************************************

    try {
      // Called for every metric collected, so the schedule is checked several times per cycle; the
      // method's lock and MIN_TIME_BETWEEN_RUNS keep a plugin instance from launching twice.
      runJobIfNeeded(m);
    } catch (Exception e) {
      getLog().warn("Could not run job: ", e);
    }

    getLog().info("SASEV Job metric value: [" + m.getAttributeName() + "] = [" + result + "]");

    return result;
  }

  /**
   * Indicates whether the job run for this plugin is enabled. Subclasses may
   * override this method.
   * 
   * @param m
   * @return
   */
  protected boolean isRunEnabled(Metric m) {
    // Only a case-insensitive "true" turns automatic runs on; missing or other values turn them
    // off.
    return "true".equalsIgnoreCase(m.getProperties().getProperty("run.enable"));
  }

  /**
   * Returns the set of names of metrics required by this plugin.
   * 
   * @return
   */
  protected Set<String> getRequiredMetrics() {
    return Collections.emptySet();
  }

  @Override
  protected MetricValue parseValue(String metricName, String val) {
    MetricValue result = MetricValue.NONE;
    if (METRIC_START_TIME.equals(metricName)
        || METRIC_END_TIME.equals(metricName)) {
      // The start and end times are parsed as ISO 8601
      try {

        // Turns a "+01:00" offset into "+0100", which XX accepts, as it does a "Z". A value with no
        // offset loses the colon between minutes and seconds and fails to parse here.
        if (!val.endsWith("Z") && (val.lastIndexOf(":") > 0)) {
          // The last colon is removed so the zone offset matches the
          // date format
          val = val.substring(0, val.lastIndexOf(":"))
              + val.substring(val.lastIndexOf(":") + 1, val.length());
        }

        result = new MetricValue(SDF_ISO8601.get().parse(val).getTime());
      } catch (ParseException pEx) {
        // Maybe it isn't in ISO 8601 format.  Assume milliseconds

        try {
          getLog().debug("Unable to parse value as ISO 8601 for [" + metricName + "] : [" + val +"] : " + pEx);

          // Fallback for epoch-millisecond values; anything else leaves NONE.
          result = new MetricValue(Long.parseLong(val));
        } catch (NumberFormatException nfEx) {
          getLog().debug(
              "Unable to parse value for [" + metricName + "] : [" + val +"] : " + nfEx);
        }
      } catch (Exception e) {
        getLog().warn("Invalid value for [" + metricName + "] : [" + val +"]", e);
      }
    } else {
      result = super.parseValue(metricName, val);
    }
    return result;
  }

  /**
   * Run the job, if needed (completely asynchronously)
   * 
   * @param m
   * @throws PluginException
   */
  private synchronized void runJobIfNeeded(Metric m) throws PluginException {
    Properties props = m.getProperties();

    if (!getCommon(m).isInitialized()) {
      getLog().debug(
          "The " + getCommon(m).getMode() + " is not yet initialized.  The "
              + "Job will not be run.");
      return;
    }

    if (!isEnabled(m)) {
      getLog().debug(
          "The source for metric [" + m + "] is disabled.  The Job will not "
              + "be run.");
      return;
    }

    if (isRunEnabled(m)) {
      getLog().debug(
          "Automatic execution of job is enabled for [" + m + "]");

      Calendar todayCal = Calendar.getInstance();

      // Guards only against launches by this instance within 5 minutes, covering the gap before
      // the job writes its new start time.
      if ((todayCal.getTimeInMillis() - lastRunTime) > MIN_TIME_BETWEEN_RUNS) {

        Calendar lastJobStartCal = Calendar.getInstance();
        // Default 0 (the epoch) makes a job that never ran look like it last ran in an earlier
        // year.
        long lastJobStart = getMetricsFileValueAsLong(getMetricsFile(m),
            METRIC_START_TIME, 0L);
        lastJobStartCal.setTimeInMillis(lastJobStart);

        int lastJobStartYear = lastJobStartCal.get(Calendar.YEAR);
        int todayYear = todayCal.get(Calendar.YEAR);

        int lastJobStartDOY = lastJobStartCal.get(Calendar.DAY_OF_YEAR);
        int todayDOY = todayCal.get(Calendar.DAY_OF_YEAR);

        getLog().debug(
            "Determining whether to run job...");
        getLog().debug(
            "Today is        [" + SDF_ISO8601.get().format(new Date(todayCal.getTimeInMillis()))
                + "]");
        getLog().debug(
            "Job last run on [" + SDF_ISO8601.get().format(new Date(lastJobStartCal.getTimeInMillis()))
                + "]");

        // DOY is only compared when the years match; an earlier year already decides it, and a
        // later start year (clock skew) with a larger DOY would still pass.
        if ((todayYear > lastJobStartYear) || (todayDOY > lastJobStartDOY)) {

          // Matched by an executable name that contains run.script, so any process with a name
          // like that blocks the run.
          if (isJobRunning(props)) {
            getLog().warn(
                "Attempted to run job, but it appears to already "
                    + "be running");
          } else {

            int todayHour = todayCal.get(Calendar.HOUR_OF_DAY);

            // The hour (24 hour 0..23) that we should be collecting data
            int hourToRun = Integer.parseInt(props.getProperty("run.collect.hour",
                "00"));

            getLog().debug("The current hour [" + todayHour + "]");
            getLog().debug("Job collect hour [" + hourToRun + "].");

            // Run the job only if it is less than 2 hours past the scheduled
            // hour to run
            if (todayHour >= hourToRun) {
              if ((todayHour - hourToRun) >= 2) {
                getLog().debug(
                    "The ETL is past its schedule by more than an "
                        + "hour.  ETL execution will resume tomorrow.");
              } else {
                try {
                  // Set before launching, so a failed start still waits MIN_TIME_BETWEEN_RUNS
                  // before the next try.
                  lastRunTime = System.currentTimeMillis();
                  runJob(props);
                } catch (IOException ioEx) {
                  getLog().warn("Unable to run job", ioEx);
                }
              }
            }
          }
        } else {
          getLog().debug(
              "Job already run today at ["
                  + SDF_ISO8601.get().format(new Date(lastJobStartCal.getTimeInMillis()))
                  + "].  Not running again until tomorrow.");
        }
      } else {
        getLog().debug(
            "Job was recently started by the plugin at ["
                + SDF_ISO8601.get().format(new Date(lastRunTime)) + "].  Not running "
                + "the job at this time.");
      }
    } else if (props.getProperty("run.enable") != null) {
      getLog().info(
          "Automatic execution of job is disabled. run.enable=["
              + props.getProperty("run.enable") + "]");
    }
  }

  /**
   * Uses sigar to check whether a process of the job script is running
   * 
   * @param props
   * @return
   */
  private boolean isJobRunning(Properties props) {
    boolean jobRunning = false;

    Sigar sigar = new Sigar();
    try {
      long[] pids = ProcessFinder.find(sigar, "Exe.Name.ct="
          + props.getProperty("run.script", "UNKNOWN_RUN_SCRIPT"));

      jobRunning = pids.length > 0;
    } catch (SigarException sigEx) {
      getLog().warn("Unable to determine if job is running", sigEx);
    } finally {
      sigar.close();
    }

    return jobRunning;
  }

  private synchronized void runJob(final Properties props) throws IOException {
    List<String> jobCommand = buildCommand(props);

    // run.baseDir serves as the working directory; if it is missing, new File(null) throws
    // NullPointerException.
    startCommandAsync(jobCommand, new File(props.getProperty("run.baseDir")));

    getLog().info("Started job");
  }

  private List<String> buildCommand(final Properties props) {
    getLog().debug("buildCommand props=" + props);
    String jobScript = props.getProperty("run.script");
    String baseDir = props.getProperty("run.baseDir");

    // Resolve path for script to run
    try {
      if (new File(jobScript).isAbsolute()) {
        jobScript = new File(jobScript).getCanonicalPath();
      } else {
        // A relative script path is resolved against run.baseDir.
        jobScript = new File(baseDir, jobScript).getCanonicalPath();
      }
    } catch (IOException ioEx) {
      getLog().warn("Unable to resolve job run path", ioEx);
    }

    String jobRunArgs = props.getProperty("run.args", "").trim();
    String[] jobArgs = new String[0];

    if (jobRunArgs.length() > 0) {
      // Split on single spaces, with no quoting; repeated spaces give empty arguments.
      jobArgs = jobRunArgs.split(" ");
    }

    List<String> jobCommand = new ArrayList<String>();

    if (isWin32()) {
      // On Windows, cmd /c is what allows batch scripts to run.
      jobCommand.add("cmd");
      jobCommand.add("/c");
    }

    jobCommand.add(jobScript);

    for (String arg : jobArgs) {
      jobCommand.add(arg);
    }

    return jobCommand;
  }

  /**
   * Run a command asynchronously in a separate thread
   * 
   * @param command
   * @param workDir
   * 
   * @return True on success, false otherwise
   * @throws IOException
   */
  public boolean startCommandAsync(final List<String> command, final File workDir)
      throws IOException {
    boolean result = false;

    try {
      JobThread jobThread = new JobThread(command, workDir);
      jobThread.start();
      // True only means the thread started; the job's result is never checked here.
      result = true;
    } catch (Exception e) {
      // Ignore
    }

    return result;
  }
}
