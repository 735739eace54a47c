/*
 * Supplies the HTTP transport, always a new HttpTransportImpl.
 */
package sbgc.utils.http;

public class HttpTransportFactory {
	public static IHttpTransport getTransport() {
		return new HttpTransportImpl();
	}
}
