/*
 * Holds an image; isReady reports whether one has been assigned.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Icon {

	Image image;

	public boolean isReady() {
		return image != null;
	}
}
