/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

public class ServerDetector extends AgentPlugin {
  /** The platform type name, e.g. Linux. */
  public String getPlatformName() {
    return isWin32() ? "Win32" : System.getProperty("os.name");
  }

  protected ServerResource createServerResource(String installPath) {
    ServerResource server = new ServerResource();
    server.setInstallPath(installPath);
    return server;
  }
}
