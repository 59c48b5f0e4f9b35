/*
 * Keeps the passed font array in a static field shared by all callers.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class SceneLoader {

	private static Font[] fonts;

	public static void prepare(Font[] fontData) {
		fonts = fontData;
	}
}
