/* Stand-in for the Hyperic HQ agent's plug-in API (not served by any registry): only what the plug-ins call. */
package org.hyperic.hq.product;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

import org.hyperic.util.config.ConfigResponse;

/** Tails the files named by server.log_track.files, from where each ends when configured. */
public class LogFileTailPlugin extends AgentPlugin {
  private final Map<String, Long> tailPositions = new TreeMap<String, Long>();

  @Override
  public void configure(ConfigResponse config) throws PluginException {
    super.configure(config);
    for (String name : config.getValue("server.log_track.files").split(",")) {
      try (RandomAccessFile file = new RandomAccessFile(name.trim(), "r")) {
        tailPositions.put(name.trim(), file.length());
      } catch (IOException e) {
        throw new PluginException("Cannot tail " + name, e);
      }
    }
  }

  /** Each tailed file and the offset its tail starts from. */
  public Map<String, Long> getTailPositions() {
    return tailPositions;
  }
}
