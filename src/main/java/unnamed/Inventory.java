/*
 * A vector of Integer items saved as a count followed by each value; read clears the list first,
 * so it replaces rather than appends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Inventory {

	Vector items = new Vector();

	public void reset() {
		items.removeAllElements();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (int i = 0; i < items.size(); ++i) {
			out.writeInt(((Integer) items.elementAt(i)).intValue());
		}
	}

	public void read(DataInputStream in) throws IOException {
		reset();
		// A zero or negative count leaves the list empty.
		for (int i = in.readInt(); i > 0; --i) {
			items.addElement(new Integer(in.readInt()));
		}
	}
}
