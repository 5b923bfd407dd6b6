/*
 * Reads a properties file named by a bundle manifest element, parses it into Service objects with
 * ServiceHelper.parseServices, and writes one Configuration Admin configuration per service.
 * handleConfiguration borrows the ConfigurationAdmin service through the configured bundle's own
 * context, then releases it in finally. configureServices fetches or creates each service's
 * Configuration through getConfiguration. It fills that configuration with the service's plain
 * properties, a service.uid and one .target filter per reference. A separate component reference
 * sets and clears a static ConfigurationAdmin field.
 */
package org.evvino.framework.configurator.service.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.eclipse.osgi.util.ManifestElement;
import org.evvino.framework.configurator.service.api.IConfigurationService;
import org.evvino.framework.configurator.service.provider.helper.ServiceHelper;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

@Component(enabled = true, immediate = true, property = "content.type=property")
public class PropertiesConfigurationService implements IConfigurationService {
	private static ConfigurationAdmin configurationAdmin;
	
	@Override
	public void handleConfiguration(Bundle bundle, ManifestElement manifestElement) {
		String uri = manifestElement.getValue();
		URL entry = bundle.getEntry(uri);
		BundleContext bundleContext = bundle.getBundleContext();
		ServiceReference<ConfigurationAdmin> serviceReference = bundleContext.getServiceReference(ConfigurationAdmin.class);
		// The service comes from the configured bundle's context, not the static field, and each
		// getService here is paired with the ungetService in finally.
		ConfigurationAdmin configurationAdmin = bundleContext.getService(serviceReference);
		
		try (InputStream in = entry.openStream()) {
			Properties props = new Properties();
			props.load(in);
			
			Map<String, Service> services = ServiceHelper.parseServices(props);
			// An IOException from configuration.update also lands in the catch below, so one
			// failing update stops the loop while earlier services stay updated.
			configureServices(services, configurationAdmin);
		} catch (IOException e) {
			System.err.println("[PropertiesConfigurationService] Could not load properties for Bundle Entry " + uri + " cause: " + e.getMessage());
		} catch (InvalidSyntaxException e) {
			// Raised when a reference target is neither a declared service name nor a valid filter
			// string; services handled before it keep their new configurations.
			System.err.println("[PropertiesConfigurationService] Could not parse target filter for target for uri " + uri + " cause: " + e.getMessage());
		} finally {
			bundleContext.ungetService(serviceReference);
		}
	}
	
	private void configureServices(Map<String, Service> services, ConfigurationAdmin configurationAdmin) throws InvalidSyntaxException, IOException {
		for (Map.Entry<String, Service> entry : services.entrySet()) {
			Service service = entry.getValue();
			Configuration configuration = getConfiguration(service, true, configurationAdmin);
			// A service without an id gets no configuration and is passed over.
			if (configuration == null) {
				continue;
			}
			// Copies the parsed properties into a fresh dictionary, so adding service.uid and
			// targets leaves the Service's own map unchanged.
			Dictionary<String, Object> properties = new Hashtable<>(service.getProperties());
			// service.uid is what getConfiguration searches on and what target filters to this
			// service match.
			properties.put("service.uid", service.getId());
			for (Map.Entry<String, String> targetEntry : service.getReferences().entrySet()) {
				String target = targetEntry.getValue();
				String reference = targetEntry.getKey();
				
				// Example: test1.OtherService.target=test2 and test2.id=one_id2 give
				// OtherService.target=(service.uid=one_id2).
				if (services.containsKey(target)) {
					Service targetService = services.get(target);
					properties.put(reference + ".target", "(service.uid=" + targetService.getId() + ")");
				} else {
					// Just validate the String-target as correct target declaration
					FrameworkUtil.createFilter(target);
					properties.put(reference + ".target", target);
				}
			}
			
			// The whole dictionary is handed to Configuration Admin, replacing whatever the
			// configuration held before.
			configuration.update(properties);
		}
	}
	
	/**
	 * Searching by service.uid first means handling the same file again reuses an existing
	 * configuration instead of creating another one.
	 */
	private Configuration getConfiguration(Service service, boolean create, ConfigurationAdmin configurationAdmin) {
		if (service.getId() == null) {
			return null;
		} else {
			try {
				Configuration[] configurations = configurationAdmin.listConfigurations("(service.uid=" + service.getId() + ")");
				Configuration configuration = null;
				
				if (configurations != null && configurations.length > 0) {
					// If several configurations carry the same uid, only the first returned is
					// used.
					configuration = configurations[0];
				} else if (create) {
					if (service.isFactory()) {
						// A factory configuration gets a new generated PID; the uid written later
						// lets the next run find it through listConfigurations.
						configuration = configurationAdmin.createFactoryConfiguration(service.getPid());
					} else {
						configuration = configurationAdmin.getConfiguration(service.getPid());
					}
				}
				
				return configuration;
			} catch (IOException e) {
				// Checked errors become IllegalStateException, which handleConfiguration does not
				// catch.
				throw new IllegalStateException("Error getting configuration with PID: " + service.getId(), e);
			} catch (InvalidSyntaxException e) {
				throw new IllegalStateException("Error evaluating filter: (service.uid=" + service.getId() + ")", e);
			}
		}
	}
	
	/**
	 * With several ConfigurationAdmin services bound, each bind overwrites the one static field,
	 * so the last bound wins.
	 */
	@Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE)
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		PropertiesConfigurationService.configurationAdmin = configurationAdmin;
	}
	
	/**
	 * Clears the field no matter which ConfigurationAdmin instance is being unbound.
	 */
	public void unsetConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		PropertiesConfigurationService.configurationAdmin = null;
	}
	
	public ConfigurationAdmin getConfigurationAdmin() {
		return configurationAdmin;
	}
}
