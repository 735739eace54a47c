/*
 * STAND-IN for the gimbal controller board (a device these machines lack). Not part of the
 * program and not a test: it is what the program talks to when it is tried here.
 *
 * It reads the program's frames on standard input and writes its answers on standard output, so
 * socat puts it behind a pty:
 *   socat PTY,link=/tmp/ttyBoard,raw,echo=0 EXEC:"java -cp target/simplebgc-gui.jar stubs/board/BoardStandIn.java 30 2439"
 * Arguments: board version (default 30), firmware version (default 2439), an error code to report
 * (default none). Every answer comes from the state it keeps: written parameters, profile names,
 * the active profile and the motors are read back as they were written. Like a board, it keeps the
 * board-wide parameters once and answers every profile with them; only a profile's own values
 * (BoardProfile) are kept per profile.
 */

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardProfile;
import sbgc.service.Checksum;
import sbgc.service.SerialCommand;

public class BoardStandIn {

    static int boardVer = 30;
    static int frwVer = 2439;
    static int errorCode = 0;
    static int numProfiles;
    static BoardParams params;
    static byte[] profileNames;
    static boolean motorsOn = false;
    static final long started = System.currentTimeMillis();
    static long loops = 0;
    static OutputStream out;

    public static void main(String[] args) throws Exception {
        // standard output carries the frames; the project's log lines go to standard error
        out = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out));
        System.setOut(System.err);
        if (args.length > 0) boardVer = Integer.parseInt(args[0]);
        if (args.length > 1) frwVer = Integer.parseInt(args[1]);
        if (args.length > 2) errorCode = Integer.parseInt(args[2]);
        numProfiles = boardVer >= 30 ? BoardParams.NUM_PROFILES_MAX : 3;
        // the layouts of the program's own BoardParams decide the id (87 below version 30, 22 from 30)
        BoardInfo info = new BoardInfo();
        info.boardVer = boardVer;
        BoardInfo.setBoardInfo(info);
        params = new BoardParams();
        params.gyroLPF = 1;
        for (int p = 0; p < numProfiles; p++) setDefaults(p);
        profileNames = new byte[numProfiles * BoardInfo.PROFILE_NAME_SIZE];
        System.err.println("Board stand-in: board version " + boardVer + ", firmware " + frwVer + ", error " + errorCode);

        DataInputStream in = new DataInputStream(System.in);
        while (true) {
            int c = in.read();
            if (c < 0) return;
            if (c != SerialCommand.START_BYTE) continue;
            int id = in.readUnsignedByte();
            int len = in.readUnsignedByte();
            Checksum header = new Checksum();
            header.update(id);
            header.update(len);
            if (!header.check(in.readUnsignedByte())) continue;
            byte[] payload = new byte[len];
            in.readFully(payload);
            if (!new Checksum(payload, len).check(in.readUnsignedByte())) continue;
            try {
                answer(new SerialCommand(id, payload));
            } catch (IOException e) {
                System.err.println("Board stand-in: bad command " + id + ": " + e);
            }
        }
    }

    /** Plausible settings for a gimbal, different for each profile. */
    static void setDefaults(int profile) {
        BoardProfile p = params.profiles[profile] = new BoardProfile();
        for (int i = 0; i < 3; i++) {
            p.P[i] = 10 + i + profile;
            p.I[i] = 8 + i;
            p.D[i] = 12 + i;
            p.power[i] = 120 + 10 * i;
            p.poles[i] = 14;
        }
    }

    /** The id of the read that matches a write: 87 to 82, 22 to 21 and 34 to 33. */
    static int readId(int writeId) {
        return writeId == 'W' ? 'R' : writeId - 1;
    }

    static void answer(SerialCommand cmd) throws Exception {
        switch (cmd.id) {
            case 'V': {
                SerialCommand a = new SerialCommand(86);
                a.writeByte(boardVer);
                a.writeWord(frwVer);
                a.writeByte(0);
                a.writeWord(BoardInfo.BOARD_FEATURE_3AXIS | BoardInfo.BOARD_FEATURE_BAT_MONITORING);
                a.write(new byte[12]);
                send(a);
                if (errorCode != 0) {
                    SerialCommand s = new SerialCommand(SerialCommand.CMD_SYSTEM_STATE);
                    s.writeWord(errorCode);
                    s.writeWord(217);
                    s.write(Arrays.copyOf("imu.c".getBytes("US-ASCII"), 32));
                    send(s);
                }
                break;
            }
            case SerialCommand.CMD_BOARD_INFO_3: {
                if (boardVer < 30) break;
                SerialCommand a = new SerialCommand(cmd.id);
                // Fixed bytes derived from the board version stand in for the identifiers a real
                // board reports.
                for (int i = 0; i < 9; i++) a.writeByte(0xD0 + i);
                for (int i = 0; i < 12; i++) a.writeByte(0x30 + boardVer + i);
                a.write(new byte[48]);
                send(a);
                break;
            }
            case SerialCommand.CMD_READ_PROFILE_NAMES: {
                SerialCommand a = new SerialCommand(cmd.id);
                a.write(profileNames);
                send(a);
                break;
            }
            case SerialCommand.CMD_WRITE_PROFILE_NAMES:
                cmd.read(profileNames);
                confirm(cmd.id);
                break;
            case 'R':
            case SerialCommand.CMD_READ_PARAMS_EXT: {
                // the filter block (33, 34) is on boards of version 30 and up
                if (cmd.id == SerialCommand.CMD_READ_PARAMS_EXT && boardVer < 30) break;
                SerialCommand w = params.formatWriteCommand(cmd.readByte(), cmd.id == SerialCommand.CMD_READ_PARAMS_EXT);
                send(new SerialCommand(readId(w.id), Arrays.copyOf(w.data, w.len)));
                break;
            }
            case 'W':
            case SerialCommand.CMD_WRITE_PARAMS_3:
            case SerialCommand.CMD_WRITE_PARAMS_EXT: {
                // the program's parse knows the layout by the id of the matching read
                SerialCommand r = new SerialCommand(readId(cmd.id), cmd.data);
                params.parse(r, r.readByte());
                confirm(cmd.id);
                break;
            }
            case SerialCommand.CMD_USE_DEFAULTS:
                setDefaults(cmd.readByte());
                confirm(cmd.id);
                break;
            case SerialCommand.CMD_REALTIME_DATA:
            case SerialCommand.CMD_REALTIME_DATA_3:
            case SerialCommand.CMD_REALTIME_DATA_4:
                send(realtimeData(cmd.id));
                break;
            case SerialCommand.CMD_DEBUG_VARS_INFO_3: {
                SerialCommand a = new SerialCommand(cmd.id);
                a.writeByte(4);
                debugVarInfo(a, "loop_count", 5);
                debugVarInfo(a, "imu_temp", 2);
                debugVarInfo(a, "pitch_speed", 4 | (2 << 4));
                debugVarInfo(a, "gain", 7);
                send(a);
                break;
            }
            case SerialCommand.CMD_DEBUG_VARS_3: {
                double t = seconds();
                SerialCommand a = new SerialCommand(cmd.id);
                a.writeWord((int) loops);
                a.writeWord((int) (loops >> 16));
                a.writeByteSigned(35 + (int) (5 * Math.sin(t / 10)));
                a.writeWord((int) (300 * Math.cos(t)));
                a.write(ByteBuffer.allocate(4).putFloat((float) (100 + 20 * Math.sin(t))).array());
                send(a);
                break;
            }
            case SerialCommand.CMD_SIGN_MESSAGE: {
                int signType = cmd.readByte();
                byte[] message = cmd.readBytes(cmd.getBytesAvailable());
                SerialCommand a = new SerialCommand(cmd.id);
                a.writeByte(signType);
                a.write(MessageDigest.getInstance("SHA-256").digest(message));
                send(a);
                break;
            }
            case SerialCommand.CMD_MOTORS_ON:
            case SerialCommand.CMD_MOTORS_OFF:
                motorsOn = cmd.id == SerialCommand.CMD_MOTORS_ON;
                confirm(cmd.id);
                break;
            // Reset here only clears the error code and confirms, while a real board restarts.
            case SerialCommand.CMD_RESET:
                errorCode = 0;
                confirm(cmd.id);
                break;
            // These calibrations are confirmed at once and change no state here, unlike a board,
            // which calibrates its sensors.
            case SerialCommand.CMD_CALIB_ACC:
            case SerialCommand.CMD_CALIB_GYRO:
            case SerialCommand.CMD_CALIB_EXT_GAIN:
            case SerialCommand.CMD_CALIB_POLES:
            case SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4:
            case SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4:
                confirm(cmd.id);
                break;
            default:
                break;
        }
    }

    static double seconds() {
        return (System.currentTimeMillis() - started) / 1000.0;
    }

    static int angle(double degrees) {
        return (int) Math.round(degrees / 0.0219726562);
    }

    /** The layout that RealtimeData.parse reads: 68 the shortest, 23 and 25 longer. */
    static SerialCommand realtimeData(int id) throws IOException {
        // Angles, speeds, voltage and cycle time are computed from the clock with sine and cosine,
        // unlike a board, which reports what it measures.
        double t = seconds();
        loops++;
        SerialCommand a = new SerialCommand(id);
        for (int i = 0; i < 3; i++) {
            a.writeWord((int) (200 * Math.sin(t + i)) + (i == 2 ? 512 : 0));
            a.writeWord((int) (40 * Math.cos(t * 2 + i)));
        }
        a.write(new byte[8]); // debug
        for (int i = 0; i < 6; i++) a.writeWord(i < 3 ? 1500 + (int) (100 * Math.sin(t + i)) : -8500);
        double[] angles = { 10 * Math.sin(t), 5 * Math.cos(t / 2), (t * 10) % 360 - 180 };
        for (double d : angles) a.writeWord(angle(d));
        if (id != 'D') for (double d : angles) a.writeWord(angle(d / 2));
        for (int i = 0; i < 3; i++) a.writeWord(angle(i == 2 ? 0 : angles[i] / 4));
        a.writeWord(800 + (int) (loops % 7));
        a.writeWord(0);
        a.writeByte(errorCode);
        a.writeWord(1260 - (int) (t / 60));
        a.writeByte(motorsOn ? 1 : 0);
        if (id != 'D') a.writeByte(1);
        a.writeByte(params.curProfile);
        for (int i = 0; i < 3; i++) a.writeByte(motorsOn ? params.profiles[params.curProfile].power[i] : 0);
        if (id == SerialCommand.CMD_REALTIME_DATA_4) {
            for (double d : angles) a.writeWord(angle(d / 3));
            a.writeByte(0);
            for (int i = 0; i < 3; i++) a.writeWord(motorsOn ? (int) (30 * Math.sin(t * 3 + i)) : 0);
            a.write(new byte[48]);
        }
        return a;
    }

    static void debugVarInfo(SerialCommand a, String name, int type) throws IOException {
        a.writeByte(name.length());
        a.write(name.getBytes("ISO-8859-1"));
        a.writeByte(type);
        a.writeWord(1);
    }

    static void confirm(int id) throws IOException {
        SerialCommand a = new SerialCommand(67);
        a.writeByte(id);
        send(a);
    }

    static synchronized void send(SerialCommand a) throws IOException {
        out.write(a.getBytes());
        out.flush();
    }
}
