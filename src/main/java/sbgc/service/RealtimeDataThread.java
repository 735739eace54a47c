/*
 * Runs one background thread that polls the board for realtime data at a set frame rate until it
 * is interrupted. start replaces any running thread. Each cycle lasts 1000/frameRate ms; on v3.x
 * boards it is split into two halves, and the second half also requests debug variables when
 * DebugVars has their info. After each cycle the thread blocks while paused, and pause(false)
 * wakes it; stop interrupts it.
 */
package sbgc.service;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.DebugVars;
import sbgc.utils.Settings;

public class RealtimeDataThread {

    static final Logger logger = Logger.getLogger(RealtimeDataThread.class.getName());

    private static Integer frameRate;
    private static Thread thread = null;
    private static volatile boolean paused = false;

    /**
     * BoardInfo must already be set, because the thread reads its versions without a null check.
     * rate must be non-zero, because the loop divides 1000 by it.
     */
    public static void start(int rate) {
        if (thread != null) {
            thread.interrupt();
        }

        logger.info("Starting realtime data thread..");

        frameRate = new Integer(rate);

        thread = new Thread() {

            @Override
            public void run() {
                Thread.currentThread().setName("RealtimeData");

                BoardInfo boardInfo = BoardInfo.getBoardInfo();

                if (Settings.is("realtime.debug_vars")) {
                    SerialCommandProcessor.requestDebugVarsInfo();
                }

                SerialCommand cmd_realtime_data = new SerialCommand(SerialCommand.CMD_REALTIME_DATA);
                SerialCommand cmd_realtime_data_3 = new SerialCommand(boardInfo.frwVer >= 2410 ? SerialCommand.CMD_REALTIME_DATA_4 : SerialCommand.CMD_REALTIME_DATA_3);
                SerialCommand cmd_debug_vars_3 = new SerialCommand(SerialCommand.CMD_DEBUG_VARS_3);

                while (!this.isInterrupted()) {

                    final int delay;
                    synchronized (frameRate) {
                        // Read on every cycle so that setFrameRate takes effect on the next cycle.
                        // For example, rate 25 gives 40 ms, slept as 20 + 20 on v3.x boards.
                        // Integer division means rates above 1000 give 0.
                        delay = 1000 / frameRate;
                    }

                    try {
                        if (boardInfo.boardVer >= 30) {

                            SerialCommandProcessor.sendCommand(cmd_realtime_data_3);
                            Thread.sleep(delay / 2);
                            if (DebugVars.hasInfo()) {
                                SerialCommandProcessor.sendCommand(cmd_debug_vars_3);
                            }
                            Thread.sleep(delay / 2);

                        } else {
                            SerialCommandProcessor.sendCommand(cmd_realtime_data);
                            Thread.sleep(delay);
                        }

                        synchronized (thread) {
                            // Checked only between cycles, so a pause takes effect after the
                            // current cycle's sleeps finish.
                            while (paused) {
                                this.wait();
                            }
                        }

                    } catch (InterruptedException ignore) {
                        // An interrupt during a sleep or during the paused wait ends the loop.
                        break;
                    }
                }

                logger.info("thread finished.");
            }
        };
        thread.start();
    }

    public static void stop() {
        logger.info("Finishing realtime data thread..");
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Must follow start, because frameRate is null until then and synchronizing on null throws
     * NullPointerException.
     */
    public static void setFrameRate(int rate) {
        synchronized (frameRate) {
            frameRate = new Integer(rate);
        }
    }

    /**
     * Setting paused is enough to pause; only resuming needs the notify to wake the thread from
     * its wait.
     */
    public static void pause(boolean state) {
        paused = state;
        if ((thread != null) && !paused) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }
}
