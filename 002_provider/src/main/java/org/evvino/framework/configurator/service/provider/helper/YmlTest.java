package org.evvino.framework.configurator.service.provider.helper;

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
		InputStream stream = getClass().getResourceAsStream("/test.yml");
		YamlReader reader = new YamlReader(new InputStreamReader(stream), yamlConfig);
		Services services = reader.read(Services.class);
		System.out.println(services);
	}
}
