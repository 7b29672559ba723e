/*
 * Runs one full-screen menu at a time. start(style) fills the title and item labels, for most
 * styles from GameAssets.messages and for the track list from StageData, and resets the selection.
 * Each frame, update reads the key bits from GameScreen and either moves the selection or calls
 * select or back, which pass control back through GameScreen.queueState, queueStateWith or
 * startOverlay, or quit the MIDlet. paint draws the list over the whole screen. shown gates both
 * update and paint, while paused gates only update, so a paused menu stays visible but ignores
 * keys until start is called again.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import javax.microedition.lcdui.Graphics;

/**
 * The full-screen menus that GameScreen runs in place of the state while one is active. Up and
 * down move the selection, the left soft key picks an item and the right soft key goes back.
 */
public final class Overlay {
    /**
     * Chooses the branch that select, back and paint take. The constructor sets it to -1, which
     * matches no case, so select and back do nothing until start has run.
     */
    private int style;
    private String title;
    private String[] items;
    private int selected;
    private boolean shown;
    /**
     * Set only by pause and cleared only by start; stop leaves it as it is.
     */
    private boolean paused;

    public Overlay() {
        style = -1;
    }

    /**
     * 0 sound question, 1 main menu, 2 pause, 5 tracks, 6 help, 7 restart question, 8 quit
     * question, 9 after the race.
     */
    public final void start(int style) {
        this.style = style;
        switch (style) {
            case 0:
                // The title and each item are indices into GameAssets.messages; in select, item 0
                // of this menu turns sound on and item 1 turns it off.
                setItems(24, new int[]{25, 26});
                break;
            case 1:
                setItems(69, new int[]{27, 80, 28, 29});
                break;
            case 2:
                setItems(49, new int[]{50, 51, 52});
                break;
            case 5:
                // The twelve labels come from StageData rather than message slots, so item i is
                // track i, and select passes that index straight on.
                title = GameAssets.messages[48];
                items = new String[12];
                for (int i = 0; i < 12; i++) {
                    items[i] = StageData.getLabel(i);
                }
                break;
            case 6:
                // These slots are read from GameAssets fields rather than written as literal
                // numbers like the other menus.
                setItems(28, new int[]{GameAssets.slot21, GameAssets.slot22, GameAssets.slot20, GameAssets.slot19});
                break;
            case 7:
                setItems(53, new int[]{25, 26});
                break;
            case 8:
                setItems(54, new int[]{25, 26});
                break;
            case 9:
                setItems(70, new int[]{55, 68, 48});
                break;
        }
        // Every start, including a return from a submenu, opens the menu at its first item.
        selected = 0;
        shown = true;
        paused = false;
    }

    /**
     * The item count equals slots.length, and update's wraparound divides by it, so an empty slot
     * list would fail there.
     */
    private void setItems(int titleSlot, int[] slots) {
        title = GameAssets.messages[titleSlot];
        items = new String[slots.length];
        for (int i = 0; i < slots.length; i++) {
            items[i] = GameAssets.messages[slots[i]];
        }
    }

    public final void update() {
        if (!shown || paused) {
            return;
        }
        GameScreen screen = MIDletController.getInstance().gameScreen;
        int keys = screen.getInputBits(false);
        // Only one action is taken per frame, in this priority: pick (bit 16384), back (4096),
        // then down (64), then up (2).
        if ((keys & 16384) != 0) {
            select(screen);
        } else if ((keys & 4096) != 0) {
            back(screen);
        } else if ((keys & 64) != 0) {
            // With 4 items, selected 3 gives (3 + 1) % 4 = 0, so moving past the last item wraps
            // to the first.
            selected = (selected + 1) % items.length;
        } else if ((keys & 2) != 0) {
            // Adding items.length before the modulo keeps the result non-negative: with 4 items
            // and selected 0, (0 + 4 - 1) % 4 = 3 wraps to the last item.
            selected = (selected + items.length - 1) % items.length;
        }
    }

    /**
     * Acts on the selected index for the current style. The numeric arguments go to GameScreen
     * unchanged.
     */
    private void select(GameScreen screen) {
        switch (style) {
            case 0:
                GameAssets.setSoundOn(selected == 0);
                screen.queueState(0, 1, -1);
                break;
            case 1:
                if (selected == 0) {
                    screen.startOverlay(5);
                } else if (selected == 1) {
                    screen.queueState(0, 10, 17);
                } else if (selected == 2) {
                    screen.startOverlay(6);
                } else {
                    MIDletController.getInstance().quit();
                }
                break;
            case 2:
                if (selected == 0) {
                    screen.queueState(1, 3, -1);
                } else if (selected == 1) {
                    screen.queueState(1, 5, -1);
                } else {
                    screen.queueState(1, 6, -1);
                }
                break;
            case 5:
                // Picking a locked track does nothing, so the list stays up with the same
                // selection.
                if (GameAssets.isTrackUnlocked(selected)) {
                    screen.queueStateWith(1, 0, selected, true, true);
                }
                break;
            case 6:
                // The four help items queue 4 to 7 in order, so the last item gives 4 + 3 = 7.
                screen.queueState(0, 4 + selected, -1);
                break;
            case 7:
                if (selected == 0) {
                    screen.queueStateWith(1, 4, -1, false, true);
                } else {
                    // Any answer other than yes goes back to the pause menu rather than resuming
                    // the round.
                    screen.startOverlay(2);
                }
                break;
            case 8:
                if (selected == 0) {
                    screen.queueStateWith(0, 9, -1, true, true);
                } else {
                    screen.startOverlay(2);
                }
                break;
            case 9:
                if (selected == 0) {
                    screen.queueStateWith(1, 4, -1, false, true);
                } else if (selected == 1) {
                    // Item 1 is the only post-race choice that passes false as the last flag.
                    screen.queueStateWith(0, 10, 19, true, false);
                } else {
                    screen.queueStateWith(0, 9, -1, true, true);
                }
                break;
        }
    }

    /**
     * Styles 0, 1 and 9 have no case here, so the right soft key does nothing in those menus. In
     * the pause menu it queues the same state as item 0.
     */
    private void back(GameScreen screen) {
        switch (style) {
            case 2:
                screen.queueState(1, 3, -1);
                break;
            case 5:
            case 6:
                screen.startOverlay(1);
                break;
            case 7:
            case 8:
                screen.startOverlay(2);
                break;
        }
    }

    public final void paint(Graphics g) {
        if (!shown) {
            return;
        }
        // Fills the full 176 by 220 area, so nothing of the state beneath shows through.
        g.setColor(0xF0E6C8);
        g.fillRect(0, 0, 176, 220);
        BaseScreen.drawText(0, title, 88, 12, Graphics.TOP | Graphics.HCENTER, g);
        for (int i = 0; i < items.length; i++) {
            // Rows start at y 40 and are 14 px apart, so the twelfth track row (i = 11) is at 40 +
            // 154 = 194. The highlight starts 2 px above the text.
            int y = 40 + i * 14;
            if (i == selected) {
                g.setColor(0xDC0000);
                g.fillRect(8, y - 2, 160, 14);
            }
            // A locked track keeps its label but gets a grey bar drawn through it.
            if (style == 5 && !GameAssets.isTrackUnlocked(i)) {
                g.setColor(0x909090);
                g.fillRect(12, y + 4, 152, 2);
            }
            BaseScreen.drawText(1, items[i], 88, y, Graphics.TOP | Graphics.HCENTER, g);
        }
        GameAssets.drawSmallCaption(g, GameAssets.messages[GameAssets.slot5]);
        // The back caption is drawn for exactly the styles that back handles: 2, 5, 6, 7 and 8.
        if (style == 2 || style == 5 || style == 6 || style == 7 || style == 8) {
            GameAssets.drawCaption(g, GameAssets.messages[GameAssets.slot3]);
        }
    }

    public final void stop() {
        shown = false;
    }

    /**
     * Only the selection is reset; the items, style and shown flag are kept.
     */
    public final void reset() {
        selected = 0;
    }

    public final void pause() {
        paused = true;
    }
}
