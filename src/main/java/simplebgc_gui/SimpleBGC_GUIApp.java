/*
 * Starts the Swing Application Framework app. The initialize method scans the command-line
 * arguments, and startup then builds the single main view, stores it in a static field and shows
 * it. Static helpers give other classes the app instance and its resource maps.
 */
package simplebgc_gui;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.service.upgrade.VersionImpl;

/**
 * The program's start: opens the main window. Started with the argument "debug", the view lists
 * every command received from the board.
 */
public class SimpleBGC_GUIApp extends SingleFrameApplication {

    static final Logger logger = Logger.getLogger(SimpleBGC_GUIApp.class.getName());

    /**
     * Set in startup before the window is shown and null until then; other classes such as
     * FirmwareUpgradeDialog read it.
     */
    public static SimpleBGC_GUIView mainView = null;
    /**
     * Set by initialize, which the framework runs before startup, so the startup log line already
     * reflects it.
     */
    public static boolean debugMode = false;
    public static final VersionImpl version = new VersionImpl(2439);

    @Override
    protected void initialize(String[] args) {
        for (String arg : args) {
            // Matched exactly and case-sensitively; any other argument is ignored.
            if ("debug".equals(arg)) {
                debugMode = true;
            }
        }
    }

    @Override
    protected void startup() {
        // The version is printed through VersionImpl.toString.
        logger.info("Starting version " + version + (debugMode ? " in debug mode" : ""));
        mainView = new SimpleBGC_GUIView(this);
        show(mainView);
    }

    public static SimpleBGC_GUIApp getApplication() {
        return Application.getInstance(SimpleBGC_GUIApp.class);
    }

    public static ResourceMap getResourceMap() {
        return getApplication().getContext().getResourceMap();
    }

    public static ResourceMap getResourceMap(Class cls) {
        return getApplication().getContext().getResourceMap(cls);
    }

    public static void main(String[] args) {
        launch(SimpleBGC_GUIApp.class, args);
    }
}
