/*
 * Decodes realtime telemetry packets into one of two static RealtimeData buffers and publishes
 * that buffer by switching curRealtimeData. getRealtimeData therefore returns the last fully
 * parsed frame while the next frame is written into the other buffer. Newer packet ids carry extra
 * blocks, read only when the id reaches the matching threshold. After each frame, the board error
 * code goes to ErrorInfo and a GUI refresh is scheduled.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Date;

import javax.swing.SwingUtilities;

import sbgc.service.SerialCommand;

import simplebgc_gui.SimpleBGC_GUIApp;

public class RealtimeData
{
    private static RealtimeData tmp1 = new RealtimeData();
    private static RealtimeData tmp2 = new RealtimeData();
    private static RealtimeData curRealtimeData = tmp1;
    
    public Date regDate = new Date();
    public int[] acc = new int[3];
    public int[] gyro = new int[3];
    public int[] debug = new int[4];
    /**
     * Indexes follow RC_CHANNEL_* and RC_DATA_NAMES; each entry starts as RC_DATA_UNDEF until a
     * packet fills it.
     */
    public int[] rcData = {RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF};
    public float[] angle = new float[3];
    public float[] frameIMUAngle = new float[3];  //firmware 23+
    public float[] rc_angle = new float[3];
    public int cycleTime;
    public int i2cErrorCount;
    public int errorCode;
    public int bat_val;
    public boolean isPowered;
    public int curProfile;
    public int curIMU = 1;
    public int[] power = new int[3];
    public int[] balanceError = new int[3];
    public float[] frameAngle = new float[3];
    public boolean[] encoderEnabled = {false, false, false};
    
    public static final int RC_CHANNEL_ROLL = 0;
    public static final int RC_CHANNEL_PITCH = 1;
    public static final int RC_CHANNEL_YAW = 2;
    public static final int RC_CHANNEL_CMD = 3;
    public static final int RC_CHANNEL_FC_ROLL = 4;
    public static final int RC_CHANNEL_FC_PITCH = 5;
    
    public static final String RC_DATA_NAMES[] = {
        "RC_ROLL",
        "RC_PITCH",
        "RC_YAW",
        "RC_CMD",
        "EXT_FC_ROLL",
        "EXT_FC_PITCH",
    };
    public static final int RC_DATA_UNDEF = -8500;
    
    public static final float ANGLE14_DEGREE_SCALE = 0.0219726562F;
    public static final float ANGLE14_RAD_SCALE = 0.0003834952F;
    public static final int BALANCE_ERROR_MAX = 512;

    public static RealtimeData getRealtimeData() {
        return curRealtimeData;
    }

    public static void parse(SerialCommand cmd) throws IOException {
        // The buffers alternate, so a snapshot returned by getRealtimeData stays untouched only
        // until the frame after next starts filling it.
        RealtimeData tmp = (tmp1 == curRealtimeData) ? tmp2 : tmp1;
        synchronized (tmp) {
            tmp.regDate = new Date();
            // The plain realtime command maps to id 0, so it is compared against the thresholds as
            // the base layout.
            int id = cmd.id == SerialCommand.CMD_REALTIME_DATA ? 0 : cmd.id;
            for (int i = 0; i < 3; i++) {
                tmp.acc[i] = cmd.readWord();
                tmp.gyro[i] = cmd.readWord();
            }
            cmd.readWordArr(tmp.debug);
            cmd.readWordArr(tmp.rcData);
            for (int i = 0; i < 3; i++)
                tmp.angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
            // Fields skipped for older ids keep what this buffer held from its previous frame,
            // because buffers are reused rather than reset.
            if (id >= SerialCommand.CMD_REALTIME_DATA_3)
                for (int i = 0; i < 3; i++)
                    tmp.frameIMUAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
            for (int i = 0; i < 3; i++)
                tmp.rc_angle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
            tmp.cycleTime = cmd.readWord();
            tmp.i2cErrorCount = cmd.readWordUnsigned();
            tmp.errorCode = cmd.readByte();
            tmp.bat_val = cmd.readWord();
            tmp.isPowered = cmd.readByte() > 0;
            if (id >= SerialCommand.CMD_REALTIME_DATA_3)
                tmp.curIMU = cmd.readByte();
            tmp.curProfile = cmd.readByte();
            for (int i = 0; i < 3; i++)
                tmp.power[i] = cmd.readByte();
            if (id >= SerialCommand.CMD_REALTIME_DATA_4) {
                for (int i = 0; i < 3; i++)
                    tmp.frameAngle[i] = cmd.readWord() * ANGLE14_DEGREE_SCALE;
                int enc_bits = cmd.readByte();
                for (int i = 0; i < 3; i++)
                    tmp.encoderEnabled[i] = (enc_bits & (1 << i)) != 0;
                cmd.readWordArr(tmp.balanceError);
                for (int i = 0; i < 48; i++) cmd.readByte(); //reserved
            }
        }
        // If checkFinished throws, this frame is never published and the error code is not
        // forwarded.
        cmd.checkFinished();
        ErrorInfo.setBoardError(tmp.errorCode);
        curRealtimeData = tmp;
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SimpleBGC_GUIApp.mainView.updateRealtimeData();
                }
            });
        } catch (Exception ignore) {
        }
    }
    
}
