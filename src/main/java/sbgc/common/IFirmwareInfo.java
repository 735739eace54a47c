/*
 * Read-only view of one firmware release: its version numbers, description and registration date.
 */
package sbgc.common;

import java.util.Date;

public interface IFirmwareInfo {
	int getVersion();
	int getVersionId();
	String getDescription();
	Date getRegDate();
}
