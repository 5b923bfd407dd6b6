package org.evvino.framework.configurator.service.api;

import org.osgi.framework.Bundle;

/**
 * 
 * The methods for a call back to the configurator;
 * 
 */
public interface IConfiguratorServiceHandler {

	/**
	 * The name of the header giving the configuration extension. The value is its URI.
	 */
	public static final String CONFIGURATION_URI = "Configuration-URI";

	/**
	 * 
	 * This method should be called when a configuration service manage a bundle which will be unregister.
	 * @param bundle The bundle which will be unregister.
	 */
	void handleUnregister(Bundle bundle);
	
	/**
	 * 
	 * This method should be called when a configuration service found a bundle which wants to be treated.
	 * @param bundle The bundle who wants to be treated.
	 *
	 */
	void handleBundleConfigurationExtension(Bundle bundle, String configUri);
}
