package simplebgc_gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static simplebgc_gui.GuiTestSupport.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Read, write, use defaults, profile names, save and load.
 */
public class ParamsTest {

    @AfterClass
    public static void tearDown() throws Exception {
        disconnect();
        stopBoard();
    }

    /**
     * Linear search of column 0; an unknown field name fails the test instead of giving -1.
     */
    static int row(JTable table, String field) {
        for (int row = 0; row < table.getRowCount(); row++)
            if (table.getValueAt(row, 0).equals(field))
                return row;
        throw new AssertionError("No parameter " + field);
    }

    /**
     * The cast relies on the table holding every value as text.
     */
    static String value(String field) {
        JTable table = find("paramsTable");
        return (String) table.getValueAt(row(table, field), 1);
    }

    /**
     * Goes through setValueAt on the event thread, the path the cell editor takes, so the table's
     * parsing and checks run. A refused value opens a modal message, which would block
     * invokeAndWait, so refusals are sent with invokeLater.
     */
    static void edit(final String field, final String value) {
        final JTable table = find("paramsTable");
        onEdt(() -> table.setValueAt(value, row(table, field), 1));
    }

    /**
     * The combo box index is the profile number.
     */
    static void selectProfile(final int profile) {
        onEdt(() -> ((JComboBox) find("profileList")).setSelectedIndex(profile));
    }

    @Test
    public void everyProfileIsRead() throws Exception {
        connect("30", "2439");
        assertEquals(5, ((JComboBox) find("profileList")).getItemCount());
        selectProfile(0);
        assertEquals("10, 11, 12", value("P"));
        assertEquals("120, 130, 140", value("power"));
        selectProfile(2);
        assertEquals("12, 13, 14", value("P"));
        assertEquals("1", value("gyroLPF"));
    }

    @Test
    public void editedValuesAreWrittenAndReadBack() throws Exception {
        for (String[] board : new String[][] { { "30", "2439" }, { "10", "2410" } }) {
            connect(board);
            selectProfile(1);
            assertEquals("11, 12, 13", value("P"));
            // P and useModel belong to the profile, lpfFreq to the filter block, and gyroLPF is
            // board-wide.
            edit("P", "30, 31, 32");
            edit("useModel", "true");
            edit("lpfFreq", "100, 110, 120");
            edit("gyroLPF", "5");
            click("writeButton");
            waitForText("statusLabel", "Profile is written");
            reconnect();
            selectProfile(1);
            assertEquals("30, 31, 32", value("P"));
            assertEquals("true", value("useModel"));
            // a board-wide value is the same in every profile; a profile's own values stay its own
            assertEquals("5", value("gyroLPF"));
            selectProfile(2);
            // Profile 2 keeps its default 12, 13, 14, because only profile 1 was written.
            assertEquals("12, 13, 14", value("P"));
            assertEquals("5", value("gyroLPF"));
            selectProfile(1);
            // the filter block (33, 34) is on boards of version 30 and up
            if (board[0].equals("30"))
                assertEquals("100, 110, 120", value("lpfFreq"));
        }
    }

    @Test
    public void aValueThatDoesNotParseIsRefused() throws Exception {
        connect("30", "2439");
        final JTable table = find("paramsTable");
        // A non-number among P's values, two values where P needs three, and a word useModel
        // refuses.
        for (String wrong : new String[] { "1, x, 3", "1, 2", "yes" }) {
            final String field = wrong.equals("yes") ? "useModel" : "P";
            // invokeLater, because the refusal message is modal and stays open until closeMessage
            // closes it.
            SwingUtilities.invokeLater(() -> table.setValueAt(wrong, row(table, field), 1));
            assertEquals("The value \"" + wrong + "\" does not fit " + field, closeMessage());
        }
        assertEquals("10, 11, 12", value("P"));
        assertEquals("false", value("useModel"));
    }

    @Test
    public void useDefaultsBringsTheBoardsDefaultsBack() throws Exception {
        connect("30", "2439");
        selectProfile(0);
        edit("P", "50, 50, 50");
        click("writeButton");
        waitForText("statusLabel", "Profile is written");
        click("defaultsButton");
        // the parameters are read again 5 s later
        waitFor(() -> value("P").equals("10, 11, 12"), "defaults");
    }

    @Test
    public void aRenamedProfileKeepsItsName() throws Exception {
        connect("30", "2439");
        selectProfile(1);
        onEdt(() -> ((JTextField) find("profileName")).setText("Pan fast"));
        click("saveNamesButton");
        waitForText("statusLabel", "Command is confirmed");
        reconnect();
        JComboBox profiles = find("profileList");
        // Index 0 still shows its first name, so only the selected profile was renamed.
        assertEquals("Pan fast", profiles.getItemAt(1));
        assertEquals("Profile 1", profiles.getItemAt(0));

        // A 49-character name is refused, and the message counts profiles from 1, so index 1 is
        // named Profile 2.
        char[] longName = new char[49];
        Arrays.fill(longName, 'x');
        onEdt(() -> ((JTextField) find("profileName")).setText(new String(longName)));
        SwingUtilities.invokeLater(() -> ((javax.swing.JButton) find("saveNamesButton")).doClick());
        assertEquals("Profile 2 name is too long!", closeMessage());
        assertEquals("Pan fast", profiles.getItemAt(1));
    }

    @Test
    public void aSavedProfileIsLoadedBack() throws Exception {
        connect("30", "2439");
        selectProfile(3);
        File file = File.createTempFile("profile", ".xml");
        file.deleteOnExit();
        chooseFile("saveFileButton", file);
        waitForText("statusLabel", "Profile is saved");
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("<saved-configuration>"));
        // These edits stay in the table and are not written; loading must restore both the
        // profile's P and the board-wide gyroLPF.
        edit("P", "1, 2, 3");
        edit("gyroLPF", "3");
        chooseFile("loadFileButton", file);
        waitForText("statusLabel", "Profile is loaded");
        assertEquals("13, 14, 15", value("P"));
        assertEquals("1", value("gyroLPF"));

        File other = File.createTempFile("other", ".xml");
        other.deleteOnExit();
        // Well-formed XML under another root element is refused with a message, and the table
        // keeps the loaded values.
        Files.write(other.toPath(), "<list><string>x</string></list>".getBytes("UTF-8"));
        chooseFile("loadFileButton", other);
        String message = closeMessage();
        assertTrue(message, message.startsWith("Can't load " + other.getName()));
        assertEquals("13, 14, 15", value("P"));
    }
}
