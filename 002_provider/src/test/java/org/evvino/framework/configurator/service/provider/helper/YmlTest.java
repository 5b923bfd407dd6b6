/*
 * Parses the classpath resource test.yml with YamlBeans into a Services object, then checks the
 * list size and every field of the first two Service entries. The third entry only counts toward
 * the expected size.
 */
package org.evvino.framework.configurator.service.provider.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esotericsoftware.yamlbeans.YamlConfig;
import com.esotericsoftware.yamlbeans.YamlReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.evvino.framework.configurator.service.provider.model.Service;
import org.evvino.framework.configurator.service.provider.model.Services;
import org.junit.Test;

public class YmlTest {

	@Test
	public void test() throws IOException {
		YamlConfig yamlConfig = new YamlConfig();
		// Uses the same element-type mapping as handleConfiguration, so test.yml is parsed the
		// same way.
		yamlConfig.setPropertyElementType(Services.class, "services", Service.class);
		Services services;
		// Try-with-resources closes the stream once reading ends; if test.yml is missing,
		// getResourceAsStream returns null and the InputStreamReader constructor throws.
		try (InputStream stream = getClass().getResourceAsStream("/test.yml")) {
			YamlReader reader = new YamlReader(new InputStreamReader(stream), yamlConfig);
			services = reader.read(Services.class);
		}
		// The resource must hold exactly three services.
		assertEquals(3, services.getServices().size());

		Service database = services.getServices().get(0);
		assertEquals("database", database.getName());
		assertEquals("db1", database.getId());
		assertEquals("org.example.database", database.getPid());
		assertFalse(database.isFactory());
		// A service without references must parse to an empty map rather than null, since isEmpty
		// on null would throw.
		assertTrue(database.getReferences().isEmpty());
		assertEquals(1, database.getProperties().size());
		assertEquals("jdbc:example:db", database.getProperties().get("url"));

		Service application = services.getServices().get(1);
		assertEquals("application", application.getName());
		assertEquals("app1", application.getId());
		assertEquals("org.example.application", application.getPid());
		assertTrue(application.isFactory());
		assertEquals(1, application.getReferences().size());
		// The reference key dataSource points at the name of the first service, database.
		assertEquals("database", application.getReferences().get("dataSource"));
		assertEquals(1, application.getProperties().size());
		assertEquals("hello", application.getProperties().get("greeting"));
	}
}
