package simplebgc_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static simplebgc_gui.GuiTestSupport.*;

import org.junit.AfterClass;
import org.junit.Test;

import sbgc.service.SerialPortService;
import sbgc.utils.Settings;

/**
 * Start, connect, disconnect, errors and board state, debug mode.
 */
public class ConnectionTest {

    @AfterClass
    public static void tearDown() throws Exception {
        disconnect();
        stopBoard();
    }

    @Test
    public void connectShowsBoardInfoErrorsAndReceivedCommands() throws Exception {
        connect("30", "2439", "4");
        assertEquals("Board version: 3.0, firmware: 2.43, device id: D0D1D2D3D4D5D6D7D8, MCU id: 4E4F50515253545556575859",
                text("boardInfoLabel"));
        assertEquals("0", Settings.get("latest.serial.baud"));
        // the error code of the realtime data, and the board's system state in the debug output
        waitForText("errorLabel", "Power not set");
        waitForText("debugArea", "assert_file: imu.c");
        waitForText("debugArea", "<- V [86,18]");
        // reset clears the board's error
        click("resetButton");
        waitFor(() -> text("errorLabel").isEmpty(), "error cleared");
    }

    @Test
    public void disconnectClosesThePort() throws Exception {
        connect("30", "2439");
        click("disconnectButton");
        assertFalse(SerialPortService.isPortOpened());
        waitForText("statusLabel", "Disconnected");
        assertTrue(find("connectButton").isEnabled());
    }

    @Test
    public void firmwareOfAnotherVersionIsRefused() throws Exception {
        disconnect();
        startBoard("30", "2519");
        startApp();
        click("connectButton");
        String message = closeMessage();
        assertTrue(message, message.contains("2.51") && message.contains("2.43"));
        assertFalse(SerialPortService.isPortOpened());
        assertFalse(SimpleBGC_GUIApp.mainView.isConnected());
    }

    @Test
    public void aTakenPortCannotBeOpened() throws Exception {
        connect("30", "2439");
        // the serial library does not list a port that is open, so it can't be opened twice
        try {
            SerialPortService.connect(PORT);
            fail();
        } catch (Exception e) {
            assertEquals("Can't open port " + PORT, e.getMessage());
        }
    }
}
