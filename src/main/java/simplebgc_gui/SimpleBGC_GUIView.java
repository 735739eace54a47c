/*
 * Builds the main window in its constructor: a port bar, a board-info label, tabs for parameters,
 * realtime data with command buttons, and debug output, plus a status bar with an error label.
 * Button clicks call the serial layer directly. Public methods such as setConnected, disconnect,
 * updateBoardInfo, updateRealtimeData and addDebugVar refresh the widgets from shared board state.
 * The parameter table reads and writes BoardParams.getCurParams() through reflection, so the
 * profile combo decides which BoardProfile its profile rows edit. Profile files are saved and
 * loaded as XStream XML.
 */
package simplebgc_gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;
import sbgc.object.DebugVar;
import sbgc.object.DebugVars;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;
import sbgc.object.Sprav;
import sbgc.service.ConnectThread;
import sbgc.service.RealtimeDataThread;
import sbgc.service.SerialCommand;
import sbgc.service.SerialCommandDispatcher;
import sbgc.service.SerialCommandProcessor;
import sbgc.service.SerialPortService;
import sbgc.service.upgrade.VersionImpl;

/**
 * The main window: the port and its connection, the board's parameters, the realtime monitor with
 * the board commands, and the debug output.
 */
public class SimpleBGC_GUIView extends FrameView {

    static final Logger logger = Logger.getLogger(SimpleBGC_GUIView.class.getName());

    private final ResourceMap res;
    private final JComboBox portList = new JComboBox();
    private final JButton connectButton;
    private final JButton disconnectButton;
    private final JLabel boardInfoLabel = new JLabel(" ");
    private final JComboBox profileList = new JComboBox();
    private final JTextField profileName = new JTextField(16);
    private final ParamsTableModel paramsModel = new ParamsTableModel();
    /**
     * Starts at 30 and ranges from 1 to 100 in steps of 1; its value goes to RealtimeDataThread
     * when polling starts and on each change while connected.
     */
    private final JSpinner frameRate = new JSpinner(new SpinnerNumberModel(30, 1, 100, 1));
    private final JTextArea realtimeArea = new JTextArea(22, 48);
    /**
     * Built in the constructor after res is set, since its column titles come from resources.
     */
    private final DefaultTableModel debugVarsModel;
    private final JTextArea debugArea = new JTextArea(12, 60);
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel errorLabel = new JLabel(" ");
    /**
     * Volatile because setConnected and disconnect may run off the Swing thread while event
     * handlers read it.
     */
    private volatile boolean connected = false;
    /**
     * Set only after SerialPortService.connect succeeds; disconnect leaves it as it was.
     */
    private String portName = null;

    public SimpleBGC_GUIView(SingleFrameApplication app) {
        super(app);
        res = getResourceMap();
        debugVarsModel = new DefaultTableModel(new Object[] {
                res.getString("debugVars.name"), res.getString("debugVars.value") }, 0);

        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        portPanel.add(new JLabel(res.getString("port.label")));
        portPanel.add(portList);
        portPanel.add(button("refreshButton", e -> refreshPorts()));
        connectButton = button("connectButton", e -> connect());
        // The connection thread is stopped before the port is closed, the same order the firmware
        // dialog uses.
        disconnectButton = button("disconnectButton", e -> {
            ConnectThread.stopConnection();
            disconnect();
        });
        // Disabled until a connection attempt starts; connect and disconnect swap the two buttons.
        disconnectButton.setEnabled(false);
        portPanel.add(connectButton);
        portPanel.add(disconnectButton);
        portPanel.add(button("upgradeButton", e -> openFirmwareUpgrade()));
        JPanel top = new JPanel(new GridLayout(2, 1));
        top.add(portPanel);
        top.add(boardInfoLabel);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab(res.getString("tab.params"), createParamsPanel());
        tabs.addTab(res.getString("tab.realtime"), createRealtimePanel());
        debugArea.setEditable(false);
        tabs.addTab(res.getString("tab.debug"), new JScrollPane(debugArea));

        JPanel main = new JPanel(new BorderLayout());
        main.add(top, BorderLayout.NORTH);
        main.add(tabs, BorderLayout.CENTER);
        setComponent(main);

        JPanel statusPanel = new JPanel(new GridLayout(1, 2));
        statusPanel.add(statusLabel);
        errorLabel.setForeground(java.awt.Color.RED);
        statusPanel.add(errorLabel);
        setStatusBar(statusPanel);

        // Names are paired with components by index, so both arrays must keep the same length and
        // order.
        String[] names = { "boardInfoLabel", "profileList", "profileName", "frameRate", "realtimeArea", "debugArea", "statusLabel", "errorLabel" };
        JComponent[] components = { boardInfoLabel, profileList, profileName, frameRate, realtimeArea, debugArea, statusLabel, errorLabel };
        for (int i = 0; i < names.length; i++)
            components[i].setName(names[i]);
        // Fills the port list and default profile names, so the window works before any board
        // answers.
        refreshPorts();
        updateProfileNames();
    }

    private JButton button(String name, ActionListener action) {
        // The label comes from the resource key name + ".text", and the component name is the key
        // itself: "connectButton" reads connectButton.text.
        JButton button = new JButton(res.getString(name + ".text"));
        button.setName(name);
        button.addActionListener(action);
        return button;
    }

    private JPanel createParamsPanel() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(new JLabel(res.getString("profile.label")));
        // Changing the profile redraws the table, whose profile rows follow the selection, and
        // copies the shown name into the edit field.
        profileList.addActionListener(e -> {
            paramsModel.fireTableDataChanged();
            profileName.setText(profileList.getSelectedItem() != null ? profileList.getSelectedItem().toString() : "");
        });
        bar.add(profileList);
        bar.add(profileName);
        bar.add(button("saveNamesButton", e -> saveProfileNames()));
        bar.add(button("readButton", e -> SerialCommandProcessor.requestParams(0)));
        bar.add(button("writeButton", e -> {
            BoardParams.getCurParams().curProfile = getSelectedProfile();
            SerialCommandProcessor.sendParams(BoardParams.getCurParams(), false);
        }));
        bar.add(button("defaultsButton", e -> SerialCommandProcessor.useDefaults(getSelectedProfile())));
        bar.add(button("saveFileButton", e -> saveProfile()));
        bar.add(button("loadFileButton", e -> loadProfile()));
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(bar, BorderLayout.NORTH);
        JTable table = new JTable(paramsModel);
        table.setName("paramsTable");
        panel.add(new JScrollPane(table), BorderLayout.CENTER);
        return panel;
    }

    private JPanel createRealtimePanel() {
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bar.add(new JLabel(res.getString("frameRate.label")));
        // The rate is only pushed while connected; otherwise setConnected picks up the current
        // value on the next connection.
        frameRate.addChangeListener(e -> {
            if (connected)
                RealtimeDataThread.setFrameRate((Integer) frameRate.getValue());
        });
        bar.add(frameRate);
        realtimeArea.setEditable(false);
        // A monospaced font keeps the padded columns built by line and row aligned.
        realtimeArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JPanel commands = new JPanel(new GridLayout(0, 1));
        commands.add(commandButton("motorsOnButton", SerialCommand.CMD_MOTORS_ON));
        commands.add(commandButton("motorsOffButton", SerialCommand.CMD_MOTORS_OFF));
        commands.add(commandButton("calibAccButton", SerialCommand.CMD_CALIB_ACC));
        commands.add(commandButton("calibGyroButton", SerialCommand.CMD_CALIB_GYRO));
        commands.add(commandButton("calibExtGainButton", SerialCommand.CMD_CALIB_EXT_GAIN));
        commands.add(commandButton("calibPolesButton", SerialCommand.CMD_CALIB_POLES));
        commands.add(commandButton("calibEncoderOffsetButton", SerialCommand.CMD_ENCODERS_CALIB_OFFSET_4));
        commands.add(commandButton("calibEncoderFldOffsetButton", SerialCommand.CMD_ENCODERS_CALIB_FLD_OFFSET_4));
        commands.add(commandButton("resetButton", SerialCommand.CMD_RESET));
        JPanel east = new JPanel(new BorderLayout());
        east.add(commands, BorderLayout.NORTH);
        JTable table = new JTable(debugVarsModel);
        table.setName("debugVarsTable");
        east.add(new JScrollPane(table), BorderLayout.CENTER);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(bar, BorderLayout.NORTH);
        panel.add(new JScrollPane(realtimeArea), BorderLayout.CENTER);
        panel.add(east, BorderLayout.EAST);
        return panel;
    }

    private JButton commandButton(String name, final int commandId) {
        // Each click sends a fresh SerialCommand carrying only the given id.
        return button(name, e -> SerialCommandProcessor.sendCommand(new SerialCommand(commandId)));
    }

    private void refreshPorts() {
        ArrayList<Sprav> ports = SerialPortService.getPortList();
        // A null port list leaves the combo empty.
        portList.setModel(new DefaultComboBoxModel(ports != null ? ports.toArray() : new Object[0]));
    }

    private void connect() {
        Sprav port = (Sprav) portList.getSelectedItem();
        try {
            // The selected Sprav's name is the port passed to SerialPortService.connect.
            SerialPortService.connect(port != null ? port.getName() : null);
            // Reached only if the port opened; if connect throws, the rest is skipped and the
            // exception's message is shown.
            portName = port.getName();
            // The processor gets the open port and the dispatcher as listener before the
            // connection thread starts, so that thread begins with both in place.
            SerialCommandProcessor.setSerialPort(SerialPortService.getSerialPort());
            SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
            connectButton.setEnabled(false);
            disconnectButton.setEnabled(true);
            updateStatus(res.getString("status.connecting", portName));
            // Started last; the connecting status stays until setConnected replaces it.
            ConnectThread.initConnection();
        } catch (Exception e) {
            logger.error("Error connecting: " + e.toString());
            showError(e.getMessage());
        }
    }

    /**
     * Starts the realtime polling once the board is found. May be called off the event thread.
     */
    public void setConnected(final boolean state) {
        // The flag is set before polling starts, so the frame-rate listener already sees the new
        // state.
        connected = state;
        if (state)
            RealtimeDataThread.start((Integer) frameRate.getValue());
        // Only the status label goes through the Swing thread; polling is started on the calling
        // thread.
        SwingUtilities.invokeLater(() -> updateStatus(res.getString(state ? "status.connected" : "status.disconnected")));
    }

    /**
     * Stops the polling and closes the port. May be called off the event thread.
     */
    public void disconnect() {
        // Polling stops and the processor drops its port before the port itself is closed; a close
        // error is logged and the rest still runs.
        RealtimeDataThread.stop();
        SerialCommandProcessor.setSerialPort(null);
        try {
            SerialPortService.disconnect();
        } catch (Exception e) {
            logger.error("Error closing port: " + e.toString());
        }
        // Clears the flag without starting polling and queues the disconnected status.
        setConnected(false);
        SwingUtilities.invokeLater(() -> {
            connectButton.setEnabled(true);
            disconnectButton.setEnabled(false);
            // Debug-variable rows are cleared because updateRealtimeData fills them by index, and
            // a new connection adds its own rows through addDebugVar.
            debugVarsModel.setRowCount(0);
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public String getPortName() {
        return portName;
    }

    private void openFirmwareUpgrade() {
        // A live connection and board info are both required, since the dialog reads BoardInfo and
        // the port name when it is built.
        if (!connected || BoardInfo.getBoardInfo() == null) {
            showError(res.getString("error.not_connected"));
            return;
        }
        // The dialog is modal, so setVisible returns only once it is closed.
        new FirmwareUpgradeDialog(getFrame()).setVisible(true);
    }

    public void updateBoardInfo() {
        BoardInfo info = BoardInfo.getBoardInfo();
        if (info != null) {
            // The board version is shown as tens and units with a dot, so 30 gives "3.0"; the
            // firmware version is formatted by VersionImpl.
            boardInfoLabel.setText(res.getString("boardInfo.text", info.boardVer / 10 + "." + info.boardVer % 10,
                    new VersionImpl(info.frwVer).toString(), info.getDeviceId(), info.getMcuId()));
        }
        // Profile names are rebuilt even without board info, falling back to default names.
        updateProfileNames();
    }

    public void updateProfileNames() {
        BoardInfo info = BoardInfo.getBoardInfo();
        // The current index is kept across the rebuild and clipped to the new size: index 4 with
        // three profiles becomes 2.
        int selected = getSelectedProfile();
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (int i = 0; i < BoardInfo.getNumProfiles(); i++) {
            // profileNames must hold at least getNumProfiles entries; a null array or entry gives
            // the resource default name with the profile numbered from 1.
            String name = info != null && info.profileNames != null ? info.profileNames[i] : null;
            model.addElement(name != null ? name : res.getString("profile.default_name", i + 1));
        }
        profileList.setModel(model);
        // With no profiles the size is 0 and the index becomes -1, which leaves nothing selected.
        profileList.setSelectedIndex(Math.min(selected, model.getSize() - 1));
    }

    public int getSelectedProfile() {
        // An empty selection counts as profile 0, so callers can index profile arrays without
        // checking for -1.
        return Math.max(profileList.getSelectedIndex(), 0);
    }

    private void saveProfileNames() {
        BoardInfo info = BoardInfo.getBoardInfo();
        if (info == null)
            return;
        int profile = getSelectedProfile();
        // The old name is kept so that a failed send can restore it.
        String old = info.profileNames != null ? info.profileNames[profile] : null;
        try {
            // Without a name array the typed name is not stored, but the names command is still
            // built and sent.
            if (info.profileNames != null)
                info.profileNames[profile] = profileName.getText().trim();
            SerialCommandProcessor.sendCommand(info.formatProfileNamesCmd());
            // The combo is rebuilt from the stored names only after the send succeeds.
            updateProfileNames();
        } catch (Exception e) {
            if (info.profileNames != null)
                info.profileNames[profile] = old;
            showError(e.getMessage());
        }
    }

    private static XStream createXStream() {
        Class[] types = { BoardParamsSavedData.class, BoardParams.class, BoardProfile.class };
        XStream xstream = new XStream();
        // processAnnotations makes the classes' XStream annotations, such as omitted fields, take
        // effect; allowTypes lets these three classes be read back.
        xstream.processAnnotations(types);
        xstream.allowTypes(types);
        return xstream;
    }

    private void saveProfile() {
        JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
        if (chooser.showSaveDialog(getFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        BoardParams params = BoardParams.getCurParams();
        try (Writer out = new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), "UTF-8")) {
            // The file holds the whole current parameters with the selected profile and the board
            // info, written as UTF-8 XML.
            createXStream().toXML(new BoardParamsSavedData(params, params.profiles[getSelectedProfile()], BoardInfo.getBoardInfo()), out);
            updateStatus(res.getString("status.profile_saved", chooser.getSelectedFile().getName()));
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    private void loadProfile() {
        JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
        if (chooser.showOpenDialog(getFrame()) != JFileChooser.APPROVE_OPTION)
            return;
        File file = chooser.getSelectedFile();
        try {
            Object loaded = createXStream().fromXML(file);
            // Anything other than a BoardParamsSavedData, including the other two allowed types,
            // is rejected with the not-a-configuration message.
            if (!(loaded instanceof BoardParamsSavedData))
                throw new Exception(res.getString("error.not_configuration"));
            BoardParams current = BoardParams.getCurParams();
            // The loaded data is merged with the current parameters for the selected profile and
            // the board info.
            BoardParams params = ((BoardParamsSavedData) loaded).join(current, getSelectedProfile(), BoardInfo.getBoardInfo());
            // the omitted field is not in the file
            params.curIMU = current.curIMU;
            // The merged result replaces the current parameters before the table is redrawn.
            BoardParams.setCurParams(params);
            updateBoardParams();
            updateStatus(res.getString("status.profile_loaded", file.getName()));
        } catch (Exception e) {
            logger.error("Error loading " + file + ": " + e.toString());
            showError(res.getString("error.load_file", file.getName(), e.getMessage()));
        }
    }

    public void updateBoardParams() {
        paramsModel.fireTableDataChanged();
    }

    public void updateStatus(String text) {
        statusLabel.setText(text);
    }

    public void updateError() {
        errorLabel.setText(ErrorInfo.getCurErrors());
        errorLabel.setToolTipText(ErrorInfo.getCurErrorsDescr());
    }

    public void debugMessage(String text) {
        debugArea.append(text + "\n");
    }

    public void debugSerialCommand(SerialCommand cmd) {
        debugMessage("<- " + cmd.toString());
    }

    public void addDebugVar(DebugVar var) {
        debugVarsModel.addRow(new Object[] { var.name, var.value });
    }

    public void updateRealtimeData() {
        RealtimeData d = RealtimeData.getRealtimeData();
        StringBuilder text = new StringBuilder();
        // Locking the shared RealtimeData object keeps a later update from mixing into the
        // snapshot while the text is built; the online flag is read after the lock is released.
        synchronized (d) {
            row(text, "angle", d.angle);
            row(text, "frame_imu_angle", d.frameIMUAngle);
            row(text, "rc_angle", d.rc_angle);
            row(text, "frame_angle", d.frameAngle);
            row(text, "acc", d.acc);
            row(text, "gyro", d.gyro);
            row(text, "power", d.power);
            row(text, "balance_error", d.balanceError);
            // RC values equal to RC_DATA_UNDEF print as "-"; names come from RC_DATA_NAMES at the
            // same index, so that array must be at least as long as rcData.
            for (int i = 0; i < d.rcData.length; i++)
                text.append(String.format("%-16s %s%n", RealtimeData.RC_DATA_NAMES[i],
                        d.rcData[i] == RealtimeData.RC_DATA_UNDEF ? "-" : Integer.toString(d.rcData[i])));
            line(text, "cycle_time", d.cycleTime);
            line(text, "i2c_errors", d.i2cErrorCount);
            if (BoardInfo.hasBatterryMonitoring())
                line(text, "battery", String.format("%.2f V", d.bat_val / 100f));
            line(text, "motors", res.getString(d.isPowered ? "realtime.on" : "realtime.off"));
            // Profiles are shown counted from 1.
            line(text, "profile", d.curProfile + 1);
            line(text, "imu", res.getString(d.curIMU == BoardParams.IMU_TYPE_FRAME ? "realtime.imu_frame" : "realtime.imu_main"));
            StringBuilder encoders = new StringBuilder();
            for (boolean enabled : d.encoderEnabled)
                encoders.append(res.getString(enabled ? "realtime.on" : "realtime.off")).append(' ');
            line(text, "encoders", encoders);
        }
        line(text, "online", res.getString(SerialCommandProcessor.isOnline() ? "realtime.yes" : "realtime.no"));
        realtimeArea.setText(text.toString());

        // Only rows already added by addDebugVar are updated, and only column 1: with five
        // variables and three rows, only the first three values are shown.
        DebugVar[] vars = DebugVars.getVars();
        if (vars != null)
            for (int i = 0; i < vars.length && i < debugVarsModel.getRowCount(); i++)
                debugVarsModel.setValueAt(vars[i].value, i, 1);
    }

    private void line(StringBuilder text, String key, Object value) {
        // Each line is the resource text for realtime.<key>, left-justified in 16 columns,
        // followed by the value.
        text.append(String.format("%-16s %s%n", res.getString("realtime." + key), value));
    }

    /**
     * Works for any primitive or object array through reflection; floats print as %9.2f and
     * anything else padded to 9, so 1.5f becomes five spaces and "1.50".
     */
    private void row(StringBuilder text, String key, Object values) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < Array.getLength(values); i++) {
            Object v = Array.get(values, i);
            row.append(v instanceof Float ? String.format("%9.2f", v) : String.format("%9s", v));
        }
        line(text, key, row);
    }

    private void showError(String message) {
        JOptionPane.showMessageDialog(getFrame(), message, res.getString("messageDialog.error.title"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * The public fields of BoardParams and of the selected profile's BoardProfile, as they are
     * saved to a file: arrays as comma-separated values.
     */
    class ParamsTableModel extends AbstractTableModel {

        private final List<Field> fields = new ArrayList<Field>();

        ParamsTableModel() {
            // One row for each public instance field of BoardParams, then of BoardProfile,
            // skipping fields marked XStreamOmitField; within each class the order is whatever
            // getFields returns, which is not sorted.
            for (Class<?> cls : new Class<?>[] { BoardParams.class, BoardProfile.class })
                for (Field f : cls.getFields())
                    if (!Modifier.isStatic(f.getModifiers()) && f.getAnnotation(XStreamOmitField.class) == null)
                        fields.add(f);
        }

        private Object target(Field f) {
            BoardParams params = BoardParams.getCurParams();
            // Fields declared in BoardProfile are read and written on the selected profile and all
            // others on the current BoardParams, so switching profiles changes only those rows.
            return f.getDeclaringClass() == BoardProfile.class ? params.profiles[getSelectedProfile()] : params;
        }

        @Override
        public int getRowCount() {
            return fields.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public String getColumnName(int column) {
            return res.getString(column == 0 ? "params.name" : "params.value");
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the value column can be edited.
            return column == 1;
        }

        @Override
        public Object getValueAt(int row, int column) {
            Field f = fields.get(row);
            if (column == 0)
                return f.getName();
            try {
                Object value = f.get(target(f));
                // Non-array values show through String.valueOf and arrays as their elements joined
                // by ", "; any reflection failure, including a null field value, shows the
                // exception text in the cell.
                if (!value.getClass().isArray())
                    return String.valueOf(value);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < Array.getLength(value); i++)
                    text.append(i > 0 ? ", " : "").append(Array.get(value, i));
                return text.toString();
            } catch (Exception e) {
                return e.toString();
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            Field f = fields.get(row);
            try {
                Object target = target(f);
                if (f.getType().isArray()) {
                    // Arrays are edited as comma-separated text and must keep their length: for an
                    // int[3], "1, 2, 3" is accepted, while "1, 2" throws and shows the error.
                    String[] parts = value.toString().split(",");
                    Object old = f.get(target);
                    if (parts.length != Array.getLength(old))
                        throw new IllegalArgumentException();
                    // A new array replaces the old one, and only after every part has parsed.
                    Object array = Array.newInstance(f.getType().getComponentType(), parts.length);
                    for (int i = 0; i < parts.length; i++)
                        Array.set(array, i, parseValue(f.getType().getComponentType(), parts[i]));
                    f.set(target, array);
                } else {
                    f.set(target, parseValue(f.getType(), value.toString()));
                }
            } catch (Exception e) {
                // Any failure, such as a wrong count or a parse error, shows the wrong-value
                // message and leaves the field unchanged.
                showError(res.getString("error.wrong_value", value, f.getName()));
            }
        }

        private Object parseValue(Class<?> type, String text) {
            // Boolean fields accept only lower-case true or false after trimming; every other type
            // goes through Integer.valueOf, so " 7 " gives 7 and "7.5" throws.
            text = text.trim();
            if (type == boolean.class) {
                if (!text.equals("true") && !text.equals("false"))
                    throw new IllegalArgumentException(text);
                return Boolean.valueOf(text);
            }
            return Integer.valueOf(text);
        }
    }
}
