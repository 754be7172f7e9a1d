/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import java.util.List;

import org.hyperic.util.config.ConfigResponse;

public interface AutoServerDetector {
  List<ServerResource> getServerResources(ConfigResponse config) throws PluginException;
}
