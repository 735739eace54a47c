/*
 * Finds the serial settings the board answers on and then finishes connecting the GUI. A single
 * worker thread walks every baud rate in SerialPortService.SERIAL_BAUD_RATES, trying no parity and
 * then even parity for each, and sends a board-info request and pauses 300 ms on each try. It
 * repeats the whole scan until BoardInfo holds a value or the thread is interrupted. It then saves
 * the working baud index and, on newer boards, waits briefly for a device id. Finally it either
 * marks the GUI connected and requests parameters, or disconnects with a version warning.
 */
package sbgc.service;

import gnu.io.SerialPort;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

import simplebgc_gui.SimpleBGC_GUIApp;

public class ConnectThread extends Thread {

    static final Logger logger = Logger.getLogger(ConnectThread.class.getName());

    private static ConnectThread worker = null; // sigleton


    private ConnectThread(){

    }

    public void run() {
        Thread.currentThread().setName("ConnectThread");
        logger.info("Starting board connection..");

        // Cleared so that the scan below runs until a fresh board-info value is stored.
        BoardInfo.setBoardInfo(null);

        // connecting and identifying the board

        while (BoardInfo.getBoardInfo() == null) {
            for (int i = 0; i < SerialPortService.SERIAL_BAUD_RATES.length; i++) {
                // Checked before each try so that the scan stops at the settings that got an
                // answer.
                if (BoardInfo.getBoardInfo() != null) {
                    break;
                }
                SerialPortService.setBaudIndex(i);
                for (int j = 0; j < 2; j++) {
                    if (BoardInfo.getBoardInfo() != null) {
                        break;
                    }

                    // parity: none first, then even
                    SerialPortService.setParity((j == 0) ? SerialPort.PARITY_NONE : SerialPort.PARITY_EVEN);
                    SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_BOARD_INFO));

                    // waiting
                    try {
                        // An interrupt ends the thread here. An interrupt that arrives outside the
                        // sleep stays pending and is thrown at the next sleep.
                        Thread.sleep(300);
                    } catch (InterruptedException ignore) {
                        return;
                    }
                }

            }
        }

        // Stores the index into SERIAL_BAUD_RATES, not the rate itself.
        Settings.set("latest.serial.baud", Integer.toString(SerialPortService.getBaudIndex()));
        Settings.save();

        // boards v3.x: request profile names and wait for the device id

        BoardInfo info = BoardInfo.getBoardInfo();
        if (info != null) {
            if (info.boardVer >= 30) {
                SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_READ_PROFILE_NAMES));

                int i = 0;
                // Polls every 100 ms and gives up after 30 tries, about 3 s. It continues even
                // when deviceId stays null.
                while (i < 30 && info.deviceId == null) {
                    try {
                        Thread.sleep(100);
                        i++;
                    } catch (InterruptedException ignore) {
                        return;
                    }
                }
            }

            VersionImpl boardVer = new VersionImpl(info.frwVer);

            // Versions match when they agree after dropping the last two decimal digits of
            // getFullVer; for example, 2470 and 2475 both give 24. A board version of 0 skips the
            // check.
            if ((SimpleBGC_GUIApp.version.getFullVer() / 100 != boardVer.getFullVer() / 100) && (boardVer.getFullVer() != 0)) {
                SimpleBGC_GUIApp.mainView.disconnect();
                JOptionPane.showMessageDialog(null, SimpleBGC_GUIApp.mainView.getResourceMap().getString("error.version_mismatch",
                        boardVer.toString(),
                        SimpleBGC_GUIApp.version.toString()),
                        SimpleBGC_GUIApp.mainView.getResourceMap().getString("messageDialog.error.title"),
                        JOptionPane.WARNING_MESSAGE);
            } else {
                SimpleBGC_GUIApp.mainView.setConnected(true);
                SerialCommandProcessor.requestParams(0);
            }

        }

    }

    /**
     * Interrupts the old worker without waiting for it to end, then starts a fresh scan.
     */
    public static void initConnection() {
        stopConnection();
        worker = new ConnectThread();
        worker.start();
    }

    public static void stopConnection() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Returns the latest worker, or null before the first initConnection.
     */
    public static Thread getThread() {
        return worker;
    }

}
