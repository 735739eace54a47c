/*
 * A modal dialog that fetches the board's firmware list on a worker thread as soon as it is built.
 * The user then starts an upgrade from a listed version or from a local .hex file. The upgrade
 * runs on a second worker thread: for a listed version it first needs the board to answer a sign
 * command, then it stops the connection, closes the main view's port and starts
 * FirmwareUpgraderImpl, passing this dialog for its three listener arguments. Each callback queues
 * its widget change on the Swing event thread, because the worker threads call them. Both buttons
 * stay disabled from the start of an upgrade until onFirmwareUpgradeEnd.
 */
package simplebgc_gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.jdesktop.application.ResourceMap;

import sbgc.common.IFirmwareInfo;
import sbgc.object.BoardInfo;
import sbgc.service.CommandResponseListener;
import sbgc.service.ConnectThread;
import sbgc.service.SerialCommand;
import sbgc.service.upgrade.FirmwareUpgraderImpl;
import sbgc.service.upgrade.IFirmwareUpgradeListener;
import sbgc.service.upgrade.IStatusListener;
import sbgc.utils.HexUtil;
import sbgc.utils.ILogListener;

/**
 * Lists the firmware versions the server offers for the connected board, and writes the chosen
 * one, or a local .hex file, to the board.
 */
public class FirmwareUpgradeDialog extends JDialog implements IFirmwareUpgradeListener, ILogListener, IStatusListener {

    static final Logger logger = Logger.getLogger(FirmwareUpgradeDialog.class.getName());

    /**
     * Passed as the time limit to CommandResponseListener.waitFor when asking the board to sign.
     */
    public static final long SIGN_TIMEOUT = 3000;

    private final ResourceMap res = SimpleBGC_GUIApp.getResourceMap();
    /**
     * Board info and port name are read once, when the dialog is built; that port name is what the
     * upgrader gets later, after the main view has disconnected.
     */
    private final BoardInfo boardInfo = BoardInfo.getBoardInfo();
    private final String port = SimpleBGC_GUIApp.mainView.getPortName();
    /**
     * Filled with IFirmwareInfo objects from the server; the upgrade button casts its selection
     * back to that type.
     */
    private final JList versionList = new JList();
    private final JProgressBar progressBar = new JProgressBar(0, 100);
    private final JTextArea logArea = new JTextArea(12, 60);
    private final JLabel statusLabel = new JLabel(" ");
    private final JButton upgradeButton = new JButton();
    private final JButton localFileButton = new JButton();

    public FirmwareUpgradeDialog(Frame owner) {
        super(owner, SimpleBGC_GUIApp.getResourceMap().getString("upgrade.title"), true);
        upgradeButton.setText(res.getString("upgrade.upgradeButton.text"));
        // With nothing selected the click does nothing; otherwise the chosen server version is
        // upgraded with no local file.
        upgradeButton.addActionListener(e -> {
            IFirmwareInfo firmware = (IFirmwareInfo) versionList.getSelectedValue();
            if (firmware != null)
                upgrade(firmware, null);
        });
        localFileButton.setText(res.getString("upgrade.localFileButton.text"));
        localFileButton.addActionListener(e -> {
            // The chooser opens in the working directory and filters for .hex; approving it starts
            // an upgrade with no server version.
            JFileChooser chooser = new JFileChooser(new File(System.getProperty("user.dir")));
            chooser.setFileFilter(new FileNameExtensionFilter("Intel HEX", "hex"));
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                upgrade(null, chooser.getSelectedFile());
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(upgradeButton);
        buttons.add(localFileButton);
        JPanel top = new JPanel(new BorderLayout());
        top.add(new JScrollPane(versionList), BorderLayout.CENTER);
        top.add(buttons, BorderLayout.SOUTH);
        logArea.setEditable(false);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(progressBar, BorderLayout.NORTH);
        bottom.add(statusLabel, BorderLayout.SOUTH);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
        getContentPane().add(bottom, BorderLayout.SOUTH);
        // Names are paired with components by index, so both arrays must keep the same length and
        // order.
        String[] names = { "versionList", "upgradeStartButton", "localFileButton", "upgradeProgress", "upgradeLog", "upgradeStatus" };
        JComponent[] components = { versionList, upgradeButton, localFileButton, progressBar, logArea, statusLabel };
        for (int i = 0; i < names.length; i++)
            components[i].setName(names[i]);
        pack();
        setLocationRelativeTo(owner);
        // Called last, after layout; the list arrives later from the worker thread.
        loadVersions();
    }

    /**
     * Fetches the list off the Swing thread; the list is set through invokeLater, and the loaded
     * status gets the number of entries as its format argument.
     */
    private void loadVersions() {
        onStatusChange(res.getString("upgrade.status.loading"));
        new Thread(() -> {
            try {
                final List<IFirmwareInfo> list = FirmwareUpgraderImpl.getFirmwareList(boardInfo);
                SwingUtilities.invokeLater(() -> versionList.setListData(list.toArray()));
                onStatusChange(res.getString("upgrade.status.loaded", list.size()));
            } catch (Exception e) {
                logger.error("Error loading firmware list: " + e.toString());
                onStatusChange(e.getMessage());
            }
        }, "Firmware list").start();
    }

    /**
     * A version from the server is signed by the board first; a local file is written as it is.
     * The board is disconnected before writing, so the flash tool can open the port.
     */
    private void upgrade(final IFirmwareInfo firmware, final File localFile) {
        // The action listeners run on the Swing thread, so both buttons are off before the worker
        // starts; a second upgrade cannot begin until onFirmwareUpgradeEnd enables them again.
        upgradeButton.setEnabled(false);
        localFileButton.setEnabled(false);
        new Thread(() -> {
            try {
                if (firmware != null) {
                    onStatusChange(res.getString("upgrade.status.signing"));
                    // The message to sign is the device id in hex followed by the MCU id in hex,
                    // and a missing id adds nothing: deviceId {0x0A, 0xFF} and mcuId {0x01} give
                    // "0AFF01".
                    String message = (boardInfo.deviceId != null ? HexUtil.toHex(boardInfo.deviceId) : "")
                            + (boardInfo.mcuId != null ? HexUtil.toHex(boardInfo.mcuId) : "");
                    SerialCommand command = SerialCommand.getCommandSignMessage(message, SerialCommand.SIGN_TYPE_FIRMWARE_UPDATE);
                    // Without an answer the exception is thrown before the connection is stopped,
                    // so the board stays connected and the buttons come back through the catch
                    // below.
                    if (!CommandResponseListener.waitFor(command, SIGN_TIMEOUT))
                        throw new Exception(res.getString("upgrade.error.not_signed"));
                }
                ConnectThread.stopConnection();
                SimpleBGC_GUIApp.mainView.disconnect();
                // A local file goes with version and version id 0; because this dialog fills all
                // three listener arguments, upgrade progress, log lines and status reach its
                // widgets.
                new FirmwareUpgraderImpl(boardInfo,
                        firmware != null ? firmware.getVersion() : 0, firmware != null ? firmware.getVersionId() : 0,
                        port, this, this, this, localFile).start();
            } catch (Exception e) {
                // Exceptions thrown on this thread, including the not-signed one, are reported
                // through onFirmwareUpgradeEnd, which shows the message and re-enables the
                // buttons.
                onFirmwareUpgradeEnd(e);
            }
        }, "Firmware signing").start();
    }

    @Override
    public void onProgressChange(final double percent) {
        // The percent is truncated to an int for the 0 to 100 bar, so 42.9 shows as 42.
        SwingUtilities.invokeLater(() -> progressBar.setValue((int) percent));
    }

    @Override
    public void onFirmwareUpgradeEnd(final Exception e) {
        // A null exception means success and shows the done text; otherwise the status shows the
        // exception's message.
        onStatusChange(e == null ? res.getString("upgrade.status.done") : e.getMessage());
        SwingUtilities.invokeLater(() -> {
            upgradeButton.setEnabled(true);
            localFileButton.setEnabled(true);
        });
    }

    @Override
    public void onLog(final String text) {
        // Each text is appended as its own line.
        SwingUtilities.invokeLater(() -> logArea.append(text + "\n"));
    }

    @Override
    public void onStatusChange(final String status) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(status));
    }
}
