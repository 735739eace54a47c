/*
 * The server's answer: error code and message, firmware bytes and other named values.
 */
package sbgc.utils.http;

public interface IResponse {
	Integer getErrorCode();
	String getErrorMessage();
	byte[] getFirmware();
	String getValue(String name);
}
