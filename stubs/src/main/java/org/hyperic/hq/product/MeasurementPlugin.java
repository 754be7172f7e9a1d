/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

public class MeasurementPlugin extends AgentPlugin {
  public MetricValue getValue(Metric metric)
      throws PluginException, MetricNotFoundException, MetricUnreachableException {
    throw new MetricNotFoundException("No value for " + metric);
  }
}
