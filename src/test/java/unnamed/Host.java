package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, then stops its frame loop so that a test
 * runs the same frames (GameScreen.update and render) itself, without the 111 ms wait.
 */
final class Host {
    static MIDletController midlet;
    static GameScreen screen;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // the host keeps record stores under user.home: each run starts with none
        System.setProperty("user.home", Files.createTempDirectory("host").toString());
        Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad",
                "src/main/resources/game.jad", "com.ixrodex.j2me.MIDletController"});
        // Waits up to 100 × 50 ms, 5 seconds, for the MIDlet and its first state.
        for (int i = 0; i < 100 && (MIDletController.getInstance() == null || get(MIDletController.getInstance().gameScreen, "state") == null); i++) {
            Thread.sleep(50);
        }
        midlet = MIDletController.getInstance();
        screen = midlet.gameScreen;
        set(midlet, "paused", Boolean.TRUE);
        Thread.sleep(300);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.update();
            screen.render();
        }
    }

    /** Runs frames until the condition holds; fails after max frames. */
    static void until(Condition c, int max) throws Exception {
        // The condition is checked before each frame. If it already holds, no frame runs; at most
        // max frames run.
        for (int i = 0; !c.holds(); i++) {
            if (i == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            frames(1);
        }
    }

    static void press(int key) {
        // One frame runs with the key held and one after release, so update sees the key down and
        // then up.
        screen.keyPressed(key);
        frames(1);
        screen.keyReleased(key);
        frames(1);
    }

    /** Answers the sound question and goes on to the main menu. */
    static void toMainMenu(boolean sound) throws Exception {
        until(() -> screen.overlayActive, 40);
        // Down then pick selects the second answer, sound off.
        if (!sound) {
            press(-2);
        }
        press(-6);
        // 53 is the character code of '5'.
        press(53);
        press(53);
        until(() -> screen.overlayActive && style() == 1, 100);
    }

    static BaseScreen state() throws Exception {
        return (BaseScreen) get(screen, "state");
    }

    static Overlay overlay() throws Exception {
        return (Overlay) get(screen, "overlay");
    }

    static int style() throws Exception {
        return ((Integer) get(overlay(), "style")).intValue();
    }

    static int selected() throws Exception {
        return ((Integer) get(overlay(), "selected")).intValue();
    }

    /** Moves the menu selection down to item i and picks it. */
    static void pick(int i) throws Exception {
        // Only moves down and relies on the wrap. i must be below the item count, or this never
        // ends.
        while (selected() != i) {
            press(-2);
        }
        press(-6);
    }

    static Object get(Object o, String name) throws Exception {
        Field f = field(o.getClass(), name);
        return f.get(o);
    }

    static int getInt(Object o, String name) throws Exception {
        return ((Integer) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /**
     * Walks up the superclasses so inherited fields are found. Throws when no class in the chain
     * declares the name.
     */
    private static Field field(Class c, String name) throws Exception {
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
