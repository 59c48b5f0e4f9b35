/*
 * register maps an id to a resource path and MIME type, play lazily creates and caches a Player
 * per id, and stop, stopAll and release act on that cache; init must run first because both tables
 * start null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound player, despite its name: one Player a registered track.
public final class Renderer {

	public static boolean enabled;
	private static Hashtable sounds;
	static Hashtable players;

	public static void init() {
		sounds = new Hashtable();
		players = new Hashtable();
	}

	public static void register(int id, String name, int type) {
		// Type 1 selects a MIDI file; any other value selects a WAV file.
		if (type == 1) {
			sounds.put(new Integer(id), new String[] { "/" + name + ".mid", "audio/midi" });
		} else {
			sounds.put(new Integer(id), new String[] { "/" + name + ".wav", "audio/x-wav" });
		}
	}

	public static void play(int id, int loops) {
		Integer key = new Integer(id);

		try {
			Player player = (Player) players.get(key);

			// For an unregistered id, sound is null, the lookup throws, and the catch below skips
			// playback without notice.
			if (player == null) {
				String[] sound = (String[]) sounds.get(key);
				player = Manager.createPlayer(Renderer.class.getResourceAsStream(sound[0]), sound[1]);
				players.put(key, player);
			}
			player.setLoopCount(loops);
			player.start();
		} catch (Exception ex) {
		}
	}

	public static void stop(int id) {
		try {
			((Player) players.get(new Integer(id))).stop();
		} catch (Exception ex) {
		}
	}

	public static void stopAll() {
		for (Enumeration e = players.keys(); e.hasMoreElements();) {
			stop(((Integer) e.nextElement()).intValue());
		}
	}

	public static void release() {
		for (Enumeration e = players.elements(); e.hasMoreElements();) {
			((Player) e.nextElement()).close();
		}
		// Clearing the cache makes a later play build fresh Players.
		players.clear();
	}
}
