package unnamed;

import com.ixrodex.j2me.MIDletController;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ArcadeScreen extends BaseScreen {

   
    private int screenType;
    private int scrollX;
    private int scrollY;
    private Image titleImage;
    private Image subtitleImage;
    private Image bannerImage;
    private Image optionImage;
    private boolean blinkFlag;
    private boolean secondPhase;
    private int frameCounter;
    private Image introImage;
    private boolean blinkState = false;
    private static int screenArg;
    public String title;
    private String[] lines;
    private int visibleCount;
    private int scrollIndex;
    private BvgAnimation splashAnim;
    private BvgAnimation introAnimFirst;
    private BvgAnimation introAnimSecond;
    private BvgAnimation arenaBackground;
    public static int firstFieldLength = 7;
    private static int secondFieldLength = 6;
    private static int firstField = 0;
    private static int secondField = 1;
    private static int thirdField = 2;
    private static int fourthField = 3;
    private static int fifthField = 4;
    private static StringBuffer firstText;
    private static StringBuffer secondText;
    private int selectedField;
    private int cursor;
    private long lastKeyTime;
    private int lastKey;
    // Letters cycled through by each phone keypad digit
    private static String[] keyLetters = {"0", "1", "ABC2", "DEF3",
        "GHI4", "JKL5", "MNO6", "PQRS7",
        "TUV8", "WXYZ9"
    };
    private static String[][] highScoreTable = null;
    private static int[] ranks = null;
    private static byte[] rankIcons = null;

    public ArcadeScreen() {
        BaseScreen.ensureFont(0, false);
        BaseScreen.ensureFont(1, false);
    }
 
    
    public final void onEnter(int type, int arg) {
        super.paused = true;
        this.screenType = type;
        scrollIndex = 0;
        screenArg = arg;
        switch (this.screenType) {
            case 0:
                introImage = GameAssets.getImage(2);
                break;
            case 1:
                GameAssets.openResource("a.dat");
                introAnimFirst = new BvgAnimation("intro_01.bvg", 1);
                introAnimSecond = new BvgAnimation("intro_02.bvg", 1);
                titleImage = GameAssets.getImage(35);
                subtitleImage = GameAssets.getImage(36);
                bannerImage = GameAssets.getImage(38);
                optionImage = GameAssets.getImage(37);
                GameAssets.closeResource();
                scrollX = -113;
                scrollY = -55;
                secondPhase = false;
                MIDletController.getSound().play(0);
                break;
            case 2:
                splashAnim = new BvgAnimation("splash.bvg", 1);
                break;
            case 3:
                GameAssets.openResource("a.dat");
                startThread();
                GameAssets.closeResource();
                if (introAnimFirst != null) {
                    introAnimFirst.dispose();
                    introAnimFirst = null;
                }
                if (introAnimSecond != null) {
                    introAnimSecond.dispose();
                    introAnimSecond = null;
                }
                if (splashAnim != null) {
                    splashAnim.dispose();
                    splashAnim = null;
                }
                titleImage = null;
                subtitleImage = null;
                bannerImage = null;
                optionImage = null;
                introImage = null;
                GameAssets.clearImageCache();
                break;
                case 4:
                title = GameAssets.messages[GameAssets.slot21];
                setMessage(GameAssets.getMenuLabels()[0]);
                visibleCount = 10;
                break;
            case 5:
                title = GameAssets.messages[GameAssets.slot22];
                setMessage(GameAssets.getHelpLabels()[0]);
                visibleCount = 10;
                break;
            case 6:
                title = GameAssets.messages[GameAssets.slot20];
                setMessage(GameAssets.getTrackLabels()[0]);
                visibleCount = 10;
                break;
            case 7:
                title = GameAssets.messages[GameAssets.slot19];
                setLines(GameAssets.getAboutLabels());
                visibleCount = 10;
                break;
            case 8:
                BaseScreen.loadBackground();
                MIDletController.getInstance().gameScreen.startOverlay(0);
                break;
            case 9:
                if (MIDletController.getInstance().gameScreen.showLoading) {
                    GameAssets.openResource("a.dat");
                    startThread();
                    GameAssets.closeResource();
                } else {
                    MIDletController.getInstance().gameScreen.startOverlay(5);
                }
                break;
            case 10:
                loadArenaBackground();
                title = GameAssets.messages[80];
                setMessage(GameAssets.messages[83]);
                visibleCount = 13;
                break;
            case 11:
                loadArenaBackground();
                title = GameAssets.messages[GameAssets.slot19];
                setMessage(GameAssets.messages[83]);
                visibleCount = 13;
                break;
            case 12:
                loadArenaBackground();
                title = GameAssets.messages[80];
                firstText = new StringBuffer(GameAssets.getPlayerName());
                secondText = new StringBuffer("");
                if("".equals(firstText.toString()))
                    selectedField = firstField;
                else
                    selectedField = secondField;
                firstText.setLength(firstFieldLength);
                secondText.setLength(secondFieldLength);
                cursor = 0;
                lastKeyTime = 0L;
                break;
            case 13:
                loadArenaBackground();
                title = GameAssets.messages[GameAssets.slot42];
                firstText = new StringBuffer("");
                secondText = new StringBuffer("");
                firstText.setLength(firstFieldLength);
                secondText.setLength(secondFieldLength);
                selectedField = firstField;
                cursor = 0;
                lastKeyTime = 0L;
                break;
            case 15:
                loadArenaBackground();
                title = GameAssets.messages[75];
                setMessage(GameAssets.messages[84]);
                visibleCount = 13;
                break;
            case 16:
                loadArenaBackground();
                title = GameAssets.messages[GameAssets.slot46];
                visibleCount = 13;
                loadMessageLines();
                break;
            case 17:
                loadArenaBackground();
                title = GameAssets.messages[GameAssets.slot13];
                loadHighScores();
                break;
            case 18:
                loadArenaBackground();
                title = GameAssets.messages[81];
                setMessage(GameAssets.messages[85]);
                visibleCount = 13;
                break;
            case 19:
                loadArenaBackground();
                title = GameAssets.messages[75];
                setMessage(GameAssets.messages[86]);
                visibleCount = 13;
                break;
        }
        super.paused = false;
    }

    private void loadArenaBackground() {
        if (arenaBackground == null)
            arenaBackground = new BvgAnimation("arena_bg.bvg", 1);
    }

    
    public final void onLeave(int nextIndex) {
        title = null;
        lines = null;
        if (arenaBackground != null) {
            arenaBackground.dispose();
            arenaBackground = null;
        }
        BaseScreen.unloadBackground();
        MIDletController.getInstance().gameScreen.stopOverlay();
        GameAssets.clearImageCache();
    }

    
    public final void updateIntro(int keys) {
        int sendPulse = 0;
        if (keys != 0) {
            sendPulse = 1;
        } else {
            introAnimFirst.advance();
            introAnimSecond.advance();
            blinkFlag = !blinkFlag;
            if (scrollX < 0) {
                scrollX += 3;
                scrollY += 3;
                if (scrollX >= 0)
                    scrollX = 0;
            } else {
                secondPhase = true;
                frameCounter++;
                if (frameCounter % 15 == 0) {
                    sendPulse = 1;
                    frameCounter = 0;
                }
            }
        }
        if (sendPulse != 0)
            MIDletController.getInstance().gameScreen.queueState(0, 2, -1);
    }

   
    public final void tick() {
        if (paused)
            return;
        int keys = MIDletController.getInstance().gameScreen.getInputBits(false);
        if (screenType == 1)
            updateIntro(keys);
        else if (screenType == 2) {
            frameCounter++;
            if (frameCounter % 5 == 0) {
                blinkState = !blinkState;
                frameCounter = 0;
            }
            if (keys != 0) {
                MIDletController.getInstance().gameScreen.queueStateWith(0, 3, -1, false, true);
                return;
            }
        } else if (screenType == 0) {
            frameCounter++;
            if (frameCounter % 15 == 0) {
                MIDletController.getInstance().gameScreen.queueState(0, 8, -1);
                frameCounter = 0;
            }
            return;
        } else if (screenType == 4 || screenType == 5 || screenType == 6 || screenType == 7) {
            handleMenuKeys(keys);
        } else if (screenType == 12 || screenType == 13) {
            handleNameKeys(keys);
        } else if (screenType == 16) {
            if ((keys & 4096) != 0)
                MIDletController.getInstance().gameScreen.dispatchQueued();
            if ((keys & 64) != 0)
                scrollDown();
            else if ((keys & 2) != 0)
                scrollUp();
        } else if (screenType == 15) {
            if ((keys & 16384) != 0)
                MIDletController.getInstance().gameScreen.queueState(0, screenArg, -1);
            if ((keys & 64) != 0)
                scrollDown();
            else if ((keys & 2) != 0)
                scrollUp();
        } else if (screenType == 19) {
            if ((keys & 16384) != 0)
                MIDletController.getInstance().gameScreen.queueStateWith(0, 3, -1, true, true);
            if ((keys & 64) != 0)
                scrollDown();
            else if ((keys & 2) != 0)
                scrollUp();
        } else if (screenType == 10 || screenType == 18 || screenType == 11) {
            handleInfoKeys(keys);
        } else if (screenType == 17) {
            if ((keys & 4096) != 0)
                MIDletController.getInstance().gameScreen.queueStateWith(0, 3, -1, true, true);
        }

    }

    public final void paint(Graphics graphics) {
        if (paused)
            return;
        if (screenType == 1) {
            drawBackground(graphics, 0);
            if (!secondPhase) {
                introAnimFirst.draw(graphics);
                graphics.drawImage(titleImage, scrollX, 53, Graphics.TOP | Graphics.LEFT);
                if (blinkFlag)
                    graphics.drawImage(subtitleImage, scrollY, 69, Graphics.TOP | Graphics.LEFT);
            } else {
                introAnimSecond.draw(graphics);
                GameAssets.drawTransformedImage(graphics, bannerImage, bannerImage.getWidth() / 2, 0, bannerImage.getWidth() / 2, bannerImage.getHeight(), Sprite.TRANS_MIRROR, 33, 124, Graphics.TOP | Graphics.LEFT);
                GameAssets.drawTransformedImage(graphics, bannerImage, bannerImage.getWidth() / 2, 0, bannerImage.getWidth() / 2, bannerImage.getHeight(), Sprite.TRANS_NONE, 33 + bannerImage.getWidth() / 2, 124, Graphics.TOP | Graphics.LEFT);
                if (blinkFlag) {
                    graphics.drawImage(optionImage, 35, 142, Graphics.TOP | Graphics.LEFT);
                    GameAssets.drawTransformedImage(graphics, optionImage, 0, 0, optionImage.getWidth(), optionImage.getHeight(), Sprite.TRANS_MIRROR, 113, 142, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (screenType == 2) {
            splashAnim.draw(graphics);
            if (blinkState)
                BaseScreen.drawText(1, GameAssets.messages[GameAssets.slot7], 88, 198, Graphics.TOP | Graphics.HCENTER, graphics);
        } else if (screenType == 0) {
            drawBackground(graphics, 16777215);
            graphics.drawImage(introImage, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
        } else if (screenType == 4 || screenType == 5 || screenType == 6 || screenType == 7) {
            BaseScreen.paintBackground(graphics);
            drawTitle(graphics, 47);
            drawList(graphics, 69);
            drawScrollbar(graphics, 65, 4, 125);
            drawFooter(graphics);
        } else if (screenType == 10) {
            drawArenaBackground(graphics);
            drawTitle(graphics, 7);
            drawList(graphics, 31);
            drawScrollbar(graphics, 25, 4, 165);
            GameAssets.drawSmallCaption(graphics, GameAssets.messages[GameAssets.slot5]);
        } else if (screenType == 12 || screenType == 13) {
            drawArenaBackground(graphics);
            drawTitle(graphics, 7);
            drawNameFields(graphics);
            GameAssets.drawSmallCaption(graphics, GameAssets.messages[GameAssets.slot5]);
            GameAssets.drawCaption(graphics, GameAssets.messages[GameAssets.slot3]);
        } else if (screenType == 14) {
            drawArenaBackground(graphics);
            drawMessage(graphics);
        } else if (screenType == 16) {
            drawArenaBackground(graphics);
            drawTitle(graphics, 7);
            drawList(graphics, 31);
            drawScrollbar(graphics, 25, 4, 165);
            drawFooter(graphics);
        } else if (screenType == 15 || screenType == 19 || screenType == 18 || screenType == 11) {
            drawArenaBackground(graphics);
            drawTitle(graphics, 7);
            drawList(graphics, 31);
            drawScrollbar(graphics, 25, 4, 165);
            GameAssets.drawSmallCaption(graphics, GameAssets.messages[GameAssets.slot5]);
        } else if (screenType == 17) {
            drawArenaBackground(graphics);
            drawHighScores(graphics);
            GameAssets.drawCaption(graphics, GameAssets.messages[GameAssets.slot3]);
        }
    }

    private void drawFooter(Graphics graphics) {
        GameAssets.drawCaption(graphics, GameAssets.messages[GameAssets.slot3]);
    }

    private void drawTitle(Graphics graphics, int y) {
        if (title != null)
            BaseScreen.drawText(0, title, 88, y, Graphics.TOP | Graphics.HCENTER, graphics);
    }

    private void drawList(Graphics graphics, int y) {
        BaseScreen.drawLines(1, lines, 4, y, scrollIndex, visibleCount, Graphics.TOP | Graphics.LEFT, graphics);
    }

    private void drawArenaBackground(Graphics graphics) {
        arenaBackground.draw(graphics);
    }

    private void drawBar(String label, int x, int y, int width, int height, boolean selected, Graphics graphics) {
        int color = 8919570;
        if (selected)
            color = 0;
        graphics.setColor(color);
        graphics.fillRect(0, y, width, height);
        BaseScreen.drawText(1, label, 88, y + height / 2, Graphics.VCENTER | Graphics.HCENTER, graphics);
    }

    private void handleInfoKeys(int keys) {
        if ((keys & 16384) != 0) {
            MIDletController.getInstance().gameScreen.queueState(0, 12, screenArg);
        } else if ((keys & 64) != 0) {
            scrollDown();
        } else if ((keys & 2) != 0) {
            scrollUp();
        }
    }

    private void drawNameFields(Graphics graphics) {
        drawNameField(GameAssets.messages[GameAssets.slot43], firstText.toString().trim(), 54, firstField, selectedField == firstField, firstFieldLength, graphics);
        drawNameField(GameAssets.messages[GameAssets.slot44], secondText.toString().trim(), 96, secondField, selectedField == secondField, secondFieldLength, graphics);
        if (screenType == 12) {
            drawBar(GameAssets.messages[77], 0, 138, 176, 12, selectedField == thirdField, graphics);
            drawBar(GameAssets.messages[76], 0, 150, 176, 12, selectedField == fourthField, graphics);
            drawBar(GameAssets.messages[78], 0, 162, 176, 12, selectedField == fifthField, graphics);
        }
    }

    private void drawNameField(String label, String value, int y, int index, boolean selected, int maxLength, Graphics graphics) {
        int bgColor = 8919570;
        int selFill = 16777113;
        BaseScreen.drawText(1, label, 88, y - 1, Graphics.BOTTOM | Graphics.HCENTER, graphics);
        int textX = 88 - BaseScreen.measureWidth(1, value) / 2;
        if (!selected) {
            graphics.setColor(bgColor);
            graphics.fillRect(55, y, 67, 12);
        } else {
            graphics.setColor(selFill);
            graphics.fillRect(54, y - 1, 69, 14);
            graphics.setColor(0);
            graphics.fillRect(55, y, 67, 12);
            int extentX = 0;
            if (value.length() != maxLength && (value.length() == 0 || value.length() <= cursor))
                extentX = BaseScreen.measureWidth(1, value);
            else
                extentX = BaseScreen.measureWidth(1, value) - BaseScreen.getCharWidth(1, value.charAt(value.length() - 1));
            graphics.setColor(16777215);
            graphics.fillRect(textX + extentX, y + BaseScreen.getLineHeight(1), BaseScreen.getCharWidth(1, 'N'), 1);
        }
        BaseScreen.drawText(1, value, textX, y + 6 - 1, Graphics.VCENTER | Graphics.LEFT, graphics);
    }

    private void drawMessage(Graphics graphics) {
        BaseScreen.drawText(0, GameAssets.messages[GameAssets.slot45], 88, 110, Graphics.VCENTER | Graphics.HCENTER, graphics);
    }

    private void loadMessageLines() {
        if ( screenArg == -6)
            lines = BaseScreen.wrapText(1, GameAssets.messages[GameAssets.slot47] + ScoreSender.getInstance().items.elementAt(0), 164);
        else if (screenArg == -7 || screenArg == -5)
            lines = BaseScreen.wrapText(1, GameAssets.messages[82], 164);
        else
            lines = BaseScreen.wrapText(1, GameAssets.messages[74], 164);
    }

    private void handleNameKeys(int keys) {
        if ((keys & 16384) != 0) {
            if ( selectedField == thirdField)
                MIDletController.getInstance().gameScreen.queueState(0, 11,  screenArg);
            else if ( selectedField == fourthField)
                MIDletController.getInstance().gameScreen.queueState(0, 18,  screenArg);
            else if ( selectedField == fifthField)
                MIDletController.getInstance().gameScreen.queueState(0, 13,  screenArg);
            else if ("".equals(firstText.toString().trim()) || "".equals(secondText.toString().trim()))
                MIDletController.getInstance().gameScreen.queueState(0, 16, -5);
            else {
                MIDletController.getInstance().gameScreen.queueState(0, 14, screenArg);

                ScoreSender.getInstance().send(screenType == 12);
            }
        } else if ((keys & 4096) != 0) {
            if (screenType == 12)
                MIDletController.getInstance().gameScreen.queueStateWith(0, 3, -1, true, true);
            else if (screenType == 13)
                MIDletController.getInstance().gameScreen.queueState(0, 12, screenArg);
            else
                MIDletController.getInstance().gameScreen.dispatchQueued();
        } else if ((keys & 32768) != 0) {
            if ( selectedField == firstField)
                typeLetter(0);
            else if ( selectedField == secondField) {
                secondText.setCharAt(cursor, '0');
                if (cursor < secondFieldLength - 1)
                    cursor++;
            }
        } else if (keys >= 65536 && keys <= 16777216) {
            if ( selectedField == firstField)
                typeLetter(keyToDigit(keys));
            else if ( selectedField == secondField) {
                secondText.setCharAt(cursor, String.valueOf(keyToDigit(keys)).charAt(0));
                if (cursor < secondFieldLength - 1)
                    cursor++;
            }
        } else if ((keys & 4) != 0) {
            if ( selectedField == firstField) {
                if (System.currentTimeMillis() - lastKeyTime > 1000L && cursor > 0)
                    cursor--;
                firstText.setCharAt(cursor, ' ');
                lastKeyTime = 0L;
            } else if ( selectedField == secondField) {
                if (cursor > 0 && secondText.charAt(cursor) <= ' ')
                    cursor--;
                secondText.setCharAt(cursor, ' ');
            }
        } else if ((keys & 64) != 0) {
            lastKeyTime = 0L;
            selectedField++;
            if (screenType == 13 &&  selectedField > secondField)
                 selectedField = firstField;
            else if ( selectedField > fifthField)
                 selectedField = firstField;
            if ( selectedField == firstField)
                cursor = firstText.toString().trim().length();
            else
                cursor = Math.min(secondText.toString().trim().length(), secondFieldLength - 1);
            if (cursor < 0)
                cursor++;
        } else if ((keys & 2) != 0) {
            lastKeyTime = 0L;
            selectedField--;
            if ( selectedField < 0)
                if (screenType == 13)
                     selectedField = secondField;
                else
                     selectedField = fifthField;
            if ( selectedField == firstField)
                cursor = firstText.toString().trim().length();
            else
                cursor = Math.min(secondText.toString().trim().length(), secondFieldLength - 1);
            if (cursor < 0)
                cursor++;
        }
        // After a pause in multi-tap input, move on to the next character
        if (lastKeyTime != 0L && System.currentTimeMillis() - lastKeyTime > 1000L && selectedField == firstField) {
            if (cursor >= firstFieldLength - 1)
                cursor = firstFieldLength - 1;
            lastKeyTime = 0L;
            cursor++;
        }
    }

    private void typeLetter(int group) {
        if (lastKey != group && lastKeyTime != 0L) {
            lastKeyTime = 0L;
            cursor++;
        }
        if (cursor >= firstFieldLength - 1)
            cursor = firstFieldLength - 1;
        int indexOf = keyLetters[group].indexOf(firstText.charAt(cursor));
        indexOf++;
        if (indexOf >= keyLetters[group].length())
            indexOf = 0;
        firstText.setCharAt(cursor, keyLetters[group].charAt(indexOf));
        lastKeyTime = System.currentTimeMillis();
        lastKey = group;
    }

    // Digit keys are reported as bits starting at 1 << 16
    private static int keyToDigit(int val) {
        for (int i = 16; i < 26; i++)
            if (val >> i == 0) {
                return i - 16;
            }
        return -1;
    }

    public static final String getFirstText() {
        if (firstText != null)
            return firstText.toString().trim();
        return "";
    }

    public static final String getSecondText() {
        if (secondText != null)
            return secondText.toString().trim();
        return "";
    }

    private void loadHighScores() {
        Vector items = ScoreSender.getInstance().items;
        int count = items.size() / 4;
        highScoreTable = new String[2][count];
        ranks = new int[count];
        rankIcons = new byte[count];
        int index = 0;
        for (int row = 0; row < count; row++) {
            ranks[row] = ((Integer) items.elementAt(index++)).intValue();
            rankIcons[row] = ((Byte) items.elementAt(index++)).byteValue();
            highScoreTable[0][row] = (String) items.elementAt(index++);
            String text = (String) items.elementAt(index++);
            for (int length = text.length(); length < firstFieldLength; length++)
                text = "0" + text;
            highScoreTable[1][row] = text;
        }
    }

    private void drawHighScores(Graphics graphics) {
        int rowY = 60;
        int panelColor = 6164753;
        int min = Math.min(highScoreTable[0].length, 10);
        drawArenaBackground(graphics);
        drawTitle(graphics, 7);
        graphics.setColor(panelColor);
        graphics.fillRect(30, 56, 116, min * (BaseScreen.getLineHeight(1) + 2) + 2);
        for (int i = 0; i < min; i++) {
            String text = null;
            if (ranks[i] <= 9)
                text = "000000" + ranks[i];
            else if (ranks[i] <= 99)
                text = "00000" + ranks[i];
            else if (ranks[i] <= 999)
                text = "0000" + ranks[i];
            else if (ranks[i] <= 9999)
                text = "000" + ranks[i];
            else if (ranks[i] <= 99999)
                text = "00" + ranks[i];
            else if (ranks[i] <= 999999)
                text = "0" + ranks[i];
            else
                text = "" + ranks[i];
            BaseScreen.drawText(1, text, 40, rowY, Graphics.TOP | Graphics.LEFT, graphics);
            // Alternates between the two name columns once per second per row
            if (lastKeyTime + (i + 1) * 1000 < System.currentTimeMillis()) {
                BaseScreen.drawText(1, highScoreTable[1][i], 95, rowY, Graphics.TOP | Graphics.LEFT, graphics);
                if (lastKeyTime + (highScoreTable[0].length + 1) * 1000 < System.currentTimeMillis())
                    lastKeyTime = System.currentTimeMillis();
            } else
                BaseScreen.drawText(1, highScoreTable[0][i], 95, rowY, Graphics.TOP | Graphics.LEFT, graphics);
            rowY += BaseScreen.getLineHeight(1) + 2;
        }
    }

    public static final void goNext(boolean arg) {
        if (arg)
            MIDletController.getInstance().gameScreen.queueState(0, 15, screenArg);
        else
            MIDletController.getInstance().gameScreen.queueState(0, screenArg, -1);
    }

    public final void onPause() {
    }

    public final void onResume() {
    }

    private void handleMenuKeys(int keys) {
        if ((keys & 4096) != 0) {
            if (screenType == 4 || screenType == 5 || screenType == 6 || screenType == 7)
                MIDletController.getInstance().gameScreen.startOverlay(6);
        } else if ((keys & 64) != 0) {
            scrollDown();
        } else if ((keys & 2) != 0) {
            scrollUp();
        }
    }

    private void scrollDown() {
        if (scrollIndex + 1 <= lines.length - visibleCount)
            scrollIndex++;
    }

    private void scrollUp() {
        if (scrollIndex >= 1)
            scrollIndex--;
        else
            scrollIndex = 0;
    }

    public final void setMessage(String text) {
        lines = BaseScreen.wrapText(1, text, 164);
    }

    public final void setLines(String[] texts) {
        Vector wrappedLines = new Vector();
        for (int i = 0; i < texts.length; i++) {
            String[] wrapped = BaseScreen.wrapText(1, texts[i], 164);
            for (int j = 0; j < wrapped.length; j++)
                wrappedLines.addElement(wrapped[j]);
        }
        lines = new String[wrappedLines.size()];
        wrappedLines.copyInto(lines);
    }

    private void drawScrollbar(Graphics graphics, int y, int width, int height) {
        if (lines.length - visibleCount > 0) {
            int x = 176 - width;
            int thumbHeight = height / (lines.length - visibleCount + 1);
            int thumbY = scrollIndex * thumbHeight;
            if (scrollIndex >= lines.length - visibleCount)
                thumbY = height - (thumbHeight + 2);
            if (thumbHeight + 2 > height)
                thumbHeight = height - 2;
            graphics.setColor(7935510);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(12887718);
            graphics.fillRect(x, y + thumbY, 4, 1);
            graphics.setColor(12887719);
            graphics.fillRect(x + 3, y + thumbY + 1, 1, thumbHeight);
            graphics.setColor(10503236);
            graphics.fillRect(x, y + thumbY + 1, 1, thumbHeight);
            graphics.setColor(10503237);
            graphics.fillRect(x, y + thumbHeight + thumbY + 1, 4, 1);
            graphics.setColor(11891571);
            graphics.fillRect(x + 1, y + thumbY + 1, 2, thumbHeight);
        }
    }

    public final void run() {
        BaseScreen.loadBackground();
        MIDletController.getInstance().gameScreen.pauseOverlay();
        if (screenType == 3)
            MIDletController.getInstance().gameScreen.startOverlay(1);
        else if (screenType == 9)
            MIDletController.getInstance().gameScreen.startOverlay(5);
        super.paused = false;

    }
}
