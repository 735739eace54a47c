/*
 * Named string parameters gathered for one server request.
 */
package sbgc.utils.http;

import java.util.Map;

public interface IRequest {
	void addParameter(String name, String value);
	Map<String, String> getParameters();
}
