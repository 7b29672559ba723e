/*
 * Reads one level's event list from the /l.dat resource and serves it head first. load skips to
 * the level's SKIP_OFFSETS position, and parse consumes COUNTS bytes for that level. parse turns
 * each tag-125 record into a three-int entry and each tag-126 record into a header followed by
 * nibble-unpacked values, all held in an EventTrack. Callers read the head with getKind, getFlag,
 * getLastIndex and getPayload, and step with advance until it returns false. Static switches map
 * slot numbers to strings, message labels and images, bucketOf ranks a value on a ladder built
 * from TIMINGS, and unlockNextTrack opens the next locked slot.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class StageData {
    private InputStream stream;
    private DataInputStream dataStream;
    public int levelIndex;
    /**
     * Counts of tag-125 and tag-126 records; their sum drives getTotal and nextFrame's wraparound.
     */
    private int singleCount;
    private int pairCount;
    private EventTrack track;
    /**
     * Palette entry that nextFrame highlights next; load does not reset it.
     */
    private int frameIndex;
    /**
     * Byte offset of each level's data in /l.dat, indexed by levelIndex 0..11.
     */
    private static final int[] SKIP_OFFSETS = {
            1217, 788, 670, 542, 436, 335, 231, 127, 0, 1094, 1001, 892};
    /**
     * Number of bytes parse reads for each level, payload bytes included.
     */
    private static final int[] COUNTS = {
            90, 100, 114, 124, 102, 97, 100, 100, 123, 119, 89, 105};
    private int readCount;
    /**
     * Per-level top value of bucketOf's ladder.
     */
    private static final int[] TIMINGS = {
            9164, 10091, 11270, 12224, 10173, 9876, 10038, 10020, 11982, 11461, 8986, 10741};

    public StageData(int idx) {
        levelIndex = idx;
    }

    public static final int getTiming(int i) {
        return TIMINGS[i];
    }

    /**
     * Builds 16 ascending thresholds from T = TIMINGS[level]: slots 15..10 are T, T-90, ...,
     * T-450, slots 9..5 step down by 54 to T-720, and slots 4..0 step down by 36 to T-900. The
     * result is one plus the first slot where value <= threshold, so lower values rank lower, and
     * anything above T-90 gives 16. For level 0 (T 9164), 8500 exceeds slot 6 (8498) but not slot
     * 7 (8552), giving 8; 8000 gives 1.
     */
    public final int bucketOf(int level, int value) {
        int[] steps = new int[16];
        int idx = steps.length - 1;
        int s = 0;
        while (idx >= 10) {
            steps[idx] = TIMINGS[level] - (90 * s);
            idx--;
            s++;
        }
        int r = 1;
        while (idx >= 5) {
            steps[idx] = steps[10] - (54 * r);
            idx--;
            r++;
        }
        int gap = 1;
        while (idx >= 0) {
            steps[idx] = steps[5] - (36 * gap);
            idx--;
            gap++;
        }
        for (int i = 0; i < steps.length; i++) {
            if (value > steps[i]) {
                continue;
            } else {
                return i + 1;
            }
        }
        return 16;
    }

    /**
     * Fixed digit string per slot; slots outside 0..11 return an empty string.
     */
    public static final String getDigitsFor(int trackSlot) {
        String digits = "";
        switch (trackSlot) {
            case 0: {
                digits = "5";
                break;
            }
            case 1: {
                digits = "2";
                break;
            }
            case 2: {
                digits = "6";
                break;
            }
            case 3: {
                digits = "3";
                break;
            }
            case 4: {
                digits = "3";
                break;
            }
            case 5: {
                digits = "1";
                break;
            }
            case 6: {
                digits = "3";
                break;
            }
            case 7: {
                digits = "3";
                break;
            }
            case 8: {
                digits = "6";
                break;
            }
            case 9: {
                digits = "4";
                break;
            }
            case 10: {
                digits = "4";
                break;
            }
            case 11: {
                digits = "13";
                break;
            }
            default:
                break;
        }
        return digits;
    }

    /**
     * Maps slot 0..11 to a message through GameAssets' slot indices; other values give an empty
     * string.
     */
    public static final String getLabel(int slot) {
        String label = "";
        switch (slot) {
            case 0: {
                label = GameAssets.messages[GameAssets.slot41];
                break;
            }
            case 1: {
                label = GameAssets.messages[GameAssets.slot34];
                break;
            }
            case 2: {
                label = GameAssets.messages[GameAssets.slot30];
                break;
            }
            case 3: {
                label = GameAssets.messages[GameAssets.slot40];
                break;
            }
            case 4: {
                label = GameAssets.messages[GameAssets.slot33];
                break;
            }
            case 5: {
                label = GameAssets.messages[GameAssets.slot35];
                break;
            }
            case 6: {
                label = GameAssets.messages[GameAssets.slot39];
                break;
            }
            case 7: {
                label = GameAssets.messages[GameAssets.slot36];
                break;
            }
            case 8: {
                label = GameAssets.messages[GameAssets.slot32];
                break;
            }
            case 9: {
                label = GameAssets.messages[GameAssets.slot31];
                break;
            }
            case 10: {
                label = GameAssets.messages[GameAssets.slot38];
                break;
            }
            case 11: {
                label = GameAssets.messages[GameAssets.slot37];
                break;
            }
            default:
                break;
        }
        return label;
    }

    /**
     * Parallel to getLabel, using a second set of message indices.
     */
    public static final String getAltLabel(int slot) {
        String label = "";
        switch (slot) {
            case 0: {
                label = GameAssets.messages[GameAssets.slot67];
                break;
            }
            case 1: {
                label = GameAssets.messages[GameAssets.slot60];
                break;
            }
            case 2: {
                label = GameAssets.messages[GameAssets.slot56];
                break;
            }
            case 3: {
                label = GameAssets.messages[GameAssets.slot66];
                break;
            }
            case 4: {
                label = GameAssets.messages[GameAssets.slot59];
                break;
            }
            case 5: {
                label = GameAssets.messages[GameAssets.slot61];
                break;
            }
            case 6: {
                label = GameAssets.messages[GameAssets.slot65];
                break;
            }
            case 7: {
                label = GameAssets.messages[GameAssets.slot62];
                break;
            }
            case 8: {
                label = GameAssets.messages[GameAssets.slot58];
                break;
            }
            case 9: {
                label = GameAssets.messages[GameAssets.slot57];
                break;
            }
            case 10: {
                label = GameAssets.messages[GameAssets.slot64];
                break;
            }
            case 11: {
                label = GameAssets.messages[GameAssets.slot63];
                break;
            }
            default:
                break;
        }
        return label;
    }

    /**
     * Slots 6..11 reuse the images of slots 0..5 (47..52); out-of-range slots return null.
     */
    public static final Image getTitleImage(int trackSlot) {
        Image img = null;
        switch (trackSlot) {
            case 0: {
                img = GameAssets.getImage(47);
                break;
            }
            case 1: {
                img = GameAssets.getImage(48);
                break;
            }
            case 2: {
                img = GameAssets.getImage(49);
                break;
            }
            case 3: {
                img = GameAssets.getImage(50);
                break;
            }
            case 4: {
                img = GameAssets.getImage(51);
                break;
            }
            case 5: {
                img = GameAssets.getImage(52);
                break;
            }
            case 6: {
                img = GameAssets.getImage(47);
                break;
            }
            case 7: {
                img = GameAssets.getImage(48);
                break;
            }
            case 8: {
                img = GameAssets.getImage(49);
                break;
            }
            case 9: {
                img = GameAssets.getImage(50);
                break;
            }
            case 10: {
                img = GameAssets.getImage(51);
                break;
            }
            case 11: {
                img = GameAssets.getImage(52);
                break;
            }
            default:
                break;
        }
        return img;
    }

    /**
     * Some slots share an image, e.g. 2 and 5 both use 22; out-of-range slots return null.
     */
    public static final Image getGroundImage(int slot) {
        Image img = null;
        switch (slot) {
            case 0: {
                img = GameAssets.getImage(17);
                break;
            }
            case 1: {
                img = GameAssets.getImage(18);
                break;
            }
            case 2: {
                img = GameAssets.getImage(22);
                break;
            }
            case 3: {
                img = GameAssets.getImage(20);
                break;
            }
            case 4: {
                img = GameAssets.getImage(21);
                break;
            }
            case 5: {
                img = GameAssets.getImage(22);
                break;
            }
            case 6: {
                img = GameAssets.getImage(19);
                break;
            }
            case 7: {
                img = GameAssets.getImage(18);
                break;
            }
            case 8: {
                img = GameAssets.getImage(17);
                break;
            }
            case 9: {
                img = GameAssets.getImage(19);
                break;
            }
            case 10: {
                img = GameAssets.getImage(21);
                break;
            }
            case 11: {
                img = GameAssets.getImage(20);
                break;
            }
            default:
                break;
        }
        return img;
    }

    /**
     * Equals index * 24 for 0..12, e.g. 5 gives 120; any other index gives 0.
     */
    public static final int getOffset(int index) {
        int off = 0;
        switch (index) {
            case 0: {
                off = 0;
                break;
            }
            case 1: {
                off = 24;
                break;
            }
            case 2: {
                off = 48;
                break;
            }
            case 3: {
                off = 72;
                break;
            }
            case 4: {
                off = 96;
                break;
            }
            case 5: {
                off = 120;
                break;
            }
            case 6: {
                off = 144;
                break;
            }
            case 7: {
                off = 168;
                break;
            }
            case 8: {
                off = 192;
                break;
            }
            case 9: {
                off = 216;
                break;
            }
            case 10: {
                off = 240;
                break;
            }
            case 11: {
                off = 264;
                break;
            }
            case 12: {
                off = 288;
                break;
            }
            default:
                break;
        }
        return off;
    }

    /**
     * readCount is reset because parse stops on bytes read, not on records read. An IOException
     * from opening or skipping is printed and leaves the previous track in place, and
     * collectGarbage runs in every case.
     */
    public final void load() {
        try {
            stream = getClass().getResourceAsStream("/l.dat");
            stream.skip(SKIP_OFFSETS[levelIndex]);
            dataStream = new DataInputStream(stream);
            readCount = 0;
            parse();
            if (stream != null) {
                stream.close();
                stream = null;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            GameAssets.collectGarbage();
        }
    }

    // Each byte holds two 4-bit values; a zero low nibble marks a single value.
    private int[] unpackNibbles(byte[] packed, int expected) {
        int out = 0;
        int[] result = new int[expected];
        // E.g. packed bytes 0x35, 0x70 with expected 3 give 3, 5, 7. A low nibble cannot carry the
        // value 0, because it would read as the single-value marker.
        for (int i = 0; i < packed.length; i++) {
            int hi = 15 & (packed[i] >> 4);
            int lo = 15 & packed[i];
            if (lo != 0) {
                result[out] = hi;
                result[out + 1] = lo;
                out += 2;
            } else {
                result[out] = hi;
            }
        }
        return result;
    }

    /**
     * Every read goes through here so that readCount matches the bytes consumed; bytes are signed,
     * so stored values above 127 come back negative.
     */
    private byte readNext() throws IOException {
        readCount++;
        return dataStream.readByte();
    }

    private void parse() {
        try {
            track = new EventTrack();
            singleCount = 0;
            pairCount = 0;
            int limit = COUNTS[levelIndex];
            // Tags other than 125 and 126 use up one byte and are otherwise ignored.
            while (readCount < limit) {
                byte tag = readNext();
                switch (tag) {
                    case 125: {
                        // Single entry layout: {125, a, b}.
                        int[] entry = new int[3];
                        entry[0] = tag;
                        entry[1] = readNext();
                        entry[2] = readNext();
                        track.add(entry);
                        singleCount++;
                        break;
                    }
                    case 126: {
                        int[] entry = new int[3];
                        entry[0] = tag;
                        entry[1] = readNext();
                        entry[2] = readNext();
                        // The count is rounded up to whole bytes, e.g. 5 values take 3 bytes.
                        int packedLen = entry[2] % 2 == 0 ? entry[2] / 2 : (entry[2] / 2) + 1;
                        byte[] packed = new byte[packedLen];
                        for (int i = 0; i < packed.length; i++) {
                            packed[i] = readNext();
                        }
                        int[] decoded = unpackNibbles(packed, entry[2]);
                        // Stored as {126, a, count, v0 .. v(count-1)}, the layout that getPayload
                        // copies from index 3.
                        int[] combined = new int[entry.length + decoded.length];
                        System.arraycopy(entry, 0, combined, 0, entry.length);
                        System.arraycopy(decoded, 0, combined, entry.length, decoded.length);
                        track.add(combined);
                        pairCount++;
                        break;
                    }
                }
            }
            track.refresh();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final int getTotal() {
        return singleCount + pairCount;
    }

    /**
     * The head accessors read entry 0. They fail once advance has returned false, because track is
     * then null until load runs again; advance itself then keeps returning false.
     */
    public final int getLastIndex() {
        int[] entry = (int[]) track.elementAt(0);
        return entry[2];
    }

    public final int getLimit() {
        return 280;
    }

    /**
     * Removes the head only while another entry follows. With one entry left it empties and drops
     * the track and returns false, so that last entry stays readable until this call.
     */
    public final boolean advance() {
        boolean ok;
        if (track != null && track.size > 1) {
            track.removeElementAt(0);
            track.refresh();
            ok = true;
        } else {
            if (track != null) {
                track.removeAllElements();
            }
            track = null;
            ok = false;
        }
        return ok;
    }

    public final int getFlag() {
        int[] entry = (int[]) track.elementAt(0);
        // Any nonzero second field reports 1.
        return entry[1] == 0 ? 0 : 1;
    }

    public final int getKind() {
        int[] entry = (int[]) track.elementAt(0);
        return entry[0];
    }

    /**
     * Copies entry[2] values starting at index 3; for a tag-126 entry these are its unpacked
     * values.
     */
    public final int[] getPayload() {
        int[] entry = (int[]) track.elementAt(0);
        int[] result = new int[entry[2]];
        System.arraycopy(entry, 3, result, 0, result.length);
        return result;
    }

    /**
     * Recolours image payload 23 + levelIndex: entries below frameIndex get fill (153, 153, 153)
     * and entry frameIndex gets sel (255, 0, 0), then frameIndex advances. E.g. at frameIndex 2,
     * entries 0 and 1 get fill and entry 2 gets sel. Once frameIndex reaches getTotal it resets to
     * 0 and the image is built with no palette edits; with no records loaded, every call takes
     * that branch.
     */
    public final Image nextFrame() {
        int sel = 16711680;
        int fill = 10066329;
        PngPatcher patcher = new PngPatcher(GameAssets.readImagePayload(23 + levelIndex));
        if (frameIndex < getTotal()) {
            for (int i = 0; i < frameIndex; i++) {
                patcher.setPaletteColor(i, fill);
            }
            patcher.setPaletteColor(frameIndex, sel);
            frameIndex++;
        } else {
            frameIndex = 0;
        }
        return patcher.build();
    }

    /**
     * Counts unlocked slots and, among them, the slots whose best lap differs from the default lap
     * time. Only when every unlocked slot differs is the lowest locked slot unlocked and its
     * getLabel text returned; otherwise, or when all 12 are already unlocked, the result is null.
     * With none unlocked both counts are 0, so slot 0 opens.
     */
    public static final String unlockNextTrack() {
        int total = 0;
        int claimed = 0;
        for (int i = 0; i < 12; i++) {
            if (GameAssets.isTrackUnlocked(i)) {
                total++;
                if (GameAssets.getDefaultLapTime(i) != GameAssets.getBestLap(i)) {
                    claimed++;
                }
            }
        }
        if (total == claimed) {
            for (int slot = 0; slot < 12; slot++) {
                if (!GameAssets.isTrackUnlocked(slot)) {
                    GameAssets.unlockTrack(slot);
                    return getLabel(slot);
                }
            }
        }
        return null;
    }

}
