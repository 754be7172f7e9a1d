/*
 * Runs an external command on its own thread and records its exit code. run starts the process
 * with stderr merged into stdout, hands it to a WorkerProcess, closes its stdin and starts a
 * StreamEater on each output stream. It then joins the WorkerProcess in five-minute slices and
 * treats a non-null getRC() as completion. returnCode stays null if the twenty-hour limit is
 * exceeded, the thread is interrupted or the start fails.
 */
package com.ralnoro.emi.framework.plugin.common;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class JobThread extends Thread {
  private static Log log = LogFactory.getLog(JobThread.class);

  /**
   * 1000 × 60 × 60 × 20 = 72,000,000 ms, checked only once per poll, so a kill can come up to
   * POLL_TIME late.
   */
  private static final long MAX_RUN_TIME = 1000L * 60L * 60L * 20L;

  private static final long POLL_TIME = 1000L * 60L * 5L;

  private List<String> command;

  private File workDir;

  /**
   * Null until the worker reports an exit code, so callers of getReturnCode cannot tell a running
   * job from one that was killed or never started.
   */
  private Integer returnCode = null;

  public JobThread(List<String> command, File workDir) {
    this.command = command;
    this.workDir = workDir;

    setName("SASEVMsmt-Job-AsyncCmd-Thread");
  }

  public Integer getReturnCode() {
    return returnCode;
  }

  @Override
  public void run() {
    try {
      ProcessBuilder pb = new ProcessBuilder(command);

      pb.redirectErrorStream(true);

      if (workDir != null) {
        pb.directory(workDir);
      }

      log.debug("Running command [" + command + "] with working directory ["
          + pb.directory() + "]");

      long startTime = System.currentTimeMillis();

      Process p = pb.start();

      WorkerProcess wp = new WorkerProcess(p);
      wp.start();

      log.debug("Command [" + command
          + "] successfully started. Waiting for completion...");
      // Closing stdin gives the child end-of-file at once, so a command that reads input cannot
      // block waiting for it.
      p.getOutputStream().close();

      // log output prevents buffer exhaustion and logs output
      StreamEater out = new StreamEater(p.getInputStream());
      StreamEater err = new StreamEater(p.getErrorStream());

      out.start();
      err.start();

      log.trace("StreamEaters started successfully for " + p);

      boolean done = false;
      // Poll until the process completes, is interrupted or exceeds
      // MAX_RUN_TIME
      while (!done) {
        try {
          log.trace("Waiting for up to 5 minutes for completion...");
          // join returns after POLL_TIME even if the worker is still alive, which lets the loop
          // check the time limit.
          wp.join(POLL_TIME);

          log.trace("Checking if process completed...");
          if (wp.getRC() != null) { // process finished
            int rc = wp.getRC();

            done = true;
            returnCode = rc;

            if (log.isDebugEnabled()) {
              log.debug("Command completed with return code [" + rc
                  + "].  Output:\n" + out.getText() + "\nErr:\n"
                  + err.getText());
            }
          } else { // still running
            log.debug("Job Still running");
            log.debug("\tStart Time    = " + new Date(startTime));
            log.debug("\tCurrent Time  = " + new Date());

            if (System.currentTimeMillis() - startTime > MAX_RUN_TIME) {
              // Probably stuck, better stop job
              log
                  .warn("MAX_RUN_TIME of 20 hours exceeded. Killing process.");

              out.giveUp();
              err.giveUp();

              p.destroy();

              done = true;
            }
          }
        } catch (InterruptedException iEx) {
          log.warn("Process execution interrupted.  Killing process ["
              + command + "] : " + p);

          // close the streams and kill the process
          out.giveUp();
          err.giveUp();
          wp.interrupt();

          done = true;
        } finally {
          // Destroy whenever done is set, whether by completion, the time limit or an
          // interruption.
          if (done) {
            p.destroy();
          }
        }
      }
    } catch (IOException ioEx) {
      log.warn("Unable to run async command [\n\t" + command + "\n]", ioEx);
    } finally {
      log.trace("Exiting JobRunnable.run() for [" + command + "]");
    }
  }
}
