package sbgc.service.upgrade;

import sbgc.object.BoardInfo;
import sbgc.utils.ILogListener;

public class FirmwareWriterFactory {
	/**
	 * Boards below version 30 are written by avrdude, the others by the STM flash loader.
	 */
	public static IFirmwareWriter getFirmwareWriter(BoardInfo boardInfo, ILogListener logListener, IProgressListener progressListener) {
		if (boardInfo.boardVer < 30)
			return new FirmwareWriterAvrdudeImpl(logListener, progressListener);
		return new FirmwareWriterSTMFlashLoaderImpl(logListener, progressListener);
	}
}
