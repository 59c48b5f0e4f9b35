/*
 * Holds the game's global state as static fields: staged startup, soft-key bars, short-array
 * menus, batched image loading, saved settings and progress, and bitsets of flags and goals.
 * advanceInitStep is called repeatedly and runs one step per call, so steps must run in order:
 * phase 0 fills imageTable before any image loading, and phases 1 and 2 create inventory and
 * progress before step 11 resets and loads them. Settings and progress are written as
 * DataOutputStream records and read back in the same field order. Flag and goal queries combine
 * bits saved on disk with bits set this session, and saveGame merges the session bits into the
 * saved ones.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameStateManager {

	private static boolean loaded = false;
	/**
	 * -1 means no screen track is playing; setScreen compares against this value so it does not
	 * restart the track that is already playing.
	 */
	public static int currentScreen = -1;
	/**
	 * Index of the next startup step in advanceInitStep, from 0 to 12; steps 4 and 5 keep their
	 * value on failure so the next call retries them.
	 */
	private static int initStep = 0;
	public static boolean firstFrameDone;
	/**
	 * Timestamp from GameEngine.currentTime; drawFrame and drawOverlay pass the time elapsed since
	 * it to updateTime.
	 */
	private static long lastFrameTime;
	public static int rightSoftKey;
	private static int leftSoftKey;
	/**
	 * Soft-key timers count up towards 400 and drive the slide-in offset of each bar; setSoftKeys
	 * sets them back to 0 when a label changes.
	 */
	private static long leftSoftKeyTimer;
	private static long rightSoftKeyTimer;
	private static Icon leftCapIcon;
	private static Icon rightCapIcon;
	/**
	 * Flat pairs: entry 2i is an image id and entry 2i+1 holds the group flag bits that loaders
	 * match against.
	 */
	private static int[] imageTable;
	/**
	 * Pair index where the next loadImageBatch call resumes.
	 */
	private static int loadCursor;
	public static boolean soundEnabled;
	public static boolean hintsEnabled;
	public static boolean tutorialDone;
	public static int difficulty;
	public static CharBuffer[] playerNames = new CharBuffer[1];
	private static boolean[] isNewGame = new boolean[1];
	private static int achievementBits;
	/**
	 * Saved bits come from the settings record, session bits from this run; the queries OR them
	 * together, and saveGame folds session into saved.
	 */
	private static long savedFlags;
	private static long savedGoals;
	private static long sessionFlags;
	private static long sessionGoals;
	public static ProgressTracker progress;
	public static Inventory inventory;
	private static int subState;
	public static int pendingAction;
	private static short[][] tableData;
	private static int screenWidth;
	private static int screenHeight;
	private static int offsetX;
	private static int offsetY;
	private static int focusIndex;
	/**
	 * Indexed by lookupKeyCode with key & 15; the table holds entries for indices 0 to 6.
	 */
	private static short[] keyMap = { 211, 210, 209, 87, 212, 213, 214 };

	/**
	 * Does nothing while Renderer is disabled. -1 stops and releases everything. A new screen
	 * stops the previous track and plays the new one; asking for the current screen again leaves
	 * it playing.
	 */
	public static void setScreen(int screen)
	{
		if (!Renderer.enabled) {
			return;
		}

		if (screen == -1) {
			Renderer.stopAll();
			Renderer.release();
		}

		if ((currentScreen != screen) && (screen != -1)) {
			if (currentScreen != -1) {
				Renderer.stop(currentScreen);
			}

			Renderer.play(screen, -1);
		}

		currentScreen = screen;
	}

	/**
	 * One step per call lets the caller repaint the loading screen between steps, and each step
	 * calls refresh(true) before returning.
	 */
	public static void advanceInitStep()
	{
		switch (initStep) {
		case 0:
			GameEngine.setState(3, 0);
			GameEngine.initCanvas();
			GameEngine.initKeys();
			GameEngine.refresh(true);
			++initStep;
			return;
		case 1:
			GameEngine.initText();
			GameEngine.initFonts();
			SceneLoader.prepare(GameEngine.fontData);
			GameEngine.refresh(true);
			++initStep;
			return;
		case 2:
			GameEngine.loadPalette();
			GameEngine.loadSprites();
			GameEngine.refresh(true);
			++initStep;
			return;
		case 3:
			Renderer.init();
			Renderer.register(1, "menu", 1);
			Renderer.register(2, "walking", 1);
			Renderer.register(3, "male_0", 6);
			Renderer.register(4, "female_0", 6);
			Renderer.register(0, "ui_toggle", 6);
			GameEngine.refresh(true);
			++initStep;
			return;
		case 4:
			// On failure the step stays the same, so the next call retries it; loadProgress is
			// stepped back and retryCount counts the failed tries.
			if (GameEngine.loadTextPack()) {
				++initStep;
				GameEngine.retryCount = 0;
			} else {
				--GameEngine.loadProgress;
				++GameEngine.retryCount;
			}

			GameEngine.refresh(true);
			return;
		case 5:
			if (GameEngine.loadImagePack()) {
				++initStep;
			} else {
				--GameEngine.loadProgress;
				++GameEngine.retryCount;
			}

			GameEngine.refresh(true);
			return;
		case 6:
			GameEngine.finishLoading();
			GameEngine.refresh(true);
			++initStep;
			return;
		case 7:
			// The cap icons are created here, before drawSoftKeyBars can query
			// leftCapIcon.isReady().
			leftCapIcon = new Icon();
			rightCapIcon = new Icon();
			initPhase(0);

			GameEngine.refresh(true);
			++initStep;
			return;
		case 8:
			initPhase(1);

			GameEngine.refresh(true);
			++initStep;
			return;
		case 9:
			initPhase(2);

			GameEngine.refresh(true);
			++initStep;
			return;
		// The player names must exist before the settings record is read, because the name
		// decoding writes into them.
		case 10:
			for (int i = 0; i < 1; ++i) {
				playerNames[i] = new CharBuffer(8);
				resetPlayerName(i);
			}

			GameEngine.editName = new CharBuffer(8);
			GameEngine.editName.setLength(1);
			GameEngine.editName.setChar(0, GameEngine.nameAlphabet[0]);

			ByteArrayInputStream input = null;
			DataInputStream data = null;

			byte[] record = GameEngine.loadRecord("sims3wtset");

			if (record != null) {
				try {
					input = new ByteArrayInputStream(record);
					data = new DataInputStream(input);
					int magic = data.readInt();
					int version = data.readInt();

					// settings record: magic 100, format version 1
					if (magic == 100 && version == 1) {
						GameEngine.effectsEnabled = data.readBoolean();
						soundEnabled = data.readBoolean();
						hintsEnabled = data.readBoolean();
						tutorialDone = data.readBoolean();
						savedFlags = data.readLong();
						savedGoals = data.readLong();
						difficulty = data.readByte();

						for (int i = 0; i != 1; ++i) {
							boolean padded = false;
							char c;
							int position;
							CharBuffer charBuffer = playerNames[i];

							// names are stored as 8 chars padded with spaces
							for (position = 0; position < 8; ++position) {
								// Characters are copied only up to the first space, and later
								// characters are still read so the stream stays aligned. For
								// example, "BOB" followed by five spaces gives length 3.
								if ((c = data.readChar()) == ' ')
									padded = true;
								else if (!padded) {
									charBuffer.setLength(position + 1);
									charBuffer.setChar(position, c);
								}
							}

							// With no space in all 8 characters, the name keeps its full length of
							// 8.
							if (!padded) {
								charBuffer.setLength(8);
							}
							isNewGame[i] = data.readBoolean();
						}
					} else {
						setDefaults();
						saveSettings();
					}

				} catch (Exception ex) {
					setDefaults();
					saveSettings();
				}

				try {
					data.close();
					input.close();
				} catch (Exception ex) {
				}
			} else {
				setDefaults();
				saveSettings();
			}

			GameEngine.applySettings();
			GameEngine.refreshOptions();
			GameEngine.refresh(true);
			++initStep;
			return;
		case 11:
			int i;
			// The short texts are allocated only once; the 25 message buffers are replaced each
			// time this step runs.
			if (GameEngine.shortTexts == null) {
				GameEngine.shortTexts = new CharBuffer[10];

				for (i = 0; i < 10; ++i) {
					GameEngine.shortTexts[i] = new CharBuffer();
				}
			}

			GameEngine.messageBuffers = new CharBuffer[25];

			for (i = 0; i < 25; ++i) {
				GameEngine.messageBuffers[i] = new CharBuffer(100);
			}

			loadImagesBlocking(1, null, null, 0);

			// Relies on progress and inventory having been created in init phases 1 and 2.
			resetProgress();
			loadGame();
			GameEngine.refresh(true);
			++initStep;
			return;
		case 12:
			// initStep is not advanced here, so any later call repeats this final step.
			GameEngine.onLoadComplete();
			loaded = true;

			int sub = 5;

			// Difficulty is -1 after setDefaults, so a fresh settings record leads to sub-state 4
			// instead of 5.
			if (difficulty == -1) {
				sub = 4;
			}

			GameEngine.setState(1, sub);
		}
	}

	/**
	 * Before loading finishes, painting is turned off. The audio is stopped through setScreen(-1),
	 * and the frame clock restarts so the next draw measures elapsed time from here.
	 */
	public static void resetFrame()
	{
		if (!loaded) {
			GameEngine.paintEnabled = false;
		}

		GameEngine.requestRepaint();
		firstFrameDone = false;
		setScreen(-1);
		lastFrameTime = GameEngine.currentTime();
	}

	/**
	 * The first call after resetFrame resets the highlight and the view. The soft keys are set to
	 * (0, 8) with both timers at 400, so that bar is drawn fully in place. The previous labels are
	 * then put back, and because they differ from (0, 8), their timers restart and they slide in
	 * again.
	 */
	public static void drawFrame()
	{
		if (!firstFrameDone) {
			GameEngine.highlight = -1;
			GameEngine.resetView();
		}

		firstFrameDone = true;
		GameEngine.updateTime((int) (GameEngine.currentTime() - lastFrameTime));

		GameEngine.setColor(0x4d);

		// Fills the 128x128 area, then tiles image 281 across it with its top edge at y = 128.
		GameEngine.fillRect(0, 0, 128, 128);
		int x;
		int tileWidth = GameEngine.imageWidth(281, 0);

		for (x = 0; x < 128; x += tileWidth) {
			GameEngine.drawImage(281, 0, x, 128);
		}

		short[] menu = new short[6];

		initMenuState(menu, 48, -1);
		addMenuItem(menu, 15);
		GameEngine.drawMenu(menu, 1);
		int left = leftSoftKey;
		int right = rightSoftKey;

		setSoftKeys(0, 8);
		rightSoftKeyTimer = leftSoftKeyTimer = 400L;

		drawSoftKeyBars(0);
		setSoftKeys(right, left);
		lastFrameTime = GameEngine.currentTime();
	}

	/**
	 * Same backdrop as drawFrame, but with menu item 14, no soft-key bars and no first-frame
	 * reset.
	 */
	public static void drawOverlay()
	{
		GameEngine.updateTime((int) (GameEngine.currentTime() - lastFrameTime));
		GameEngine.setColor(0x4d);
		GameEngine.fillRect(0, 0, 128, 128);
		int x;
		int tileWidth = GameEngine.imageWidth(281, 0);

		for (x = 0; x < 128; x += tileWidth) {
			GameEngine.drawImage(281, 0, x, 128);
		}

		short[] menu = new short[6];

		initMenuState(menu, 48, -1);
		addMenuItem(menu, 14);
		GameEngine.drawMenu(menu, 1);
		lastFrameTime = GameEngine.currentTime();
	}

	public static boolean isLeftSoftKeyPressed()
	{
		// Key bit 2048 counts only while some left label is set.
		if (GameEngine.isKeyPressed(2048) && (leftSoftKey != 0)) {
			return true;
		}
		return false;
	}

	public static boolean isLeftSoftKeyPressed(int label)
	{
		if (GameEngine.isKeyPressed(2048) && (leftSoftKey == label)) {
			return true;
		}
		return false;
	}

	public static boolean isRightSoftKeyPressed()
	{
		// Key bit 4 also counts, even when no right label is set.
		if ((GameEngine.isKeyPressed(4096) && (rightSoftKey != 0))
				|| GameEngine.isKeyPressed(4)) {
			return true;
		}
		return false;
	}

	public static boolean isRightSoftKeyPressed(int label)
	{
		if (GameEngine.isKeyPressed(4096) && (rightSoftKey == label)) {
			return true;
		}
		return false;
	}

	/**
	 * A timer is reset only when its label changes, so setting the same label again does not
	 * restart its slide animation.
	 */
	public static void setSoftKeys(int right, int left) {
		if (right != rightSoftKey) {
			rightSoftKey = right;
			rightSoftKeyTimer = 0L;
		}
		if (left != leftSoftKey) {
			leftSoftKey = left;
			leftSoftKeyTimer = 0L;
		}
	}

	/**
	 * Maps a single-bit label mask to a text id. Zero, unknown values and combined masks give -1,
	 * and drawSoftKeyBars draws no bar for -1.
	 */
	private static int getSoftKeyText(int mask) {
		if (mask == 0) {
			return -1;
		}
		if (mask == 1) {
			return 26;
		}
		if (mask == 2) {
			return 17;
		}
		if (mask == 4) {
			return 18;
		}
		if (mask == 8) {
			return 19;
		}
		if (mask == 16) {
			return 20;
		}
		if (mask == 32) {
			return 21;
		}
		if (mask == 64) {
			return 22;
		}
		if (mask == 128) {
			return 30;
		}
		if (mask == 256) {
			return 24;
		}
		if (mask == 512) {
			return 25;
		}
		if (mask == 1024) {
			return 16;
		}
		if (mask == 2048) {
			return 27;
		}
		if (mask == 4096) {
			return 28;
		}
		if (mask == 8192) {
			return 29;
		}
		if (mask == 16384) {
			return 1;
		}
		if (mask == 32768) {
			return 2;
		}
		return -1;
	}

	/**
	 * Inclusive range: (3, 5) gives 3 + r % 3, which is 3 to 5. The result stays in range only
	 * when nextRandom returns a non-negative value.
	 */
	public static int randomBetween(int min, int max) {
		return min + (GameEngine.nextRandom() % (max - min + 1));
	}

	public static int randomPercent() {
		return randomBetween(0, 99);
	}

	// slides from 15 down to 0 as elapsed approaches total
	private static int computeSlideOffset(long elapsed, long total) {
		if (elapsed >= total) {
			return 0;
		}
		if (elapsed < 0L) {
			return 15;
		}
		// Example: elapsed 200 of 400 gives 200 * -15 / 400 = -7 after truncation toward zero, so
		// the offset is 8.
		return (int) (15 + (elapsed * -15 / total));
	}

	/**
	 * Stops adding once a timer reaches 400, but the last step can overshoot, for example 390 + 50
	 * = 440. computeSlideOffset treats any value at or beyond the total as 0.
	 */
	public static void advanceTimers(int delta) {
		if (leftSoftKeyTimer < 400) {
			leftSoftKeyTimer += delta;
		}
		if (rightSoftKeyTimer < 400) {
			rightSoftKeyTimer += delta;
		}
	}

	public static void drawBackground() {
		drawBackgroundAt(0);
	}

	public static void drawBackgroundAt(int yOffset)
	{
		int x;
		int tileWidth = GameEngine.imageWidth(281, 0);

		for (x = 0; x < 128; x += tileWidth) {
			GameEngine.drawImage(281, 0, x, yOffset + 128);
		}

		drawSoftKeyBars(yOffset);
	}

	/**
	 * The left bar runs from x = 8 to endX, and the right bar mirrors it so it ends at x = 120.
	 * Each label is at least 25 wide, and the slide offset pushes a bar up to 15 px below its
	 * resting y.
	 */
	private static void drawSoftKeyBars(int yOffset)
	{
		int slide;
		int leftText = getSoftKeyText(leftSoftKey);
		int rightText = getSoftKeyText(rightSoftKey);
		int bottom;

		if (leftText >= 0) {
			CharBuffer charBuffer = GameEngine.getText(leftText);
			slide = computeSlideOffset(leftSoftKeyTimer, 400L);
			bottom = slide + 128 + yOffset;

			int labelWidth = Math.max(25, GameEngine.textWidth(charBuffer, 0));
			int textY = bottom - 7;
			// Example: a text width of 30 gives endX = 30 and a centred textX of (30 + 8) >> 1 =
			// 19.
			int endX = labelWidth + 8 - 4 - 4;
			int textX = (endX + 8) >> 1;

			if (leftCapIcon.isReady()) {
				GameEngine.drawIcon(leftCapIcon, 8, bottom);
				GameEngine.drawIcon(rightCapIcon, endX, bottom);

				drawIconRow(10, bottom, endX - 8 - 4, true);
				GameEngine.drawText(charBuffer, 0, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				GameEngine.drawImage(284, 0, endX, bottom);
				GameEngine.drawImage(282, 0, 8, bottom);

				drawIconRow(10, bottom, endX - 8 - 4, false);
				GameEngine.drawText(charBuffer, 0, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		if (rightText >= 0) {
			CharBuffer charBuffer = GameEngine.getText(rightText);
			slide = computeSlideOffset(rightSoftKeyTimer, 400L);
			bottom = slide + 128 + yOffset;

			// Example: a text width of 30 gives labelX = 90, startX = 98 and textX = (98 + 120) >>
			// 1 = 109.
			int labelX = 120 - Math.max(25, GameEngine.textWidth(charBuffer, 0));
			int textY = bottom - 7;
			int startX = labelX + 4 + 4;
			int textX = (startX + 120) >> 1;

			GameEngine.drawImage(284, 0, 120, bottom);
			GameEngine.drawImage(282, 0, startX, bottom);
			drawIconRow(startX + 2, bottom, 120 - startX - 4, false);
			GameEngine.drawText(charBuffer, 0, textX, textY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Narrows the clip horizontally to [x, x + width) and keeps its vertical extent, so image 283
	 * is cut to the bar width; the old clip is restored afterwards. Slot 1 is used when mirrored.
	 */
	private static void drawIconRow(int x, int y, int width,
			boolean mirrored)
	{
		int slot = mirrored ? 1 : 0;

		int oldX = GameEngine.getClipX();
		int oldY = GameEngine.getClipY();
		int oldW = GameEngine.getClipWidth();
		int oldH = GameEngine.getClipHeight();
		GameEngine.setClip(x, oldY, width, oldH);
		GameEngine.drawImage(283, slot, x, y);
		GameEngine.setClip(oldX, oldY, oldW, oldH);
	}

	public static void resetLoadCursor() {
		loadCursor = 0;
	}

	public static boolean loadImagesFor(int flags) {
		return loadImageBatch(flags, null, null, 0);
	}

	/**
	 * A pair matches when any of its flag bits overlaps flags, and pairs that do not match are
	 * skipped without counting toward the two-image limit.
	 */
	public static boolean loadImageBatch(int flags, int[] fromColors, int[] toColors,
			int slot)
	{
		int length = imageTable.length;
		int loaded = 0;
		int cursor = loadCursor;

		/*
		 * Loads at most two matching images per call, retrying each once after
		 * a garbage collection. Returns true once the whole table has been
		 * walked, or when an image could not be loaded.
		 */
		while ((cursor << 1) < length && loaded < 2) {
			if ((imageTable[(cursor << 1) + 1] & flags) != 0) {
				int attempts = 1;
				boolean success;
				while (!(success = GameEngine.loadImage(imageTable[(cursor << 1)], fromColors, toColors,
						slot)) && attempts < 2) {
					++attempts;
					GameEngine.collectGarbage();
				}

				if (!success) {
					// Returns before saving the cursor, so loadCursor still points at a pair
					// already passed and the next call starts from there.
					return true;
				}

				++loaded;
			}
			++cursor;
		}

		loadCursor = cursor;

		// imageTable holds whole pairs, so the cursor reaches exactly half its length when the
		// walk ends.
		if ((cursor << 1) == length) {
			return true;
		}
		return false;
	}

	public static void loadImagesAll(int flags) {
		loadImagesBlocking(flags, null, null, 0);
	}

	/**
	 * Restarts from the first pair and repeats until a batch returns true; a failed image also
	 * returns true, so the loop ends instead of repeating.
	 */
	public static void loadImagesBlocking(int flags, int[] fromColors, int[] toColors,
			int slot) {
		loadCursor = 0;
		while (!loadImageBatch(flags, fromColors, toColors, slot)) {
		}
	}

	public static void unloadImages(int flags, int slot)
	{
		int length = imageTable.length;

		for (int idx = 0; (idx << 1) < length; ++idx) {
			if ((imageTable[(idx << 1) + 1] & flags) != 0) {
				int imageId = imageTable[(idx << 1)];

				// Slot -1 unloads slots 2, 1 and 0 of every matching image.
				if (slot == -1) {
					int sub = 3;
					while (--sub >= 0) {
						GameEngine.unloadImage(imageId, sub);
					}
				} else {
					GameEngine.unloadImage(imageId, slot);
				}
			}
		}

		GameEngine.collectGarbage();
	}

	public static void initMenu(short[] menu, int title) {
		initMenuState(menu, title, -1);
	}

	// menu layout: [0] item count, [1] title, [2] cursor, [3] scroll,
	// [4] visible rows, [5..] items
	public static void initMenuState(short[] menu, int title, int visibleRows) {
		menu[1] = (short) title;
		menu[2] = 0;
		menu[3] = 0;
		menu[4] = (short) visibleRows;
		menu[0] = 0;
	}

	public static void addMenuItem(short[] menu, int value) {
		short size = menu[0];
		// No capacity check is made, so adding past the array length throws
		// ArrayIndexOutOfBoundsException.
		menu[size + 5] = (short) value;
		menu[0] = (short) (size + 1);
	}

	public static boolean menuContains(short[] menu, int value) {
		int end = menu[0] + 5;

		for (int index = 5; index < end; ++index) {
			if (value == menu[index]) {
				return true;
			}
		}
		return false;
	}

	public static void copyMenu(short[] dst, short[] src) {
		// Copies only the header and the current items, so dst must hold at least 5 + src[0]
		// entries.
		System.arraycopy(src, 0, dst, 0, 5 + src[0]);
	}

	public static void clampMenuScroll(short[] menu) {
		short visible;

		// A row count of 0 or less means every item is shown, so the scroll is left unchanged.
		if ((visible = menu[4]) <= 0) {
			return;
		}

		short cursor = menu[2];
		int scroll = menu[3];

		if (cursor < scroll) {
			scroll = cursor;
		} else if (cursor >= (scroll + visible)) {
			// Example: 4 visible rows, cursor 6 and scroll 0 give a scroll of 6 - 4 + 1 = 3.
			scroll = Math.max(0, (cursor - visible + 1));
		}
		menu[3] = (short) scroll;
	}

	public static boolean moveMenuCursorByKeys(short[] menu) {
		short count = menu[0];
		short cursor = menu[2];

		// Wraps around the item count, so the count must be non-zero or the modulo throws.
		// Example: cursor 0 of 5 moved up gives 4. If both keys are pressed, the down move is
		// computed from the original cursor and wins.
		if (GameEngine.isKeyPressed(32)) {
			menu[2] = (short) ((cursor + count - 1) % count);
		}
		if (GameEngine.isKeyPressed(64)) {
			menu[2] = (short) ((cursor + 1) % count);
		}
		if (menu[2] != cursor) {
			GameEngine.selectItem(1 + menu[2]);

			clampMenuScroll(menu);
			return true;
		}
		return false;
	}

	public static boolean moveMenuCursorByDpad(short[] menu) {
		short count = menu[0];
		short cursor = menu[2];

		// Same wrap rule as moveMenuCursorByKeys, but reads key bits 8 and 16 and requests a
		// repaint instead of calling selectItem.
		if (GameEngine.isKeyPressed(8)) {
			menu[2] = (short) ((cursor + count - 1) % count);
		}
		if (GameEngine.isKeyPressed(16)) {
			menu[2] = (short) ((cursor + 1) % count);
		}
		if (menu[2] != cursor) {
			clampMenuScroll(menu);
			GameEngine.requestRepaint();
			return true;
		}
		return false;
	}

	public static int getNameLength() {
		return GameEngine.editName.length();
	}

	public static void setNameLength(int length) {
		GameEngine.editName.setLength(length);
	}

	private static void resetPlayerName(int index) {
		playerNames[index].setLength(1);
		playerNames[index].setChar(0, GameEngine.nameAlphabet[0]);
	}

	/**
	 * Returns -1 when the character at the position is not in nameAlphabet.
	 */
	public static int findLetterIndex(int position) {
		int length = GameEngine.nameAlphabet.length;

		for (int letter = 0; letter < length; ++letter) {
			if (GameEngine.editName.charAt(position) == GameEngine.nameAlphabet[letter]) {
				return letter;
			}
		}
		return (-1);
	}

	public static void setNameLetter(int position, int letterIndex) {
		int wrapped;

		// Java's % keeps the sign, so negative indices are shifted up. Example: -1 with 26 letters
		// gives -1, which becomes 25.
		if ((wrapped = letterIndex % GameEngine.nameAlphabet.length) < 0) {
			wrapped += GameEngine.nameAlphabet.length;
		}

		if (position >= GameEngine.editName.length()) {
			GameEngine.editName.setLength(position + 1);
		}
		GameEngine.editName.setChar(position, GameEngine.nameAlphabet[wrapped]);
	}

	public static boolean isHintsEnabled() {
		return hintsEnabled;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static boolean isTutorialDone() {
		return tutorialDone;
	}

	public static int getDifficulty() {
		return difficulty;
	}

	/**
	 * Difficulty -1 is the value step 12 checks for, and resetNewGameFlag also resets the stored
	 * player name.
	 */
	private static void setDefaults() {
		GameEngine.effectsEnabled = true;
		soundEnabled = true;
		hintsEnabled = true;
		tutorialDone = true;
		savedFlags = 0L;
		savedGoals = 0L;
		difficulty = -1;
		resetNewGameFlag();
	}

	/**
	 * The field order here must match the reader in advanceInitStep step 10. Difficulty is written
	 * as one byte and sign-extended on read, so -1 survives. Names are padded to 8 characters with
	 * spaces, so a name that contains a space is cut at it when read back.
	 */
	public static boolean saveSettings() {
		boolean failed = false;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);

		try {
			dataOut.writeInt(100);
			dataOut.writeInt(1);

			dataOut.writeBoolean(GameEngine.effectsEnabled);
			dataOut.writeBoolean(soundEnabled);
			dataOut.writeBoolean(hintsEnabled);
			dataOut.writeBoolean(tutorialDone);

			dataOut.writeLong(savedFlags);
			dataOut.writeLong(savedGoals);
			dataOut.writeByte(difficulty);

			for (int i = 0; i != 1; ++i) {
				CharBuffer charBuffer = playerNames[i];

				for (int j = 0; j != 8; ++j) {
					char c = ' ';

					if (j < charBuffer.length()) {
						c = charBuffer.charAt(j);
					}
					dataOut.writeChar(c);
				}

				dataOut.writeBoolean(isNewGame[i]);
			}

			GameEngine.saveRecord(byteOut.toByteArray(), "sims3wtset");
		} catch (Exception ex) {
			failed = true;
		}

		try {
			dataOut.close();
			byteOut.close();
		} catch (Exception ex) {
			failed = true;
		}

		if (!failed) {
			return true;
		}
		return false;
	}

	public static void resetProgress() {
		achievementBits = 0;
		clearSessionFlags();
		progress.reset();
		inventory.reset();
	}

	private static void loadGame() {
		ByteArrayInputStream input = null;
		DataInputStream data = null;

		byte[] record = GameEngine.loadRecord("sims3wtdat");

		if (record != null) {
			try {
				input = new ByteArrayInputStream(record);
				data = new DataInputStream(input);

				// The progress record is checked only by its leading int 100 and has no version
				// field. A mismatch or a read error resets progress and rewrites the record.
				if (data.readInt() == 100) {
					achievementBits = data.readInt();
					progress.read(data);
					inventory.read(data);

					subState = 0;
				} else {
					resetProgress();
					saveGame();
				}
			} catch (Exception ex) {
				resetProgress();
				saveGame();
			}

			try {
				data.close();
				input.close();
				return;
			} catch (Exception ex) {
				return;
			}
		}
		resetProgress();
		saveGame();
	}

	/**
	 * Merges session bits into the saved sets and writes settings first so those bits persist. The
	 * return value reflects only the progress record; the saveSettings result is ignored.
	 */
	public static boolean saveGame() {
		savedFlags |= sessionFlags;
		savedGoals |= sessionGoals;

		saveSettings();

		boolean failed = false;
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);

		try {
			dataOut.writeInt(100);
			dataOut.writeInt(achievementBits);
			progress.write(dataOut);
			inventory.write(dataOut);
			GameEngine.saveRecord(byteOut.toByteArray(), "sims3wtdat");
		} catch (Exception ex) {
			failed = true;
		}

		try {
			dataOut.close();
			byteOut.close();
		} catch (Exception ex) {
			failed = true;
		}

		if (!failed) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 69 when the option is on, 70 when it is off, and -1 for an option number not handled
	 * here.
	 */
	public static int getOptionState(int option) {
		if (option == 61) {
			if (Renderer.enabled) {
				return 69;
			}
			return 70;
		}

		if (option == 62) {
			if (GameEngine.effectsEnabled) {
				return 69;
			}
			return 70;
		}

		if (option == 63) {
			if (soundEnabled) {
				return 69;
			}
			return 70;
		}

		if (option == 64) {
			if (hintsEnabled) {
				return 69;
			}
			return 70;
		}

		if (option == 65) {
			if (tutorialDone) {
				return 69;
			}
			return 70;
		}
		return (-1);
	}

	public static CharBuffer getPlayerName() {
		return playerNames[0];
	}

	public static boolean isNewGame() {
		return isNewGame[0];
	}

	public static void resetNewGameFlag() {
		for (int i = 0; i < 1; ++i) {
			resetPlayerName(i);
			isNewGame[i] = false;
		}
	}

	/**
	 * The new-game flag is written through saveSettings before progress.startNew, and saveGame
	 * then writes the fresh progress.
	 */
	public static void startNewGame() {
		isNewGame[0] = true;
		achievementBits = 0;

		saveSettings();
		progress.startNew();
		saveGame();
		World.state = null;

	}

	public static void restoreSession() {
		loadGame();
		subState = 0;
	}

	public static boolean hasAchievement(int bit) {
		// The shift uses only the low five bits of bit, so achievements are numbered 0 to 31.
		if ((1 << bit & achievementBits) != 0) {
			return true;
		}
		return false;
	}

	public static void unlockAchievement(int bit) {
		achievementBits |= (1 << bit);
	}

	/**
	 * Clears only the saved bitsets; the session bits remain, and the cleared values reach storage
	 * only on the next saveSettings.
	 */
	public static void resetSession() {
		progress.active = false;
		savedFlags = 0L;
		savedGoals = 0L;
	}

	public static void clearSessionFlags() {
		sessionFlags = 0L;
		sessionGoals = 0L;
	}

	public static boolean isSavedFlagSet(int flag) {
		if (((savedFlags | sessionFlags) & (1L << flag)) != 0L) {
			return true;
		}
		return false;
	}

	public static void setSessionFlag(int flag) {
		sessionFlags |= (1L << flag);
	}

	/**
	 * Counts the set bits of the saved and session union over all 64 positions; masking each
	 * shifted value with 1 also counts bit 63 correctly despite the signed shift.
	 */
	public static int countSavedFlags() {
		long bits = savedFlags | sessionFlags;
		int count = 0;

		for (int i = 0; i < 64; ++i) {
			count += (int) (bits >> i & 1L);
		}

		return count;
	}

	public static boolean isSavedGoal(int goal) {
		if (((savedGoals | sessionGoals) & (1L << goal)) != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * A goal also sets the flag with the same index, so it counts in both countSavedFlags and
	 * countGoals.
	 */
	public static void markGoal(int goal) {
		setSessionFlag(goal);
		sessionGoals |= (1L << goal);
	}

	public static int countGoals() {
		long bits = savedGoals | sessionGoals;
		int count = 0;

		for (int i = 0; i < 64; ++i) {
			count += (int) (bits >> i & 1L);
		}

		return count;
	}

	/**
	 * Phase 0 reads resource 66: a row count, then for each row a pair count and pairs of (byte,
	 * idTable-mapped short), then an id count and pairs of (mapped id, int flags). Counts are
	 * signed bytes, so each is at most 127.
	 */
	private static void initPhase(int phase)
	{
		if (phase == 0) {
			GameEngine.openResource(66);

			byte count = GameEngine.readByte();
			short[][] rows = new short[count][];

			for (int i = 0; i < count; ++i) {
				byte pairCount = GameEngine.readByte();
				short[] row = new short[pairCount << 1];
				int k = 0;

				for (int j = 0; j < pairCount; ++j) {
					row[k] = GameEngine.readByte();
					row[k + 1] = GameEngine.idTable[GameEngine.readShort()];
					k += 2;
				}

				rows[i] = row;
			}

			// image table: pairs of (image id, load group flags)
			byte idCount = GameEngine.readByte();
			int[] ids = new int[idCount << 1];
			int p = 0;

			for (int i = 0; i < idCount; ++i) {
				ids[p] = GameEngine.idTable[GameEngine.readShort()];
				ids[p + 1] = GameEngine.readInt();
				p += 2;
			}

			imageTable = ids;
			tableData = GameEngine.prepareTable(rows);
		}

		else if (phase == 1) {
			inventory = new Inventory();
		}

		else if (phase == 2) {
			progress = new ProgressTracker();

			subState = 0;
			pendingAction = -1;
			focusIndex = -1;
		}
	}

	public static void setSubState(int state)
	{
		subState = state;
		pendingAction = (-1);
	}

	public static int getSubState() {
		return subState;
	}

	public static void setPendingAction(int value) {
		pendingAction = value;
	}

	public static int getPendingAction() {
		return pendingAction;
	}

	/**
	 * With a null layout the earlier offsets are kept but the focus is cleared; the sub-state
	 * always becomes -1.
	 */
	public static void loadLayout(Layout layout)
	{
		Dimensions dims = World.getDimensions();

		screenWidth = dims.getWidth();
		screenHeight = dims.getHeight();

		if (layout != null) {
			offsetX = layout.getOffsetX();
			offsetY = layout.getOffsetY();
			focusIndex = layout.getFocus();
		} else {
			focusIndex = -1;
		}

		subState = -1;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	public static int getOffsetX() {
		return offsetX;
	}

	public static int getOffsetY() {
		return offsetY;
	}

	public static int getFocusIndex() {
		return focusIndex;
	}

	public static short[] getTableRow(int row) {
		return tableData[row];
	}

	/**
	 * Keys 4 to 7 are directions, and key 8 also counts as movement.
	 */
	public static boolean isMovementKey(int key) {
		if (!isDirectionKey(key) && (key != 8)) {
			return false;
		}

		return true;
	}

	public static boolean isDirectionKey(int key) {
		if ((key != 7) && (key != 6) && (key != 4) && (key != 5)) {
			return false;
		}

		return true;
	}

	public static final short readMappedShortF() {
		return GameEngine.shortMapF[GameEngine.readShort()];
	}

	public static final short readMappedShortD() {
		return GameEngine.shortMapD[GameEngine.readShort()];
	}

	public static final short readMappedShortB() {
		return GameEngine.shortMapB[GameEngine.readShort()];
	}

	public static int lookupKeyCode(int key) {
		return keyMap[key & 15];
	}

	/**
	 * Unknown keys return 0, the same as key 57, whereas the direction and action mappers return
	 * -1 for them.
	 */
	public static int mapSoftKeyToIndex(int key) {
		switch (key) {
		case 57:
			return 0;
		case 58:
			return 1;
		case 60:
			return 2;
		case 61:
			return 3;
		}
		return 0;
	}

	public static int mapSoftKeyToFlag(int key) {
		switch (key) {
		case 57:
			return 8;
		case 58:
			return 16;
		case 60:
			return 32;
		case 61:
			return 64;
		}
		return 0;
	}

	/**
	 * Keys 4 and 5 map to bits 32 and 64, which moveMenuCursorByKeys reads; keys 6 and 7 map to 16
	 * and 8, which moveMenuCursorByDpad reads.
	 */
	public static int mapDirectionToFlag(int key) {
		switch (key) {
		case 4:
			return 32;
		case 5:
			return 64;
		case 6:
			return 16;
		case 7:
			return 8;
		}
		return (-1);
	}

	/**
	 * Key 8 has index 4, and unknown keys give -1.
	 */
	public static int mapDirectionToIndex(int key) {
		switch (key) {
		case 4:
			return 2;
		case 5:
			return 3;
		case 6:
			return 1;
		case 7:
			return 0;
		case 8:
			return 4;
		}
		return (-1);
	}

	/**
	 * Keys 11, 8, 9 and 12 map to indices 0 to 3 in that order; any other key gives -1.
	 */
	public static int mapActionToIndex(int key) {
		switch (key) {
		case 11:
			return 0;
		case 8:
			return 1;
		case 9:
			return 2;
		case 12:
			return 3;
		}
		return (-1);
	}
}
