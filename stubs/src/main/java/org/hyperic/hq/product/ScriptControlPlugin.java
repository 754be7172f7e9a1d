/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptControlPlugin extends AgentPlugin {
  public void doAction(String action, String[] args) throws PluginException {
    throw new PluginException("Action " + action + " is not supported");
  }

  /** The server type's PROGRAM property. */
  protected String getControlProgram() {
    return getTypeProperty("PROGRAM");
  }

  /** Runs the program and waits for it; one that cannot start or exits non-zero fails. */
  protected void doCommand(String program, String[] args) throws PluginException {
    List<String> command = new ArrayList<String>();
    command.add(program);
    command.addAll(Arrays.asList(args));
    try {
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      process.getOutputStream().close();
      String output = new String(process.getInputStream().readAllBytes());
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        throw new PluginException(program + " exited with " + exitCode + ": " + output);
      }
    } catch (IOException | InterruptedException e) {
      throw new PluginException("Cannot run " + program, e);
    }
  }
}
