/*
 * Checks ChunkWriter's byte layout, its ready flag and its capacity limit.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChunkWriterTest {

	@Test
	public void writesLengthPrefixedStringsBytesAndEntriesInOrder() {
		ChunkWriter writer = new ChunkWriter(1, 1);
		byte[] bytes = { 7, 8 };
		ChunkEntry entry = new ChunkEntry(0x01020304, new byte[] { 9 });
		// A string is a big-endian two-byte length followed by its UTF-8 bytes; raw bytes carry no
		// prefix; an entry is a four-byte int followed by a prefixed byte array.
		byte[] expected = { 0, 3, 'h', (byte) 0xC3, (byte) 0xA9, 7, 8, 1, 2, 3, 4, 0, 1, 9 };

		assertFalse(writer.isReady());
		writer.writeString("h\u00e9");
		writer.writeBytes(bytes);
		writer.writeEntry(entry);
		writer.writeObjects(new Object[] { "h\u00e9", bytes, entry });
		assertTrue(writer.isReady());

		// writeObjects repeats the same three values, so the sequence appears twice.
		for (int i = 0; i < 2 * expected.length; ++i) {
			assertEquals(expected[i % expected.length], writer.readByte(i));
		}

		writer.reset();
		assertFalse(writer.isReady());
		// Capacity is 16384 bytes, so one byte short of that still leaves room.
		writer.writeBytes(new byte[128 * 128 - 1]);
		assertTrue(writer.hasRemaining());
		writer.writeBytes(new byte[1]);
		assertFalse(writer.hasRemaining());
	}
}
