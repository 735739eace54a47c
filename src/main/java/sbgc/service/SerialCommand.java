/*
 * Holds one command frame: an id and a payload buffer with two cursors. len marks the end of the
 * written data and pos the next byte to read. Writers append at len and throw IOException when the
 * buffer is full. Readers consume from pos, decode integers little-endian with the low byte first,
 * and throw IOException rather than read past len. getBytes wraps the payload with a start byte,
 * the id, the length and two checksums, and checkFinished confirms that a reader consumed the
 * whole payload.
 */
package sbgc.service;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import sbgc.utils.HexUtil;

public class SerialCommand {

    // sign types
    public static final int SIGN_TYPE_FULL             = 0x01;
    public static final int SIGN_TYPE_FIRMWARE_UPDATE  = 0x02;
    public static final int SIGN_TYPE_AUTH_GUI         = 0x03;
    public static final int SIGN_TYPE_CHECK_FIRMWARE   = 0x04;
    public static final int SIGN_TYPE_ACTIVATE         = 0x05;

    // memory allocated for buffer
    public static final int MAX_SIZE = 512;

    public static final byte START_BYTE = '>';

    public static final int CMD_READ_PARAMS = 'R';
    public static final int CMD_WRITE_PARAMS = 'W';
    public static final int CMD_REALTIME_DATA = 'D';
    public static final int CMD_BOARD_INFO = 'V';

    public static final int CMD_CALIB_ACC = 'A';
    public static final int CMD_CALIB_GYRO = 'g';
    public static final int CMD_CALIB_EXT_GAIN = 'G';
    public static final int CMD_USE_DEFAULTS = 'F';
    public static final int CMD_CALIB_POLES = 'P';
    public static final int CMD_RESET = 'r';
    public static final int CMD_WRITE_LICENSE = 'L';
    public static final int CMD_ACTIVATE = 'a';
    public static final int CMD_HELPER_DATA = 'H';
    public static final int CMD_CALIB_OFFSET = 'O';

    public static final int CMD_CALIB_BAT = 'B';

    public static final int CMD_MOTORS_ON = 'M';
    public static final int CMD_MOTORS_OFF = 'm';

    public static final int CMD_CONFIRM = 'C';

    // cmd v3.x

    public static final int CMD_BOARD_INFO_3         = 20;
    public static final int CMD_READ_PARAMS_3        = 21;
    public static final int CMD_WRITE_PARAMS_3       = 22;
    public static final int CMD_REALTIME_DATA_3      = 23;
    public static final int CMD_SELECT_IMU_3         = 24;

    public static final int CMD_REALTIME_DATA_4      = 25;
    public static final int CMD_ENCODERS_CALIB_OFFSET_4        = 26;
    public static final int CMD_ENCODERS_CALIB_FLD_OFFSET_4    = 27;
    public static final int CMD_READ_PROFILE_NAMES   = 28;
    public static final int CMD_WRITE_PROFILE_NAMES  = 29;
    public static final int CMD_QUEUE_PARAMS_INFO_3  = 30;
    public static final int CMD_SET_PARAMS_3         = 31;
    public static final int CMD_SAVE_PARAMS_3        = 32;
    public static final int CMD_READ_PARAMS_EXT      = 33;
    public static final int CMD_WRITE_PARAMS_EXT     = 34;
    public static final int CMD_DEBUG_VARS_INFO_3 	 = 253;
    public static final int CMD_DEBUG_VARS_3		 = 254;

    public static final int CMD_SIGN_MESSAGE         = 50;
    public static final int CMD_BOOT_MODE            = 51;
    public static final int CMD_SYSTEM_STATE         = 52;

    public final int id;
    public byte[] data = null;
    /**
     * Read cursor; startReading rewinds it to 0.
     */
    public int pos = 0;
    /**
     * Count of payload bytes. It is the write cursor for built commands and the array length for
     * wrapped ones, and in both cases it is the read limit.
     */
    public int len;

    public SerialCommand(int id) {
        this(id, 0);
    }

    public int getId() {
        return id;
    }

    /**
     * The size argument is not used; the buffer is always MAX_SIZE bytes.
     */
    public SerialCommand(int id, int size) {
        this.id = id;
        data = new byte[MAX_SIZE];
        len = 0;
    }

    /**
     * Keeps the given array itself, so data.length equals len and any later write throws an
     * overflow IOException.
     */
    public SerialCommand(int id, byte[] data) {
        this.id = id;
        this.data = data;
        len = data.length;
    }

    public void startReading() {
        pos = 0;
    }

    /**
     * The frame is the start byte, id, len, a header checksum over id and len, the payload, then a
     * checksum over the payload. That makes len + 5 bytes, for example 5 for an empty board-info
     * request. id and len are each written as one byte, so only their low 8 bits reach the frame.
     */
    public byte[] getBytes() {
        Checksum cs = new Checksum();
        cs.update(id);
        cs.update(len);
        byte[] buf = new byte[len + 5];
        buf[0] = START_BYTE;
        buf[1] = (byte) id;
        buf[2] = (byte) len;
        buf[3] = (byte) cs.get();
        System.arraycopy(data, 0, buf, 4, len);
        buf[buf.length - 1] = (byte) new Checksum(data, len).get();
        return buf;
    }

    @Override
    public String toString() {
        // Prints the id as a character and as a number, then each payload byte in hex without zero
        // padding, then the payload checksum.
        StringBuffer str = new StringBuffer((char) id + " [" + id + "," + len + "] [");
        for (int i = 0; i < len; i++) {
            str.append(Integer.toHexString(data[i] & 0xff));
            str.append(" ");
        }
        str.append("] " + Integer.toHexString(new Checksum(data, len).get()));

        return str.toString();
    }

    // read one byte only (8 bits) from buffer
    public int readByte() throws IOException {
        // Masking with 0xff yields 0..255, whereas readByteSigned returns -128..127.
        if (pos < len) {
            return data[pos++] & 0xff;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    //read 3 bytes
    public int[] readByte3() throws IOException {
        final int[] arr = new int[3];
        for (int i = 0; i < 3; i++) {
            arr[i] = readByte();
        }
        return arr;
    }

    public void readByteArr(int[] arr) throws IOException {
        for (int i=0; i < arr.length; i++) {
            arr[i] = readByte();
        }
    }

    // read one byte signed
    public int readByteSigned() throws IOException {
        if (pos < len) {
            return data[pos++];
        } else {
            throw new IOException("Limit reached!");
        }
    }

    // signed 16bits
    public int readWord() throws IOException {
        if (pos + 2 <= len) {
            // Adds the low byte unsigned to the high byte sign-extended, so bytes FE FF give 254 +
            // (-256) = -2. Java evaluates the two pos++ left to right, so the low byte is read
            // first.
            return (data[pos++] & 0xff) + (data[pos++] << 8);
        } else {
            throw new IOException("Limit reached!");
        }
    }

    // read 3 words
    public int[] readWord3() throws IOException {
        final int[] arr = new int[3];
        for (int i = 0; i < 3; i++) {
            arr[i] = readWord();
        }
        return arr;
    }

    public void readWordArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = readWord();
        }
    }

    public int readWordUnsigned() throws IOException {
        if (pos + 2 <= len) {
            // Both bytes are masked, giving 0..65535; for example, FE FF gives 65534.
            return (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
        } else {
            throw new IOException("Limit reached!");
        }
    }

    // signed 32bits
    public int readDWord() throws IOException {
        // Adds the low word unsigned to the signed high word shifted by 16, so four bytes decode
        // as a signed 32-bit little-endian value.
        return readWordUnsigned() + (readWord() << 16);
    }

    /**
     * Uses the same layout as readDWord. A high word of 0x8000 or more still comes out as a
     * negative int, because the result is an int.
     */
    public int readDWordUnsigned() throws IOException {
        return readWordUnsigned() + (readWordUnsigned() << 16);
    }

    public float readFloat() throws IOException {
        // Unlike the integer readers, floats are decoded big-endian.
        if (pos + 4 <= len) {
            // wrap sets the buffer's position to pos, so getFloat reads the four bytes that start
            // there.
            float f = ByteBuffer.wrap(data, pos, 4).order(ByteOrder.BIG_ENDIAN).getFloat();
            pos += 4;
            return f;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public boolean readBoolean() throws IOException {
        return readByte() == 1;
    }

    public String readString() throws IOException {
        // One length byte (0..255) comes before the characters. If the check below fails, that
        // byte has already been consumed.
        final int size = readByte();
        if (pos + size <= len) {
            // ISO-8859-1 maps each byte to one char, so the string length equals size.
            final String s = new String(data, pos, size, Charset.forName("ISO-8859-1"));
            pos += size;
            return s;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public void read(byte[] buf) throws IOException {
        if (pos + buf.length <= len) {
            System.arraycopy(data, pos, buf, 0, buf.length);
            pos += buf.length;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public byte[] readBytes(int size) throws IOException {
        if (pos + size <= len) {
            byte buf[] = new byte[size];
            System.arraycopy(data, pos, buf, 0, size);
            pos = pos + size;
            return buf;
        } else {
            throw new IOException("Limit reached!");
        }
    }

    public void write(byte[] buf) throws IOException {
        // Checks against the array length rather than MAX_SIZE, so the bound also holds for
        // wrapped arrays.
        if (len + buf.length <= data.length) {
            System.arraycopy(buf, 0, data, len, buf.length);
            len += buf.length;
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }
    
    public void writeByte(int val) throws IOException {
        if (len < data.length) {
            data[len++] = (byte) (val & 0xff);
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }

    public void writeByteArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            writeByte(arr[i]);
        }
    }

    public void writeByteSigned(int val) throws IOException {
        if (len < data.length) {
            data[len++] = (byte) val;
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }
    
    public void writeWord(int val) throws IOException {
        // Writes the low byte first, matching readWord and readWordUnsigned; for example, -2 is
        // written as FE FF.
        if (len + 2 <= data.length) {
            data[len++] = (byte) (val & 0xff);
            data[len++] = (byte) ((val >> 8) & 0xff);
        } else {
            throw new IOException("Buffer oferflow!");
        }
    }

    public void writeWordArr(int[] arr) throws IOException {
        for (int i = 0; i < arr.length; i++) {
            writeWord(arr[i]);
        }
    }

    public void writeBoolean(boolean val) throws IOException {
        // Written as 1 or 0, and readBoolean treats only 1 as true.
        writeByte(val ? 1 : 0);
    }

    /**
     * Bytes left to read; this is 0 once a reader has consumed the whole payload.
     */
    public int getBytesAvailable() {
        return len - pos;
    }

    public int getChecksum() {
        return new Checksum(data, len).get();
    }

    /**
     * Call after reading every field. Leftover bytes mean the payload was longer than the reader
     * expected.
     */
    public void checkFinished() throws IOException {
        if (getBytesAvailable() != 0) {
            throw new IOException("Wrong command format: left " + getBytesAvailable() + " bytes");
        }
    }

    // cmds generator stuff

    public static SerialCommand getCommandSignMessage(String message, int signType) throws Exception {
        // The payload is one sign-type byte followed by the bytes HexUtil.fromHex returns for
        // message. A result that does not fit in the buffer makes write throw.
        final SerialCommand command = new SerialCommand(CMD_SIGN_MESSAGE);
        command.writeByte(signType);
        command.write(HexUtil.fromHex(message));
        return command;
    }

}
