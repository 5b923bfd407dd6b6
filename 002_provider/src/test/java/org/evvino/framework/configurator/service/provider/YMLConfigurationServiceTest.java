/*
 * Runs YMLConfigurationService.handleConfiguration against a mocked bundle, bundle context and
 * ConfigurationAdmin, then checks what it wrote. The database service must go to a plain
 * configuration from getConfiguration, and the application to a factory configuration. Each must
 * be updated with its properties plus service.uid, and the application's reference to db1 must be
 * given as a dataSource.target filter. The ConfigurationAdmin service must also be released
 * afterwards.
 */
package org.evvino.framework.configurator.service.provider;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Hashtable;

import org.eclipse.osgi.util.ManifestElement;
import org.evvino.framework.configurator.service.api.IConfiguratorServiceHandler;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class YMLConfigurationServiceTest {

	@Test
	@SuppressWarnings("unchecked")
	public void configuresEachService() throws Exception {
		Bundle bundle = mock(Bundle.class);
		BundleContext bundleContext = mock(BundleContext.class);
		ServiceReference<ConfigurationAdmin> reference = mock(ServiceReference.class);
		ConfigurationAdmin configurationAdmin = mock(ConfigurationAdmin.class);
		Configuration database = mock(Configuration.class);
		Configuration application = mock(Configuration.class);
		// The entry resolves to /test.yml on the test classpath, so that file supplies the input.
		when(bundle.getEntry("test.yml")).thenReturn(getClass().getResource("/test.yml"));
		when(bundle.getBundleContext()).thenReturn(bundleContext);
		when(bundleContext.getServiceReference(ConfigurationAdmin.class)).thenReturn(reference);
		when(bundleContext.getService(reference)).thenReturn(configurationAdmin);
		when(configurationAdmin.getConfiguration("org.example.database")).thenReturn(database);
		// Only the two-argument call with a null location is stubbed; any other variant gets null
		// from the mock.
		when(configurationAdmin.createFactoryConfiguration("org.example.application", null)).thenReturn(application);

		// parseHeader yields one clause here, with value test.yml and content-type set to yml.
		new YMLConfigurationService().handleConfiguration(bundle,
				ManifestElement.parseHeader(IConfiguratorServiceHandler.CONFIGURATION_URI, "test.yml;content-type:=yml")[0]);

		Hashtable<String, Object> expected = new Hashtable<>();
		expected.put("url", "jdbc:example:db");
		expected.put("service.uid", "db1");
		// Hashtable equality compares all entries, so update must receive exactly these keys and
		// values.
		verify(database).update(expected);
		expected = new Hashtable<>();
		expected.put("greeting", "hello");
		expected.put("service.uid", "app1");
		expected.put("dataSource.target", "(service.uid=db1)");
		verify(application).update(expected);
		verify(bundleContext).ungetService(reference);
	}
}
