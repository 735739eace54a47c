package sbgc.serial.command;

import java.io.IOException;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;
import sbgc.utils.HexUtil;
import sbgc.utils.Settings;

/**
 * The board's answer to CMD_SIGN_MESSAGE: the sign type, then the signature in the rest of the
 * payload. The signature is kept, in hex, as the setting temporary_signature.
 */
public class SerialCommandSignMessageImpl {

    static final Logger logger = Logger.getLogger(SerialCommandSignMessageImpl.class.getName());

    private int signType = 0;
    private byte[] signature = null;

    public static SerialCommandSignMessageImpl parse(SerialCommand cmd) throws IOException {
        SerialCommandSignMessageImpl sign = new SerialCommandSignMessageImpl();
        sign.signType = cmd.readByte();
        sign.signature = cmd.readBytes(cmd.getBytesAvailable());
        cmd.checkFinished();
        Settings.set("temporary_signature", HexUtil.toHex(sign.signature));
        return sign;
    }

    @Override
    public String toString() {
        return "signType: " + signType + ", signature: " + HexUtil.toHex(signature);
    }
}
