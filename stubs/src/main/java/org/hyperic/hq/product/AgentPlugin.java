/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperic.util.config.ConfigResponse;

/** What all plug-ins share: the config and the server type that the agent sets. */
public class AgentPlugin {
  private ConfigResponse config = new ConfigResponse();
  private String typeName;
  private Properties typeProperties = new Properties();

  public void configure(ConfigResponse config) throws PluginException {
    this.config = config;
  }

  public ConfigResponse getConfig() {
    return config;
  }

  /** Called by the agent with the server type's name and properties. */
  public void setType(String typeName, Properties typeProperties) {
    this.typeName = typeName;
    this.typeProperties = typeProperties;
  }

  public String getTypeNameProperty() {
    return typeName;
  }

  public String getTypeProperty(String name) {
    return typeProperties.getProperty(name);
  }

  public Log getLog() {
    return LogFactory.getLog(getClass());
  }

  public static boolean isWin32() {
    return System.getProperty("os.name").startsWith("Windows");
  }
}
