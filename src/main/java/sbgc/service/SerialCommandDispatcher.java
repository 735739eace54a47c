/*
 * Receives each verified command from the serial reader, decodes its payload into shared model
 * objects (board info, parameters, realtime data, debug variables, error state), and queues GUI
 * refreshes on the Swing event thread. After decoding, it wakes every registered response listener
 * whose command id matches. For a confirmation message, the id matched is that of the command
 * being confirmed, not the confirmation's own id. Listeners are kept per command id in a
 * concurrent map of copy-on-write lists, so firing can iterate while other threads add or remove
 * entries. False is returned only when an exception escapes decoding or firing; unknown ids still
 * count as handled.
 */
package sbgc.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.serial.command.SerialCommandSignMessageImpl;

import simplebgc_gui.SimpleBGC_GUIApp;

/*
 *  *** SerialCommandDispatcher Class ***
 *  Dispatches incoming commands, invokes event listeners
*/

public class SerialCommandDispatcher implements ICommandListener {

    /**
     * Single shared dispatcher, created when the class loads and handed out by getInstance.
     */
    private static SerialCommandDispatcher instance = new SerialCommandDispatcher();

    static final Logger logger = Logger.getLogger(SerialCommandDispatcher.class.getName());

    public static SerialCommandDispatcher getInstance(){
        return instance;
    }

    //Response listeners
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>> listeners
            = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>>();

    /**
     * Files the listener under the command id it reports. The lock makes the look-up-or-create of
     * the per-id list atomic, so two threads registering the same id cannot each create a list and
     * lose one. Adding the same listener twice stores and notifies it twice.
     */
    public void addResponseListener(CommandResponseListener listener){
        synchronized(listeners){
            CopyOnWriteArrayList<CommandResponseListener> commandListeners = null;
            if (listeners.get(listener.getCommandId()) != null){
                commandListeners = listeners.get(listener.getCommandId());
            }else{
                commandListeners = new CopyOnWriteArrayList<CommandResponseListener>();
                listeners.put(listener.getCommandId(), commandListeners);
            }
            commandListeners.add(listener);
        }
    }

    /**
     * Removes one occurrence of the listener from its id's list; unknown ids are ignored. An
     * emptied list stays in the map, so that id still passes containsKey but fires nothing.
     */
    public void removeResponseListener(CommandResponseListener listener){
        synchronized(listeners){
            if (listeners.get(listener.getCommandId()) != null) {
                CopyOnWriteArrayList<CommandResponseListener> commandListeners = listeners.get(listener.getCommandId());
                commandListeners.remove(listener);
            }
        }
    }

    @Override
    public boolean serialCommandEvent(final SerialCommand cmd) {
        // Only CMD_CONFIRM changes this, replacing it with the id read from the confirmation
        // payload.
        int commandIdForListener = cmd.id; // this one specifies messages id to be sent to matched listeners
        try{
            switch (cmd.id){
                case SerialCommand.CMD_BOARD_INFO_3:
                case SerialCommand.CMD_BOARD_INFO:
                    BoardInfo info = BoardInfo.getBoardInfo();
                    // A plain CMD_BOARD_INFO is always parsed. CMD_BOARD_INFO_3 is parsed only
                    // when board info is already held with boardVer >= 30, so an extended reply
                    // arriving before any basic one is ignored. Example: a basic reply reporting
                    // boardVer 30 sends CMD_BOARD_INFO_3 and defers the GUI refresh until that
                    // reply is parsed. A reply reporting boardVer 25 refreshes the GUI at once.
                    if (cmd.id == SerialCommand.CMD_BOARD_INFO || (info != null && info.boardVer >= 30)){
                        info = BoardInfo.parse(cmd);
                        logger.info(info.toString());
                        if(info.boardVer >= 30 && cmd.id == SerialCommand.CMD_BOARD_INFO) {
                            // issue additional command to get 2nd part of data
                            SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_BOARD_INFO_3));
                        }else{
                            try{
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        SimpleBGC_GUIApp.mainView.updateBoardInfo();
                                    }
                                });
                            }catch(Exception ignore){}
                       }
                    }
                    break;
                case SerialCommand.CMD_READ_PARAMS_3:
                case SerialCommand.CMD_READ_PARAMS_EXT:
                case SerialCommand.CMD_READ_PARAMS:{
                    // The first payload byte is the profile index; it is consumed here, so parse
                    // receives the rest of the payload.
                    int profile = cmd.readByte();
                    try{
                        BoardParams.getCurParams().parse(cmd, profile);
                        logger.info("Profile "+profile+" parsed");
                        // Basic and _3 replies chain the next request until every profile is
                        // loaded. Example with 3 profiles: the reply for 0 requests 1, the reply
                        // for 1 requests 2, and the reply for 2 stops. EXT replies do not chain,
                        // because requestParams already sends the EXT request alongside each basic
                        // one.
                        if(cmd.id == SerialCommand.CMD_READ_PARAMS || cmd.id == SerialCommand.CMD_READ_PARAMS_3)
                            if((++profile) < BoardInfo.getNumProfiles())
                                SerialCommandProcessor.requestParams(profile);
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                SimpleBGC_GUIApp.mainView.updateBoardParams();
                                SimpleBGC_GUIApp.mainView.updateStatus(
                                        SimpleBGC_GUIApp.getResourceMap().getString("status.params_loaded"));
                            }
                        });
                    }catch(IOException e){
                        logger.error("Error parsing params: "+e.toString());
                        // invokeAndWait blocks the serial-reader thread until the dialog closes.
                        // Returning true afterwards skips listener firing and keeps the reader
                        // from flagging a version error.
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(null,
                                        SimpleBGC_GUIApp.mainView.getResourceMap().getString("error.parse_params"),
                                        SimpleBGC_GUIApp.mainView.getResourceMap().getString("messageDialog.error.title"),
                                        JOptionPane.WARNING_MESSAGE);
                            }
                        });
                        return true;
                    }
                    break;
                }
                case SerialCommand.CMD_REALTIME_DATA_3:
                case SerialCommand.CMD_REALTIME_DATA_4:
                case SerialCommand.CMD_REALTIME_DATA:
                    RealtimeData.parse(cmd);
                    break;
                case SerialCommand.CMD_READ_PROFILE_NAMES:
                    if (BoardInfo.getBoardInfo() != null) {
                        BoardInfo.getBoardInfo().parseProfileNames(cmd);
                        SwingUtilities.invokeLater(new Runnable(){
                            @Override
                            public void run() {
                                SimpleBGC_GUIApp.mainView.updateProfileNames();
                            }
                        });
                    }
                    break;
                case SerialCommand.CMD_DEBUG_VARS_3:
                    // handle message data
                    DebugVars.parse(cmd);
                    break;
                case SerialCommand.CMD_DEBUG_VARS_INFO_3:
                    // handle message data
                    DebugVars.parseInfo(cmd);
                    break;
                case SerialCommand.CMD_CONFIRM:
                    // The first byte of a confirmation payload is the id of the command the board
                    // accepted.
                    final int c = cmd.readByte();// command id
                    commandIdForListener = c;
                    logger.info("Command c ("+c+") confirmed.");
                    switch (c) {
                        case SerialCommand.CMD_WRITE_PARAMS_3:
                        case SerialCommand.CMD_WRITE_PARAMS_EXT:
                        case SerialCommand.CMD_WRITE_PARAMS:
                            // When a WRITE_PARAMS_3 write is confirmed, the current params are
                            // sent again with extended set to true, so the extended write follows
                            // the basic one.
                            if(c == SerialCommand.CMD_WRITE_PARAMS_3)
                                SerialCommandProcessor.sendParams(BoardParams.getCurParams(), true);
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.profile_written"));
                            break;
                        case SerialCommand.CMD_CALIB_ACC:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.acc_calibration"));
                            break;
                        case SerialCommand.CMD_CALIB_GYRO:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.gyro_calibration"));
                            break;
                        case SerialCommand.CMD_CALIB_EXT_GAIN:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.ext_gain_calibration"));
                            break;
                        case SerialCommand.CMD_WRITE_LICENSE:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.license_written"));
                            break;
                        case SerialCommand.CMD_MOTORS_ON:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.motors_on"));
                            break;
                        case SerialCommand.CMD_CALIB_POLES:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.poles_calibration"));
                            break;
                        case SerialCommand.CMD_MOTORS_OFF:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.motors_off"));
                            break;
                        case SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4:
                        case SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.encoder_calibration"));
                            break;
                        case SerialCommand.CMD_ACTIVATE:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.activation_sent"));
                            break;
                        default:
                            ErrorInfo.updateStatus(SimpleBGC_GUIApp.getResourceMap().getString("status.command_sent"));
                            break;
                    }
                    break;
                case SerialCommand.CMD_SYSTEM_STATE:
                    final int error, assert_line;
                    final String assert_file;
                    // Payload layout: an unsigned 16-bit error code, an unsigned 16-bit assert
                    // line, then 32 bytes of ASCII file name. NUL padding is turned into spaces
                    // and trimmed away.
                    error = cmd.readWordUnsigned();
                    assert_line = cmd.readWordUnsigned();
                    assert_file = new String(cmd.readBytes(32), "US-ASCII").replace('\0', ' ').trim();

                    // handle message data
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            SimpleBGC_GUIApp.mainView.debugMessage("error:" + error + "\n" +
                                    "assert_file: " + assert_file + "\n" +
                                    "assert_line: " + assert_line);
                        }
                    });
                    // The board error is recorded immediately on this thread, while the text above
                    // is only queued for the event thread.
                    ErrorInfo.setBoardError(error);
                    break;
                case SerialCommand.CMD_SIGN_MESSAGE:
                    logger.trace("Parsing sign message result...");
                    SerialCommandSignMessageImpl sign = SerialCommandSignMessageImpl.parse(cmd);
                    logger.trace(sign.toString());
                    break;
               default:
                    break;
            }
            // Each listener's monitor is held while its flag is set and notifyAll is called, so a
            // thread waiting on that listener object wakes only after onCommandReceived(true) has
            // run. Ids that fell through to default still reach their listeners here.
            if(listeners.containsKey(commandIdForListener)){
                logger.debug("Firing matched listeners...");
                CopyOnWriteArrayList<CommandResponseListener> matchedListeners = listeners.get(commandIdForListener);
                if(matchedListeners != null) {
                    for (final CommandResponseListener listener : matchedListeners) {
                        synchronized(listener) {
                            listener.onCommandReceived(true);
                            listener.notifyAll();
                        }
                    }
                }
            }
            //debug info
            if(SimpleBGC_GUIApp.debugMode){
              // In debug mode every dispatched command is also shown in the GUI, after decoding
              // and listener firing.
              SwingUtilities.invokeLater(new Runnable() {
                 @Override
                 public void run() {
                     SimpleBGC_GUIApp.mainView.debugSerialCommand(cmd);
                 }
              });
            }
            return true;
        }catch(IOException e){
            // An IOException while reading the payload is reported as a GUI version error. The
            // false result then makes the reader log the command as unknown and raise the same
            // error.
            logger.warn("Error dispatching command "+cmd.id+": "+e.toString());
            ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
