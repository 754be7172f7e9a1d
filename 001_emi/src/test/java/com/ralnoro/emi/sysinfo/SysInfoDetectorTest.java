/*
 * Checks that SysInfoDetector reports exactly one server for the host platform, with a name,
 * install path and description built from the platform name, and with empty product and
 * measurement configs.
 */
package com.ralnoro.emi.sysinfo;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.hyperic.hq.product.ServerResource;
import org.hyperic.util.config.ConfigResponse;
import org.junit.Test;

public class SysInfoDetectorTest {

	@Test
	public void detectsOneSystemInfoServerForThePlatform() {
		SysInfoDetector detector = new SysInfoDetector();
		List<ServerResource> servers = detector.getServerResources(new ConfigResponse());
		String platform = detector.getPlatformName();

		assertEquals(1, servers.size());
		ServerResource server = servers.get(0);
		assertEquals(platform + " System Info", server.getName());
		assertEquals(platform + "/SystemInfo", server.getInstallPath());
		assertEquals("Additional system information for " + platform, server.getDescription());
		// "{}" is the printed form of an empty ConfigResponse, so neither config may hold any key.
		assertEquals("{}", server.getProductConfig().toString());
		assertEquals("{}", server.getMeasurementConfig().toString());
	}
}
