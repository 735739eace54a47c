/*
 * Keeps the board's debug variable list in a static array. parseInfo decodes a description packet
 * and registers each entry with the main window. parse then reads one value per variable, in list
 * order, from later data packets, and reads nothing until parseInfo or setVars has supplied a
 * list.
 */
package sbgc.object;

import java.io.IOException;

import javax.swing.SwingUtilities;

import sbgc.service.SerialCommand;

import simplebgc_gui.SimpleBGC_GUIApp;

public class DebugVars
{
    private static DebugVar vars[] = null;
    
    public static void parseInfo(SerialCommand cmd) throws IOException {
        int size = cmd.readByte();
        DebugVar[] tmp_vars = new DebugVar[size];
        for(int i = 0; i < size; i++) {
            DebugVar var = new DebugVar();
            var.name = cmd.readString();
            //bits 0-3: type, bits 4-5: axis + 1, bits 6-7: flags
            int type = cmd.readByte();
            var.type = type & 0x0F;
            var.flags = type & 0xC0;
            var.axis = ((type & 0x30) >> 4) - 1;
            var.arr_size = cmd.readWordUnsigned();
            tmp_vars[i] = var;
        }
        // If checkFinished throws, vars still holds the previous list.
        cmd.checkFinished();
        vars = tmp_vars;
        try {
            // invokeAndWait blocks the reading thread until the GUI has registered every variable;
            // any failure there is ignored.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    for (DebugVar v : vars)
                        SimpleBGC_GUIApp.mainView.addDebugVar(v);
                }
            });
        } catch (Exception ignore) {}
    }
    
    public static void parse(SerialCommand cmd) throws IOException {
        if (vars != null)
            for(DebugVar v : vars) {
                switch(v.type) {
                    case 1:
                        v.value = cmd.readByte();
                        break;
                    case 2:
                        v.value = cmd.readByteSigned();
                        break;
                    case 3:
                        v.value = cmd.readWordUnsigned();
                        break;
                    case 4:
                        v.value = cmd.readWord();
                        break;
                    case 5:
                        v.value = cmd.readDWordUnsigned();
                        break;
                    case 6:
                        v.value = cmd.readDWord();
                        break;
                    case 7:
                        // Floats are truncated toward zero to fit the int value field, so 2.9
                        // becomes 2.
                        v.value = (int)cmd.readFloat();
                        break;
                    default:
                        // An unknown type aborts the packet, leaving earlier variables with new
                        // values and later ones with old values.
                        throw new IOException("Unsupported var type: " + v.type);
                }
            }
    }
    
    public static boolean hasInfo() {
        return vars != null;
    }
    
    public static DebugVar[] getVars() {
        return vars;
    }
    
    public static void setVars(DebugVar[] _vars) {
        vars = _vars;
    }
}
