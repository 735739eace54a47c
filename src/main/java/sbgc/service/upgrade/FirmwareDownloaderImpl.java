/*
 * Fetches one firmware image from the update server and stores it as a temporary hex file.
 * download() makes sure a "tmp" folder exists under the working directory and sends a get_firmware
 * request built from the board's ids, the chosen version pair and values from settings. It
 * validates the reply with FirmwareUpgraderImpl.checkResponse, writes the returned bytes to a
 * time-stamped file and returns that File. Once the reply is in, progress is reported at 90, 95
 * and 100.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.utils.DateUtil;
import sbgc.utils.FileUtil;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;
import sbgc.utils.http.HttpTransportFactory;
import sbgc.utils.http.IHttpTransport;
import sbgc.utils.http.IRequest;
import sbgc.utils.http.IResponse;
import sbgc.utils.http.RequestFactory;

public class FirmwareDownloaderImpl implements IFirmwareDownloader {
	
	public static final String TMP_DIRECTORY = "tmp";
	/**
	 * Second-resolution date pattern used in the temporary file name firmware.<stamp>.hex.
	 */
	public static final String FIRMWARE_TEMPLATE = "yyyyMMddHHmmss";
	
	private static final Log logger = new Log(Logger.getLogger(FirmwareDownloaderImpl.class.getName()));
	
	private BoardInfo boardInfo = null;
	private int version = 0;
	private int versionId = 0;
	
	private ILogListener logListener = null;
	private IProgressListener progressListener = null;
	
	public FirmwareDownloaderImpl(
			BoardInfo boardInfo, int version, int versionId, 
			ILogListener logListener, IProgressListener progressListener
	) {
		this.boardInfo = boardInfo;
		this.version = version;
		this.versionId = versionId;
		this.logListener = logListener;
		this.progressListener = progressListener;
	}

	@Override
	public File download() throws Exception {
		logger.trace("Downloading firmware...", logListener);
		try {
			String workingDirectory = Settings.getWorkingDirectory();
			File tmp = new File(workingDirectory+File.separatorChar+TMP_DIRECTORY);
			if(!tmp.exists()) {
				logger.warn("Creating temporary directory...", logListener);
				tmp.mkdirs();
			}
			
			logger.trace("Prepearing request...");
			IRequest request = RequestFactory.getRequest();
			
			request.addParameter("act", "sbgc.get_firmware");
			request.addParameter("device_id", boardInfo.getDeviceId());
			request.addParameter("mcu_id", boardInfo.getMcuId());
			request.addParameter("version", Integer.toString(version));
			request.addParameter("versionId", Integer.toString(versionId));
			request.addParameter("sign", Settings.get("temporary_signature"));
			
			// Email and country are sent only when registration.data.sent is exactly "1", and each
			// is sent only when it is set.
			if("1".equals(Settings.get("registration.data.sent"))){
				if(Settings.get("registration.data.email") != null)
					request.addParameter("email", Settings.get("registration.data.email"));
				if(Settings.get("registration.data.country") != null)
					request.addParameter("country", Settings.get("registration.data.country"));
			}
			
			IHttpTransport transport = HttpTransportFactory.getTransport();
			
			IResponse response = transport.send(request);
			// Throws on a missing or non-zero error code before the payload is read, so no file is
			// written for a rejected request.
			FirmwareUpgraderImpl.checkResponse(response);
			byte[] data = response.getFirmware();
			// FirmwareUpgraderImpl passes a listener mapped to 0..50 of the overall bar, so 90, 95
			// and 100 here show there as 45, 47.5 and 50.
			progressListener.onProgressChange(90d);
			
			File firmware = new File(
					tmp.getAbsolutePath()+
					File.separatorChar+
					"firmware."+
					DateUtil.format(new Date(), FIRMWARE_TEMPLATE)+
					".hex"
			);
			progressListener.onProgressChange(95d);
			
			logger.trace("Writing data into file \""+firmware.getAbsolutePath()+"\"...", logListener);
			FileUtil.save(firmware.getAbsolutePath(), data);
			progressListener.onProgressChange(100d);
			logger.debug("Firmware is downloaded: "+data.length+" bytes", logListener);
			return firmware;
		} catch(Exception e) {
			// Any failure, including the server's own message, is rethrown as a plain Exception
			// that carries only the cause's toString(), not the cause itself.
			throw new Exception("Error downloading firmware: "+e.toString());
		}
	}	

}
