/*
 * Connects the serial port to the command listener through static state. setSerialPort installs a
 * SerialReader, which splits incoming bytes into frames and hands each verified command to the
 * registered listener. sendCommand writes outgoing frames while holding the port's lock. A frame
 * is a start byte, id, size and header checksum, followed by size body bytes and a body checksum.
 * Each successful dispatch records a timestamp that isOnline compares against a one-second window,
 * and helper methods build and send parameter, debug-variable and reset requests.
 */
package sbgc.service;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;

/*
 *  *** SerialCommandProcessor Class ***
 *  Sends commands to serial port, reads from it and invokes listeners of command events.
*/
public class SerialCommandProcessor {

    static ICommandListener commandListener = null;
    static SerialPort serialPort = null;

    static final Logger logger = Logger.getLogger(SerialCommandProcessor.class.getName());

    public static void setCommandListener(ICommandListener l){
        commandListener = l;
    }

    /**
     * Sets the shared port and replaces any listener already attached to it. The 500 ms receive
     * timeout limits how long each read inside the reader waits. If any step fails, the field is
     * reset to null, so later sends are silently skipped.
     */
    public static void setSerialPort(SerialPort s){
        serialPort = s;
        if(serialPort != null){

            synchronized (serialPort) {
                try {
                    serialPort.enableReceiveTimeout(500);

                    serialPort.removeEventListener();
                    serialPort.addEventListener(new SerialReader(serialPort.getInputStream()));
                    serialPort.notifyOnDataAvailable(true);
                } catch (Exception e) {
                	e.printStackTrace();
                    serialPort = null;
                }
            }
        }
    }
    /**
     * Output is written and flushed under the port's lock, so frames sent from different threads
     * cannot interleave. With no port the command is dropped; a write failure is flagged as data
     * corruption.
     */
    public static void sendCommand(SerialCommand cmd){
        // Read once, so a disconnect on another thread can't null it between the check and the lock
        SerialPort port = serialPort;
        if (port != null) {
            synchronized(port){
                try {
                    logger.info("Send command: "+cmd.toString());

                    port.getOutputStream().write(cmd.getBytes());
                    port.getOutputStream().flush();
                } catch (Exception e) {
                    ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                }
            }
        }
    }

    /**
     * Time of the last successfully dispatched command, written by the reader thread and read by
     * isOnline.
     */
    private static volatile Date lastPing = new Date();
    private static final int ONLINE_TIME_MS = 1000;

    /**
     * Online means a command was dispatched less than 1000 ms ago. Example: with the last ping at
     * t, a check at t+999 ms returns true and at t+1000 ms returns false.
     */
    public static boolean isOnline(){
        synchronized (lastPing){
            return (new Date().getTime() - lastPing.getTime() < ONLINE_TIME_MS);
        }
    }

    /**
     * Event listener that drains all available bytes on each data-available event, decoding as
     * many whole frames as it can.
     */
    public static class SerialReader implements SerialPortEventListener
    {
        InputStream in;
        boolean isActive;
        private boolean threadIsNamed = false;
        
        public SerialReader(InputStream in)
        {
            this.in = in;
            isActive = true;
        }

        @Override
        public void serialEvent(SerialPortEvent arg0) {
        	if (!threadIsNamed){
        		Thread.currentThread().setName("SerialPort");
        	}
            int id, size, data, i, c;
            try {
                // Bytes are read until none remain. Each byte outside a frame that is not the
                // start byte is logged and flagged as corruption before the next one is tried.
                while(in.available() > 0){
                    c = in.read();
                    if(c == SerialCommand.START_BYTE){//read header
                        //read checksum byte
                        Checksum cs = new Checksum();
                        id = in.read();
                        cs.update(id);
                        size = in.read();
                        cs.update(size);
                        // The header checksum covers only id and size and is checked before the
                        // body is read, so a corrupt size is never used to read a body.
                        if(cs.check(in.read())){
                            SerialCommand cmd = new SerialCommand(id, size);
                            i = 0;
                            // Reads exactly size body bytes; a -1 from the stream ends the body
                            // early.
                            while(i++ < size){//read body
                                if( (data = in.read()) > -1){
                                    cmd.writeByte(data);
                                }else{
                                    break;
                                }
                            }

                            //Checksum
                            if (cmd.getChecksum() == in.read()){
                                logger.info("CMD received: " + (char)cmd.id + " [" + cmd.id + "," + cmd.len+"]");
                                //clear communication error
                                ErrorInfo.clearError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                                //process command
                                if (commandListener != null){
                                    // Called after the body bytes are written and before dispatch,
                                    // so the dispatcher reads the payload from the command.
                                    cmd.startReading();
                                    // A true result clears the version error and refreshes the
                                    // online timestamp. A false result flags a GUI version error.
                                    if (commandListener.serialCommandEvent(cmd)){
                                        ErrorInfo.clearError(ErrorInfo.ERR_GUI_VERSION);
                                        lastPing = new Date();
                                        //next command
                                        continue;
                                    }else{
                                        logger.warn("Unknown command '"+(char)cmd.id+"'");
                                        ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
                                    }
                                }
                            }else{
                                logger.info("wrong data checksum! "+cmd.toString());
                                ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                            }
                        }else{
                            logger.info("wrong header checksum! "+id+"+"+size+" should be "+cs.get());
                            ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                        }
                    }else{//Invalid start byte
                        logger.info("Unknown start byte: "+c);
                        ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                    }
                }
            }catch (IOException e){
                logger.warn("IO Exception: " + e.toString());
                ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
            }catch ( Exception e ){
            	e.printStackTrace();
            }
        }
    }

    public static void requestParams(int profile){
        logger.info("Requesting params profile "+profile+" from board..");
        try{
            // Each request carries a single profile byte. The EXT request is sent as well only
            // when the board has extended params, and the dispatcher chains through later profiles
            // from the replies.
            SerialCommand sc = new SerialCommand(SerialCommand.CMD_READ_PARAMS, 1);
            sc.writeByte(profile);
            sendCommand(sc);
            if(BoardInfo.hasExtendedParams()){
                sc = new SerialCommand(SerialCommand.CMD_READ_PARAMS_EXT, 1);
                sc.writeByte(profile);
                sendCommand(sc);
            }
        }catch(Exception e){
            logger.error("Error requesting params: "+e.toString());
        }
    }

    /**
     * A null params object is ignored; otherwise the write command is built for params.curProfile.
     */
    public static void sendParams(BoardParams params, boolean extended){
        if(params != null) {
            logger.info("Writing params profile " + params.curProfile + " to board..");
            try {
                sendCommand(params.formatWriteCommand(params.curProfile, extended));
            } catch (Exception e) {
                logger.error("Error writing params: " + e.toString());
            }
        }
    }

    public static void requestDebugVarsInfo(){
        // Cached variables are cleared before the version check, so stale info is dropped even
        // when no request is sent. Only boards with boardVer 30 or higher are asked.
        DebugVars.setVars(null);

        BoardInfo boardInfo = BoardInfo.getBoardInfo();
        if (boardInfo == null || boardInfo.boardVer < 30)
            return;

        logger.info("Requesting debug variables info..");
        sendCommand(new SerialCommand(SerialCommand.CMD_DEBUG_VARS_INFO_3));
    }

    /**
     * Sends the reset for one profile, then starts a background thread. That thread pauses
     * realtime polling, waits 5 s for the board, reloads params starting at profile 0 and resumes
     * polling.
     */
    public static void useDefaults(int profile){
        try{
            SerialCommand cmd = new SerialCommand(SerialCommand.CMD_USE_DEFAULTS, 1);
            cmd.writeByte(profile);
            sendCommand(cmd);
            //wait for completion and read params
            new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            //Stop RealtimeDataThread
                            RealtimeDataThread.pause(true);
                            try{
                                Thread.sleep(5000);
                            }catch(Exception ignore){
                                return;
                            }
                            // Requesting profile 0 is enough, because the dispatcher requests each
                            // following profile as replies arrive.
                            SerialCommandProcessor.requestParams(0);
                            //Start RealtimeDataThread
                            RealtimeDataThread.pause(false);
                        }
                    }
            ).start();
        }catch(Exception e){
            logger.error(e.toString());
        }
    }
}
