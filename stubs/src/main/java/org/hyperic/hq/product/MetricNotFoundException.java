/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

public class MetricNotFoundException extends PluginException {
  public MetricNotFoundException(String message) {
    super(message);
  }
}
