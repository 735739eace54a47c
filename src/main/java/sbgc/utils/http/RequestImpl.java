/*
 * Stores parameters in a LinkedHashMap, so they keep insertion order; repeating a name replaces
 * its value in place, and getParameters returns that same map.
 */
package sbgc.utils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestImpl implements IRequest {

	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	@Override
	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}
}
