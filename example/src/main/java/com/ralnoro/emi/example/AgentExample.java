/*
 * Runs each plug-in once in a fixed order and prints numbered results. It detects the system-info
 * server, tails a log, runs a control action, reads a script metric, then lets a scheduled job run
 * and reads its metrics, and finally starts a framework script and checks whether it is running.
 * The system properties set first are what the plug-ins read to find the PDK and framework
 * folders.
 */
package com.ralnoro.emi.example;

import com.ralnoro.emi.framework.common.SASEVCommon;
import com.ralnoro.emi.framework.plugin.common.ScheduledJobMeasurementPlugin;
import com.ralnoro.emi.framework.plugin.common.ScriptRunner;
import com.ralnoro.emi.pgha.PGHALogTrackPlugin;
import com.ralnoro.emi.pgha.PGHAMeasurementPlugin;
import com.ralnoro.emi.pgha.PGHAScriptControlPlugin;
import com.ralnoro.emi.sysinfo.SysInfoDetector;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;

/**
 * Plays the Hyperic HQ agent's part: sets the agent's settings, creates each plug-in, hands it its
 * config, calls each job once and prints what comes back.
 * Usage: AgentExample <pdk dir> <framework dir>
 */
public class AgentExample {

  /** A framework plug-in supplies isEnabled: here a source is enabled unless source.enabled=false. */
  public static class JobPlugin extends ScheduledJobMeasurementPlugin {
    @Override
    protected boolean isEnabled(Metric m) {
      return !"false".equals(m.getProperties().getProperty("source.enabled"));
    }
  }

  public static void main(String[] args) throws Exception {
    File pdkDir = new File(args[0]).getCanonicalFile();
    System.setProperty("pdk.dir", pdkDir.getPath());
    System.setProperty("emi.framework.dir", new File(args[1]).getCanonicalPath());
    // The agent's own log folder, three levels above its PDK folder
    File logDir = new File(pdkDir, "../../../log").getCanonicalFile();
    // The control action fails when this folder is missing, so it is created before any plug-in
    // runs.
    logDir.mkdirs();

    for (ServerResource server : new SysInfoDetector().getServerResources(new ConfigResponse())) {
      System.out.println("1 detected server: " + server.getName() + ", " + server.getInstallPath()
          + ", " + server.getDescription());
    }

    PGHALogTrackPlugin logTrack = new PGHALogTrackPlugin();
    ConfigResponse logConfig = new ConfigResponse();
    logConfig.setValue("server.log_track.files", new File(logDir, "pgha.log").getPath());
    logTrack.configure(logConfig);
    System.out.println("2 tracked log file and its tail offset: " + logTrack.getTailPositions());

    PGHAScriptControlPlugin control = new PGHAScriptControlPlugin();
    Properties type = new Properties();
    type.setProperty("PROGRAM", "pgha_control.sh");
    control.setType("PGHA", type);
    ConfigResponse controlConfig = new ConfigResponse();
    controlConfig.setValue("pg_path", "/opt/postgres");
    controlConfig.setValue("pg_user", "postgres");
    controlConfig.setValue("pg_port", "5432");
    controlConfig.setValue("pg_trig", "/tmp/pgha.trigger");
    controlConfig.setValue("pg_log", "default");
    control.configure(controlConfig);
    // The control action runs before the metric, which prints as step 3, because the metric's
    // script counts the lines of the log this action writes.
    control.doAction("status", new String[] { "--verbose" });
    File controlLog = new File(logDir, "pgha_scripts.log");
    List<String> logLines = Files.readAllLines(controlLog.toPath());
    // readAllLines fails if the log was not written, so this also shows where the action logged.
    System.out.println("4 control action, last line of " + controlLog + ": " + logLines.get(logLines.size() - 1));

    // The template names the script without .sh, and its args is the control log whose lines are
    // counted.
    Metric pghaMetric = Metric.parse("pgha:file=" + pdkDir + "/work/scripts/emi-services/pgha_metric,args="
        + controlLog + ":LogLines");
    System.out.println("3 PGHA metric LogLines = " + new PGHAMeasurementPlugin().getValue(pghaMetric));

    File metricsDir = Files.createTempDirectory("emi-metrics").toFile();
    File metricsFile = new File(metricsDir, "sasevdm_job.metrics");
    Properties props = new Properties();
    props.setProperty("metrics.dir", metricsDir.getPath());
    props.setProperty("emi.type", "framework");
    props.setProperty("run.enable", "true");
    // The collect hour is the current hour, so the first read below is expected to start
    // bin/job.sh.
    props.setProperty("run.collect.hour", "" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    props.setProperty("run.baseDir", System.getProperty("emi.framework.dir"));
    props.setProperty("run.script", "bin/job.sh");
    // run.args is split on spaces into two arguments: the metrics file the job writes and the
    // control log.
    props.setProperty("run.args", metricsFile + " " + controlLog);
    JobPlugin job = new JobPlugin();
    System.out.println("6 job Availability before its run = " + job.getValue(metric("sasev_job:Subtype=job:Availability", props)));
    // Waits at most 10 s for the job to write lastEndTime, which marks a finished run.
    for (int i = 0; i < 100 && (!metricsFile.exists() || !new String(Files.readAllBytes(metricsFile.toPath())).contains("lastEndTime")); i++) {
      Thread.sleep(100);
    }
    System.out.println("7 job run, " + metricsFile + ":\n" + new String(Files.readAllBytes(metricsFile.toPath())));
    for (String name : new String[] { "Availability", "lastStartTime", "lastEndTime", "lastRunDuration", "errorCount" }) {
      System.out.println("6 job " + name + " = " + job.getValue(metric("sasev_job:Subtype=job:" + name, props)));
    }
    // The sasev_metrics domain with Subtype=job reads the same sasevdm_job.metrics file, here for
    // its plain lineCount key.
    System.out.println("5 metrics file lineCount = " + job.getValue(metric("sasev_metrics:Subtype=job:lineCount", props)));

    SASEVCommon framework = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
    // runScript looks for bin/job.sh under emi.framework.dir and returns without waiting for it to
    // finish.
    System.out.println("8 runScript(job) = " + ScriptRunner.runScript(framework, "job"));
    Thread.sleep(1000);
    // The two checks fall one second and four seconds after the start, to show the script running
    // and then ended.
    System.out.println("9 isScriptRunning(job) while it runs = " + ScriptRunner.isScriptRunning(framework, "job"));
    Thread.sleep(3000);
    System.out.println("9 isScriptRunning(job) once it ended = " + ScriptRunner.isScriptRunning(framework, "job"));
  }

  private static Metric metric(String template, Properties props) {
    Metric m = Metric.parse(template);
    // putAll copies the shared settings into this metric's configuration properties, which is
    // where the plug-ins read them.
    m.getProperties().putAll(props);
    return m;
  }
}
