/*
 * Wraps one ChunkBuffer and passes every write, read, reset and status call straight to it, adding
 * no logic of its own.
 */
package unnamed;

public class ChunkWriter
{
    /**
     * Built once per writer with the fixed arguments 128 and 128, and every method below acts on
     * this same instance.
     */
    private ChunkBuffer buffer = new ChunkBuffer(128, 128);

    private static final byte HEADER_SIZE = 6;
    private static final byte FOOTER_SIZE = 8;


    // The arguments are ignored; the buffer always uses a fixed size.
    public ChunkWriter(int width, int height)
    {

    }


    public final void writeString(String str)
    {
        buffer.writeString(str);
    }
    public final void reset()
    {
        buffer.reset();
    }
    public final boolean hasRemaining()
    {
        return buffer.hasRemaining();
    }
    public final void writeEntry(ChunkEntry entry)
    {
        buffer.writeEntry(entry);
    }
    public final void writeObjects(Object[] objects)
    {
        buffer.writeObjects(objects);
    }
    /**
     * The index goes to the buffer unchanged, with no range check in this class.
     */
    public final byte readByte(int index)
    {
        return buffer.readByte(index);
    }

    public final void writeBytes(byte[] bytes)
    {
        buffer.writeBytes(bytes);
    }
    public final boolean isReady()
    {
        return buffer.isReady();
    }
}
