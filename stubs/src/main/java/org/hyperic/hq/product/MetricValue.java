/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

public class MetricValue {
  public static final MetricValue NONE = new MetricValue(Double.NaN);

  private final double value;

  public MetricValue(double value) {
    this.value = value;
  }

  public double getValue() {
    return value;
  }

  public boolean isNone() {
    return this == NONE;
  }

  @Override
  public String toString() {
    return isNone() ? "NONE" : String.valueOf(value);
  }
}
