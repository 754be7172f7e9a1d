package com.ralnoro.emi.framework.common;

import java.io.File;
import java.io.IOException;

/**
 * The EMI framework or client installation that the plugins work with. Its base directory comes
 * from the system property emi.framework.dir or emi.client.dir.
 */
public class SASEVCommon {
  public enum EMIType {
    FRAMEWORK, CLIENT
  }

  /**
   * There is one shared instance per type, and get never creates another.
   */
  private static final SASEVCommon FRAMEWORK = new SASEVCommon("framework");

  private static final SASEVCommon CLIENT = new SASEVCommon("client");

  /**
   * "framework" or "client"
   */
  private final String mode;

  private SASEVCommon(String mode) {
    this.mode = mode;
  }

  /**
   * @return The one shared object for the given type
   */
  public static SASEVCommon get(EMIType type) {
    // Any value other than FRAMEWORK, null included, gives CLIENT.
    return (type == EMIType.FRAMEWORK) ? FRAMEWORK : CLIENT;
  }

  public String getMode() {
    return mode;
  }

  /**
   * @return The install directory, or null when its system property is not set
   */
  public File getBaseDir() {
    // For example, mode "client" reads emi.client.dir.
    String dir = System.getProperty("emi." + mode + ".dir");
    return (dir == null) ? null : new File(dir);
  }

  /**
   * @return true when the install directory is set and exists
   */
  public boolean isInitialized() {
    File baseDir = getBaseDir();
    // A path that exists but is a plain file counts as not initialized.
    return (baseDir != null) && baseDir.isDirectory();
  }

  /**
   * The canonical form of the named file in dir, or its absolute form when that cannot be
   * resolved
   */
  public static File canonicalFile(File dir, String name) {
    File file = new File(dir, name);
    try {
      return file.getCanonicalFile();
    } catch (IOException ioEx) {
      // Canonical resolution can fail on I/O; then the path is returned absolute but unresolved.
      return file.getAbsoluteFile();
    }
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").startsWith("Windows");
  }
}
