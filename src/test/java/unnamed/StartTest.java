/*
 * Runs the game from a cold start to the main menu, checking each screen type in turn and the
 * menu's wrap-around selection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesMainMenuThroughLogoSoundQuestionIntroAndSplash() throws Exception {
        Host.start();
        assertEquals(0, Host.getInt(Host.state(), "screenType"));
        // After 14 frames the overlay is not shown yet. It appears within a few more.
        Host.frames(14);
        assertFalse(Host.screen.overlayActive);
        Host.until(() -> Host.screen.overlayActive, 5);
        assertEquals(0, Host.style());
        Host.press(-6);
        assertEquals(1, Host.getInt(Host.state(), "screenType"));
        // Key 53 answers screen 1 and then screen 2.
        Host.press(53);
        assertEquals(2, Host.getInt(Host.state(), "screenType"));
        Host.press(53);
        assertEquals(3, Host.getInt(Host.state(), "screenType"));
        Host.until(() -> Host.screen.overlayActive, 50);
        assertEquals(1, Host.style());
        assertEquals(4, ((String[]) Host.get(Host.overlay(), "items")).length);
        Host.press(-2);
        assertEquals(1, Host.selected());
        // The menu has four items, so two presses of up from item 1 wrap to item 3.
        Host.press(-1);
        Host.press(-1);
        assertEquals(3, Host.selected());
    }
}
