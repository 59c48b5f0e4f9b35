/*
 * Holds a shared World instance; getDimensions reads the canvas size anew on each call.
 */
package unnamed;

public final class World {

	public static World state;

	public static Dimensions getDimensions() {
		return new Dimensions(GameEngine.canvas.getWidth(), GameEngine.canvas.getHeight());
	}
}
