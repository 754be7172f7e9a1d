/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

public class MetricUnreachableException extends PluginException {
  public MetricUnreachableException(String message, Throwable cause) {
    super(message, cause);
  }
}
