/*
 * Before passing the configuration to the log-tail base class, makes sure that the tracked log
 * file exists, creating an empty one if it is absent.
 */
package com.ralnoro.emi.pgha;

import java.io.File;

import org.hyperic.hq.product.LogFileTailPlugin;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.config.ConfigResponse;

/**
 * log track plugin for generic pgha log file
 * 
 */
public class PGHALogTrackPlugin extends LogFileTailPlugin {

	public PGHALogTrackPlugin() {
		super();
	}

	@Override
	public void configure(ConfigResponse config) throws PluginException {
		String pglogfile = config.getValue("server.log_track.files");

		// When no file path is configured, the base class is never configured at all.
		if (pglogfile != null) {

			try {
				File f = new File(pglogfile);
				// A failed creation or an exception is only logged at debug level, and
				// configuration still goes ahead.
				if (!f.exists() && !f.createNewFile()) {
					getLog().debug("Could not create " + pglogfile);
				}

			} catch (Exception e) {
				getLog().debug("Missing file ", e);
			}
			super.configure(config);
		}
	}

}
