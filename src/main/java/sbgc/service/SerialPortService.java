/*
 * Lists serial ports and opens or closes the single port the application uses, keeping it and its
 * line settings in static fields. connect opens the named port, waiting up to 2000 ms for
 * ownership, and applies the current baud rate and parity. The baud and parity setters reapply
 * their settings to an open port immediately. The baud rate is chosen by index into
 * SERIAL_BAUD_RATES, and incBaudIndex cycles through the list.
 */
package sbgc.service;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import sbgc.object.Sprav;
import sbgc.utils.Log;

import simplebgc_gui.SimpleBGC_GUIApp;

/*
 *  *** SerialPortService Class ***
 *  Serial port detection and connection
*/

public class SerialPortService {

    static final Log logger = new Log(Logger.getLogger(SerialPortService.class.getName()));

    static SerialPort serialPort = null;
    static boolean loaded = false;
    static boolean portOpened = false;

    /**
     * Index 0, the starting value of baudIndex, selects 115200.
     */
    public static int[] SERIAL_BAUD_RATES = {115200,57600,38400,19200,9600,256000};
    private static int baudIndex = 0;
    private static int parity = SerialPort.PARITY_NONE;//(no parity)

    public static void initSerialPortService() throws Exception{
        if(loaded)
            return;
    }

    /**
     * Each failure raises an exception carrying the port name. An unknown name gives
     * cant_open_port, a port owned elsewhere gives port_occupied, and a non-serial port gives the
     * unsupported message. Line settings are applied before portOpened is set.
     */
    public static void connect(String portName) throws Exception{
        CommPortIdentifier portIdentifier = null;
        try{
            portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
        }catch(Exception e){
            throw new Exception(SimpleBGC_GUIApp.getResourceMap().getString("error.cant_open_port", portName));
        }
        if(portIdentifier.isCurrentlyOwned()){
            throw new Exception(SimpleBGC_GUIApp.getResourceMap().getString("error.port_occupied", portName));
        }
        //open serial port
        RXTXPort commPort = portIdentifier.open(SerialCommandProcessor.SerialReader.class.getName(), 2000);
        if(commPort instanceof SerialPort){
            serialPort = commPort;

            updateSerialPortParams();

            portOpened = true;
            logger.info("Opened "+portName);
       }else{
            throw new Exception("This port type not supported: "+portName);
       }
    }

    /**
     * Applies 8 data bits, 1 stop bit, the selected baud rate and the current parity. A failure is
     * only logged, so the port keeps its previous settings.
     */
    public static void updateSerialPortParams(){
        if (serialPort != null) {
            synchronized(serialPort) {
                try {
                    serialPort.setSerialPortParams(SERIAL_BAUD_RATES[baudIndex], //baudrate
                            SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1,
                            parity);
                } catch (Exception e) {
                    logger.error("Error configuring serial port: " + e.toString());
                }
            }
        }
    }

    /**
     * The event listener is removed before the port is closed; both fields are then cleared. With
     * no open port this does nothing.
     */
    public static void disconnect() throws Exception{
        if(serialPort != null){
            synchronized (serialPort){
                logger.info("Removing event listener..");
                serialPort.removeEventListener();
                logger.info("Closing serial port..");
                serialPort.close();
                portOpened = false;
                serialPort = null;
                logger.info("Serial port disconnected.");
            }
        }
    }

    public static void setBaudIndex(int _baudIndex){
        // An out-of-range index falls back to 0. Example: -1 or 6 both select 115200. The port is
        // reconfigured only when the index actually changes.
        if ((_baudIndex < 0 ) || (_baudIndex >= SERIAL_BAUD_RATES.length)){
            _baudIndex = 0;
        }
        if (baudIndex != _baudIndex) {
            baudIndex = _baudIndex;
            logger.info("Setting baudrate: " + SERIAL_BAUD_RATES[baudIndex]);
            updateSerialPortParams();
        }
    }

    public static void setParity(int _parity){
        if (parity != _parity){
            parity = _parity;
            logger.info("Setting parity: " + parity);
            updateSerialPortParams();
        }
    }

    public static int getBaudIndex(){
        return baudIndex;
    }

    public static void incBaudIndex() throws Exception{
        // The modulo wraps the index. Example: from index 5 (256000) the next index is 0 (115200).
        setBaudIndex((baudIndex + 1) % SERIAL_BAUD_RATES.length);
    }

    public static final SerialPort getSerialPort(){
        return serialPort;
    }

    public static boolean isLoaded(){
        return loaded;
    }

    public static boolean isPortOpened(){
        return portOpened;
    }

    /**
     * Returns only serial ports, with ids numbered from 0 in enumeration order. An empty list
     * means no serial ports were found; null means the enumeration failed.
     */
    public static ArrayList<Sprav> getPortList(){
        Enumeration portListIdentifiers;
        try{
            portListIdentifiers = CommPortIdentifier.getPortIdentifiers();
            int index = 0;
            CommPortIdentifier portId;
            ArrayList<Sprav> portList = new ArrayList<Sprav>();
            Sprav sp;
            while(portListIdentifiers.hasMoreElements()){
                portId = (CommPortIdentifier)portListIdentifiers.nextElement();
                if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL){
                    sp = new Sprav();
                    sp.setId(index);
                    sp.setName(portId.getName());
                    portList.add(sp);
                    index++;
                }
            }
            return portList;
        }catch(Exception e){
            logger.trace("Failed to get available ports: "+e.toString());
        }
        return null;
    }
}
