/*
 * Acts as the game's central static store of assets and saved state. It rebuilds PNG images from
 * length-prefixed chunks in the resource a.dat and caches them, reads UI strings from language
 * text files, keeps best lap times, track unlock flags and player details in a record store, and
 * draws clipped, transformed image regions. Chunk reads can share one forward-only stream opened
 * by openResource, whose name and position live in static fields until closeResource.
 * loadDefaultLanguage must run before the label lookups, because they reuse the language name it
 * records. Player name and team changes save at once, while lap times and unlocks persist only
 * when saveRecords is called.
 */
package unnamed;

import com.ixrodex.j2me.MIDletController;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all callers share one set of caches, strings and records.
 */
public final class GameAssets {

        // PNG signature and IHDR chunk start, prepended to every stored image
        private static byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
        // IEND chunk, appended to every stored image
        private static byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        /**
         * Byte offsets into a.dat, one per image; readChunk jumps to each and reads a
         * length-prefixed block. The cache below is sized to this table, so an index passed to
         * getImage must be below its length.
         */
        private static final int[] imageOffsets = new int[]{
                0,      128,    405,    648,    1241,   1408,
                1610,   2006,   2565,   4493,   4876,   5252,
                5818,   5942,   6237,   6336,   6568,   6798,
                7388,   8056,   8678,   9135,   9919,   10393,
                10719,  11077,  11393,  11745,  12089,  12436,
                12772,  13131,  13550,  13971,  14296,  14657,
                15556,  15783,  16022,  17471,  20441,  21676,
                21797,  21962,  22549,  22950,  23276,  23457,
                24666,  25778,  27184,  28932,  30378,  32106,};
        /**
         * Filled lazily by getImage; a null entry means the image has not been decoded yet or was
         * dropped by clearImageCache.
         */
        private static final Image[] imageCache = new Image[imageOffsets.length];
        /**
         * The slotN fields form a run of consecutive ints starting at 0, each one greater than the
         * one before, so slot73 holds 73. They are computed once at class initialization and are
         * not final, so reassigning one later does not shift the others.
         */
        public static int slot0 = 0;
        public static int slot1 = slot0 + 1;
        public static int slot2 = slot1 + 1;
        public static int slot3 = slot2 + 1;
        public static int slot4 = slot3 + 1;
        public static int slot5 = slot4 + 1;
        public static int slot6 = slot5 + 1;
        public static int slot7 = slot6 + 1;
        public static int slot8 = slot7 + 1;
        public static int slot9 = slot8 + 1;
        public static int slot10 = slot9 + 1;
        public static int slot11 = slot10 + 1;
        public static int slot12 = slot11 + 1;
        public static int slot13 = slot12 + 1;
        public static int slot14 = slot13 + 1;
        public static int slot15 = slot14 + 1;
        public static int slot16 = slot15 + 1;
        public static int slot17 = slot16 + 1;
        public static int slot18 = slot17 + 1;
        public static int slot19 = slot18 + 1;
        public static int slot20 = slot19 + 1;
        public static int slot21 = slot20 + 1;
        public static int slot22 = slot21 + 1;
        public static int slot23 = slot22 + 1;
        public static int slot24 = slot23 + 1;
        public static int slot25 = slot24 + 1;
        public static int slot26 = slot25 + 1;
        public static int slot27 = slot26 + 1;
        public static int slot28 = slot27 + 1;
        public static int slot29 = slot28 + 1;
        public static int slot30 = slot29 + 1;
        public static int slot31 = slot30 + 1;
        public static int slot32 = slot31 + 1;
        public static int slot33 = slot32 + 1;
        public static int slot34 = slot33 + 1;
        public static int slot35 = slot34 + 1;
        public static int slot36 = slot35 + 1;
        public static int slot37 = slot36 + 1;
        public static int slot38 = slot37 + 1;
        public static int slot39 = slot38 + 1;
        public static int slot40 = slot39 + 1;
        public static int slot41 = slot40 + 1;
        public static int slot42 = slot41 + 1;
        public static int slot43 = slot42 + 1;
        public static int slot44 = slot43 + 1;
        public static int slot45 = slot44 + 1;
        public static int slot46 = slot45 + 1;
        public static int slot47 = slot46 + 1;
        public static int slot48 = slot47 + 1;
        public static int slot49 = slot48 + 1;
        public static int slot50 = slot49 + 1;
        public static int slot51 = slot50 + 1;
        public static int slot52 = slot51 + 1;
        public static int slot53 = slot52 + 1;
        public static int slot54 = slot53 + 1;
        public static int slot55 = slot54 + 1;
        public static int slot56 = slot55 + 1;
        public static int slot57 = slot56 + 1;
        public static int slot58 = slot57 + 1;
        public static int slot59 = slot58 + 1;
        public static int slot60 = slot59 + 1;
        public static int slot61 = slot60 + 1;
        public static int slot62 = slot61 + 1;
        public static int slot63 = slot62 + 1;
        public static int slot64 = slot63 + 1;
        public static int slot65 = slot64 + 1;
        public static int slot66 = slot65 + 1;
        public static int slot67 = slot66 + 1;
        public static int slot68 = slot67 + 1;
        public static int slot69 = slot68 + 1;
        public static int slot70 = slot69 + 1;
        public static int slot71 = slot70 + 1;
        public static int slot72 = slot71 + 1;
        public static int slot73 = slot72 + 1;

        /**
         * Lines of the main language file, filled by loadLanguage; null until a language has
         * loaded.
         */
        public static String[] messages;
        /**
         * Base name of the loaded language, set only after loadLanguage reads its file without
         * error; lookupStrings appends the help suffix to it.
         */
        private static String languageName;
        /**
         * Chosen by the kind argument of openLanguageReader: 0 for the message file, 1 for the
         * help file holding the marked sections.
         */
        private static String[] languageSuffixes = new String[]{".txt", "_help.txt"};

        private static String playerName = "";
        private static String playerTeam = "";

        /**
         * Per-track lap times in the 1/99 second units of formatTime, used as the starting best
         * laps; for example 8415 formats as 01:25:00.
         */
        private static final int[] defaultLapTimes = new int[]{
            8415,   9110,   10120,  10977,  8934,   8593,
            8712,   8684,   10691,  10151,  7640,   8936};
        /**
         * A separate array filled element by element from the defaults, so setBestLap and
         * loadRecords change only this copy and getDefaultLapTime keeps returning the originals.
         */
        private static int[] bestLapTimes = new int[]{
            defaultLapTimes[0],  defaultLapTimes[1], defaultLapTimes[2], defaultLapTimes[3],
            defaultLapTimes[4],  defaultLapTimes[5], defaultLapTimes[6], defaultLapTimes[7],
            defaultLapTimes[8],  defaultLapTimes[9], defaultLapTimes[10], defaultLapTimes[11]};

        /**
         * Only the first 12 entries are read and written by loadRecords and saveRecords.
         */
        public static final boolean[] defaultUnlocked = new boolean[]{
            true,true,true,true,false,false,false,false,false,false,false,false,false};

        /**
         * Refers to the same array object as defaultUnlocked, so writes through unlockTrack or
         * loadRecords also show through defaultUnlocked.
         */
        private static boolean[] trackUnlocked = defaultUnlocked;

        /**
         * Kept only in memory: saveRecords does not write it, so it starts false on each launch.
         */
        private static boolean soundOn;

        /**
         * State of the stream shared across readChunk calls between openResource and
         * closeResource; streamPosition is the byte offset that stream has reached.
         */
        private static InputStream resourceStream = null;
        private static String resourceName = "";
        private static long streamPosition = 0;
        private static boolean resourceOpen = false;

        /**
         * Works on a fresh reader from its current point: it discards lines up to and including
         * the start marker, then returns the lines before the end marker. If the start marker is
         * absent, the skip loop reaches end of stream and readUntilMarker returns an empty array.
         */
        private static String[] readSection(String startMarker, String endMarker, Reader reader) throws IOException {
                // skip lines up to the start marker
                for (String line = readLine(reader); line != null && !line.equals(startMarker); line = readLine(reader)) {
                        ;
                }

                return readUntilMarker(endMarker, reader);
        }

        /**
         * Begins a run of reads from name. readChunk reuses this stream for calls with the same
         * file name and an offset at or past streamPosition, so reads cost least when made in
         * increasing offset order.
         */
        public static final void openResource(String name) {
                resourceName = name;
                resourceStream = openResourceStream(name);
                streamPosition = 0L;
                resourceOpen = true;
        }

        /**
         * The fields are reset before close is attempted, so a failing close still leaves
         * resourceOpen false and later readChunk calls open fresh streams; the exception is
         * printed, not thrown.
         */
        public static final void closeResource() {
                try {
                        resourceName = "";
                        streamPosition = 0L;
                        resourceOpen = false;
                        resourceStream.close();
                        resourceStream = null;
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        // time is counted in 1/99 second units; formats as MM:SS:FF
        public static final String formatTime(int time) {
                // One minute is 60 × 99 = 5940 units. Example: 8415 gives minutes 1, remainder
                // 2475, seconds 2475 / 99 = 25 and fraction 0, so the text is 01:25:00. Each part
                // is padded only when below 10, so 100 or more minutes print all their digits.
                int minutes = time / 5940;
                int seconds = time % 5940 / 99;
                int fraction = time % 5940 % 99;
                String text = "";
                text = text + (minutes <= 9 ? "0" + minutes + ":" : minutes + ":");
                text = text + (seconds <= 9 ? "0" + seconds + ":" : seconds + ":");
                text = text + (fraction <= 9 ? "0" + fraction : fraction + "");
                return text;
        }

        /**
         * The leading slash makes name absolute from the JAR root; getResourceAsStream returns
         * null when no such resource exists, which callers must handle.
         */
        public static final InputStream openResourceStream(String name) {
                return MIDletController.getInstance().getClass().getResourceAsStream("/" + name);
        }

        /**
         * The result length is 16 + chunk length + 12, so a 100-byte chunk gives 128 bytes. It
         * reads a.dat through readChunk, so it uses the shared stream when openResource was called
         * on a.dat.
         */
        public static final byte[] readImagePayload(int index) {
                byte[] chunk = readChunk("a.dat", imageOffsets[index]);
                int chunkLength = chunk.length;
                byte[] png = new byte[pngHeader.length + chunkLength + pngTrailer.length];
                System.arraycopy(pngHeader, 0, png, 0, pngHeader.length);
                System.arraycopy(chunk, 0, png, pngHeader.length, chunkLength);
                System.arraycopy(pngTrailer, 0, png, pngHeader.length + chunkLength, pngTrailer.length);
                return png;
        }

        // reads a block stored as a 4-byte big-endian length followed by the data
        public static final byte[] readChunk(String fileName, long offset) {

                // Offset the chosen stream has already reached; the skip loop moves only the
                // remaining distance.
                long startPosition = 0L;

                try {
                        // ownStream marks a stream opened by this call, which it must close; the
                        // shared stream stays open for the next read.
                        boolean ownStream = true;
                        InputStream stream;
                        if (resourceOpen && fileName.equals(resourceName) && offset >= streamPosition) {
                                ownStream = false;
                                stream = resourceStream;
                                startPosition = streamPosition;
                        } else {
                                stream = openResourceStream(fileName);
                                startPosition = 0L;
                        }

                        // A shared stream cannot move backwards, so it is reused only when the
                        // offset is at or past its position; it is then skipped forward by the
                        // difference. A fresh stream starts at 0 and skips the whole offset. skip may
                        // stop short (at the end of a buffer), so it is repeated until done.
                        for (long left = offset - startPosition; left > 0; left -= stream.skip(left)) {
                        }
                        int byte0 = stream.read();
                        int byte1 = stream.read();
                        int byte2 = stream.read();
                        int byte3 = stream.read();
                        // Example: bytes 0, 0, 1, 4 give 1 × 256 + 4 = 260. Masking with 255 keeps
                        // each byte in 0 to 255.
                        int length = (((byte0 & 255) << 24 | (byte1 & 255) << 16) | (byte2 & 255) << 8) | byte3 & 255;
                        byte[] data = new byte[length];
                        stream.read(data, 0, data.length);
                        if (ownStream) {
                                stream.close();
                        } else {
                                // Records where the shared stream now stands: the offset plus the
                                // 4 length bytes plus the data. Example: offset 100 and length 50
                                // leave it at 154, so a following read at 154 skips nothing.
                                streamPosition = offset + 4L + length;
                        }

                        System.gc();
                        return data;

                } catch (Exception e) {
                        e.printStackTrace();
                        System.gc();
                }
                // Reached only after an exception, such as a missing resource making the stream
                // null; the error is printed and callers get null.
                return null;
        }

        /**
         * Decodes only on the first request; later calls return the same Image until
         * clearImageCache empties the slot.
         */
        public static final Image getImage(int index) {
                if (imageCache[index] == null) {
                        imageCache[index] = decodeImage(index);
                }

                return imageCache[index];
        }

        /**
         * Builds a new Image on each call and leaves the cache untouched.
         */
        public static final Image decodeImage(int index) {
                byte[] data = readImagePayload(index);
                return Image.createImage(data, 0, data.length);
        }

        /**
         * Dropping the references lets the images be collected; the next getImage for any index
         * decodes again.
         */
        public static final void clearImageCache() {
                for (int i = 0; i < imageCache.length; ++i) {
                        imageCache[i] = null;
                }

                collectGarbage();
        }

        public static final void collectGarbage() {
                for (int i = 0; i < 5; ++i) {
                        System.gc();
                }

        }

        /**
         * Draws a width by height region of image starting at srcX, srcY, turned by a Sprite
         * transform constant, at x, y resolved by anchor, through the Nokia DirectGraphics API.
         * The anchor shift uses width and height as passed, before quarter turns swap them.
         */
        public static final void drawTransformedImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
                // Right and bottom subtract size - 1, so the anchor names the last pixel column or
                // row.
                if ((anchor & Graphics.RIGHT) != 0) {
                        // Example: RIGHT with x 100 and width 10 sets x to 91, covering columns 91
                        // to 100; HCENTER with the same values gives 95.
                        x -= width - 1;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                        x -= width / 2;
                }

                if ((anchor & Graphics.BOTTOM) != 0) {
                        y -= height - 1;
                } else if ((anchor & Graphics.VCENTER) != 0) {
                        y -= height / 2;
                }

                // Regions wholly outside the current clip draw nothing; touching edges count as
                // overlap.
                if (rectsOverlap(x, y, width, height, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight())) {
                        int translateX = g.getTranslateX();
                        int translateY = g.getTranslateY();
                        // Translation is cleared so the clip and draw below work in absolute
                        // coordinates; x and y are shifted by the same amount to keep their screen
                        // position, and the translation is restored at the end.
                        g.translate(-translateX, -translateY);
                        x += translateX;
                        y += translateY;
                        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                        // Transform 0 keeps the original region and passes 0 to drawImage as the
                        // manipulation.
                        if (transform != 0) {
                                int newSrcX = srcX;
                                int newSrcY = srcY;
                                int newWidth = width;
                                int newHeight = height;
                                // map the Sprite transform to the region and Nokia manipulation flags
                                switch (transform) {
                                        // Sprite rotations turn clockwise and DirectGraphics
                                        // rotations counter-clockwise, so TRANS_ROT90 maps to
                                        // ROTATE_270 and TRANS_ROT270 to ROTATE_90. Because the
                                        // whole image is flipped or turned, the region's corner is
                                        // recomputed in it: with a vertical flip of a
                                        // 64-pixel-high image, a 16-pixel-high region at srcY 0
                                        // moves to 64 - 16 - 0 = 48.
                                        case Sprite.TRANS_MIRROR_ROT180:
                                                newSrcY = image.getHeight() - height - srcY;
                                                transform = DirectGraphics.FLIP_VERTICAL;
                                                break;
                                        case Sprite.TRANS_MIRROR:
                                                newSrcX = image.getWidth() - width - srcX;
                                                transform = DirectGraphics.FLIP_HORIZONTAL;
                                                break;
                                        case Sprite.TRANS_ROT180:
                                                newSrcX = image.getWidth() - width - srcX;
                                                newSrcY = image.getHeight() - height - srcY;
                                                transform = DirectGraphics.ROTATE_180;
                                                break;
                                        // For quarter turns the drawn region's width and height
                                        // swap, so the clip below uses the turned size.
                                        case Sprite.TRANS_MIRROR_ROT270:
                                                newSrcX = srcY;
                                                newSrcY = srcX;
                                                newWidth = height;
                                                newHeight = width;
                                                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                                                break;
                                        case Sprite.TRANS_ROT90:
                                                newSrcX = image.getHeight() - height - srcY;
                                                newSrcY = srcX;
                                                newWidth = height;
                                                newHeight = width;
                                                transform = DirectGraphics.ROTATE_270;
                                                break;
                                        case Sprite.TRANS_ROT270:
                                                newSrcX = srcY;
                                                newSrcY = image.getWidth() - width - srcX;
                                                newWidth = height;
                                                newHeight = width;
                                                transform = DirectGraphics.ROTATE_90;
                                                break;
                                        case Sprite.TRANS_MIRROR_ROT90:
                                                newSrcX = image.getHeight() - height - srcY;
                                                newSrcY = image.getWidth() - width - srcX;
                                                newWidth = height;
                                                newHeight = width;
                                                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
                                }

                                // A transform not listed above arrives here with the region
                                // unchanged and its value passed to drawImage as is.
                                srcX = newSrcX;
                                srcY = newSrcY;
                                width = newWidth;
                                height = newHeight;
                        }

                        // Read after the translation was cleared, so these are absolute values
                        // that can be restored after drawing.
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        g.clipRect(x, y, width, height);
                        // After the transform, the image is placed so the chosen source region
                        // lands at (x, y). The clip set just above limits drawing to width by
                        // height.
                        directGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, transform);
                        // Restores the saved clip before putting the translation back, both in
                        // absolute coordinates.
                        setClipRect(g, clipX, clipY, clipWidth, clipHeight);
                        g.translate(translateX, translateY);
                }
        }

        public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
                // Resetting to the full 176 by 220 area first means the result is exactly the
                // given rectangle cut to that area, whatever clip was set before.
                g.setClip(0, 0, 176, 220);
                g.clipRect(x, y, width, height);
        }

        public static final void drawCaption(Graphics g, String text) {
                drawTextLine(g, 170, text);
        }

        public static final void drawSmallCaption(Graphics g, String text) {
                drawTextLine(g, 6, text);
        }

        private static void drawTextLine(Graphics g, int x, String text) {
                // x 6 draws left-aligned (TOP|LEFT). Any other x, such as 170 from drawCaption,
                // draws right-aligned (TOP|RIGHT). Both use y 198.
                if (x == 6) {
                        BaseScreen.drawText(1, text, x, 198, Graphics.TOP | Graphics.LEFT, g);
                } else {
                        BaseScreen.drawText(1, text, x, 198, Graphics.TOP | Graphics.RIGHT, g);
                }

        }

        /**
         * Inclusive test on one axis. Example: start 0 length 10 against start 10 length 5 gives 0
         * <= 15 and 10 >= 10, so true.
         */
        private static boolean overlaps(int start, int length, int otherStart, int otherLength) {
               return start <= otherStart + otherLength && start + length >= otherStart;
        }

        public static final boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
                // Rectangles overlap only when both their x ranges and their y ranges overlap.
                return overlaps(x, width, otherX, otherWidth) && overlaps(y, height, otherY, otherHeight);
        }

        /**
         * languageName changes only after the file has been read, so a missing file throws
         * IOException and lookups keep using the previous language.
         */
        private static void loadLanguage(String name) throws IOException {
                Reader reader = openLanguageReader(name, 0);
                loadMessages(reader);
                reader.close();
                languageName = name;
        }

        public static final void loadDefaultLanguage() throws IOException {
                loadLanguage("lang");
        }

        private static void loadMessages(Reader reader) throws IOException {
                // Takes every line up to a line holding only a period; readLine passes over blank
                // lines.
                messages = readUntilMarker(".", reader);
        }

        /**
         * Each label lookup rereads the help file for the lines between two marker lines; the end
         * marker of one section is the start marker of the next, forming the chain , then ,, then
         * ,,, then ,,,, then a period.
         */
        public static final String[] getMenuLabels() {
                return lookupStrings(",,,", ",,,,");
        }

        public static final String[] getHelpLabels() {
                return lookupStrings(",,", ",,,");
        }

        public static final String[] getTrackLabels() {
                return lookupStrings(",,,,", ".");
        }

        public static final String[] getAboutLabels() {
                String[] labels = lookupStrings(",", ",,");
                // Needs at least two lines in the section; the second gets the MIDlet-Version
                // attribute appended after a space.
                labels[1] = labels[1] + " " + MIDletController.getInstance().getAppProperty("MIDlet-Version");
                return labels;
        }

        private static Reader openLanguageReader(String name, int kind) throws IOException {
                String fileName = name + languageSuffixes[kind];

                InputStream stream;
                // A missing resource becomes an IOException rather than a null stream.
                if ((stream = openResourceStream(fileName)) == null) {
                        throw new IOException("Language file not found.");
                } else {
                        // InputStreamReader without a charset decodes with the platform default
                        // encoding.
                        return new InputStreamReader(stream);
                }
        }

        // returns the next non-empty line, or null at end of stream
        private static String readLine(Reader reader) throws IOException {
                // Reads one char at a time. A CR or LF ends the current line, and empty lines,
                // such as the gap inside CRLF, are passed over rather than returned. A last line
                // without a newline is still returned, and the next call gives null.
                char[] chars = new char[1];
                StringBuffer buffer = new StringBuffer();
                boolean endOfStream = false;

                while (true) {
                        if (reader.read(chars, 0, 1) == -1) {
                                endOfStream = true;
                        } else if (chars[0] != '\n' && chars[0] != '\r') {
                                buffer.append(chars[0]);
                                continue;
                        }

                        if (!buffer.toString().equals("")) {
                                return buffer.toString();
                        } else if (endOfStream) {
                                return null;
                        }
                }
        }

        private static String[] readUntilMarker(String marker, Reader reader) throws IOException {
                Vector collected = new Vector();

                // Stops at the marker or at end of stream, whichever comes first; the marker line
                // is consumed and not included.
                for (String line = readLine(reader); line != null && !line.equals(marker); line = readLine(reader)) {
                        collected.addElement(line);
                }

                String[] lines = new String[collected.size()];
                collected.copyInto(lines);
                return lines;
        }

        public static final String getPlayerName() {
                return playerName;
        }

        public static final void setPlayerName(String name) {
                // Saves the whole record at once, unlike setBestLap and unlockTrack, which change
                // memory only.
                playerName = name;
                saveRecords();
        }

        public static final String getPlayerTeam() {
                return playerTeam;
        }

        public static final void setPlayerTeam(String team) {
                playerTeam = team;
                saveRecords();
        }

        public static final String[] lookupStrings(String startMarker, String endMarker) {
                String[] strings = null;

                try {
                        // Opens the help file anew on each call; on any error it prints the
                        // exception and returns null.
                        Reader reader = openLanguageReader(languageName, 1);
                        strings = readSection(startMarker, endMarker, reader);
                        reader.close();
                } catch (Exception e) {
                        e.printStackTrace();
                }

                return strings;
        }

        public static final boolean getSoundOn() {
                return soundOn;
        }

        public static final void setSoundOn(boolean on) {
                soundOn = on;
        }

        /**
         * Reads record 1 in the order saveRecords writes it: 12 flags, 12 ints, then name and
         * team. If reading fails partway, fields read before the failure keep their new values.
         */
        public static final void loadRecords() {
                RecordStore store = null;

                try {
                        store = RecordStore.openRecordStore("BEST_LAP_DB", true);
                        if (store.getNumRecords() <= 0) {
                                // Nothing has been saved yet, so the in-memory defaults stay;
                                // returning here still runs the finally block that closes the
                                // store.
                                return;
                        }

                        byte[] record = store.getRecord(1);
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                        DataInputStream dataStream = new DataInputStream(byteStream);

                        for (int i = 0; i < 12; ++i) {
                                trackUnlocked[i] = dataStream.readBoolean();
                        }

                        for (int i = 0; i < 12; ++i) {
                                bestLapTimes[i] = dataStream.readInt();
                        }

                        playerName = dataStream.readUTF();
                        playerTeam = dataStream.readUTF();
                        dataStream.close();
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (store != null) {
                                try {
                                        store.closeRecordStore();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }

                }

        }

        /**
         * Serializes first, then opens the store, overwriting record 1 when a record exists and
         * otherwise adding the first record; returns true only when the write completed.
         */
        public static final boolean saveRecords() {
                RecordStore store = null;
                boolean saved = false;

                try {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        DataOutputStream dataStream = new DataOutputStream(byteStream);

                        for (int i = 0; i < 12; ++i) {
                                dataStream.writeBoolean(trackUnlocked[i]);
                        }

                        for (int i = 0; i < 12; ++i) {
                                dataStream.writeInt(bestLapTimes[i]);
                        }

                        // writeUTF throws on null, so name and team must be non-null here; their
                        // setters accept any value.
                        dataStream.writeUTF(playerName);
                        dataStream.writeUTF(playerTeam);
                        byte[] data = byteStream.toByteArray();
                        dataStream.close();
                        store = RecordStore.openRecordStore("BEST_LAP_DB", true);
                        if (store.getNumRecords() > 0) {
                                store.setRecord(1, data, 0, data.length);
                        } else {
                                store.addRecord(data, 0, data.length);
                        }

                        saved = true;
                } catch (Exception e) {
                        e.printStackTrace();
                } finally {
                        if (store != null) {
                                try {
                                        store.closeRecordStore();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }

                }

                return saved;
        }

        public static final int getBestLap(int track) {
                // Lap arrays hold 12 tracks, indexes 0 to 11; a larger index throws
                // ArrayIndexOutOfBoundsException.
                return bestLapTimes[track];
        }

        public static final int getDefaultLapTime(int track) {
                return defaultLapTimes[track];
        }

        public static final boolean isTrackUnlocked(int track) {
                return trackUnlocked[track];
        }

        public static final void unlockTrack(int track) {
                // Changes memory only; call saveRecords to keep it. Because trackUnlocked shares
                // its array with defaultUnlocked, this also changes defaultUnlocked.
                trackUnlocked[track] = true;
        }

        public static final void setBestLap(int track, int time) {
                // Stores time without comparing it to the current best; the caller decides whether
                // it is a new best, and saveRecords persists it.
                bestLapTimes[track] = time;
        }

}
