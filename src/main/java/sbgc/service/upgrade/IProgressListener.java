/*
 * Receives progress as a percentage; ProgressListenerImpl caps values above 100.
 */
package sbgc.service.upgrade;

public interface IProgressListener {
	void onProgressChange(double percent);
}
