/*
 * ErrorInfo keeps static error bits in two groups: the board's code, which setBoardError replaces
 * wholesale, and the program's own bits, which addError and clearError change. getCurErrors joins
 * the titles of all set bits with "; ". tearDown resets both groups, because the state outlives
 * each test.
 */
package sbgc.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ErrorInfoTest {

    @After
    public void tearDown() {
        ErrorInfo.setBoardError(0);
        ErrorInfo.clearError(0xFF00);
    }

    @Test
    public void boardErrorsAreKeptApartFromTheProgramsOwn() {
        ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
        ErrorInfo.setBoardError(ErrorInfo.ERR_SET_POWER | ErrorInfo.ERR_NO_SENSOR);
        assertEquals("No sensor; Power not set; Unknown command", ErrorInfo.getCurErrors());
        // the highest bit gives the description
        assertTrue(ErrorInfo.getCurErrorsDescr().startsWith("The board sent a command"));
        // Zeroing the board code drops the board bits only, and the program's version error stays
        // set.
        ErrorInfo.setBoardError(0);
        assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_SET_POWER));
        assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_GUI_VERSION));
        ErrorInfo.clearError(ErrorInfo.ERR_GUI_VERSION);
        assertFalse(ErrorInfo.isError());
        assertEquals("", ErrorInfo.getCurErrors());
    }

    @Test
    public void aCodeWithoutTitleIsListedByNumber() {
        // Bit 12, value 4096, has no title, so it is listed by number and adds no description.
        ErrorInfo.addError(1 << 12);
        assertEquals("UNKNOWN ERROR: 4096", ErrorInfo.getCurErrors());
        assertEquals("", ErrorInfo.getCurErrorsDescr());
    }
}
