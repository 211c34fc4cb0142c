/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.Config), which no registry serves:
 * the settings that the scanner takes, with ZBar's values.
 */
package net.sourceforge.zbar;

public class Config {
	public static final int ENABLE = 0;
	public static final int UNCERTAINTY = 0x40;
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
