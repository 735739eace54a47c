/*
 * Receives the text of log lines that Log forwards.
 */
package sbgc.utils;

public interface ILogListener {
	void onLog(String text);
}
