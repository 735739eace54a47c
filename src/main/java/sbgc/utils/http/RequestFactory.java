/*
 * Supplies a new, empty request, always a RequestImpl.
 */
package sbgc.utils.http;

public class RequestFactory {
	public static IRequest getRequest() {
		return new RequestImpl();
	}
}
