package com.ralnoro.emi.framework.plugin.common;

import com.ralnoro.emi.framework.common.SASEVCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.hyperic.hq.product.MeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;

/**
 * Base for plugins whose metric values come from a properties-style metrics file, with subclasses
 * adding calculated metrics through getCustomValue.
 */
public abstract class SASEVMeasurementPlugin extends MeasurementPlugin {
  /**
   * The name of the metric domain for metrics that get their values from the
   * metrics file
   */
  private static final String DOMAIN_METRICS_FILE = "sasev_metrics";

  /**
   * The maximum time to cache metric values in the metrics file to avoid a
   * hyperic timeout
   */
  private static final long CACHE_TIMEOUT = 59999L;

  /**
   * Time of last collect of the metrics file values
   */
  private Map<String, Long> metricFileLastCollectMap = new HashMap<String, Long>();
  /**
   * Keyed by absolute path, like the other two maps; holds the file's lastModified at the last
   * load so an unchanged file is not parsed again.
   */
  private Map<String, Long> metricFileLastModifiedMap = new HashMap<String, Long>();
  /**
   * Last collect values of the metrics file
   */
  private Map<String, Properties> metricFileLastCollectValues = new HashMap<String, Properties>();

  /**
   * Order: initialization check, enabled check, metrics file, then getCustomValue for anything
   * still NONE.
   */
  public MetricValue getValue(Metric m) throws PluginException {
    MetricValue result = MetricValue.NONE;
    String metricName = m.getAttributeName();
    SASEVCommon sasev = getCommon(m);

    if (getLog().isTraceEnabled()) {
      getLog().trace("getValue() for SASEV Metric:");
      logMetric(m);
    }

    if (!sasev.isInitialized()) {
      // A disabled source with an uninitialized framework returns NONE at once; an enabled one
      // only logs and carries on.
      if (!isEnabled(m)) {
        getLog().debug(
            "Framework is not initialized.  Metric value for [" + metricName
                + "] = " + result);
        return result;
      } else {
        getLog().warn(
            "Invalid state: [" + m + "] is enabled, but Framework is not "
                + "initalized");
      }
    }

    // If disabled, don't try to collect values other than Availability
    if (!"Availability".equals(metricName) && !isEnabled(m)) {
      getLog().debug(
          getTypeNameProperty() + " is not enabled.  Metric value for ["
              + metricName + "] = " + result);
      return result;
    }

    // ******************************************************
    // Collect metrics from the framework or client
    // ******************************************************

    // First, try to get the metric value from the metrics file
    if (DOMAIN_METRICS_FILE.equals(m.getDomainName())) {
      result = getMetricsFileValue(m);

      // -0.01 marks a disabled source whose metrics file still exists, set apart from 0 (down) and
      // 1 (up).
      if ((result == MetricValue.NONE) && "Availability".equals(metricName)
          && !isEnabled(m) && getMetricsFile(m).exists()) {
        // Disabled source that has left a metrics file behind
        result = new MetricValue(-.01);
      }
    }

    // *************************************************************************
    // Collect calculated metrics (implemented by children of this plugin)
    // *************************************************************************

    if ((result == null) || result == MetricValue.NONE) {
      result = getCustomValue(m);
    }

    getLog().info(
        "SASEV Metric [" + m.getAttributeName() + "] = [" + result + "]");

    return result;
  }

  /**
   * Indicates whether the source for the given metric is enabled in Hyperic
   * 
   * @param m
   *          The metric to check if enabled
   * @return true if the metric plug-in should be executed
   */
  protected abstract boolean isEnabled(Metric m);

  /**
   * Subclasses of this plugin will implement getCustomValue to perform their
   * own calculations of metric values. If the metric is unknown or not
   * supported, the method will return MetricValue.NONE.
   * 
   * @param m
   * 
   * @return The metric value for the given metric
   * 
   * @throws PluginException
   */
  protected MetricValue getCustomValue(Metric m) throws PluginException {
    getLog().debug("Metric [" + m + "] is not supported.");
    return MetricValue.NONE;
  }

  /**
   * @return The SASEV common object (either client or framework version) based
   *         on the type of the metric (specified as a platform property)
   */
  protected SASEVCommon getCommon(Metric m) {
    // Any emi.type other than exactly "framework" selects the client, including typos.
    String type = m.getProperties().getProperty("emi.type", "framework");

    if ("framework".equals(type)) {
      return SASEVCommon.get(SASEVCommon.EMIType.FRAMEWORK);
    } else {
      return SASEVCommon.get(SASEVCommon.EMIType.CLIENT);
    }
  }

  /**
   * This method collects the value of the metric from the metrics file for the
   * phase.  The metrics file
   * is located at the directory specified by the platform property
   * "metrics.dir", and the name of the file is constructed based on the metric
   * Prefix and Subtype configured for the metric.
   * 
   * @param m
   *          The metric to collect a value for
   * @return The metric value for the given metric
   * 
   * @throws PluginException
   */
  protected MetricValue getMetricsFileValue(Metric m) throws PluginException {
    MetricValue result = MetricValue.NONE;

    if (getLog().isTraceEnabled()) {
      logMetric(m);
    }

    // This is a framework/client metric
    File msmtFile = getMetricsFile(m);

    result = getMetricsFileValue(msmtFile, m.getAttributeName());

    return result;
  }

  /**
   * Calculates the metric for the named metric, given the metrics file to
   * search for the metric value.
   * 
   * @param msmtFile
   * @param metricName
   * @return
   * @throws PluginException
   */
  protected MetricValue getMetricsFileValue(File msmtFile, String metricName)
      throws PluginException {
    getLog().debug(
        "Collecting SASEV metrics file value for [" + metricName + "] from ["
            + msmtFile + "]");

    MetricValue result = MetricValue.NONE;

    // With no file, only Availability gets a value (0, down); every other metric stays NONE.
    if (msmtFile == null) {
      getLog().debug("No measurement file specified for metric [" + metricName + "]");

      // If there is no metrics file configured, report Availability as down
      if ("Availability".equals(metricName)) {
        result = new MetricValue(0.0);
      }

      return result;
    }

    String msmtPath = msmtFile.getAbsolutePath();

    long now = System.currentTimeMillis();
    long lastCollect = 0;

    // Missing entries default to 0, so the first call for a path always passes the timeout check.
    if (metricFileLastCollectMap.containsKey(msmtPath)) {
      lastCollect = metricFileLastCollectMap.get(msmtPath);
    }

    long lastFileMod = 0;

    if (metricFileLastModifiedMap.containsKey(msmtPath)) {
      lastFileMod = metricFileLastModifiedMap.get(msmtPath);
    }

    Properties msmts = new Properties();

    // Only reload the measurement file once per CACHE_TIMEOUT so that Hyperic
    // has time to run through all metrics before values are cleared
    if ((now - lastCollect) >= CACHE_TIMEOUT) {
      // If the file is missing, msmts stays empty and the metric comes back NONE.
      if (msmtFile.exists()) {
        try {
          long fileMod = msmtFile.lastModified();

          // A file whose mtime has not advanced reuses the cached Properties but still resets the
          // collect time, starting a new cache window.
          if (fileMod > lastFileMod) {
            // The cache is older than the source
            getLog().debug(
                "Cache of [" + msmtFile + "] out-of-date. Collecting new "
                    + "values...");

            msmts = new Properties();
            try (FileInputStream in = new FileInputStream(msmtFile)) {
              msmts.load(in);
            }

            // The three maps are updated together only after a successful load, so a failed read
            // leaves the old cache in place.
            metricFileLastCollectMap.put(msmtPath, now);
            metricFileLastCollectValues.put(msmtPath, msmts);
            metricFileLastModifiedMap.put(msmtPath, fileMod);
          } else {
            getLog().debug(
                "The file [" + msmtFile + "] has not been modified since "
                    + "last collect.");
            msmts = metricFileLastCollectValues.get(msmtPath);
            metricFileLastCollectMap.put(msmtPath, now);
          }
        } catch (IOException ioEx) {
          getLog().warn(
              "Unable to read metrics file [" + msmtFile + "] : " + ioEx);
          getLog().debug("Unable to read metrics file [" + msmtFile + "]", ioEx);
        }
      }
    } else {
      // A cache hit needs an earlier successful load for this path; lastCollect is only set on the
      // load and unchanged-file paths, and both store values.
      msmts = metricFileLastCollectValues.get(msmtPath);
      getLog().debug(
          "Last collect of [" + msmtFile + "] at [" + new Date(lastCollect)
              + "] is still valid (" + msmts.size() + " values)");
    }

    if (getLog().isTraceEnabled()) {
      getLog().trace(
          "There are [" + msmts.size() + "] measurement values for ["
              + msmtFile + "]:");
      for (Object key : msmts.keySet()) {
        getLog().trace("\t" + key + " = " + msmts.getProperty("" + key));
      }
    }

    String val = msmts.getProperty(metricName);

    getLog().trace(
        "The raw value for [" + metricName + "] is [" + val + "]");

    if (val != null) {
      try {
        // A lone "." in the file marks a value as missing and gives NONE.
        if (!".".equals(val)) {
          result = parseValue(metricName, val);
        } else {
          getLog().debug(
              "The value for [" + metricName + "] in [" + msmtFile + "] "
                  + "is missing.");
        }
      } catch (NumberFormatException nfe) {
        getLog().warn(
            "The value for [" + metricName + "] in [" + msmtFile + "] "
                + "is not a number: [" + val + "]");
      }
    } else {
      getLog().warn(
          "The value for [" + metricName + "] in [" + msmtFile + "] "
              + "was not found.");
    }

    getLog().debug(
        "SASEV metrics file [" + metricName + "] = [" + result + "]");

    return result;
  }

  /**
   * Parse a value from the metrics file into a MetricValue object
   * 
   * @param metricName
   * @param stringVal
   * @return
   */
  protected MetricValue parseValue(String metricName, String stringVal) {
    // An unparsable value gives NONE rather than an exception.
    MetricValue result = MetricValue.NONE;

    try {
      // Default behavior is to simply parse the value to a double
      result = new MetricValue(Double.parseDouble(stringVal));
    } catch (NumberFormatException nfEx) {
      getLog().debug(
          "Invalid value for metric [" + metricName + "] : [" + stringVal
              + "]");
    }

    return result;
  }

  /**
   * Return the value of a metric from the metrics file, as a long
   * 
   * @param msmtFile
   * @param metricName
   * @param defaultVal
   *          If the value is not found, this is returned
   * @return
   * @throws PluginException
   */
  protected long getMetricsFileValueAsLong(File msmtFile, String metricName,
      long defaultVal) throws PluginException {
    // The default is returned both when the value is missing and when it cannot be parsed.
    long result = defaultVal;

    MetricValue mv = getMetricsFileValue(msmtFile, metricName);

    if (!mv.isNone()) {
      // Truncates toward zero; millisecond timestamps fit in a double exactly.
      result = (long) mv.getValue();
    }

    return result;
  }

  /**
   * Return a file object for the metrics file associated with the given metric
   * 
   * @param m
   * @return
   */
  protected File getMetricsFile(Metric m) {
    // Example: Prefix unset, Subtype "load" gives <metrics.dir>/sasevdm_load.metrics.
    String metricsDir = m.getProperties().getProperty("metrics.dir",
        "UNKNOWN_METRICS_DIR");
    String prefix = m.getObjectProperty("Prefix");

    if (prefix == null) {
      // Fall back to the default prefix
      prefix = "sasevdm";
    }

    String metricsFile = prefix;
    String subType = m.getObjectProperty("Subtype");

    if (subType != null) {
      metricsFile += "_" + subType;
    }

    metricsFile += ".metrics";

    File msmtFile = new File(metricsDir, metricsFile);

    getLog().debug(
        "SASEV metrics file for [" + m + "] is [" + msmtFile + "]");

    return msmtFile;
  }

  /**
   * Debugging method to dump a metric value
   * 
   * @param metric
   */
  protected void logMetric(Metric metric) {
    if (getLog().isDebugEnabled()) {
      getLog().debug("\tTemplate: " + metric);
      getLog().debug("\tDomainName: " + metric.getDomainName());
      getLog().debug("\tObjectName: " + metric.getObjectName());
      getLog().debug("\tAttributeName: " + metric.getAttributeName());
      getLog().debug("\tObject Properties: ");
      for (Object k : metric.getObjectProperties().keySet()) {
        getLog().debug(
            "\t" + "\t" + k + " = "
                + metric.getObjectProperties().getProperty("" + k));
      }
      getLog().debug("\tConnection Properties: ");
      for (Object k : metric.getProperties().keySet()) {
        getLog().debug(
            "\t" + "\t" + k + " = "
                + metric.getProperties().getProperty("" + k));
      }
    }
  }
}
