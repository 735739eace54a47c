/*
 * Checks the failure messages of the firmware writers and the upgrader. brokenHex corrupts a copy
 * of a hex file that both writers must refuse, and writeError returns the message each writer
 * throws. The second test starts the firmware server, asks it for a version it lacks, and waits on
 * the listener until onFirmwareUpgradeEnd passes back the exception.
 */
package sbgc.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import sbgc.object.BoardInfo;
import simplebgc_gui.GuiTestSupport;

/**
 * The error paths of the upgrade: tests run in a copy of stubs/, with the flash tool stand-ins in
 * bin/ (see the pom).
 */
public class FirmwareUpgraderTest {

    static File brokenHex() throws Exception {
        File file = File.createTempFile("broken", ".hex");
        file.deleteOnExit();
        String hex = new String(Files.readAllBytes(Paths.get("server/firmware/firmware_2439.hex")), "US-ASCII");
        Files.write(file.toPath(), hex.replaceFirst(":10000000", ":10000001").getBytes("US-ASCII"));
        return file;
    }

    /**
     * fail() throws AssertionError, which catch (Exception) does not take, so a write that
     * succeeds fails the test and the final return is never reached.
     */
    static String writeError(IFirmwareWriter writer, File firmware) {
        try {
            writer.write("/dev/null", firmware);
            fail();
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void theWritersRefuseABrokenOrMissingFile() throws Exception {
        String avrdude = writeError(new FirmwareWriterAvrdudeImpl(null, new ProgressListenerImpl(0, 100, null)), brokenHex());
        assertTrue(avrdude, avrdude.matches("Error writing firmware: \\[1\\] avrdude: .*broken.*\\.hex line 1: checksum error"));
        FirmwareWriterSTMFlashLoaderImpl stm = new FirmwareWriterSTMFlashLoaderImpl(null, new ProgressListenerImpl(0, 100, null));
        String flashLoader = writeError(stm, brokenHex());
        assertTrue(flashLoader, flashLoader.matches("Error writing firmware: \\[1\\] Error: .*broken.*\\.hex line 1: checksum error"));
        // A missing file is refused with its path in the message.
        assertEquals("Error writing firmware: Firmware file \"/tmp/none.hex\" isn't found!", writeError(stm, new File("/tmp/none.hex")));
    }

    @Test
    public void aVersionTheServerLacksGivesItsMessage() throws Exception {
        Process server = GuiTestSupport.startServer(null);
        try {
            BoardInfo info = new BoardInfo();
            info.boardVer = 30;
            // A one-element array lets the anonymous listener hand the exception back, since the
            // local itself must stay final.
            final Exception[] end = new Exception[1];
            IFirmwareUpgradeListener listener = new IFirmwareUpgradeListener() {
                public void onProgressChange(double percent) {
                }

                public synchronized void onFirmwareUpgradeEnd(Exception e) {
                    end[0] = e;
                    notifyAll();
                }
            };
            // The monitor is held before start, so the synchronized notifyAll cannot fire before
            // wait has begun. wait releases the monitor and gives up after 10 seconds.
            synchronized (listener) {
                new FirmwareUpgraderImpl(info, 9999, 1, "/dev/null", listener, null, status -> { }, null).start();
                listener.wait(10000);
            }
            assertEquals("Error downloading firmware: java.lang.Exception: Firmware version 9999 is not available", end[0].getMessage());
        } finally {
            // The server process is destroyed even when an assertion fails.
            server.destroy();
        }
    }
}
