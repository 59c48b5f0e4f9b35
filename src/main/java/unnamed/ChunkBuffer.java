/*
 * Serializes strings, raw bytes and id-tagged entries into a fixed array of width times height
 * bytes, advancing one shared write position; reset rewinds it, and readByte reads any index
 * regardless of it.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class ChunkBuffer {

	private byte[] data;
	private int position;

	public ChunkBuffer(int width, int height) {
		data = new byte[width * height];
	}

	public void writeBytes(byte[] bytes) {
		System.arraycopy(bytes, 0, data, position, bytes.length);
		position += bytes.length;
	}

	/**
	 * Writes the low size bytes of value big-endian: value 0x0102 with size 2 gives 0x01, then
	 * 0x02.
	 */
	private void writeNumber(int value, int size) {
		while (--size >= 0) {
			data[position++] = (byte) (value >> (size << 3));
		}
	}

	public void writeString(String str) {
		try {
			byte[] bytes = str.getBytes("UTF-8");
			// The length prefix is the UTF-8 byte count in two bytes, not the char count.
			writeNumber(bytes.length, 2);
			writeBytes(bytes);
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.getMessage());
		}
	}

	public void writeEntry(ChunkEntry entry) {
		writeNumber(entry.id, 4);
		writeNumber(entry.data.length, 2);
		writeBytes(entry.data);
	}

	/**
	 * Objects of any other type are skipped and write nothing.
	 */
	public void writeObjects(Object[] objects) {
		for (int i = 0; i < objects.length; ++i) {
			if (objects[i] instanceof String) {
				writeString((String) objects[i]);
			} else if (objects[i] instanceof byte[]) {
				writeBytes((byte[]) objects[i]);
			} else if (objects[i] instanceof ChunkEntry) {
				writeEntry((ChunkEntry) objects[i]);
			}
		}
	}

	public byte readByte(int index) {
		return data[index];
	}

	public void reset() {
		position = 0;
	}

	public boolean hasRemaining() {
		return position < data.length;
	}

	public boolean isReady() {
		return position > 0;
	}
}
