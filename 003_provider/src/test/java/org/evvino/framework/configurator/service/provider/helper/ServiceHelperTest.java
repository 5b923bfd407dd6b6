/*
 * Loads test.properties from the test classpath and parses it with ServiceHelper.parseServices. It
 * then checks the names, ids, pids, factory flags, references and plain properties of test1, test2
 * and test3, plus the id of test10.
 */
package org.evvino.framework.configurator.service.provider.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.evvino.framework.configurator.service.provider.Service;
import org.junit.Test;

public class ServiceHelperTest {
	@Test
	public void test() throws IOException {
		// Expects test.properties on the test classpath to declare four services.
		Properties props = new Properties();
		try (InputStream stream = getClass().getResourceAsStream("/test.properties")) {
			props.load(stream);
		}
		
		Map<String, Service> services = ServiceHelper.parseServices(props);
		// Only service names with at least one matching key get an entry, so the count reflects
		// keys actually present.
		assertEquals(4, services.size());
		// test1 is a prefix of test10, whose keys stay its own.
		assertEquals("ten_id", services.get("test10").getId());
		
		Service service1 = services.get("test1");
		assertEquals("test1", service1.getName());
		assertEquals("one_id", service1.getId());
		assertEquals("one_pid", service1.getPid());
		assertTrue(service1.isFactory());
		assertEquals(1, service1.getReferences().size());
		// References keep the raw target text; resolving a service name to a uid filter happens
		// only in PropertiesConfigurationService.
		assertEquals("test2", service1.getReferences().get("OtherService"));
		// The id, pid, factory and target keys are routed elsewhere, leaving only the two sample
		// keys as properties.
		assertEquals(2, service1.getProperties().size());
		assertEquals("prop1", service1.getProperties().get("sample.prop"));
		assertEquals("prop2", service1.getProperties().get("sample.2.prop"));
		
		Service service2 = services.get("test2");
		assertEquals("test2", service2.getName());
		assertEquals("one_id2", service2.getId());
		assertEquals("one_pid2", service2.getPid());
		assertFalse(service2.isFactory());
		assertEquals(1, service2.getReferences().size());
		// test1 and test2 refer to each other; parsing does not resolve references, so a cycle is
		// accepted here.
		assertEquals("test1", service2.getReferences().get("AnOtherService"));
		assertEquals(2, service2.getProperties().size());
		assertEquals("prop21", service2.getProperties().get("sample.prop"));
		assertEquals("prop22", service2.getProperties().get("sample.2.prop"));
		
		Service service3 = services.get("test3");
		assertEquals("test3", service3.getName());
		// test3 reuses test1's id; the parser does not check ids for uniqueness, so both would
		// match the same service.uid lookup when configured.
		assertEquals("one_id", service3.getId());
		assertEquals("one_pid", service3.getPid());
		assertTrue(service3.isFactory());		
		assertEquals(2, service3.getReferences().size());
		// A service may hold several references, each keyed by the text before its .target suffix.
		assertEquals("test1", service3.getReferences().get("Service1"));
		assertEquals("test2", service3.getReferences().get("Service2"));		
		assertEquals(2, service3.getProperties().size());
		assertEquals("prop1", service3.getProperties().get("sample.prop"));
		assertEquals("prop2", service3.getProperties().get("sample.2.prop"));
		
	}
}
