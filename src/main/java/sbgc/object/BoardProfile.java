/*
 * Holds the settings of one board profile as public fields, most of them three-element per-axis
 * arrays, and gives the class value semantics. clone makes a copy that shares no array with the
 * original, and equals compares every field by content. BoardParamsSavedData.join replaces any
 * loaded array whose length differs from the board's, so the initializer sizes here define the
 * expected layout.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Arrays;

@XStreamAlias("profile")
public class BoardProfile implements Cloneable{
    /**
     * Arrays have three elements unless sized otherwise; extFCGain and rcMix have two and rcMap
     * has six.
     */
    public int[] P = {0, 0, 0};
    public int[] I = {0, 0, 0};
    public int[] D = {0, 0, 0};
    public int angleAccLimit = 0;
    public int[] power = {0, 0, 0};
    public int[] boosterPower = {0, 0, 0};
    public boolean[] invert = {false, false, false};
    public int[] poles = {0, 0, 0};
    public int[] extFCGain = {0, 0};
    public int[] rcMinAngle = {0, 0, 0};
    public int[] rcMaxAngle = {0, 0, 0};
    public int[] rcMode = {0, 0, 0};
        /**
         * The RC_MODE_* constants are static and sit next to rcMode; PWM_FREQ_* and FOLLOW_MODE_*
         * likewise follow pwmFreq and followMode.
         */
        public static final int RC_MODE_ANGLE = 0;
        public static final int RC_MODE_SPEED = 1;
    public int[] rcLPF = {0, 0, 0};
    public int[] rcSpeed = {0, 0, 0};
    public int[] rcFollow = {0, 0, 0};
    public int gyroTrust = 0;
    public boolean useModel = false;
    public int pwmFreq = 0;
        public static final int PWM_FREQ_LOW = 0;
        public static final int PWM_FREQ_HIGH = 1;
    public int serialSpeed = 0;
    public int[] rcTrim = {0, 0, 0};
    /**
     * rcDeadband and followDeadband are the only int settings here with non-zero defaults, 10 and
     * 50.
     */
    public int rcDeadband = 10;
    public int rcExpoRate = 0;
    public int rcVirtMode = 0;
    public int[] rcMap = {0, 0, 0, 0, 0, 0};
    public int[] rcMix = {0, 0};
    public int followMode = 0;
        public static final int FOLLOW_MODE_DISABLED = 0;
        public static final int FOLLOW_MODE_FC = 1;
        public static final int FOLLOW_MODE_PITCH = 2;
    public int followDeadband = 50;
    public int followExpoRate = 0;
    public int follow_roll_mix_start = 0;
    public int follow_roll_mix_range = 0;
    public int[] followSpeed = {0, 0, 0};
    public boolean frameAngleFromMotors = false;
    /**
     * Three numbered notch filter sets follow, each with a per-axis frequency, width and enabled
     * flag, then one per-axis low-pass set.
     */
    public int[] notchFreq1 = {0, 0, 0};
    public int[] notchFreq2 = {0, 0, 0};
    public int[] notchFreq3 = {0, 0, 0};
    public int[] notchWidth1 = {0, 0, 0};
    public int[] notchWidth2 = {0, 0, 0};
    public int[] notchWidth3 = {0, 0, 0};
    public boolean[] notchEnabled1 = {false, false, false};
    public boolean[] notchEnabled2 = {false, false, false};
    public boolean[] notchEnabled3 = {false, false, false};
    public int[] lpfFreq = {0, 0, 0};
    public boolean[] lpfEnabled = {false, false, false};

    /**
     * The return type is narrowed to BoardProfile so callers need no cast.
     */
    @Override
    public BoardProfile clone() throws CloneNotSupportedException {
        // super.clone copies primitive fields and copies array fields by reference, so each array
        // is then replaced by its own copy. A new array field left out of this list would stay
        // shared, and editing the clone would change the original.
        BoardProfile copy = (BoardProfile)super.clone();
        // After cloning, setting copy.P[0] = 5 leaves P[0] unchanged.
        copy.P = Arrays.copyOf(P, P.length);
        copy.I = Arrays.copyOf(I, I.length);
        copy.D = Arrays.copyOf(D, D.length);
        copy.power = Arrays.copyOf(power, power.length);
        copy.boosterPower = Arrays.copyOf(boosterPower, boosterPower.length);
        copy.invert = Arrays.copyOf(invert, invert.length);
        copy.poles = Arrays.copyOf(poles, poles.length);
        copy.extFCGain = Arrays.copyOf(extFCGain, extFCGain.length);
        copy.rcMinAngle = Arrays.copyOf(rcMinAngle, rcMinAngle.length);
        copy.rcMaxAngle = Arrays.copyOf(rcMaxAngle, rcMaxAngle.length);
        copy.rcMode = Arrays.copyOf(rcMode, rcMode.length);
        copy.rcLPF = Arrays.copyOf(rcLPF, rcLPF.length);
        copy.rcSpeed = Arrays.copyOf(rcSpeed, rcSpeed.length);
        copy.rcFollow = Arrays.copyOf(rcFollow, rcFollow.length);
        copy.rcTrim = Arrays.copyOf(rcTrim, rcTrim.length);
        copy.rcMap = Arrays.copyOf(rcMap, rcMap.length);
        copy.rcMix = Arrays.copyOf(rcMix, rcMix.length);
        copy.followSpeed = Arrays.copyOf(followSpeed, followSpeed.length);
        copy.notchFreq1 = Arrays.copyOf(notchFreq1, notchFreq1.length);
        copy.notchFreq2 = Arrays.copyOf(notchFreq2, notchFreq2.length);
        copy.notchFreq3 = Arrays.copyOf(notchFreq3, notchFreq3.length);
        copy.notchWidth1 = Arrays.copyOf(notchWidth1, notchWidth1.length);
        copy.notchWidth2 = Arrays.copyOf(notchWidth2, notchWidth2.length);
        copy.notchWidth3 = Arrays.copyOf(notchWidth3, notchWidth3.length);
        copy.notchEnabled1 = Arrays.copyOf(notchEnabled1, notchEnabled1.length);
        copy.notchEnabled2 = Arrays.copyOf(notchEnabled2, notchEnabled2.length);
        copy.notchEnabled3 = Arrays.copyOf(notchEnabled3, notchEnabled3.length);
        copy.lpfFreq = Arrays.copyOf(lpfFreq, lpfFreq.length);
        copy.lpfEnabled = Arrays.copyOf(lpfEnabled, lpfEnabled.length);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        // Object.equals is identity, so the same instance returns true without comparing fields.
        if(super.equals(other))
            return true;
        // instanceof is already false for null; subclasses of BoardProfile pass this check.
        if(other == null || !(other instanceof BoardProfile))
            return false;
        BoardProfile p = (BoardProfile)other;
        // Arrays.equals compares length and elements, so arrays of different sizes are unequal and
        // two null arrays are equal. Every declared field takes part, though in an order different
        // from the declarations.
        return  Arrays.equals(P, p.P) &&
                Arrays.equals(I, p.I)  &&
                Arrays.equals(D, p.D) &&
                angleAccLimit == p.angleAccLimit &&
                Arrays.equals(power, p.power)   &&
                Arrays.equals(boosterPower, p.boosterPower) &&
                Arrays.equals(invert, p.invert) &&
                Arrays.equals(poles, p.poles)   &&
                Arrays.equals(extFCGain, p.extFCGain) &&
                Arrays.equals(rcMinAngle, p.rcMinAngle) &&
                Arrays.equals(rcMaxAngle, p.rcMaxAngle) &&
                Arrays.equals(rcMode, p.rcMode) &&
                Arrays.equals(rcLPF, p.rcLPF)   &&
                Arrays.equals(rcSpeed, p.rcSpeed) &&
                Arrays.equals(rcFollow, p.rcFollow) &&
                Arrays.equals(rcTrim, p.rcTrim) &&
                rcDeadband == p.rcDeadband  &&
                gyroTrust == p.gyroTrust    &&
                useModel == p.useModel      &&
                pwmFreq == p.pwmFreq        &&
                serialSpeed == p.serialSpeed      &&
                rcExpoRate == p.rcExpoRate  &&
                rcVirtMode == p.rcVirtMode  &&
                Arrays.equals(rcMap, p.rcMap) &&
                Arrays.equals(rcMix, p.rcMix) &&
                followMode == p.followMode  &&
                followExpoRate == p.followExpoRate &&
                followDeadband == p.followDeadband &&
                follow_roll_mix_start == p.follow_roll_mix_start &&
                follow_roll_mix_range == p.follow_roll_mix_range &&
                Arrays.equals(followSpeed, p.followSpeed) &&
                frameAngleFromMotors == p.frameAngleFromMotors &&
                Arrays.equals(notchFreq1, p.notchFreq1) &&
                Arrays.equals(notchFreq2, p.notchFreq2) &&
                Arrays.equals(notchFreq3, p.notchFreq3) &&
                Arrays.equals(notchWidth1, p.notchWidth1) &&
                Arrays.equals(notchWidth2, p.notchWidth2) &&
                Arrays.equals(notchWidth3, p.notchWidth3) &&
                Arrays.equals(notchEnabled1, p.notchEnabled1) &&
                Arrays.equals(notchEnabled2, p.notchEnabled2) &&
                Arrays.equals(notchEnabled3, p.notchEnabled3) &&
                Arrays.equals(lpfFreq, p.lpfFreq) &&
                Arrays.equals(lpfEnabled, p.lpfEnabled);
    }
}
