package org.evvino.framework.configurator.service.provider.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.evvino.framework.configurator.service.provider.Service;

public class ServiceHelper {
	/**
	 * Service names come from the comma-separated "services" value with spaces removed. A key is
	 * cut after the name and its dot, so test1.pid becomes pid.
	 */
	public static Map<String, Service> parseServices(Properties props) {		
		String servicesProperty = props.getProperty("services", "");
		String[] services = servicesProperty.replaceAll(" ", "").split(",");
		Map<String, Service> result = new HashMap<>();
		
		props.forEach((key, value) -> {
			String theKey = key.toString();
			
			for (String serviceName : services) {
				if (theKey.startsWith(serviceName + ".")) {
					String serviceProperty = theKey.substring(serviceName.length() + 1, theKey.length());
					Service service = null;
					
					if ((service = result.get(serviceName)) == null) {
						service = new Service(serviceName);
						result.put(serviceName, service);
					}
					
					service.handleServiceProperty(serviceProperty, value.toString());
					// Each key is applied to the first listed name it starts with. Keys matching
					// no name are ignored.
					break;
				}
			}
		});
		
		return result;
	}
}
