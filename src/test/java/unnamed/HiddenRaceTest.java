/*
 * The tests run in name order on one MIDlet that startAtMainMenu leaves at the track list. The
 * first two end back at the track list, so the next test can pick track 0 again.
 * hiddenWhileLoading hides the MIDlet during the loading state and checks that showing it again
 * starts a fresh loader thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The host hides the MIDlet and shows it again, as a phone call does: MIDletController.pause and
 * resume call GameScreen.onPause and onResume, while the test keeps running the frames.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HiddenRaceTest {

    @BeforeClass
    public static void startAtMainMenu() throws Exception {
        Host.start();
        Host.toMainMenu(false);
        Host.pick(0);
    }

    @Test
    public void a_shownBeforeTheLoadEndsLoadsAgainAndRacesToThePostRaceMenu() throws Exception {
        hiddenWhileLoading(false);
        // State 4 is the results screen. The '5' key then opens the post-race menu, style 9.
        Host.until(() -> race().state == 4, 5000);
        Host.press('5');
        assertEquals(9, Host.style());
        Host.screen.onPause();
        // Hiding and showing the MIDlet over the post-race menu keeps that menu and its style.
        Host.screen.onResume();
        assertTrue(Host.screen.overlayActive);
        assertEquals(9, Host.style());
        Host.pick(2);
        // Post-race item 2 leads to the track list. The null thread check confirms that no loader
        // is left running.
        Host.until(() -> Host.screen.overlayActive && Host.style() == 5 && Host.state().thread == null, 100);
    }

    @Test
    public void b_shownAfterTheLoadEndedLoadsAgainAndRacesToTheResults() throws Exception {
        hiddenWhileLoading(true);
        Host.until(() -> race().state == 4, 5000);
        Host.press('5');
        Host.pick(2);
        Host.until(() -> Host.screen.overlayActive && Host.style() == 5, 100);
    }

    @Test
    public void c_pauseAndRestartMenusInACurveStayOverTheRound() throws Exception {
        Host.pick(0);
        // Waits for a curve round that is still in play. Its distance is saved so the test can
        // check that the menus below do not move the car.
        Host.until(() -> race().state == 1 && !(Boolean) Host.get(race(), "finished"), 1000);
        int distance = Host.getInt(race(), "distance");
        // The left soft key (-6) opens the pause menu.
        Host.press(-6);
        Host.screen.onPause();
        Host.screen.onResume();
        assertTrue(Host.screen.overlayActive);
        assertEquals(2, Host.style());
        // Pause item 1 opens the restart question, style 7, which must also survive a hide and
        // show.
        Host.pick(1);
        Host.screen.onPause();
        Host.screen.onResume();
        assertTrue(Host.screen.overlayActive);
        assertEquals(7, Host.style());
        // The right soft key leads back from the restart question to the pause menu, whose item 0
        // continues the round.
        Host.press(-7);
        Host.pick(0);
        assertFalse(Host.screen.overlayActive);
        assertEquals(1, race().state);
        // The round resumes exactly where it stopped.
        assertEquals(distance, Host.getInt(race(), "distance"));
        Host.until(() -> race().state == 4, 5000);
    }

    /** Picks track 0, hides the MIDlet while it loads and shows it before or after the load ends. */
    private static void hiddenWhileLoading(boolean afterTheLoad) throws Exception {
        Host.pick(0);
        // State 8 is the loading state, which must be reached within 20 frames of the pick.
        Host.until(() -> Host.state() instanceof RaceScreen && race().state == 8, 20);
        Host.screen.onPause();
        Thread load = race().thread;
        if (afterTheLoad) {
            // Joining makes the load finish before the MIDlet is shown again; otherwise it is
            // still running.
            load.join();
        }
        assertEquals(afterTheLoad, !load.isAlive());
        Host.screen.onResume();
        assertTrue(Host.screen.showLoading);
        // In both cases, showing the MIDlet again shows the loading screen and starts a new, live
        // loader thread.
        assertTrue(race().thread != load && race().thread.isAlive());
    }

    private static RaceScreen race() throws Exception {
        return (RaceScreen) Host.state();
    }
}
