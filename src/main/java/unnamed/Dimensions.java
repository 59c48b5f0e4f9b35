/*
 * Immutable width and height pair, built by World.getDimensions from the canvas size.
 */
package unnamed;

public final class Dimensions {

	private int width;
	private int height;

	public Dimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
