/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.util;

import java.lang.reflect.Array;

public class ArrayUtil {
  /** The elements of a, then those of b, in an array of a's element type. */
  public static Object[] combine(Object[] a, Object[] b) {
    Object[] result = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
    System.arraycopy(a, 0, result, 0, a.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }
}
