/*
 * connect builds a fresh LicenseStatus from the vendor name and key and runs
 * Authenticator.authenticate, retrying once for some codes. It then stores the credentials in
 * hostName, which makes any later connect fail until release clears it. The getters read fields of
 * session.cacheData, the license accepted by the checkout, and return null, 0 or -1 when there is
 * no session or nothing cached. Extra data set here reaches requests because connect attaches this
 * client as session.license.
 */
package unnamed;

public class LicenseClient {
	public static final String	cvsId	= "$Id";
	/**
	 * Null before connect and after release.
	 */
	private LicenseStatus	session;
	private KeyData			key;
	private String			vendorName;
	private LicenseVendor	config;
	private int				flags;
	/**
	 * Credentials of the last connect; while non-null, connect fails with -86/407.
	 */
	private String			hostName;
	/**
	 * Passed to session.setState. The vendor constructor sets 1, the key constructor leaves 0
	 * unless setMode is called. State 1 makes verifyCrypt check the signature field.
	 */
	private int				mode;
	private byte[]			extraData;
	
	public LicenseClient(LicenseVendor vendor) {
		config = vendor;
		vendorName = vendor.getVendorName();
		key = vendor.getVendorCode();
		mode = 1;
	}
	
	public LicenseClient(String vendor, int primary0, int primary1, int secondary0,
			int secondary1, int secondary2, int secondary3) {
		vendorName = vendor;
		key = new KeyData(primary0, primary1, secondary0, secondary1, secondary2,
				secondary3);
	}
	
	/** Removes allocated features */
	public void release() {
		// Releases the checkout and, with keepConnection 0, drops the connection.
		LoginFinisher.finishLogin(session, hostName, 0);
		session = null;
		hostName = null;
	}
	
	/**
	 * Connect and authenticate to the license server
	 */
	public int connect(int feature, String credentials, String version,
			int totalRetries, String altHosts) {
		int ret = 0;
		// Shadows the field; a plain checkout uses mode 0.
		int mode = 0;
		if (hostName != null) {
			session.setErrorState(-86, 407, 0);
			return session.errorCode;
		}
		session = new LicenseStatus(vendorName, key);
		if (!session.isSuccess()) return session.errorCode;
		session.setState(this.mode);
		if (config != null) session.setCallback(config); // Optional config with
														 // callbacks
		session.license = this;
		Checksum.setup(session, key, vendorName);
		if (session.errorCode != 0) return session.errorCode;
		this.flags = feature;
		// Failover servers
		if (altHosts != null) {
			session.checkoutOptions.hostName = altHosts;
			session.checkoutOptions.flagShort = 1;
		}
		// No retries
		if ((feature & 0x200) == 0) {
			// Clearing bit 0x200 sets maxRetries to -1.
			session.checkoutOptions.maxRetries = -1;
		}
		// Busy retry
		if ((feature & 0x100) != 0) {
			session.checkoutOptions.pollTimeout = -1;
			session.checkoutOptions.retryInterval = -1;
		}
		session.checkoutOptions.userName = new String("JavaDisplay");
		ret = Authenticator.authenticate(session, credentials, version, totalRetries,
				mode, key, 16384);
		if ((ret == -4 || ret == -24)
				&& ((feature & 0xff) == 3 || (feature & 0xff) == 2)) {
			switch (feature & 0xff) {
				case 2:
					mode = 1;
					break;
				case 3:
					mode = 2;
					break;
			}
			ret = Authenticator.authenticate(session, credentials, version,
					totalRetries, mode, key, 16384);
		} else if (ret == -12
				|| ret == -16
				|| ret == -15
				|| ret == -17
				|| ret == -20
				|| ret == -33
				|| ret == -52
				|| ret == -57
				|| ret == -60
				|| ret == -61) {
			// Retry once
			ret = Authenticator.authenticate(session, credentials, version,
					totalRetries, mode, key, 16384);
		}
		// Set whatever the outcome, so release is needed before another connect.
		hostName = new String(credentials);
		switch (feature & 0xff) {
			case 3:
				if (ret != 0) {
					session.licenseCount = session.errorCode;
					session.errorCode = 0;
					ret = 0;
				}
				break;
			case 4:
				if (ret != 0 && ret != -4) {
					session.licenseCount = session.errorCode;
					session.errorCode = 0;
					ret = 0;
				}
		}
		// Ensures a non-zero result is reflected in the session as -/286 when the error code was
		// left at 0.
		if (ret != 0 && session.errorCode == 0)
			session.setErrorState(ret, 286, 0);
		return ret;
	}
	
	public String getSessionId() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.assetInfo;
	}
	
	public byte[] getExtraData() {
		return extraData;
	}
	
	public int getPort() {
		return (session == null || session.cacheData == null) ? 0 : session.cacheData.checksum;
	}
	
	public String getPlaceholder() {
		return "";
	}
	
	public String getAltHost() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.distInfo;
	}
	
	/**
	 * Null unless flags bit 0x2 is set. A dupGroup of 0 gives "SITE"; otherwise letters are
	 * appended in the order H (0x2), D (0x4), U (0x1), V (0x8). Example: 0x6 gives "HD".
	 */
	public String getAccessFlags() {
		if (session == null || session.cacheData == null
				|| (session.cacheData.flags & 0x2) == 0) return null;
		if (session.cacheData.dupGroup == 0) return "SITE";
		StringBuffer result = new StringBuffer();
		if ((session.cacheData.dupGroup & 0x2) != 0) result.append("H");
		if ((session.cacheData.dupGroup & 0x4) != 0) result.append("D");
		if ((session.cacheData.dupGroup & 0x1) != 0) result.append("U");
		if ((session.cacheData.dupGroup & 0x8) != 0) result.append("V");
		return new String(result);
	}
	
	public String getExpiry() {
		if (session == null || session.cacheData == null) return null;
		// An expiration ending in "0000" is reported as "permanent".
		if (session.cacheData.expiration.endsWith("0000"))	return "permanent";
		return session.cacheData.expiration;
	}
	
	public String getHostKey() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.featureName;
	}
	
	public int getLicenseCount() {
		return (session == null || session.cacheData == null) ? 0 : session.cacheData.hostCount;
	}
	
	/**
	 * Strips a leading "HOSTID=" and one surrounding quote on each side. Example: HOSTID="abc"
	 * gives abc.
	 */
	public String getHostId() {
		String hostId;
		if (session == null || session.cacheData == null
				|| session.cacheData.hostId == null)
			return null;
		String prefix = "HOSTID=";
		hostId = session.cacheData.hostId.toString();
		if (hostId.startsWith(prefix)) hostId = hostId.substring(prefix.length());
		if (hostId.charAt(0) == '\"') hostId = hostId.substring(1);
		if (hostId.charAt(hostId.length() - 1) == '\"')
			hostId = hostId.substring(0, hostId.length() - 1);
		return hostId;
	}
	
	public String getLocalHost() {
		String name = HostId.localHostName();
		return name == null ? "JavaHost" : name;
	}
	
	public String getOwner() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.issued;
	}
	
	public String getContact() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.issuer;
	}
	
	public String getMailHost() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.code;
	}
	
	public int getSlotCount() {
		return (session == null || session.cacheData == null) ? 0 : session.cacheData.minimum;
	}
	
	public String getAltName() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.notice;
	}
	
	public int getStatusLevel() {
		return (session == null || session.cacheData == null) ? -1 : session.cacheData.count;
	}
	
	public int getStatus() {
		return (session == null || session.cacheData == null) ? 0 : session.cacheData.overdraft;
	}
	
	public String[] getAddresses() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.platforms;
	}
	
	public String getRegion() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.serialNumber;
	}
	
	public String getSerialNumber() {
		return (session == null || session.cacheData == null
				|| session.cacheData.servers == null || session.cacheData.servers.type == null) ? null : session.cacheData.servers.type.toString();
	}
	
	public String getSerialSuffix() {
		return (session == null || session.cacheData == null
				|| session.cacheData.servers == null) ? null : session.cacheData.servers.name;
	}
	
	public String getDescription() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.startDate;
	}
	
	/**
	 * Same letter encoding as getAccessFlags, but gated by flags bit 9 and read from
	 * suiteDupGroup.
	 */
	public String getFlagText() {
		if (session == null || session.cacheData == null
				|| (session.cacheData.flags & (1 << 9)) == 0) return null;
		if (session.cacheData.suiteDupGroup == 0) return "SITE";
		StringBuffer result = new StringBuffer();
		if ((session.cacheData.suiteDupGroup & 0x2) != 0) result.append("H");
		if ((session.cacheData.suiteDupGroup & 0x4) != 0) result.append("D");
		if ((session.cacheData.suiteDupGroup & 0x1) != 0) result.append("U");
		if ((session.cacheData.suiteDupGroup & 0x8) != 0) result.append("V");
		return new String(result);
	}
	
	public String[] getAliases() {
		String[] result;
		if (session == null || session.cacheData == null) return null;
		// Supersede bit 2 with no list gives a one-element array holding "", which is distinct
		// from null.
		if ((session.cacheData.supersedeFlags & 2) != 0
				&& session.cacheData.supersedes == null) {
			result = new String[1];
			result[0] = "";
			return result;
		}
		return session.cacheData.supersedes;
	}
	
	public int getQuota() {
		return (session == null || session.cacheData == null) ? 0 : session.cacheData.userCount;
	}
	
	public String getLabel() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.userInfo;
	}
	
	public String getUsername() {
		return "JavaUser";
	}
	
	public String getAlias() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.vendor;
	}
	
	public String getDomain() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.vendorString;
	}
	
	public String getToken() {
		String result = null;
		if (session != null && session.cacheData != null)
			result = session.cacheData.vendorInfo;
		return result;
	}
	
	public String getServiceName() {
		return (session == null || session.cacheData == null) ? null : session.cacheData.version;
	}
	
	/** Returns the error message of the session */
	public String getValueText() {
		// Moves an error hidden by connect into errorCode so the message describes it; errorCode
		// stays set afterwards, so isOk then returns false.
		if (session.errorCode == 0 && session.licenseCount != 0)
			session.errorCode = session.licenseCount;
		return session.getErrorMessage();
	}
	
	public int getResultCode() {
		return session.errorCode;
	}
	
	public int getResultLength() {
		return session.errorSubcode;
	}
	
	public int compute(int[] data, int mode) {
		return SocketProtocol.getCountInWindow(session, data, mode);
	}
	
	public boolean isFlagged() {
		if (session == null || session.cacheData == null) return false;
		return (session.cacheData.typeFlags & 0x1) != 0;
	}
	
	public boolean isOk() {
		return session.errorCode == 0;
	}
	
	/**
	 * Extra login data
	 */
	public void setExtraData(String data) {
		setExtraData(data.getBytes());
	}
	
	public void setExtraData(byte[] data) {
		extraData = data;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public String getResultValue() {
		// Null unless connect moved a failure into licenseCount.
		if (session.licenseCount == 0) return null;
		return getValueText();
	}
}
