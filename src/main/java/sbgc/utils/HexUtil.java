/*
 * Converts between byte arrays and strings of two hex digits a byte; toHex always writes upper
 * case.
 */
package sbgc.utils;

public class HexUtil {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHex(byte[] data) {
		StringBuilder buffer = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// Shifting right sign-extends a negative byte, so both nibbles are masked with 0x0F:
			// byte -1 gives DIGITS[15] twice, "FF". An empty array gives an empty string.
			buffer.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
		}
		return buffer.toString();
	}

	/**
	 * Two hex digits a byte, either case; an odd length or another character throws.
	 */
	public static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd hex length: " + hex.length());
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex string: " + hex);
			// Each pair becomes one byte, high digit first: "0aFF" yields 0x0A and then 0xFF,
			// which is stored as -1.
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
}
