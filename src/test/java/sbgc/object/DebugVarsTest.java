/*
 * Checks debug variable decoding. info builds a 253 frame holding a count, then for each variable
 * its name length, ISO-8859-1 name, type byte and a word, and passes it to parseInfo. That fills
 * the static list. A 254 frame then carries one value per variable in list order, decoded by parse
 * according to each type.
 */
package sbgc.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import sbgc.service.SerialCommand;

public class DebugVarsTest {

    @After
    public void tearDown() {
        DebugVars.setVars(null);
    }

    /**
     * Rebuilds the frame with only its written bytes, under the id the parser expects.
     */
    static SerialCommand frame(int id, SerialCommand cmd) {
        return new SerialCommand(id, Arrays.copyOf(cmd.data, cmd.len));
    }

    static void info(int... types) throws IOException {
        SerialCommand cmd = new SerialCommand(253);
        cmd.writeByte(types.length);
        for (int i = 0; i < types.length; i++) {
            String name = "var" + i;
            cmd.writeByte(name.length());
            cmd.write(name.getBytes("ISO-8859-1"));
            cmd.writeByte(types[i]);
            cmd.writeWord(1);
        }
        DebugVars.parseInfo(frame(253, cmd));
    }

    @Test
    public void everyTypeIsRead() throws Exception {
        // Upper bits of the type byte are split off: 5|0x20 becomes type 5 with axis 1, 6|0xC0
        // keeps flags 0xC0, and a plain type gives axis -1.
        info(1, 2, 3, 4, 5 | 0x20, 6 | 0xC0, 7);
        DebugVar[] vars = DebugVars.getVars();
        assertEquals("var4", vars[4].name);
        assertEquals(5, vars[4].type);
        assertEquals(1, vars[4].axis);
        assertEquals(-1, vars[0].axis);
        assertEquals(0xC0, vars[5].flags);
        // Types 1 to 7 read, in order: unsigned byte, signed byte, unsigned word, signed word, two
        // words low first (0x5678, 0x1234 → 0x12345678), the same as signed 32 bits (0xFFFE,
        // 0xFFFF → -2), and a float stored as its integer part (-12.7 → -12).
        SerialCommand values = new SerialCommand(254);
        values.writeByte(200);
        values.writeByteSigned(-5);
        values.writeWord(60000);
        values.writeWord(-300);
        values.writeWord(0x5678); values.writeWord(0x1234);
        values.writeWord(0xFFFE); values.writeWord(0xFFFF);
        values.write(ByteBuffer.allocate(4).putFloat(-12.7f).array());
        DebugVars.parse(frame(254, values));
        int[] expected = { 200, -5, 60000, -300, 0x12345678, -2, -12 };
        for (int i = 0; i < expected.length; i++)
            assertEquals(vars[i].name, expected[i], vars[i].value);
    }

    @Test
    public void anUnknownTypeIsRefused() throws Exception {
        // The first variable is a byte that reads 9 before type 8 fails, and that value is kept.
        info(1, 8);
        SerialCommand values = new SerialCommand(254);
        values.writeByte(9);
        values.writeByte(1);
        try {
            DebugVars.parse(frame(254, values));
            fail();
        } catch (IOException e) {
            assertEquals("Unsupported var type: 8", e.getMessage());
        }
        assertEquals(9, DebugVars.getVars()[0].value);
    }
}
