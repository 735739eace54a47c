/*
 * Tracks error flags as one static bit mask. setBoardError sets the low bits from the board, and
 * addError and clearError change individual bits. A change to the mask schedules a refresh of the
 * main window's error display. getCurErrors and getCurErrorsDescr turn the set bits into text from
 * the resource map.
 */
package sbgc.object;

import javax.swing.SwingUtilities;

import simplebgc_gui.SimpleBGC_GUIApp;

public class ErrorInfo
{
    public static final int ERR_NO_SENSOR = 1 << 0;
    public static final int ERR_CALIB_ACC = 1 << 1;
    public static final int ERR_SET_POWER = 1 << 2;
    public static final int ERR_CALIB_POLES = 1 << 3;
    public static final int ERR_PROTECTION = 1 << 4;
    public static final int ERR_SERIAL_DATA_CORRUPTED = 1 << 5;
    public static final int ERR_LOW_BAT1 = 1 << 6;
    public static final int ERR_LOW_BAT2 = 1 << 7;
    public static final int ERR_GUI_VERSION = 1 << 8;
    public static final int ERR_MISS_STEPS = 1 << 9;
    public static final int ERR_SYTEM_ERROR = 1 << 10;
    
    private static int curError = 0;
    
    public static String getCurErrors() {
        if (curError != 0) {
            StringBuffer res = new StringBuffer();
            
            // Only bits 0 to 14 become text. Bit 3, for example, looks up 'error8.title' and falls
            // back to 'UNKNOWN ERROR: 8' when no title exists.
            for (int i = 0; i < 15; i++) {
                int code = (1 << i);
                if ((code & curError) != 0) {
                    String title = SimpleBGC_GUIApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".title");
                    if (title == null)
                        title = "UNKNOWN ERROR: " + code;
                    if (res.length() > 0)
                        res.append("; ");
                    res.append(title);
                }
            }
            return res.toString();
        }
        return "";
    }
    
    public static String getCurErrorsDescr() {
        String descr = null;
        // Each set bit overwrites descr, so the description of the highest set bit wins; if that
        // bit has no resource entry, the result is empty.
        if (curError != 0)
            for (int i = 0; i < 15; i++) {
                int code = (1 << i);
                if ((code & curError) != 0)
                    descr = SimpleBGC_GUIApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".descr");
            }
        return (descr != null) ? descr : "";
    }
    
    public static void setBoardError(int error) {
        // Bits 8-15 survive and the board value is ORed in, so curError 0x0101 with error 0x02
        // gives 0x0102, dropping bit 0.
        int newCodes = curError & 0xFF00 | error;
        // A refresh is scheduled only when the mask actually changes.
        if ((curError ^ newCodes) != 0) {
            curError = newCodes;
            updateError();
        }
    }
    
    public static void addError(int error) {
        // If any bit of error is already set, none of its bits are added and no refresh is
        // scheduled.
        if ((curError & error) == 0) {
            curError |= error;
            updateError();
        }
    }
    
    public static void clearError(int error) {
        if ((curError & error) != 0) {
            curError &= ~error;
            updateError();
        }
    }
    
    public static boolean checkError(int error) {
        return (error & curError) != 0;
    }
    
    public static void updateStatus(final String text) {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SimpleBGC_GUIApp.mainView.updateStatus(text);
                }
            });
        } catch (Exception ignore) {}
    }
    
    public static void updateError() {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SimpleBGC_GUIApp.mainView.updateError();
                }
            });
        } catch (Exception ignore) {}
    }
    
    public static boolean isError() {
        return curError != 0;
    }
}
