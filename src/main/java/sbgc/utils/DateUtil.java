/*
 * Formats a date with a pattern, building a new SimpleDateFormat on each call.
 */
package sbgc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
