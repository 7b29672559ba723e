/*
 * The tests run in name order on one MIDlet, each starting on the screen the previous one left.
 * They read the race's private fields by reflection and drive it with Host.pick and Host.press.
 * drive plays a whole race as a perfect player, and waitLoaded waits for the worker thread to
 * finish.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One scenario in order: track list, a race on track 0, its records, pause on track 4, post-race menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    @BeforeClass
    public static void startAtMainMenuWithNoRecords() throws Exception {
        Host.start();
        Host.toMainMenu(false);
    }

    @Test
    public void a_trackListShowsTwelveTracksIgnoresLockedOneAndGoesBack() throws Exception {
        // Main-menu item 0 opens the track list, whose items are the twelve track labels.
        Host.pick(0);
        assertEquals(5, Host.style());
        String[] names = new String[12];
        for (int i = 0; i < 12; i++) {
            names[i] = StageData.getLabel(i);
        }
        assertArrayEquals(names, (String[]) Host.get(Host.overlay(), "items"));
        // Track 4 is still locked, so picking it leaves the list up and the state unchanged.
        Host.pick(4);
        assertTrue(Host.state() instanceof ArcadeScreen);
        assertTrue(Host.screen.overlayActive);
        assertEquals(5, Host.style());
        // Back from the track list returns to the main menu.
        Host.press(-7);
        assertEquals(1, Host.style());
    }

    @Test
    public void b_goodPlayerFinishesTrack0UnderTheDefaultTime() throws Exception {
        // Tracks 1 to 3 already have times of their own, so beating track 0 opens track 4.
        for (int i = 1; i < 4; i++) {
            // A lap one below the default counts as a time of the track's own.
            GameAssets.setBestLap(i, GameAssets.getDefaultLapTime(i) - 1);
        }
        Host.pick(0);
        // The first pick opens the track list from the main menu; the second picks track 0.
        Host.pick(0);
        waitLoaded(0);
        assertTrue("goal message", drive());
        int curves = Integer.parseInt(StageData.getDigitsFor(0));
        int rounds = ((StageData) Host.get(race(), "stage")).getTotal();
        // Each curve adds one straight point, and every note round is flawless, so flawless rounds
        // equal total rounds minus curves.
        assertEquals(curves, Host.getInt(race(), "straightPoints"));
        assertEquals(rounds - curves, Host.getInt(race(), "flawlessRounds"));
        // The goal message names the track that this race opened.
        assertEquals(StageData.getLabel(4), Host.get(race(), "message"));
        assertEquals(4, race().state);
        assertTrue(Host.getInt(race(), "finalScore") > 0);
        assertTrue(Host.getInt(race(), "progress") < GameAssets.getDefaultLapTime(0));
    }

    @Test
    public void c_resultKeyKeepsBestLapInRecordStoreAndTrack4Opens() throws Exception {
        int progress = Host.getInt(race(), "progress");
        // The result key stores the lap as the best lap.
        Host.press('5');
        assertEquals(progress, GameAssets.getBestLap(0));
        GameAssets.setBestLap(0, GameAssets.getDefaultLapTime(0));
        GameAssets.defaultUnlocked[4] = false;
        // The in-memory values are overwritten, then reloaded, to show the lap and the unlock come
        // back from the record store.
        GameAssets.loadRecords();
        assertEquals(progress, GameAssets.getBestLap(0));
        assertTrue(GameAssets.isTrackUnlocked(4));
        // Post-race item 2 leads to the track list, where track 4 now loads.
        Host.pick(2);
        Host.until(() -> Host.screen.overlayActive && Host.style() == 5, 20);
        Host.pick(4);
        waitLoaded(4);
    }

    @Test
    public void d_pauseContinuesRestartsOrQuitsToTrackList() throws Exception {
        // Waits until at least one note has been played, so the note index can be checked after
        // the pause.
        Host.until(() -> race().state == 2 && Host.getInt(race(), "currentNote") > 0, 200);
        int note = Host.getInt(race(), "currentNote");
        Host.press(-6);
        assertEquals(2, Host.style());
        assertEquals(5, race().state);
        // Continue resumes at the same note with state 2.
        Host.pick(0);
        assertFalse(Host.screen.overlayActive);
        assertEquals(2, race().state);
        assertEquals(note, Host.getInt(race(), "currentNote"));

        assertTrue(Host.getInt(race(), "progress") > 0);
        Host.press(-6);
        // Pause item 1 asks the restart question. Yes reloads track 4 from state 0 with progress
        // 0.
        Host.pick(1);
        assertEquals(7, Host.style());
        Host.pick(0);
        waitLoaded(4);
        assertEquals(0, race().state);
        assertEquals(0, Host.getInt(race(), "progress"));

        Host.until(() -> race().state == 2, 100);
        Host.press(-6);
        // Pause item 2 asks the quit question. Yes goes through screenType 9 to the track list.
        Host.pick(2);
        assertEquals(8, Host.style());
        Host.pick(0);
        assertEquals(9, Host.getInt(Host.state(), "screenType"));
        Host.until(() -> Host.screen.overlayActive && Host.style() == 5, 100);
    }

    @Test
    public void e_afterResultsAnyKeyOffersRetryOrTrackList() throws Exception {
        Host.pick(0);
        waitLoaded(0);
        Host.until(() -> race().state == 4, 5000);
        Host.press('5');
        assertEquals(9, Host.style());
        String[] m = GameAssets.messages;
        // Post-race items, in order: retry, the item that passes false, and the track list.
        assertArrayEquals(new String[]{m[55], m[68], m[48]}, (String[]) Host.get(Host.overlay(), "items"));
        // Retry reloads track 0 and starts it afresh.
        Host.pick(0);
        waitLoaded(0);
        assertEquals(0, race().state);
        assertEquals(0, Host.getInt(race(), "progress"));

        Host.until(() -> race().state == 4, 5000);
        Host.press('5');
        Host.pick(2);
        assertEquals(9, Host.getInt(Host.state(), "screenType"));
        Host.until(() -> Host.screen.overlayActive && Host.style() == 5, 100);
    }

    private static RaceScreen race() throws Exception {
        return (RaceScreen) Host.state();
    }

    /** Runs frames until the race has loaded on its worker thread, and checks its track. */
    private static void waitLoaded(int track) throws Exception {
        // The race is ready only when the loader thread is gone and raceLoaded is set.
        Host.until(() -> Host.state() instanceof RaceScreen && Host.state().thread == null
                && (Boolean) Host.get(race(), "raceLoaded"), 100);
        assertEquals(track, ((StageData) Host.get(race(), "stage")).levelIndex);
    }

    /**
     * Plays as a good player until the results: each note is hit with its key when it is at y 65,
     * and in a curve the steering key is held while the car is on the wrong side of the middle.
     * Every hit must be perfect and every curve frame in the centre lane. Returns whether the race
     * passed through the goal message (state 7).
     */
    private static boolean drive() throws Exception {
        RaceScreen r = race();
        boolean goal = false;
        int held = 0;
        for (int i = 0; r.state != 4; i++) {
            assertTrue("no results in 3000 frames", i < 3000);
            // Steers only in curve rounds that are still in play.
            boolean steering = r.state == 1 && !(Boolean) Host.get(r, "finished");
            int key = 0;
            if (steering) {
                boolean right = Host.getInt(r, "direction") == 1;
                // side is the distance from the middle of the road. For example, with maxPosition
                // 100 and position 40, side is -10; heading right (direction 1), '6' is held until
                // side reaches 0.
                int side = Host.getInt(r, "position") - Host.getInt(r, "maxPosition") / 2;
                if (right ? side < 0 : side > 0) {
                    key = right ? '6' : '4';
                }
            }
            // Key events are sent only when the wanted key changes, so a held key is not pressed
            // again every frame.
            if (key != held) {
                if (held != 0) {
                    Host.screen.keyReleased(held);
                }
                if (key != 0) {
                    Host.screen.keyPressed(key);
                }
                held = key;
            }
            int n = Host.getInt(r, "currentNote");
            int[] ys = (int[]) Host.get(r, "noteY");
            // Taps exactly at y 65, the top of the perfect band.
            boolean tap = r.state == 2 && n >= 0 && n < ys.length && ys[n] == 65;
            int perfect = Host.getInt(r, "perfectNotes");
            if (tap) {
                int note = ((int[]) Host.get(r, "noteTypes"))[n];
                // '0' + note is the key code of the note's digit.
                Host.screen.keyPressed('0' + note);
                Host.screen.keyReleased('0' + note);
            }
            Host.frames(1);
            if (tap) {
                assertEquals("perfect hit", perfect + 1, Host.getInt(r, "perfectNotes"));
            }
            if (steering) {
                assertTrue("centre lane", (Boolean) Host.get(r, "perfectHit"));
                assertEquals("centre streak", Host.getInt(r, "perfectCount"), Host.getInt(r, "bestStreak"));
            }
            // Records whether any frame showed the goal message.
            goal |= r.state == 7;
        }
        return goal;
    }
}
