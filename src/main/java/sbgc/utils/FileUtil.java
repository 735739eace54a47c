/*
 * Writes a byte array to a path, replacing any existing file, and closes the stream even when the
 * write fails.
 */
package sbgc.utils;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

	public static void save(String path, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
