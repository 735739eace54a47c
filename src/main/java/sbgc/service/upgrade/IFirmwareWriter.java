/*
 * Writes a firmware file to the board on the named serial port.
 */
package sbgc.service.upgrade;

import java.io.File;

public interface IFirmwareWriter {
	void write(String port, File firmware) throws Exception;
}
