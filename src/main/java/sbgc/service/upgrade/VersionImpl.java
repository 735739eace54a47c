package sbgc.service.upgrade;

import sbgc.common.FirmwareInfoImpl;

/**
 * A version packed in decimal, such as 2439 for 2.43.
 */
public class VersionImpl {

	private int fullVer = 0;

	public VersionImpl(int fullVer) {
		this.fullVer = fullVer;
	}

	public int getFullVer() {
		return fullVer;
	}

	@Override
	public String toString() {
		return FirmwareInfoImpl.getVersionName(fullVer);
	}
}
