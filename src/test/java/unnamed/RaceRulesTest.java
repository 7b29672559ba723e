/*
 * Checks single race rules in isolation: level data, PNG palette patching, time buckets, track
 * unlocking, note judging, lanes and keys, scoring, round endings and key bits. Most tests build a
 * bare RaceScreen, set its private fields by reflection, and call its private methods through
 * call. Host.start is needed only for the messages and sound.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest {

    @BeforeClass
    public static void startForMessagesAndSound() throws Exception {
        Host.start();
    }

    @Test
    public void eachLevelOfLdatStartsWithNotesAndHoldsItsCurvesAndKeyNotes() {
        // For every level, the first record is a note record (kind 126) and the total is between 1
        // and 42. Kind 125 records are curves, counted against getDigitsFor; every other record
        // holds only the note values 1, 3, 4 or 6. Loading again must give the same total, not a
        // larger one.
        for (int i = 0; i < 12; i++) {
            StageData s = new StageData(i);
            s.load();
            assertTrue("level " + i, s.getTotal() > 0 && s.getTotal() <= 42);
            assertEquals("level " + i, 126, s.getKind());
            int records = 0;
            int curves = 0;
            do {
                records++;
                if (s.getKind() == 125) {
                    curves++;
                } else {
                    assertEquals("level " + i, 126, s.getKind());
                    for (int v : s.getPayload()) {
                        assertTrue("level " + i + " note " + v, v == 1 || v == 3 || v == 4 || v == 6);
                    }
                }
            } while (s.advance());
            assertEquals("level " + i, s.getTotal(), records);
            assertEquals("level " + i, Integer.parseInt(StageData.getDigitsFor(i)), curves);
            s.load();
            assertEquals("level " + i + " loaded again", records, s.getTotal());
        }
    }

    /** A palette of 48 entries has a length byte of 144, above the highest signed byte. */
    @Test
    public void paletteEditOfALongPaletteKeepsTheImageValid() throws Exception {
        // The palette entries are all zero. Only the entry count matters here.
        byte[] rgb = new byte[48];
        BufferedImage indexed = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 48, rgb, rgb, rgb));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(indexed, "png", png);
        PngPatcher patcher = new PngPatcher(png.toByteArray());
        patcher.setPaletteColor(0, 0xFF0000);
        int[] pixel = new int[1];
        patcher.build().getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Index 0 must read back as opaque red, alpha 0xFF included.
        assertEquals(0xFFFF0000, pixel[0]);
    }

    @Test
    public void bucketOfRatesLevel0TimesFromOneToSixteen() {
        StageData s = new StageData(0);
        // The step from bucket 1 to bucket 2 lies between 8264 and 8265; a time of 9165 already
        // rates 16.
        assertEquals(2, s.bucketOf(0, 8300));
        assertEquals(1, s.bucketOf(0, 8264));
        assertEquals(2, s.bucketOf(0, 8265));
        assertEquals(16, s.bucketOf(0, 9165));
    }

    @Test
    public void unlockNextTrackUnlocksItOnlyWhenEveryOpenTrackHasABestLap() {
        // Unlock flags and best laps are shared statics, so they are copied here and restored in
        // finally for the other tests.
        boolean[] unlocked = GameAssets.defaultUnlocked.clone();
        int[] laps = new int[12];
        for (int i = 0; i < 12; i++) {
            laps[i] = GameAssets.getBestLap(i);
        }
        try {
            for (int i = 0; i < 12; i++) {
                GameAssets.defaultUnlocked[i] = i < 4;
                // Tracks 0 to 3 are open with a lap one below the default. Tracks 4 to 11 are
                // locked and still hold the default time.
                GameAssets.setBestLap(i, GameAssets.getDefaultLapTime(i) - (i < 4 ? 1 : 0));
            }
            // Only the next track opens and its label is returned: track 4 opens, and track 5
            // stays locked.
            assertEquals(StageData.getLabel(4), StageData.unlockNextTrack());
            assertTrue(GameAssets.isTrackUnlocked(4));
            assertFalse(GameAssets.isTrackUnlocked(5));

            GameAssets.defaultUnlocked[4] = false;
            GameAssets.setBestLap(2, GameAssets.getDefaultLapTime(2));
            // Track 2 is back at its default time, so nothing opens and the result is null.
            assertNull(StageData.unlockNextTrack());
            assertFalse(GameAssets.isTrackUnlocked(4));
        } finally {
            System.arraycopy(unlocked, 0, GameAssets.defaultUnlocked, 0, unlocked.length);
            for (int i = 0; i < 12; i++) {
                GameAssets.setBestLap(i, laps[i]);
            }
        }
    }

    @Test
    public void noteJudgedByItsHeightWhenItsKeyIsPressed() throws Exception {
        // With key '1' pressed at each y: 65 to 70 is perfect, 71 to 76 good and 77 to 106 bad. At
        // 107 the note is not judged yet, while 64, above 65, is a miss.
        int[] ys = {65, 70, 71, 76, 77, 106, 107, 64};
        String[] results = {"perfect", "perfect", "good", "good", "bad", "bad", "none", "miss"};
        for (int i = 0; i < ys.length; i++) {
            assertEquals("y " + ys[i], results[i], judge(ys[i], 1, key('1')));
        }
        // The wrong key leaves the note unjudged.
        assertEquals("none", judge(65, 1, key('3')));
        assertEquals("perfect", judge(65, 6, key('6')));
    }

    @Test
    public void laneFollowsCarXAndKeysMapToNoteValues() throws Exception {
        RaceScreen r = new RaceScreen();
        // Edges at 62, 72, 82, 92 and 102 with width 10. Lanes count outward from the centre on
        // both sides: x 82 to 92 is lane 0, 72 to 81 and 93 to 102 lane 1, 62 to 71 and 103 to 112
        // lane 2, and beyond that lane 3.
        Host.set(r, "laneWidth", 10);
        for (int i = 1; i <= 5; i++) {
            Host.set(r, "laneEdge" + i, 52 + 10 * i);
        }
        int[] xs = {88, 82, 92, 81, 72, 93, 102, 71, 62, 103, 112, 61, 113};
        int[] lanes = {0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3};
        for (int i = 0; i < xs.length; i++) {
            Host.set(r, "carX", xs[i]);
            assertEquals("carX " + xs[i], lanes[i], call(r, "getLaneIndex"));
        }
        int[] values = new int[4];
        char[] keys = {'1', '3', '4', '6'};
        for (int i = 0; i < 4; i++) {
            // Keys 1, 3, 4 and 6 map to the note values of the same digits; any other digit gives
            // -1.
            values[i] = call(r, "getInputLane", key(keys[i]));
        }
        assertArrayEquals(new int[]{1, 3, 4, 6}, values);
        assertEquals(-1, call(r, "getInputLane", key('5')));
    }

    @Test
    public void scoreIsTwiceTheTimeLeftAndNeverBelowZero() throws Exception {
        RaceScreen r = new RaceScreen();
        Host.set(r, "stage", new StageData(0));
        // 10 ticks are left, so the score is 2 × 10 = 20, also stored in ScoreSender.score.
        Host.set(r, "progress", StageData.getTiming(0) - 10);
        call(r, "saveScore");
        assertEquals(20, Host.getInt(r, "finalScore"));
        assertEquals(20, ScoreSender.score);

        // A time far over the limit gives 0, not a negative score.
        Host.set(r, "progress", StageData.getTiming(0) * 10);
        call(r, "saveScore");
        assertEquals(0, Host.getInt(r, "finalScore"));
        assertEquals(0, ScoreSender.score);
    }

    @Test
    public void roundWhoseLastNoteIsMissedWaitsForItsFlashAsAHitOneDoes() throws Exception {
        // A note missed above the line (y 64, no key) must end with the same closing ticks as a
        // perfect hit at y 65.
        assertEquals(waitingTicks(65, key('1')), waitingTicks(64, 0));
    }

    /** Judges a one-note round's note at y with the keys, then counts the round's closing ticks in the next four. */
    private static int waitingTicks(int y, int keys) throws Exception {
        RaceScreen r = new RaceScreen();
        Host.set(r, "noteTypes", new int[]{1});
        Host.set(r, "noteY", new int[]{y});
        // The single note is judged here, so the round finishes before the four idle ticks are
        // counted.
        call(r, "updateRoundPlay", keys);
        assertTrue((Boolean) Host.get(r, "finished"));
        for (int i = 0; i < 4; i++) {
            call(r, "updateRoundPlay", 0);
        }
        return Host.getInt(r, "frameCount");
    }

    /** The bit GameScreen.keyPressed sets for a digit key. */
    private static int key(char digit) {
        // '0' is bit 15, so '1' is bit 16 and '6' is bit 21, 0x200000.
        return 1 << (digit - '0' + 15);
    }

    /** Runs updateNoteHits on a one-note lane with the note at y, and names the result. */
    private static String judge(int y, int note, int keys) throws Exception {
        RaceScreen r = new RaceScreen();
        Host.set(r, "noteTypes", new int[]{note});
        Host.set(r, "noteY", new int[]{y});
        call(r, "updateNoteHits", keys);
        // The first raised flash names the result, and any result also finishes the round.
        String[] flags = {"perfectFlash", "goodFlash", "badFlash", "missFlash"};
        for (String f : flags) {
            if ((Boolean) Host.get(r, f)) {
                assertTrue((Boolean) Host.get(r, "finished"));
                return f.substring(0, f.length() - 5);
            }
        }
        // With no flash, the note must still be current.
        assertEquals(0, Host.getInt(r, "currentNote"));
        return "none";
    }

    private static int call(RaceScreen r, String name, int... args) throws Exception {
        // Only methods with no parameters or one int parameter are looked up. A void result is
        // returned as 0.
        Method m = args.length == 0 ? RaceScreen.class.getDeclaredMethod(name)
                : RaceScreen.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        Object out = args.length == 0 ? m.invoke(r) : m.invoke(r, args[0]);
        return out == null ? 0 : (Integer) out;
    }

    @Test
    public void releasingAKeyLeavesTheOtherHeldKeysHeld() {
        GameScreen screen = Host.screen;
        screen.keyPressed('6');
        screen.keyPressed('3');
        screen.keyPressed(-6);
        screen.keyReleased('3');
        screen.keyReleased(-6);
        screen.clearInput();
        // After '3' (bit 18, 0x40000) and the left soft key (0x4000) are released, '6' still reads
        // as held.
        assertEquals(0x200000, screen.getInputBits(true) & 0x200000);
        assertEquals(0, screen.getInputBits(true) & (0x40000 | 0x4000));
        screen.keyReleased('6');
        screen.clearInput();
        assertEquals(0, screen.getInputBits(true) & 0x200000);
    }
}
