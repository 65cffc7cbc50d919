/*
 * Returns the default configuration from ConfigFactory.load, which ConfigFactory caches until its
 * caches are invalidated.
 */
package net.ixralia.configfile.core;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The core configuration: reference.conf, overridden by -Dconfig.file and system properties.
 */
public class CoreConfig {

	public static Config get() {
		return ConfigFactory.load();
	}
}
