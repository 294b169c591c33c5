package unnamed;

public class Authenticator {
	public static final String	cvsId	= "$Id";
	
	/**
	 * Checks one license out over the server connection, reconnecting when there is no active
	 * entry or the license names another server entry. Returns 1 to make authenticate try the next
	 * license, and 0 when done.
	 */
	private static int handleChallenge(LicenseStatus session, int mode, License license,
			int count, String feature, Integer maxCount, KeyData key, String version,
			int requestFlags, Integer flagHolder) {
		SocketProtocol conn = new SocketProtocol();
		if (session.featureSettings.socket == null
				|| license.servers != session.featureSettings.server) {
			int previousError = session.errorCode;
			NetworkClient.getConnection(session, license.servers, license.vendorString,
					session.checkoutOptions.bufferSize);
			if (session.featureSettings.socket != null
					&& session.featureSettings.retryState == 0) {
				if (!NetworkClient.login(session)) {
					session.setErrorState(-33, 406, 0);
					return 1;
				}
				if (session.checkoutOptions.level == 0
						&& session.featureSettings.retryState == 0) {
					if (session.errorCode != -52)
						session.setErrorState(-33, 137, 0);
					return 1;
				}
			} else {
				// If getConnection left the error unchanged, record -15 so the failure is not
				// silent.
				if (previousError == session.errorCode)
					session.setErrorState(-15, 138, 0);
			}
		}
		if (session.featureSettings.socket == null) return 1;
		// These server kinds accept only entryKind 0 licenses; any other gives -83.
		if ((session.featureSettings.kind == 5
				&& session.featureSettings.subkind == 0 && (char) session.featureSettings.code <= 'c')
				|| (session.featureSettings.kind == 5 && session.featureSettings.subkind == 1)
				|| (session.featureSettings.kind == 5 && session.featureSettings.subkind == 11)) {
			if (license.entryKind != 0) {
				NetworkClient.releaseConnection(session, 0);
				session.setErrorState(-83, 318, 0);
				return 1;
			}
			
		}
		// finishLogin with keepConnection nonzero decrements this again.
		session.featureSettings.depth++;
		request: for (;;) {
			// Request layout: count at 2, byte 1 zeroed, mode digit at 7 ('1' for modes 1 and 2,
			// '2' for 3, else '0'), feature at 8, version at 39, flags at 50, code at 72, extra
			// data from 93. The whole request is rebuilt on every resend.
			ByteArrayCodec.writeDecimalString(conn.buffer, 2, count);
			conn.buffer[1] = 0;
			ByteArrayCodec.writeAsciiString(conn.buffer, 39, version, 10);
			if (mode == 1 || mode == 2) {
				conn.buffer[7] = (byte) 49;
			} else {
				if (mode == 3) {
					conn.buffer[7] = (byte) 50;
				} else {
					conn.buffer[7] = (byte) 48;
				}
			}
			ByteArrayCodec.writeAsciiString(conn.buffer, 8, feature, 30);
			ByteArrayCodec.writeDecimalString(conn.buffer, 50, requestFlags);
			ByteArrayCodec.writeAsciiString(conn.buffer, 72,
					license.code == null ? "" : license.code, 20);
			// extra data
			byte[] data = session.license.getExtraData();
			if (data != null) {
				for (int i = 0; i < 32 && i < data.length; i++)
					conn.buffer[93 + i] = data[i];
			}
			
			if (conn.sendCommand(session, (byte) 111) == 0) {
				NetworkClient.releaseConnection(session, 0);
				return 1;
			}
			replies: for (;;) {
				byte code = conn.readByteOfType(session, mode == 1 ? -999 : -9999);
				if (code == 0) {
					NetworkClient.releaseConnection(session, 0);
					return 1;
				}
				switch (code) {
					case 63:
						NetworkClient.releaseConnection(session, 0);
						session.setErrorState(-18, 141, 0);
						break replies;
					case 66:
						NetworkClient.releaseConnection(session, 0);
						session.setErrorState(-20, 144, 0);
						break replies;
					case 68:
						NetworkClient.releaseConnection(session, 0);
						session.setErrorState(-23, 145, 0);
						break replies;
					case 70: {
						// Reply echoes the feature name when it matches
						boolean found = true;
						// Compares the NUL-terminated reply with the feature. Past the feature's
						// end, charAt throws and c stays 0, which cannot equal a nonzero byte. A
						// match registers in mode 1 and otherwise goes to resolveRedirect; a
						// mismatch reads another reply.
						for (int i = 0; conn.buffer[i] != 0; i++) {
							char c = 0;
							try {
								c = feature.charAt(i);
							} catch (StringIndexOutOfBoundsException e) {}
							if (i > feature.length() || c != (char) conn.buffer[i]) {
								found = false;
								break;
							}
						}
						if (found) {
							if (mode == 1) {
								session.setErrorState(0, 142, 0);
								Feature.registerFeature(session, feature, version, count, key, license, requestFlags, 0);
								break replies;
							}
							break;
						}
						continue;
					}
					case 78:
						NetworkClient.releaseConnection(session, 0);
						session.setErrorState(-4, 140, 0);
						break replies;
					case 79:
						break;
					case 81:
						// Mode 1 ignores code 81 and reads on. Other modes register the feature
						// with -35, which callers treat as non-fatal.
						if (mode == 1)
							continue;
						Feature.registerFeature(session, feature, version, count, key, license, requestFlags,
								-35);
						session.setErrorState(-35, 146, 0);
						break replies;
					case 84: {
						// Code 84 is answered with command 126 carrying "NOMORE" and the serial
						// echoed at 44, then the request is resent. Ack 0 ends with 0.
						int serial = ByteArrayCodec.readInt(conn.buffer, 0);
						String text = NO_MORE;
						ByteArrayCodec.writeDecimalString(conn.buffer, 44, serial);
						ByteArrayCodec.writeAsciiString(conn.buffer, 2,
								text, text.length());
						conn.sendCommand(session, (byte) 126);
						byte ack = conn.readByte(session);
						if (ack == 0) {
							NetworkClient.releaseConnection(session, 0);
							return 0;
						}
						if (ack != 79) {
							NetworkClient.releaseConnection(session, 0);
							session.setErrorState(ByteArrayCodec.readInt(conn.buffer, 0), 243, 0);
						}
						conn.buffer[126] = (byte) 0;
						continue request;
					}
					default:
						NetworkClient.releaseConnection(session, 0);
						session.setErrorState(ByteArrayCodec.readInt(conn.buffer, 0), 147, 0);
						break replies;
				}
				resolveRedirect(session, feature, version, count, key, license, requestFlags, conn.buffer);
				break;
			}
			// -35 counts as success here.
			if (session.errorCode != 0 && session.errorCode != -35) return 1;
			return 0;
		}
	}
	
	/**
	 * Returns 1 when the signed text matches. The key's primary words are XORed with the
	 * license-file checksum first. State 1 verifies signature, otherwise code. After a mismatch,
	 * option bit 0x1000 allows one retry signing code and is then cleared.
	 */
	private static int verifyCrypt(LicenseStatus session, License license, KeyData key) {
		KeyData code = new KeyData(key.primary[0], key.primary[1],
				key.secondary[0], key.secondary[1], key.secondary[2],
				key.secondary[3]);
		int valid = 0;
		int checksum = Checksum.compute(session.licenseFile, key);
		String plainText;
		if (session.getState() == 1) {
			plainText = license.signature;
		} else {
			plainText = license.code;
		}
		code.primary[0] = key.primary[0] ^ checksum;
		code.primary[1] = key.primary[1] ^ checksum;
		String txt = Checksum.sign(session, license,
				DateCodec.extractCode(plainText), code);
		// "ok" from sign is accepted at once.
		if (txt.equals("ok")) return 1;
		if (txt.equalsIgnoreCase(plainText)) valid = 1;
		else {
			if ((session.checkoutOptions.options & 0x1000) == 0) {
				session.setErrorState(0, 0, 0);
				session.checkoutOptions.options |= 0x1000;
				txt = Checksum.sign(session, license,
						DateCodec.extractCode(license.code), code);
				if (!txt.equalsIgnoreCase(plainText)) {
					valid = 0;
					if (session.isSuccess()) {
						session.setErrorState(-8, 130, 0);
						LicenseConstants.appendToPropertyFile("CRYPTDEBUG",
								new StringBuffer().append(130).append(" ").append(license.toString()).append("\n").toString());
						LicenseConstants.appendToPropertyFile("CRYPTDEBUG",
								new StringBuffer().append(130).append(" ").append("code:").append(txt).append("\n").toString());
					}
				} else valid = 1;
				session.checkoutOptions.options &= ~0x1000;
			} else
			{
				if (session.isSuccess()) session.setErrorState(-8, 133, 0);
				LicenseConstants.appendToPropertyFile("CRYPTDEBUG",
						new StringBuffer().append(133).append(" ").append(license.toString()).append("\n").toString());
			}
		}
		return valid;
	}
	
	/**
	 * Checks run in order: version, expiry, date code, host id, then the signature for counted
	 * licenses of entry kinds 0, 3 and 4. The first failure sets its error and returns 0. Success
	 * caches the license and sets verbose, so authenticate keeps that cache.
	 */
	private static int checkPolicy(LicenseStatus session, License license,
			String feature, String version, KeyData key) {
		if (ByteArrayCodec.compareVersions(session, version, license.version) > 0) {
			session.setErrorState(-21, 126, 0);
			return 0;
		}
		if (DateCodec.checkExpiry(session, license.expiration) != 0) {
			session.setErrorState(-10, 124, 0);
			return 0;
		}
		String vf = DateCodec.extractCode(license.code);
		if (DateCodec.checkDateHex(session, vf) != 0) {
			session.setErrorState(-31, 129, 0);
			return 0;
		}
		// Host id type 13 skips the host check.
		if (license.hostId != null
				&& license.hostId.type != 13) {
			if (HostId.checkHostId(session, license.hostId) != 0) {
				session.setErrorState(-9, 119, 0);
				return 0;
			}
			session.setErrorState(0, 127, 0);
		}
		int shouldCheck;
		switch (license.entryKind) {
			case 0:
			case 3:
			case 4:
				shouldCheck = 1;
				break;
			default:
				shouldCheck = 0;
				break;
		}
		if (license.count != 0 && shouldCheck != 0) {
			if (license.servers == null) {
				session.setErrorState(-13, 128, 0);
				return 0;
			}
			if (license.entryKind == 0 || session.getState() >= 2) {
				if (verifyCrypt(session, license, key) == 0) return 0;
			}
		}
		session.cacheData = license;
		session.verbose = true;
		return 1;
	}
	
	private static void resolveRedirect(LicenseStatus session, String feature,
			String version, int count, KeyData key, License license, int requestFlags,
			byte[] buffer) {
		session.setErrorState(0, 143, 0);
		session.retryCount = license.fileIndex;
		// equals is exact, so the trailing spaces must match. The reply from byte 2 up to the
		// first NUL is parsed as a new license line. Byte 1 is zeroed so the ASCII number read
		// from 0 is byte 0 alone; nonzero means entryKind 4, else 3.
		if (license.code != null
				&& license.code.equals("PORT_AT_HOST_PLUS   ")) {
			int len = 0;
			int idx = 2;
			String srv = null;
			FeatureEntry cfgEntry = license.servers;
			while (idx < buffer.length && buffer[idx] != 0) {
				len++;
				idx++;
			}
			try {
				// The four-argument String constructor uses 0 as the high byte of every char.
				srv = new String(buffer, 0, 2, len);
			} catch (StringIndexOutOfBoundsException e) {}
			license = new License();
			buffer[1] = 0;
			int udpFlag = ByteArrayCodec.readAsciiInt(buffer, 0);
			License.parseFeatureLine(session, srv, license, null);
			license.servers = cfgEntry;
			if (udpFlag != 0) license.entryKind = 4;
			else license.entryKind = 3;
			license.state = 1;
			// On failure the feature is released with the connection kept and the earlier error
			// restored. If that error was 0, -8 is recorded instead.
			if (tryRedirect(session, license, feature, version, key) == 0) {
				int err = session.errorCode;
				int detail = session.errorDetail;
				int errno = session.errorSubcode;
				LoginFinisher.finishLogin(session, feature, 1);
				session.setErrorState(err, errno, detail);
				if (session.isSuccess()) {
					session.setErrorState(-8, 131, 0);
					LicenseConstants.appendToPropertyFile("CRYPTDEBUG",
							new StringBuffer().append(131).append(" ").append(license.toString()).append("\n").toString());
				}
			}
		}
		Feature.registerFeature(session, feature, version, count, key, license, requestFlags,
				0);
	}
	
	private static int tryRedirect(LicenseStatus session, License license, String feature,
			String version, KeyData key) {
		String cp;
		SocketProtocol conn;
		License result;
		String hostIds = null;
		
		cp = license.code;
		if (cp == null) cp = license.signature;
		conn = new SocketProtocol();
		conn.buffer[2] = (byte) 116;
		ByteArrayCodec.writeAsciiString(conn.buffer, 3, feature,
				feature.length());
		ByteArrayCodec.writeAsciiString(conn.buffer, 34, cp, cp.length());
		if (conn.sendCommand(session, (byte) 61) == 0) return 0;
		cp = conn.readString(session);
		if (cp == null) return 0;
		// Optional first line holds the server host ids
		int idx = cp.indexOf('\n');
		// idx > 0, so a reply starting with a newline has no host id line.
		if (idx > 0) {
			hostIds = cp.substring(0, idx);
			cp = cp.substring(idx + 1);
		}
		// Backslashes, newlines and tabs become spaces, so the parser sees a single line.
		cp = cp.replace('\\', ' ').replace('\n', ' ').replace('\t', ' ');
		result = new License();
		License.parseFeatureLine(session, cp, result, null);
		if (hostIds != null) {
			result.servers = new FeatureEntry();
			result.servers.name = license.servers.name;
			result.servers.type = HostId.parseHostIds(session, hostIds, 0);
		} else result.servers = license.servers;
		return checkPolicy(session, result, feature, version, key);
	}
	
	/**
	 * Looks up the feature, verifies it and checks it out; returns the session
	 * error code.
	 */
	public static int authenticate(LicenseStatus session, String feature, String version,
			int count, int mode, KeyData key, int requestFlags) {
		License license = null;
		Object pending = null;
		Object next = null;
		Object saved = null;
		int savedCode = 0;
		int savedDetail = 0;
		int savedSubcode = 0;
		Integer maxCount = new Integer(0);
		Integer flagHolder = new Integer(0);
		int passes = 1;
		int deferredMode = 0;
		int findMode = 1;
		if (feature != null && key != null && count != 0) {
			// Preset -5. If it is still -5 at the end, nothing was found, and the error state
			// saved before the last lookup is restored.
			session.setErrorState(-5, 116, 0);
			
			if (!License.isVersion(version)) {
				session.setErrorState(-77, 131,
						0);
				return -77;
			}
			if (mode == 2
					|| mode == 1) {
				deferredMode = mode;
				passes = 2;
				mode = 0;
			}
			int pass = 1;
			passLoop: while (pass <= passes) {
				if (pass == 2) mode = deferredMode;
				FeatureFinder finder = new FeatureFinder();
				while (true) {
					// Remember the error state before each lookup
					savedCode = session.errorCode;
					savedDetail = session.errorDetail;
					savedSubcode = session.errorSubcode;
					license = finder.findFeature(session, feature, findMode, 0);
					if (license != null) {
						if (license.kind != 100
								&& checkPolicy(session, license, feature, version, key) == 0) {
							if (next != null && saved == null) {
								saved = pending;
								pending = next;
								findMode = 0;
							}
							continue;
						}
						if (license.count == 0 && license.kind != 100) {
							if (license.hostId != null) {
								if (verifyCrypt(session, license, key) == 0) continue;
								if (mode != 3) {
									Feature.reserveFeature(session, feature, version, count, key, license);
									Feature.registerFeature(session, feature, version, count, key, license, requestFlags, 0);
								}
								session.setErrorState(0, 135, 0);
							} else {
								if (license.hostId != null || license.kind == 100) continue;
								session.setErrorState(-2, 134, 0);
							}
						} else if (mode == 3 && license.kind != 100) {
							session.setErrorState(0, 136, 0);
						} else if (handleChallenge(session, mode, license, count, feature, maxCount, key,
								version, requestFlags, flagHolder) != 0) {
							continue;
						}
					}
					// A hard error ends this pass and starts the next; success or -35 ends the
					// search.
					if (session.errorCode != 0 && session.errorCode != -35) {
						pending = null;
						pass++;
						continue passLoop;
					}
					break;
				}
				break;
			}
			if (mode == 1
					&& session.featureSettings.socket != null) {
			}
			if (session.errorCode == -5)
				session.setErrorState(savedCode,
						savedSubcode, savedDetail);
			if (session.errorCode != 0 && session.errorCode != -35
					&& maxCount.intValue() != 0) session.setErrorState(-4, 132, 0);
			if (session.errorCode != 0
					&& (session.checkoutOptions.options & 4) != 0) {
			}
			// Only when checkPolicy did not already cache a license.
			if (session.errorCode == 0 && !session.verbose) session.cacheData = license;
			return session.errorCode;
		}
		session.setErrorState(-42, 113, 0);
		return session.errorCode;
	}
	
	private static final String	NO_MORE	= "NOMORE";
}
