/*
 * Tests ScriptRunner against the framework installation: it starts bin/<name>.sh in the
 * background, detects the script while it runs, and logs a SEVERE record for a script that does
 * not exist.
 */
package com.ralnoro.emi.framework.plugin.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptRunnerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private SASEVCommon framework = SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);

  @Before
  public void setUp() {
    // This points the framework base directory at tmp, so scripts are looked up in tmp/bin.
    System.setProperty("emi.framework.dir", tmp.getRoot().getPath());
  }

  @Test
  public void runsTheScriptInTheBackgroundAndSeesItRunning() throws Exception {
    File bin = tmp.newFolder("bin");
    File script = new File(bin, "emi_test_job.sh");
    // The script touches "started" in its working directory, and the test looks for it in bin, so
    // the runner is expected to run scripts from there. The three-second sleep keeps the script
    // running through the checks below.
    Files.write(script.toPath(), "#!/bin/sh\ntouch started\nsleep 3\n".getBytes());
    script.setExecutable(true);

    // The name has no .sh; the runner adds it to find bin/emi_test_job.sh.
    assertTrue(ScriptRunner.runScript(framework, "emi_test_job"));

    File started = new File(bin, "started");
    // Polls for up to 50 × 100 ms = 5 s, well inside the script's three-second sleep plus
    // start-up.
    for (int i = 0; i < 50 && !started.exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(started.exists());
    assertTrue(ScriptRunner.isScriptRunning(framework, "emi_test_job"));
    assertFalse(ScriptRunner.isScriptRunning(framework, "emi_no_such_job"));
  }

  @Test
  public void aMissingScriptIsLoggedAsAnError() {
    final List<LogRecord> records = new ArrayList<LogRecord>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        records.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger logger = Logger.getLogger(ScriptRunner.class.getName());
    // The handler is removed in the finally block so it does not collect records from other tests
    // sharing this logger.
    logger.addHandler(handler);
    try {
      ScriptRunner.runScript(framework, "emi_missing_job");
    } finally {
      logger.removeHandler(handler);
    }
    assertTrue(records.stream().anyMatch(
        r -> r.getLevel() == Level.SEVERE && r.getMessage().contains("does not exist")));
  }
}
