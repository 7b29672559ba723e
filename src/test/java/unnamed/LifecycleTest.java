/*
 * With sound on, checks that the intro player starts. It then checks that hiding the MIDlet in a
 * note round pauses the race (state 5) and the player, and that a key pressed while hidden has no
 * effect. Finally, it checks that showing the MIDlet again brings up the pause menu, which the
 * left soft key closes back to state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.media.Player;

import org.junit.Test;

public class LifecycleTest {

    @Test
    public void soundOnPlaysTheIntroAndAHiddenRaceShowsThePauseMenuAgain() throws Exception {
        Host.start();
        Host.toMainMenu(true);
        assertTrue(GameAssets.getSoundOn());
        Player[] players = (Player[]) Host.get(MIDletController.getSound(), "players");
        assertEquals(Player.STARTED, players[0].getState());

        Host.pick(0);
        Host.press(-6);
        RaceScreen race = (RaceScreen) Host.state();
        Host.until(() -> race.state == 2, 400);
        // the host hides the game: the loop stops and the race pauses
        Host.set(Host.midlet, "paused", Boolean.FALSE);
        Host.screen.hideNotify();
        assertEquals(5, race.state);
        assertEquals(Player.PREFETCHED, players[0].getState());
        Host.screen.keyPressed(-6);
        // No frames run while hidden, so the pressed key cannot open or close any menu.
        Thread.sleep(400);
        assertFalse(Host.screen.overlayActive);
        // shown again: the loop goes on with the pause menu over the round
        Host.screen.keyReleased(-6);
        Host.screen.showNotify();
        assertTrue(Host.screen.overlayActive);
        assertEquals(2, Host.style());
        Host.screen.keyPressed(-6);
        Thread.sleep(600);
        assertFalse(Host.screen.overlayActive);
        assertEquals(2, race.state);
    }
}
