/*
 * The tests run in name order on one MIDlet at the main menu with sound off. b ends the MIDlet, so
 * c, d and e use only static helpers. Between them they cover help pages, exiting, section lookup
 * between markers, word wrapping, and glyph measuring and clipping.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu(false);
    }

    @Test
    public void a_helpPagesShowTheirTextAndScroll() throws Exception {
        // Main-menu item 2 opens the help list, style 6. Its item 0 opens the first help page.
        Host.pick(2);
        assertEquals(6, Host.style());
        Host.pick(0);
        ArcadeScreen help = (ArcadeScreen) Host.state();
        assertEquals(GameAssets.messages[GameAssets.slot21], help.title);
        String[] lines = (String[]) Host.get(help, "lines");
        // The page holds the first menu label wrapped at 164 px.
        assertArrayEquals(BaseScreen.wrapText(1, GameAssets.getMenuLabels()[0], 164), lines);
        assertTrue(lines.length > 10);
        // Down (-2) scrolls the page by one line.
        Host.press(-2);
        assertEquals(1, Host.getInt(help, "scrollIndex"));
        Host.press(-7);
        assertEquals(6, Host.style());
        // Help item 3 queues 4 + 3 = 7, which shows the version text on its second line.
        Host.pick(3);
        assertEquals(7, Host.getInt(help, "screenType"));
        assertEquals("VERSION 1.0.0", ((String[]) Host.get(help, "lines"))[1].trim());
        Host.press(-7);
        // Two backs are needed: page to help list, then help list to main menu.
        Host.press(-7);
        assertEquals(1, Host.style());
    }

    @Test
    public void b_exitReleasesThePlayersAndEndsTheMidlet() throws Exception {
        Player[] players = (Player[]) Host.get(MIDletController.getSound(), "players");
        assertFalse(GameAssets.getSoundOn());
        // With sound off, the intro player is prefetched but never started.
        assertEquals(Player.PREFETCHED, players[0].getState());
        // Main-menu item 3 quits. The player slot is emptied and the MIDlet is no longer current.
        Host.pick(3);
        assertNull(players[0]);
        assertFalse(MIDletBridge.getCurrentMIDlet() == Host.midlet);
    }

    @Test(timeout = 20000)
    public void c_helpSectionsAreReadBetweenTheirMarkers() throws Exception {
        assertEquals(3, GameAssets.getAboutLabels().length);
        assertTrue(GameAssets.getAboutLabels()[1].endsWith(" 1.0.0"));
        String[] keys = GameAssets.getHelpLabels();
        assertEquals(1, keys.length);
        assertTrue(keys[0].startsWith("KEYS 1 3 4 AND 6"));
        assertTrue(GameAssets.getTrackLabels()[0].startsWith("A FAST NOTE ROUND"));
        // An unknown marker gives an empty array, not null.
        assertEquals(0, GameAssets.lookupStrings("NO SUCH MARKER", ".").length);
    }

    @Test
    public void d_wrapTextBreaksAtWordsWithinTheWidth() {
        String[] lines = BaseScreen.wrapText(1, "AAAA BBBB CCCC", 60);
        // At 60 px, the text breaks after its second word. Each line keeps a trailing space, so
        // the width check trims it first.
        assertArrayEquals(new String[]{"AAAA BBBB ", "CCCC "}, lines);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(BaseScreen.measureWidth(1, lines[i].trim()) <= 60);
        }
        assertArrayEquals(new String[]{""}, BaseScreen.wrapText(1, "", 50));
        // Empty text gives one empty line, while font index 9 gives null.
        assertNull(BaseScreen.wrapText(9, "A", 50));
    }

    @Test
    public void e_textWithoutGlyphsMeasuresAndDrawsWithinTheCallersClip() {
        assertEquals(BaseScreen.measureWidth(1, "AB"), BaseScreen.measureWidth(1, "A\u00e9B"));
        Graphics g = Image.createImage(176, 220).getGraphics();
        g.setClip(0, 20, 176, 100);
        BaseScreen.drawText(1, "AB", 10, 30, 20, g);
        // drawText leaves the caller's clip as it found it.
        assertEquals(20, g.getClipY());
        assertEquals(100, g.getClipHeight());
    }
}
