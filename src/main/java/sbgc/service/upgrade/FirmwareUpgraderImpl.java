/*
 * Runs one firmware upgrade on a background thread and provides the server calls around it.
 * start() launches run(), which either downloads firmware (progress 0..50) or uses the supplied
 * hex file. It then writes the firmware through a writer from FirmwareWriterFactory (progress
 * 50..100) and confirms a downloaded version to the server. On success or failure it ends with
 * onFirmwareUpgradeEnd, carrying either null or the exception. A downloaded temporary file is
 * deleted afterwards, while a supplied one is kept; the static checkResponse is also used by
 * FirmwareDownloaderImpl.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import sbgc.common.FirmwareInfoImpl;
import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;
import sbgc.utils.http.HttpTransportFactory;
import sbgc.utils.http.IHttpTransport;
import sbgc.utils.http.IRequest;
import sbgc.utils.http.IResponse;
import sbgc.utils.http.RequestFactory;

public class FirmwareUpgraderImpl implements IFirmwareUpgrader, Runnable {
	
	private static final Log logger = new Log(Logger.getLogger(FirmwareUpgraderImpl.class.getName()));
	
	private int version = 0;
	private int versionId = 0;
	
	private Thread thread = null;
	private IFirmwareUpgradeListener listener = null;
	private ILogListener logListener = null;
	private IStatusListener statusListener = null;
	private String port = null;
	/**
	 * When non-null, this local file is flashed instead of a download, and the server is not told
	 * of the new version.
	 */
	private File firmwareHexFile = null;
	private BoardInfo boardInfo = null;
	
	public FirmwareUpgraderImpl(
			BoardInfo boardInfo, int version, int versionId, String port, 
			IFirmwareUpgradeListener listener, ILogListener logListener, IStatusListener statusListener,
			File firmwareHexFile
	) {
		this.version = version;
		this.versionId = versionId;
		this.boardInfo = boardInfo;
		this.port = port;
		this.listener = listener;
		this.logListener = logListener;
		this.statusListener = statusListener;
		this.firmwareHexFile = firmwareHexFile;
	}
	
	/**
	 * Returns at once; the outcome arrives only through the listener.
	 */
	public void start() {
		thread = new Thread(this, "Firmware Upgrader");
		thread.start();
	}

	public File downloadFirmware() throws Exception {
		IFirmwareDownloader downloader = FirmwareDownloaderFactory.getFirmwareDownloader(
				boardInfo, 
				version, 
				versionId,
				logListener,
				ProgressListenerFactory.getProgressListener(0, 50, listener)
		);
		return downloader.download();
	}
	
	public void writeFirmware(File firmware) throws Exception {
		IFirmwareWriter writer = FirmwareWriterFactory.getFirmwareWriter(
				boardInfo, 
				logListener,
				ProgressListenerFactory.getProgressListener(50, 50, listener)
		);
		writer.write(port, firmware);
	}
	
	@Override
	public void run() {
		File downloadedFirmware = null;
		try {
			if(firmwareHexFile == null) {
				statusListener.onStatusChange("Downloading firmware...");
				downloadedFirmware = downloadFirmware();
			} else {
				downloadedFirmware = firmwareHexFile;
			}
			
			statusListener.onStatusChange("Writing firmware...");
			writeFirmware(downloadedFirmware);
			// Only downloaded firmware is confirmed; if confirmation throws, the catch reports the
			// upgrade as failed even though the write already finished.
			if(firmwareHexFile == null)
				setFirmware(version);
			listener.onFirmwareUpgradeEnd(null);
		} catch(Exception e) {
			if(listener != null) {
				listener.onFirmwareUpgradeEnd(e);
			}
		} finally {
			// Runs on success and on failure; downloadedFirmware stays null if the download itself
			// threw, so nothing is deleted in that case.
			if(firmwareHexFile == null && downloadedFirmware != null && downloadedFirmware.exists()) {
				try {
					logger.trace("Deleting downloaded firmware...");
					downloadedFirmware.delete();
					logger.debug("Firmware is deleted.");
				} catch(Exception e) {
					logger.error("Error deleting firmware: "+e.toString());
				}
			}
		}
	}

	/**
	 * Tells the server the board now runs this version, sending the same ids and signature as the
	 * download; any failure is rethrown with a "Can't confirm" prefix.
	 */
	public void setFirmware(int version) throws Exception {
		try {
			logger.trace("Prepearing request...");
			IRequest request = RequestFactory.getRequest();
			
			request.addParameter("act", "sbgc.set_firmware");
			request.addParameter("device_id", boardInfo.getDeviceId());
			request.addParameter("mcu_id", boardInfo.getMcuId());
			request.addParameter("version", Integer.toString(version));
			request.addParameter("versionId", Integer.toString(versionId));
			request.addParameter("sign", Settings.get("temporary_signature"));
			
			IHttpTransport transport = HttpTransportFactory.getTransport();
			IResponse response = transport.send(request);
			
			checkResponse(response);
		} catch(Exception e) {
			throw new Exception("Can't confirm firmware upgrade: "+e.toString());
		}
	}
	
	/**
	 * A response whose error code is missing or not 0 throws with the server's message.
	 */
	static void checkResponse(IResponse response) throws Exception {
		// Example: no message and code 5 gives "Invalid response code: 5!", while no message and
		// no code gives "Invalid response!".
		if((response.getErrorCode() == null || response.getErrorCode() != 0)) {
			throw new Exception(response.getErrorMessage() != null ? response.getErrorMessage() : "Invalid response"+
					(response.getErrorCode() != null ? " code: "+response.getErrorCode()+"!" : "!"));
		}
	}

	/**
	 * The versions the server offers for this board, newest first. The answer lists
	 * firmware.N.version, versionId, description and date (yyyy-MM-dd) for N from 0 to count - 1.
	 */
	public static List<IFirmwareInfo> getFirmwareList(BoardInfo boardInfo) throws Exception {
		IRequest request = RequestFactory.getRequest();
		request.addParameter("act", "sbgc.get_firmware_list");
		request.addParameter("device_id", boardInfo.getDeviceId());
		request.addParameter("mcu_id", boardInfo.getMcuId());
		request.addParameter("version", Integer.toString(boardInfo.getFirmwareVersion()));

		IResponse response = HttpTransportFactory.getTransport().send(request);
		checkResponse(response);
		List<IFirmwareInfo> list = new ArrayList<IFirmwareInfo>();
		// A missing count or a non-numeric field makes parseInt throw, and an unparsable date
		// throws ParseException, so one bad entry fails the whole list.
		int count = Integer.parseInt(response.getValue("count"));
		for(int i = 0; i < count; i++) {
			String key = "firmware." + i + ".";
			list.add(new FirmwareInfoImpl(
					Integer.parseInt(response.getValue(key + "version")),
					Integer.parseInt(response.getValue(key + "versionId")),
					response.getValue(key + "description"),
					new SimpleDateFormat("yyyy-MM-dd").parse(response.getValue(key + "date"))));
		}
		Collections.sort(list, new FirmwareInfoComparator());
		return list;
	}

}
