/*
 * Callback interface that takes a SerialCommand and answers with a boolean.
 */
package sbgc.service;

public interface ICommandListener {
    boolean serialCommandEvent(SerialCommand cmd);
}
