/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import java.util.Properties;

/**
 * A metric template "domain:key=value,key=value:Attribute" and the configuration properties of its
 * resource, which the agent fills.
 */
public class Metric {
  private final String template;
  private final String domainName;
  private final String objectName;
  private final String attributeName;
  private final Properties objectProperties = new Properties();
  private final Properties properties = new Properties();

  private Metric(String template) {
    this.template = template;
    int domainEnd = template.indexOf(':');
    int attributeStart = template.lastIndexOf(':');
    domainName = template.substring(0, domainEnd);
    objectName = template.substring(domainEnd + 1, Math.max(domainEnd + 1, attributeStart));
    attributeName = template.substring(attributeStart + 1);
    for (String pair : objectName.split(",")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        // %3A stands for a colon, which would otherwise end the object name
        objectProperties.setProperty(pair.substring(0, eq), pair.substring(eq + 1).replace("%3A", ":"));
      }
    }
  }

  public static Metric parse(String template) {
    return new Metric(template);
  }

  public String getDomainName() {
    return domainName;
  }

  public String getObjectName() {
    return objectName;
  }

  public String getObjectProperty(String key) {
    return objectProperties.getProperty(key);
  }

  public Properties getObjectProperties() {
    return objectProperties;
  }

  public String getAttributeName() {
    return attributeName;
  }

  public Properties getProperties() {
    return properties;
  }

  @Override
  public String toString() {
    return template;
  }
}
