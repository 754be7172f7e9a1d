/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import org.hyperic.util.config.ConfigResponse;

/** A detected server, as the agent reports it. */
public class ServerResource {
  private String name;
  private String installPath;
  private String description;
  private ConfigResponse productConfig;
  private ConfigResponse measurementConfig;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getInstallPath() {
    return installPath;
  }

  public void setInstallPath(String installPath) {
    this.installPath = installPath;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public ConfigResponse getProductConfig() {
    return productConfig;
  }

  public void setProductConfig(ConfigResponse productConfig) {
    this.productConfig = productConfig;
  }

  public ConfigResponse getMeasurementConfig() {
    return measurementConfig;
  }

  public void setMeasurementConfig(ConfigResponse measurementConfig) {
    this.measurementConfig = measurementConfig;
  }
}
