/*
 * Sends one request to the server and returns its parsed answer.
 */
package sbgc.utils.http;

public interface IHttpTransport {
	IResponse send(IRequest request) throws Exception;
}
