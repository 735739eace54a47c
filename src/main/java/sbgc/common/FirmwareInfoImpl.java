/*
 * Carries one firmware release's numeric version, id, description and registration date, and turns
 * the numeric version into readable text. The constructor passes both the number and its rendered
 * name to the Sprav superclass, and toString reuses the same rendering.
 */
package sbgc.common;

import java.util.Date;

import sbgc.object.Sprav;

public class FirmwareInfoImpl extends Sprav implements IFirmwareInfo {
	
	public static final int BETA_STABLE = 9;
	
	private int version = -1; 
	private int versionId = -1; 
	private String description = null;
	private Date regDate = null;

	public FirmwareInfoImpl(int version, int versionId, String description, Date regDate) {
		super(version, getVersionName(version));
		this.version = version;
		this.versionId = versionId;
		this.description = description;
		this.regDate = regDate;
	}

    /**
     * Splits the number into thousands, then hundreds-and-tens, then units: 2429 gives "2.42" and
     * 2425 gives "2.42 b5". Minor is zero-padded, so 2039 gives "2.03". Only a units digit of 9
     * (BETA_STABLE) drops the beta suffix.
     */
    public static String getVersionName(int ver) { 
        int major = ver / 1000;
        int minor = (ver % 1000) / 10;
        int beta = ver % 10;
        StringBuilder buffer = new StringBuilder();
        buffer.append(major).append(".").append(String.format("%02d", minor));
        if (beta != BETA_STABLE) {
        	buffer.append(" b").append(beta);
        }
        return buffer.toString();
    }

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}

	public int getVersionId() {
		return versionId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setRegDate(Date regDate) {
		this.regDate = regDate;
	}

	public Date getRegDate() {
		return regDate;
	}

	@Override
	public String toString() {
		return getVersionName(version);
	}
}
