/*
 * Keeps one Properties object shared by every caller, created lazily by load from
 * settings.properties in the working directory. The get, set and is methods all go through it, and
 * nothing reaches the file until save writes the whole set back.
 */
package sbgc.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The program's settings, kept in settings.properties in the folder the program runs in. Read at
 * first use; set changes them in memory and save writes them back.
 */
public class Settings {

	static final Logger logger = Logger.getLogger(Settings.class.getName());

	public static final String FILE_NAME = "settings.properties";

	private static Properties props = null;

	public static String getWorkingDirectory() {
		return System.getProperty("user.dir");
	}

	/**
	 * Synchronized so that the first calls create a single Properties; a missing file leaves it
	 * empty, and a read error is only logged.
	 */
	private static synchronized Properties load() {
		if (props == null) {
			props = new Properties();
			File file = new File(getWorkingDirectory(), FILE_NAME);
			if (file.exists()) {
				try (FileInputStream in = new FileInputStream(file)) {
					props.load(in);
				} catch (Exception e) {
					logger.error("Error reading settings: " + e.toString());
				}
			}
		}
		return props;
	}

	public static String get(String name) {
		return load().getProperty(name);
	}

	public static void set(String name, String value) {
		load().setProperty(name, value);
	}

	/**
	 * Only "1" or "true" in any case count as true: "TRUE" is true, while "yes" or a missing
	 * setting are false.
	 */
	public static boolean is(String name) {
		String value = get(name);
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	public static synchronized void save() {
		try (FileOutputStream out = new FileOutputStream(new File(getWorkingDirectory(), FILE_NAME))) {
			load().store(out, null);
		} catch (Exception e) {
			logger.error("Error saving settings: " + e.toString());
		}
	}
}
