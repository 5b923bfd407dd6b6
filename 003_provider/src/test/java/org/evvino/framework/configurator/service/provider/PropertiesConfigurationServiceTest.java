/*
 * Tests PropertiesConfigurationService through a ConfigurationAdmin mock reached from the bundle's
 * context, which setUp stubs the same way for every test. handle maps a file name to a
 * test-classpath resource and passes its single parsed header clause, which has no content-type
 * directive. One test runs the same file twice and expects each configuration to be created once
 * and then found again by its service.uid. The other expects an unparsable target filter to be
 * reported on System.err and its configuration to be left without an update.
 */
package org.evvino.framework.configurator.service.provider;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import org.eclipse.osgi.util.ManifestElement;
import org.evvino.framework.configurator.service.api.IConfiguratorServiceHandler;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class PropertiesConfigurationServiceTest {
	/**
	 * JUnit 4 builds a new test instance for each test, so these mocks start fresh every time.
	 */
	private final Bundle bundle = mock(Bundle.class);
	private final ConfigurationAdmin configurationAdmin = mock(ConfigurationAdmin.class);

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() {
		BundleContext bundleContext = mock(BundleContext.class);
		ServiceReference<ConfigurationAdmin> reference = mock(ServiceReference.class);
		when(bundle.getBundleContext()).thenReturn(bundleContext);
		when(bundleContext.getServiceReference(ConfigurationAdmin.class)).thenReturn(reference);
		when(bundleContext.getService(reference)).thenReturn(configurationAdmin);
	}

	private void handle(String uri) throws Exception {
		when(bundle.getEntry(uri)).thenReturn(getClass().getResource("/" + uri));
		ManifestElement manifestElement = ManifestElement.parseHeader(IConfiguratorServiceHandler.CONFIGURATION_URI, uri)[0];
		new PropertiesConfigurationService().handleConfiguration(bundle, manifestElement);
	}

	/**
	 * Pairs consecutive arguments, so dictionary("a", "1", "b", "2") gives {a=1, b=2}; an odd
	 * count makes the last key read past the array and throw.
	 */
	private static Hashtable<String, Object> dictionary(String... keysAndValues) {
		Hashtable<String, Object> dictionary = new Hashtable<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			dictionary.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return dictionary;
	}

	@Test
	public void configuresEachServiceAndReusesItsConfiguration() throws Exception {
		Configuration database = mock(Configuration.class);
		Configuration application = mock(Configuration.class);
		when(configurationAdmin.getConfiguration("org.example.database")).thenReturn(database);
		when(configurationAdmin.createFactoryConfiguration("org.example.application")).thenReturn(application);
		// Nothing is listed the first time; the second time each service.uid finds its own.
		when(configurationAdmin.listConfigurations("(service.uid=db1)")).thenReturn(null, new Configuration[] { database });
		when(configurationAdmin.listConfigurations("(service.uid=app1)")).thenReturn(null, new Configuration[] { application });

		handle("services.properties");
		handle("services.properties");

		// A single creation of each proves the second run reused the configurations that
		// listConfigurations returned.
		verify(configurationAdmin, times(1)).getConfiguration("org.example.database");
		verify(configurationAdmin, times(1)).createFactoryConfiguration("org.example.application");
		// Both runs update, so each configuration receives the same dictionary twice.
		verify(database, times(2)).update(dictionary("url", "jdbc:example:db", "service.uid", "db1"));
		verify(application, times(2)).update(dictionary("greeting", "hello", "service.uid", "app1",
				"dataSource.target", "(service.uid=db1)"));
	}

	@Test
	public void reportsAnInvalidTargetAndLeavesItsConfiguration() throws Exception {
		Configuration broken = mock(Configuration.class);
		when(configurationAdmin.getConfiguration("org.example.broken")).thenReturn(broken);
		// Kept so the finally block restores the real stream even if handling throws.
		PrintStream err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Auto-flush pushes each printed line into the buffer checked below.
		System.setErr(new PrintStream(output, true));
		try {
			handle("invalid.properties");
		} finally {
			System.setErr(err);
		}

		assertTrue(output.toString().contains("Could not parse target filter"));
		verify(broken, never()).update(any());
	}
}
