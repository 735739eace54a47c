package simplebgc_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static simplebgc_gui.GuiTestSupport.*;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.Test;

import sbgc.utils.Settings;

/**
 * The realtime monitor, the debug variables and the board commands.
 */
public class RealtimeTest {

    /**
     * debugVariablesShowTheirNamesAndValues turns the setting on; resetting it here covers a run
     * where that test fails before its own reset.
     */
    @AfterClass
    public static void tearDown() throws Exception {
        disconnect();
        stopBoard();
        Settings.set("realtime.debug_vars", "0");
    }

    /**
     * Matches the label followed by a space, so "Motors" never picks up "Motor power"; it gives an
     * empty string while the label isn't shown yet.
     */
    static String line(String label) {
        for (String line : text("realtimeArea").split("\n"))
            if (line.startsWith(label + " "))
                return line;
        return "";
    }

    @Test
    public void anglesMoveAndMotorsShow() throws Exception {
        connect("30", "2439");
        waitFor(() -> !line("Angle").isEmpty(), "realtime data");
        String angles = line("Angle");
        waitFor(() -> !line("Angle").equals(angles), "angles to move");
        assertTrue(line("Online").endsWith("yes"));
        assertTrue(line("Battery").endsWith("V"));
        assertTrue(line("Motors").endsWith("OFF"));
        click("motorsOnButton");
        waitForText("statusLabel", "Motors are on");
        waitFor(() -> line("Motors").endsWith("ON") && line("Motor power").replaceAll(" +", " ").endsWith("120 130 140"), "motors on");
        click("motorsOffButton");
        waitForText("statusLabel", "Motors are off");
        waitFor(() -> line("Motors").endsWith("OFF"), "motors off");
    }

    /**
     * Each occurrence of [25,124] in the part of the log added during the wait counts as one
     * frame. The limit of -1 keeps trailing empty pieces, so n occurrences give n + 1 pieces even
     * when one ends the text.
     */
    static int framesIn(long millis) throws Exception {
        int start = text("debugArea").length();
        Thread.sleep(millis);
        return text("debugArea").substring(start).split("\\[25,124\\]", -1).length - 1;
    }

    @Test
    public void theFrameRateSetsHowOftenTheBoardIsAsked() throws Exception {
        connect("30", "2439");
        int fast = framesIn(2000);
        onEdt(() -> ((JSpinner) find("frameRate")).setValue(5));
        // Lets the new rate take effect before counting.
        Thread.sleep(300);
        int slow = framesIn(2000);
        // Set back to 30 before the asserts, so a failure still leaves the default rate.
        onEdt(() -> ((JSpinner) find("frameRate")).setValue(30));
        assertTrue(fast + " frames at 30 fps", fast > 25);
        // In 2 s, 30 fps would give 60 frames and more than 25 pass; 5 fps gives 10, and 6 to 12
        // pass.
        assertTrue(slow + " frames at 5 fps", slow >= 6 && slow <= 12);
    }

    @Test
    public void debugVariablesShowTheirNamesAndValues() throws Exception {
        // Set before connecting.
        Settings.set("realtime.debug_vars", "1");
        connect("30", "2439");
        final JTable table = find("debugVarsTable");
        waitFor(() -> table.getRowCount() == 4, "debug variables");
        assertEquals("loop_count", table.getValueAt(0, 0));
        assertEquals("gain", table.getValueAt(3, 0));
        Object count = table.getValueAt(0, 1);
        waitFor(() -> !table.getValueAt(0, 1).equals(count), "a new value");
        Settings.set("realtime.debug_vars", "0");
    }

    @Test
    public void boardCommandsAreConfirmed() throws Exception {
        connect("30", "2439");
        String[][] commands = { { "calibAccButton", "Accelerometer is calibrated" },
                { "calibGyroButton", "Gyro is calibrated" }, { "calibExtGainButton", "External gain is calibrated" },
                { "calibPolesButton", "Poles are calibrated" }, { "calibEncoderOffsetButton", "Encoder is calibrated" },
                { "calibEncoderFldOffsetButton", "Encoder is calibrated" }, { "resetButton", "Command is confirmed" } };
        for (String[] command : commands) {
            // Cleared first because both encoder buttons expect the same text; a leftover status
            // would end the wait at once.
            onEdt(() -> ((JLabel) find("statusLabel")).setText(""));
            click(command[0]);
            waitForText("statusLabel", command[1]);
        }
    }

    @Test
    public void aBoardBelowVersion30IsPolledWithD() throws Exception {
        connect("10", "2410");
        // 'D' is 68, the poll used below version 30.
        waitForText("debugArea", "D [68,56]");
        waitFor(() -> line("Battery").endsWith("V"), "battery");
        String angles = line("Angle");
        waitFor(() -> !line("Angle").equals(angles), "angles to move");
        assertNotEquals("", line("Cycle time"));
    }
}
