/*
 * Checks that board settings survive a write-then-read round trip and that saved settings merge
 * into a live board. filled gives each public instance field of the settings and of profile 1 its
 * own value, and formatWriteCommand encodes them. readInto relabels those bytes with the read
 * command id and hands them to parse, and compare checks profile 1. The board version installed by
 * setBoard chooses the layout: version 10 yields the single frame 87, while version 30 yields the
 * main frame 22 plus frame 34.
 */
package sbgc.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import sbgc.service.SerialCommand;

/**
 * Each write layout is read back by its read layout: 87 by 82, 22 by 21, 34 by 33.
 */
public class BoardParamsTest {

    /** Fields that the short layout (82, 87) and the main block leave out. */
    static final List<String> NOT_IN_SHORT_LAYOUT = Arrays.asList("frameAxisTop", "frameAxisRight", "frame_imu_pos",
            "rcMemory", "encoder_offset", "encoder_fld_offset", "manual_set_time", "motor_heating_factor",
            "motor_cooling_factor", "notchFreq1", "notchFreq2", "notchFreq3", "notchWidth1", "notchWidth2",
            "notchWidth3", "notchEnabled1", "notchEnabled2", "notchEnabled3", "lpfFreq", "lpfEnabled");

    /**
     * BoardInfo is held statically, so it is cleared after every test to keep one test's board
     * version out of the next.
     */
    @After
    public void tearDown() {
        BoardInfo.setBoardInfo(null);
    }

    /**
     * Only boardVer is set, because these tests rely on the version alone: 10 gives command 87,
     * and 30 gives commands 22 and 34.
     */
    static void setBoard(int boardVer) {
        BoardInfo info = new BoardInfo();
        info.boardVer = boardVer;
        BoardInfo.setBoardInfo(info);
    }

    /** Every field of the shared settings and of profile 1 gets its own value. */
    static BoardParams filled(List<String> skip) throws Exception {
        BoardParams params = new BoardParams();
        // One counter runs across both objects, so neighbouring fields never share a value.
        // Because of the % 100, values cycle through 0..99: the 100th value written is 0.
        int value = 1;
        for (Object target : new Object[] { params, params.profiles[1] })
            for (Field f : target.getClass().getFields()) {
                // Fields starting with cur are set by hand below, and the profiles array is
                // reached through the second target rather than filled.
                if (Modifier.isStatic(f.getModifiers()) || skip.contains(f.getName()) || f.getName().startsWith("cur")
                        || f.getName().equals("profiles"))
                    continue;
                // Arrays are filled in place through the reference the constructor created, so
                // their lengths stay as allocated.
                Object v = f.get(target);
                // Booleans follow the counter's parity: value 7 gives false and 8 gives true. Any
                // other field receives an Integer, which reflection unboxes into the primitive
                // field.
                if (v instanceof int[])
                    for (int i = 0; i < ((int[]) v).length; i++)
                        ((int[]) v)[i] = value++ % 100;
                else if (v instanceof boolean[])
                    for (int i = 0; i < ((boolean[]) v).length; i++)
                        ((boolean[]) v)[i] = value++ % 2 == 0;
                else if (v instanceof Boolean)
                    f.set(target, value++ % 2 == 0);
                else
                    f.set(target, value++ % 100);
            }
        // Fixed values that the tests expect back after parsing.
        params.curIMU = 2;
        params.curProfile = 3;
        return params;
    }

    /**
     * Bytes are cut to len, because data may be longer than what was written. The first byte is
     * the profile number, which must be 1 since every write here targets profile 1; parse then
     * reads the rest.
     */
    static void readInto(BoardParams read, SerialCommand written, int readId) throws Exception {
        SerialCommand cmd = new SerialCommand(readId, Arrays.copyOf(written.data, written.len));
        int profile = cmd.readByte();
        assertEquals(1, profile);
        read.parse(cmd, profile);
    }

    @Test
    public void shortLayoutIsReadBack() throws Exception {
        setBoard(10);
        // Fields missing from the short layout keep their defaults on both sides, so compare still
        // holds even though 82 never carries them.
        BoardParams written = filled(NOT_IN_SHORT_LAYOUT);
        SerialCommand cmd = written.formatWriteCommand(1, true);
        assertEquals(87, cmd.id);
        BoardParams read = new BoardParams();
        readInto(read, cmd, 82);
        assertTrue(written.compare(read, 1));
        assertEquals(3, read.curProfile);
    }

    @Test
    public void longLayoutAndFilterBlockAreReadBack() throws Exception {
        setBoard(30);
        BoardParams written = filled(Arrays.<String>asList());
        SerialCommand main = written.formatWriteCommand(1, false);
        SerialCommand ext = written.formatWriteCommand(1, true);
        assertEquals(22, main.id);
        assertEquals(34, ext.id);
        // Both frames are parsed into the same object, so compare sees the union of the main and
        // extension fields.
        BoardParams read = new BoardParams();
        readInto(read, main, 21);
        readInto(read, ext, 33);
        assertTrue(written.compare(read, 1));
        assertEquals(2, read.curIMU);
        assertEquals(3, read.curProfile);
    }

    @Test
    public void aWrongProfileOrLengthIsRefused() throws Exception {
        setBoard(30);
        BoardParams written = filled(Arrays.<String>asList());
        SerialCommand main = written.formatWriteCommand(1, false);
        try {
            // The frame is intact, but the profile argument 5 is refused before its content
            // counts.
            new BoardParams().parse(new SerialCommand(21, Arrays.copyOf(main.data, main.len)), 5);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Wrong profile 5", e.getMessage());
        }
        // One extra byte is appended. The profile byte is consumed first, as readInto does, so
        // parse ends with exactly 1 byte left.
        SerialCommand longer = new SerialCommand(21, Arrays.copyOf(main.data, main.len + 1));
        longer.readByte();
        try {
            new BoardParams().parse(longer, 1);
            fail();
        } catch (java.io.IOException e) {
            assertEquals("Wrong command format: left 1 bytes", e.getMessage());
        }
    }

    @Test
    public void joinMergesIntoTheSelectedProfileOnly() throws Exception {
        BoardParams current = new BoardParams();
        BoardParams saved = filled(Arrays.<String>asList());
        BoardProfile profile = saved.profiles[1];
        // A two-element array gives rcMap a length different from the board's own.
        profile.rcMap = new int[] { 1, 2 };
        // The saved profile goes to index 2, the other profiles come from current, and curProfile
        // becomes 2.
        BoardParams joined = new BoardParamsSavedData(saved, profile, null).join(current, 2, null);
        assertSame(profile, joined.profiles[2]);
        assertSame(current.profiles[0], joined.profiles[0]);
        assertEquals(2, joined.curProfile);
        // an array of another length takes the board's
        assertSame(current.profiles[2].rcMap, joined.profiles[2].rcMap);
        try {
            // Index 5 is refused, and the inner exception text is wrapped in the outer message.
            new BoardParamsSavedData(saved, profile, null).join(current, 5, null);
            fail();
        } catch (Exception e) {
            assertEquals("Error applying loaded params: java.lang.Exception: Current board params implementation"
                    + " does not support more than 5 profiles!", e.getMessage());
        }
    }
}
