/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.util;

public class StringUtil {
  public static String replace(String source, String find, String replace) {
    return source.replace(find, replace);
  }
}
