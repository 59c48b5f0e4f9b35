/*
 * Runs a MIDP canvas game's frame loop and holds the static drawing, input, resource and storage
 * helpers that the rest of the game calls. The run thread ticks about every 50 ms. Each tick takes
 * the keys gathered by keyPressed, then either advances one loading step (state 3) or passes the
 * elapsed time to GameStateManager, and then requests a repaint. paint stores its Graphics in the
 * static graphics field that the draw helpers use. Loading reads numbered .bin resources through
 * one shared stream, so openResource must come before the read methods, and tables must be read in
 * file order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameEngine extends Canvas implements Runnable {

	static GameEngine canvas;
	static boolean running;
	static int state = 3;
	static int subState;
	static boolean paused;
	/**
	 * Bit set seen by the current tick: 4 fire, 8 left, 16 right, 32 up, 64 down, 2048 left soft
	 * key, 4096 right soft key.
	 */
	static int keys;
	/**
	 * Bits gathered by keyPressed between ticks, guarded by the canvas lock.
	 */
	private static int pressed;
	/**
	 * Set by paint, or by code that draws into an off-screen image; until it is set, the draw
	 * helpers fail with a null pointer.
	 */
	static Graphics graphics;
	public static boolean effectsEnabled;
	public static boolean paintEnabled = true;
	/**
	 * One-based index of the highlighted menu item; 0 highlights nothing, as drawMenu compares it
	 * with item plus one.
	 */
	public static int highlight;
	/**
	 * Loading steps counted by refresh; 13 steps fill the 128-pixel progress bar.
	 */
	public static int loadProgress;
	public static int retryCount;
	public static CharBuffer editName;
	public static char[] nameAlphabet;
	public static CharBuffer[] shortTexts;
	public static CharBuffer[] messageBuffers;
	public static Font[] fontData;
	public static short[] idTable;
	public static short[] shortMapF;
	public static short[] shortMapD;
	public static short[] shortMapB;
	private static CharBuffer[] texts;
	/**
	 * Holds two entries until loadPalette replaces it: [0] is the text colour, and [1] is the
	 * highlight and progress-bar colour.
	 */
	private static int[] palette = new int[2];
	/**
	 * Maps an image id to an array of three slots; it is created by loadSprites, which must run
	 * before any image is loaded or drawn.
	 */
	private static Hashtable images;
	/**
	 * The single open .bin stream; openResource replaces it and the read methods read from it.
	 */
	private static DataInputStream resource;
	private static Random random = new Random();

	public GameEngine() {
		canvas = this;
		running = true;
	}

	public void run() {
		long lastTime = currentTime();

		while (running) {
			long now = currentTime();

			// Taking and clearing the gathered bits under the same lock as keyPressed means a
			// press that lands between ticks is seen by exactly one tick and is not lost.
			synchronized (this) {
				keys = pressed;
				pressed = 0;
			}

			// State 3 is loading: each tick runs one init step, and game time does not advance.
			if (state == 3) {
				GameStateManager.advanceInitStep();
			} else {
				// The delta is usually a little over 50 ms, because the sleep does not count the
				// work done in the tick.
				updateTime((int) (now - lastTime));

				// While paused, only the left soft key matters; it resumes the game, and in state
				// 1 it also reselects screen 1.
				if (paused && isKeyPressed(2048)) {
					paused = false;

					if (state == 1) {
						GameStateManager.setScreen(1);
					}
				}
			}
			lastTime = now;
			// Keys are cleared before the repaint, so paint code never sees this tick's keys.
			initKeys();
			repaint();

			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
		}
	}

	protected void paint(Graphics g) {
		// Kept for the static draw helpers, which are only valid during this call.
		graphics = g;

		if (!paintEnabled) {
			return;
		}

		if (state == 3) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(palette[1]);
			// The bar grows 128/13 pixels per step; for example, loadProgress 6 gives 6 * 128 / 13
			// = 59 pixels, and 13 fills the whole width.
			g.fillRect(0, 60, loadProgress * 128 / 13, 8);
		} else if (paused) {
			GameStateManager.drawFrame();
		} else {
			// Clears the whole 128 by 128 screen before the background is drawn.
			setColor(0x4d);
			fillRect(0, 0, 128, 128);
			GameStateManager.drawBackground();
		}
	}

	/**
	 * Losing the screen pauses the game; showNotify does not undo this, and only the left soft key
	 * handled in run does.
	 */
	protected void hideNotify() {
		paused = true;
		GameStateManager.resetFrame();
	}

	protected void showNotify() {
		paintEnabled = true;
	}

	/**
	 * Bits are OR-ed in, so several presses between ticks all reach the next tick. Codes -6 and -7
	 * are taken as the left and right soft keys; any other code goes through getGameAction, and
	 * keys with no matching action are dropped.
	 */
	protected synchronized void keyPressed(int keyCode) {
		if (keyCode == -6) {
			pressed |= 2048;
		} else if (keyCode == -7) {
			pressed |= 4096;
		} else {
			int action = getGameAction(keyCode);

			if (action == LEFT) {
				pressed |= 8;
			} else if (action == RIGHT) {
				pressed |= 16;
			} else if (action == UP) {
				pressed |= 32;
			} else if (action == DOWN) {
				pressed |= 64;
			} else if (action == FIRE) {
				pressed |= 4;
			}
		}
	}

	public static void setState(int newState, int sub) {
		state = newState;
		subState = sub;

		// Entering state 1 always reselects screen 1 as well.
		if (newState == 1) {
			GameStateManager.setScreen(1);
		}
	}

	public static void initCanvas() {
		canvas.setFullScreenMode(true);
	}

	public static void initKeys() {
		keys = 0;
	}

	public static boolean isKeyPressed(int mask) {
		return (keys & mask) != 0;
	}

	/**
	 * Counts one loading step for the progress bar and requests a repaint; with force set,
	 * serviceRepaints blocks until the bar has been painted.
	 */
	public static void refresh(boolean force) {
		++loadProgress;
		canvas.repaint();

		if (force) {
			canvas.serviceRepaints();
		}
	}

	public static void initText() {
		// Letters A to Z, with index 0 for A and 25 for Z.
		nameAlphabet = new char[26];

		for (int i = 0; i < 26; ++i) {
			nameAlphabet[i] = (char) ('A' + i);
		}
	}

	public static void initFonts() {
		fontData = new Font[] {
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) };
	}

	public static void loadPalette() {
		openResource(1);
		// The layout of 1.bin is a one-byte count followed by that many big-endian ints.
		palette = new int[readByte()];

		for (int i = 0; i < palette.length; ++i) {
			palette[i] = readInt();
		}
	}

	public static void loadSprites() {
		images = new Hashtable();
	}

	/**
	 * Copies the string into a CharBuffer whose length equals the string length.
	 */
	private static CharBuffer toBuffer(String str) {
		CharBuffer buffer = new CharBuffer(str.length());
		buffer.setLength(str.length());
		str.getChars(0, str.length(), buffer.chars, 0);
		return buffer;
	}

	/**
	 * Each line of /texts.txt, decoded as UTF-8, becomes one text, numbered from 0 in file order
	 * as getText reads them. Any failure, including a missing resource, returns false and leaves
	 * texts unchanged.
	 */
	public static boolean loadTextPack() {
		try {
			InputStream in = GameEngine.class.getResourceAsStream("/texts.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}
			in.close();

			String all = new String(out.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			int start = 0;

			// Splits on '\n' only, so a '\r' before it stays in the text; the part after the last
			// newline is always added, which gives an empty last text when the file ends with a
			// newline.
			for (int end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
				lines.addElement(toBuffer(all.substring(start, end)));
			}
			lines.addElement(toBuffer(all.substring(start)));
			texts = new CharBuffer[lines.size()];
			lines.copyInto(texts);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Reads a big-endian short count, then that many shorts; the stream must already be positioned
	 * at a table.
	 */
	private static short[] readTable() {
		short[] table = new short[readShort()];

		for (int i = 0; i < table.length; ++i) {
			table[i] = readShort();
		}
		return table;
	}

	public static boolean loadImagePack() {
		try {
			openResource(2);
			idTable = readTable();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * 3.bin holds three tables one after another, so this read order must match the file.
	 */
	public static void finishLoading() {
		openResource(3);
		shortMapF = readTable();
		shortMapD = readTable();
		shortMapB = readTable();
	}

	/**
	 * Closes whatever stream the last openResource opened.
	 */
	public static void onLoadComplete() {
		closeResource();
		collectGarbage();
	}

	public static void applySettings() {
		Renderer.enabled = GameStateManager.soundEnabled;
	}

	public static void refreshOptions() {
		if (shortTexts == null) {
			shortTexts = new CharBuffer[10];
		}

		// Options 61 to 65 land in shortTexts[0] to [4]. Each entry is the option's text, then ":
		// ", then the text whose id getOptionState returns, for example "Sound: Off" for option 63
		// in the tests.
		for (int option = 61; option <= 65; ++option) {
			CharBuffer name = texts[option];
			CharBuffer value = texts[GameStateManager.getOptionState(option)];
			shortTexts[option - 61] = toBuffer(new String(name.chars, 0, name.length()) + ": "
					+ new String(value.chars, 0, value.length()));
		}
	}

	/**
	 * Reads record 1 of an existing store; a missing store or any other failure gives null, and
	 * the store is closed in every case.
	 */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);

			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	public static void saveRecord(byte[] bytes, String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);

		try {
			// A new store gets its first record added, which in a fresh store takes id 1; after
			// that, record 1 is overwritten, which is the record loadRecord reads.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
		} finally {
			store.closeRecordStore();
		}
	}

	private static void closeResource() {
		// On the first call there is no stream yet; the null pointer this causes is swallowed
		// along with any close error.
		try {
			resource.close();
		} catch (Exception ex) {
		}
	}

	public static void openResource(int id) {
		closeResource();
		// Resource id 1 names /1.bin.
		resource = new DataInputStream(GameEngine.class.getResourceAsStream("/" + id + ".bin"));
	}

	public static byte readByte() {
		// The read methods turn an I/O error or the end of data into an unchecked exception, so a
		// short resource aborts the load in progress.
		try {
			return resource.readByte();
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public static short readShort() {
		try {
			return resource.readShort();
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public static int readInt() {
		try {
			return resource.readInt();
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	// rows of (index, value) pairs become dense rows with row[index] = value
	public static short[][] prepareTable(short[][] rows) {
		// For example, the row {2, 5, 0, 7} gives a dense row of size 3, {7, 0, 5}. Unlisted
		// indices stay 0, a repeated index keeps its last value, and an empty row gives an empty
		// array.
		short[][] dense = new short[rows.length][];

		for (int r = 0; r < rows.length; ++r) {
			// The row size is the largest listed index plus one.
			int size = 0;

			for (int i = 0; i < rows[r].length; i += 2) {
				size = Math.max(size, rows[r][i] + 1);
			}
			dense[r] = new short[size];

			for (int i = 0; i < rows[r].length; i += 2) {
				dense[r][rows[r][i]] = rows[r][i + 1];
			}
		}
		return dense;
	}

	/**
	 * Loads /<id>.png into one of the three slots for that id, replacing what the slot held. When
	 * from is given, each pixel whose RGB equals from[i] takes to[i] and keeps its alpha, so to
	 * needs at least as many entries as from. I/O errors and lack of memory return false and leave
	 * the slot untouched.
	 */
	public static boolean loadImage(int id, int[] from, int[] to, int slot) {
		try {
			Image image = Image.createImage("/" + id + ".png");

			if (from != null) {
				int width = image.getWidth();
				int height = image.getHeight();
				int[] rgb = new int[width * height];
				image.getRGB(rgb, 0, width, 0, 0, width, height);

				// The cost grows with the pixel count times from.length; the first matching colour
				// wins.
				for (int p = 0; p < rgb.length; ++p) {
					for (int i = 0; i < from.length; ++i) {
						if ((rgb[p] & 0xFFFFFF) == from[i]) {
							rgb[p] = (rgb[p] & 0xFF000000) | to[i];
							break;
						}
					}
				}
				// The true argument keeps the alpha channel of the original pixels.
				image = Image.createRGBImage(rgb, width, height, true);
			}

			Image[] slots = (Image[]) images.get(new Integer(id));

			if (slots == null) {
				slots = new Image[3];
				images.put(new Integer(id), slots);
			}
			slots[slot] = image;
			return true;
		} catch (IOException ex) {
			return false;
		} catch (OutOfMemoryError er) {
			return false;
		}
	}

	public static void unloadImage(int id, int slot) {
		// Clears one slot; ids that were never loaded are ignored.
		Image[] slots = (Image[]) images.get(new Integer(id));

		if (slots != null) {
			slots[slot] = null;
		}
	}

	public static void collectGarbage() {
		System.gc();
	}

	/**
	 * Throws a null pointer for an id with no slot array, and returns null for a cleared slot.
	 */
	static Image image(int id, int slot) {
		return ((Image[]) images.get(new Integer(id)))[slot];
	}

	public static int imageWidth(int id, int slot) {
		return image(id, slot).getWidth();
	}

	public static void drawImage(int id, int slot, int x, int y) {
		// The anchor is BOTTOM | LEFT, so y is the bottom edge of the image.
		graphics.drawImage(image(id, slot), x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	public static void drawIcon(Icon icon, int x, int y) {
		graphics.drawImage(icon.image, x, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	public static CharBuffer getText(int id) {
		return texts[id];
	}

	public static int textWidth(CharBuffer text, int font) {
		return fontData[font].charsWidth(text.chars, 0, text.length());
	}

	// anchor bits as MIDP's (1 HCENTER, 2 VCENTER); text has no VCENTER, so that becomes TOP
	public static void drawText(CharBuffer text, int font, int x, int y, int anchor) {
		graphics.setFont(fontData[font]);
		graphics.setColor(palette[0]);

		// Example: with a 12-pixel font and y 60, the text is drawn with its top at 54.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= fontData[font].getHeight() / 2;
		}
		graphics.drawChars(text.chars, 0, text.length(), x, y, anchor);
	}

	// menu layout as in GameStateManager: [0] count, [1] title, [2] cursor, [3] scroll, [4] visible rows, [5..] items
	public static void drawMenu(short[] menu, int font) {
		int height = fontData[font].getHeight();
		int rows = menu[0];

		// The title sits at y 2, centred on x 64 of the 128-pixel screen; item rows start one font
		// height lower.
		drawText(texts[menu[1]], font, 64, 2, Graphics.HCENTER | Graphics.TOP);

		// A positive menu[4] limits the rows to that many from the scroll offset; for example,
		// count 3, scroll 1 and visible 2 draw items 1 and 2. Zero draws menu[0] rows from the
		// scroll offset.
		if (menu[4] > 0) {
			rows = Math.min(menu[4], menu[0] - menu[3]);
		}

		for (int row = 0; row < rows; ++row) {
			int item = menu[3] + row;
			int y = 2 + (row + 1) * height;

			// Because highlight is one-based, item 0 is highlighted when highlight is 1.
			if (item == highlight - 1) {
				setColor(palette[1]);
				fillRect(0, y, 128, height);
			}
			drawText(texts[menu[5 + item]], font, 64, y, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void selectItem(int item) {
		highlight = item;
		canvas.repaint();
	}

	public static void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public static void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public static int getClipX() {
		return graphics.getClipX();
	}

	public static int getClipY() {
		return graphics.getClipY();
	}

	public static int getClipWidth() {
		return graphics.getClipWidth();
	}

	public static int getClipHeight() {
		return graphics.getClipHeight();
	}

	public static void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public static void resetView() {
		// Uses the real canvas size, not the 128-pixel area that the other draw code assumes.
		graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	public static void updateTime(int delta) {
		GameStateManager.advanceTimers(delta);
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static void requestRepaint() {
		canvas.repaint();
	}

	public static int nextRandom() {
		// The unsigned shift drops the sign bit, giving a value from 0 to 2^31 - 1.
		return random.nextInt() >>> 1;
	}
}
