/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the script of an "exec:file=...,args=...:Attribute" metric: Availability is 1 when it exits
 * 0, any other attribute is the number it prints.
 */
public class ExecutableMeasurementPlugin extends MeasurementPlugin {
  @Override
  public MetricValue getValue(Metric metric)
      throws PluginException, MetricNotFoundException, MetricUnreachableException {
    List<String> command = new ArrayList<String>();
    command.add(metric.getObjectProperty("file"));
    command.addAll(Arrays.asList(metric.getObjectProperty("args").split(" ")));
    try {
      Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
      process.getOutputStream().close();
      String output = new String(process.getInputStream().readAllBytes()).trim();
      int exitCode = process.waitFor();
      if ("Availability".equals(metric.getAttributeName())) {
        return new MetricValue(exitCode == 0 ? 1 : 0);
      }
      return new MetricValue(Double.parseDouble(output));
    } catch (IOException | InterruptedException | NumberFormatException e) {
      throw new MetricUnreachableException("No value from " + command + ": " + e, e);
    }
  }
}
