package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen implements Runnable {
    public int timer;
    public boolean paused, running;
    public Thread thread;
    public int dotCount;
    
    public abstract void onPause();
    
    public abstract void onResume();
    
    public abstract void paint(Graphics g);
    
    public abstract void tick();
    
    public void unload() {
    }
    
    public void drawLoading(Graphics canvas) {
        canvas.setColor(0xdc0000);
        // A red bar one line height plus 6 pixels tall at the bottom of the 220 pixel screen; text
        // sits 3 pixels below its top.
        canvas.fillRect(0, 220 - (getLineHeight(0) + 6),
                176, getLineHeight(0) + 6);
        String text;
        text = GameAssets.messages[GameAssets.slot0].toUpperCase();
        // center the text as if it had three dots
        int textWidth = measureWidth(0, text + "...");
        int textStartAt = (176 - textWidth) / 2;
        // append the animated dots
        for (int i = 0; i < dotCount; i++) {
            text += ".";
        }
        drawText(0, text, textStartAt,
                220 - (getLineHeight(0) + 6) + 3,
                Graphics.TOP | Graphics.LEFT, canvas);
    }
    
    private static BvgAnimation background;
    
    public abstract void onLeave(int nextIndex);
    
    public abstract void onEnter(int mode, int arg);
    
    public void run() {
        
    }
    
    public final void drawBackground(Graphics graphics, int colour) {
        GameAssets.setClipRect(graphics, 0, 0, 176, 220);
        // fill colour
        if (colour >= 0) {
            graphics.setColor(colour);
            graphics.fillRect(0, 0, 176, 220);
        }
    }
    
    /**
     * Flags are set before start so run sees running as true; dotCount is reset after the thread
     * has started.
     */
    public final void startThread() {
        // the thread is now running
        running = true;
        
        // starts a thread
        thread = new Thread(this);
        thread.start();
        
        // reset loading dot
        dotCount = 0;
    }
    
    // --------------------------------------------------------------------
    // static background methods
    // --------------------------------------------------------------------
    
    public static final void loadBackground() {
        if (background == null) {
            background = new BvgAnimation("screen_bg.bvg", 1);
        }
    }
    
    public static final void unloadBackground() {
        if (background != null) {
            background.dispose();
            background = null;
        }
    }
    
    /**
     * loadBackground must have run first, or background is null here.
     */
    public static final void paintBackground(Graphics g) {
        // prepare rendering
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        background.draw(g);
        
        // finish rendering
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    // --------------------------------------------------------------------
    // static font methods
    // --------------------------------------------------------------------
    
    private final static int TOTAL_FONTS = 4;
    
    private final static int[] lineHeight = {13, 10, 11, 9};
    private final static int[] spaceWidth = {3, 3, 3, 3};
    private final static int[] spacing = {2, 2, 2, 2};
    private final static int[] padding = {1, 1, 1, 0};
    
    private final static Image[] fontImages = new Image[TOTAL_FONTS];
    private static short[][] charOffsets = new short[TOTAL_FONTS][];
    private static byte[][] charWidths = new byte[TOTAL_FONTS][];
    
    // image resource id of each font
    private static int fontImageId(int font) {
        int imageId;
        
        switch (font) {
        case 0:
            imageId = 43;
            break;
        case 1:
            imageId = 44;
            break;
        case 2:
            imageId = 41;
            break;
        case 3:
            imageId = 42;
            break;
        default:
            imageId = -1;
            break;
        }
        return imageId;
    }
    
    /**
     * Builds the per-char offset and width tables for one font; the widths array must have one
     * entry per charset char unless numeric.
     */
    private static void loadFont(int font, byte[] widths, String charset, boolean numeric) {
        // get the charset length
        int charsetLength = charset.length();
        
        // get the maximum value char
        char maxValue = 0;
        
        // check if it is valid font index
        if (!isValidFont(font)) {
            return;
        }
        
        // get the max value char in the font
        char currentValue;
        for (int i = 0; i < charsetLength; i++) {
            // get next value
            currentValue = charset.charAt(i);
            
            // check if it is greater than current
            if (currentValue > maxValue) {
                // it is the new max value
                maxValue = currentValue;
            }
        }
        
        // allocate to fit the largest char
        charOffsets[font] = new short[maxValue + 1];
        charWidths[font] = new byte[maxValue + 1];
        
        // calculate total image offset of all characters
        short currentOfffset = 0;
        for (int i = 0; i < charsetLength; i++) {
            // get the current char symbol
            char currentChar = charset.charAt(i);
            
            // store the offset
            charOffsets[font][currentChar] = currentOfffset;
            
            // store widths
            if (!numeric) {
                charWidths[font][currentChar] = widths[i];
                currentOfffset += widths[i];
            } else {
                charWidths[font][currentChar] = widths[0];
                currentOfffset += widths[0];
            }
        }
    }
    
    private static final String getCharset(int font) {
        String charset = null;
        switch (font) {
        case 0:
            charset = "?\u00BF!\u00A1:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ\'/#\u00c1\u00c0\u00c2\u00c3\u00c4\u00c9\u00c8"
                + "\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d5\u00d6\u00da\u00d9\u00db\u00dc\u00c7\u00d1\u00df"
                + "0123456789" + "@";
            break;

        case 1:
            charset = "?\u00BF!\u00A1:.,-ABCDEFGHIJKLMNOPQRSTUVWXYZ\'/#\u00c1\u00c0\u00c2\u00c3\u00c4\u00c9\u00c8"
                + "\u00ca\u00cb\u00cd\u00cc\u00ce\u00cf\u00d3\u00d2\u00d4\u00d5\u00d6\u00da\u00d9\u00db\u00dc\u00c7\u00d1\u00df"
                + "0123456789" + "@*\u00a9";
            break;

        case 2:
        // Fonts 2 and 3 have digits only.
        case 3:
            charset = "0123456789";
            break;
        }
        return charset;
    }
    
    private static final byte[] getCharWidths(int font) {
        byte[] widths = null;
        switch (font) {
        case 0:
            widths = new byte[]{
                    7, 7, 2, 2, 2, 2, 3, 5, 7, 7, 7, 7, 7, 7, 7, 7, 2, 5, 7, 6, 9, 7, 7, 7, 7, 7,
                    7, 6, 7, 7, 10, 7, 8, 7, 2, 4, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 2, 2, 3, 3, 7, 7, 7, 7, 7, 7,
                    7, 7, 7, 7, 7, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 11, 5
            };
            break;
        
        case 1:
            widths = new byte[]{
                    5, 5, 1, 1, 1, 1, 2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 3, 5, 5, 4, 5, 5, 5, 5, 5, 5,
                    5, 5, 5, 5, 5, 5, 5, 5, 2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 3, 3, 3, 3, 5, 5, 5, 5, 5, 5, 5,
                    5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5
            };
            break;
        
        case 2:
            widths = new byte[]{5};
            break;
        
        case 3:
            widths = new byte[]{6};
            break;
        }
        return widths;
    }
    
    // --------------------------------------------------------------------
    // static font global methods
    // --------------------------------------------------------------------
    
    private static boolean isValidFont(int font) {
        return (font >= 0 && font < TOTAL_FONTS);
    }
    
    private static boolean isFontLoaded(int font) {
        return (isValidFont(font) && fontImages[font] != null && charOffsets[font] != null && charWidths[font] != null);
    }
    
    /**
     * Returns true for any valid font index even if its image failed to load; drawing then returns
     * false.
     */
    public static final boolean ensureFont(int font, boolean numeric) {
        if (isValidFont(font)) {
            // A font is loaded once; later calls keep the tables built with the first numeric
            // flag.
            if (!isFontLoaded(font)) {
                // The image is assigned before the tables, and isFontLoaded needs all three
                // non-null.
                fontImages[font] = GameAssets.getImage(fontImageId(font));
                
                loadFont(font, getCharWidths(font), getCharset(font), numeric);
            }
            return true;
        }
        return false;
    }
    
    public static final boolean unloadFont(int font) {
        if (isValidFont(font)) {
            fontImages[font] = null;
            charOffsets[font] = null;
            charWidths[font] = null;
            return true;
        }
        return false;
    }
    
    public static final int getSpaceWidth(int font) {
        int width = -1;
        if (isValidFont(font)) {
            width = spaceWidth[font];
        }
        return width;
    }
    
    public static final int getSpacing(int font) {
        int space = -1;
        if (isValidFont(font)) {
            space = spacing[font];
        }
        return space;
    }
    
    public static final int getPadding(int font) {
        int pad = -1;
        if (isValidFont(font)) {
            pad = padding[font];
        }
        return pad;
    }
    
    public static final boolean hasGlyph(int font, char character) {
        // Searches the charset string on every call, so drawing costs one search per character.
        return (isValidFont(font) && getCharset(font).indexOf(character) >= 0);
    }
    
    public static final Image getFontImage(int font) {
        Image font_img = null;
        if (isFontLoaded(font)) {
            font_img = fontImages[font];
        }
        return font_img;
    }
    
    public static final int getCharWidth(int font, char character) {
        int size = -1;
        // A char above the font's largest charset char has no entry in the table and gives -1.
        if (isFontLoaded(font) && character < charWidths[font].length) {
            size = charWidths[font][character];
        }
        return size;
    }
    
    public static final int getCharOffset(int font, char character) {
        int size = -1;
        if (isFontLoaded(font)) {
            size = charOffsets[font][character];
        }
        return size;
    }
    
    public static final int getLineHeight(int font) {
        int height = -1;
        if (isValidFont(font)) {
            height = lineHeight[font];
        }
        return height;
    }
    
    // --------------------------------------------------------------------
    // static text/string methods
    // --------------------------------------------------------------------
    
    public static final int measureWidth(int font, String text) {
        int width = 0;
        if (isFontLoaded(font)) {
            // for all chars
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == ' ') {
                    width += getSpaceWidth(font);
                } else {
                    int charSize = getCharWidth(font, text.charAt(i));
                    // Characters without a glyph have width 0 or -1 and add nothing, though
                    // drawText advances them by a space width.
                    width += (charSize > 0 ? charSize + getPadding(font) : 0);
                }
            }
        }
        // Padding follows every drawn glyph, so the last one is taken off; an empty string or
        // unloaded font therefore gives minus the padding, e.g. -1 for font 0, not zero.
        return width - getPadding(font);
    }
    
    /**
     * Wraps a larger string into an array of formatted strings with line breaks to fit
     * the width restriction.
     * 
     * @param font
     *            is the font id
     * @param wrapString
     *            is the source string to wrap
     * @param width
     *            is the maximum width, in pixels, allowed for the string
     * @return A formatted string array, a single empty line if the string is empty, or
     *         null if the font id is not valid
     */
    public static final String[] wrapText(int font, String wrapString, int width) {
        // check if the font is valid
        if (!isValidFont(font)) {
            return null;
        }
        
        // check if it is empty
        if (wrapString.length() == 0) {
            // returns an emtpy line
            return new String[]{""};
        }
        
        // current word
        String currentSplit = "";
        
        // store each line
        String[] returnLine = null;
        
        // store all splits
        Vector splits = new Vector();
        int lineCount = 0;
        int lineWidth = width;
        
        // first split words
        int currentIndex = 0;
        // Splits on single spaces; two spaces in a row give an empty word. A trailing space ends
        // the loop without adding an empty last word.
        for (int current = 0; current < wrapString.length() && currentIndex != -1;) {
            // search for the indexOf of words
            currentIndex = wrapString.indexOf(' ', current);
            
            if (currentIndex != -1) {
                // extract the word from the current position to the white space
                splits.addElement(wrapString.substring(current, currentIndex));
                
                // increase the current position to the white space index
                current = currentIndex + 1;
            } else {
                // extract word
                splits.addElement(wrapString.substring(current, wrapString.length()));
            }
        }
        
        // resize the line count
        returnLine = new String[splits.size()];
        
        int currentWidth = 0;
        for (int i = 0; i < splits.size(); i++) {
            // check if the return string in the lineCount place
            if (returnLine[lineCount] == null) {
                // set to empty
                returnLine[lineCount] = "";
            }
            
            // get current word
            currentSplit = (String) splits.elementAt(i);
            
            // increase line width
            currentWidth += (measureWidth(font, currentSplit) + getSpaceWidth(font));
            
            // check if it fits the width
            if (currentWidth <= lineWidth && !returnLine[lineCount].endsWith("\n ")) {
                // just append
                returnLine[lineCount] += (currentSplit + " ");
            } else {
                // just advance if not empty
                if (!returnLine[lineCount].equals("")) {
                    lineCount++;
                }
                
                // now add to return
                // set new line width
                currentWidth = measureWidth(font, currentSplit) + getSpaceWidth(font);
                
                // append the current
                returnLine[lineCount] = (currentSplit + " ");
            }
        }
        
        // now allocate what we need for the final with rezising of the array
        String[] cutLine = new String[lineCount + 1];
        // copy lines
        System.arraycopy(returnLine, 0, cutLine, 0, lineCount + 1);
        
        // clean vector
        splits.setSize(0);
        
        // returns the wrapped lines
        return cutLine;
    }
    
    public static final boolean drawLines(int font, String[] textLines, int x, int y,
            int firstLine, int lineCount, int anchor, Graphics g) {
        // check if the font is valid
        if (isFontLoaded(font)) {
            // set y position offset
            int top = (lineCount * getLineHeight(font)) + ((lineCount - 1) * getSpacing(font));
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= top;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= top / 2;
            }
            
            // draw lines
            int lineX = x;
            int lineY = y;
            // Draws at most lineCount lines from firstLine, stopping at the array end.
            for (int i = firstLine; i < textLines.length && i < (firstLine + lineCount); i++) {
                // first calculate text offset
                if ((anchor & Graphics.RIGHT) != 0) {
                    // Horizontal anchor applies per line, so each line is aligned by its own
                    // width.
                    lineX -= measureWidth(font, textLines[i]);
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    lineX -= measureWidth(font, textLines[i]) / 2;
                }
                
                // draw the line
                drawText(font, textLines[i], lineX, lineY, Graphics.TOP
                        | Graphics.LEFT, g);
                
                // reset x for the next line
                lineX = x;
                
                // increse y for the next line
                lineY += getLineHeight(font) + getSpacing(font);
            }
            
            // succefull
            return true;
        }
        return false;
    }
    
    public static final boolean drawText(int font, String text, int x, int y, int anchor,
            Graphics g) {
        // check if the font is valid
        if (isFontLoaded(font)) {
            // prepare rendering
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            
            // set y position offset
            // first calculate offset
            if ((anchor & Graphics.BOTTOM) != 0) {
                // Vertical anchors use one line height as the text height.
                y -= getLineHeight(font);
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= getLineHeight(font) / 2;
            }
            
            // and now the starting x position
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= measureWidth(font, text);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= measureWidth(font, text) / 2;
            }
            
            // for all chars
            int length = text.length();
            for (int i = 0; i < length; i++) {
                // get the current text char
                char currentChar = text.charAt(i);
                
                // check if exists
                if (hasGlyph(font, currentChar)) {
                    // prepare clip
                    GameAssets.setClipRect(g, x, y, getCharWidth(font, currentChar), getLineHeight(font));
                    
                    // so draw it
                    // get image offset
                    int offset;
                    int yOffset = y;
                    
                    // check if the offset height is larger than the image width
                    if ((offset = getCharOffset(font, currentChar)) >= getFontImage(font)
                            .getWidth()) {
                        // compute the remaining width
                        offset -= getFontImage(font).getWidth();
                        
                        // increase y by one line
                        yOffset -= getLineHeight(font);
                    }
                    
                    // draw the char (we already have the clip for cut drawing) 
                    g.drawImage(getFontImage(font), x - offset, yOffset, Graphics.TOP
                            | Graphics.LEFT);
                    
                    // increase x position by the current char with
                    x += getCharWidth(font, currentChar) + getPadding(font);
                } else {
                    // just allocate space
                    x += getSpaceWidth(font);
                }
            }
            
            // finish rendering
            GameAssets.setClipRect(g, clipX, clipY, clipW, clipH);
            return true;
        }
        return false;
    }
}
