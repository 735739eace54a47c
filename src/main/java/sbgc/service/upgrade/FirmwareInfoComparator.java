/*
 * Orders firmware entries by registration date, newest first, with undated entries after all dated
 * ones.
 */
package sbgc.service.upgrade;

import java.util.Comparator;

import sbgc.common.IFirmwareInfo;

class FirmwareInfoComparator implements Comparator<IFirmwareInfo> {
	@Override
	public int compare(IFirmwareInfo firmwareInfo1, IFirmwareInfo firmwareInfo2) {
		// The reversed compareTo gives descending dates. Otherwise an undated entry against a
		// dated one yields 1 - 0 = 1, so it sorts later; two undated entries compare equal.
		if(firmwareInfo1.getRegDate() != null && firmwareInfo2.getRegDate() != null)
			return firmwareInfo2.getRegDate().compareTo(firmwareInfo1.getRegDate());
		// versions without a date go last
		else return (firmwareInfo1.getRegDate() == null ? 1 : 0) - (firmwareInfo2.getRegDate() == null ? 1 : 0);
	}
}
