/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.Symbol), which no registry serves:
 * one decoded barcode, and the symbologies with ZBar's values.
 */
package net.sourceforge.zbar;

public class Symbol {
	public static final int NONE = 0;
	public static final int EAN8 = 8;
	public static final int UPCE = 9;
	public static final int UPCA = 12;
	public static final int EAN13 = 13;
	public static final int CODE39 = 39;
	public static final int QRCODE = 64;
	public static final int CODE128 = 128;

	/**
	 * Only the text is kept here, so the symbology is not recorded, unlike ZBar's Symbol.
	 */
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
