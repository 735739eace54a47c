/*
 * Builds a progress listener that reports into a parent listener, given the start and range it
 * takes up there.
 */
package sbgc.service.upgrade;

public class ProgressListenerFactory {
	public static IProgressListener getProgressListener(int parentStart, int parentRange, IProgressListener parent) {
		return new ProgressListenerImpl(parentStart, parentRange, parent);
	}
}
