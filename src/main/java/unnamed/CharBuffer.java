/*
 * Char array with a separate logical length; setLength grows storage only when the array is too
 * small.
 */
package unnamed;

public final class CharBuffer {

	char[] chars;
	private int length;

	public CharBuffer(int capacity) {
		chars = new char[capacity];
	}

	public CharBuffer() {
		this(16);
	}

	public int length() {
		return length;
	}

	public char charAt(int index) {
		return chars[index];
	}

	public void setChar(int index, char c) {
		chars[index] = c;
	}

	public void setLength(int newLength) {
		// Grows to exactly newLength, e.g. from 16 to 20, keeping the existing chars.
		if (newLength > chars.length) {
			char[] grown = new char[newLength];
			System.arraycopy(chars, 0, grown, 0, length);
			chars = grown;
		}
		length = newLength;
	}
}
