/*
 * Waits for a reply to a serial command by registering a listener with SerialCommandDispatcher,
 * blocking on the listener's monitor for up to a timeout, and then unregistering it.
 * onCommandReceived records that a reply came and its result flag, and the static waitFor methods
 * read those flags once the wait ends. Registration must come before the wait and removal after
 * it.
 */
package sbgc.service;

import org.apache.log4j.Logger;

public class CommandResponseListener implements Runnable {

    static final Logger logger = Logger.getLogger(CommandResponseListener.class.getName());

    private int commandId = -1;
    private boolean responseReceived = false;
    private boolean result = false;
    /**
     * Passed to Object.wait in run, where 0 means wait until notified or interrupted.
     */
    private long timeout = 0;

    public CommandResponseListener(int commandId, long timeout) {
        this.commandId = commandId;
        this.timeout = timeout;
    }

    public int getCommandId() {
        return commandId;
    }

    public void onCommandReceived(boolean result) {
        logger.trace("Listener onCommandReceived fired (result=" + result + ")...");
        this.responseReceived = true;
        this.result = result;
    }

    public boolean isCommandResponseReceived() {
        return responseReceived;
    }

    public boolean getResult() {
        return result;
    }


    /**
     * Blocks the calling thread for up to timeout ms. It then reports only whether a reply for
     * commandId arrived and ignores its result flag. An interrupt ends the wait early and is
     * swallowed.
     */
    public static boolean waitFor(int commandId, long timeout) {
        CommandResponseListener commandResponseListener = new CommandResponseListener(commandId, timeout);
        // Registered before waiting so that a reply arriving during the wait reaches this
        // listener.
        SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
        synchronized (commandResponseListener) {
            try {
                commandResponseListener.wait(timeout);
            } catch (InterruptedException ie) {}
        }
        SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
        return commandResponseListener.isCommandResponseReceived();
    }

    /**
     * Waits for a reply that carries the same id as the command being sent.
     */
    public static boolean waitFor(SerialCommand command, long timeout) {
        return waitFor(command, command.getId(), timeout);
    }


    /**
     * Returns true only when a reply with waitForCommandId arrived and its result flag is true.
     */
    public static boolean waitFor(SerialCommand command, int waitForCommandId, long timeout) {
        CommandResponseListener commandResponseListener = new CommandResponseListener(waitForCommandId, timeout);
        SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
        // waiting for command response
        Thread waiter = new Thread(commandResponseListener, "waiter");
        // The wait runs on a separate thread so that this thread stays free to send the command.
        waiter.start();
        // pauze
        try {
            // Gives the waiter thread 300 ms to start and enter its wait before the command goes
            // out.
            Thread.sleep(300);
        } catch (Exception e) {}
        // send command
        SerialCommandProcessor.sendCommand(command);
        try {
            // Allows 5 s beyond the waiter's own timeout; with timeout 0 this returns after
            // 5000 ms, and the interrupt ends a waiter that is still waiting.
            waiter.join(timeout + 5000);
        } catch (Exception e) {}
        // Ends the waiter if the join timed out while it was still waiting.
        waiter.interrupt();
        // remove out listener
        SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
        return commandResponseListener.isCommandResponseReceived() && commandResponseListener.getResult();
    }

    /**
     * Body of the waiter thread. It returns after timeout ms, after a notify on this listener, or
     * on an interrupt.
     */
    public void run() {
        logger.trace("Waiting command result...");
        synchronized (this) {
            try {
                this.wait(timeout);
            } catch (InterruptedException ie) {}
            logger.trace("Out from command waiting.");
        }
    }
}
