/*
 * Holds key usage and export settings as tri-state ints: -1 unset, 0 off, 1 on. The isSet methods
 * report whether a setter was called. The isAllow getters and isToken treat an unset flag as
 * allowed, while isTrusted needs an explicit true. Export protection is a single level from
 * EXPORT_PLAIN to EXPORT_NONE. setExportProtection, setExtractable and setSensitive all write that
 * same level, so the last call wins. An unset level reads as EXPORT_NONE from getExportProtection.
 */
package com.quanetix.provider;

public class KeyParameters 
{
	public static final int	EXPORT_PLAIN				= 0;
	public static final int	EXPORT_WRAP					= 1;
	public static final int	EXPORT_WRAP_WITH_TRUSTED 	= 2;
	public static final int	EXPORT_NONE					= 3;

	/**
	 * At -1 (never set), isSensitive returns true and isExtractable false, consistent with
	 * getExportProtection reporting EXPORT_NONE.
	 */
	private int		exportLevelMode	= -1;
	private int		signMode = -1;
	private int 	verifyMode = -1;
	private	int		encryptMode = -1;
	private int		decryptMode = -1;
	private int		wrapMode = -1;
	private int		unwrapMode = -1;
	private int		deriveMode = -1;
	private int		trustedMode = -1;
	private int		hwMode = -1;
	private String  name = null;
	
	public boolean isSetSign() {
		return signMode >= 0;
	}
	public boolean isSetVerify() {
		return verifyMode >= 0;
	}
	public boolean isSetEncrypt() {
		return encryptMode >= 0;
	}
	public boolean isSetDecrypt() {
		return decryptMode >= 0;
	}
	public boolean isSetWrap() {
		return wrapMode >= 0;
	}
	public boolean isSetUnwrap() {
		return unwrapMode >= 0;
	}
	public boolean isSetDerive() {
		return deriveMode >= 0;
	}
	public boolean isSetTrusted() {
		return trustedMode >= 0;
	}
	public boolean isSetToken() {
		return hwMode >= 0;
	}
	public boolean isSetExportProtection() {
		return exportLevelMode >= 0;
	}
	public boolean isSetName() { return name != null; }

	public void setName(String name) { this.name = name; }
	public void setToken(boolean set) { hwMode = set ? 1 : 0; }
	public void setAllowEncrypt(boolean set) { encryptMode = set ? 1 : 0; }
	public void setAllowDecrypt(boolean set) { decryptMode = set ? 1 : 0; }
	public void setAllowSign(boolean set) { signMode = set ? 1 : 0; }
	public void setAllowVerify(boolean set) { verifyMode = set ? 1 : 0; }
	public void setAllowDerive(boolean set) { deriveMode = set ? 1 : 0; }
	public void setTrusted(boolean set) { trustedMode = set ? 1 : 0; }
	public void setWrap(boolean set) { wrapMode = set ? 1 : 0; } 
	public void setUnwrap(boolean set) { unwrapMode = set ? 1 : 0; }
	

	/**
	 * Accepts 0 to 3 only. For example, 4 throws IllegalArgumentException and leaves the level
	 * unchanged.
	 */
	public void setExportProtection(int level) {
		if (level < 0 || level > EXPORT_NONE) throw new IllegalArgumentException("Invalid export level");
		exportLevelMode = level;
	}

	public void setExtractable(boolean set) {
		// True maps to EXPORT_WRAP_WITH_TRUSTED rather than EXPORT_WRAP; false maps to
		// EXPORT_NONE.
		if (set) exportLevelMode = EXPORT_WRAP_WITH_TRUSTED;
		else exportLevelMode = EXPORT_NONE;
	}
	
	public void setSensitive(boolean set) {
		// Only false has an effect and selects EXPORT_PLAIN; true keeps whatever level is already
		// set.
		if (!set) exportLevelMode = EXPORT_PLAIN;
	}

	public int  getExportProtection() {
		return exportLevelMode < 0 ? EXPORT_NONE : exportLevelMode;
	}

	public boolean isAllowEncrypt() { 
		return encryptMode != 0; 
	}
	public boolean isAllowDecrypt() { 
		return decryptMode != 0; 
	}
	public boolean isAllowSign() { 
		return signMode != 0; 
	}
	public boolean isAllowVerify() { 
		return verifyMode != 0; 
	}
	public boolean isAllowDerive() { 
		return deriveMode != 0; 
	}
	public boolean isTrusted() { 
		// Unlike the other getters, an unset flag (-1) gives false here.
		return trustedMode > 0; 
	}
	public boolean isExtractable() {
		// True only for the two wrap levels, EXPORT_WRAP and EXPORT_WRAP_WITH_TRUSTED.
		return exportLevelMode == EXPORT_WRAP || exportLevelMode == EXPORT_WRAP_WITH_TRUSTED; 
	}
	public boolean isSensitive() {
		return exportLevelMode != EXPORT_PLAIN; 
	}
	public boolean isAllowWrap() { 
		return wrapMode != 0; 
	}
	public boolean isAllowUnwrap() { 
		return unwrapMode != 0; 
	}
	public boolean isToken() { 
		return hwMode != 0; 
	}
	public boolean isWrapWithTrusted() {
		return exportLevelMode == EXPORT_WRAP_WITH_TRUSTED; 
	}
	public String getName() { return name; }

}
