/*
 * Read-only holder for an x offset, a y offset and a focus value, all fixed at construction.
 */
package unnamed;

public final class Layout {

	private int offsetX;
	private int offsetY;
	private int focus;

	public Layout(int offsetX, int offsetY, int focus) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.focus = focus;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getFocus() {
		return focus;
	}
}
