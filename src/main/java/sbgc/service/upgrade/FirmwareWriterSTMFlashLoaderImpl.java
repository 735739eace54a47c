/*
 * Flashes firmware through STMFlashLoader in the working directory's bin folder, with a silence
 * timeout. write() runs the unlock, flash and lock commands in turn and skips any that is null, so
 * with these constants only the flash command runs. exec_cmd starts the tool and lets two
 * OutReaderSTMFlashLoader threads feed lines back through onOutWrite. It polls the process once a
 * second and turns a non-zero exit, a timeout or a reported error into an exception.
 */
package sbgc.service.upgrade;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;

public class FirmwareWriterSTMFlashLoaderImpl implements IFirmwareWriter {
	
	private static final Log logger = new Log(Logger.getLogger(FirmwareWriterSTMFlashLoaderImpl.class.getName()));

	public static final String FLASH_TOOL_COMMAND_UNLOCK = null;
	public static final String FLASH_TOOL_COMMAND_FLASH = "{0}/bin/STMFlashLoader.exe -c --pn {1} --br 115200 -i STM32F303_256K -e --all -d --fn {2} -r --a 8000000";
	public static final String FLASH_TOOL_COMMAND_LOCK = null;

	/**
	 * Number of consecutive silent one-second polls allowed; the loop gives up on the 21st.
	 */
	public static final int WAIT_TIMEOUT = 20;
	
	private ILogListener logListener = null;
	private IProgressListener progressListener = null;
	
	private String lastErrorText = null;

	/**
	 * Silent seconds so far; the polling thread and the reader threads both change it, always
	 * under this object's lock.
	 */
	private int waitCnt = 0;
	
	public FirmwareWriterSTMFlashLoaderImpl(ILogListener logListener, IProgressListener progressListener) {
		this.logListener = logListener;
		this.progressListener = progressListener;
	}
	
	public synchronized void onOutWrite(char c) {
		System.out.println(c);
		waitCnt = 0;
	}
	
	public void onOutWrite(String text) {
		synchronized (this) {
			if(text != null)
				if(text.toLowerCase().indexOf("error") > -1)
					lastErrorText = text;
			logger.trace(text, logListener);
			waitCnt = 0;
		}
	}
	
	@Override
	public void write(String port, File firmware) throws Exception {
		logger.trace("Writing firmware...", logListener);
		try {
			if(FLASH_TOOL_COMMAND_UNLOCK != null)
				exec_cmd(FLASH_TOOL_COMMAND_UNLOCK, port, firmware);
			exec_cmd(FLASH_TOOL_COMMAND_FLASH, port, firmware);
			if(FLASH_TOOL_COMMAND_LOCK != null)
				exec_cmd(FLASH_TOOL_COMMAND_LOCK, port, firmware);
		} catch(Exception e) {
			throw new Exception("Error writing firmware: "+e.getMessage());
		}
	}
	
	private void exec_cmd(String cmd, String port, File firmware) throws Exception {
		if(!firmware.exists())
			throw new Exception(MessageFormat.format("Firmware file \"{0}\" isn''t found!", firmware.getAbsolutePath()));
		Runtime rt = Runtime.getRuntime();
		String _port = port;
		// A port containing "com" in any case loses its first three characters, e.g. "COM5"
		// becomes "5" for the --pn option.
		if(_port.toLowerCase().indexOf("com") > -1)
			_port = _port.substring(3);
		Object[] args = { Settings.getWorkingDirectory(), _port, firmware.getAbsolutePath() };
		String[] command = cmd.split("\\s");
		for(int i = 0; i < command.length; i++) command[i] = MessageFormat.format(command[i], args);
		
		Process p = rt.exec(command);
		progressListener.onProgressChange(10d);
		InputStream  stdout = p.getInputStream();
		InputStream  stderr = p.getErrorStream();
		try {
			// Percent added per '@' of output, inversely proportional to file size: a 56000-byte
			// file gives 100*5600/56000 = 10. An empty file gives Infinity, so no step updates are
			// sent.
			double progressChange = 100d*5600/firmware.length();
			OutReaderSTMFlashLoader outRead = new OutReaderSTMFlashLoader("stdout", stdout, this, ProgressListenerFactory.getProgressListener(10, 80, progressListener), progressChange);
			outRead.start();
			OutReaderSTMFlashLoader errRead = new OutReaderSTMFlashLoader("stderr", stderr, this, null, progressChange);
			errRead.start();
			int resultCode = -1;
			waitCnt = 0;
			// Poll the process; any output resets waitCnt, so the timeout counts silent seconds
			while(true) {
				try {
					// exitValue() throws IllegalThreadStateException while the process is still
					// running, which sends control to the wait branch.
					resultCode = p.exitValue();
					break;
				} catch(Exception e) {
					synchronized (this) {
						waitCnt++;
						if(waitCnt > WAIT_TIMEOUT)
							break;
					}
					Thread.sleep(1000);
				}
			}
			p.destroy();
			logger.trace("Process finished.", logListener);
			outRead.join();
			errRead.join();
			progressListener.onProgressChange(100d);
			if(resultCode != 0) {
				if(lastErrorText != null) throw new Exception("["+resultCode+"] "+lastErrorText);
				// -1 is the initial value, left unchanged when the loop ended by timeout.
				if(resultCode == -1) throw new Exception("Timeout!");
				throw new Exception("Flash tool execution failed ("+resultCode+")!");
			}
		} finally {
			stdout.close();
			stderr.close();
		}
	}
	
}
