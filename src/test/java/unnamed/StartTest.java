/*
 * After Game.start, the engine must have finished loading and be in state 1, sub-state 4, with
 * both record stores written and the texts and images loaded.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunLoadsTheGame() throws Exception {
		Game.start();
		assertEquals(1, GameEngine.state);
		assertEquals(4, GameEngine.subState);
		assertNotNull(GameEngine.loadRecord("sims3wtset"));
		assertNotNull(GameEngine.loadRecord("sims3wtdat"));
		assertEquals("Paused", Game.text(GameEngine.getText(48)));
		// Widths 16 and 128 show that images 281 and 283 were really loaded.
		assertEquals(16, GameEngine.imageWidth(281, 0));
		assertEquals(128, GameEngine.imageWidth(283, 0));
	}
}
