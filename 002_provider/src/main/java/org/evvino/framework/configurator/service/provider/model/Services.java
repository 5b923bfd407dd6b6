/*
 * Holds a list of Service entries that starts empty; its getter returns that same list.
 */
package org.evvino.framework.configurator.service.provider.model;

import java.util.ArrayList;
import java.util.List;

public class Services {

	public List<Service> services = new ArrayList<>();

	/**
	 * @return the services
	 */
	public List<Service> getServices() {
		return services;
	}
}
