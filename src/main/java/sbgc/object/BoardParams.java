/*
 * Holds the controller's settings: board-wide fields sit directly on the object, and per-profile
 * settings sit in NUM_PROFILES_MAX BoardProfile entries. parse fills one profile plus the
 * board-wide fields from a read reply. formatWriteCommand emits the same fields in the same order,
 * so the two layouts must change together. The command id picks the layout: the extended variant
 * carries filter and encoder settings, while CMD_READ_PARAMS and CMD_WRITE_PARAMS omit the
 * frame-IMU fields and the tail after frameAngleFromMotors. A static instance holds the current
 * parameters, and clone gives an independent copy for compare.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;

@XStreamAlias("board-params")
public class BoardParams implements Cloneable{
    static final Logger logger = Logger.getLogger(BoardParams.class.getName());

    public static final int ROLL = 0;
    public static final int PITCH = 1;
    public static final int YAW = 2;
    
    /**
     * Sizes the profiles array and bounds both the profile index accepted by parse and the
     * curProfile clamp.
     */
    public static final int NUM_PROFILES_MAX = 5; 
    
    //Menu and RC command ids
    public static final int CMD_NO   = 0;
    public static final int CMD_PROFILE1 = 1;
    public static final int CMD_PROFILE2 = 2;
    public static final int CMD_PROFILE3 = 3;
    public static final int CMD_SWAP_PITCH_ROLL = 4;
    public static final int CMD_SWAP_YAW_ROLL = 5;
    public static final int CMD_CALIB_ACC = 6;
    public static final int CMD_RESET = 7;
    public static final int CMD_SET_ANGLE = 8;
    public static final int CMD_CALIB_GYRO = 9;
    public static final int CMD_MOTOR_TOGGLE = 10;
    public static final int CMD_MOTOR_ON = 11;
    public static final int CMD_MOTOR_OFF = 12;
    public static final int CMD_FRAME_UPSIDE_DOWN = 13;
    public static final int CMD_PROFILE4 = 14;
    public static final int CMD_PROFILE5 = 15;
    
    //rcVirMode constants
    public static final int RC_VIRT_MODE_NORMAL = 0;
    public static final int RC_VIRT_MODE_CPPM = 1;
    public static final int RC_VIRT_MODE_SBUS = 2;
    public static final int RC_VIRT_MODE_SPEKTRUM = 3;
    
    //Input constants
    public static final int RC_INPUT_ANALOG_BIT = 0x20;
    public static final int RC_INPUT_VIRT_BIT = 0x40;
	public static final int INPUT_NO = 0;
    public static final int RC_INPUT_ROLL = 1;
    public static final int RC_INPUT_PITCH = 2;
    public static final int EXT_FC_INPUT_ROLL = 3;
    public static final int EXT_FC_INPUT_PITCH = 4;
    public static final int RC_INPUT_YAW = 5;
    /**
     * Analog inputs set the 0x20 bit, so ADC1 to ADC3 have the values 33 to 35.
     */
    public static final int RC_INPUT_ADC1 = RC_INPUT_ANALOG_BIT + 1;
    public static final int RC_INPUT_ADC2 = RC_INPUT_ANALOG_BIT + 2;
    public static final int RC_INPUT_ADC3 = RC_INPUT_ANALOG_BIT + 3;
    
    //Beeper mode bits
    public static final int BEEPER_MODE_CALIBRATE = 1;  //01
    public static final int BEEPER_MODE_CONFIRM   = 2;  //02
    public static final int BEEPER_MODE_ERROR     = 4;  //04
    public static final int BEEPER_MODE_ALARM     = 8;  //08
    public static final int BEEPER_MODE_MOTORS    = 128;  //80
    
    //imuType
    public static final int IMU_TYPE_MAIN = 1;
    public static final int IMU_TYPE_FRAME = 2;
    
    /**
     * Starts as a default instance, so getCurParams returns null only if setCurParams is given
     * null.
     */
    private static BoardParams curParams = new BoardParams();

    public int axisTop = 0;
    public int axisRight = 0;
    public int frameAxisTop = 0;
    public int frameAxisRight = 0;
    public int gyroLPF = 0;
    public int gyroSens = 0;
    public int frame_imu_pos = 0;
    public boolean i2c_pullups = false;
    public boolean skip_gyro_cal = false;

    /**
     * Read and written with readByteArr and byte loops, so the lengths 3 and 6 here set how many
     * bytes each takes on the wire.
     */
    public int[] rcCmd = {0, 0, 0};
    public int[] menuCmd = {0, 0, 0, 0, 0, 0};

    public int[] outputMap = { 0, 0, 0 };
    public int[] followOffset = { 0, 0, 0 };

    public int bat_threshold_alarm = 0;
	public int bat_threshold_motors = 0;
	public int bat_comp_ref = 0;
	public int beeper_modes;
	
	public int[] rcMemory = { 0, 0, 0 };
    public int[] encoder_offset = { 0, 0, 0 };
    public int[] encoder_fld_offset = { 0, 0, 0 };
    public int[] manual_set_time = { 0, 0, 0 };
    public int[] motor_heating_factor = { 0, 0, 0 };
    public int[] motor_cooling_factor = { 0, 0, 0 };
    

    /**
     * The profiles, the active profile and the IMU choice are left out of XStream output, so only
     * the board-wide fields are serialized.
     */
    @XStreamOmitField
    public BoardProfile[] profiles = new BoardProfile[NUM_PROFILES_MAX];
    @XStreamOmitField
    public int curProfile = 0;
    /**
     * Starts at 1, the value of IMU_TYPE_MAIN. parse overwrites it only for non-extended replies
     * whose id is not CMD_READ_PARAMS.
     */
    @XStreamOmitField
    public int curIMU = 1;

    /**
     * Fills every slot so that code indexing profiles never meets a null entry.
     */
    public BoardParams(){
    	for (int i=0; i<NUM_PROFILES_MAX; i++) {
    		profiles[i] = new BoardProfile();
    	}
    }
    
    /**
     * Clamps into [min, max]: constrain(7, 0, 4) gives 4 and constrain(-1, 0, 4) gives 0.
     */
    public static int constrain(int val, int min, int max){
    	return val < min ? min : (val > max ? max : val);
    }

    public static BoardParams getCurParams(){
    	return curParams;
    }
    
    public static void setCurParams(BoardParams params){
    	curParams = params;
    }

	/**
	 * Only the given profile's entry is filled, but every call overwrites the board-wide fields,
	 * whichever profile is given. An index outside 0 to 4 is rejected before anything is read.
	 */
	public void parse(SerialCommand cmd, int profile) throws IOException{
		logger.info("Parsing params from board for profile " + profile + "..");
		if (profile < 0 || profile >= NUM_PROFILES_MAX) {
			throw new IOException("Wrong profile " + profile);
		}
		BoardProfile p = profiles[profile];
		// extended params: filters and encoder settings
		if (cmd.id == SerialCommand.CMD_READ_PARAMS_EXT) {
			p.notchFreq1 = cmd.readByte3();
			p.notchWidth1 = cmd.readByte3();
			p.notchFreq2 = cmd.readByte3();
			p.notchWidth2 = cmd.readByte3();
			p.notchFreq3 = cmd.readByte3();
			p.notchWidth3 = cmd.readByte3();
			p.lpfFreq = cmd.readWord3();
			// Each axis has one flag byte: bit 1 is notch 1, bit 2 notch 2, bit 4 notch 3 and bit
			// 8 the low-pass. For example, 9 enables notch 1 and the low-pass.
			for(int i=0; i<3; i++) {
				int f = cmd.readByte(); 
				p.notchEnabled1[i] = (f & 1) > 0;
				p.notchEnabled2[i] = (f & 2) > 0; 
				p.notchEnabled3[i] = (f & 4) > 0;
				p.lpfEnabled[i] = (f & 8) > 0;
			}
			encoder_offset = cmd.readWord3();
			encoder_fld_offset = cmd.readWord3();
			manual_set_time = cmd.readByte3();
			motor_heating_factor = cmd.readByte3();
			motor_cooling_factor = cmd.readByte3();
		} else {
			// Non-extended path: six values per axis in axis order, then the RC, follow,
			// orientation, gyro, command, battery and follow-mix groups. This read order is the
			// wire order and must mirror formatWriteCommand.
			for(int i=0; i<3; i++){
				p.P[i] = cmd.readByte();
				p.I[i] = cmd.readByte();
				p.D[i] = cmd.readByte();
				p.power[i] = cmd.readByte();
				p.invert[i] = cmd.readBoolean();
				p.poles[i] = cmd.readByte();
			}
			p.angleAccLimit = cmd.readByte();
	    
			for(int i=0; i<2; i++){
				p.extFCGain[i] = cmd.readByteSigned();
			}
			for(int i=0; i<3; i++){
				p.rcMinAngle[i] = cmd.readWord();
			    p.rcMaxAngle[i] = cmd.readWord();
			    p.rcMode[i] = cmd.readByte();
			    p.rcLPF[i] = cmd.readByte();
			    p.rcSpeed[i] = cmd.readByte();
			    p.rcFollow[i] = cmd.readByteSigned();
			}
	    
			p.gyroTrust = cmd.readByte();
			p.useModel = cmd.readBoolean();
			p.pwmFreq = cmd.readByte();
			p.serialSpeed = cmd.readByte();
			for (int i=0; i<p.rcTrim.length; i++) {
				p.rcTrim[i] = cmd.readByteSigned();
			}
			p.rcDeadband = cmd.readByte();
			p.rcExpoRate = cmd.readByte();
			p.rcVirtMode = cmd.readByte();
			cmd.readByteArr(p.rcMap);
			cmd.readByteArr(p.rcMix);
			p.followMode = cmd.readByte();
			p.followDeadband = cmd.readByte();
			p.followExpoRate = cmd.readByte();
			for(int i=0; i<3; i++){
				followOffset[i] = cmd.readByteSigned();
			}
	    
			axisTop = cmd.readByteSigned();
			axisRight = cmd.readByteSigned();

			// CMD_READ_PARAMS replies lack these frame-IMU fields, so with that id they keep their
			// previous values.
			if (cmd.id != SerialCommand.CMD_READ_PARAMS) {
				frameAxisTop = cmd.readByteSigned();
				frameAxisRight = cmd.readByteSigned();
				frame_imu_pos = cmd.readByte();
			}
			
			gyroLPF = cmd.readByte();
			gyroSens = cmd.readByte();
			i2c_pullups = cmd.readBoolean();
			skip_gyro_cal = cmd.readBoolean();
	    
			cmd.readByteArr(rcCmd);
			cmd.readByteArr(menuCmd);
			cmd.readByteArr(outputMap);
	    
			bat_threshold_alarm = cmd.readWord(); 
			bat_threshold_motors = cmd.readWord();
			bat_comp_ref = cmd.readWord(); 
			beeper_modes = cmd.readByte();

			p.follow_roll_mix_start = cmd.readByte();
			p.follow_roll_mix_range = cmd.readByte();
			cmd.readByteArr(p.boosterPower);
			cmd.readByteArr(p.followSpeed);
			p.frameAngleFromMotors = cmd.readBoolean();
			
			// Only replies with an id other than CMD_READ_PARAMS carry rcMemory, 19 reserved bytes
			// and the IMU selector.
			if (cmd.id != SerialCommand.CMD_READ_PARAMS) {
				cmd.readWordArr(rcMemory);
				// skip reserved bytes
		    	for(int i=0; i<19; i++){
		    		cmd.readByte();
		    	}
				curIMU = cmd.readByte();
			}
		}
		//finalize command
		curProfile = constrain(cmd.readByte(), 0, NUM_PROFILES_MAX - 1);
	    cmd.checkFinished();
	}

    /**
     * Boards below version 30, or no board info at all, give CMD_WRITE_PARAMS, and the extended
     * flag is then ignored. Newer boards get CMD_WRITE_PARAMS_EXT or CMD_WRITE_PARAMS_3. Any
     * failure, including an out-of-range profile index, is logged and rethrown as an IOException.
     */
    public SerialCommand formatWriteCommand(int profile, boolean extended) throws IOException{
    	try {
	    	int cmd_id = SerialCommand.CMD_WRITE_PARAMS;
	    	if (BoardInfo.getBoardInfo() != null && BoardInfo.getBoardInfo().boardVer >= 30) {
	    		cmd_id = extended ? SerialCommand.CMD_WRITE_PARAMS_EXT : SerialCommand.CMD_WRITE_PARAMS_3;
	    	}
	    	SerialCommand cmd = new SerialCommand(cmd_id, SerialCommand.MAX_SIZE);
	    	// The profile index is written first and curProfile last, with the payload between
	    	// them.
	    	cmd.writeByte(profile);
	    	BoardProfile p = profiles[profile];
	    	// extended params: filters and encoder settings
	    	if (cmd.id == SerialCommand.CMD_WRITE_PARAMS_EXT) {
	    		cmd.writeByteArr(p.notchFreq1);
	    		cmd.writeByteArr(p.notchWidth1);
	    		cmd.writeByteArr(p.notchFreq2);
	    		cmd.writeByteArr(p.notchWidth2);
	    		cmd.writeByteArr(p.notchFreq3);
	    		cmd.writeByteArr(p.notchWidth3);
	    		cmd.writeWordArr(p.lpfFreq);
	    		// Packs the per-axis enable flags into the same bit layout that parse decodes. For
	    		// example, notch 2 plus the low-pass gives 10.
	    		for(int i=0; i<3; i++) {
	    			int f = 0;
	    			if (p.notchEnabled1[i]) f |= 1;
	    			if (p.notchEnabled2[i]) f |= 2;
	    			if (p.notchEnabled3[i]) f |= 4;
	    			if (p.lpfEnabled[i]) f |= 8;
	    			cmd.writeByte(f);
	    		}
	    		cmd.writeWordArr(encoder_offset);
	    		cmd.writeWordArr(encoder_fld_offset);
	    		cmd.writeByteArr(manual_set_time);
	    		cmd.writeByteArr(motor_heating_factor);
	    		cmd.writeByteArr(motor_cooling_factor);
			} else {
				for(int i=0; i<3; i++){
		    		cmd.writeByte(p.P[i]);
		    		cmd.writeByte(p.I[i]);
		    		cmd.writeByte(p.D[i]);
		    		cmd.writeByte(p.power[i]);
		    		cmd.writeBoolean(p.invert[i]);
		    		cmd.writeByte(p.poles[i]);
		    	}
				
		    	cmd.writeByte(p.angleAccLimit);
		    	for(int i=0; i<2; i++){
		    		cmd.writeByteSigned(p.extFCGain[i]);
		    	}

		    	for(int i=0; i<3; i++){
		    		cmd.writeWord(p.rcMinAngle[i]);
		    		cmd.writeWord(p.rcMaxAngle[i]);
		    		cmd.writeByte(p.rcMode[i]);
		    		cmd.writeByte(p.rcLPF[i]);
		    		cmd.writeByte(p.rcSpeed[i]);
		    		cmd.writeByteSigned(p.rcFollow[i]);
		    	}
		    	
		    	cmd.writeByte(p.gyroTrust);
		    	cmd.writeBoolean(p.useModel);
		    	cmd.writeByte(p.pwmFreq);
		    	cmd.writeByte(p.serialSpeed);
		    	for(int i=0; i<p.rcTrim.length; i++){
		    		cmd.writeByteSigned(p.rcTrim[i]);
		    	}
		    	cmd.writeByte(p.rcDeadband);
		    	cmd.writeByte(p.rcExpoRate);
		    	cmd.writeByte(p.rcVirtMode);
		    	
		    	for(int i=0; i<p.rcMap.length; i++){
		    		cmd.writeByte(p.rcMap[i]);
		    	}
		    	for(int i=0; i<p.rcMix.length; i++){
		    		cmd.writeByte(p.rcMix[i]);
		    	}
		    	cmd.writeByte(p.followMode);
		    	cmd.writeByte(p.followDeadband);
		    	cmd.writeByte(p.followExpoRate);
	    	
		    	for(int i=0; i<3; i++){
		    		cmd.writeByteSigned(followOffset[i]);
		    	}
	    	
		    	cmd.writeByteSigned(axisTop);
		    	cmd.writeByteSigned(axisRight);

	    		// Same gating as in parse: CMD_WRITE_PARAMS leaves out the frame-IMU fields and
	    		// the rcMemory tail.
	    		if (cmd.id != SerialCommand.CMD_WRITE_PARAMS) {
			    	cmd.writeByteSigned(frameAxisTop);
			    	cmd.writeByteSigned(frameAxisRight);
			    	cmd.writeByte(frame_imu_pos);
	    		}

		    	cmd.writeByte(gyroLPF);
		    	cmd.writeByte(gyroSens);
		    	cmd.writeBoolean(i2c_pullups);
		    	cmd.writeBoolean(skip_gyro_cal);
		    	
		    	for(int i=0; i<rcCmd.length; i++){
		    		cmd.writeByte(rcCmd[i]);
		    	}
		    	for(int i=0; i<menuCmd.length; i++){
		    		cmd.writeByte(menuCmd[i]);
		    	}
		    	for(int i=0; i<outputMap.length; i++){
		    		cmd.writeByte(outputMap[i]);
		    	}
		    	
			    cmd.writeWord(bat_threshold_alarm); 
				cmd.writeWord(bat_threshold_motors);
				cmd.writeWord(bat_comp_ref); 
				cmd.writeByte(beeper_modes);
				
				cmd.writeByte(p.follow_roll_mix_start);
				cmd.writeByte(p.follow_roll_mix_range);
		    	for(int i=0; i<3; i++){
		    		cmd.writeByte(p.boosterPower[i]);
		    	}
		    	for(int i=0; i<3; i++){
		    		cmd.writeByte(p.followSpeed[i]);
		    	}
				cmd.writeBoolean(p.frameAngleFromMotors);
				
	    		if (cmd.id != SerialCommand.CMD_WRITE_PARAMS) {
			    	cmd.writeWordArr(rcMemory);
			    	// reserved bytes
			    	for(int i=0; i<19; i++){
			    		cmd.writeByte(0);
			    	}
			    	cmd.writeByte(curIMU);
	    		}
			}
	    	cmd.writeByte(curProfile);
	    	return cmd;

    	} catch(Exception e) {
	    	logger.error("Failed to format command from params: " + e.toString());
    		throw new IOException("Failed to format command from params", e);
    	}
    }
    
	/**
	 * super.clone copies fields shallowly, so each profile is cloned and each array field is
	 * copied here. Without this, the copy and the original would share and change the same arrays.
	 */
	public BoardParams clone() throws CloneNotSupportedException{
		BoardParams copy = (BoardParams)super.clone();
		copy.profiles = new BoardProfile[profiles.length];
		copy.followOffset = Arrays.copyOf(followOffset, followOffset.length); 
		for (int i=0; i<profiles.length; i++) {
			copy.profiles[i] = profiles[i].clone();
		}
    	copy.rcCmd = Arrays.copyOf(rcCmd, rcCmd.length); 
    	copy.menuCmd = Arrays.copyOf(menuCmd, menuCmd.length);
    	copy.outputMap = Arrays.copyOf(outputMap, outputMap.length);
		copy.manual_set_time = Arrays.copyOf(manual_set_time, manual_set_time.length);
		copy.motor_heating_factor = Arrays.copyOf(motor_heating_factor, motor_heating_factor.length);
		copy.motor_cooling_factor = Arrays.copyOf(motor_cooling_factor, motor_cooling_factor.length);
		copy.encoder_offset = Arrays.copyOf(encoder_offset, encoder_offset.length);
		copy.encoder_fld_offset = Arrays.copyOf(encoder_fld_offset, encoder_fld_offset.length);
		copy.rcMemory = Arrays.copyOf(rcMemory, rcMemory.length);
		return copy;
	}
	
	

	/**
	 * Checks the given profile through BoardProfile.equals, plus every board-wide field. Other
	 * profiles, curProfile and curIMU are not compared.
	 */
	public boolean compare(BoardParams p, int profile) {
		return profiles[profile].equals(p.profiles[profile])
				&& axisTop == p.axisTop && axisRight == p.axisRight
				&& frameAxisTop == p.frameAxisTop && frameAxisRight == p.frameAxisRight
				&& gyroLPF == p.gyroLPF && gyroSens == p.gyroSens
				&& i2c_pullups == p.i2c_pullups && skip_gyro_cal == p.skip_gyro_cal
				&& frame_imu_pos == p.frame_imu_pos
				&& Arrays.equals(rcCmd, p.rcCmd)
				&& Arrays.equals(menuCmd, p.menuCmd)
				&& Arrays.equals(outputMap, p.outputMap)
				&& Arrays.equals(followOffset, p.followOffset)
				&& bat_threshold_alarm == p.bat_threshold_alarm
				&& bat_threshold_motors == p.bat_threshold_motors
				&& bat_comp_ref == p.bat_comp_ref
				&& beeper_modes == p.beeper_modes
				&& Arrays.equals(manual_set_time, p.manual_set_time)
				&& Arrays.equals(motor_heating_factor, p.motor_heating_factor)
				&& Arrays.equals(motor_cooling_factor, p.motor_cooling_factor)
				&& Arrays.equals(encoder_offset, p.encoder_offset)
				&& Arrays.equals(encoder_fld_offset, p.encoder_fld_offset)
				&& Arrays.equals(rcMemory, p.rcMemory);
	}
	
    /**
     * Maps a signed axis code to an index from 0 to 5. The codes 1, 2 and 3 give 0, 1 and 2, and
     * -1, -2 and -3 give 3, 4 and 5. A code of 0 gives 2, codes above 3 are capped at 2, and codes
     * below -3 are capped at 5.
     */
    public static int axisMapToIndex(int val) { 
        return val > 0 ? Math.min(val - 1, 2) : Math.min(2 - val, 5);
    }

    /**
     * Reverses axisMapToIndex for indexes 0 to 5: 0 to 2 give 1 to 3, and 3 to 5 give -1 to -3. A
     * code of 0 becomes index 2, so it comes back as 3.
     */
    public static int axisIndexToMap(int index) { 
        return index > 2 ? 2 - index : index + 1;
    }


}
