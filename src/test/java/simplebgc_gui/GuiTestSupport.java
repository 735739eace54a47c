package simplebgc_gui;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import sbgc.object.BoardInfo;
import sbgc.service.SerialPortService;

/**
 * Runs the program as a user does: the board stand-in behind a pty made by socat, the main window
 * opened by SimpleBGC_GUIApp.main, and its buttons clicked. Tests run in target/try, a copy of
 * stubs/ (the folder for a try), with the port /tmp/ttyBoardTest listed (see the pom).
 */
public class GuiTestSupport {

    public static final String PORT = "/tmp/ttyBoardTest";

    private static Process board = null;

    /** Starts a board stand-in with these arguments in place of the one that runs. */
    public static void startBoard(String... args) throws Exception {
        stopBoard();
        File argFile = File.createTempFile("board", ".args");
        argFile.deleteOnExit();
        Files.write(argFile.toPath(), Arrays.asList("-cp", System.getProperty("java.class.path")));
        board = startStandIn("Board stand-in:", null, "socat", "PTY,link=" + PORT + ",raw,echo=0,ignoreeof",
                "EXEC:java @" + argFile + " board/BoardStandIn.java " + String.join(" ", args));
    }

    /**
     * Starts a stand-in and returns once it prints a line that starts with ready. The lines after
     * it are appended to log, where one is given.
     */
    public static Process startStandIn(String ready, final StringBuffer log, String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith(ready)) {
        }
        new Thread(() -> {
            try {
                for (String l; (l = out.readLine()) != null;)
                    if (log != null)
                        log.append(l).append('\n');
            } catch (Exception ignore) {
            }
        }).start();
        return process;
    }

    /** Starts the firmware server stand-in on port 18080, the port in settings.properties. */
    public static Process startServer(StringBuffer log) throws Exception {
        return startStandIn("Firmware server stand-in on port", log, "java", "server/FirmwareServer.java", "18080", "server/firmware");
    }

    public static void stopBoard() throws Exception {
        if (board != null) {
            board.descendants().forEach(ProcessHandle::destroy);
            board.destroy();
            board.waitFor();
            board = null;
        }
    }

    public static SimpleBGC_GUIView startApp() {
        if (SimpleBGC_GUIApp.mainView == null) {
            SimpleBGC_GUIApp.main(new String[] { "debug" });
            waitFor(() -> SimpleBGC_GUIApp.mainView != null && SimpleBGC_GUIApp.mainView.getFrame().isShowing(), "main window");
        }
        return SimpleBGC_GUIApp.mainView;
    }

    /** Starts a board, presses Connect and waits until the parameters are read. */
    public static void connect(String... boardArgs) throws Exception {
        disconnect();
        startBoard(boardArgs);
        startApp();
        reconnect();
    }

    /** Disconnect, where connected, and Connect again, with the same board. */
    public static void reconnect() throws Exception {
        disconnect();
        int from = text("debugArea").length();
        click("connectButton");
        waitFor(() -> SimpleBGC_GUIApp.mainView.isConnected(), "connection");
        waitForText("statusLabel", "Parameters are read");
        // the profiles are read one after another, and each sets the board-wide values: an edit
        // waits for the last profile's last reply (33 where the board has it, else 82 or 21)
        Pattern last = Pattern.compile("\\[" + (BoardInfo.hasExtendedParams() ? "33" : "(82|21)") + ",\\d+\\] \\[" + (BoardInfo.getNumProfiles() - 1) + " ");
        waitFor(() -> last.matcher(text("debugArea").substring(from)).find(), "every profile");
    }

    public static void disconnect() throws Exception {
        if (SimpleBGC_GUIApp.mainView != null && SerialPortService.isPortOpened()) {
            click("disconnectButton");
            waitFor(() -> !SerialPortService.isPortOpened(), "port closed");
        }
    }

    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                fail("interrupted");
            }
        }
    }

    public static void waitForText(String name, String part) {
        waitFor(() -> text(name).contains(part), "'" + part + "' in " + name + ", which shows '" + text(name) + "'");
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(String name) {
        for (Window window : Window.getWindows()) {
            Component found = find(window, c -> name.equals(c.getName()));
            if (found != null && window.isShowing())
                return (T) found;
        }
        throw new AssertionError("No component " + name);
    }

    /** The first component in the tree under c that matches. */
    static Component find(Component c, Predicate<Component> match) {
        if (match.test(c))
            return c;
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, match);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static String text(String name) {
        Component c = find(name);
        return c instanceof JLabel ? ((JLabel) c).getText() : ((JTextComponent) c).getText();
    }

    public static void onEdt(Runnable action) {
        try {
            SwingUtilities.invokeAndWait(action);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void click(String name) {
        onEdt(() -> ((AbstractButton) find(name)).doClick());
    }

    /** Clicks a button that opens a modal window and returns the window once it shows. */
    public static JDialog clickForDialog(String name) {
        final AbstractButton button = find(name);
        final List<Window> before = new ArrayList<Window>();
        for (Window window : Window.getWindows())
            if (window.isShowing())
                before.add(window);
        SwingUtilities.invokeLater(() -> button.doClick());
        final JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && !before.contains(window))
                    dialog[0] = (JDialog) window;
            return dialog[0] != null;
        }, "a window opened by " + name);
        return dialog[0];
    }

    /** Waits for a message box, closes it and returns its text. */
    public static String closeMessage() {
        final String[] message = new String[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? findType(window, JOptionPane.class) : null;
                if (pane != null) {
                    message[0] = String.valueOf(pane.getMessage());
                    onEdt(() -> window.dispose());
                }
            }
            return message[0] != null;
        }, "a message");
        return message[0];
    }

    static <T> T findType(Component c, Class<T> type) {
        return type.cast(find(c, type::isInstance));
    }

    /** Clicks a button that opens a file chooser, and chooses this file in it. */
    public static void chooseFile(String buttonName, final File file) {
        final JDialog dialog = clickForDialog(buttonName);
        onEdt(() -> {
            JFileChooser chooser = findType(dialog, JFileChooser.class);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
