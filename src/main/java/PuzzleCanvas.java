import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int cellSize2;
    static int screenWidth2;
    static int screenHeight2;
    static boolean softKeysVisible = false;
    static int speed = 1;
    static int lastKey = 0;
    static boolean paused = false;
    static boolean needsUpdate = false;
    static String statusText = "";
    static Image[] images = new Image[43];
    static String[] strings = new String[136];
    static int textColor = 16777215;
    static String message2;
    static int lineCount;
    static int firstLine;
    static int lastX;
    static int lastY;
    static int colCount;
    private static int fontStyle;
    private static int lineHeight;
    // Each entry packs a line's start index in the high 16 bits and its length in the low 16 bits.
    private static int[] cellBuffer = new int[196];
    private static boolean initialized;
    private static int textAreaWidth;
    static final int[] anchorMasks = new int[]{8, 0, 16};
    static final int[] bitMasks = new int[]{0,  1, 2, 4};
    static final int[] fontFaces = new int[]{0, 0x20, 0x40};
    static Font defaultFont;

    static {
        defaultFont = Font.getDefaultFont();
    }

    static Font[] fonts;

    private static void drawCharImage(Graphics graphics, int charIndex, int x, int y, int anchor, int flags) {
        int imageIndex;
        if(
                (imageIndex = findImageIndex(charIndex,
                "".charAt(charIndex) ^ flags, 0)
                ) != -1) {
            graphics.drawImage(images[imageIndex], x, y, anchor);
        }
    }

    private static void drawChar(Graphics graphics, int idx, int x, int y, int anchor) {
        PuzzleCanvas.drawCharImage(graphics, idx, x, y, anchor, 0);
    }

    private static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor) {
        if(image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    static String[] eventQueue;
    static String[] charRanges;
    static int[] imageIds;
    static int[] cachedIndices;
    static int[] fontColors;
    static boolean[] flagValues;
    static int frameCount;
    static int currentFontSize;
    static final int ZERO = "".length();
    static final int MINUS_ONE = "".length() - 1;
    static final char MAX_CHAR = (char) (ZERO - 1);
    static final int INDEX_0 = ZERO;
    static final int INDEX_1 = INDEX_0 + 1;
    static final int INDEX_2 = INDEX_1 + 1;
    static final int INDEX_3 = INDEX_2 + 1;
    static final int INDEX_4 = INDEX_3 + 1;
    static final int INDEX_5 = INDEX_4 + 1;
    static final int INDEX_6 = INDEX_5 + 1;
    static final int INDEX_7 = INDEX_6 + 1;
    static final int INDEX_8 = INDEX_7 + 1;
    static final int INDEX_9 = INDEX_8 + 1;
    static final int INDEX_10 = INDEX_9 + 1;
    static final int INDEX_11 = INDEX_10 + 1;
    static final int INDEX_12 = INDEX_11 + 1;
    static final int INDEX_13 = INDEX_12 + 1;
    static final int INDEX_14 = INDEX_13 + 1;
    static final int INDEX_15 = INDEX_14 + 1;
    static final int INDEX_16 = INDEX_15 + 1;
    static final int INDEX_17 = INDEX_16 + 1;
    static final int INDEX_18 = INDEX_17 + 1;
    static final int INDEX_19 = INDEX_18 + 1;
    static final int INDEX_20 = INDEX_19 + 1;
    static final int INDEX_21 = INDEX_20 + 1;
    static final int INDEX_22 = INDEX_21 + 1;
    static final int INDEX_23 = INDEX_22 + 1;
    static final int INDEX_24 = INDEX_23 + 1;
    static final int INDEX_25 = INDEX_24 + 1;
    static final int INDEX_26 = INDEX_25 + 1;
    static final int SLOT_COUNT = INDEX_26 + 1 - ZERO;
    static final int TABLE_SIZE = ZERO + SLOT_COUNT;
    static final int[] scratchFive = new int[5];
    static final int[] scratchFour = new int[4];
    static final int LOW_BITS_MASK = (1 << ZERO) - 1;
    static final long[] firstBitRows = new long[TABLE_SIZE];
    static final long[] secondBitRows = new long[TABLE_SIZE];
    static final long[] thirdBitRows = new long[TABLE_SIZE];
    static final long[] fourthBitRows = new long[TABLE_SIZE];
    static final int[] gridCells = new int[36];
    static final long[] slotTimes = new long[13];
    static final int[] slotFirstValues = new int[13];
    static final int[] slotSecondValues = new int[13];
    static final boolean[] slotActive = new boolean[13];
    static final int[] tableOfTen = new int[10];
    static final int[] poolFirst = new int[30];
    static final int[] poolSecond = new int[30];
    static final int[] poolThird = new int[30];
    static final int[] poolFourth = new int[30];
    static final boolean[] poolActive = new boolean[30];
    static final int[] poolFifth = new int[30];
    static final int[] tableOfTwelve = new int[12];
    static final int[] zeroedTwelve = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] gridDataFirst = new int[36];
    static final int[] gridDataSecond = new int[36];
    static final int[] gridDataThird = new int[36];
    static final int[] gridDataFourth = new int[36];
    static final int[] gridDataFifth = new int[36];
    static int moveCount = 0;
    static int scoreValue = 0;
    static boolean firstRun = true;
    static int selectedRow = -1;
    static boolean dragging = false;
    static int selectedColumn = -1;
    static boolean selectionLocked = false;
    static int pendingAction = -1;
    static int pendingTarget = -1;
    static int pendingSource = -1;
    static boolean levelCompleted = false;
    static boolean levelFailed = false;
    static boolean hintShown = false;
    static boolean undoAvailable = false;
    static boolean resetRequested = false;
    static long levelStartTime = 0L;
    static boolean timerRunning = false;
    static boolean timerPaused = false;
    static int difficulty = 2;
    static boolean animating = false;
    static long animationStart = 0L;
    static int animFromX;
    static int animFromY;
    static int animToX;
    static int animToY;
    static int highlightRow = -1;
    static int highlightColumn = -1;
    static int cursorX;
    static int cursorY;
    static int cursorTargetX;
    static int cursorTargetY;
    static int cursorStepX;
    static int cursorStepY;
    static int menuSelection = -1;
    static int menuPrevious = -1;
    static int menuTop = -1;
    static int currentLevel = 1;
    static int unlockedLevel = -1;
    static int lastPlayedLevel = -1;
    static long lastTickTime = 0L;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static boolean viewDirty;
    static boolean viewScrolling;
    static int scrollOffset = 0;
    static int scrollTarget;
    static int flashCounter = 0;
    static int flashColor;
    static int shakeCounter = 0;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static boolean soundEnabled = true;
    static int volumeLevel;
    static int currentTrack = -1;
    static int livesLeft = 3;
    static int queuedTrack = -1;
    static int queuedEffect = -1;
    static int bonusPoints = 0;
    static int comboCount = 0;
    static long comboTime;
    static boolean gameOver = false;
    static boolean gameWon = false;
    static int endScreenStep = 0;
    static long endScreenTime = 0L;
    static int focusItem = -1;
    static int previousFocusItem = -1;
    static int itemCount;
    static boolean listScrollable = false;
    static int listTop;
    static int listBottom;
    static final boolean[] optionFlags = new boolean["UVWXYZ[\\]^_`abcdef".length()];
    static final int[] optionValues = new int["UVWXYZ[\\]^_`abcdef".length()];
    static int optionCursor = 0;
    static final String[] textCache = new String[32];
    static int dialogX;
    static int dialogY;
    static int dialogWidth;
    static boolean dialogOpen = false;
    static int dialogPage = 1;
    static int dialogResult = -1;
    static final int[] emptyIndices = new int[]{};
    static final int[] emptyOffsets = new int[]{};
    static int pressedKeys = 0;
    static int releasedKeys = 0;
    static int repeatKey = -1;
    static int repeatDelay = 0;
    static int repeatCount = 0;
    static int keyState;
    static String pendingMessage = null;
    static final int[] keyBuffer = new int[16];
    static int keyBufferLength = 0;
    static int gameAction;
    static boolean keyHandled;
    static boolean acceptInput = true;
    static int frameDelay = 10;
    static int elapsedFrames = 0;
    static int idleFrames = 0;
    static int tickCounter;
    static int backgroundX;
    static int backgroundY;
    static int backgroundFrame;
    static int boardOrigin;
    static int boardSize;
    static final int[] emptyFrames;
    static final int[] emptyDurations;
    static final int[][] animationTable;
    static final int[] particleX;
    static final int[] particleY;
    static int particleCount;
    static boolean particlesActive;
    static int effectX;
    static int effectY;
    static int effectType;
    static int effectFrame;
    static int effectTimer;
    static int slotLimit;
    static int colorShift;
    static boolean effectsEnabled;
    static final int[] pathX;
    static final int[] pathY;
    static int pathLength;
    static final int[] stackValues;
    static int stackTop;
    static Image backgroundImage;
    static Image frameImage;
    static Image cursorImage;
    static Image overlayImage;
    static boolean imagesLoaded;
    static boolean overlayVisible;
    static int overlayX;
    static int overlayY;
    static boolean fullRepaint;
    static final Image boardImage;
    static final Graphics boardGraphics;
    static boolean boardDirty;
    static int lastDrawnCell;
    private static boolean musicEnabled;
    private static Player player;
    private static String[] mediaNames;
    private static Object[] mediaData;
    private static String currentMediaName;
    private static final String[] menuLabels;
    private static boolean menuOpen;
    private static int menuIndex;
    private static int menuHover;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean menuAnimating;
    private static int menuFrame;
    static String[] levelNames;
    static int[] levelScores;
    static int[] softKeyLabels;
    static int loadingTotal;
    private static int loadingCounter;
    static int currentFontColor;
    static long startTime;
    static long pauseTime;
    static final Random random;
    static byte[] resourceBytes;
    static short[] resourceOffsets;
    private static int[] resourceIndex;
    static byte[] levelData;

    static {
        "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
        backgroundX = 0;
        backgroundY = 0;
        backgroundFrame = 0;
        boardOrigin = 54;
        boardSize = 114;
        emptyFrames = new int[]{};
        emptyDurations = new int[]{};
        animationTable = new int[12][64];
        particleX = new int[40];
        particleY = new int[40];
        particleCount = 0;
        effectX = 0;
        effectY = 0;
        effectFrame = 0;
        effectTimer = 0;
        slotLimit = 13;
        colorShift = 12288;
        effectsEnabled = false;
        pathX = new int[128];
        pathY = new int[128];
        pathLength = 0;
        stackValues = new int[16];
        stackTop = -1;
        backgroundImage = null;
        frameImage = null;
        cursorImage = null;
        overlayImage = null;
        imagesLoaded = false;
        overlayVisible = false;
        fullRepaint = true;
        boardImage = Image.createImage(boardSize, boardSize);
        boardGraphics = boardImage.getGraphics();
        lastDrawnCell = -1;
        musicEnabled = true;
        player = null;
        mediaNames = new String[22];
        mediaData = new Object[22];
        currentMediaName = "";
        menuLabels = new String[]{"", "", "", "", ""};
        menuIndex = -1;
        menuHover = -1;
        menuScroll = 0;
        menuTimer = 0;
        menuAnimating = false;
        menuFrame = 0;
        softKeyLabels = new int[2];
        int[] is = {2, 4};
        loadingCounter = 0;
        currentFontColor = -1;
        startTime = 0L;
        random = new Random();
    }

    private static void loadImage(int idx, byte[] arr, int arrStart, int arrLen) {
        char ch2;
        // Low flag bits select the mirror/rotation applied when an image reuses another one.
        int flags = ((ch2 = "".charAt(idx)) & 11);
        ch2 &= 0xffff;
        int key = ch2 ^ flags;
        int imageIndex;
        if((imageIndex = findImageIndex(idx, key, 11)) != -1) {
            if(((flags & 8) != 0) && (("".charAt(imageIndex) & 8) != 0)) {
                flags ^= 3;
            }
            flags ^= "".charAt(imageIndex) & 11;
        }
        if((imageIndex == -1) && (key != 0)) {
            arr = decodeImageData(arr, arrStart, arrLen, key);
        }
        Image image;
        if(imageIndex == -1) {
            image = Image.createImage(arr, 0, arrLen);
        } else {
            image = images[imageIndex];
        }
        if(flags != 0) {
            int transform = 0;
            if((flags & 1) != 0) {
                transform = 2;
            }
            if((flags & 2) != 0) {
                transform ^= 1;
            }
            if((flags & 8) != 0) {
                transform ^= 5;
            }
            images[idx] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
            return;
        }
        images[idx] = image;
    }

    private static int imageWidth(int idx) {
        if(images[idx] != null) {
            return images[idx].getWidth();
        }
        return 0;
    }

    private static int imageHeight(int idx) {
        if(images[idx] != null) {
            return images[idx].getHeight();
        }
        return 0;
    }

    public final void paint(Graphics graphics) {
        if(paused) {
            showNotify();
        }
        if(needsUpdate && !paused) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            fullRepaint = true;
            needsUpdate = false;
        }
        if(currentFontColor < 0) {
            if(Game.started) {
                paintFrame(graphics);
                if(softKeysVisible) {
                    drawSoftKeys(graphics, 0xffffff, speed, lastKey);
                }
            }
            return;
        }
        drawLoadingScreen(graphics);
    }

    protected final void keyPressed(int id) {
        pressKey(id);
    }

    protected final void keyReleased(int id) {
        releaseKey(id);
    }

    public PuzzleCanvas() {
        super(false);
        instance = this;
        setFullScreenMode(true);
        screenWidth2 = 128;
        screenHeight2 = 160;
        updateScreenSize();
    }

    private static void updateScreenSize() {
        screenWidth = screenWidth2;
        screenHeight = screenHeight2;
        if(softKeysVisible && speed == 1) {
            screenHeight -= getBarHeight();
        }
        centerX = (screenWidth >> 1) + (screenWidth & 1);
        cellSize2 = (screenHeight >> 1) + (screenHeight & 1);
    }

    protected final void hideNotify() {
        playSound(-1, 2);
        paused = true;
        Game.instance.pauseApp();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        playSound(-1, 3);
        resetScroll();
        paused = false;
        needsUpdate = true;
    }

    private static void restart() {
        loadResources();
    }

    static void drawStringById(int index) {
        if(strings[0] == null) {
            loadStrings("", 0, 10);
        }
        loadStrings("" + strings["".charAt(index)], 10, 126);
    }

    private static void loadStrings(String path, int start, int count) {
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            for(int idx = 0; idx < count; ++idx) {
                strings[start + idx] = dis.readUTF();
            }
            dis.close();
            return;
        } catch(Exception exception) {
            return;
        }
    }

    static int measureText(int idx, int width, int height, int fontSize, boolean isSelected) {
        return layoutText(strings[idx], 0, strings[idx].length(), width, height, fontSize,  isSelected);
    }

    private static int layoutText(String text, int start, int length, int width, int height, int fontSize, boolean isSelected) {
        char markChar = '\0';
        // A leading '@' names an extra character that breaks lines like '\n'.
        if(text.charAt(0) == '@') {
            markChar = text.charAt(1);
            start += 2;
            length -= 2;
        }
        message2 = text;
        lastY = width;
        colCount = height;
        fontStyle = fontSize;
        lineHeight = getFontHeight(fontSize);
        lineCount = 0;
        firstLine = 0;
        lastX = colCount / lineHeight;
        textAreaWidth = lastY;
        initialized = isSelected;
        if(isSelected) {
            textAreaWidth -= 6;
        }
        int lineWidth = 0;
        int lineStart = start;
        int nextStart = start;
        int trailingWidth = 0;
        int end = start + length;
        int breakIndex = start;
        int lastSpace = start;
        for(int pos = start; pos < end; ++pos) {
            char ch;
            if(isNewline(ch = text.charAt(pos)) || ch == markChar) {
                cellBuffer[lineCount++] = (lineStart << 16) | (pos - lineStart);
                lineStart = pos + 1;
                lineWidth = 0;
                nextStart = pos + 1;
                trailingWidth = 0;
                continue;
            }
            int charW = charWidth2(ch, fontSize);
            int newWidth = lineWidth + charW;
            if(isSpace(ch)) {
                if(lastSpace < pos - 1) {
                    breakIndex = pos;
                }
                nextStart = pos + 1;
                lastSpace = pos;
                trailingWidth = 0;
                lineWidth = newWidth;
                continue;
            }
            if(newWidth > textAreaWidth) {
                if(nextStart > lineStart) {
                    cellBuffer[lineCount++] = (lineStart << 16) | (breakIndex - lineStart);
                    lineStart = nextStart;
                    lineWidth = trailingWidth + charW;
                    continue;
                }
                cellBuffer[lineCount++] = (lineStart << 16) | (pos - lineStart);
                lineStart = pos;
                lineWidth = charW;
                nextStart = pos;
                trailingWidth = charW;
                continue;
            }
            lineWidth = newWidth;
            trailingWidth += charW;
        }
        if(lineWidth > 0) {
            cellBuffer[lineCount++] = (lineStart << 16) | (end - lineStart);
        }
        if(lineCount < lastX) {
            lastX = lineCount;
        }
        return textAreaWidth;
    }

    private static final boolean isSpace(char ch) {
        if(ch == ' ' || ch == '\t') {
            return true;
        }
        return false;
    }

    private static boolean isNewline(char ch) {
        if(ch == '\n') {
            return true;
        }
        return false;
    }

    private static void drawTextLines(Graphics graphics, int x, int y, int align) {
        if(lineCount > 0) {
            int lineY = y;
            int lineX = x;
            if(align == 2) {
                lineX += textAreaWidth / 2;
            } else if(align == 3) {
                lineX += textAreaWidth;
            }
            int line = firstLine;
            int lineEnd = firstLine + lastX;
            for(; line < lineEnd; ++line) {
                int segStart = (cellBuffer[line] >> 16) & 0xffff;
                int segLength;
                if((segLength = cellBuffer[line] & 0xffff) > 0) {
                    drawAlignedText(graphics, message2, segStart, segLength, lineX, lineY, fontStyle, align);
                }
                lineY += lineHeight;
            }
            if(initialized && (lastX < lineCount)) {
                graphics.setColor(textColor);
                int barX = x + textAreaWidth + 1;
                for(int stripe = 0; stripe < 4; ++stripe) {
                    graphics.drawLine((barX + 2) - stripe / 2, y + 1 + stripe, (barX + 2) + stripe / 2, y + 1 + stripe);
                    graphics.drawLine((barX + 2) - stripe / 2, (y + colCount) - 1 - stripe, (barX + 2) + stripe / 2, (y + colCount) - 1 - stripe);
                }
                int trackSize = (colCount - 8) - 4;
                int min = Math.min((lastX * trackSize) / lineCount, colCount);
                graphics.fillRect(barX, y + 4 + 2 + (firstLine * (trackSize - min)) / (lineCount - lastX), 4, min);
            }
        }
    }

    private static void scrollBy(int delta) {
        if(delta < 0) {
            firstLine = Math.max(0, firstLine + delta);
            return;
        }
        firstLine = Math.min(lineCount - lastX, firstLine + delta);
    }

    private static int drawNumber(Graphics graphics, int value, int x, int y, int fontSize) {
        int width = 0;
        if(value < 0) {
            PuzzleCanvas.drawChar(graphics, '-', x, y, fontSize);
            width = 0 + charWidth2('-', fontSize);
            value = -value;
        }
        if(value > 9) {
            width += drawNumber(graphics, value / 10, x + width, y, fontSize);
        }
        char cha = (char) (48 + value % 10);
        PuzzleCanvas.drawChar(graphics, cha, x + width, y, fontSize);
        int total;
        return (total = width + charWidth2(cha, fontSize));
    }

    private static int measureNumber(int value, int fontSize) {
        int width = 0;
        if(value < 0) {
            width = 0 + charWidth2('-', fontSize);
            value = -value;
        }
        if(value > 9) {
            width += measureNumber(value / 10, fontSize);
        }
        int total;
        return (total = (width + charWidth2((char) (48 + value % 10), fontSize)));
    }

    private static void drawStringByIndex(Graphics graphics, int index, int x, int y, int fontSize, int align) {
        String s = strings[index];
        drawAlignedText(graphics, s, 0, s.length(), x, y, fontSize, align);
    }

    private static void drawAlignedText(Graphics graphics, String text, int start, int length, int x, int y, int fontSize, int align) {
        if(align == 2) {
            x -= substringWidth(text, start, length, fontSize) / 2;
        } else if(align == 3) {
            x -= substringWidth(text, start, length, fontSize);
        }
        drawString(graphics, text, start, length, x, y, fontSize);
    }
}
