package com.ralnoro.emi.pgha;

import org.hyperic.hq.product.ExecutableMeasurementPlugin;
import org.hyperic.hq.product.Metric;
import org.hyperic.hq.product.MetricNotFoundException;
import org.hyperic.hq.product.MetricUnreachableException;
import org.hyperic.hq.product.MetricValue;
import org.hyperic.hq.product.PluginException;
import org.hyperic.util.StringUtil;

public class PGHAMeasurementPlugin extends ExecutableMeasurementPlugin {

	@Override
	public MetricValue getValue(Metric m) throws PluginException, MetricUnreachableException, MetricNotFoundException {

		getLog().debug("Calculating metric value for [" + m.getAttributeName() + "] with template [" + m + "]");

		StringBuffer sb = new StringBuffer();

		sb.append("exec:");

		String scriptFile = m.getObjectProperty("file");
		String scriptExtension = ".sh";

		// The script name gets ".bat" on Windows and ".sh" elsewhere, unless it already ends with
		// that suffix.
		if (isWin32()) {

			// windows platform, append .bat to get batch script name
			scriptExtension = ".bat";
			if ((scriptFile != null) && (!scriptFile.endsWith(scriptExtension))) {
				scriptFile += scriptExtension;
			}

			String tempargs = m.getObjectProperty("args");

			// Revise the arguments to escape certain patterns
			try {
				// Colons are percent-encoded so they are not read as the separator before the
				// attribute name in the "exec:" template.
				tempargs = StringUtil.replace(tempargs, ":", "%3A"); // replace colon with %3A (the encoded representation of a colon)
				tempargs = StringUtil.replace(tempargs, "\\", "\\\\"); // replace single backslash (e.g. C:\blah) with double backslash (e.g. C:\\blah)
			} catch (Exception e) {
				// keep the arguments as far as they were escaped
			}

			// A null args property turns into the text "null" in the template.
			sb.append("file=" + scriptFile + ",args=" + tempargs + ":");

		} else {

			// non-windows platform, append .sh  to get shell script name
			if ((scriptFile != null) && (!scriptFile.endsWith(scriptExtension))) {
				scriptFile += scriptExtension;
			}

			// On other platforms the args go into the template unescaped.
			sb.append("file=" + scriptFile + ",args=" + m.getObjectProperty("args") + ":");
		}

		getLog().debug("Program [" + scriptFile + "]");
		sb.append(m.getAttributeName());
		// The rebuilt template has the form "exec:file=x.sh,args=y:attr", and the parent plugin
		// runs that script.
		Metric newMetric = Metric.parse(sb.toString());
		getLog().debug("[" + m.getAttributeName() + "] Revised metric template = [" + newMetric + "]");
		MetricValue result = super.getValue(newMetric);
		getLog().info("[" + m.getAttributeName() + "] = [" + result + "]");

		return result;
	}

}
