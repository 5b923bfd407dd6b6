package org.evvino.framework.configurator.service.provider.model;

import java.util.HashMap;
import java.util.Map;

public class Service {

	private static final String ID = "id";
	private static final String PID = "pid";
	private static final String FACTORY = "factory";
	private static final String TARGET = "target";

	public String id = null;
	public String pid = null;
	public boolean factory = false;
	public Map<String, String> references;
	public Map<String, Object> properties = new HashMap<>();
	public String name;

	public Service() {
		references = new HashMap<>();
	}

	public Service(String name) {
		this();
		this.name = name;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the pid
	 */
	public String getPid() {
		return pid;
	}

	/**
	 * @param pid
	 *            the pid to set
	 */
	public void setPid(String pid) {
		this.pid = pid;
	}

	/**
	 * @return the factory
	 */
	public boolean isFactory() {
		return factory;
	}

	/**
	 * @param factory
	 *            the factory to set
	 */
	public void setFactory(boolean factory) {
		this.factory = factory;
	}

	/**
	 * @return the properties
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * @return the references
	 */
	public Map<String, String> getReferences() {
		return references;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sorts one flat key/value pair: id, pid and factory set fields, keys ending in "target"
	 * become references, and every other key is a plain property.
	 */
	public void handleServiceProperty(String serviceProperty, String value) {
		switch (serviceProperty) {
		case ID:
			setId(value);
			break;
		case PID:
			setPid(value);
			break;
		case FACTORY:
			// parseBoolean yields true only for "true" in any case; every other value, including
			// null, yields false.
			setFactory(Boolean.parseBoolean(value));
			break;
		default:
			if (serviceProperty.endsWith(TARGET)) {
				// Removes "target" and the one separator character before it, e.g. "db.target"
				// (length 9) keeps 9 - 6 - 1 = 2 characters, giving "db".
				getReferences().put(serviceProperty.substring(0, serviceProperty.length() - TARGET.length() - 1),
						value);
			} else {
				getProperties().put(serviceProperty, value);
			}
		}
	}
}
