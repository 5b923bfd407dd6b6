package org.evvino.framework.configurator.service.api;

import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;

/**
 * Interface for the service interested in configuration
 *
 */
public interface IConfigurationService {
	/**
	 * 
	 * @param bundle The bundle to configure
	 * @param configurationElt The configuration
	 */
	public void handleConfiguration(Bundle bundle, ManifestElement configurationElt);
}
