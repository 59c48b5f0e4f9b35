/*
 * A single active flag; startNew sets it after reset, and write and read store it as one boolean,
 * so their order in a stream must match.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ProgressTracker {

	public boolean active;

	public void reset() {
		active = false;
	}

	public void startNew() {
		reset();
		active = true;
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeBoolean(active);
	}

	public void read(DataInputStream in) throws IOException {
		active = in.readBoolean();
	}
}
