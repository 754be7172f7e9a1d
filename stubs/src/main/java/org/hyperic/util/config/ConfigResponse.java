/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.util.config;

import java.util.Map;
import java.util.TreeMap;

/** The settings the agent hands a plug-in. */
public class ConfigResponse {
  private final Map<String, String> values = new TreeMap<String, String>();

  public String getValue(String key) {
    return values.get(key);
  }

  public void setValue(String key, String value) {
    values.put(key, value);
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
