/*
 * Drives the upgrade dialog end to end. The firmware server starts once, and its output is
 * collected in serverLog. Each test connects a board of a given version and firmware, opens the
 * dialog, chooses a listed version or a local file, and waits for the finish status. The upgrade
 * log and the server log then show which writer ran and what the server was asked. tearDown
 * disconnects, stops the board and destroys the server.
 */
package simplebgc_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static simplebgc_gui.GuiTestSupport.*;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JProgressBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sbgc.service.SerialPortService;

/**
 * The firmware upgrade, against the firmware server stand-in and the flash tool stand-ins
 * in bin/.
 */
public class FirmwareUpgradeTest {

    private static Process server;
    /**
     * Tests compare this log's content, or just its length, to see what the server received.
     */
    private static final StringBuffer serverLog = new StringBuffer();

    @BeforeClass
    public static void startServer() throws Exception {
        server = GuiTestSupport.startServer(serverLog);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        disconnect();
        stopBoard();
        server.destroy();
    }

    static JDialog openUpgrade() {
        JDialog dialog = clickForDialog("upgradeButton");
        // The dialog counts as ready only once the version list holds its two entries from the
        // server.
        waitFor(() -> ((JList) find("versionList")).getModel().getSize() == 2, "the firmware list");
        return dialog;
    }

    static void upgrade(int version) {
        // Selection is made on the event thread. Index 0 is 2.43 and index 1 is 2.42.
        onEdt(() -> ((JList) find("versionList")).setSelectedIndex(version));
        click("upgradeStartButton");
        waitForText("upgradeStatus", "Firmware upgrade is finished");
        // A finished upgrade also leaves the progress bar at 100.
        assertEquals(100, ((JProgressBar) find("upgradeProgress")).getValue());
    }

    @Test
    public void aBoardOfVersion30IsSignedDownloadedAndWrittenByTheSTMLoader() throws Exception {
        connect("30", "2439");
        JDialog dialog = openUpgrade();
        JList versions = find("versionList");
        assertEquals("2.43", versions.getModel().getElementAt(0).toString());
        assertEquals("2.42", versions.getModel().getElementAt(1).toString());
        upgrade(0);
        assertTrue(text("upgradeLog").contains("Jumping to address 0x8000000 ... OK"));
        // The server records the board's device id along with the new version.
        assertTrue(serverLog.toString().contains("device D0D1D2D3D4D5D6D7D8 now has version 2439"));
        // The download request carries a 64 hex digit sign parameter.
        assertTrue(serverLog.toString().matches("(?s).*sbgc.get_firmware .*sign=[0-9A-F]{64}.*"));
        // The serial port is closed after writing.
        assertFalse(SerialPortService.isPortOpened());
        onEdt(() -> dialog.dispose());
    }

    @Test
    public void aBoardBelowVersion30IsWrittenByAvrdude() throws Exception {
        connect("10", "2410");
        JDialog dialog = openUpgrade();
        upgrade(1);
        assertTrue(text("upgradeLog").contains("avrdude done."));
        // This board reports no device id, and index 1 installs 2429.
        assertTrue(serverLog.toString().contains("device unknown now has version 2429"));
        onEdt(() -> dialog.dispose());
    }

    @Test
    public void aLocalFileIsWrittenWithoutTheServer() throws Exception {
        connect("30", "2439");
        JDialog dialog = openUpgrade();
        // The log length is recorded first, so an unchanged length shows that the local file never
        // reached the server.
        int asked = serverLog.length();
        chooseFile("localFileButton", new File("server/firmware/firmware_2429.hex").getAbsoluteFile());
        waitForText("upgradeStatus", "Firmware upgrade is finished");
        assertTrue(text("upgradeLog").contains("firmware_2429.hex"));
        assertEquals(asked, serverLog.length());
        onEdt(() -> dialog.dispose());
    }
}
