/*
 * Decodes the controller's board-information replies into a BoardInfo and keeps the latest one in
 * a static slot that the static capability checks read. A CMD_BOARD_INFO reply creates a fresh
 * instance and makes it current. A later CMD_BOARD_INFO_3 reply adds identifiers to that same
 * instance, so the two replies must arrive in that order. Profile names are read and written as
 * fixed 48-byte slots, and the number of slots depends on the board version. With no current
 * instance every static check returns false, and the profile count falls back to 3.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.utils.HexUtil;

public class BoardInfo {
	static final Logger logger = Logger.getLogger(BoardInfo.class.getName());

	//Board features constants 
	public static final int BOARD_FEATURE_3AXIS = 1;   //3axis board features
	public static final int BOARD_FEATURE_BAT_MONITORING = 2;  //battery monitoring
	public static final int BOARD_FEATURE_ENCODERS = 4;  //board with encoders

	public static final int PROFILE_NAME_SIZE = 48;

	/**
	 * Read by every static check. parse replaces it on each CMD_BOARD_INFO, and setBoardInfo can
	 * replace it or set it to null.
	 */
	private static BoardInfo curBoardInfo = null;
	public int boardVer = 0;
	public int frwVer = 0;
	public int debugMode = 0;
	/**
	 * Bit set of the BOARD_FEATURE_* values, tested with a bitwise AND.
	 */
	public int boardFeatures = 0;
	public byte[] deviceId = null;
	public byte[] mcuId = null;
	public String[] profileNames = null;

	public static BoardInfo getBoardInfo(){
		return curBoardInfo;
	}

	public static void setBoardInfo(BoardInfo info){
		curBoardInfo = info;
	}

	public int getBoardVersion(){
		return boardVer;
	}

	public int getFirmwareVersion(){
		return frwVer;
	}

	/**
	 * deviceId stays null until a CMD_BOARD_INFO_3 reply is parsed, so this returns "unknown"
	 * before then.
	 */
	public String getDeviceId() {
		return deviceId != null ? HexUtil.toHex(deviceId) : "unknown";
	}

	public String getMcuId() {
		return mcuId != null ? HexUtil.toHex(mcuId) : "unknown";
	}

	/**
	 * Fields are read in wire order. A command id other than the two handled here reads nothing
	 * and returns the current instance, which may be null.
	 */
	public static BoardInfo parse(SerialCommand cmd) throws IOException{
		if (cmd.id == SerialCommand.CMD_BOARD_INFO) {
			BoardInfo info = new BoardInfo();
			info.boardVer = cmd.readByte();
			info.frwVer = cmd.readWordUnsigned();
			info.debugMode = cmd.readByte();
			info.boardFeatures = cmd.readWordUnsigned();
			//ignore other unknown
	    	for(int i=0; i<12; i++){
	    		cmd.readByte();
	    	}
	    	cmd.checkFinished();
	    	curBoardInfo = info;

		} else if (cmd.id == SerialCommand.CMD_BOARD_INFO_3) {
			if (curBoardInfo == null) {
				throw new IOException("Command CMD_BOARD_INFO_3 can't be parsed before CMD_BOARD_INFO!");
			}
			// Fills in the instance from the earlier CMD_BOARD_INFO rather than making a new one:
			// 9 bytes of device id, then 12 of MCU id, then 48 bytes skipped.
			curBoardInfo.deviceId = cmd.readBytes(9);
			curBoardInfo.mcuId = cmd.readBytes(12);
	    	for(int i=0; i<PROFILE_NAME_SIZE; i++){
	    		cmd.readByte();
	    	}
	    	cmd.checkFinished();

		}
    	return curBoardInfo;
	}
	
	public String toString() {
		return "boardVer: " + boardVer + ", frwVer: " + frwVer + ", deviceId: " + Arrays.toString(deviceId);
	}

	/**
	 * True when the BOARD_FEATURE_3AXIS bit (value 1) is set.
	 */
	public boolean hasExpansionBoard() {
		return (boardFeatures & BOARD_FEATURE_3AXIS) > 0;
	}
	
	/**
	 * A board version of 30 or above counts as monitored whatever its feature bits are.
	 */
	public static boolean hasBatterryMonitoring() {
		return curBoardInfo != null && 
				(curBoardInfo.boardVer >= 30 || (curBoardInfo.boardFeatures & BOARD_FEATURE_BAT_MONITORING) > 0);
	}
	
	/**
	 * Returns 5 (NUM_PROFILES_MAX) when the current board version is 30 or above; otherwise it
	 * returns 3.
	 */
	public static int getNumProfiles() {
		return curBoardInfo != null && curBoardInfo.boardVer >= 30 ?
				BoardParams.NUM_PROFILES_MAX : 3;
	}

	/**
	 * Reads one 48-byte slot per profile. NUL bytes become spaces and the result is trimmed, so
	 * "Cam" followed by zeros gives "Cam". A slot that fails to decode is logged and left null,
	 * and an empty name is also stored as null.
	 */
	public void parseProfileNames(SerialCommand cmd) throws IOException {
		profileNames = new String[getNumProfiles()];
		for (int i=0; i<profileNames.length; i++) {
			try {
				profileNames[i] = new String(cmd.readBytes(PROFILE_NAME_SIZE), "UTF-8").replace('\0', ' ').trim(); 
				logger.debug("Profile name" + i + ": '" + profileNames[i] + "' [" + HexUtil.toHex(profileNames[i].getBytes()) + "]");
			} catch(Exception e) {
				logger.error("Error parsing profile name: " + e.toString());
			}
			if (profileNames[i] == null || profileNames[i].equals("")) {
				profileNames[i] = null;
			}
		}
	}

    /**
     * Writes each name as UTF-8 padded with zero bytes to 48, so "Cam" becomes 3 bytes plus 45
     * zeros and a null name becomes all zeros. A name over 48 encoded bytes throws with its
     * 1-based profile number. A null array, which means the names were never parsed, also throws.
     */
    public SerialCommand formatProfileNamesCmd() throws Exception{
    	if (profileNames != null) {
        	SerialCommand cmd = new SerialCommand(SerialCommand.CMD_WRITE_PROFILE_NAMES, SerialCommand.MAX_SIZE);
        	for (int i=0; i<profileNames.length; i++) {
        		String name = profileNames[i] != null ? profileNames[i] : "";
        		byte[] buf = name.getBytes("UTF-8");
        		if (buf.length > PROFILE_NAME_SIZE) {
        			throw new Exception("Profile " + (i + 1) + " name is too long!");
        		}
        		cmd.write(buf);
        		// pad name with zeros to fixed size
        		for (int j=buf.length; j<PROFILE_NAME_SIZE; j++) {
        			cmd.writeByte(0);
        		}
        	}
    		return cmd;
    	} else {
    		throw new Exception("Saving profile names to board is not supported!");
    	}
    }
    
	public static boolean checkMinBoardVer(int ver) {
		return curBoardInfo != null && curBoardInfo.boardVer >= ver;
	}
	
	public static boolean checkMinFirmwareVer(int ver) {
		return curBoardInfo != null && curBoardInfo.frwVer >= ver;
	}

	public static boolean hasBoardFeature(int feature) {
		return curBoardInfo != null && (curBoardInfo.boardFeatures & feature) > 0;
	}
	
	/**
	 * Same test as hasFilters: the board version is at least 30 and the firmware is at least 2420.
	 */
	public static boolean hasExtendedParams() {
		return checkMinBoardVer(30) && checkMinFirmwareVer(2420);
	}
	
	public static boolean hasFilters() {
		return checkMinBoardVer(30) && checkMinFirmwareVer(2420);
	}

}
