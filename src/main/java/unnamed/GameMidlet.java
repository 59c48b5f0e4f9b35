/*
 * MIDlet entry point: startApp creates one GameEngine, makes it the current display and runs it on
 * a new thread; destroyApp clears GameEngine.running and releases the sound players.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	private GameEngine engine;

	protected void startApp() {
		if (engine == null) {
			engine = new GameEngine();
			Display.getDisplay(this).setCurrent(engine);
			new Thread(engine).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameEngine.running = false;
		Renderer.release();
	}
}
