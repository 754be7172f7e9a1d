/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

public class ProductPluginManager {
  /** The agent's PDK folder, from the system property pdk.dir. */
  public static String getPdkDir() {
    return System.getProperty("pdk.dir");
  }
}
