/*
 * Holds one service declared in a configuration properties file: an id, a pid, a factory flag,
 * named references and leftover plain properties. handleServiceProperty sorts each key suffix into
 * one of these fields.
 */
package org.evvino.framework.configurator.service.provider;

import java.util.HashMap;
import java.util.Map;

public class Service {
	private static final String ID = "id";
	private static final String PID = "pid";
	private static final String FACTORY = "factory";
	private static final String TARGET = "target";
	
	/**
	 * A null id makes PropertiesConfigurationService skip this service entirely.
	 */
	String id = null;
	String pid = null;
	boolean factory = false;
	Map<String, String> references;
	Map<String, String> properties;
	private String name;
	
	public Service(String name) {
		this.name = name;
		this.properties = new HashMap<>();
		this.references = new HashMap<>();
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}
	
	public boolean isFactory() {
		return factory;
	}

	public void setFactory(boolean factory) {
		this.factory = factory;
	}
	
	public Map<String, String> getProperties() {
		return properties;
	}
	
	public Map<String, String> getReferences() {
		return references;
	}
	
	public String getName() {
		return name;
	}
	
	public void handleServiceProperty(String serviceProperty, String value) {
		switch (serviceProperty) {
		case ID:
			setId(value);
			break;
		case PID:
			setPid(value);
			break;
		case FACTORY:
			// Only "true", in any letter case, sets the flag; any other text leaves it false.
			setFactory(Boolean.parseBoolean(value));
			break;
		default:
			// The cut removes "target" plus the character before it, so OtherService.target
			// becomes the reference name OtherService.
			if (serviceProperty.endsWith(TARGET)) {
				getReferences().put(serviceProperty.substring(0, serviceProperty.length() - TARGET.length() - 1), value);
			} else {
				// Any suffix other than id, pid, factory or one ending in target is kept as a
				// plain property, e.g. sample.2.prop.
				getProperties().put(serviceProperty, value);
			}
			break;
		}
	}
}
