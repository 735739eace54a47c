/*
 * Builds realtime frames for ids 68, 23 and 25 field by field and checks what RealtimeData.parse
 * stores. getRealtimeData returns the result. The frame length must match the layout exactly:
 * otherwise parse throws IOException and the previous data stays. The error code byte becomes the
 * board error in ErrorInfo, which tearDown resets.
 */
package sbgc.object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import sbgc.service.SerialCommand;

/**
 * The realtime layouts: 68 the shortest, 23 adds the frame IMU angles and the IMU, 25 adds the frame
 * angles, encoders and balance errors.
 */
public class RealtimeDataTest {

    @After
    public void tearDown() {
        ErrorInfo.setBoardError(0);
    }

    /** Angles are in units of 0.02197 degrees: 4096 is 90 degrees. */
    static SerialCommand realtime(int id) throws IOException {
        SerialCommand cmd = new SerialCommand(id);
        // Values 1..6 alternate between acc and gyro, so acc reads 1, 3, 5 and gyro 2, 4, 6.
        for (int i = 1; i <= 6; i++) cmd.writeWord(i); // acc and gyro, interleaved
        for (int i = 0; i < 4; i++) cmd.writeWord(0);  // debug
        // Two channels carry 1500, and the rest are marked undefined.
        for (int i = 0; i < 6; i++) cmd.writeWord(i < 2 ? 1500 : RealtimeData.RC_DATA_UNDEF);
        // At 4096 per 90 degrees, 4096, -4096 and 2048 read as 90, -90 and 45 degrees.
        cmd.writeWord(4096); cmd.writeWord(-4096); cmd.writeWord(2048);
        // Frame IMU angles: 2048 gives 45 degrees.
        if (id != 68) { cmd.writeWord(2048); cmd.writeWord(0); cmd.writeWord(0); }
        // The first RC angle, 1024, reads as 22.5 degrees.
        cmd.writeWord(1024); cmd.writeWord(0); cmd.writeWord(0);
        cmd.writeWord(800);  // cycle time
        cmd.writeWord(3);    // I2C errors
        // Code 2 is expected to set ERR_CALIB_ACC.
        cmd.writeByte(2);    // error code
        cmd.writeWord(1180); // battery
        cmd.writeByte(1);    // motors on
        if (id != 68) cmd.writeByte(BoardParams.IMU_TYPE_FRAME);
        cmd.writeByte(4);    // profile
        cmd.writeByte(100); cmd.writeByte(110); cmd.writeByte(120);
        // Frame angles come first: -2048 gives -45 degrees. Encoder mask 5 is binary 101, which
        // enables roll and yaw but not the middle axis. The 48 zero bytes fill out the remainder
        // of the 25 layout.
        if (id == 25) {
            cmd.writeWord(-2048); cmd.writeWord(0); cmd.writeWord(0);
            cmd.writeByte(5); // encoders of roll and yaw
            cmd.writeWord(-7); cmd.writeWord(8); cmd.writeWord(9);
            cmd.write(new byte[48]);
        }
        return new SerialCommand(id, Arrays.copyOf(cmd.data, cmd.len));
    }

    @Test
    public void everyLayoutIsRead() throws Exception {
        // The common fields are checked for all three ids, and the extra fields only for the
        // layouts that carry them.
        for (int id : new int[] { 68, 23, 25 }) {
            RealtimeData.parse(realtime(id));
            RealtimeData d = RealtimeData.getRealtimeData();
            assertArrayEquals(new int[] { 1, 3, 5 }, d.acc);
            assertArrayEquals(new int[] { 2, 4, 6 }, d.gyro);
            assertArrayEquals(new float[] { 90f, -90f, 45f }, d.angle, 0.01f);
            assertEquals(22.5f, d.rc_angle[0], 0.01f);
            assertEquals(RealtimeData.RC_DATA_UNDEF, d.rcData[2]);
            assertEquals(800, d.cycleTime);
            assertEquals(3, d.i2cErrorCount);
            assertEquals(1180, d.bat_val);
            assertTrue(d.isPowered);
            assertEquals(4, d.curProfile);
            assertArrayEquals(new int[] { 100, 110, 120 }, d.power);
            assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_CALIB_ACC));
            if (id != 68) {
                assertEquals(45f, d.frameIMUAngle[0], 0.01f);
                assertEquals(BoardParams.IMU_TYPE_FRAME, d.curIMU);
            }
            if (id == 25) {
                assertEquals(-45f, d.frameAngle[0], 0.01f);
                assertArrayEquals(new int[] { -7, 8, 9 }, d.balanceError);
                assertTrue(d.encoderEnabled[0] && !d.encoderEnabled[1] && d.encoderEnabled[2]);
            }
        }
    }

    @Test
    public void aFrameOfTheWrongLengthKeepsTheLastData() throws Exception {
        RealtimeData.parse(realtime(23));
        RealtimeData last = RealtimeData.getRealtimeData();
        SerialCommand shortFrame = realtime(25);
        // Dropping one byte makes frame 25 too short.
        shortFrame.len -= 1;
        try {
            RealtimeData.parse(shortFrame);
            fail();
        } catch (IOException expected) {
        }
        // Arrays.copyOf pads with two zero bytes, which parse reports as left over.
        SerialCommand longFrame = new SerialCommand(68, Arrays.copyOf(realtime(68).data, realtime(68).len + 2));
        try {
            RealtimeData.parse(longFrame);
            fail();
        } catch (IOException expected) {
            assertEquals("Wrong command format: left 2 bytes", expected.getMessage());
        }
        // Both failures leave the same instance in place.
        assertSame(last, RealtimeData.getRealtimeData());
    }
}
