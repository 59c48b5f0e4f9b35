package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts GameMidlet once in MicroEmulator's Headless host, waits for loading to end and holds the loop.
final class Game {

	/**
	 * Loading happens once per JVM, and the result is shared by all test classes.
	 */
	private static boolean started;

	static void start() throws Exception {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--usesystemclassloader", "unnamed.GameMidlet" });

			// This waits at most 400 * 50 ms = 20 s for screen 1.
			for (int i = 0; i < 400 && GameStateManager.currentScreen != 1; ++i) {
				Thread.sleep(50);
			}
			// The loop is stopped so that tests drive the state themselves.
			loop(false);
		}
		// Pending paints are flushed so they cannot land in the middle of a test.
		GameEngine.canvas.serviceRepaints();
	}

	static void loop(boolean on) throws Exception {
		if (on) {
			GameEngine.running = true;
			new Thread(GameEngine.canvas).start();
		}
		// The loop runs for about six ticks. The last 100 ms let a running tick finish after
		// running is cleared.
		Thread.sleep(300);
		GameEngine.running = on;
		Thread.sleep(100);
	}

	// sets a private static field of GameStateManager
	static void set(String name, Object value) throws Exception {
		Field field = GameStateManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	// the pixels of that colour in a region of the image
	static int count(Image image, int rgb, int x, int y, int width, int height) {
		int[] pixels = new int[width * height];
		int found = 0;
		image.getRGB(pixels, 0, width, x, y, width, height);

		for (int i = 0; i < pixels.length; ++i) {
			if ((pixels[i] & 0xFFFFFF) == rgb) {
				++found;
			}
		}
		return found;
	}

	static String text(CharBuffer buffer) {
		return new String(buffer.chars, 0, buffer.length());
	}
}
