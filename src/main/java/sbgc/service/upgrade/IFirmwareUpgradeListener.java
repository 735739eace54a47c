/*
 * Progress listener that is also told when an upgrade ends, given the exception that stopped it.
 */
package sbgc.service.upgrade;

public interface IFirmwareUpgradeListener extends IProgressListener {
	void onFirmwareUpgradeEnd(Exception e);
}
