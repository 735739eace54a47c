/*
 * Flashes a hex file by running avrdude from the working directory's bin folder, turning its
 * output into progress and error text. write() starts the process and hands stdout and stderr to
 * two OutReaderAvrdude threads, which call onOutWrite for every line. Only the stderr reader
 * drives progress, mapped to 10..90. Once the process exits and both readers finish, a non-zero
 * exit code becomes an exception.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;

public class FirmwareWriterAvrdudeImpl implements IFirmwareWriter {

	/**
	 * Split on whitespace before formatting, so a path containing spaces still stays one argument;
	 * {0} and {1} are the working directory, {2} the port and {3} the firmware path.
	 */
	public static final String AVRDUDE_COMMAND = "{0}/bin/avrdude -C{1}/bin/avrdude.conf -patmega328p -carduino -P{2} -b115200 -D -V -Uflash:w:{3}:i";
	
	private static final Log logger = new Log(Logger.getLogger(FirmwareWriterAvrdudeImpl.class.getName()));
	
	private ILogListener logListener = null;
	private IProgressListener progressListener = null;
	
	/**
	 * Last output line containing "avrdude:" in any case; used as the error message on failure.
	 */
	private String lastAvrdudeErrorText = null;
	
	public FirmwareWriterAvrdudeImpl(ILogListener logListener, IProgressListener progressListener) {
		this.logListener = logListener;
		this.progressListener = progressListener;
	}
	
	public void onOutWrite(char c) {
		System.out.println(c);
	}
	
	public void onOutWrite(String text) {
		// Both reader threads call this concurrently, and the lock serializes them.
		synchronized (this) {
			if(text != null)
				if(text.toLowerCase().indexOf("avrdude:") > -1)
					lastAvrdudeErrorText = text;
			logger.trace(text, logListener);
		}
	}
	
	@Override
	public void write(String port, File firmware) throws Exception {
		logger.trace("Writing firmware...", logListener);
		try {
			Runtime rt = Runtime.getRuntime();
			Object[] args = { Settings.getWorkingDirectory(), Settings.getWorkingDirectory(), port, firmware.getAbsolutePath() };
			String[] command = AVRDUDE_COMMAND.split("\\s");
			for(int i = 0; i < command.length; i++) command[i] = MessageFormat.format(command[i], args);
			
			Process p = rt.exec(command);
			progressListener.onProgressChange(10d);
			InputStream  stdout = p.getInputStream();
			InputStream  stderr = p.getErrorStream();
			try {
				OutReaderAvrdude outRead = new OutReaderAvrdude("stdout", stdout, this, null);
				outRead.start();
				OutReaderAvrdude errRead = new OutReaderAvrdude("stderr", stderr, this, ProgressListenerFactory.getProgressListener(10, 80, progressListener));
				errRead.start();
				int resultCode = p.waitFor();
				logger.trace("Process finished.", logListener);
				// Joining after waitFor ensures all output, including the last error line, has
				// been read before the exit code is checked.
				outRead.join();
				errRead.join();
				progressListener.onProgressChange(100d);
				if(resultCode != 0) {
					if(lastAvrdudeErrorText != null) throw new Exception("["+resultCode+"] "+lastAvrdudeErrorText);
					throw new Exception("Invalid avrdude exit code ("+resultCode+")!");
				}
			} finally {
				stdout.close();
				stderr.close();
			}
		} catch(Exception e) {
			throw new Exception("Error writing firmware: "+e.getMessage());
		}
	}
	
}
