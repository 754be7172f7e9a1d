/*
 * Auto-detection that reports exactly one server resource per platform, typed as the platform name
 * plus "/SystemInfo" and given empty product and measurement configs.
 */
package com.ralnoro.emi.sysinfo;

import java.util.ArrayList;
import java.util.List;

import org.hyperic.hq.product.AutoServerDetector;
import org.hyperic.hq.product.ServerDetector;
import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;

public class SysInfoDetector extends ServerDetector implements AutoServerDetector {

	@Override
	public List<ServerResource> getServerResources(ConfigResponse config) {
		List<ServerResource> servers = new ArrayList<ServerResource>();

		// On a platform named Linux, this yields the type Linux/SystemInfo and the name "Linux
		// System Info".
		ServerResource server = createServerResource(getPlatformName() + "/SystemInfo");
		server.setName(getPlatformName() + " System Info");
		server.setDescription("Additional system information for " + getPlatformName());
		server.setProductConfig(new ConfigResponse());
		server.setMeasurementConfig(new ConfigResponse());

		servers.add(server);

		return servers;
	}

}
