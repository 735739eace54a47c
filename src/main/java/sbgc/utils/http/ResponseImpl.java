package sbgc.utils.http;

import java.util.Base64;
import java.util.Properties;

/**
 * The server's answer, java.util.Properties text: error_code, error_message, the firmware in
 * base64, and any other values by name.
 */
public class ResponseImpl implements IResponse {

	private final Properties values;

	public ResponseImpl(Properties values) {
		this.values = values;
	}

	@Override
	public Integer getErrorCode() {
		String code = values.getProperty("error_code");
		return code != null ? Integer.valueOf(code.trim()) : null;
	}

	@Override
	public String getErrorMessage() {
		return values.getProperty("error_message");
	}

	@Override
	public byte[] getFirmware() {
		String firmware = values.getProperty("firmware");
		return firmware != null ? Base64.getDecoder().decode(firmware.trim()) : null;
	}

	@Override
	public String getValue(String name) {
		return values.getProperty(name);
	}
}
