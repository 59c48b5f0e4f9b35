/*
 * Exercises GameStateManager together with GameEngine in the running emulator, which Game.start
 * launches once and reuses before each test. The tests set private fields by reflection through
 * Game.set and drive the frame loop with Game.loop. They check drawing by counting pixel colours
 * in an off-screen 128 by 128 shot. Static state carries from one test to the next, so several
 * tests put back what they change, such as the key bits, the image table and the name length.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class GameStateManagerTest {

	@Before
	public void start() throws Exception {
		Game.start();
	}

	// loading step 10, as at the next start
	private static void restart() throws Exception {
		// The assertions after each call rely on this single step reading back what was stored.
		Game.set("initStep", new Integer(10));
		GameStateManager.advanceInitStep();
	}

	@Test
	public void settingsComeBackAtTheNextStartOrFallBackToDefaults() throws Exception {
		// Each value set here differs from the value set after startNewGame, so the assertions can
		// only pass if the stored copy is read back.
		GameEngine.effectsEnabled = false;
		GameStateManager.soundEnabled = false;
		GameStateManager.hintsEnabled = false;
		GameStateManager.tutorialDone = false;
		GameStateManager.difficulty = 2;
		// Sets the name length to 3 and letters 1 and 2; letter 0 keeps its 'A', which gives
		// "AOB".
		GameStateManager.getPlayerName().setLength(3);
		GameStateManager.getPlayerName().setChar(1, 'O');
		GameStateManager.getPlayerName().setChar(2, 'B');
		GameStateManager.setSessionFlag(3);
		GameStateManager.markGoal(4);
		GameStateManager.startNewGame();

		// These are overwritten in memory before the restart to show that the restart replaces
		// them.
		GameEngine.effectsEnabled = true;
		GameStateManager.difficulty = 0;
		GameStateManager.resetNewGameFlag();
		GameStateManager.clearSessionFlags();
		GameStateManager.resetSession();
		restart();

		assertFalse(GameEngine.effectsEnabled || GameStateManager.soundEnabled || Renderer.enabled
				|| GameStateManager.hintsEnabled || GameStateManager.tutorialDone);
		assertEquals(2, GameStateManager.difficulty);
		assertEquals("AOB", Game.text(GameStateManager.getPlayerName()));
		assertTrue(GameStateManager.isNewGame());
		assertEquals(2, GameStateManager.countSavedFlags());
		assertEquals(1, GameStateManager.countGoals());
		// shortTexts[2] is option 63, rebuilt from the restored sound setting.
		assertEquals("Sound: Off", Game.text(GameEngine.shortTexts[2]));

		// Two short records of 8 and 9 bytes, compared with the 46 bytes written normally; after
		// each one, the defaults must come back and the record must be rewritten at full size.
		byte[][] bad = { { 0, 0, 0, 99, 0, 0, 0, 1 }, { 0, 0, 0, 100, 0, 0, 0, 1, 0 } };

		for (int i = 0; i < bad.length; ++i) {
			GameEngine.saveRecord(bad[i], "sims3wtset");
			restart();
			assertEquals(-1, GameStateManager.difficulty);
			assertTrue(GameEngine.effectsEnabled && GameStateManager.soundEnabled && Renderer.enabled && !GameStateManager.isNewGame());
			assertEquals("A", Game.text(GameStateManager.getPlayerName()));
			assertEquals(46, GameEngine.loadRecord("sims3wtset").length);
			assertEquals("Sound: On", Game.text(GameEngine.shortTexts[2]));
		}
	}

	@Test
	public void savedGameKeepsAchievementsProgressInventoryAndFlags() throws Exception {
		// After saveGame, resetProgress clears memory, and restoreSession must bring back
		// achievement 5, the active progress and the inventory item.
		GameStateManager.startNewGame();
		GameStateManager.unlockAchievement(5);
		GameStateManager.inventory.items.addElement(new Integer(7));
		GameStateManager.saveGame();
		GameStateManager.resetProgress();
		assertFalse(GameStateManager.hasAchievement(5) || GameStateManager.progress.active);
		assertEquals(0, GameStateManager.inventory.items.size());

		GameStateManager.restoreSession();
		assertTrue(GameStateManager.hasAchievement(5) && GameStateManager.progress.active);
		assertEquals(new Integer(7), GameStateManager.inventory.items.elementAt(0));

		GameStateManager.setSessionFlag(1);
		GameStateManager.markGoal(2);
		assertEquals(2, GameStateManager.countSavedFlags());
		assertEquals(1, GameStateManager.countGoals());
		// The saved flag and goal survive clearSessionFlags, while resetSession drops both of them
		// along with the active progress.
		GameStateManager.saveGame();
		GameStateManager.clearSessionFlags();
		assertTrue(GameStateManager.isSavedFlagSet(1) && GameStateManager.isSavedGoal(2));
		GameStateManager.resetSession();
		assertEquals(0, GameStateManager.countSavedFlags() + GameStateManager.countGoals());
		assertFalse(GameStateManager.progress.active);
	}

	@Test
	public void hidingPausesAndTheLeftSoftKeyResumes() throws Exception {
		// Loading restarts at step 12 with loaded false while the canvas is hidden; one run of the
		// loop must finish loading and end in state 1, still paused.
		Game.set("loaded", Boolean.FALSE);
		Game.set("initStep", new Integer(12));
		GameEngine.state = 3;
		GameEngine.canvas.hideNotify();
		Game.loop(true);
		Game.loop(false);
		assertEquals(1, GameEngine.state);
		Image shot = Image.createImage(128, 128);
		// The paused paint draws the frame, which here fills all 16384 pixels with white.
		GameEngine.canvas.paint(shot.getGraphics());
		assertEquals(128 * 128, Game.count(shot, 0xFFFFFF, 0, 0, 128, 128));

		GameEngine.canvas.showNotify();
		// A second hide resets the frame, leaving no current screen and no players kept.
		GameEngine.canvas.hideNotify();
		assertEquals(-1, GameStateManager.currentScreen);
		assertTrue(Renderer.players.isEmpty());
		GameEngine.canvas.serviceRepaints();
		GameEngine.canvas.paint(shot.getGraphics());
		int height = GameEngine.fontData[1].getHeight();
		// Expects white pixels in the title row and the first item row, and the bar colour only in
		// the left half of the bottom 14 rows, where the left soft key bar sits.
		assertTrue(Game.count(shot, 0xFFFFFF, 0, 2, 128, height) > 0);
		assertTrue(Game.count(shot, 0xFFFFFF, 0, 2 + height, 128, height) > 0);
		assertTrue(Game.count(shot, 0xC0C0E0, 0, 114, 64, 14) > 0);
		assertEquals(0, Game.count(shot, 0xC0C0E0, 64, 114, 64, 14));

		Game.loop(true);
		// Code -6 reaches run as bit 2048, which ends the pause and, because state is 1, reselects
		// screen 1.
		GameEngine.canvas.keyPressed(-6);
		Game.loop(false);
		assertFalse(GameEngine.paused);
		assertEquals(1, GameStateManager.currentScreen);
	}

	@Test
	public void softKeyBarsSlideUpAndAnswerTheKeys() throws Exception {
		Image shot = Image.createImage(128, 128);
		// The bars start hidden and need game time to slide in; two 200 ms updates are enough for
		// both bars and their white labels to show in the top 7 of their 14 rows.
		GameStateManager.setSoftKeys(4096, 2048);
		GameEngine.canvas.paint(shot.getGraphics());
		assertEquals(0, Game.count(shot, 0xC0C0E0, 0, 114, 128, 14));
		GameEngine.updateTime(200);
		GameEngine.updateTime(200);
		GameEngine.canvas.paint(shot.getGraphics());
		assertTrue(Game.count(shot, 0xC0C0E0, 0, 114, 64, 14) > 0);
		assertTrue(Game.count(shot, 0xC0C0E0, 64, 114, 64, 14) > 0);
		assertTrue(Game.count(shot, 0xFFFFFF, 0, 114, 64, 7) > 0);
		assertTrue(Game.count(shot, 0xFFFFFF, 64, 114, 64, 7) > 0);

		GameEngine.keys = 2048;
		assertTrue(GameStateManager.isLeftSoftKeyPressed(2048) && GameStateManager.isLeftSoftKeyPressed());
		assertFalse(GameStateManager.isLeftSoftKeyPressed(4096) || GameStateManager.isRightSoftKeyPressed(4096) || GameStateManager.isRightSoftKeyPressed());
		GameEngine.keys = 4096;
		assertTrue(GameStateManager.isRightSoftKeyPressed(4096) && GameStateManager.isRightSoftKeyPressed());
		assertFalse(GameStateManager.isLeftSoftKeyPressed());
		// Fire (bit 4) also counts as the right soft key while one is set; setSoftKeys(0, 0) then
		// disables both keys.
		GameEngine.keys = 4;
		assertTrue(GameStateManager.isRightSoftKeyPressed());
		GameStateManager.setSoftKeys(0, 0);
		GameEngine.keys = 2048 | 4096;
		assertFalse(GameStateManager.isLeftSoftKeyPressed() || GameStateManager.isRightSoftKeyPressed());
		GameEngine.keys = 0;
	}

	@Test
	public void menusMoveWrapAndHighlightTheirCursor() throws Exception {
		// Eight shorts: five header entries and room for three items.
		short[] menu = new short[8];
		short[] copy = new short[8];
		GameStateManager.initMenu(menu, 27);
		GameStateManager.addMenuItem(menu, 61);
		GameStateManager.addMenuItem(menu, 62);
		GameStateManager.addMenuItem(menu, 63);
		assertTrue(GameStateManager.menuContains(menu, 63));
		assertFalse(GameStateManager.menuContains(menu, 64));
		GameStateManager.copyMenu(copy, menu);
		assertArrayEquals(menu, copy);

		// Up from cursor 0 wraps to the last item, 2, and highlight follows as cursor plus one;
		// down from 2 wraps back to 0.
		GameEngine.keys = 32;
		assertTrue(GameStateManager.moveMenuCursorByKeys(menu));
		assertEquals(2, menu[2]);
		assertEquals(3, GameEngine.highlight);
		GameEngine.keys = 64;
		GameStateManager.moveMenuCursorByKeys(menu);
		assertEquals(0, menu[2]);
		// Right and left move the cursor as well, through the d-pad variant.
		GameEngine.keys = 16;
		assertTrue(GameStateManager.moveMenuCursorByDpad(menu));
		assertEquals(1, menu[2]);
		GameEngine.keys = 8;
		GameStateManager.moveMenuCursorByDpad(menu);
		assertEquals(0, menu[2]);
		GameEngine.keys = 0;
		assertFalse(GameStateManager.moveMenuCursorByKeys(menu) || GameStateManager.moveMenuCursorByDpad(menu));

		GameEngine.canvas.serviceRepaints();
		Image shot = Image.createImage(128, 128);
		// Draws straight into the shot through GameEngine.graphics; with highlight 1, the first
		// item row at y 2 + height gets the highlight colour and the second row does not.
		GameEngine.graphics = shot.getGraphics();
		GameEngine.highlight = 1;
		GameEngine.drawMenu(menu, 0);
		int height = GameEngine.fontData[0].getHeight();
		assertEquals(1, Game.count(shot, 0xFFCC00, 0, 2 + height, 1, 1));
		assertEquals(0, Game.count(shot, 0xFFCC00, 0, 2 + 2 * height, 1, 1));

		// With two visible rows, cursor 2 forces scroll 1 so that it is shown, and cursor 0 brings
		// scroll back to 0.
		menu[4] = 2;
		menu[2] = 2;
		GameStateManager.clampMenuScroll(menu);
		assertEquals(1, menu[3]);
		menu[2] = 0;
		GameStateManager.clampMenuScroll(menu);
		assertEquals(0, menu[3]);
	}

	@Test
	public void nameEditingStepsLettersWithWrapAround() {
		// The name starts one letter long at letter index 0. Stepping to -1 wraps to 25, and
		// setting letter 27 at position 1 extends the name and wraps to 1, 'B'. The last two calls
		// put the name back to a single 'A'.
		assertEquals(1, GameStateManager.getNameLength());
		assertEquals(0, GameStateManager.findLetterIndex(0));
		GameStateManager.setNameLetter(0, -1);
		assertEquals(25, GameStateManager.findLetterIndex(0));
		GameStateManager.setNameLetter(1, 27);
		assertEquals(2, GameStateManager.getNameLength());
		assertEquals('B', GameEngine.editName.charAt(1));
		GameStateManager.setNameLength(1);
		GameStateManager.setNameLetter(0, 0);
		assertEquals(1, GameStateManager.getNameLength());
	}

	@Test
	public void imagesLoadInBatchesUnloadAndStopAtAFailure() throws Exception {
		GameStateManager.unloadImages(1, -1);
		assertNull(GameEngine.image(281, 0));
		GameStateManager.resetLoadCursor();
		// Loading comes in batches: the first call returns false after loading 281 and 282 but not
		// 283, and the next call returns true with 284 loaded.
		assertFalse(GameStateManager.loadImagesFor(1));
		assertNotNull(GameEngine.image(282, 0));
		assertNull(GameEngine.image(283, 0));
		assertTrue(GameStateManager.loadImagesFor(1));
		assertNotNull(GameEngine.image(284, 0));

		// Slot 2 gets a copy recoloured from 0x202040 to 0xFF0000, which covers all 256 pixels of
		// the 16 by 16 image; unloading slot 2 leaves slot 0 in place.
		GameStateManager.loadImagesBlocking(1, new int[] { 0x202040 }, new int[] { 0xFF0000 }, 2);
		assertEquals(16 * 16, Game.count(GameEngine.image(281, 2), 0xFF0000, 0, 0, 16, 16));
		GameStateManager.unloadImages(1, 2);
		assertNull(GameEngine.image(281, 2));
		assertNotNull(GameEngine.image(281, 0));

		// Id 999 has no image, so 282, which comes after it, is never loaded, although the call
		// still returns true; the table is then put back.
		Game.set("imageTable", new int[] { 999, 2, 282, 2 });
		GameStateManager.unloadImages(2, 0);
		GameStateManager.resetLoadCursor();
		assertTrue(GameStateManager.loadImagesFor(2));
		assertNull(GameEngine.image(282, 0));
		Game.set("imageTable", new int[] { 281, 1, 282, 1, 283, 1, 284, 1 });
		GameStateManager.loadImagesAll(1);
		assertNotNull(GameEngine.image(282, 0));
	}

	@Test
	public void tablesResourcesAndLayoutAreMapped() {
		assertArrayEquals(new short[] { 61, 62, 63, 64, 65 }, GameStateManager.getTableRow(0));
		GameEngine.openResource(99);
		assertEquals(284, GameStateManager.readMappedShortF());
		assertEquals(62, GameStateManager.readMappedShortD());
		assertEquals(70, GameStateManager.readMappedShortB());

		// The offsets and focus index come from the layout and the screen size comes from the
		// canvas; a null layout resets focus to -1.
		GameStateManager.loadLayout(new Layout(3, 4, 2));
		assertEquals(GameEngine.canvas.getWidth(), GameStateManager.getScreenWidth());
		assertEquals(GameEngine.canvas.getHeight(), GameStateManager.getScreenHeight());
		assertEquals(3, GameStateManager.getOffsetX());
		assertEquals(4, GameStateManager.getOffsetY());
		assertEquals(2, GameStateManager.getFocusIndex());
		assertEquals(-1, GameStateManager.getSubState());
		GameStateManager.loadLayout(null);
		assertEquals(-1, GameStateManager.getFocusIndex());
	}

	@Test
	public void soundTracksFollowTheScreenWhileEnabled() {
		// setScreen(2) starts that screen's player and leaves screen 1's player stopped; with
		// sound disabled, setScreen(1) changes neither the screen nor the players.
		GameStateManager.setScreen(-1);
		GameStateManager.setScreen(1);
		GameStateManager.setScreen(2);
		Player menu = (Player) Renderer.players.get(new Integer(1));
		Player walking = (Player) Renderer.players.get(new Integer(2));
		assertEquals(Player.STARTED, walking.getState());
		assertTrue(menu.getState() != Player.STARTED);

		Renderer.enabled = false;
		GameStateManager.setScreen(1);
		Renderer.enabled = true;
		assertEquals(2, GameStateManager.currentScreen);
		assertTrue(menu.getState() != Player.STARTED);
		GameStateManager.setScreen(1);
		assertEquals(Player.STARTED, menu.getState());
	}

	@Test
	public void helpersStayInBoundsAndMapAsWritten() {
		// randomBetween includes both bounds, and randomPercent stays within 0 to 99.
		for (int i = 0; i < 200; ++i) {
			int value = GameStateManager.randomBetween(3, 5);
			assertTrue(value >= 3 && value <= 5);
			value = GameStateManager.randomPercent();
			assertTrue(value >= 0 && value <= 99);
		}
		// The expected values follow the mapping tables as written, including -1 for an action
		// with no index.
		assertEquals(87, GameStateManager.lookupKeyCode(0x13));
		assertTrue(GameStateManager.isMovementKey(8) && !GameStateManager.isDirectionKey(8));
		assertEquals(32, GameStateManager.mapSoftKeyToFlag(60));
		assertEquals(3, GameStateManager.mapSoftKeyToIndex(61));
		assertEquals(8, GameStateManager.mapDirectionToFlag(7));
		assertEquals(4, GameStateManager.mapDirectionToIndex(8));
		assertEquals(-1, GameStateManager.mapActionToIndex(10));
	}
}
