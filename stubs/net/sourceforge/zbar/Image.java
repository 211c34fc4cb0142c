/*
 * Stand-in for ZBar's Java API (net.sourceforge.zbar.Image), which no registry serves:
 * a camera frame. Only the "Y800" format is used: its first width x height bytes are the
 * luminance plane, as in the camera's NV21 frame.
 */
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
