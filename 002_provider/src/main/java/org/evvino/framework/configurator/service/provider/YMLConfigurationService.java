/*
 * Reads a YAML resource named by a bundle manifest header into a list of service entries and
 * writes each entry to Configuration Admin. handleConfiguration opens the bundle entry, has
 * YamlReader build Service objects, and passes them to configureServices. For each entry,
 * configureServices finds or creates a configuration through getConfiguration, stamps the entry's
 * id as service.uid, and turns its references into ".target" filters. handleConfiguration looks up
 * its own ConfigurationAdmin from the bundle context rather than reading the static field that the
 * component reference methods maintain.
 */
package org.evvino.framework.configurator.service.provider;

import com.esotericsoftware.yamlbeans.YamlConfig;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.osgi.util.ManifestElement;
import org.evvino.framework.configurator.service.api.IConfigurationService;
import org.evvino.framework.configurator.service.provider.model.Service;
import org.evvino.framework.configurator.service.provider.model.Services;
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

@Component(immediate = true, enabled = true, property = "content.type=yml")
public class YMLConfigurationService implements IConfigurationService {

	/**
	 * Shared by all instances. Each bound admin overwrites it, and unsetConfigurationAdmin clears
	 * it whichever admin goes away.
	 */
	private static ConfigurationAdmin configurationAdmin;

	@Override
	public void handleConfiguration(final Bundle bundle, final ManifestElement manifestElement) {
		final String uri = manifestElement.getValue();
		final URL entry = bundle.getEntry(uri);
		final BundleContext bundleContext = bundle.getBundleContext();
		final ServiceReference<ConfigurationAdmin> serviceReference = bundleContext
				.getServiceReference(ConfigurationAdmin.class);
		// This local shadows the static field. It is released in the finally block.
		final ConfigurationAdmin configurationAdmin = bundleContext.getService(serviceReference);
		try (InputStream in = entry.openStream()) {
			YamlConfig yamlConfig = new YamlConfig();
			// Without this element type, yamlbeans would not know to build each item of the
			// "services" list as a Service.
			yamlConfig.setPropertyElementType(Services.class, "services", Service.class);
			YamlReader reader = new YamlReader(new InputStreamReader(in), yamlConfig);
			Services services = reader.read(Services.class);
			// A reference target that is neither a known name nor a valid filter stops the loop
			// here, and any services already updated keep their new configuration.
			configureServices(services, configurationAdmin);
		} catch (final IOException e) {
			System.err.println(
					"[PropertiesConfigurationService] Could not load properties for Bundle Entry " + uri + " cause: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ e.getMessage());

		} catch (InvalidSyntaxException e) {
			System.err.println(
					"[PropertiesConfigurationService] Could not parse target filter for target for uri " + uri + " cause: " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							+ e.getMessage());

		} finally {
			// Balances getService and runs even when reading or configuring fails.
			bundleContext.ungetService(serviceReference);
		}
	}

	private void configureServices(Services servicesList, ConfigurationAdmin configurationAdmin)
			throws InvalidSyntaxException, IOException {
		// Entries are keyed by name, so a later entry with a duplicate name replaces the earlier
		// one. HashMap iteration leaves the order of updates unspecified.
		final Map<String, Service> services = new HashMap<>();
		for (Service service : servicesList.getServices()) {
			services.put(service.getName(), service);
		}

		for (Map.Entry<String, Service> entry : services.entrySet()) {
			final Service service = entry.getValue();
			final Configuration configuration = getConfiguration(service, true, configurationAdmin);
			// A service without an id gets no configuration and is passed over.
			if (configuration == null) {
				continue;
			}
			final Dictionary<String, Object> properties = new Hashtable<>(service.getProperties());
			// getConfiguration searches for this property, so a later run finds the same
			// configuration, and references from other entries can target it.
			properties.put("service.uid", service.getId()); //$NON-NLS-1$
			for (Map.Entry<String, String> targetEntry : service.getReferences().entrySet()) {
				final String target = targetEntry.getValue();
				final String reference = targetEntry.getKey();
				// For example, reference "db" with value "store", where the entry named "store"
				// has id "s1", yields "db.target" = "(service.uid=s1)".
				if (services.containsKey(target)) {
					final Service targetService = services.get(target);
					properties.put(reference + ".target", "(service.uid=" + targetService.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else {
					// try to parse the target to see if it's a valid targetFilter
					FrameworkUtil.createFilter(target);
					// seems to be valid: So simply use it to configure the target properties
					properties.put(reference + ".target", target); //$NON-NLS-1$
				}
			}
			configuration.update(properties);
		}
	}

	/**
	 * configureServices always passes create as true. A missing id returns null, and the caller
	 * skips that entry.
	 */
	private Configuration getConfiguration(Service service, boolean create, ConfigurationAdmin configurationAdmin) {
		if (service.getId() == null) {
			return null;
		}

		try {
			final Configuration[] configurations = configurationAdmin
					.listConfigurations("(service.uid=" + service.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
			Configuration configuration = null;
			// If several configurations carry the same uid, only the first returned is used.
			if (configurations != null && configurations.length > 0) {
				configuration = configurations[0];
			} else if (create) {
				if (service.isFactory()) {
					// The location argument is null. A new factory configuration is made only when
					// no match exists, and the uid stamped later lets a rerun reuse it.
					configuration = configurationAdmin.createFactoryConfiguration(service.getPid(), null);
				} else {
					configuration = configurationAdmin.getConfiguration(service.getPid());
				}
			}

			return configuration;
		} catch (IOException e) {
			// These IllegalStateExceptions are unchecked, so handleConfiguration's catch blocks do
			// not handle them, though its finally block still runs.
			throw new IllegalStateException("Error getting configuration with PID: " + service.getId(), e); //$NON-NLS-1$
		} catch (InvalidSyntaxException e) {
			throw new IllegalStateException("Error evaluating filter: (service.uid=" + service.getId() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

	}

	/**
	 * With AT_LEAST_ONE cardinality, the component activates only once an admin is bound.
	 */
	@Reference(cardinality = ReferenceCardinality.AT_LEAST_ONE)
	public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		YMLConfigurationService.configurationAdmin = configurationAdmin;
	}

	public void unsetConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
		YMLConfigurationService.configurationAdmin = null;
	}

	/**
	 * @return the configurationAdmin
	 */
	public ConfigurationAdmin getConfigurationAdmin() {
		return configurationAdmin;
	}
}
