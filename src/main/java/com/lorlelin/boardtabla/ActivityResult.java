package com.lorlelin.boardtabla;

/**
 * Enum class for the various result codes 
 *
 */
public enum ActivityResult {

	/**
	 * Negative codes, so none equals Activity.RESULT_OK (-1) or RESULT_CANCELED (0).
	 */
	NoSession(-2),
	Session(-3),
	Error(-5);
	
	private int iCode;
	
	private ActivityResult(int c) {
		this.iCode = c;
	}
	
	public int getCode() {
		return iCode;
	}
}
