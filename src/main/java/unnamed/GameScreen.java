/*
 * Holds the per-frame logic of a full-screen canvas: update applies any switch recorded by
 * queueState between the two screens in states, then ticks either the active screen or the
 * overlay, and render draws whichever of them is active. The key callbacks fold keypad input into
 * bit masks. At the end of each update pressed is zeroed and released bits leave held, so screens
 * see one consistent input snapshot per frame through getInputBits. Each switch pushes the
 * outgoing screen and its two arguments onto a two-slot stack, which dispatchQueued pops to go
 * back. A queueState call must come before the first update, because update calls state directly.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
    private int pressed;
    /**
     * Bits of keys still down; a bit leaves only when clearInput applies released, so a press and
     * release between two updates still shows in held for one frame.
     */
    private int held;
    private int released;
    private BaseScreen state;
    /**
     * Two-slot stack of earlier screens, each row {state index, arg a, arg b}; a row whose index
     * is -1 counts as empty.
     */
    private int[][] queue;
    private boolean switchPending;
    public boolean showLoading;
    private boolean notifyOnChange;
    private int queueHead;
    private int currentIndex;
    private int nextIndex;
    private int curArgA;
    private int nextArgA;
    private int curArgB;
    private int nextArgB;
    private boolean stateQueued;
    private BaseScreen[] states;
    private Overlay overlay;
    public boolean overlayActive;
    private Graphics gfx;

    public GameScreen() {
        // If the default language fails to load, the app quits and the constructor returns early,
        // leaving overlay, states and gfx unset.
        super(false);
        setFullScreenMode(true);
        GameAssets.loadRecords();
        try {
            GameAssets.loadDefaultLanguage();
        } catch (IOException ex) {
            ex.printStackTrace();
            MIDletController.getInstance().quit();
            return;
        }
        overlay = new Overlay();
        initStates();
        stateQueued = false;
        currentIndex = -1;
        clearOverlay();
        gfx = getGraphics();
    }

    private void initStates() {
        queue = new int[2][3];
        // -1 means nothing has been pushed yet; enqueue moves the head to 0 before its first
        // write.
        queueHead = -1;
        for (int i = 0; i < 2; i++) {
            queue[i][0] = -1;
        }
        states = new BaseScreen[2];
        states[1] = new RaceScreen();
        states[0] = new ArcadeScreen();
    }

    /**
     * A queued switch uses the whole update and no tick runs that frame: input and overlay are
     * cleared, the old screen may get onLeave with the incoming index, and the new screen gets
     * onEnter with its two arguments.
     */
    public final void update() {
        if (stateQueued) {
            pressed = 0;
            clearInput();
            clearOverlay();
            // The very first switch has no old screen, and re-queuing the current index skips
            // onLeave and garbage collection.
            if (state != null && currentIndex != nextIndex) {
                if (notifyOnChange) {
                    state.onLeave(nextIndex);
                }
                GameAssets.collectGarbage();
            }
            // Unless the switch came from dispatchQueued, the outgoing screen is pushed; on the
            // first switch this pushes index -1, which a later pop reads as an empty slot.
            if (!switchPending) {
                enqueue(currentIndex, curArgA, curArgB);
            }
            curArgA = nextArgA;
            curArgB = nextArgB;
            currentIndex = nextIndex;
            state = states[currentIndex];
            state.onEnter(curArgA, curArgB);
            stateQueued = false;
        } else {
            if (!overlayActive) {
                state.tick();
            } else {
                overlay.update();
            }
        }
        // While a screen's background thread is alive, each update moves dotCount through 0, 1, 2,
        // 3 and sleeps 111 ms; once the thread ends, releaseThread unloads and drops the loading
        // view.
        if (state.thread != null) {
            if (state.thread.isAlive()) {
                state.dotCount = ++state.dotCount % 4;
                try { Thread.sleep(111L); } catch (InterruptedException ex) {}
            } else {
                releaseThread();
            }
        }
        pressed = 0;
        clearInput();
    }

    public final void releaseThread() {
        if (state.thread != null) {
            state.thread = null;
            state.running = false;
            state.unload();
            showLoading = false;
        }
    }

    /**
     * A paint exception is printed and dropped, so the next frame renders again.
     */
    public final void render() {
        GameAssets.setClipRect(gfx, 0, 0, 176, 220);
        try {
            if (state != null && !overlayActive) {
                if (showLoading) {
                    state.drawLoading(gfx);
                } else {
                    state.paint(gfx);
                }
            }
            if (overlayActive) {
                overlay.paint(gfx);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void queueState(int index, int a, int b) {
        queueStateWith(index, a, b, false, false);
    }

    /**
     * Only records the switch, and update performs it. Indices outside 0..1 are ignored, and a
     * second call before the next update replaces the first.
     */
    public final void queueStateWith(int index, int a, int b,
                                     boolean notify, boolean loading) {
        if (index < 0 || index >= 2) {
            return;
        }
        nextIndex = index;
        nextArgA = a;
        nextArgB = b;
        stateQueued = true;
        switchPending = false;
        showLoading = loading;
        notifyOnChange = notify;
    }

    /**
     * Pops the newest screen and queues it with switchPending set, so update does not push the
     * screen being left. Entries whose arg a is 14 are skipped by popping again; an empty slot
     * queues nothing.
     */
    public final void dispatchQueued() {
        int[] q = dequeue();
        if (q[1] == 14) {
            dispatchQueued();
            return;
        }
        if (q[0] != -1) {
            queueState(q[0], q[1], q[2]);
        }
        switchPending = true;
    }

    /**
     * Digit keys 48..57 set bits 15..24, and 50, 52, 53, 54 and 56 also set their game-action bit;
     * 42 sets bit 10 and 35 sets bit 3. Other keys set 1 << game action, and actions 1..8 also set
     * direction bit 26 + act/2, e.g. action 6 gives bit 29.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            int mask = 1 << (keyCode - 48 + 15);
            held = held | mask;
            pressed |= mask;
            if ((keyCode % 2 == 0 && keyCode > 48) || keyCode == 53) {
                int act = 1 << getGameAction(keyCode);
                held |= act;
                pressed |= act;
            }
            return;
        }
        if (keyCode == 42 || keyCode == 35) {
            int mask = 1 << (keyCode - 32);
            pressed |= mask;
            held |= mask;
            return;
        }
        if (keyCode == -23) {
            pressed |= 8192;
            held |= 8192;
            return;
        }
        if (keyCode == -6) {
            pressed |= 16384;
            held |= 16384;
            return;
        }
        if (keyCode == -7) {
            pressed |= 4096;
            held |= 4096;
            return;
        }
        int act = getGameAction(keyCode);
        int mask = 1 << act;
        pressed |= mask;
        held |= mask;
        if (act >= 1 && act <= 8) {
            int dir = 1 << (26 + (act >> 1));
            held |= dir;
            pressed |= dir;
        }
    }

    /**
     * Mirrors keyPressed into released only; here the game-action branch covers 48, 50, 52, 53, 54
     * and 56.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            released |= 1 << (keyCode - 48 + 15);
            if ((keyCode % 2 == 0 && keyCode >= 48) || keyCode == 53) {
                released |= 1 << getGameAction(keyCode);
            }
            return;
        }
        if (keyCode == 42 || keyCode == 35) {
            released |= 1 << (keyCode - 32);
            return;
        }
        if (keyCode == -23) {
            released |= 8192;
            return;
        }
        if (keyCode == -6) {
            released |= 16384;
            return;
        }
        if (keyCode == -7) {
            released |= 4096;
            return;
        }
        int act = getGameAction(keyCode);
        released |= 1 << act;
        if (act >= 1 && act <= 8) {
            released |= 1 << (26 + (act >> 1));
        }
    }

    public final void clearInput() {
        held &= ~released;
        released = 0;
    }

    public final void onPause() {
        state.onPause();
        pressed = 0;
        clearInput();
    }

    public final void onResume() {
        state.onResume();
        pressed = 0;
        clearInput();
    }

    /**
     * Visibility changes drive the controller's resume and pause; hiding also stops the sound.
     */
    public final void showNotify() {
        if (MIDletController.getInstance() != null) {
            MIDletController.getInstance().resume();
        }
    }

    public final void hideNotify() {
        if (MIDletController.getInstance() != null) {
            MIDletController.getInstance().pause();
            MIDletController.getSound().stop();
        }
    }

    /**
     * With only two slots, a third push overwrites the oldest: the head goes -1, 0, 1, 0.
     */
    private void enqueue(int stateIndex, int a, int b) {
        queueHead = nextIndexOf(queueHead);
        queue[queueHead][0] = stateIndex;
        queue[queueHead][1] = a;
        queue[queueHead][2] = b;
    }

    /**
     * Reads the head row, marks it empty and steps back, so rows come out newest first.
     */
    private int[] dequeue() {
        int[] out = new int[3];
        out[0] = queue[queueHead][0];
        out[1] = queue[queueHead][1];
        out[2] = queue[queueHead][2];
        queue[queueHead][0] = -1;
        queueHead = prevIndex(queueHead);
        return out;
    }

    private int prevIndex(int h) {
        return h <= 0 ? 1 : h - 1;
    }

    private int nextIndexOf(int h) {
        return h >= 1 ? 0 : h + 1;
    }

    /**
     * true gives keys still held, false only keys pressed since the last update.
     */
    public final int getInputBits(boolean heldBits) {
        return heldBits ? held : pressed;
    }

    /**
     * Until clearOverlay or the next state switch, the overlay replaces state.tick and state
     * painting. stopOverlay leaves it active.
     */
    public final void startOverlay(int style) {
        // Zeroes pressed so the press that opened the overlay is not read again during the rest of
        // this frame.
        pressed = 0;
        overlay.start(style);
        overlayActive = true;
    }

    public final void stopOverlay() {
        overlay.stop();
        overlay.reset();
    }

    public final void pauseOverlay() {
        overlay.pause();
    }

    public final void clearOverlay() {
        overlayActive = false;
    }
}
