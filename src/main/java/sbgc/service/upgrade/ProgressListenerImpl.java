/*
 * Maps a child's 0..100 progress into a slice of a parent listener, so nested steps share one bar.
 */
package sbgc.service.upgrade;

public class ProgressListenerImpl implements IProgressListener {
	
	private int parentRange = 100;
	private int parentStart = 0;
	
	private IProgressListener parent = null;
	
	public ProgressListenerImpl(int parentStart, int parentRange, IProgressListener parent) {
		this.parentStart = parentStart;
		this.parentRange = parentRange;
		this.parent = parent;
	}

	@Override
	public synchronized void onProgressChange(double percent) {
		double percentValue = percent; 
		
		if(percentValue > 100)
			percentValue = 100;
		// Example: start 50, range 50 and child 40 give 50 + 40*50/100 = 70. Values above 100 are
		// capped, and lower ones pass unchanged. Chained under a (10, 80) writer slice, a child's
		// 50 becomes 50 here and 75 at the top.
		if(parent != null)
			parent.onProgressChange(parentStart+(percentValue*parentRange/100));
	}
	
}
