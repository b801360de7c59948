package com.branovex.sdk.base.subtitles.utilities;

/**
 * A byte array read front to back, with a position and a limit.
 */
public final class ParsableByteArray {

    public byte[] data = new byte[0];
    private int position;
    private int limit;

    /**
     * Reads data again from its start, up to limit.
     */
    public void reset(byte[] data, int limit) {
        // The array is kept, not copied, so later writes to it show up here. The limit is not
        // checked against its length.
        this.data = data;
        this.limit = limit;
        position = 0;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int getPosition() {
        return position;
    }

    /**
     * There is no bounds check. Position can pass limit, and bytesLeft then goes negative.
     */
    public void skipBytes(int bytes) {
        position += bytes;
    }

    /**
     * Reads four bytes as a big-endian int.
     */
    public int readInt() {
        // For example, bytes 00 00 01 02 give 258. The mask stops a negative byte from filling the
        // high bits. Nothing checks limit here.
        return (data[position++] & 0xFF) << 24
                | (data[position++] & 0xFF) << 16
                | (data[position++] & 0xFF) << 8
                | (data[position++] & 0xFF);
    }
}
