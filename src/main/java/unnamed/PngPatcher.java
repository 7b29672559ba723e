/*
 * Edits the palette bytes of an in-memory PNG and rebuilds the Image. locatePayload finds the
 * chunk named by CHUNK_TYPE once per setData, and the setPalette methods overwrite three-byte
 * entries in place. build then rewrites that chunk's CRC-32 before decoding.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PngPatcher {
    private byte[] data = null;
    private int payloadOffset = 0;
    private int payloadLength = 0;
    private static final byte[] CHUNK_TYPE = {80, 76, 84, 69};
    private static final int[] CRC_TABLE;

    static {
        // Standard reflected CRC-32 lookup table, one entry per byte value.
        CRC_TABLE = new int[256];
        int length = CRC_TABLE.length;
        for (int n = 0; n < length; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1) == 1) {
                    c = (c >>> 1) ^ 0xEDB88320;
                } else {
                    c >>>= 1;
                }
            }
            CRC_TABLE[n] = c;
        }
    }

    public PngPatcher(byte[] bytes) {
        setData(bytes);
    }

    public final void setData(byte[] bytes) {
        data = bytes;
        locatePayload();
    }

    /**
     * The checksum must be rewritten after setPaletteColor edits, otherwise the chunk CRC no
     * longer matches its data.
     */
    public final Image build() {
        writeChecksum();
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Finds the first occurrence of the four CHUNK_TYPE bytes. The payload starts right after
     * them, and its length is the big-endian int just before them; e.g. the preceding bytes 0, 0,
     * 0, 48 give 48, which is 16 three-byte entries.
     */
    private void locatePayload() {
        int found = 0;
        for (int pos = 0; pos < data.length; pos++) {
            int matched = 0;
            while (CHUNK_TYPE[matched] == data[pos + matched]) {
                matched++;
                if (matched != CHUNK_TYPE.length) {
                    continue;
                }
                found = pos;
                pos = data.length;
                break;
            }
        }
        payloadOffset = found + 4;
        payloadLength =
                256 * 256 * 256 * (data[found - 4] & 255)
                        + 256 * 256 * (data[found - 3] & 255)
                        + 256 * (data[found - 2] & 255) + (data[found - 1] & 255);
    }

    /**
     * The CRC covers the four type bytes plus the payload and is stored big-endian right after the
     * payload.
     */
    private void writeChecksum() {
        byte[] chunk = new byte[payloadLength + 4];
        for (int i = 0; i < chunk.length; i++) {
            chunk[i] = data[i + payloadOffset - 4];
        }
        byte[] crc = crc32Bytes(chunk);
        int start = payloadOffset + payloadLength;
        for (int k = 0; k < 4; k++) {
            data[k + start] = crc[k];
        }
    }

    public final void setPaletteRgb(int index, int r, int g, int b) {
        // Entry index starts at payloadOffset + 3 * index; callers must keep index below
        // payloadLength / 3.
        int offset = index * 3 + payloadOffset;
        data[offset] = (byte) r;
        data[offset + 1] = (byte) g;
        data[offset + 2] = (byte) b;
    }

    public final void setPaletteColor(int index, int rgb) {
        // rgb is split as 0xRRGGBB; e.g. 16711680 gives 255, 0, 0.
        setPaletteRgb(index, rgb >> 16, (rgb >> 8) & 255, rgb & 255);
    }

    private static byte[] crc32Bytes(byte[] bytes) {
        int crc = -1;
        int pos = 0;
        int length = bytes.length;
        while (length > 0) {
            crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ bytes[pos++]) & 255];
            length--;
        }
        // The bytes written are the big-endian complement of crc, the final CRC-32 step.
        long inverted = -1L * crc - 1L;
        byte[] result = new byte[4];
        result[0] = (byte) (0xFF & inverted >> 24);
        result[1] = (byte) (0xFF & inverted >> 16);
        result[2] = (byte) (0xFF & inverted >> 8);
        result[3] = (byte) (0xFF & inverted);
        return result;
    }
}
