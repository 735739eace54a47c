/*
 * Single entry point that begins a firmware upgrade run.
 */
package sbgc.service.upgrade;

public interface IFirmwareUpgrader {
	void start();
}
