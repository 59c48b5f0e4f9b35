/*
 * Pairs an int id with a payload, written by ChunkBuffer.writeEntry.
 */
package unnamed;

public final class ChunkEntry {

	int id;
	byte[] data;

	public ChunkEntry(int id, byte[] data) {
		this.id = id;
		this.data = data;
	}
}
