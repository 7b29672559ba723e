/*
 * Drives the game through its ranking entry against a local score server started once for the
 * class, pressing keys via Host and reading private state by reflection. Each test opens the entry
 * from the main menu, types into the name and number fields, sends, and checks which screen type
 * appears and what the game stored. The server, ScoreSender.serverUrl, and the stored player name
 * and key are shared by all tests, so the @Before method resets them. The helpers send and menu
 * poll until a screen shows, because replies come back on another thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import scoreserver.ScoreServer;

public class RankingTest {
    private static HttpServer server;

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Port 0 lets the system choose a free port, which the tests later read back from
        // getAddress().
        server = ScoreServer.start(0);
        Host.start();
        Host.toMainMenu(false);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Each test starts at the main menu (back to it if an earlier test stopped elsewhere), pointed
     * at the stand-in, with no stored player.
     */
    @Before
    public void forgetPlayer() throws Exception {
        // A test that failed or stopped elsewhere leaves a screen other than 3 showing, so this
        // queues screen 3 and waits for the menu.
        if (!Host.screen.overlayActive || Host.style() != 1) {
            Host.screen.queueStateWith(0, 3, -1, true, true);
            menu();
        }
        // Tests may point the URL at a dead port or a relay, so it is reset before every test.
        ScoreSender.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/score";
        // The team field holds the key the server returned, as the first test shows, so clearing
        // both makes the next send a new player.
        GameAssets.setPlayerName("");
        GameAssets.setPlayerTeam("");
    }

    @Test
    public void rankingSendsToTableThenRaceSubmitReusesStoredNameAndKey() throws Exception {
        openEntry();
        assertEquals(0, Host.getInt(Host.state(), "selectedField"));
        bar(2, 11);
        bar(3, 18);
        keys(50, 50, 51, 51); // B, then another key moves on: E
        // Waiting longer than the multi-tap timeout lets the next press of 51 start a new letter
        // instead of cycling the E.
        Thread.sleep(1100);
        Host.frames(1); // a pause moves on: D
        keys(51);
        // Down moves to the number field, where 52 and 50 type "42". Up then returns to the name
        // field.
        Host.press(-2);
        keys(52, 50);
        Host.press(-1);
        assertEquals(0, Host.getInt(Host.state(), "selectedField"));
        assertEquals("BED", ArcadeScreen.getFirstText());
        assertEquals("42", ArcadeScreen.getSecondText());
        ScoreSender.setScore(1234);
        ScoreSender.setLevel(3);
        send(17, 10);
        // Row 0 of the table holds names and row 1 the scores, padded to seven digits, so 1234
        // reads "0001234".
        String[][] table = (String[][]) field(ArcadeScreen.class, "highScoreTable").get(null);
        int row = Arrays.asList(table[0]).indexOf("BED");
        assertTrue(row >= 0);
        assertEquals("0001234", table[1][row]);
        assertEquals(3, ((byte[]) field(ArcadeScreen.class, "rankIcons").get(null))[row]);

        String key = GameAssets.getPlayerTeam();
        assertTrue(key.length() > 0);
        // Blanking the fields and reloading shows that the name and key were saved in records, not
        // only kept in memory.
        field(GameAssets.class, "playerName").set(null, "");
        field(GameAssets.class, "playerTeam").set(null, "");
        GameAssets.loadRecords();
        assertEquals("BED", GameAssets.getPlayerName());
        assertEquals(key, GameAssets.getPlayerTeam());

        Host.screen.keyPressed(-7);
        Host.frames(1);
        assertTrue(Host.screen.showLoading); // the loading bar
        Host.screen.keyReleased(-7);
        menu();

        ScoreSender.setScore(5678);
        ScoreSender.setLevel(7);
        Host.screen.startOverlay(9);
        Host.pick(1);
        // Screen 12 now opens with the stored name filled in and the number field (1) selected.
        assertEquals(10, type());
        Host.press(-6);
        assertEquals(12, type());
        assertEquals("BED", ArcadeScreen.getFirstText());
        assertEquals(1, Host.getInt(Host.state(), "selectedField"));
        keys(55);
        send(19, 10);
        // The server keeps the key for an unchanged name and key, so the reply must not replace
        // it.
        assertEquals(key, GameAssets.getPlayerTeam());
        Vector items = ScoreSender.getInstance().items;
        int i = items.indexOf("BED");
        assertTrue(i > 0);
        // The stored reply lists the level byte just before the name and the score string just
        // after it.
        assertEquals(Byte.valueOf((byte) 7), items.elementAt(i - 1));
        assertEquals("5678", items.elementAt(i + 1));
        Host.press(-6);
        menu();
    }

    @Test
    public void registerBarRegistersAndSuccessGoesOnToTheRanking() throws Exception {
        openEntry();
        Host.press(-1); // up from the name field wraps to the register bar
        Host.press(-6);
        // On screen 13, 53 pressed three times gives L, and 57 after moving down gives a number.
        assertEquals(13, type());
        keys(53, 53, 53);
        Host.press(-2);
        keys(57);
        send(15, 10);
        assertEquals("L", GameAssets.getPlayerName());
        Host.press(-6);
        assertEquals(17, type());
        Host.press(-7);
        menu();
    }

    @Test
    public void emptyFieldAndDeadServerShowErrorsAndBackReturnsToEntry() throws Exception {
        // Opening and closing a socket leaves a port that nothing listens on, so the send fails to
        // connect.
        ServerSocket closed = new ServerSocket(0);
        ScoreSender.serverUrl = "http://localhost:" + closed.getLocalPort() + "/score";
        closed.close();
        openEntry();
        // Sending with both fields empty, and again with only a name, gives message 82 both times.
        Host.press(-6);
        error(82);
        keys(50); // a name and no number
        Host.press(-6);
        error(82);
        Thread.sleep(1100); // the reopened entry has no multi-tap pending: the letter goes first
        Host.frames(1);
        keys(50);
        assertEquals('A', ((StringBuffer) Host.get(Host.state(), "firstText")).charAt(0));
        Host.press(-2);
        keys(49);
        // The failing connection can take a while, hence the 40 seconds.
        send(16, 40);
        error(74);
        Host.press(-7);
        menu();
    }

    @Test
    public void numberFieldLeftErasesTheLastDigitAlsoWhenFull() throws Exception {
        openEntry();
        keys(50); // A
        Host.press(-2);
        keys(52, 50);
        // Left erases the last digit: "42" becomes "4". After five more digits the field holds
        // "423456", and left still erases one.
        Host.press(-3);
        assertEquals("4", ArcadeScreen.getSecondText());
        keys(50, 51, 52, 53, 54);
        Host.press(-1);
        Host.press(-2);
        Host.press(-3);
        assertEquals("42345", ArcadeScreen.getSecondText());
        keys(57);
        assertEquals("423459", ArcadeScreen.getSecondText());
    }

    @Test
    public void sendWhoseFirstTryIsDroppedStillReachesTheRanking() throws Exception {
        ServerSocket front = new ServerSocket(0);
        Thread relay = new Thread(() -> {
            try {
                // The first two connections are closed unread so the first try fails, and later
                // ones are piped to the real server.
                for (int i = 0; ; i++) {
                    Socket in = front.accept();
                    if (i < 2) { // one try of ScoreSender: the host's client posts twice
                        in.close();
                        continue;
                    }
                    Socket out = new Socket("localhost", server.getAddress().getPort());
                    pipe(in, out);
                    pipe(out, in);
                }
            } catch (IOException e) {
                // closed at the end of the test
            }
        });
        relay.start();
        ScoreSender.serverUrl = "http://localhost:" + front.getLocalPort() + "/score";
        try {
            openEntry();
            keys(50);
            Host.press(-2);
            keys(52);
            send(17, 20);
        } finally {
            // Closing the listening socket makes accept throw, which ends the relay thread.
            front.close();
        }
    }

    @Test
    public void rankingDrawsAPlaceOfAMillionInFull() throws Exception {
        Vector items = new Vector();
        // The place number is one million, and paint must draw it without throwing.
        items.addElement(new Integer(1000000));
        items.addElement(new Byte((byte) 0));
        items.addElement("A");
        items.addElement("5");
        ScoreSender.getInstance().items = items;
        Host.screen.queueState(0, 17, -1);
        Host.frames(1);
        assertEquals(17, type());
        Host.state().paint(Image.createImage(176, 220).getGraphics());
    }

    /** Copies from one socket to the other until the end of its input. */
    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                InputStream in = from.getInputStream();
                OutputStream out = to.getOutputStream();
                for (int b; (b = in.read()) != -1; ) {
                    out.write(b);
                }
                // Shutting down only the output signals end of input to the other side and keeps
                // the reverse pipe open.
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side closed
            }
        }).start();
    }

    private static void openEntry() throws Exception {
        // From the main menu, item 1 leads to screen 10, and the left soft key then opens the
        // entry (12).
        Host.pick(1);
        assertEquals(10, type());
        Host.press(-6);
        assertEquals(12, type());
    }

    /** Moves down to a bar of the entry, opens it and comes back. */
    private static void bar(int downs, int screen) throws Exception {
        for (int i = 0; i < downs; i++) {
            Host.press(-2);
        }
        Host.press(-6);
        assertEquals(screen, type());
        Host.press(-6);
        assertEquals(12, type());
    }

    private static void keys(int... codes) {
        for (int c : codes) {
            Host.press(c);
        }
    }

    /** Sends from the entry: the sending screen, then the reply's screen within the seconds. */
    private static void send(int screen, int seconds) throws Exception {
        // Holding this monitor keeps the sender from posting, so screen 14 can be checked before
        // any reply arrives.
        synchronized (ScoreSender.getInstance()) { // holds the post until 14 is shown
            Host.press(-6);
            assertEquals(14, type());
        }
        // Each poll sleeps 20 ms, so 50 polls make about one second.
        Host.until(() -> {
            Thread.sleep(20);
            return type() == screen;
        }, seconds * 50);
    }

    /** The error screen shows the message; back returns to the entry. */
    private static void error(int message) throws Exception {
        assertEquals(16, type());
        // The message may be split across lines and padded, so the pieces are joined and trimmed
        // before comparing.
        String shown = String.join("", (String[]) Host.get(Host.state(), "lines")).trim();
        assertEquals(GameAssets.messages[message], shown);
        Host.press(-7);
        assertEquals(12, type());
    }

    private static void menu() throws Exception {
        Host.until(() -> Host.screen.overlayActive && Host.style() == 1 && type() == 3, 100);
    }

    private static int type() throws Exception {
        return Host.getInt(Host.state(), "screenType");
    }

    /**
     * The fields read this way are private statics, so access is forced and get(null) or set(null,
     * ...) is used.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
