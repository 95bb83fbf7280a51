import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int displayWidth;
    static int displayHeight;
    static boolean softKeysVisible = false;
    static int softKeyStyle = 1;
    static int softKeyBarColor = 0;
    static boolean paused = false;
    static boolean needsUpdate = false;
    static String imageResource = "/i";
    static Image[] images = new Image[43];
    static String[] strings = new String[136];
    static int textColor = 16777215;
    static String laidOutText;
    static int lineCount;
    static int firstLine;
    static int visibleLines;
    static int boxWidth;
    static int boxHeight;
    private static int layoutFont;
    private static int lineHeight;
    // Each entry packs a line's start index in the high 16 bits and its length in the low 16 bits.
    private static int[] lineSpans = new int[196];
    private static boolean scrollBarShown;
    private static int textAreaWidth;
    static final int[] FONT_SIZES = new int[]{8, 0, 16};
    static final int[] FONT_STYLES = new int[]{0,  1, 2, 4};
    static final int[] FONT_FACES = new int[]{0, 0x20, 0x40};
    static Font defaultFont;

    static {
        defaultFont = Font.getDefaultFont();
    }

    static Font[] systemFonts;

    private static void drawImage(Graphics graphics, int index, int x, int y, int anchor, int flags) {
        int imageIndex;
        if(
                (imageIndex = findImageIndex(index,
                "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index) ^ flags, 0)
                ) != -1) {
            graphics.drawImage(images[imageIndex], x, y, anchor);
        }
    }

    private static void drawImage(Graphics graphics, int index, int x, int y, int anchor) {
        PuzzleCanvas.drawImage(graphics, index, x, y, anchor, 0);
    }

    private static void drawImageIfPresent(Graphics graphics, Image image, int x, int y, int anchor) {
        if(image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    static String[] glyphData;
    static String[] glyphRanges;
    static int[] fontImages;
    static int[] fontHeights;
    static int[] fontColors;
    static boolean[] upperCaseOnly;
    static int bitmapFontCount;
    static int systemFontCount;
    static final int TYPE_COUNT = "\u001c\u001d\u001e\u001f !\"".length();
    static final int MINUS_ONE = "\u001c\u001d\u001e\u001f !\"".length() - 1;
    static final char LAST_TYPE = (char) (TYPE_COUNT - 1);
    static final int LAYER_BOMBS = TYPE_COUNT;
    static final int LAYER_LOCKS = LAYER_BOMBS + 1;
    static final int cellLastIndex = LAYER_LOCKS + 1;
    static final int INDEX_3 = cellLastIndex + 1;
    static final int INDEX_4 = INDEX_3 + 1;
    static final int INDEX_5 = INDEX_4 + 1;
    static final int INDEX_6 = INDEX_5 + 1;
    static final int INDEX_7 = INDEX_6 + 1;
    static final int LAYER_REMOVED = INDEX_7 + 1;
    static final int INDEX_9 = LAYER_REMOVED + 1;
    static final int INDEX_10 = INDEX_9 + 1;
    static final int INDEX_11 = INDEX_10 + 1;
    static final int INDEX_12 = INDEX_11 + 1;
    static final int INDEX_13 = INDEX_12 + 1;
    static final int INDEX_14 = INDEX_13 + 1;
    static final int LAYER_BLOCK = INDEX_14 + 1;
    static final int LAYER_MATCHED = LAYER_BLOCK + 1;
    static final int INDEX_17 = LAYER_MATCHED + 1;
    static final int LAYER_BLAST = INDEX_17 + 1;
    static final int INDEX_19 = LAYER_BLAST + 1;
    static final int fallingPlane = INDEX_19 + 1;
    static final int INDEX_21 = fallingPlane + 1;
    static final int INDEX_22 = INDEX_21 + 1;
    static final int INDEX_23 = INDEX_22 + 1;
    static final int INDEX_24 = INDEX_23 + 1;
    static final int INDEX_25 = INDEX_24 + 1;
    static final int INDEX_26 = INDEX_25 + 1;
    static final int SLOT_COUNT = INDEX_26 + 1 - TYPE_COUNT;
    static final int LAYER_COUNT = TYPE_COUNT + SLOT_COUNT;
    static final int[] queuedIds = new int[5];
    static final int[] enteringTypes = new int[4];
    static final int ALL_TYPES = (1 << TYPE_COUNT) - 1;
    static final long[] board = new long[LAYER_COUNT];
    static final long[] trialBoard = new long[LAYER_COUNT];
    static final long[] fallBoard = new long[LAYER_COUNT];
    static final long[] shuffleBoard = new long[LAYER_COUNT];
    static final int[] tileFrames = new int[36];
    static final long[] groupMasks = new long[13];
    static final int[] groupTypes = new int[13];
    static final int[] slotSecondValues = new int[13];
    static final boolean[] groupAnchored = new boolean[13];
    static final int[] slotOwners = new int[10];
    static final int[] cellValues = new int[30];
    static final int[] cursorCols = new int[30];
    static final int[] pieceRows = new int[30];
    static final int[] pieceCols = new int[30];
    static final boolean[] active30 = new boolean[30];
    static final int[] colCounts = new int[30];
    static final int[] pathLengths = new int[12];
    static final int[] pathStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] removalTimers = new int[36];
    static final int[] removedTypes = new int[36];
    static final int[] stack = new int[36];
    static final int[] searchStack = new int[36];
    static final int[] fallDistances = new int[36];
    static int maxLockChance = 0;
    static int maxLocks = 0;
    static boolean locksEnabled = true;
    static int blockCell = -1;
    static boolean firstMatchNotified = false;
    static int blockType = -1;
    static boolean blockPlaced = false;
    static int shiftColumn = -1;
    static int shiftAmount = -1;
    static int shiftBase = -1;
    static boolean groupOfSeven = false;
    static boolean groupOfEight = false;
    static boolean hintShown = false;
    static boolean undoAvailable = false;
    static boolean resetRequested = false;
    static long tilesCleared = 0L;
    static boolean threeGroups = false;
    static boolean fourGroups = false;
    static int lives = 2;
    static boolean reshuffling = false;
    static long columnMask = 0x41041041L;
    static int groupCount;
    static int activeRow;
    static int activeColumn;
    static int stackSize;
    static int partnerRow = -1;
    static int partnerColumn = -1;
    static int rowSlide;
    static int columnSlide;
    static int maxFall;
    static int fallSteps;
    static int cursorStepX;
    static int cursorStepY;
    static int comboIndex = -1;
    static int menuPrevious = -1;
    static int menuTop = -1;
    static int comboLevel = 1;
    static int lockRingSize = -1;
    static int nextLockRingSize = -1;
    static long appearingLocks = 0L;
    static int shuffleFrame;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static boolean sliding;
    static boolean viewScrolling;
    static int hudScore = 0;
    static int hudScoreLag;
    static int levelProgress = 0;
    static int progressGoal;
    static int levelScore = 0;
    static int hintRow;
    static int hintColumn;
    static int hintRowTo;
    static int hintColumnTo;
    static boolean blocksEnabled = true;
    static int frameTick;
    static int cursorRow = -1;
    static int cursorColumn = 3;
    static int hitCount = -1;
    static int lastCol = -1;
    static int bonusPoints = 0;
    static int outlinedGroups = 0;
    static long triggeredBombs;
    static boolean skipSpawn = false;
    static boolean shuffleDone = false;
    static int shuffleRow = 0;
    static long animMask = 0L;
    static int dirtyRows = -1;
    static int dirtyCols = -1;
    static int flags;
    static boolean menuMusicOn = false;
    static int flagsCopy;
    static int menuId;
    static final boolean[] awardUnlocked = new boolean["UVWXYZ[\\]^_`abcdef".length()];
    static final int[] awardOrder = new int["UVWXYZ[\\]^_`abcdef".length()];
    static int awardIndex = 0;
    static final String[] menuItems = new String[32];
    static int itemCount;
    static int menuCursor;
    static int screenTicks;
    static boolean gameOver = false;
    static int screenState = 1;
    static int resumeScreen = -1;
    static final int[] emptyIndices = new int[]{};
    static final int[] emptyOffsets = new int[]{};
    static int phaseTicks = 0;
    static int resumePhaseTicks = 0;
    static int lastSelect = -1;
    static int nameSlot = 0;
    static int nameChar = 0;
    static int creditsScroll;
    static String descriptionIds = null;
    static final int[] sparkles = new int[16];
    static int awardTextWidth = 0;
    static int descriptionWidth;
    static boolean locksVisible;
    static boolean screenDirty = true;
    static int slideFrames = 10;
    static int boardOriginX = 0;
    static int boardOriginY = 0;
    static int cellPadding;
    static int boardX;
    static int boardY;
    static int scoreY;
    static int labelOffset;
    static int boardSize;
    static final int[] palette;
    static final int[] gaugeColors;
    static final int[][] groupPaths;
    static final int[] particles;
    static final int[] bombDots;
    static int particleCount;
    static boolean boardVisible;
    static int scoreProgress;
    static int litIndicators;
    static int clipHeight;
    static int maxPathLength;
    static int effectTimer;
    static int gaugeColorIndex;
    static int colorShift;
    static boolean blinkOn;
    static final int[] edgeStarts;
    static final int[] edgeEnds;
    static int fallOffset;
    static final int[] tileSlots;
    static int lostLifeFrames;
    static Image splashImage;
    static Image iconImage;
    static Image backgroundImage;
    static Image badgeImage;
    static boolean refreshPending;
    static boolean indicatorsFull;
    static int tileFrameCycle;
    static int lastTileFrame;
    static boolean fullRedraw;
    static final Image boardImage;
    static final Graphics boardGraphics;
    static boolean fallDone;
    static int lastShownScore;
    private static boolean musicEnabled;
    private static Player currentPlayer;
    private static String[] soundUrls;
    private static Object[] soundData;
    private static String soundResource;
    private static final String[] contentTypes;
    private static boolean soundLooping;
    private static int playingSound;
    private static int soundToResume;
    private static int heldKeys;
    private static int pressedKeys;
    private static boolean numericInput;
    private static int softKeyMargin;
    static String[] softKeyTexts;
    static int[] softKeySides;
    static int[] softKeys;
    static int softKeyFontHeight;
    private static int loadedImageSet;
    static int loadProgress;
    static long lastRepaintTime;
    static long loadStartTime;
    static final Random random;
    static byte[] paletteData;
    static short[] paletteOffsets;
    private static int[] crcTable;
    static byte[] pngBuffer;

    static {
        boardX = 0;
        boardY = 0;
        scoreY = 0;
        labelOffset = 54;
        boardSize = 114;
        palette = new int[]{0xE02020, 0x20C020, 0x3060F0, 0xF0E020, 0xB040E0, 0xF08020};
        gaugeColors = new int[]{0xFFFF00, 0xFFE000, 0xFFC000, 0xFFA000, 0xFF8000, 0xFF6000, 0xFF4000, 0xFF2000, 0xFF4000, 0xFF6000, 0xFF8000, 0xFFA000, 0xFFC000, 0xFFE000};
        groupPaths = new int[12][64];
        particles = new int[40];
        bombDots = new int[40];
        particleCount = 0;
        scoreProgress = 0;
        litIndicators = 0;
        maxPathLength = 0;
        effectTimer = 0;
        gaugeColorIndex = 13;
        colorShift = 12288;
        blinkOn = false;
        edgeStarts = new int[128];
        edgeEnds = new int[128];
        fallOffset = 0;
        tileSlots = new int[16];
        lostLifeFrames = -1;
        splashImage = null;
        iconImage = null;
        backgroundImage = null;
        badgeImage = null;
        refreshPending = false;
        indicatorsFull = false;
        fullRedraw = true;
        boardImage = Image.createImage(boardSize, boardSize);
        boardGraphics = boardImage.getGraphics();
        lastShownScore = -1;
        musicEnabled = true;
        currentPlayer = null;
        soundUrls = new String[22];
        soundData = new Object[22];
        soundResource = "/m";
        contentTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/x-tone-seq"};
        playingSound = -1;
        soundToResume = -1;
        heldKeys = 0;
        pressedKeys = 0;
        numericInput = false;
        softKeyMargin = 0;
        softKeys = new int[2];
        loadedImageSet = 0;
        loadProgress = -1;
        lastRepaintTime = 0L;
        random = new Random();
    }

    private static void loadImage(int idx, byte[] arr, int arrStart, int arrLen) {
        char ch2;
        // Low flag bits select the mirror/rotation applied when an image reuses another one.
        int flags = ((ch2 = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(idx)) & 11);
        int key = ch2 ^ flags;
        int imageIndex;
        if((imageIndex = findImageIndex(idx, key, 11)) != -1) {
            if(((flags & 8) != 0) && (("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageIndex) & 8) != 0)) {
                flags ^= 3;
            }
            flags ^= "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageIndex) & 11;
        }
        if((imageIndex == -1) && (key != 0)) {
            arr = decodeImageData(arr, arrStart, arrLen, key);
            arrStart = 0;
        }
        Image image;
        if(imageIndex == -1) {
            image = Image.createImage(arr, arrStart, arrLen);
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
            fullRedraw = true;
            needsUpdate = false;
        }
        if(loadProgress < 0) {
            if(Game.started) {
                paintFrame(graphics);
                if(softKeysVisible) {
                    drawSoftKeys(graphics, 0xffffff, softKeyStyle, softKeyBarColor);
                }
            }
            return;
        }
        drawLoadingScreen(graphics);
    }

    private static void paintFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintGame(graphics);
        drawScreen(graphics);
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
        displayWidth = 128;
        displayHeight = 160;
        updateScreenSize();
    }

    private static void updateScreenSize() {
        screenWidth = displayWidth;
        screenHeight = displayHeight;
        if(softKeysVisible && softKeyStyle == 1) {
            screenHeight -= getBarHeight();
        }
        centerX = (screenWidth >> 1) + (screenWidth & 1);
        centerY = (screenHeight >> 1) + (screenHeight & 1);
    }

    protected final void hideNotify() {
        playSound(-1, 2);
        paused = true;
        Game.instance.pauseApp();
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        playSound(-1, 3);
        clearKeys();
        paused = false;
        needsUpdate = true;
    }

    private static void loadSplash() {
        loadSplashImages();
    }

    static void loadLanguage(int language) {
        if(strings[0] == null) {
            loadStrings("/l", 0, 10);
        }
        loadStrings("/" + strings["\u0005\u0006\u0007\b\t".charAt(language)], 10, 126);
    }

    private static void loadStrings(String path, int start, int count) {
        DataInputStream dis = null;
        try {
            InputStream is = path.getClass().getResourceAsStream(path);
            dis = new DataInputStream(is);
            for(int idx = 0; idx < count; ++idx) {
                strings[start + idx] = dis.readUTF();
            }
            dis.close();
            return;
        } catch(Exception exception) {
            closeStream(dis);
            return;
        }
    }

    static int measureText(int index, int width, int height, int fontSize, boolean scrollBar) {
        return layoutText(strings[index], 0, strings[index].length(), width, height, fontSize,  scrollBar);
    }

    private static int layoutText(String text, int start, int length, int width, int height, int fontSize, boolean scrollBar) {
        char markChar = '\0';
        // A leading '@' names an extra character that breaks lines like '\n'.
        if(text.charAt(0) == '@') {
            markChar = text.charAt(1);
            start += 2;
            length -= 2;
        }
        laidOutText = text;
        boxWidth = width;
        boxHeight = height;
        layoutFont = fontSize;
        lineHeight = fontHeight(fontSize);
        lineCount = 0;
        firstLine = 0;
        visibleLines = boxHeight / lineHeight;
        textAreaWidth = boxWidth;
        scrollBarShown = scrollBar;
        if(scrollBar) {
            textAreaWidth -= 6;
        }
        int lineWidth = 0;
        int lineStart = start;
        int nextStart = start;
        int trailingWidth = 0;
        int end = start + length;
        int breakIndex = start;
        int lastSpace = start - 1;
        for(int pos = start; pos < end; ++pos) {
            char ch;
            if(isNewline(ch = text.charAt(pos)) || ch == markChar) {
                lineSpans[lineCount++] = (lineStart << 16) | (pos - lineStart);
                lineStart = pos + 1;
                lineWidth = 0;
                nextStart = pos + 1;
                trailingWidth = 0;
                continue;
            }
            int charW = charWidth(ch, fontSize);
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
                    lineSpans[lineCount++] = (lineStart << 16) | (breakIndex - lineStart);
                    lineStart = nextStart;
                    lineWidth = trailingWidth + charW;
                    continue;
                }
                lineSpans[lineCount++] = (lineStart << 16) | (pos - lineStart);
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
            lineSpans[lineCount++] = (lineStart << 16) | (end - lineStart);
        }
        if(lineCount < visibleLines) {
            visibleLines = lineCount;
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
            int lineEnd = firstLine + visibleLines;
            for(; line < lineEnd; ++line) {
                int segStart = (lineSpans[line] >> 16) & 0xffff;
                int segLength;
                if((segLength = lineSpans[line] & 0xffff) > 0) {
                    drawAlignedText(graphics, laidOutText, segStart, segLength, lineX, lineY, layoutFont, align);
                }
                lineY += lineHeight;
            }
            if(scrollBarShown && (visibleLines < lineCount)) {
                graphics.setColor(textColor);
                int barX = x + textAreaWidth + 1;
                for(int stripe = 0; stripe < 4; ++stripe) {
                    graphics.drawLine((barX + 2) - stripe / 2, y + 1 + stripe, (barX + 2) + stripe / 2, y + 1 + stripe);
                    graphics.drawLine((barX + 2) - stripe / 2, (y + boxHeight) - 1 - stripe, (barX + 2) + stripe / 2, (y + boxHeight) - 1 - stripe);
                }
                int trackSize = (boxHeight - 8) - 4;
                int min = Math.min((visibleLines * trackSize) / lineCount, boxHeight);
                graphics.fillRect(barX, y + 4 + 2 + (firstLine * (trackSize - min)) / (lineCount - visibleLines), 4, min);
            }
        }
    }

    private static void scrollBy(int delta) {
        if(delta < 0) {
            firstLine = Math.max(0, firstLine + delta);
            return;
        }
        firstLine = Math.min(lineCount - visibleLines, firstLine + delta);
    }

    private static int drawNumber(Graphics graphics, int value, int x, int y, int fontSize) {
        int width = 0;
        if(value < 0) {
            PuzzleCanvas.drawChar(graphics, '-', x, y, fontSize);
            width = 0 + charWidth('-', fontSize);
            value = -value;
        }
        if(value > 9) {
            width += drawNumber(graphics, value / 10, x + width, y, fontSize);
        }
        char cha = (char) (48 + value % 10);
        PuzzleCanvas.drawChar(graphics, cha, x + width, y, fontSize);
        return width + charWidth(cha, fontSize);
    }

    private static int measureNumber(int value, int fontSize) {
        int width = 0;
        if(value < 0) {
            width = 0 + charWidth('-', fontSize);
            value = -value;
        }
        if(value > 9) {
            width += measureNumber(value / 10, fontSize);
        }
        return width + charWidth((char) (48 + value % 10), fontSize);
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
        drawSubstring(graphics, text, start, length, x, y, fontSize);
    }

    private static void loadFonts() {
        DataInputStream dataInputStream = null;
        try {
            Runtime.getRuntime().gc();
            final InputStream inputStream = "/f".getClass().getResourceAsStream("/f");
            dataInputStream = new DataInputStream(inputStream);
            final int bitmapCount = dataInputStream.readByte() & 0xFF;
            bitmapFontCount = bitmapCount;
            if (bitmapCount > 0) {
                glyphData = new String[bitmapCount];
                glyphRanges = new String[bitmapCount];
                fontHeights = new int[bitmapCount];
                upperCaseOnly = new boolean[bitmapCount];
                fontImages = new int[bitmapCount];
                for (int i = 0; i < bitmapCount; ++i) {
                    fontImages[i] = 0xFFFF & dataInputStream.readShort();
                    fontHeights[i] = 0xFF & dataInputStream.readByte();
                    upperCaseOnly[i] = (0xFF & dataInputStream.readByte()) != 0;
                    glyphData[i] = dataInputStream.readUTF();
                    glyphRanges[i] = dataInputStream.readUTF();
                }
            }
            final int systemCount = dataInputStream.readByte() & 0xFF;
            systemFontCount = systemCount;
            if (systemCount > 0) {
                systemFonts = new Font[systemCount];
                fontColors = new int[systemFontCount];
                for (int i = 0; i < systemCount; ++i) {
                    final byte sizeFlags = dataInputStream.readByte();
                    int size = 0;
                    for (int j = 0; j < FONT_SIZES.length; ++j) {
                        if ((sizeFlags & 1 << j) != 0) {
                            size = FONT_SIZES[j];
                            break;
                        }
                    }
                    int style = 0;
                    final byte styleFlags = dataInputStream.readByte();
                    for (int j = 0; j < FONT_STYLES.length; ++j) {
                        if ((styleFlags & 1 << j) != 0) {
                            style |= FONT_STYLES[j];
                        }
                    }
                    int face = 0;
                    final byte faceFlags = dataInputStream.readByte();
                    for (int j = 0; j < FONT_FACES.length; ++j) {
                        if ((faceFlags & 1 << j) != 0) {
                            face = FONT_FACES[j];
                            break;
                        }
                    }
                    fontColors[i] = dataInputStream.readInt();
                    systemFonts[i] = Font.getFont(face, style, size);
                }
            }
            dataInputStream.close();
            Runtime.getRuntime().gc();
        }
        catch (Exception ex) {
            closeStream(dataInputStream);
        }
    }

    // Returns the index of the glyph's three metric chars in glyphData, or -1 if the font lacks it.
    private static int glyphOffset(char c, final int font) {
        if (upperCaseOnly[font] && c != '\u00df') {
            c = Character.toUpperCase(c);
        }
        final String ranges = glyphRanges[font];
        final int length = ranges.length();
        int glyphIndex = 0;
        for (int i = 0; i < length; i += 2) {
            final char first = ranges.charAt(i);
            final char last = ranges.charAt(i + 1);
            if (c >= first && c <= last) {
                return (glyphIndex + c - first) * 3;
            }
            glyphIndex += last - first + 1;
        }
        return -1;
    }

    private static int fontHeight(final int font) {
        if (font < bitmapFontCount) {
            return fontHeights[font];
        }
        return systemFonts[font - bitmapFontCount].getHeight();
    }

    private static int charWidth(final char c, final int font) {
        if (font < bitmapFontCount) {
            final int offset;
            if ((offset = glyphOffset(c, font)) >= 0) {
                return glyphData[font].charAt(offset + 2);
            }
            return defaultFont.charWidth(c);
        }
        return systemFonts[font - bitmapFontCount].charWidth(c);
    }

    private static int charsWidth(final char[] array, final int start, final int count, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += charWidth(array[i], font);
        }
        return width;
    }

    static int stringWidth(final String s, final int font) {
        int width = 0;
        for (int i = 0, length = s.length(); i < length; ++i) {
            width += charWidth(s.charAt(i), font);
        }
        return width;
    }

    private static int substringWidth(final String s, final int start, final int count, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += charWidth(s.charAt(i), font);
        }
        return width;
    }

    private static int drawChar(final Graphics graphics, final char c, final int x, final int y, final int font) {
        int width;
        if (font < bitmapFontCount) {
            final int offset;
            if ((offset = glyphOffset(c, font)) >= 0) {
                width = glyphData[font].charAt(offset + 2);
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                graphics.clipRect(x, y, width, fontHeights[font]);
                drawImage(graphics, fontImages[font], x - glyphData[font].charAt(offset + 0), y - glyphData[font].charAt(offset + 1), 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else {
                graphics.setFont(defaultFont);
                graphics.drawChar(c, x, y, 20);
                width = defaultFont.charWidth(c);
            }
        }
        else {
            final int index = font - bitmapFontCount;
            final Font systemFont = systemFonts[index];
            graphics.setFont(systemFont);
            if (fontColors[index] >= 0) {
                graphics.setColor(fontColors[index]);
            }
            graphics.drawChar(c, x, y, 20);
            width = systemFont.charWidth(c);
        }
        return width;
    }

    private static int drawChars(final Graphics graphics, final char[] array, final int start, final int count, final int x, final int y, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += drawChar(graphics, array[i], x + width, y, font);
        }
        return width;
    }

    private static int drawSubstring(final Graphics graphics, final String s, final int start, final int count, final int x, final int y, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += drawChar(graphics, s.charAt(i), x + width, y, font);
        }
        return width;
    }

    static void resetSlots() {
        for (int i = 0; i < 5; ++i) {
            queuedIds[i] = -1;
        }
        for (int i = 0; i < cellValues.length; ++i) {
            cellValues[i] = -1;
        }
    }

    // Works out how far each remaining cell falls once the removed cells are gone.
    static void computeFalls() {
        final long removed = board[LAYER_REMOVED];
        maxFall = 0;
        shiftAmount = 0;
        shiftColumn = -1;
        for (int i = 0; i < fallDistances.length; ++i) {
            fallDistances[i] = 0;
        }
        for (int i = 0; i < 36; ++i) {
            final long bit = 1L << i;
            if ((removed & bit) != 0L) {
                final int type = layerOf(bit, board);
                removalTimers[i] = -1;
                removedTypes[i] = type;
                fallDistances[i] = -1;
                if (i >= 6) {
                    for (int j = i - 6; j >= 0; j -= 6) {
                        if ((removed & 1L << j) == 0L) {
                            ++fallDistances[j];
                            if (fallDistances[j] > maxFall) {
                                maxFall = fallDistances[j];
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 36; ++i) {
            if (fallDistances[i] < 0) {
                int below = 1;
                int inColumn = 0;
                for (int k = i % 6; k < i % 6 + 36; k += 6) {
                    if (fallDistances[k] < 0) {
                        if (k > i) {
                            ++below;
                        }
                        ++inColumn;
                    }
                }
                // Removed cells store -(cells below << 16 | removed cells in the column).
                fallDistances[i] = -(below << 16 | inColumn);
                if (inColumn > maxFall) {
                    maxFall = inColumn;
                }
            }
        }
        final boolean blockKept = (removed & board[LAYER_BLOCK]) == 0L;
        if (blockKept && blockCell >= 0 && (fallDistances[blockCell] != 0 || fallDistances[blockCell + 1] != 0)) {
            int leftCount = 0;
            int rightCount = 0;
            for (int k = blockCell + 12; k < 36; k += 6) {
                if (fallDistances[k] < 0) {
                    ++leftCount;
                }
                if (fallDistances[k + 1] < 0) {
                    ++rightCount;
                }
            }
            if (leftCount > rightCount) {
                shiftColumn = blockCell % 6 + 1;
                shiftAmount = leftCount - rightCount;
                shiftBase = rightCount;
            }
            else if (rightCount > leftCount) {
                shiftColumn = blockCell % 6;
                shiftAmount = rightCount - leftCount;
                shiftBase = leftCount;
            }
            else {
                shiftColumn = -1;
                shiftAmount = 0;
                shiftBase = 0;
            }
            if (shiftColumn >= 0) {
                for (int k = shiftColumn; k < 36; k += 6) {
                    int distance;
                    if (fallDistances[k] >= 0) {
                        fallDistances[k] += shiftAmount;
                        distance = fallDistances[k];
                    }
                    else {
                        final int below = -fallDistances[k] >> 16;
                        distance = (-fallDistances[k] & 0xFFFF) + shiftAmount;
                        fallDistances[k] = -(below << 16 | distance);
                    }
                    if (distance > maxFall) {
                        maxFall = distance;
                    }
                }
            }
        }
        int step = 6;
        int rest = maxFall * 19;
        int steps = 0;
        while (rest > step) {
            rest -= step;
            if (step < 20) {
                step += 3;
            }
            ++steps;
        }
        fallSteps = steps;
        Game.state = 6;
    }

    // Bombs inside matched groups blast their neighbourhood; bombs caught in a blast go off too.
    static void detonateBombs() {
        triggeredBombs = 0L;
        long hit = 0L;
        long blast = 0L;
        final long bombs;
        if ((bombs = board[LAYER_BOMBS]) == 0L) {
            return;
        }
        for (int i = 0; i < groupCount; ++i) {
            hit |= bombs & groupMasks[i];
        }
        if (hit == 0L) {
            return;
        }
        long remaining = bombs & ~hit;
        long edge = 0xfe186187fL & hit;
        long inner = ~0xfe186187fL & hit;
        long corners = edge & 0x840000021L;
        for (int cell = findSetBitFrom(hit, 0); cell != -1; cell = findSetBitFrom(hit, 0)) {
            final long bit = 1L << cell;
            if ((hit & bit) != 0L) {
                if (corners != 0L) {
                    if ((corners & 1L) != 0L) {
                        blast |= 0xc2L;
                        hit |= remaining & 0xc2L;
                    }
                    if ((corners & 0x40000000L) != 0L) {
                        blast |= 0x83000000L;
                        hit |= remaining & 0x83000000L;
                    }
                    if ((corners & 0x20L) != 0L) {
                        blast |= 0xc10L;
                        hit |= remaining & 0xc10L;
                    }
                    if ((corners & 0x800000000L) != 0L) {
                        blast |= 0x430000000L;
                        hit |= remaining & 0x430000000L;
                    }
                }
                if (edge != 0L) {
                    final long top = edge & 0x1eL;
                    final long bottom = edge & 0x780000000L;
                    final long left = edge & 0x1041040L;
                    final long right = edge & 0x20820800L;
                    if (top != 0L) {
                        for (int i = 1; i < 5; ++i) {
                            if ((top & 1L << i) != 0L) {
                                final long area = 453L << i - 1;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                    if (bottom != 0L) {
                        for (int i = 1; i < 5; ++i) {
                            if ((bottom & 1L << i + 30) != 0L) {
                                final long area = 5486149632L << i - 1;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                    if (left != 0L) {
                        for (int i = 6; i < 25; i += 6) {
                            if ((left & 1L << i) != 0L) {
                                final long area = 12419L << i - 6;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                    if (right != 0L) {
                        for (int i = 11; i < 30; i += 6) {
                            if ((right & 1L << i) != 0L) {
                                final long area = 197680L << i - 11;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                }
                if (inner != 0L) {
                    for (int i = findSetBitFrom(inner, 0); i != -1; i = findSetBitFrom(inner, i + 1)) {
                        final long area = 28999L << i - 7;
                        blast |= area;
                        hit |= remaining & area;
                    }
                }
            }
            hit &= ~bit;
            if ((bit & remaining) > 0L) {
                remaining &= ~bit;
            }
            corners = (edge = 0xfe186187fL & hit) & 0x840000021L;
            inner = ~0xfe186187fL & hit;
        }
        if ((blast & board[LAYER_BLOCK]) != 0L) {
            blast |= board[LAYER_BLOCK];
        }
        board[LAYER_REMOVED] |= blast & 0xfffffffffL;
        triggeredBombs = bombs & board[LAYER_REMOVED];
        board[LAYER_BLAST] = 0L;
        for (int row = 0; row < 6; ++row) {
            long rowBits = 0L;
            for (int col = 0; col < 6; ++col) {
                if ((blast & cellBit(col, row)) > 0L) {
                    rowBits += 1L << col;
                }
            }
            if (rowBits != 0L) {
                long fill;
                fill = rowBits | rowBits >> 1;
                fill |= fill >> 2;
                fill |= fill >> 4;
                fill |= fill >> 8;
                fill |= fill >> 16;
                fill |= fill >> 32;
                setRowBits(row, LAYER_BLAST, (0xffffffffffffffc0L ^ ~rowBits) & fill, board);
            }
        }
        final long blockBlast;
        if ((blockBlast = board[LAYER_BLOCK] & board[LAYER_BLAST]) != 0L) {
            for (int row = 0; row < 6; ++row) {
                long rowBits = 0L;
                for (int col = 0; col < 6; ++col) {
                    if ((blockBlast & cellBit(col, row)) > 0L) {
                        rowBits += 1L << col;
                    }
                }
                if (rowBits != 0L) {
                    long fill;
                    fill = rowBits | rowBits >> 1;
                    fill |= fill >> 2;
                    fill |= fill >> 4;
                    fill |= fill >> 8;
                    fill |= fill >> 16;
                    fill |= fill >> 32;
                    setRowBits(row, LAYER_BLAST, (0xffffffffffffffc0L ^ ~rowBits) & fill, board);
                }
            }
        }
    }

    private static void push(final int cell) {
        stack[stackSize++] = cell;
    }

    private static int pop() {
        return stack[--stackSize];
    }

    // Flood-fills connected cells of the same type and records every group of three or more.
    static void findGroups(final long[] layers, final boolean notify) {
        layers[LAYER_MATCHED] = 0L;
        long visited = 0L;
        long sameType = -1L;
        groupCount = 0;
        for (int i = 0; i < 36; ++i) {
            final long bit;
            final int type;
            if ((type = layerOf(bit = 1L << i, layers)) >= 0 && type < layers.length) {
                sameType = layers[type];
            }
            if ((visited & bit) != 0L) {
                continue;
            }
            stackSize = 0;
            int size = 1;
            long group;
            if ((bit & layers[LAYER_BLOCK]) != 0L) {
                if (blockCell != i) {
                    continue;
                }
                pushBlockCells();
                group = 195L << blockCell;
            }
            else {
                push(i);
                group = bit;
            }
            while (stackSize > 0) {
                final int cell = pop();
                final int row = cell / 6;
                final int col = cell % 6;
                if (col < 5) {
                    final long next = 1L << cell + 1;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell + 1);
                            group |= next;
                        }
                        ++size;
                    }
                }
                if (row < 5) {
                    final long next = 1L << cell + 6;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell + 6);
                            group |= next;
                        }
                        ++size;
                    }
                }
                if (col > 0) {
                    final long next = 1L << cell - 1;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell - 1);
                            group |= next;
                        }
                        ++size;
                    }
                }
                if (row > 0) {
                    final long next = 1L << cell - 6;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell - 6);
                            group |= next;
                        }
                        ++size;
                    }
                }
            }
            if (size >= 3) {
                groupTypes[groupCount] = type;
                groupMasks[groupCount++] = group;
            }
            visited |= group;
        }
        if (groupCount == 0) {
            outlinedGroups = 0;
        }
        if (groupCount > 0 && notify && comboLevel < 2) {
            buildPathPoints();
            for (int i = 0; i < groupCount; ++i) {
                layers[LAYER_MATCHED] |= groupMasks[i];
            }
            if (!firstMatchNotified && comboLevel == 1) {
                firstMatchNotified = true;
                Game.events[Game.eventCount] = 99;
                ++Game.eventCount;
            }
        }
    }

    // Pushes the four cells of the 2x2 block.
    private static void pushBlockCells() {
        push(blockCell);
        push(blockCell + 1);
        push(blockCell + 6);
        push(blockCell + 6 + 1);
    }

    private static void placeBlock(final int cell, int type) {
        int leftCount = 0;
        int rightCount = 0;
        final int column;
        for (int i = column = cell % 6; i < 36; i += 6) {
            if (fallDistances[i] < 0) {
                ++leftCount;
            }
            if (fallDistances[i + 1] < 0) {
                ++rightCount;
            }
        }
        shiftColumn = -1;
        shiftAmount = 0;
        if (rightCount < leftCount) {
            shiftAmount = leftCount - rightCount;
            shiftColumn = column + 1;
        }
        else if (rightCount > leftCount) {
            shiftAmount = rightCount - leftCount;
            shiftColumn = column;
        }
        int leftSeen = 0;
        int rightSeen = 0;
        blockCell = cell;
        board[LAYER_BLOCK] = 0L;
        for (int i = column + 30; i >= 0; i -= 6) {
            if (fallDistances[i] < 0) {
                ++leftSeen;
                if (column == shiftColumn) {
                    if (leftSeen == 1) {
                        board[LAYER_BLOCK] |= 1L << i;
                    }
                    else if (leftSeen == 2) {
                        blockCell = i;
                        board[LAYER_BLOCK] |= 1L << i;
                    }
                }
                else if (leftSeen == shiftAmount + 1) {
                    board[LAYER_BLOCK] |= 1L << i;
                }
                else if (leftSeen == shiftAmount + 2) {
                    blockCell = i;
                    board[LAYER_BLOCK] |= 1L << i;
                }
            }
            if (fallDistances[i + 1] < 0) {
                ++rightSeen;
                if (column != shiftColumn) {
                    if (rightSeen < 3) {
                        board[LAYER_BLOCK] |= 1L << i + 1;
                    }
                }
                else if (rightSeen > shiftAmount && rightSeen < shiftAmount + 3) {
                    board[LAYER_BLOCK] |= 1L << i + 1;
                }
            }
        }
        if (type < 0 || type >= LAST_TYPE) {
            type = randomInt(LAST_TYPE);
        }
        blockType = type;
        blockPlaced = true;
        for (int i = 0; i < LAYER_COUNT; ++i) {
            if (i != LAYER_BLOCK) {
                board[i] &= ~board[LAYER_BLOCK];
            }
        }
        board[type] |= board[LAYER_BLOCK];
    }

    // Returns the first type layer that has any of the given cells set, or -1.
    static int layerOf(final long cells, final long[] layers) {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            if ((layers[i] & cells) != 0L) {
                return i;
            }
        }
        return -1;
    }

    private static long cellBit(int col, int row) {
        return 1L << (row * 6 + col);
    }

    /* ================================================
     * Permitir manipular bits en una máscara de bits
     * ================================================ */

    private static void setBits(long mask, int layer, long[] layers) { // activa bits en una máscara de estado de celdas
        layers[layer] |= mask;
    }

    private static boolean hasBits(long mask, int layer, long[] layers) { // comprueba si hay bits en una máscara de estado de celdas
        return (layers[layer] & mask) != 0;
    }

    private static void clearBits(long mask, int layer, long[] layers) { // borra bits en una máscara de estado de celdas
        layers[layer] &= ~mask;
    }

    /* ==========================================================================
     * Reservar una fila específica dentro de un conjunto de máscaras de estado
     * ========================================================================== */

    static void putInLayer(long[] layers, int layer, long cells) { // deja los bits de la máscara solo en la fila indicada
        for (int i = 0; i < LAYER_COUNT; ++i) {
            layers[i] &= ~cells;
        }
        layers[layer] |= cells;
    }

    private static long getRowBits(int row, int layer, long[] layers) { // obtiene el valor de una celda en una máscara de estado de celdas
        return layers[layer] >> row * 6 & 63L;
    }

    private static void setRowBits(int row, int layer, long value, long[] layers) { // activa un valor de una celda en una máscara de estado de celdas
        int shift = row * 6;
        layers[layer] &= ~(63L << shift);
        layers[layer] |= (value << shift);
    }

    /* =======================================================================
     * Movimiento de las filas del tablero hacia la izquierda o derecha
     * ======================================================================= */

    /**
     * Row rotation.
     */
    static void moveRow(int row, boolean forward, long[] cells, boolean notify) {
        if (blockCell != -1 && blockRowSide(row, cells) != 0) {
            int selCol = blockCell % 6;

            if (forward) {
                if (selCol >= 4) {
                    return;
                }
                ++blockCell;
            } else {
                if (selCol <= 0) {
                    return;
                }
                --blockCell;
            }
        }

        for (int layer = 0; layer < LAYER_COUNT; ++layer) {
            long bits = getRowBits(row, layer, cells);
            bits = rotateBits(bits, forward);
            setRowBits(row, layer, bits, cells);

            if (((getRowBits(row, LAYER_BLOCK, cells)) & 63L) != 0) {
                if (row == 0) {
                    bits = getRowBits(row + 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setRowBits(row + 1, layer, bits, cells);

                } else if (row == 5) {
                    bits = getRowBits(row - 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setRowBits(row - 1, layer, bits, cells);

                } else if (((getRowBits(row - 1, LAYER_BLOCK, cells)) & 63L) != 0) {
                    bits = getRowBits(row - 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setRowBits(row - 1, layer, bits, cells);

                } else {
                    bits = getRowBits(row + 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setRowBits(row + 1, layer, bits, cells);
                }
            }
        }

        if (forward) {
            int start = row * 6;
            int end = start + 6 - 1;
            int last = tileFrames[end];

            for (int k = end; k > start; --k) {
                tileFrames[k] = tileFrames[k - 1];
            }

            tileFrames[start] = last;

        } else {
            int start = row * 6;
            int end = start + 6 - 1;
            int first = tileFrames[start];

            for (int k = start; k < end; ++k) {
                tileFrames[k] = tileFrames[k + 1];
            }

            tileFrames[end] = first;
        }

        findGroups(cells, notify);
    }

    private static long getColumnBits(int col, int layer, long[] layers) {
        long bits = 0L;

        for (int bit = 0; bit < 6; ++bit) {
            if ((layers[layer] & cellBit(col, bit)) > 0L) {
                bits += 1L << bit;
            }
        }

        return bits;
    }

    private static void setColumnBits(int col, int layer, long bits, long[] layers) {
        for (int bit = 0; bit < 6; ++bit) {
            clearBits(cellBit(col, bit), layer, layers);
        }

        for (int bit = 0; bit < 6; ++bit) {
            if ((bits & 1 << bit) > 0L) {
                setBits(cellBit(col, bit), layer, layers);
            }
        }
    }


    /*
     * Column rotation.
     */
    static void moveColumn(int col, boolean forward, long[] cells, boolean notify) {
        if (blockCell != -1 && blockColumnSide(col, cells) != 0) {

            int selRow = blockCell / 6;

            if (forward) {
                if (selRow >= 4) {
                    return;
                }
                blockCell += 6;
            } else {
                if (selRow <= 0) {
                    return;
                }
                blockCell -= 6;
            }
        }

        for (int layer = 0; layer < LAYER_COUNT; ++layer) {
            long bits = getColumnBits(col, layer, cells);
            bits = rotateBits(bits, forward);
            setColumnBits(col, layer, bits, cells);

            if ((getColumnBits(col, LAYER_BLOCK, cells)
                    & 63L) != 0L) {
                if (col == 0) {
                    bits = getColumnBits(col + 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setColumnBits(col + 1, layer, bits, cells);

                } else if (col == 5) {
                    bits = getColumnBits(col - 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setColumnBits(col - 1, layer, bits, cells);

                } else if ((getColumnBits(col - 1, LAYER_BLOCK, cells)
                        & 63L) != 0L) {
                    bits = getColumnBits(col - 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setColumnBits(col - 1, layer, bits, cells);

                } else {
                    bits = getColumnBits(col + 1, layer, cells);
                    bits = rotateBits(bits, forward);
                    setColumnBits(col + 1, layer, bits, cells);
                }
            }
        }

        if (forward) {
            int pos = 30 + col;
            int start = col;
            int value = tileFrames[pos];
            int k;

            for (k = pos; k > start; k -= 6) {
                tileFrames[k] = tileFrames[k - 6];
            }

            tileFrames[k] = value;

        } else {
            int pos = col;
            int end = 30 + col;
            int value = tileFrames[pos];
            int k;

            for (k = pos; k < end; k += 6) {
                tileFrames[k] = tileFrames[k + 6];
            }

            tileFrames[k] = value;
        }

        if (!reshuffling) {
            findGroups(cells, notify);
        }
    }

    /**
     * Rotate a 6-bit row or column by one bit. forward shifts left (rol),
     * !forward shifts right (ror).
     */
    private static long rotateBits(long bits, boolean forward) {
        return forward
                ? (((bits << 1) & 63L) | (bits >> 5))
                : ((bits >> 1) | ((bits << 5) & 63L));
    }

    /*
     * Retorna -1, 0 o 1 según la dirección disponible en una columna
     */
    static int blockColumnSide(int col, long[] cells) {
        if (col < 0 || col >= 6
                || (getColumnBits(col, LAYER_BLOCK, cells) & 63L) == 0L) {
            return 0;
        }

        if (col == 0) {
            return 1;
        }
        if (col == 5) {
            return -1;
        }
        if ((getColumnBits(col - 1, LAYER_BLOCK, cells)
                & 63L) != 0L) {
            return -1;
        }
        return 1;
    }

    /* 
     * Retorna -1, 0 o 1 según la dirección disponible en una fila 
     */

    static int blockRowSide(int row, long[] cells) {
        if (row < 0 || row >= 6
                || (getRowBits(row, LAYER_BLOCK, cells) & 63L) == 0L) {
            return 0;
        }

        if (row == 0) {
            return 1;
        }
        if (row == 5) {
            return -1;
        }
        if ((getRowBits(row - 1, LAYER_BLOCK, cells)
                & 63L) != 0L) {
            return -1;
        }
        return 1;
    }

    /* Restablece el estado del puzzle */

    static void startLevel() {
        Game.prepareLevel();

        blockCell = -1;
        clearBoard();
        
        fillCells(board, -1L, false);

        ++Game.level;
        int level;

        levelProgress = 0;
        levelScore = 0;

        progressGoal = "\0\0\u001e\n\u0001!\u000f\u0002$\u0014\u0002'\u0019\u0003*\u0019\u0003-\u001e\u00040\u001e\u00043#\u00056#\u00059(\u0006<(\u0006?-\u0007B-\u0007E2\bH2\bK2\tN7\tQ7\nT7\nW"
                .charAt(Math.min(Game.level - 1,
                        "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".length()) * 3 + 2);

        setFlag(4);

        for (int i = 0; i < tileFrames.length; ++i) {
            if (tileFrameCycle > 0) {
                tileFrames[i] = randomInt(tileFrameCycle);
            }

            removalTimers[i] = -2;
        }

        for (int i = 0; i < groupAnchored.length; ++i) {
            groupAnchored[i] = false;
        }

        for (int i = 0; i < slotOwners.length; ++i) {
            slotOwners[i] = -1;
        }

        for (int i = 0; i < 30; ++i) {
            pieceCols[i] = -1;
            pieceRows[i] = -1;
            cursorCols[i] = -1;
            cellValues[i] = -1;
            colCounts[i] = -1;
            active30[i] = false;
        }

        if (Game.gameMode
                == 3) {
            level = Game.level + 5;

        } else {
            level = Game.level;
        }

        if (level
                <= 20) {
            maxLocks = "\0\0\u001e\n\u0001!\u000f\u0002$\u0014\u0002'\u0019\u0003*\u0019\u0003-\u001e\u00040\u001e\u00043#\u00056#\u00059(\u0006<(\u0006?-\u0007B-\u0007E2\bH2\bK2\tN7\tQ7\nT7\nW".charAt((level - 1) * 3 + 1);
            maxLockChance
                    = "\0\0\u001e\n\u0001!\u000f\u0002$\u0014\u0002'\u0019\u0003*\u0019\u0003-\u001e\u00040\u001e\u00043#\u00056#\u00059(\u0006<(\u0006?-\u0007B-\u0007E2\bH2\bK2\tN7\tQ7\nT7\nW".charAt((level - 1) * 3 + 0);

        } else {
            maxLocks = 10;
            maxLockChance
                    = 55;
        }

        Game.initLevel();

        cursorColumn = 3;
        cursorRow = -1;

        markDirtyLines();

        lastCol = -1;
        hitCount = -1;
    }

    private static void newGame(int mode) {
        Game.score = 0;
        gameOver = false;
        Game.bonus = 0;
        hudScore = 0;

        Game.level = 0;
        lives = 2;

        if (Game.tutorialMode) {
            Game.tutorialPage = 0;
        }

        Game.setState(4);
        startLevel();

        if (mode == 3) {
            Game.level = 5;
        }

        if (mode == 4) {
            scoreProgress = 0;
        }

        groupCount = 0;
    }

    /* =========================================================================
     * Avanza un paso las animaciones y temporizadores de las celdas
     * ========================================================================= */

    static void tick() {
        if (hudScoreLag < 0) {
            hudScoreLag += Math.min(-hudScoreLag,
                    Math.max(-hudScoreLag / 5, 10));

        } else if (hudScoreLag > 0) {
            hudScoreLag -= Math.min(hudScoreLag,
                    Math.max(hudScoreLag / 5, 10));
        }

        for (int i = 0; i < 36; ++i) {
            if (frameTick == 0) {
                ++tileFrames[i];
                animMask |= 1L << i;
            }

            if (tileFrames[i] >= tileFrameCycle) {
                tileFrames[i] = 0;
            }

            if (removalTimers[i] != -2) {
                ++removalTimers[i];

                if (removalTimers[i] == 1) {
                    removalTimers[i] = -2;
                    removedTypes[i] = -1;
                }
            }
        }

        frameTick = (frameTick + 1) % 4;
    }

    /* =========================================================================
     * Vacía el tablero para volver a iniciarlo
     * ========================================================================= */

    private static void clearBoard() {
        for (int i = 0; i < LAYER_COUNT; ++i) {
            board[i] = 0L;
        }

        groupCount = 0;

        blockCell
                = -1;
    }

    /* =========================================================================
     * Reparte tipos de fichas en las celdas de target dentro de cells. Devuelve
     * false si no encuentra una disposición válida.
     * ========================================================================= */

    static boolean fillCells(long[] cells, long target, boolean allowLastType) {
        int attempts = 0;
        int savedSelected = blockCell;
        boolean savedLatched = blockPlaced;
        long savedBlocker = cells[LAYER_BLOCK];

        for (int b = 0; b < 6; ++b) {
            int mask = 1 << b;

            if ((target & columnMask << b) != 0L) {
                dirtyCols |= mask;

            }
        }

        markDirtyLines();

        while (true) {
            int types = ALL_TYPES;
            int flagBit = 1;
            int depth = 0;
            int placed = 0;
            int cellCount;

            if (target != -1L) {
                cellCount = bitCount(target);

            } else {
                cellCount = 36;
            }

            while (true) {
                long cellMask = 1L << depth;
                int filled = ((target & cellMask) != 0L) ? 1 : 0;

                int moved = 0;

                if (filled != 0) {

                    while (types != 0) {
                        int type;

                        if (!Game.tutorialMode) {
                            int pick = randomInt(countBits(types));
                            int seen = -1;

                            for (type = 0; type < TYPE_COUNT
                                    && (((1 << type & types) == 0) || ++seen != pick); ++type) {
                            }

                        } else {
                            type = "\0\u0002\u0002\u0003\u0003\u0005\u0005\u0001\u0003\u0005\0\u0003\u0002\u0002\u0001\0\u0003\u0001\0\u0001\u0002\u0005\u0002\u0002\u0004\0\u0001\0\0\u0001\u0005\u0005\u0004\u0002\u0005\u0002\u0001\0\u0001\u0003\0\0\u0003\u0002\u0005\0\u0004\u0004\u0001\0\0\u0002\0\u0002\u0001\u0002\u0002\u0001\u0004\u0004\u0001\u0002\u0004\u0003\u0005\u0004\0\u0004\0\u0003\u0002\u0004\u0001\u0001\u0005\u0003\u0004\u0004\u0003\u0003\u0005\u0001\u0001\u0005\u0001\u0004\u0003\u0005\0\u0005\0\u0001\u0004\0\u0002\0\u0002\u0003\u0004\u0005\u0003\u0005\u0003\u0003\u0005\u0004\u0003\u0001\u0002\0\0\u0001\u0003\u0001\u0002\u0005\u0003\u0005\u0002\u0003\u0004\u0003\u0004\u0002\u0004\u0004\u0003\u0004\u0001\u0002\u0005\0\u0002\u0004\u0005\u0005\u0001\u0005\u0002\u0004\u0004\u0004\0\u0005\u0005\u0001\u0005\u0004\u0002\u0002\0\0\u0003\u0005\u0003\0"
                                    .charAt(Game.tutorialStep * 3 + placed);
                        }

                        types &= ~(1 << type);
                        putInLayer(cells, type, cellMask);

                        if (Game.tutorialMode
                                || (isTypeAllowed(cells, depth, type, target, allowLastType)
                                && (placed != cellCount - 1 || target != -1L
                                || findHint(cells)))) {

                            ++placed;
                            searchStack[depth++] = types;
                            flagBit = 1;
                            types = ALL_TYPES;
                            moved = 1;
                            break;
                        }
                    }

                } else if (flagBit != 0) {
                    searchStack[depth++] = types;
                    flagBit = 1;
                    types = ALL_TYPES;
                    moved = 1;
                }

                if (depth >= 36) {
                    groupCount = 0;

                    if (blocksEnabled && target != -1L && blockCell < 0
                            && (Game.level > 1 || Game.gameMode == 4)) {

                        int options = (1 << LAST_TYPE) - 1;
                        for (int row = 0; row < 5; ++row) {

                            int col = 0;
                            while (col < 5) {
                                long squareMask = 195L << row * 6 + col;

                                if ((target & squareMask) != squareMask || reshuffling) {
                                    ++col;

                                } else {
                                    int cellIndex = row * 6 + col;

                                    if ('\u0000' < LAST_TYPE) {
                                        int pivotType;
                                        int typeBit;
                                        do {
                                            pivotType = randomInt(LAST_TYPE);
                                            typeBit = 1 << pivotType;
                                        } while ((options & typeBit) == 0);

                                        options &= ~typeBit;
                                        placeBlock(cellIndex, pivotType);
                                        Game.blockAppeared = true;
                                    }

                                    break;
                                }
                            }

                            if (blockPlaced) {
                                break;
                            }
                        }
                    }

                    if (shiftColumn >= 0) {
                        for (int i = 0; i < shiftAmount; ++i) {

                            if (allowLastType
                                    && bitCount(cells[LAST_TYPE]) < 3) {
                                enteringTypes[i]
                                        = randomInt(TYPE_COUNT);

                            } else {
                                enteringTypes[i]
                                        = randomInt(TYPE_COUNT - 1);
                            }
                        }
                    }

                    if (target != -1L
                            && (Game.gameMode == 4 || Game.level <= 1)) {

                        System.arraycopy(cells, 0, fallBoard, 0, fallBoard.length);

                        for (int i = 35; i >= 0; --i) {
                            dropCell(fallBoard, i);
                        }

                        if (!blockPlaced && shiftColumn >= 0) {
                            for (int i = 0; i < shiftAmount; ++i) {
                                putInLayer(fallBoard, enteringTypes[i],
                                        1L << shiftColumn + (shiftAmount - i - 1) * 6);
                            }
                        }

                        int previousSelected = blockCell;

                        blockCell = findSetBitFrom(fallBoard[LAYER_BLOCK], 0);

                        if (!findHint(fallBoard)) {
                            if (attempts++ > 10) {
                                target = -1L;
                            }

                            blockCell = savedSelected;
                            blockPlaced = savedLatched;
                            cells[LAYER_BLOCK] = savedBlocker;
                            break;
                        }

                        blockCell = previousSelected;
                    }

                    return true;
                }

                if (moved == 0) {
                    if (depth > 0) {
                        types = searchStack[--depth];
                        flagBit = 0;

                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Returns false when the tile type may not go at the index: the reserved
     * type, or a type that would line up with matching neighbours.
     */
    private static boolean isTypeAllowed(long[] cells, int index, int type,
            long target, boolean allowLastType) {
        int row = index / 6;
        int col = index % 6;

        if (!allowLastType) {
            if (type == LAST_TYPE) {
                return false;
            }

        } else if (type == LAST_TYPE
                && bitCount(cells[LAST_TYPE]) > 3) {
            return false;
        }

        if ((target & (1L << 36) - 1) != (1L << 36) - 1) {
            return true;
        }

        if (row != 0 && col != 0) {
            long pairA = 66L << (index - 6 - 1);
            
            if ((target & pairA) == pairA
                    && (cells[type] & pairA) == pairA) {
                return false;
            }

            long pairB = 65L << (index - 6 - 1);
           
            if ((target & pairB) == pairB
                    && (cells[type] & pairB) == pairB) {
                return false;
            }
        }

        if (row != 0) {
            long pairA = 3L << (index - 6);
       
            if (col != 5 && (target & pairA) == pairA
                    && (cells[type] & pairA) == pairA) {
                return false;
            }

            if (col != 0) {

                long pairB = 3L << (index - 6 - 1);
          
                if ((target & pairB) == pairB
                        && (cells[type] & pairB) == pairB) {
                    return false;
                }
            }
        }

        if (col > 1) {
            long pairA = 3L << (index - 2);
            
            if ((target & pairA) == pairA
                    && (cells[type] & pairA) == pairA) {
                return false;
            }
        }

        if (row > 1) {
            long pairA = 65L << (index - 12);
          
            if ((target & pairA) == pairA
                    && (cells[type] & pairA) == pairA) {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies pending cell-type swaps defined by fallDistances
     */
    static void dropCell(long[] cells, int fromCell) {
        int swaps;

        if (fallDistances[fromCell] >= 0) {
            swaps = fallDistances[fromCell];

        } else {
            swaps = 0;
        }

        if (swaps > 0) {
            for (int n = 0; n < swaps; ++n) {
                int cell = fromCell + 6 * n;
                long bitA = 1L << cell;
                long bitB = 1L << (cell + 6);
                int typeA = layerOf(bitA, cells);
                int typeB = layerOf(bitB, cells);

                if (typeA >= 0 && typeA < TYPE_COUNT
                        && typeB >= 0 && typeB < TYPE_COUNT) {

                    cells[typeA] &= ~bitA;

                    if (typeB >= 0) {
                        cells[typeB] &= ~bitB;
                        cells[typeB] |= bitA;
                    }

                    cells[typeA] |= bitB;

                    if (cell < 30) {
                        int tmp = tileFrames[cell];
                        tileFrames[cell] = tileFrames[cell + 6];
                        tileFrames[cell + 6] = tmp;
                    }

                    for (int layer = TYPE_COUNT; layer < LAYER_COUNT; ++layer) {
                        long swapped = 0L;

                        if ((cells[layer] & bitA) != 0L) {
                            swapped |= bitB;
                        }

                        if ((cells[layer] & bitB) != 0L) {
                            swapped |= bitA;
                        }

                        cells[layer] &= ~(bitA | bitB);
                        cells[layer] |= swapped;
                    }
                }
            }
        }
    }

    /* =================================
     * Busca un movimiento posible y guarda sus coordenadas.
     * ================================= */
    static boolean findHint(long[] cells) {
        int found = 0;

        for (int col = 0; col < 6; ++col) {
            System.arraycopy(cells, 0, trialBoard, 0, trialBoard.length);
            int result;

            if ((found = (result = findRowMove(col, trialBoard, cells)) >= 0 ? 1 : 0) != 0) {

                hintRowTo = col;
                hintRow = col;

                if ((result & 256) != 0) {
                    int ownerA = findSetBitFrom(cells[groupTypes[0]], col * 6);
                    result -= 256;
                    int sum = ownerA + result;
                    hintColumn = ownerA % 6;
                    hintColumnTo = sum % 6;

                } else {
                    int ownerB;
                    hintColumn = (ownerB = findSetBitFrom(groupMasks[0], col * 6)) % 6 + result;
                    hintColumnTo = ownerB % 6;
                }

                if (hintColumn >= 6) {
                    hintColumn = (6 + hintColumn) % 6;
                }

                groupCount = 0;

                return true;
            }
        }

        if (found == 0) {

            for (int col = 0; col < 6; ++col) {
                int shift;
                System.arraycopy(cells, 0, trialBoard, 0, trialBoard.length);

                if ((shift = findColumnMove(col, trialBoard, cells)) >= 0) {

                    int owner2;

                    if ((shift & 256) != 0) {
                        int fromBit = findSetBitFrom(cells[groupTypes[0]] & columnMask << col, 0);
                        owner2 = findSetBitFrom(groupMasks[0] & columnMask << col, 0);

                        hintRow = fromBit / 6;
                        hintRowTo = owner2 / 6;

                    } else {
                        hintRow = (owner2 = findSetBitFrom(groupMasks[0] & columnMask << col, 0))
                                / 6 + shift;
                    }

                    if (hintRow >= 6) {
                        hintRow %= 6;
                    }

                    hintRowTo = owner2 / 6;
                    hintColumnTo = col;
                    hintColumn = col;
                    groupCount = 0;

                    return true;
                }
            }
        }

        groupCount = 0;

        return false;
    }

    static void handleDirectionInput(boolean rowMode) 
    {
        if (rowMode) 
        {
            int side = blockRowSide(cursorRow, board);

            activeRow = cursorRow;
            activeColumn = -1;
            if (side != 0) 
            {
                partnerRow = activeRow + side;
            } 
            else 
            {
                partnerRow = -1;
            }

            boolean rowPrev = (Game.keysPressed & 0x1000) != 0;

            if (rowPrev || isKeyRepeat(4096, 5)) 
            {
                rowSlide = -5;
                Game.feedback(9);
                setScreen(0);
                return;
            }

            boolean rowNext = (Game.keysPressed & 0x2000) != 0;

            if (rowNext || isKeyRepeat(8192, 5)) 
            {
                rowSlide = 5;
                Game.feedback(9);
                setScreen(0);
            }
        } 
        else 
        {
            int side = blockColumnSide(cursorColumn, board);

            activeRow = -1;
            activeColumn = cursorColumn;
            if (side != 0) 
            {
                partnerColumn = activeColumn + side;
            } 
            else 
            {
                partnerColumn = -1;
            }

            boolean colPrev = (Game.keysPressed & 0x4000) != 0;

            if (colPrev || isKeyRepeat(16384, 5)) 
            {
                columnSlide = -5;
                setScreen(0);
                Game.feedback(9);
                return;
            }

            boolean colNext = (Game.keysPressed & 0x8000) != 0;

            if (colNext || isKeyRepeat(32768, 5)) 
            {
                columnSlide = 5;
                setScreen(0);
                Game.feedback(9);
            }
        }
    }

    static int findColumnMove(int column, long[] trial, long[] original) 
    {
        if (isColumnLocked(trial, column)) 
        {
            return -1;
        }

        if (blockColumnSide(column, trial) == 0) 
        {
            for (int movesLeft = 1; movesLeft < 7; movesLeft++) 
            {
                moveColumn(column, false, trial, false);
                if (groupCount > 0) 
                {
                    return movesLeft;
                }
            }
            return -1;
        }

        int savedBlockCell = blockCell;
        int movesToTop = blockCell / 6;
        int movesToBottom = 4 - (blockCell / 6);

        int bestScore = -1;
        if (movesToTop != 0) 
        {
            bestScore = searchColumnMoves(column, trial, savedBlockCell, movesToTop, false);
        }
        if (bestScore <= 0 && movesToBottom != 0) 
        {
            if (movesToTop != 0) 
            {
                System.arraycopy(original, 0, trial, 0, trial.length);
            }

            //search the other direction
            bestScore = searchColumnMoves(column, trial, savedBlockCell, movesToBottom, true);
        }
        blockCell = savedBlockCell;
        return bestScore;
    }

    static int findRowMove(int row, long[] trial, long[] original) 
    {
        if (isRowLocked(trial, row)) 
        {
            return -1;
        }

        if (blockRowSide(row, trial) == 0) 
        {
            for (int movesLeft = 1; movesLeft < 7; movesLeft++) 
            {
                moveRow(row, false, trial, false);
                if (groupCount > 0) 
                {
                    return movesLeft;
                }
            }
            return -1;
        }

        int savedBlockCell = blockCell;
        int movesToLeft = blockCell % 6;
        int movesToRight = 4 - (blockCell % 6);

        int bestScore = -1;
        if (movesToLeft != 0) 
        {
            bestScore = searchRowMoves(row, trial, savedBlockCell, movesToLeft, false);
        }
        if (bestScore <= 0 && movesToRight != 0) 
        {
            if (movesToLeft != 0) 
            {
                System.arraycopy(original, 0, trial, 0, trial.length);
            }

            //search the other direction
            bestScore = searchRowMoves(row, trial, savedBlockCell, movesToRight, true);
        }
        blockCell = savedBlockCell;
        return bestScore;
    }

    // shifts the row and looks for a group that lies in that row; 256 is added when it was found in the first direction
    static int searchRowMoves(int row, long[] layers, int savedBlockCell, int moves, boolean forwardFirst) 
    {
    	if(isRowLocked(layers, row))
    	{
    		return -1;
    	}

        if (forwardFirst) 
        {
        	blockCell = savedBlockCell;
            for (int movesLeft = 1; movesLeft < moves + 1; movesLeft++) 
            {
                moveRow(row, true, layers, false);
                if (groupCount > 0) 
                {
                    if (findSetBitFrom(groupMasks[0], row * 6) / 6 == row) 
                    {
                    	blockCell = savedBlockCell;
                        return movesLeft + 256;
                    }
                    forwardFirst = false;
                }
            }
        }
        if (!forwardFirst) 
        {
            for (int movesLeft = 1; movesLeft < moves + 1; movesLeft++) 
            {
                moveRow(row, false, layers, false);
                if (groupCount > 0 && findSetBitFrom(groupMasks[0], row * 6) / 6 == row) 
                {
                	blockCell = savedBlockCell;
                    return movesLeft;
                }
            }
        }
        blockCell = savedBlockCell;
        return -1;
    }

    // shifts the column and looks for a group that lies in that column; 256 is added when it was found in the first direction
    static int searchColumnMoves(int column, long[] layers, int savedBlockCell, int moves, boolean forwardFirst) 
    {
    	if(isColumnLocked(layers, column))
    	{
    		return -1;
    	}
    	
        if (forwardFirst) 
        {
        	blockCell = savedBlockCell;
            for (int movesLeft = 1; movesLeft < moves + 1; movesLeft++) 
            {
                moveColumn(column, true, layers, false);
                if (groupCount > 0) 
                {
                    if (findSetBitFrom(groupMasks[0] & columnMask << column, 0) % 6 == column) 
                    {
                    	blockCell = savedBlockCell;
                        return movesLeft + 256;
                    }
                    forwardFirst = false;
                }
            }
        }
        if (!forwardFirst) 
        {
            for (int movesLeft = 1; movesLeft < moves + 1; movesLeft++) 
            {
                moveColumn(column, false, layers, false);
                if (groupCount > 0 && findSetBitFrom(groupMasks[0] & columnMask << column, 0) % 6 == column) 
                {
                	blockCell = savedBlockCell;
                    return movesLeft;
                }
            }
        }
        blockCell = savedBlockCell;
        return -1;
    }
    
    
    static boolean spawnLock(long[] layers) 
    {
        if (skipSpawn) 
        {
            skipSpawn = false;
            return false;
        }

        if (Game.tutorialMode || Game.gameMode == 4 || Game.state == 3) 
        {
            return false;
        }

        if (!locksEnabled || maxLocks == 0 || appearingLocks != 0L) 
        {
            return false;
        }

        int lockCount;
        if ((lockCount = countLocks(layers)) >= maxLocks) 
        {
            return false;
        }

        if (Game.lockChance > maxLockChance) 
        {
            Game.lockChance = maxLockChance;
        }

        Game.lockChance -= 3 * lockCount;

        int roll = randomInt(100);
        if (roll <= Game.lockChance) 
        {
            //pick a random cell that holds neither a blocker nor a bonus
            int cell = randomInt(36);
            while (hasBits(1L << cell, LAYER_BLOCK, layers) || hasBits(1L << cell, LAYER_LOCKS, layers)) 
            {
                cell = randomInt(36);
            }

            if (lockRingSize == -1) 
            {
                lockRingSize = displayWidth;
            } 
            else 
            {
                if (nextLockRingSize != -1) 
                {
                    return false;
                }
                nextLockRingSize = displayWidth;
            }

            Game.events[Game.eventCount] = 301;
            Game.eventCount++;

            setBits(1L << cell, LAYER_LOCKS, layers);
            appearingLocks |= 1L << cell;

            return true;
        }
        return false;
    }

    private static int countLocks(long[] layers) 
    {
        return (countBits((int) layers[LAYER_LOCKS])) + (countBits((int) (layers[LAYER_LOCKS] >> 32)));
    }

    static boolean isColumnLocked(long[] layers, int column) 
    {
        int side = blockColumnSide(column, layers);

        boolean locked = false;
        boolean partnerLocked = false;

        if (getColumnBits(column, LAYER_LOCKS, layers) > 0L) 
        {
            locked = true;
        }

        if (locked == false && side != 0) 
        {
            if (getColumnBits(column + side, LAYER_LOCKS, layers) > 0L) 
            {
                partnerLocked = true;
            }
        }
        if (locked || partnerLocked) 
        {
            return true;
        }

        return false;
    }

    static boolean isRowLocked(long[] layers, int row) 
    {
        int side = blockRowSide(row, layers);

        boolean locked = false;
        boolean partnerLocked = false;

        if ((layers[LAYER_LOCKS] & 63L << row * 6) > 0L) 
        {
            locked = true;
        }

        if (locked == false && side != 0) 
        {
            if ((layers[LAYER_LOCKS] & 63L << (row + side) * 6) > 0L) 
            {
                partnerLocked = true;
            }
        }
        if (locked || partnerLocked) 
        {
            return true;
        }

        return false;
    }


    static void resolveMatches() 
    {
        if (reshuffling) 
        {
            for (int i = 0; i < cellValues.length; i++) 
            {
                cellValues[i] = -1;
                active30[i] = false;
            }
            return;
        }

        if (groupCount > 0) 
        {
            if (groupCount == 3) 
            {
                threeGroups = true;
            } 
            else if (groupCount == 4) 
            {
                fourGroups = true;
            }

            for (int i = 0; i < groupCount; i++) 
            {
                int groupSize = bitCount(groupMasks[i]);

                if (Game.groupExtra[i]) 
                {
                    groupSize++;
                    Game.groupExtra[i] = false;
                }

                if ((board[LAYER_BLOCK] & groupMasks[i]) != 0L) 
                {
                    Game.blocksCleared++;
                    groupSize -= 3;
                    Game.blockHits++;
                    Game.lockChance = 0;
                }
                if ((board[LAYER_BOMBS] & groupMasks[i]) != 0L) 
                {
                    Game.bombsCollected += bitCount(board[LAYER_BOMBS] & groupMasks[i]);

                    Game.events[Game.eventCount] = 303;
                    Game.eventCount++;
                }

                tilesCleared += groupSize;
                if (Game.gameMode == 4) 
                {
                    scoreProgress += groupSize;
                }

                if (groupSize == 7) 
                {
                    groupOfSeven = true;
                } 
                else if (groupSize == 8) 
                {
                    groupOfEight = true;
                }

                boolean anchored = false;
                if (comboIndex != -1 && groupAnchored[i]) 
                {
                    anchored = true;
                }

                if (anchored) 
                {
                    Game.lockChance = 0;
                }

                if (comboLevel > 1) 
                {
                    Game.lockChance /= (1 << (comboLevel - 1));
                }
            }

            if (groupCount > 1 && comboLevel == 1) 
            {
                Game.events[Game.eventCount] = 302;
                Game.eventCount++;
            }
            if (groupCount > 0 && comboLevel > 0) 
            {
                switch (comboLevel) 
                {
                    case 1:
                        Game.events[Game.eventCount] = 101;
                        Game.eventCount++;
                        break;
                    case 2:
                        Game.events[Game.eventCount] = 105;
                        Game.eventCount++;
                        break;
                    case 3:
                        Game.events[Game.eventCount] = 108;
                        Game.eventCount++;
                        break;
                    case 4:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 5:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 6:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    default:
                        break;
                }

                if (comboLevel > 6) 
                {
                    Game.events[Game.eventCount] = 110;
                    Game.eventCount++;
                }
            }
        }
    }

    static void reshuffleBoard() 
    {
        skipSpawn = true;
        reshuffling = true;

        Game.events[Game.eventCount] = 400;
        Game.eventCount++;

        for (int i = 0; i < shuffleBoard.length; i++) 
        {
            shuffleBoard[i] = 0L;
        }
        fillCells(shuffleBoard, -1L, false);

        Game.setState(1);

        activeColumn = 0;
        shuffleDone = false;
        shuffleRow = 0;

        board[LAYER_BLOCK] = 0L;
        blockCell = -1;
        board[LAYER_LOCKS] = 0L;
        board[LAYER_BOMBS] = 0L;

        Game.phase = 0;
    }

    static void advanceShuffle() 
    {
        if (Game.phase == 6) 
        {
            if (shuffleRow < 6) 
            {
                if ((shuffleFrame % 6) == 0) 
                {
                    for (int colIndex = 6 * shuffleRow; colIndex < 6 * (shuffleRow + 1); colIndex++) 
                    {
                        int row = colIndex / 6;
                        int col = colIndex % 6;
                        int value = row + shuffleFrame % 6;

                        int originPos = layerOf(1L << value * 6 + col, shuffleBoard);

                        //odd columns move up, even columns move down, wrapping around
                        if (col % 2 == 1) 
                        {
                            if (--value < 0) 
                            {
                                value = 5;
                            }
                        } 
                        else if (++value > 5) 
                        {
                            value = 0;
                        }

                        int target = value * 6 + col;
                        putInLayer(board, originPos, 1L << target);

                        removedTypes[target] = originPos;
                    }
                    shuffleRow++;
                    return;
                }
            } 
            else 
            {
                shuffleDone = true;
            }
        }
    }

    static void markDirtyLines() 
    {
        if (reshuffling) 
        {
            dirtyRows = -1;
            dirtyCols = -1;
            return;
        }

        if (cursorRow >= 0) 
        {
            dirtyRows |= 1 << cursorRow;
        }
        if (cursorColumn >= 0) 
        {
            dirtyCols |= 1 << cursorColumn;
        }
        if (sliding) 
        {
            if (activeRow >= 0) 
            {
                dirtyRows |= (1 << partnerRow) | (1 << activeRow);
            }
            if (activeColumn >= 0) 
            {
                dirtyCols |= (1 << partnerColumn) | (1 << activeColumn);
            }
        }

        if (blockCell >= 0) 
        {
            int rowSelect = 3 << blockCell / 6;
            int colSelect = 3 << blockCell % 6;

            if ((rowSelect & dirtyRows) != 0) 
            {
                dirtyRows |= rowSelect;
            }
            if ((colSelect & dirtyCols) != 0) 
            {
                dirtyCols |= colSelect;
            }
        }
    }

    static void setCursor(int row, int column) 
    {
        dirtyCols = -1;
        dirtyRows = -1;

        cursorRow = row;
        cursorColumn = column;

        if (blockColumnSide(cursorColumn, board) != 0) 
        {
            cursorColumn = blockCell % 6;
        }
        if (blockRowSide(cursorRow, board) != 0) 
        {
            cursorRow = blockCell / 6;
        }
    }

    static void initTables() 
    {
        for (int i = 0; i < 16; i++) 
        {
            sparkles[i] = -1;
        }
        for (int i = 0; i < "UVWXYZ[\\]^_`abcdef".length(); i++) 
        {
            awardUnlocked[i] = false;
            awardOrder[i] = i;
        }
        clearSoftKeys();
    }

    static boolean tickScreen() 
    {
        boolean retVal = true;
        screenTicks++;

        if ((flags & 1) != 0) 
        {
            retVal = false;
        }

        switch (screenState) 
        {
            case 4:
            case 9:
                break;
            case 8:
            case 10:
                return false;
            case 11:
            {
                int fontHeight = fontHeight(5);

                if (creditsScroll < 0) 
                {
                    creditsScroll++;
                } 
                else if (firstLine < lineCount - visibleLines) 
                {
                    creditsScroll++;
                    if (creditsScroll >= fontHeight) 
                    {
                        creditsScroll -= fontHeight;
                        scrollBy(1);
                    }
                } 
                else if (creditsScroll < boxHeight) 
                {
                    creditsScroll++;
                } 
                else 
                {
                    openMenu(4);
                    boardVisible = false;
                    setScreen(0);
                }
                break;
            }
            default:
                return retVal;
        }
        retVal = false;
        return retVal;
    }

    static boolean handleScreenKeys() 
    {
        int keys = Game.keysPressed;

        if (keys != 0) 
        {
            screenDirty = true;
        }

        if ((Game.keysPressed & 0x800000) != 0 && isSoftKey(1, 1)) 
        {
            if (screenState != 8 && screenState != 10 && screenState != 11 && screenState != 12) 
            {
                if ((flags & 1) != 0 && menuId == 2) 
                {
                    openMenu(1);
                } 
                else if (screenState != 4 && screenState != 9) 
                {
                    openMenu(0);
                } 
                else 
                {
                    openMenu(0);
                }
            } 
            else 
            {
                openMenu(4);
            }
            loadImageSet(67);
            boardVisible = false;
            setScreen(0);
            return false;
        }

        if ((flagsCopy & 1) != 0) 
        {
            if ((keys & 0x10000) != 0) 
            {
                if (lastSelect < 0) 
                {
                    lastSelect = menuCursor;
                } 
                else 
                {
                    lastSelect = -1;
                }
                handleSelection();
                return false;
            }
            if ((keys & 0x8000) != 0) 
            {
                menuCursor = (menuCursor + 1) % itemCount;

                if (menuId == 1) 
                {
                    descriptionWidth = layoutText(menuItems[menuCursor + itemCount], 0, menuItems[menuCursor + itemCount].length(), 90, displayHeight / 4 * 3, 5, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0) 
            {
                menuCursor = (menuCursor + itemCount - 1) % itemCount;

                if (menuId == 1) 
                {
                    descriptionWidth = layoutText(menuItems[menuCursor + itemCount], 0, menuItems[menuCursor + itemCount].length(), 90, displayHeight / 4 * 3, 5, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0) 
            {
                boolean fewChoices = ("\0\u0001\u0002\u0003\u0004".length() <= 1);
                int slot = menuCursor;

                if (fewChoices && menuCursor >= 1) 
                {
                    slot++;
                }

                if (menuId == 3) 
                {
                    if (slot == 0) 
                    {
                        setMusicEnabled(!isMusicEnabled());
                        menuMusicOn = isMusicEnabled();
                        if (!menuMusicOn) 
                        {
                            playSound(7, 1);
                        } 
                        else 
                        {
                            controlSound(7, 0, 1);
                        }
                    } 
                    else if (!fewChoices && slot == 1) 
                    {
                        if ((keys & 0x1000) != 0) 
                        {
                            Game.language = (5 + Game.language - 1) % 5;
                        } 
                        else 
                        {
                            Game.language = (Game.language + 1) % 5;
                        }
                        Game.applyLanguage();
                        openMenu(3);
                        menuCursor = 1;
                    } 
                    else if (slot == 2) 
                    {
                        Game.vibration = (Game.vibration == 1) ? 0 : 1;
                    } 
                    else if (slot == 3) 
                    {
                        Game.hintsEnabled = !Game.hintsEnabled;
                    }
                }
                return false;
            }
            if ((keys & 0x400000) != 0) 
            {
                return true;
            }
            return false;
        } 
        else if (screenState == 5) 
        {
            if ((keys & 0x800000) != 0) 
            {
                setMusicEnabled(false);
                clearSoftKeys();
                openMenu(0);
                setScreen(0);
                return false;
            } 
            if ((keys & 0x400000) != 0) 
            {
                setMusicEnabled(true);
                clearSoftKeys();
                openMenu(0);
                setScreen(0);
                return false;
            }
        } 
        else if (screenState == 4) 
        {
            if ((keys & 0x10000) != 0) 
            {
                return false;
            } 
            else if ((keys & 0x2000) != 0) 
            {
                awardIndex++;
                if (awardIndex == "UVWXYZ[\\]^_`abcdef".length()) 
                {
                    awardIndex = 0;
                }
                awardTextWidth = measureText("ghijklmnopqrstuvwx".charAt(awardOrder[awardIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 58, 3, false);
                return false;

            } 
            else if ((keys & 0x1000) != 0) 
            {
                awardIndex--;
                if (awardIndex == -1) 
                {
                    awardIndex = "UVWXYZ[\\]^_`abcdef".length() - 1;
                }
                awardTextWidth = measureText("ghijklmnopqrstuvwx".charAt(awardOrder[awardIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 58, 3, false);
                return false;
            }
        } 
        else if (screenState == 8) 
        {
            if ((keys & 0x4000) != 0) 
            {
                int value = (screenHeight - 6 - getBarHeight()) / fontHeight(3) - 1;
                scrollBy(-value);
                return false;
            } 
            else if ((keys & 0x8000) != 0) 
            {
                int value = (screenHeight - 6 - getBarHeight()) / fontHeight(3) - 1;
                scrollBy(value);
                return false;
            }
        } 
        else if (screenState == 13) 
        {
            if ((keys & 0x8000) != 0) 
            {
                nameChar = (nameChar - 1 + 59) % 59;
            } 
            else if ((keys & 0x4000) != 0) 
            {
                nameChar = (nameChar + 1) % 59;
            } 
            else if ((keys & 0x1000) != 0) 
            {
                nameSlot = (nameSlot - 1 + 3) % 3;
                nameChar = Game.highScoreNames[nameSlot] - 32;
            } 
            else if ((keys & 0x2000) != 0) 
            {
                nameSlot = (nameSlot + 1) % 3;
                nameChar = Game.highScoreNames[nameSlot] - 32;
            } 
            else if ((keys & 0x10000) != 0) 
            {
                nameSlot = (nameSlot + 1) % 3;
                nameChar = Game.highScoreNames[nameSlot] - 32;
            } 
            else if ((keys & 0x400000) != 0) 
            {
                clearSoftKeys();
                Game.storeInitials();
                Game.saveData();
                clearFlag(1);
                setScreen(9);
                showSoftKey(1);
                return false;
            }

            Game.highScoreNames[nameSlot] = (char) (32 + nameChar);
        }
        return true;
    }

    //true when the key is held and the repeat interval has elapsed
    private static boolean isKeyRepeat(int keyMask, int interval) 
    {
        return (Game.frame % interval) == interval - 1 && ((Game.keysHeld & keyMask) != 0);
    }

    static void setScreen(int newState) {
        screenTicks = 0;
        screenState = newState;
        Game.menuActive = true;
        if (screenState == 5) {
            measureText(27, screenWidth - 4, centerY, 3, false);
            clearSoftKeys();
            showSoftKey(8);
            showSoftKey(9);
        } else if (screenState == 8) {
            measureText(135, screenWidth - 4, screenHeight - 6 - fontHeight(3) - getBarHeight(), 5, true);
            textColor = 15921664;
        } else if (screenState == 10) {
            measureText(81, screenWidth - 4, screenHeight - getBarHeight(), 5, false);
        } else if (screenState == 11) {
            final int textHeight = screenHeight - getBarHeight() - 6 - 29;
            measureText(133, screenWidth - 4, textHeight, 5, false);
            creditsScroll = -textHeight;
        } else if (screenState == 13) {
            loadImageSet(193);
            nameChar = 33;
            for (int i = 0; i < 3; i++) {
                Game.highScoreNames[i] = 'A';
            }
            clearSoftKeys();
            showSoftKey(11);
        } else if (screenState == 4) {
            loadImageSet(97);
            sortAwards();
            awardTextWidth = measureText("ghijklmnopqrstuvwx".charAt(awardOrder[awardIndex]), screenWidth - 2, screenHeight - 14 - fontHeight(3) - 58, 3, false);
        } else if (screenState == 9) {
            loadImageSet(193);
            showSoftKey(1);
        } else {
            Game.menuActive = false;
        }
    }

    private static boolean isMenuScreen() {
        boolean b = (flags & 1) != 0;
        if (screenState == 11 || screenState == 4 || screenState == 9 || screenState == 8 || screenState == 10) {
            b = true;
        }
        return b;
    }

    private static void drawCursor(Graphics g) {
        g.setClip(boardX, boardY, boardSize, boardSize);
        if (Game.state != 3 && Game.state != 10) {
            final long cell = cellBit(hintColumn, hintRow);
            final boolean blocked = hasBits(cell, LAYER_BLOCK, board);
            final int size = blocked ? (imageWidth(25) << 1) : imageWidth(41);
            final int half = size >> 1;
            final int fromX = blocked ? (blockCell % 6 * 19 + 19) : (hintColumn * 19 + 9);
            final int fromY = blocked ? (blockCell / 6 * 19 + 19) : (hintRow * 19 + 9);
            final int toX = blocked ? (hintColumnTo * 19 + 19) : (hintColumnTo * 19 + 9);
            final int toY = blocked ? (hintRowTo * 19 + 19) : (hintRowTo * 19 + 9);
            final int cursorX = boardX + fromX;
            final int cursorY = boardY + fromY;
            final int arrowX = boardX + toX + 1;
            final int arrowY = boardY + toY + 1;
            if (blocked) {
                drawImage(g, 25, cursorX, cursorY, 40);
                drawImage(g, 26, cursorX, cursorY, 36);
                drawImage(g, 24, cursorX, cursorY, 24);
                drawImage(g, 27, cursorX, cursorY, 20);
            } else {
                drawImage(g, 41, cursorX, cursorY, 3);
            }
            if (hintRow <= hintRowTo && hintRow >= hintRowTo) {
                // same row: horizontal arrows, only when the columns differ
                if (hintColumn < hintColumnTo || hintColumn > hintColumnTo) {
                    drawImage(g, 15, cursorX + half + 1, arrowY, 6);
                    drawImage(g, 14, cursorX - half + 1, arrowY, 10);
                }
            } else {
                drawImage(g, 1, arrowX, cursorY - half + 1, 33);
                drawImage(g, 2, arrowX, cursorY + half + 1, 17);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawScreen(Graphics g) {
        if ((flags & 1) != 0) {
            if (screenDirty) {
                drawMenu(g);
                screenDirty = false;
            }
        } else if (screenState == 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTextLines(g, 2, centerY, 2);
        } else if (screenState == 9 || screenState == 13) {
            drawHighScores(g);
        } else if (screenState == 4) {
            if (screenDirty) {
                drawAwards(g);
                screenDirty = false;
            }
        } else if (screenState == 3) {
            if (Game.state != 12 && Game.state != 11) {
                drawCursor(g);
            }
        } else if (screenState == 8) {
            if (screenDirty) {
                drawHelp(g);
                screenDirty = false;
            }
        } else if (screenState == 10) {
            drawAbout(g);
        } else if (screenState == 11) {
            drawCredits(g);
        }
    }

    private static void drawBadge(Graphics g, int x, int y) {
        drawImage(g, 39, x, y, 3);
    }

    // Orders the item indices: set items first, then the rest.
    private static void sortAwards() {
        int n = 0;
        for (int i = 0; i < "UVWXYZ[\\]^_`abcdef".length(); i++) {
            if (awardUnlocked[i]) {
                awardOrder[n++] = i;
            }
        }
        for (int i = 0; i < "UVWXYZ[\\]^_`abcdef".length(); i++) {
            if (!awardUnlocked[i]) {
                awardOrder[n++] = i;
            }
        }
    }

    private static void drawAwards(Graphics g) {
        final int item = awardOrder[awardIndex];
        final int spriteWidth = imageWidth(39);
        final int spriteHeight = imageHeight(39);
        drawGradientBar(g, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
        if (awardUnlocked[item]) {
            drawBadge(g, centerX, 45);
            for (int i = 0; i < 16; i += 4) {
                if (sparkles[i + 2] < 0) {
                    sparkles[i + 2] = 10 * (randomInt(2) + 1);
                    sparkles[i + 0] = randomInt(spriteWidth) - (spriteWidth >> 1);
                    sparkles[i + 1] = randomInt(spriteHeight);
                    sparkles[i + 3] = 0;
                } else {
                    sparkles[i + 3] = sparkles[i + 2] / 3;
                    sparkles[i + 2]--;
                }
            }
        } else {
            drawImage(g, 18, centerX, 30, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        final int barY = 30 + imageHeight(18) / 2 - 7;
        drawSlantedBar(g, centerX + screenWidth / 4, barY, 2, 16, 267386880);
        drawSlantedBar(g, centerX - screenWidth / 4, barY, 1, 16, 16711680);
        int y = screenHeight / 16;
        drawStringByIndex(g, "UVWXYZ[\\]^_`abcdef".charAt(item), centerX, y, 3, 2);
        y += 60;
        drawTextLines(g, centerX - (awardTextWidth >> 1), y, 2);
        final int found = Game.collectedCount();
        final int labelWidth = stringWidth(strings[82], 5);
        final int digitsWidth;
        if (found > 9) {
            digitsWidth = charWidth((char) (48 + found / 10), 5) + charWidth((char) (48 + found % 10), 5);
        } else {
            digitsWidth = charWidth((char) (48 + found), 5);
        }
        final int labelX = centerX - (labelWidth + digitsWidth >> 1);
        final int numberX = labelX + labelWidth + charWidth(' ', 5);
        final int lineY = y + screenHeight / 5;
        drawStringByIndex(g, 82, labelX, lineY, 5, 1);
        drawNumber(g, found, numberX, lineY, 5);
        final int labelWidth2 = stringWidth(strings[83], 5);
        final int missing = "UVWXYZ[\\]^_`abcdef".length() - found;
        final int digitsWidth2;
        if (missing > 9) {
            digitsWidth2 = charWidth((char) (48 + missing / 10), 5) + charWidth((char) (48 + missing % 10), 5);
        } else {
            digitsWidth2 = charWidth((char) (48 + missing), 5);
        }
        final int labelX2 = centerX - (labelWidth2 + digitsWidth2 >> 1);
        final int numberX2 = labelX2 + labelWidth2 + charWidth(' ', 5);
        final int lineY2 = lineY + fontHeight(5);
        drawStringByIndex(g, 83, labelX2, lineY2, 5, 1);
        drawNumber(g, missing, numberX2, lineY2, 5);
    }

    private static void drawAwardPopup(Graphics g) {
        if (Game.awardPopup < 0) {
            return;
        }
        drawDialog(g, false);
        drawStringByIndex(g, 21, centerX, 26, 5, 2);
        drawBadge(g, centerX, 72);
        drawStringByIndex(g, 22, centerX, 27 + fontHeight(5), 5, 2);
        drawStringByIndex(g, "UVWXYZ[\\]^_`abcdef".charAt(Game.awardPopup), centerX, 90, 5, 2);
    }

    private static void drawDialog(Graphics g, boolean withTip) {
        if (screenDirty) {
            if (Game.state != 3 && Game.state != 10) {
                screenDirty = false;
            }
            g.setClip(9, 21, 110, 106);
            drawGradientBar(g, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
            g.setColor(16711680);
            g.drawRoundRect(10, 22, 107, 103, 4, 4);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (withTip) {
                drawStringByIndex(g, 126, centerX, 26, 5, 2);
                drawTextLines(g, 11, 36, 2);
            }
        }
    }

    private static void drawHud(Graphics g) {
        final int halfFont = fontHeight(3) >> 1;
        int waited = 0;
        final int labelY = boardY + labelOffset - halfFont;
        if (Game.phase == 0) {
            return;
        }
        if (Game.phase == 1) {
            g.setColor(254);
            locksVisible = true;
            if (phaseTicks > 5) {
                waited = 1;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.levelFailed) {
                drawLabel(g, 11, labelY);
            }
            if (!Game.levelFailed && phaseTicks >= 5) {
                Game.phase = 3;
                phaseTicks = 0;
            } else if (Game.levelFailed && waited != 0) {
                Game.phase = 4;
                phaseTicks = 0;
            }
        } else if (Game.phase == 3) {
            locksVisible = true;
            if (levelProgress == -1) {
                phaseTicks = 0;
                Game.phase = 4;
            }
        } else if (Game.phase == 4) {
            locksVisible = true;
            if (phaseTicks == 5) {
                phaseTicks = 0;
                Game.phase = 5;
            }
        } else if (Game.phase == 8) {
            drawLabel(g, 13, labelY);
        } else if (Game.phase == 7) {
            if (lives > 0) {
                drawLabel(g, -1, 0);
                final int textY = centerY - fontHeight(2) - 20;
                drawStringByIndex(g, 14, centerX, textY, 2, 2);
                int numberX = centerX + 0 - (charWidth(' ', 2) >> 1);
                drawStringByIndex(g, 15, centerX, textY + 2 * fontHeight(2), 2, 2);
                numberX += (stringWidth(strings[15], 3) >> 1) + charWidth(' ', 3);
                drawNumber(g, lives - 1, numberX, textY + 2 * fontHeight(2), 2);
                fullRedraw = true;
            } else {
                fullRedraw = true;
                drawLabel(g, 16, labelY);
                if (!gameOver) {
                    gameOver = true;
                    playSound(6, 0);
                }
            }
        } else if (Game.phase == 5) {
            locksVisible = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (phaseTicks == 4) {
                phaseTicks = 0;
                Game.setState(4);
                setScreen(1);
            }
        } else if (Game.phase == 10) {
            drawLabel(g, 12, labelY);
        }
        ++phaseTicks;
    }

    private static void drawScore(Graphics g) {
        locksVisible = false;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawDialog(g, false);
        if (!Game.levelFailed && Game.phase != 5) {
            if (Game.phase == 4) {
                final int textY = centerY - fontHeight(2) - 20;
                drawStringByIndex(g, 11, 64, textY, 2, 2);
                drawNumber(g, 1000 * Game.bonus, centerX + 0 - (measureNumber(1000 * Game.bonus, 2) >> 1), textY + 2 * fontHeight(2), 2);
                return;
            }
            final int textY = centerY - fontHeight(2) - 20;
            drawStringByIndex(g, 11, 64, textY, 2, 2);
            drawNumber(g, levelScore, centerX + 0 - (measureNumber(levelScore, 2) >> 1), textY + 2 * fontHeight(2), 2);
            return;
        }
        drawStringByIndex(g, 18, 64, centerY - 20, 2, 2);
    }

    private static void drawLabel(Graphics g, int text, int y) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawDialog(g, false);
        if (text != -1) {
            drawStringByIndex(g, text, centerX, y, 2, 2);
        }
    }

    static void openMenu(int id) {
        Game.menuActive = true;
        lastSelect = -1;
        if (!menuMusicOn) {
            menuMusicOn = true;
            controlSound(7, 0, 1);
        }
        clearSoftKeys();
        menuId = id;
        String items = null;
        if (menuId == 0) {
            items = "\u001f\u001c\u001d\u001e !\"";
        } else if (menuId == 1) {
            items = "#$%";
            descriptionIds = "EFG";
            showSoftKey(1);
        } else if (menuId == 4) {
            items = "HIJK";
            showSoftKey(1);
        } else if (menuId == 3) {
            items = "7:>AD";
            showSoftKey(1);
        } else if (menuId != 5 && menuId != 6 && menuId != 7) {
            if (menuId == 2) {
                items = "'(";
                showSoftKey(1);
            }
        } else {
            items = ")*";
        }
        itemCount = items.length();
        // indices from which entries are skipped (one entry for [0], two for [1])
        final int[] skipped = {-1, -1};
        if (menuId == 0) {
            if (Game.savedMode < 1) {
                skipped[0] = 0;
                --itemCount;
            }
        } else if (menuId == 3 && "\0\u0001\u0002\u0003\u0004".length() <= 1) {
            skipped[0] = 1;
            --itemCount;
        }
        int offset = 0;
        int i = 0;
        while (i < itemCount) {
            if (skipped[1] >= 0 && i + 1 >= skipped[1]) {
                offset = 2;
            } else if (skipped[0] >= 0 && i >= skipped[0]) {
                offset = 1;
            }
            PuzzleCanvas.menuItems[i] = PuzzleCanvas.strings[items.charAt(i + offset)];
            if (menuId == 1) {
                PuzzleCanvas.menuItems[i + itemCount] = PuzzleCanvas.strings[descriptionIds.charAt(i + offset)];
            }
            ++i;
        }
        flagsCopy |= 1;
        menuCursor = 0;
        flags |= 1;
        if (menuId == 1) {
            descriptionWidth = layoutText(menuItems[menuCursor + itemCount], 0, menuItems[menuCursor + itemCount].length(), 90, displayHeight / 4 * 3, 5, true);
        }
    }

    private static void clearFlag(int bit) {
        flags &= ~bit;
        flagsCopy = flags;
    }

    private static void setFlag(int bit) {
        flags |= bit;
    }

    private static void handleSelection() {
        boolean closeMenu = true;
        selection:
        {
            switch (menuId) {
                case 0: {
                    if (menuItems[menuCursor] == strings[28]) {
                        if (Game.savedMode > 0 && !Game.gameSaved) {
                            Game.saveGame();
                        }
                        openMenu(1);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[33]) {
                        openMenu(4);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[30]) {
                        clearSoftKeys();
                        Game.refreshScores();
                        setScreen(9);
                        showSoftKey(1);
                        closeMenu = true;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[32]) {
                        openMenu(3);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[29]) {
                        clearSoftKeys();
                        setScreen(4);
                        showSoftKey(1);
                        closeMenu = true;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[34]) {
                        openMenu(5);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[68]) {
                        openMenu(7);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[31]) {
                        resumeGame();
                        closeMenu = true;
                        break selection;
                    }
                    closeMenu = false;
                    break selection;
                }
                case 1: {
                    int mode;
                    if (menuItems[menuCursor] == strings[35]) {
                        mode = 1;
                        blocksEnabled = true;
                    } else if (menuItems[menuCursor] == strings[37]) {
                        mode = 3;
                        blocksEnabled = true;
                    } else {
                        mode = 4;
                        blocksEnabled = true;
                    }
                    String saveKey = "/g1";
                    if (mode == 3) {
                        saveKey = "/g3";
                    } else if (mode == 4) {
                        saveKey = "/g4";
                    }
                    final boolean measureSelection;
                    if (!(measureSelection = recordExists(saveKey))) {
                        if (!Game.tutorialSeen) {
                            Game.startMode = mode;
                            Game.startTutorial();
                        } else {
                            Game.startMode = 0;
                            startGame(mode);
                        }
                        closeMenu = true;
                        break selection;
                    }
                    Game.selectedMode = mode;
                    openMenu(2);
                    closeMenu = false;
                    break selection;
                }
                case 2: {
                    if (menuItems[menuCursor] == strings[39]) {
                        Game.rankIndex = -1;
                        Game.savedMode = Game.selectedMode;
                        resumeScreen = 0;
                        Game.resumeState = 4;
                        Game.resumePhase = 0;
                        resumePhaseTicks = 0;
                        Game.resetProgress();
                        resumeGame();
                        closeMenu = true;
                        break selection;
                    }
                    openMenu(6);
                    closeMenu = false;
                    break selection;
                }
                case 3: {
                    if (menuItems[menuCursor] == strings[68]) {
                        openMenu(7);
                    }
                    closeMenu = false;
                    break selection;
                }
                case 4: {
                    if (menuItems[menuCursor] == strings[73]) {
                        closeMenu = true;
                        setScreen(8);
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[75]) {
                        closeMenu = true;
                        setScreen(10);
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[72]) {
                        if (Game.savedMode > 0) {
                            Game.saveGame();
                        }
                        if (Game.selectedMode == 0 || Game.savedMode == 0) {
                            Game.tutorialFresh = true;
                        }
                        Game.tutorialMode = true;
                        Game.startTutorial();
                        closeMenu = true;
                        break selection;
                    }
                    setScreen(11);
                    closeMenu = true;
                    break selection;
                }
                case 5: {
                    if (menuItems[menuCursor] == strings[41]) {
                        Game.instance.destroyApp(true);
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[42]) {
                        openMenu(0);
                        closeMenu = false;
                    }
                    break selection;
                }
                case 6: {
                    if (menuItems[menuCursor] == strings[41]) {
                        if (!Game.tutorialSeen) {
                            Game.startMode = Game.selectedMode;
                            Game.startTutorial();
                        } else {
                            startGame(Game.selectedMode);
                        }
                        closeMenu = true;
                        break selection;
                    }
                    if (menuItems[menuCursor] == strings[42]) {
                        openMenu(2);
                        closeMenu = false;
                    }
                    break selection;
                }
                case 7:
                    break;
                default:
                    break selection;
            }
            // menu 7 ends here: confirming resets the stored data
            if (menuItems[menuCursor] == strings[41]) {
                Game.showIntro = true;
                Game.showHelp = true;
                Game.showTips = true;
                Game.showHints = true;
                Game.unlockedMask = 0;
                Game.rankIndex = -1;
                Game.queuedState = -1;
                Game.rankIndex = -1;
                Game.tutorialSeen = false;
                openMenu(3);
                closeMenu = false;
            } else if (menuItems[menuCursor] == strings[42]) {
                openMenu(3);
                closeMenu = false;
            }
        }
        if (closeMenu) {
            clearFlag(1);
        }
    }

    private static void resumeGame() {
        Game.menuActive = false;
        fullRedraw = true;
        dirtyCols = -1;
        dirtyRows = -1;
        menuMusicOn = false;
        playSound(7, 1);
        if (Game.savedMode >= 1) {
            setScreen(resumeScreen);
            Game.setState(Game.resumeState);
            Game.phase = Game.resumePhase;
            phaseTicks = resumePhaseTicks;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.queuedState = -1;
                Game.state = Game.previousState;
                Game.restoreState();
            }
            clearSoftKeys();
            showSoftKey(0);
            if (groupCount <= 0 && !findHint(board)) {
                Game.setState(10);
            }
            loadImageSet(13);
            showSoftKey(2);
            boardVisible = true;
        }
    }

    static void startGame(int mode) {
        fullRedraw = true;
        dirtyCols = -1;
        dirtyRows = -1;
        Game.gameSaved = false;
        reshuffling = false;
        Game.gameMode = mode;
        newGame(mode);
        resetSlots();
        showSoftKey(0);
        loadImageSet(13);
        showSoftKey(2);
        if (menuMusicOn) {
            menuMusicOn = false;
            playSound(7, 1);
        }
        Game.levelFailed = false;
        boardVisible = true;
        setScreen(1);
    }

    private static void drawMenu(Graphics graphics) {
        if (screenDirty) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(8388608);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(13, 17, 105, 130);
        drawSprites(graphics, "$\0\0");
        int lineHeight = fontHeight(3);
        int x = centerX;
        int top;
        int y = top = imageHeight(36);
        if (menuId == 3) {
            drawOptions(graphics);
            return;
        }
        y++;
        if (menuId == 5) {
            drawStringByIndex(graphics, 23, x, top + 2, 3, 2);
            y += 2 * lineHeight;
        }
        if (menuId == 7) {
            measureText(25, 78, 65, 3, false);
            drawTextLines(graphics, x - 39, top + 2, 2);
            y += 4 * lineHeight;
        }
        if (menuId == 6) {
            measureText(24, 78, 65, 3, false);
            drawTextLines(graphics, x - 39, top + 2, 2);
            y += 4 * lineHeight;
        } else if (menuId == 2) {
            y += 2 * lineHeight;
        }
        for (int item = 0; item < itemCount; item++) {
            if (item == menuCursor) {
                // small crosses on both sides of the selected item
                int markY = y + (lineHeight - 5) / 2;
                int width = stringWidth(menuItems[item], 3);
                int leftX = x - width / 2 - 5 - 2;
                graphics.setColor(palette[2]);
                graphics.drawLine(leftX, markY, leftX + 3, markY + 3);
                graphics.drawLine(leftX, markY + 3, leftX + 3, markY);
                int rightX = leftX + (width + 10);
                graphics.setColor(palette[2]);
                graphics.drawLine(rightX, markY, rightX + 3, markY + 3);
                graphics.drawLine(rightX, markY + 3, rightX + 3, markY);
            }
            drawAlignedText(graphics, menuItems[item], 0, menuItems[item].length(), x, y, 3, 2);
            y += lineHeight + 1;
        }
        if (menuId == 1) {
            drawTextLines(graphics, centerX - (descriptionWidth >> 1), displayHeight / 3 * 2 - 2 * fontHeight(3), 2);
        }
    }

    private static void drawOptions(Graphics graphics) {
        int lineHeight = fontHeight(3);
        int x = centerX;
        int y = 26 + lineHeight / 2;
        for (int item = 0; item < itemCount; item++) {
            if (item == menuCursor) {
                int markY = y + (lineHeight - 5) / 2;
                int width = stringWidth(menuItems[item], 3);
                int leftX = x - width / 2 - 5 - 2;
                graphics.setColor(palette[2]);
                graphics.drawLine(leftX, markY, leftX + 3, markY + 3);
                graphics.drawLine(leftX, markY + 3, leftX + 3, markY);
                int rightX = leftX + (width + 10);
                graphics.setColor(palette[2]);
                graphics.drawLine(rightX, markY, rightX + 3, markY + 3);
                graphics.drawLine(rightX, markY + 3, rightX + 3, markY);
            }
            drawAlignedText(graphics, menuItems[item], 0, menuItems[item].length(), x, y, 3, 2);
            y += lineHeight + 1;
            if (item == menuCursor) {
                // current value of the selected option
                String value = null;
                if (menuItems[item] == strings[55]) {
                    value = strings[isMusicEnabled() ? 56 : 57];
                } else {
                    String[] table;
                    char index;
                    if (menuItems[item] == strings[58]) {
                        table = strings;
                        index = "\0\u0001\u0002\u0003\u0004".charAt(Game.language);
                        value = table[index];
                    } else if (menuItems[item] == strings[62]) {
                        value = strings[Game.vibration == 0 ? 63 : 64];
                    } else if (menuItems[item] == strings[65]) {
                        table = strings;
                        index = !Game.hintsEnabled ? 'C' : 'B';
                        value = table[index];
                    }
                }
                if (value != null) {
                    graphics.setColor(16777215);
                    drawAlignedText(graphics, value, 0, value.length(), x, y, 6, 2);
                    int width = stringWidth(value, 6);
                    int bounce = screenTicks / 2 % 3;
                    for (int size = 4; size >= 0; size--) {
                        int leftX = x - width / 2 - bounce - 9 + size;
                        int arrowY = y + (lineHeight - size) / 2;
                        graphics.drawLine(leftX, arrowY, leftX, arrowY + size);
                        int rightX = x + width / 2 + bounce + 9 - size;
                        graphics.drawLine(rightX, arrowY, rightX, arrowY + size);
                    }
                    y += fontHeight(6);
                }
            }
        }
    }

    private static void drawHelp(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawStringByIndex(graphics, 79, centerX, 2, 3, 2);
        drawTextLines(graphics, 2, 4 + fontHeight(3), 1);
    }

    private static void drawAbout(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int lineHeight = fontHeight(3);
        int prefixWidth = charWidth('v', 6);
        int titleWidth = stringWidth(strings[80], 3);
        drawStringByIndex(graphics, 80, (screenWidth - titleWidth) / 2, 20, 3, 1);
        graphics.setColor(16776960);
        drawAlignedText(graphics, "v", 0, 1, 1, 0, 6, 1);
        drawAlignedText(graphics, Game.version, 0, Game.version.length(), 1 + (prefixWidth + 1), 0, 6, 1);
        int y = 6 + lineHeight + 100;
        y -= 80;
        drawTextLines(graphics, 2, y, 2);
    }

    private static void drawCredits(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 33, screenWidth, screenHeight - 33 - getBarHeight());
        drawTextLines(graphics, 2, 33 - creditsScroll, 2);
    }

    private static void drawHighScores(Graphics graphics) {
        int lineHeight = fontHeight(1) + 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int spaceWidth = charWidth(' ', 1);
        drawGradientBar(graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
        drawStringByIndex(graphics, 76, centerX, 5, 1, 2);
        int y = 5 + lineHeight / 3;
        if (screenState == 9) {
            // entries slide in one after another
            int slideDistance = displayWidth / 2;
            int delay = 0;
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            for (int rank = Game.highScores.length - 1; rank >= 0; rank--) {
                int slide = 0;
                int age;
                if ((age = screenTicks - delay) > 0) {
                    if (age < slideFrames) {
                        slide = slideDistance - slideDistance / slideFrames * age;
                    }
                    y += lineHeight;
                    drawNumber(graphics, Game.highScores[rank], centerX + 20 + slide, y, 1);
                    drawChars(graphics, Game.highScoreNames, rank * 3, 3, centerX - 20 - nameWidth - slide, y, 1);
                    delay += 5;
                }
            }
            return;
        }
        if (screenState == 13) {
            // name entry with a cursor above and below the current letter
            int promptY = y + lineHeight;
            drawStringByIndex(graphics, 78, centerX, promptY, 1, 2);
            int entryY = promptY + (lineHeight + lineHeight);
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            int cursorX = centerX - nameWidth + charsWidth(Game.highScoreNames, 0, nameSlot, 1);
            drawNumber(graphics, Game.highScores[0], centerX, entryY, 1);
            drawChars(graphics, Game.highScoreNames, 0, 3, centerX - nameWidth, entryY, 1);
            drawSlantedBar(graphics, cursorX - 1, entryY - 3, 3, 7, 16776960);
            drawSlantedBar(graphics, cursorX - 1, entryY + lineHeight, 4, 7, 16776960);
        }
    }

    static boolean unlockAchievement(int id) {
        if (!awardUnlocked[id]) {
            Game.unlockedMask |= 1 << id;
            for (int index = 0; index < cellValues.length; index++) {
                colCounts[index] = -1;
            }
            awardUnlocked[id] = true;
            return true;
        }
        return false;
    }

    static void resetLayout() {
        boardOriginX = 0;
        boardOriginY = 0;
        scoreY = boardOriginY + 3;
        boardX = boardOriginX + 23 - 16;
        boardY = boardOriginY + 15 + 3;
        boardGraphics.setColor(0);
        boardGraphics.fillRect(0, 0, boardSize, boardSize);
        boardGraphics.translate(-boardX, -boardY);
        for (int index = 0; index < 40; index++) {
            particles[index] = -1;
        }
        for (int index = 0; index < 32; index++) {
            bombDots[index] = -1;
        }
        for (int index = 0; index < 16; index++) {
            tileSlots[index] = -1;
        }
    }

    private static void initTileMetrics() {
        cellPadding = 12;
        tileFrameCycle = imageHeight(28) / 19 * 2 - 2;
        lastTileFrame = tileFrameCycle / 2;
    }

    private static void paintGame(Graphics graphics) {
        try {
            if (Game.started) {
                if (!isMenuScreen() && screenDirty) {
                    drawBoard(graphics);
                }
                drawHud(graphics);
                if (Game.tutorialMode) {
                    scoreProgress = 0;
                    drawTip(graphics);
                }
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private static void drawBoard(Graphics graphics) {
        if (Game.state == 3 && !fullRedraw) {
            fullRedraw = true;
        }
        if (!boardVisible) {
            return;
        }
        clearRect(graphics, boardX, boardY, boardSize, boardSize);
        boardGraphics.setClip(boardX, boardY, boardSize, boardSize);
        boardGraphics.setColor(0);
        // clear the columns and rows marked as changed
        for (int line = 0; line < 6; line++) {
            if ((1 << line & dirtyCols) != 0) {
                boardGraphics.fillRect(boardX + line * 19, boardY, 19, boardSize);
            }
            if ((1 << line & dirtyRows) != 0) {
                boardGraphics.fillRect(boardX, boardY + line * 19, boardSize, 19);
            }
        }
        if (Game.state == 8) {
            paintHighlight(boardGraphics);
            drawFallingCells(boardGraphics, Game.frame + 1, boardX, boardY);
            drawImageIfPresent(graphics, boardImage, boardX, boardY, 20);
        } else {
            if (Game.state == 0) {
                return;
            }
            paintHighlight(boardGraphics);
            paintCells(boardGraphics, boardX, boardY);
            drawImageIfPresent(graphics, boardImage, boardX, boardY, 20);
            dirtyCols = 0;
            dirtyRows = 0;
            markDirtyLines();
            if (outlinedGroups > 0 && comboLevel < 2 && Game.state != 5) {
                paintPaths(graphics);
            }
            paintCompletion(graphics);
        }
        if (Game.state != 8) {
            for (int cell = 0; cell < 36; cell++) {
                long bit;
                if (((bit = 1L << cell) & board[LAYER_BOMBS]) != 0L) {
                    int col = cell % 6;
                    int row = cell / 6;
                    int x = boardX + col * 19;
                    int y = boardY + row * 19;
                    int dx = 0;
                    int dy = 0;
                    // tiles shifted off one edge are drawn again on the opposite edge
                    if (activeColumn != col && partnerColumn != col) {
                        if (activeRow == row || partnerRow == row) {
                            dx = rowSlide;
                            if (col == 5 && rowSlide < 0) {
                                paintBombDots(graphics, cell - 5, x + dx + 19, y);
                            } else if (col == 0 && rowSlide > 0) {
                                paintBombDots(graphics, cell + 6 - 1, x - 19 + dx, y);
                            }
                        }
                    } else {
                        dy = columnSlide;
                        if (row == 5 && columnSlide < 0) {
                            paintBombDots(graphics, cell - 30, x, y + dy + 19);
                        } else if (row == 0 && columnSlide > 0) {
                            paintBombDots(graphics, cell + 30, x, y - 19 + dy);
                        }
                    }
                    paintBombDots(graphics, cell, x + dx, y + dy);
                }
            }
        }
        drawParticles(graphics);
        if (Game.state == 3 || Game.state == 10) {
            drawScore(graphics);
        }
        if (Game.state == 11) {
            drawAwardPopup(graphics);
        } else if (Game.state == 12 && comboLevel == 1) {
            drawDialog(graphics, true);
        }
        drawFrame(graphics);
        if (locksVisible) {
            paintLocks(graphics);
        }
        drawLevelAndScore(graphics);
        fullRedraw = false;
        if (Game.gameMode == 4) {
            drawIndicators(graphics);
        }
        if (Game.state != 3 && Game.state != 0 && appearingLocks != 0L) {
            paintRings(graphics);
        }
    }

    private static void drawSprites(Graphics graphics, String layout) {
        // three chars per sprite
        for (int pos = 0; pos < layout.length(); pos += 3) {
            drawImage(graphics, layout.charAt(pos), layout.charAt(pos + 1), layout.charAt(pos + 2), 20);
        }
    }

    private static void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (fullRedraw || Game.state == 3) {
            if (Game.gameMode == 4) {
                graphics.setColor(8388608);
                graphics.fillRect(0, 0, displayWidth, boardY - 6);
                graphics.fillRect(0, 0, boardX - 6, displayHeight);
                graphics.fillRect(boardX + boardSize + 6 - 2, 0, displayWidth - boardX + boardSize + 6, displayHeight);
                graphics.fillRect(0, boardY + boardSize + 6 - 2, displayWidth, displayHeight - boardY + boardSize + 6);
                graphics.setColor(16776960);
                graphics.drawRect(boardX - 1, boardY - 1, boardSize + 2, boardSize + 2);
                graphics.drawRect(boardX - 2, boardY - 2, boardSize + 4, boardSize + 4);
                graphics.setColor(16744512);
                graphics.drawRect(boardX - 3, boardY - 3, boardSize + 6, boardSize + 6);
                graphics.drawRect(boardX - 4, boardY - 4, boardSize + 8, boardSize + 8);
                graphics.setColor(16711680);
                graphics.drawRoundRect(boardX - 5, boardY - 5, boardSize + 10, boardSize + 10, 9, 9);
                graphics.drawRoundRect(boardX - 6, boardY - 6, boardSize + 12, boardSize + 12, 9, 9);
                drawSprites(graphics, "\u0010\u0017\u008d");
                drawCornerPixels(graphics);
            } else {
                graphics.setColor(8388608);
                graphics.fillRect(0, 0, displayWidth, boardY - 6);
                graphics.fillRect(0, 0, boardX - 6, displayHeight);
                graphics.fillRect(boardX + boardSize + 6 - 2, 0, displayWidth - boardX + boardSize + 6, displayHeight);
                graphics.fillRect(0, boardY + boardSize + 6 - 2, displayWidth, displayHeight - boardY + boardSize + 6);
                graphics.setColor(16776960);
                graphics.drawRect(boardX - 1, boardY - 1, boardSize + 2, boardSize + 2);
                graphics.drawRect(boardX - 2, boardY - 2, boardSize + 4, boardSize + 4);
                graphics.setColor(16744512);
                graphics.drawRect(boardX - 3, boardY - 3, boardSize + 6, boardSize + 6);
                graphics.drawRect(boardX - 4, boardY - 4, boardSize + 8, boardSize + 8);
                graphics.setColor(16711680);
                graphics.drawRoundRect(boardX - 5, boardY - 5, boardSize + 10, boardSize + 10, 9, 9);
                graphics.drawRoundRect(boardX - 6, boardY - 6, boardSize + 12, boardSize + 12, 9, 9);
                if (!Game.tutorialMode) {
                    graphics.setColor(16711680);
                    graphics.fillArc(93, 133, 19, 19, 0, 360);
                    graphics.setColor(16776960);
                    graphics.fillArc(95, 135, 15, 15, 0, 360);
                }
                drawSprites(graphics, "\u0010\u0017\u008d");
                drawCornerPixels(graphics);
                drawLives(graphics);
            }
        }
        if (particles[0] != -1) {
            drawParticles(graphics);
        }
        if (Game.tutorialMode || Game.gameMode == 4 || Game.tutorialMode || Game.gameMode == 1 || Game.gameMode == 3 || Game.state == 10) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (Game.tutorialMode || Game.goalCount > 0) {
                int percent;
                if (Game.gameMode == 4) {
                    // each level needs 10 more points than the one before
                    int threshold = 0;
                    int level = 0;
                    for (; threshold <= scoreProgress; threshold += 200 + 10 * level) {
                        level++;
                    }
                    int levelStart = threshold - (200 + 10 * level);
                    level--;
                    percent = (scoreProgress - levelStart) * 100 / (200 + (level + 1) * 10);
                } else {
                    percent = levelProgress * 100 / progressGoal;
                }
                if (percent > 100) {
                    percent = 100;
                }
                graphics.setColor(gaugeColors[gaugeColorIndex]);
                int barWidth = 64 * percent / 100;
                graphics.fillRect(25, 143, barWidth - 1, 2);
                graphics.drawLine(25 + barWidth - 1, 144, 25 + barWidth - 1, 143);
            }
            if (Game.frame % 2 == 0) {
                gaugeColorIndex--;
            }
            if (gaugeColorIndex < 0) {
                gaugeColorIndex = 13;
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawCornerPixels(Graphics graphics) {
        graphics.setColor(16711680);
        graphics.drawLine(123, 13, 123, 13);
        graphics.drawLine(124, 12, 124, 12);
        graphics.drawLine(126, 16, 126, 16);
        graphics.drawLine(122, 137, 122, 137);
        graphics.drawLine(126, 133, 126, 133);
        graphics.drawLine(5, 137, 5, 137);
        graphics.drawLine(1, 135, 1, 135);
        graphics.drawLine(2, 134, 2, 134);
    }

    private static void clearRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
    }

  private static void paintHighlight(Graphics g) {
    final Graphics graphic = g;
    int width = screenWidth;
    int height = screenHeight;
    if (graphic != boardGraphics) {
      graphic.setColor(0);
      graphic.fillRect(0, 0, width, height);
    }
    if(reshuffling) return;
    int col = cursorColumn;
    int row = cursorRow;
    height = boardSize;
    width = boardSize;
    if(Game.state == 9) {
      graphic.setColor(8323072);
      if (col > -1) {
        if (blockColumnSide(col, board) != 0) {
          graphic.fillRect(boardX + blockCell % 6 * 19 + 4, boardY, 30, height);
        } else {
          graphic.fillRect(boardX + col * 19 + 4, boardY, 11, height);
        }
      } else if (blockRowSide(row, board) != 0) {
        graphic.fillRect(boardX, boardY + blockCell / 6 * 19 + 4, width, 30);
      } else {
        graphic.fillRect(boardX, boardY + row * 19 + 4, width, 11);
      }
    } else { 
      if (Game.state == 5 || screenState == 1 || screenState == 3) {
        if(sliding) return;
        graphic.setColor(4744912);
        if(col > -1) {
          if(blockColumnSide(col, board) != 0) {
            graphic.fillRect(boardX + blockCell % 6 * 19 + 2, boardY, 34, height);
          } else {
            graphic.fillRect(boardX + col * 19 + 2, boardY, 15, height);
          }
        } else {
          if(blockRowSide(row, board) != 0) {
            graphic.fillRect(boardX, boardY + blockCell / 6 * 19 + 2, width, 34);
          } else {
            graphic.fillRect(boardX, boardY + row * 19 + 2, width, 15);
          }
        }
      }
    }

    graphic.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintBombDots(Graphics g, int cell, int x, int y) {
    if(hasBits(1L << cell, fallingPlane, board)) {
      y -= clipHeight;
    }

    int offset = 0;
    while (offset < 40) {
      g.setClip(boardX, boardY, boardSize, boardSize);
      int dotX = x + 9 + bombDots[offset + 0];
      int dotY = y + 9 + bombDots[offset + 1];
      g.setColor(16777215);
      g.drawLine(dotX, dotY, dotX, dotY);
      offset += 5;
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintCells(Graphics g, int x, int y) {
    int offsetX = x;
    int offsetY = y;
    int width = boardSize;
    int height = boardSize;
    g.setClip(offsetX, offsetY, width, height);

    // draw the 36 cells
    for(int cid = 0; cid < 36; ++cid) {
      long cellMask = 1L << cid;
      boolean hasTile = (board[LAYER_BLOCK] & cellMask) != 0L;
      if(layerOf(cellMask, board) == -1 && !hasBits(cellMask, cellLastIndex, board)) continue;
      int col = cid % 6;
      int row = cid / 6;
      
      // outside the row and column masks cells are only drawn in fast mode
      if(!reshuffling)
        if((1 << col & dirtyCols) == 0 && (1 << row & dirtyRows) == 0) continue;

      int elevationA = 0;
      int elevationB = 0;
      int localX = col * 19;
      int localY = row * 19;
      int drawX = x + localX;
      int drawY = y + localY;
      
      // ---- animation drawing ----
      if(reshuffling || activeColumn == col || partnerColumn == col) {
        elevationB = columnSlide;
        if(reshuffling) {
          if(col % 2 == 0) elevationB = -elevationB;
        }
        
        // cells shifted off one edge reappear on the opposite edge
        if(row == 5 && elevationB < 0) {
          int cellMinus5 = cid - 30;
          if(cid - 6 == blockCell) {
            paintCell(g, cellMinus5, drawX, elevationB + drawY + 19, -1, false);
            paintCell(g, cellMinus5 + 1, drawX + 19, elevationB + drawY + 19, -1, false);
          } else {
            paintCell(g, cellMinus5, drawX, elevationB + drawY + 19, -1, hasTile);
          }
        } else if(row == 0 && elevationB > 0) {
          int cellPlus5 = cid + 30;
          if(cid == blockCell) {
            paintCell(g, cellPlus5, drawX, y - 19 + elevationB, -1, false);
            paintCell(g, cellPlus5 + 1, drawX + 19, y - 19 + elevationB, -1, false);
          } else {
            paintCell(g, cellPlus5, drawX, y - 19 + elevationB, -1, hasTile);
          }
        }
      }
      if(activeRow == row || partnerRow == row) {
        elevationA += rowSlide;
        if(col == 5 && rowSlide < 0) {
          int cellMinus5 = cid - 5;
          int cellMinus5Plus6 = cellMinus5 + 6;
          if(cid - 1 == blockCell) {
            paintCell(g, cellMinus5, elevationA + drawX + 19, drawY, -1, false);
            paintCell(g, cellMinus5Plus6, elevationA + drawX + 19, elevationB + drawY + 19, -1, false);
          } else {
            paintCell(g, cellMinus5, elevationA + drawX + 19, drawY, -1, hasTile);
          }
        } else if(col == 0 && rowSlide > 0) {
          int cellPlus5 = cid + 6 - 1;
          int cellPlus5Minus5 = cellPlus5 + 6;
          if(cid == blockCell) {
            paintCell(g, cellPlus5, x - 19 + elevationA, drawY, -1, false);
            paintCell(g, cellPlus5Minus5, x - 19 + elevationA, drawY + 19, -1, false);
          } else {
            paintCell(g, cellPlus5, x - 19 + elevationA, drawY, -1, hasTile);
          }
        }
      }

      drawCell(g, cid, drawX + elevationA, drawY + elevationB, -1, hasTile);
    }

    g.setClip(0, 0, displayWidth, displayHeight);
  }
  
  private static void drawLives(Graphics g) {
    int totalWidth = imageWidth(17) * lives;
    int drawX = (displayWidth - totalWidth) / 2;

    for(int slot = 0; slot < lives; ++slot) {
      if(lostLifeFrames == -1 || lostLifeFrames != -1 && slot != lives - 1) {
        drawImage(g, 17, drawX, 150, 20);
      } else if(lostLifeFrames != -1) {
        lostLifeFrames--;
      }
      
      drawX += imageWidth(17);
    }
  }
  
  private static void paintCross(Graphics g, int x, int y, int sz) {
    g.drawLine(x, y, x + sz, y + sz);
    g.drawLine(x + sz, y, x, y + sz);
    g.drawLine(x, y + sz / 2, x + sz, y + sz / 2);
  }
  
  private static void paintCompletion(Graphics g) {
    for(int cell = 0; cell < 36; ++cell) {
      if(removalTimers[cell] > -1) {
        if(removalTimers[cell] == -1) return;
        if(removedTypes[cell] == -1) return;
      }
    }

    g.setClip(0, 0, displayWidth, displayHeight);
  }
  
  private static void paintCell(Graphics g, int cell, int x, int y, int charIndex, boolean animated) {
    drawCell(g, cell, x, y, charIndex, animated);
  }
  
  // draws the character of one cell, scrolled by the cell's order unless animated
  private static void drawCell(Graphics g, int ci, int x, int y, int charIndex, boolean animated) {
    int clipX = boardX;
    int clipY = boardY;
    int clipW = boardSize;
    int clipH = boardSize;
    g.setClip(clipX, clipY, clipW, clipH);
    int state;
    if((state = layerOf(1L << ci, board)) == -1) return;
    
    int shift = 0;
    int size;
    if(charIndex < 0 && animated) {
      size = 38;
    } else {
      size = 19;
    }
    
    if(!animated) {
      int order;
      if((order = tileFrames[ci]) > lastTileFrame) {
        order = tileFrameCycle - order;
      }
      shift = order * size;
    }
    int idx;
    if(state >= 0) {
      if(charIndex < 0 && animated) {
        if(ci == blockCell) {
          g.clipRect(x, y, size, size);
          idx = "\u001c\u001d\u001e\u001f !\"".charAt(state);
          drawImage(g, idx, x, y, 20);
        }
      } else {
        if(charIndex >= 0) state = charIndex;
        g.clipRect(x, y, size, size);
        idx = "\u001c\u001d\u001e\u001f !\"".charAt(state);
        drawImage(g, idx, x, y - shift, 20);
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  // draws fading markers moving along each group's outline
  private static void paintPaths(Graphics g) {
    for(int group = 0; group < groupCount; ++group) {
      int step = pathStates[group];
      if(step == -1) continue;
      int lastStep = (pathLengths[group] / 2 - 1) * 3;
      int firstTrail = 0;
      int trail = 4;
      int endStep = lastStep + 5 - 1;
      if(step <= 5) {
        firstTrail = 5 - step;
      } else if(step > lastStep) {
        trail = endStep - step;
      }

      int trailLength = trail - firstTrail + 1;
      if(step > lastStep) {
        step = lastStep;
      }

      int phase = step % 3;
      for(int pos = step; pos >= step - trailLength; pos--) {
        int point = pos / 3 * 2;
        int dx = 0;
        int dy = 0;
        if(endStep <= 0) return;

        if(groupPaths[group][point + 2] == groupPaths[group][point]) {
          if(groupPaths[group][point + 1] > groupPaths[group][point + 3]) {
            dy = -9;
          } else {
            dy = 9;
          }
        } else if(groupPaths[group][point] > groupPaths[group][point + 2]) {
          dx = -9;
        } else {
          dx = 9;
        }

        g.setClip(boardX, boardY, boardSize, boardSize);
        int markX = groupPaths[group][point] - 1 + dx * phase;
        int markY = groupPaths[group][point + 1] - 1 + dy * phase;
        trail--;
        int brightness = 60 + 20 * trail;
        int colorIndex = groupTypes[group];
        if(brightness <= 0) {
          g.setColor(0);
        } else if(colorIndex < 0 || colorIndex >= palette.length) {
          g.setColor(blendColor(0, palette[0], brightness));
        } else {
          g.setColor(blendColor(0, palette[colorIndex], brightness));
        }

        g.drawLine(markX, markY + 1, markX + 2, markY + 1);
        g.drawLine(markX + 1, markY, markX + 1, markY + 2);
        if(phase == 0) {
          phase = 3;
        }
        phase--;
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  // mixes two RGB colors, percent 0 gives the first and 100 the second
  private static int blendColor(int from, int to, int percent) {
    if(percent > 100) {
      percent = 100;
    }
    
    int blue = (to & 255) - (from & 255);
    int green = ((to & '\uff00') >> 8) - ((from & '\uff00') >> 8);
    int red = ((to & 16711680) >> 16) - ((from & 16711680) >> 16);
    int result = (from & 255) + (blue * percent) / 100;
    green = ((from & '\uff00') >> 8) + (green * percent) / 100;
    red = ((from & 16711680) >> 16) + (red * percent) / 100;
    result |= (green << 8);
    result |= (red << 16);
    return result;
  }
  
  // collects the outline edges of each group and chains them into a closed path
  private static void buildPathPoints() {
    for(int group = 0; group < groupCount; ++group) {
      int last = -1;
      outlinedGroups |= 1 << group;
      pathStates[group] = 0;

      for(int cell = 0; cell < 36; ++cell) {
        if((groupMasks[group] & 1L << cell) != 0L) {
          int col = cell % 6;
          int row = cell / 6;
          if(row == 0 || (groupMasks[group] & 1L << cell - 6) == 0L) {
            edgeStarts[(++last)] = boardX + col * 19;
            edgeStarts[(last + 1)] = boardY + row * 19;
            edgeEnds[last] = boardX + col * 19 + 19;
            edgeEnds[(last + 1)] = boardY + row * 19;
            ++last;
          }

          if(col == 0 || (groupMasks[group] & 1L << cell - 1) == 0L) {
            edgeStarts[(++last)] = boardX + col * 19;
            edgeStarts[(last + 1)] = boardY + row * 19 + 19;
            edgeEnds[last] = boardX + col * 19;
            edgeEnds[(last + 1)] = boardY + row * 19;
            ++last;
          }

          if(row == 5 || (groupMasks[group] & 1L << cell + 6) == 0L) {
            edgeStarts[(++last)] = boardX + col * 19 + 19;
            edgeStarts[(last + 1)] = boardY + row * 19 + 19;
            edgeEnds[last] = boardX + col * 19;
            edgeEnds[(last + 1)] = boardY + row * 19 + 19;
            ++last;
          }

          if(col == 5 || (groupMasks[group] & 1L << cell + 1) == 0L) {
            edgeStarts[(++last)] = boardX + col * 19 + 19;
            edgeStarts[(last + 1)] = boardY + row * 19;
            edgeEnds[last] = boardX + col * 19 + 19;
            edgeEnds[(last + 1)] = boardY + row * 19 + 19;
            ++last;
          }
        }
      }

      int count = 0;
      groupPaths[group][count++] = edgeStarts[0];
      groupPaths[group][count++] = edgeStarts[1];
      groupPaths[group][count++] = edgeEnds[0];
      groupPaths[group][count++] = edgeEnds[1];

      int point;
      for(point = 2; point != last + 3; point += 2) {
        for(int edge = 2; edge < last; edge += 2) {
          if(groupPaths[group][point] == edgeStarts[edge] && groupPaths[group][point + 1] == edgeStarts[edge + 1]) {
            groupPaths[group][count++] = edgeEnds[edge];
            groupPaths[group][count++] = edgeEnds[edge + 1];
          }
        }
      }

      if(point > maxPathLength) {
        maxPathLength = point;
      }

      pathLengths[group] = point;
    }
  }
  
  private static void paintRings(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(boardX, boardY, boardSize, boardSize);
    int total = countLocks(board);
    int tileId = -1;
    int animRing = 0;

    for(int slot = 0; slot < total; ++slot) {
      int size = 19;
      int ringX = boardX;
      int ringY = boardY;
      if((tileId = findSetBitFrom(board[LAYER_LOCKS], tileId + 1)) == -1) {
        return;
      }

      ringY += tileId / 6 * 19;
      ringX += tileId % 6 * 19;
      if((appearingLocks & 1L << tileId) != 0L) {
        ++animRing;
        if(animRing != 2 && lockRingSize != -1) {
          if(animRing == 1) {
            size = 19 + lockRingSize;
          }
        } else {
          size = 19 + nextLockRingSize;
        }

        int max = Math.max(size / 19, 4);
        g.setColor(8355711);
        g.drawArc(ringX, ringY, size, size, 0, 360);

        int ring;
        for(ring = 1; ring <= max; ++ring) {
          g.setColor(15921906);
          g.drawArc(ringX + ring, ringY + ring, size - ring * 2, size - ring * 2, 0, 360);
        }

        for(ring = 1; ring <= max; ++ring) {
          g.setColor(11382189);
          g.drawArc(ringX + ring, ringY + ring, size - ring * 2, size - ring * 2, max - ring, 90 + max - ring * 3);
        }

        for(ring = 1; ring <= max; ++ring) {
          g.setColor(12237498);
          g.drawArc(ringX + ring, ringY + ring, size - ring * 2, size - ring * 2, 190 + max - ring, 70 + max - ring * 4);
        }

        g.setColor(8355711);
        g.drawArc(ringX + max + 1, ringY + max + 1, size - max * 2, size - max * 2, 0, 360);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }
  
  // draws the tile image on each occupied cell that is not animating
  private static void paintLocks(Graphics g) {
    int total;
    if((total = countLocks(board)) == 0) return;
    int idx = -1;

    for(int slot = 0; slot < total; ++slot) {
      g.setClip(boardX, boardY, boardSize, boardSize);
      int tileX = boardX;
      int tileY = boardY;
      int tile;
      if((tile = findSetBitFrom(board[LAYER_LOCKS], idx + 1)) == -1) {
        return;
      }
      
      tileY += tile / 6 * 19;
      tileX += tile % 6 * 19;
      if(Game.state == 9) {
        if(activeColumn != tile % 6 && partnerColumn != tile % 6) {
          if(activeRow == tile / 6 || partnerRow == tile / 6) {
            tileX += rowSlide;
          }
        } else {
          tileY += columnSlide;
        }
      }

      if((appearingLocks & 1L << tile) != 0L) {
        idx = tile;
        continue;
      }

      g.clipRect(tileX, tileY, imageWidth(40), imageHeight(40));
      drawImage(g, 40, tileX, tileY, 20);

      idx = tile;
    }

    g.setClip(0, 0, displayWidth, displayHeight);
  }

    private static void drawFallingCells(Graphics graphics, int shift, int originX, int originY) {
        final int dx = originX;
        final int dy = originY;

        graphics.setClip(dx, dy, boardSize, boardSize);

        fallDone = true;

        if (Game.animStep == 6) {
            fallOffset = 0;
        }

        fallOffset += Game.animStep;

        for (int cell = 0; cell < 36; ++cell) {
            final int planesize = 6;
            final boolean selected;

            final long s = 1L << cell;
            int bitIndex = layerOf(s, board);
            if (bitIndex < 0) continue;

            final int col = cell % planesize;

            final int x = dx + col * 19;
            final int y;

            int visibleHeight;
            int maxHeight;
            int rise;
            int span;
            int floorY;
            int offset;

            if ((blockCell == cell)) {
                selected = true;
            } else {
                selected = false;

                // cells of the 2x2 block are skipped, but for its top-left cell
                if ((board[LAYER_BLOCK] & s) != 0L) continue;
            }

            if (fallDistances[cell] >= 0) {
                if ((board[fallingPlane] & (1L << cell)) == 0L) {
                    floorY = (fallDistances[cell]) * 19;
                    maxHeight = fallOffset;
                    visibleHeight = dy + (cell / 6) * 19 + Math.min(maxHeight, floorY);
                } else {
                    floorY = (fallDistances[cell]) * 19;
                    maxHeight = -Game.maxOffset;
                    visibleHeight = dy + (cell / 6) * 19 + Math.min(maxHeight, floorY);
                }
                y = visibleHeight;
            } else {
                // negative entries pack a rise in the high 16 bits and a span in the low 16 bits
                rise = -fallDistances[cell] >> 16;
                span = -fallDistances[cell] & 0xFFFF;

                offset = Math.min(-rise * 20 + shift * 3, 0);
                if (blockPlaced && col == shiftColumn) {
                    floorY = (span + shiftAmount) * 19;
                    maxHeight = +offset + fallOffset;
                    visibleHeight = dy + (-19 * rise) + Math.min(fallOffset+offset, floorY) - shiftAmount * 19;
                } else if ((board[fallingPlane] & (columnMask << cell % 6)) == 0L) {
                    floorY = (span) * 19;
                    maxHeight = +offset + fallOffset;
                    visibleHeight = dy + (-19 * rise) + Math.min(fallOffset+offset, floorY);
                } else {
                    floorY = (span) * 19;
                    maxHeight = -Game.maxOffset - (20 * rise);
                    visibleHeight = dy + (-19 * rise) + Math.min(floorY, maxHeight);
                }
                y = visibleHeight;
            }
            if (maxHeight < floorY) {
                fallDone = false;
            }

            drawCell(graphics, cell, x, y, -1, selected);

            if (hasBits(s, LAYER_LOCKS, board)) {
                graphics.setClip(dx, dy, boardSize, boardSize);
                graphics.clipRect(x, y, imageWidth(40), imageHeight(40));
                drawImage(graphics, 40, x, y, 20);
            }            
        }

        if (!blockPlaced && blockCell >= 0 && shiftColumn >= 0) {
            final int planesize = 6;

            for (int k0 = 0; k0 < shiftAmount; ++k0) {
                int idx = k0;
                
                int col = shiftColumn;
                int bx  = dx + col * 19;
            
                int l  = (shiftAmount - idx) + shiftBase;
                int y1 = -19*l;
                int y2 = shiftBase+shiftAmount; 
                int by = dy+y1+Math.min(fallOffset, y2*19);
                
                paintCell(graphics, planesize * idx + col, bx, by, enteringTypes[shiftAmount-idx-1], false);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawLevelAndScore(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (Game.gameMode != 4 && !Game.tutorialMode) {
            int level   = Math.max(Game.level, 1);
            int y = 96;
            
            if (Game.gameMode != 3) {
                if (level < 10) {
                    y += 2;
                } else {
                    y -= 2;
                }
                drawNumber(graphics, level, y+1, 138, 4);
            } else {
                if (level-4 < 10) {
                    y += 3;
                }
                drawNumber(graphics, level-4, y, 137, 4);
            }
        }
        int shownScore = hudScore - hudScoreLag;
        int digits = 2;
        int fillX_offset = 120 - measureNumber(shownScore, digits);

        if ((lastShownScore != shownScore) || fullRedraw) {
            graphics.setColor(0);
            graphics.fillRect(64, 1, 56, 12);
        }
        graphics.setColor(0xFFFF00);

        graphics.drawRect(64, 1, 56, 12);

        if ((lastShownScore != shownScore) || fullRedraw) {
            drawNumber(graphics, shownScore, fillX_offset - 2, scoreY, digits);
        }

        lastShownScore = shownScore;
        fullRedraw = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawParticles(Graphics graphics) {
        int x_offset     = boardX;
        int width   = boardSize;
        int y_offset     = boardY;

        graphics.setClip(x_offset, y_offset, boardSize, boardSize);

        if (particles[0] == -1) return;

        int animate   = 1;
        int side    = 3;
        int addRandom   = 1;
        int max_diff  = 4;

        for (int i=0; i<particles.length; i += 4) {
            if (particles[i+2] >= 0) {
                particles[i+2] -= animate;
                particles[i+3] += addRandom;
                final int R_MASK = (1 << 8) - 1;

                graphics.setColor(0xFFFF00 | R_MASK/(4-(Game.frame%max_diff)));
                int y = particles[i+1]-side;
                int x = particles[i+0]-side;

                if (y < y_offset  ) y  = y_offset + 1;
                if (x < x_offset  ) x  = x_offset + 1;
                if (x > boardX + width -side-1) x = boardX + width -side-1;
                if (y > y_offset+width-side-1) y = y_offset+width- side-1;

                paintCross(graphics, x, y, side);
            } else {
                particles[i+0] = -1;
                particles[i+1] = -1;
                particles[i+2] = -1;
                particles[i+3] = -1;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    static void spawnParticle(int x, int y, int time) {
        for (int i=0; i<particles.length; i += 4) {
            if (particles[i] < 0) {
                particles[i+0] = x;
                particles[i+1] = y;
                particles[i+2] = time;
                particles[i+3] = randomInt(4);
                break;
            }
        }
    }
    
    private static void drawTip(Graphics graphics) {
        if (Game.tipIndex >= 0) {
            drawDialog(graphics, false);

            drawTextLines(graphics, 11, 36, 2);
        }
    }

    private static void drawSlantedBar(Graphics graphics, int x, int y, int orientation, int length, int color) {
        if (color >= 0) {
            graphics.setColor(color);
        }

        for (int i=0; i<length/2; ++i) {
            if (orientation == 2) {
                graphics.drawLine(x+i, y+i, x+i, y+i+length-2*i);
            } else if (orientation == 1) {
                graphics.drawLine(x-i, y+i, x-i, y+i+length-2*i);
            } else if (orientation == 3) {
                graphics.drawLine(x+i, y-i, x+i+length-2*i, y-i);
            } else {
                graphics.drawLine(x+i, y+i, x+i+length-2*i, y+i);
            }
        }
    }

    private static void loadSplashImages() {
        try {
            splashImage     = Image.createImage("/s0");
            iconImage = Image.createImage("/s1");
            backgroundImage  = Image.createImage("/s2");
            badgeImage = Image.createImage("/s3");
        } catch (Exception e) {
        }
    }

    private static void releaseSplashImages() {
        splashImage     = null;
        iconImage = null;
        backgroundImage  = null;
        badgeImage = null;
    }

    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, displayWidth, displayHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, displayWidth, displayHeight);

        int progressWidth = displayWidth * 80 / 100;
        int y;

        if (splashImage != null) {
            int splashSpacing = 10; 
            int t = splashImage.getHeight();
            final int splashBarHeight = 10;
            int totalHeight = t + splashSpacing + splashBarHeight;
            int splashTop = (displayHeight - totalHeight) / 2;
            int iconTop = splashTop + 110;
            int iconY_offset = iconTop;
            int adjacentY = iconTop;

            drawImageIfPresent(graphics, splashImage, displayWidth/2, splashTop, Graphics.TOP|Graphics.HCENTER);

            y = splashTop + (totalHeight-10);

            if (badgeImage != null && iconImage != null && backgroundImage != null ) {
                int iconLeft = (displayWidth-splashImage.getWidth())/2;
                int iconX_offset = iconLeft;
                int allign = iconLeft;

                // the small icons shift by a few pixels during parts of the load
                if (loadProgress < 15) {
                    iconX_offset -= 2;
                    allign -= 2;
                    iconY_offset += 2;
                    adjacentY += 2;
                } else {
                    if (loadProgress >= 20) {
                        if (loadProgress < 35) {
                            iconY_offset += 2;
                            adjacentY += 2;
                        } else if (loadProgress >= 55 && loadProgress < 80) {
                            iconX_offset += 2;
                            allign += 2;
                            iconY_offset += 2;
                            adjacentY += 2;
                        }
                    }
                }

                boolean effect1 = (loadProgress%10) == 0;

                if (!effect1) {
                    graphics.setClip(10+iconLeft, iconTop-4, badgeImage.getWidth(), badgeImage.getHeight());
                    drawImageIfPresent(graphics, badgeImage, 10+iconLeft, iconTop-4, Graphics.TOP|Graphics.LEFT);

                    graphics.setClip(14+iconX_offset, iconY_offset, 6, 6);
                    drawImageIfPresent(graphics, iconImage, 14+iconX_offset, iconY_offset-24, Graphics.TOP|Graphics.LEFT);

                    graphics.setClip(23+allign, adjacentY, 6, 6);
                    drawImageIfPresent(graphics, iconImage, 23+allign, adjacentY-24, Graphics.TOP|Graphics.LEFT);
                } else {
                    graphics.setClip(14+iconLeft-4, iconTop-4, backgroundImage.getWidth(), backgroundImage.getHeight());
                    drawImageIfPresent(graphics, backgroundImage, 14+iconLeft-4, iconTop-4, Graphics.TOP|Graphics.LEFT);
                }
            }
        } else {
            y = (displayHeight - 10) / 2;
        }

        if (loadProgress > 0) {
            graphics.setClip(0, 0, displayWidth, displayHeight);
            graphics.setColor(0x888888);
            graphics.fillRoundRect((displayWidth-progressWidth)/2, y, progressWidth, 10, 3, 3);

            drawGradientBar(graphics, (displayWidth-progressWidth)/2, y+1, progressWidth/2, 7, 0x88, 0x88, 0x88, 0xEE, 0xEE, 0xEE, false);
            drawGradientBar(graphics, (displayWidth-progressWidth)/2+progressWidth/2, y+1, progressWidth/2, 7, 0xEE, 0xEE, 0xEE, 0x88, 0x88, 0x88, false);

            int fillWidth = Math.min(loadProgress*(progressWidth-2)/100, progressWidth-2);

            graphics.setColor(0xCC0000);
            graphics.fillRoundRect((displayWidth-progressWidth)/2+1, y+1, fillWidth, 8, 3, 3);
        }
    }

    private static void stopBlink() {
        blinkOn = false;
        fullRedraw = true;
    }

    private static void startBlink() {
        litIndicators++;
        blinkOn = true;
    }

    static int countTiers() {
        int n = 0;
        for (int i=0; i<=scoreProgress; i += 200 + 10 * n) {
            n++;
        }
        return n-1;
    }

    private static void drawIndicators(Graphics graphics) {
        int d = countTiers() % (TYPE_COUNT + 1);
        if (d == 0) {
            if ((countTiers()) <= 0 || litIndicators == 0) {
                litIndicators = 0;
            }else {
                indicatorsFull = true;
            }
        }
        if (d > litIndicators) {
            startBlink();
        }
        if (blinkOn) d--;
        if (indicatorsFull) {
            d = TYPE_COUNT;
        }
        for (int i=0; i<d; i++) {
            if (i == palette.length) {
                graphics.setColor(palette[0]);
            } else {
                graphics.setColor(palette[i]);
            }
            int x = centerX - 7 * TYPE_COUNT / 2 + 7 * i, y = screenHeight - 7 - 2;
            graphics.setClip(x, y, 5, 5);
            graphics.fillRect(x+1, y+1, 3, 3);
            graphics.drawLine(x+2, y, x+2, y);
            graphics.drawLine(x, y+2, x, y+2);
            graphics.drawLine(x+4, y+2, x+4, y+2);
            graphics.drawLine(x+2, y+4, x+2, y+4);
        }
        if (blinkOn) {
            stopBlink();
        }
        if (refreshPending) {
            clearRefresh();
        }
    }

    private static void clearRefresh() {
        refreshPending = false;
        fullRedraw = true;
    }

    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void stopSound() {
        playSound(-1, 1);
        if (currentPlayer != null) {
            currentPlayer.close();
            currentPlayer = null;
        }
    }

    private static void loadSoundData(int eventId, boolean forceLoad) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(soundResource.getClass().getResourceAsStream(soundResource));
            int count = in.readUnsignedByte();
            in.readUnsignedShort();
            for (int i=0; i<count; i++) {
                int mask = in.readInt();
                int[] indices = new int[in.readUnsignedByte()];
                int type = in.readUnsignedByte();
                int padding = in.readUnsignedByte();
                for (int j=0; j<indices.length; j++) {
                    indices[j] = in.readUnsignedByte();
                    in.skip(padding);
                }
                byte[] data = null;
                if (type == (1<<1)) {
                    String url = in.readUTF();
                    for (int j=0; j<indices.length; j++) {
                        soundUrls[indices[j]] = url;
                    }
                } else {
                    int length = in.readUnsignedShort();
                    if (forceLoad || (mask & (1 << eventId)) != 0) {
                        data = new byte[length];
                        readFully(in, data, 0, length);
                    } else {
                        in.skip(length);
                    }
                }
                for (int j=0; j<indices.length; j++) {
                    soundData[indices[j]] = data;
                }
            }
            in.close();
        } catch (Exception e) {
            closeStream(in);
        }
    }

    public static void playSound(int index, int mode) {
        controlSound(index, mode, 0);
    }

    public static void controlSound(int index, int mode, int loopCount) {
        switch (mode) {
            case 0:
                if (musicEnabled && index >= 0 && index < soundData.length) {
                    try {
                        char kind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index);
                        if (kind != -1) {
                            playSound(-1, 1);
                            soundLooping = (loopCount & 1) != 0;
                            ByteArrayInputStream sound = null;
                            if (soundData[index] == null) {
                                currentPlayer = Manager.createPlayer(soundUrls[index]);
                            } else {
                                currentPlayer = Manager.createPlayer(sound = new ByteArrayInputStream((byte[])soundData[index]), contentTypes[kind]);
                            }
                            if (currentPlayer != null) {
                                currentPlayer.realize();
                                currentPlayer.prefetch();
                                if (soundLooping) {
                                    currentPlayer.setLoopCount(-1);
                                } else {
                                    currentPlayer.setLoopCount(1);
                                }
                                currentPlayer.start();
                            }
                            if (sound != null) {
                                sound.close();
                            }
                        }
                        playingSound = index;
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                playingSound = -1;
            case 2:
                try {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                    if (soundLooping) {
                        soundToResume = playingSound;
                    }
                    playingSound = -1;
                } catch (Exception e) {
                }
                break;
            case 3:
                if (musicEnabled) {
                    if (soundToResume != -1) {
                        if (soundLooping) {
                            controlSound(soundToResume, 0, 1);
                        }
                        soundToResume = -1;
                    }
                } else {
                    playSound(-1, 1);
                }
                break;
        }
    }

    private static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int startR, int startG, int startB, int endR, int endG, int endB, boolean horizontal) {
        int size = horizontal ? height : width;
        int precision = 10000;
        int dr = (precision*(endR-startR)/size);
        int dg = (precision*(endG-startG)/size);
        int db = (precision*(endB-startB)/size);
        int r = precision*startR;
        int g = precision*startG;
        int b = precision*startB;
        for (int i=0; i<size; i++) {
            graphics.setColor(r/precision, g/precision, b/precision);
            if (horizontal) {
                graphics.drawLine(x, y+i, x+width, y+i);
            } else {
                graphics.drawLine(x+i, y, x+i, y+height);
            }
            r += (dr);
            g += (dg);
            b += (db);
        }
    }

    static void applyDisplayMode(boolean softKeysVisible, int softKeyStyle, int softKeyBarColor) {
        PuzzleCanvas.softKeysVisible = softKeysVisible;
        PuzzleCanvas.softKeyStyle = softKeyStyle;
        PuzzleCanvas.softKeyBarColor = softKeyBarColor;
        updateScreenSize();
    }

    private static void measureSoftKeys() {
        softKeyFontHeight = fontHeight(0);
    }

    private static int mapKeyToMask(int keyCode) {
        int mask = 0;
        switch(keyCode) {
            case Canvas.KEY_NUM0: case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                mask |= 1 << (keyCode-Canvas.KEY_NUM0); break;
            case Canvas.KEY_STAR:
                mask |= 0x400; break;
            case Canvas.KEY_POUND:
                mask |= 0x800; break;
        }
        boolean mapped = false;
        if (!numericInput || keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            for (int i=0; i<"\ufffa\ufff9123456789".length(); i++) {
                if (keyCode == (short) "\ufffa\ufff9123456789".charAt(i)) {
                    mask |= 1 << "\u0016\u0017\u0001\u000e\u0003\f\u0010\r\u0007\u000f\t".charAt(i);
                    mapped = true;
                }
            }
            int action = 0;
            if (instance != null) {
                try {
                    action = instance.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }
            if (!mapped) {
                switch (action) {
                    case Canvas.LEFT: mask |= 0x1000; break;
                    case Canvas.UP: mask |= 0x4000; break;
                    case Canvas.FIRE: mask |= 0x10000; break;
                    case Canvas.RIGHT: mask |= 0x2000; break;
                    case Canvas.DOWN: mask |= 0x8000; break;
                }
            }
        }
        if ((mask & 0x400000) != 0 && softKeys[0] < 0) {
            mask &= ~0x400000;
        }
        if ((mask & 0x800000) != 0 && softKeys[1] < 0) {
            mask &= ~0x800000;
        }
        return mask;
    }

    private static void pressKey(int keyCode) {
        int mask = mapKeyToMask(keyCode);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    static int takePressedKeys() {
        int keys = pressedKeys;
        pressedKeys = 0;
        return keys;
    }

    static int getHeldKeys() {
        return heldKeys;
    }

    private static void releaseKey(int keyCode) {
        heldKeys &= (~mapKeyToMask(keyCode));
    }

    static void setSoftKeyLabels(int[] labels, int[] sides) {
        if (softKeyTexts == null
                || softKeyTexts.length != labels.length) {
            softKeyTexts = new String[labels.length];
        }
        softKeySides = sides;
        for (int i = 0; i < labels.length; i++) {
            softKeyTexts[i] = strings[labels[i]];
        }
        System.arraycopy(sides, 0, softKeySides, 0, softKeySides.length);
    }

    static void clearSoftKeys() {
        int slot = 0;
        while (slot < 2) {
            softKeys[slot] = -1;
            slot++;
        }
    }

    static void showSoftKey(int label) {
        softKeys[softKeySides[label]] = label;
    }

    private static void drawSoftKeys(Graphics g, int color, int style, int barColor) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, displayWidth, displayHeight);
        if (barColor > -1 && style == 1) {
            g.setColor(barColor);
            g.fillRect(0, displayHeight - getBarHeight(), displayWidth, getBarHeight());
        }

        int labelIndex;
        // 左软键
        if ((labelIndex = softKeys[0]) != -1) {
            String soft = softKeyTexts[labelIndex];
            int softSelect = 0;
            int softX = softKeyMargin + 2, softY = displayHeight - softKeyFontHeight - softKeyMargin;
            int w;
            if (style == 3 && barColor >= 0) {
                w = stringWidth(soft, 0);
                g.setColor(barColor);
                g.fillRect(softX, softY, w + 2, softKeyFontHeight);
            }
            g.setColor(color);
            drawAlignedText(g, soft, 0, soft.length(), softX + softSelect, softY, 0, 1);
        }
        // 右软键
        if ((labelIndex = softKeys[1]) != -1) {
            String right = softKeyTexts[labelIndex];
            int rightX = displayWidth - 1 - softKeyMargin;
            int rightY = displayHeight - softKeyFontHeight - softKeyMargin;
            int w;
            if (style == 3 && barColor >= 0) {
                w = stringWidth(right, 0);
                g.setColor(barColor);
                g.fillRect(rightX - 1 - w, rightY, w + 2, softKeyFontHeight);
            }
            g.setColor(color);
            drawAlignedText(g, right, 0, right.length(), rightX, rightY, 0, 3);
        }
    }

    private static int getBarHeight() {
        if (softKeysVisible) {
            return softKeyFontHeight + softKeyMargin * 2;
        }
        return 0;
    }

    private static void clearKeys() {
        heldKeys = pressedKeys = 0;
    }

    static boolean isSoftKey(int slot, int label) {
        if (softKeys[slot] == label) {
            return true;
        }
        return false;
    }

    public static void initGame() {
        loadFonts();
        loadSplash();
        loadSoundData(1, true);
        measureSoftKeys();
        updateScreenSize();
    }

    public static void loadImageSet(int imageSet) {
        if (loadedImageSet != imageSet) {
            loadedImageSet = imageSet;
            // Release images from previous level before loading new ones
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    images[i] = null;
                }
            }
            System.gc();
            loadPalettes();
            loadImages(imageSet, false);
            releasePalettes();
            initTileMetrics();
        }
    }

    private static void updateLoadProgress(int progress) {
        // loadProgress<0 表示第一次进入加载界面
        if (loadProgress < 0 && progress >= 0) {
            loadStartTime = System.currentTimeMillis();// 开始加载时间
        }

        if (progress >= 0 && !paused) {
            loadProgress = progress;

            // 按 5 秒钟的恒定速度推进加载进度，加载过快时等待
            final int TOTAL_MILLISECONDS = 5000;
            long currentTime = System.currentTimeMillis();
            long delta = (TOTAL_MILLISECONDS * progress / 100) - (currentTime - loadStartTime);
            if (delta > 0) {
                try {
                    Thread.sleep(delta);
                } catch (Exception e) {
                }
            }

            // 每隔 100 毫秒强制刷新一次画面
            if (currentTime - lastRepaintTime > 100) {
                instance.repaint();
                instance.serviceRepaints();
                lastRepaintTime = currentTime;
            }
        }

        // 加载完成
        if (progress < 0) {
            //--强制刷新保证画面完整
            loadProgress = 100;
            instance.repaint();
            instance.serviceRepaints();
            loadProgress = progress;
            releaseSplashImages();
        }
    }


    public static boolean saveRecord(String recordStoreName, byte[] buffer, int offset, int len) {
        RecordStore rs = null;
        boolean success = false;
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            rs.addRecord(buffer, offset, len);
            rs.closeRecordStore();
            success = true;
        } catch (Exception e) {
            success = false;
            closeRecordStore(rs);
        }
        return success;
    }

    public static boolean deleteRecord(String recordStoreName) {
        boolean success = false;
        try {
            RecordStore.deleteRecordStore(recordStoreName);
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    public static byte[] loadRecord(String recordStoreName) {
        RecordStore rs = null;
        byte[] readBuf = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            readBuf = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
            closeRecordStore(rs);
        }
        return readBuf;
    }

    private static boolean recordExists(String recordStoreName) {
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            rs.closeRecordStore();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private static void closeRecordStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void closeStream(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    private static int readFully(InputStream in, byte[] buffer, int offset, int size) {
        int bytesRead = 0, bytesReadTotal = 0;

        try {
            if (in != null && buffer != null && size + offset <= buffer.length) {
                while (bytesReadTotal < size) {
                    bytesRead = in.read(buffer, offset + bytesReadTotal, size - bytesReadTotal);
                    if (bytesRead <= 0) {
                        break;
                    }
                    bytesReadTotal += bytesRead;
                }
            }
        } catch (Exception e) {
        }

        return bytesReadTotal > 0 ? bytesReadTotal : -1;
    }

    private static int nextRandom(int bound, Random random) {
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    static int randomInt(int range) {
        return nextRandom(range, random);
    }

    private static void loadImages(int imageSet, boolean loadAll) {
        InputStream stream = imageResource.getClass().getResourceAsStream(imageResource);
        DataInputStream in = new DataInputStream(stream);
        byte[] imageData = null;
        int length = -1, dataLength = 0;
        int i;
        boolean canLoad = false;

        try {
            imageData = new byte[2322];
            for (i = 0; i < 43; i++) {
                // 当前资源的可用性：资源所属关卡的掩码包含所需关卡时才创建
                int setMask = in.readInt();
                canLoad = loadAll || (setMask & imageSet) != 0;

                // 是否有此资源的数据
                if ((length = in.readUnsignedShort()) != 0) {
                    // 数据所属关卡判定
                    int dataSetMask = in.readInt();
                    if (canLoad || (dataSetMask & imageSet) != 0) {
                        dataLength = length;
                        readFully(in, imageData, 0, length);
                    } else {
                        in.skipBytes(length);
                    }
                }

                if (canLoad && images[i] == null) {
                    loadImage(i, imageData, 0, dataLength);// 加载图集
                    updateLoadProgress(i * 100 / 43);
                }
            }
            in.close();
        } catch (Exception e) {
            closeStream(in);
        }

        updateLoadProgress(-1);
    }


    private static int findImageIndex(int resourceIndex, int mask, int bits) {
        // 回退到当前分组开头的分隔符
        while ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
                .charAt(resourceIndex) != '\0') {
            resourceIndex--;
        }
        do {
            if (images[resourceIndex] != null && ((mask
                    ^ "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
                    .charAt(resourceIndex)) & (~bits)) == 0x00) {
                return resourceIndex;
            }
            resourceIndex++;
        } while (resourceIndex
                < "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
                .length()
                && "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
                .charAt(resourceIndex) != '\0');
        return -1;
    }


    private static void loadPalettes() {
        InputStream stream = imageResource.getClass().getResourceAsStream("/p");

        paletteData = new byte[765];
        readFully(stream, paletteData, 0, 765);
        closeStream(stream);

        {
            // 加载偏移
            int count = paletteData[0];
            short dataIndex = 1;
            paletteOffsets = new short[count];
            for (int i = 0; i < paletteOffsets.length; i++) {
                int colors = paletteData[dataIndex];
                paletteOffsets[i] = dataIndex;
                dataIndex += 1 + colors * 6;
            }
        }
    }

    private static void releasePalettes() {
        paletteData = null;
        paletteOffsets = null;
    }

    private static byte[] decodeImageData(byte[] imageData, int offset, int dataLength, int flags) {

        if (flags == 0) {
            return imageData;
        }

        int inOffset = offset;// 源数据中的读取偏移
        int outOffset = 0;// 缓冲区内的写入偏移
        int type, length, width = 0, height = 0;
        int pixelsOffset = 0, plteOffset = 0;
        int adler32 = 0, crc = 0, idatLength = 0, r, g, b;

        // 创建缓存并拷贝 PNG 文件头
        if (pngBuffer == null) {
            pngBuffer = new byte[2322];
            System.arraycopy(imageData, inOffset, pngBuffer, 0, 8);
        }

        // 翻转操作：bit0 水平翻转，bit1 垂直翻转
        boolean flipX = ((flags & 1) != 0),
                flipY = ((flags & 2) != 0);
        //  调色标志
        boolean changeColor = ((flags & 4) != 0);
        // 调色表的序号
        int paletteNumber = (flags >> 8);

        // 以下变量用于处理 IHDR 数据块中的数据
        inOffset += 8;
        outOffset += 8;
        int byteIndex = 0, pixelInByte = 0;
        int pixelMask = 0;
        int pixelsPerByte = 0;
        int match = 0;
        byte bitNum = 0;

        while (true) {
            if (inOffset >= offset + dataLength - 8) {
                break;
            }

            if (!changeColor && !flipX && !flipY) {
                // 无需再处理，拷贝剩余数据
                System.arraycopy(imageData, inOffset, pngBuffer, outOffset, offset + dataLength - inOffset);
                break;
            }

            // 读取数据块长度与类型，并拷贝整个数据块
            length = readIntBE(imageData, inOffset, 4);
            type = readIntBE(imageData, inOffset + 4, 4);
            System.arraycopy(imageData, inOffset, pngBuffer, outOffset, length + 12);

            if (changeColor && type == 0x504C5445) {// PLTE CHUNK
                // 调色板数据块 - 按调色表替换颜色
                int lineLength = paletteData[paletteOffsets[paletteNumber]] & 0xFF;
                plteOffset = paletteOffsets[paletteNumber] + 1;
                for (int i = 0; i < length / 3; i++) {
                    // 查找元素

                    r = pngBuffer[(outOffset + 8) + i * 3];
                    g = pngBuffer[(outOffset + 8) + i * 3 + 1];
                    b = pngBuffer[(outOffset + 8) + i * 3 + 2];

                    match = -1;
                    for (int j = 0; j < lineLength; j++) {
                        if (r == paletteData[(plteOffset + 6 * j)] &&
                                g == paletteData[(plteOffset + 6 * j + 1)] &&
                                b == paletteData[(plteOffset + 6 * j + 2)]) {
                            match = j;
                            break;
                        }

                    }
                    int newColor = plteOffset + 6 * match;
                    // 仅当我们找到定义的颜色时才执行替换
                    if (match != -1) {
                        System.arraycopy(paletteData, newColor + 3, pngBuffer, (outOffset + 8) + i * 3, 3);
                    }
                }

                crc = crc32(pngBuffer, outOffset + 4, length + 4);
                writeIntBE(pngBuffer, crc, (outOffset + length + 8), 4);
                changeColor = false;
            } else if ((!flipX && !flipY)) {
                // 不需要翻转
            } else if (type == 0x49484452) {// IHDR CHUNK
                // IHDR数据块 - 我们需要宽度、高度和位深
                width = readIntBE(imageData, inOffset + 8, 4);
                height = readIntBE(imageData, inOffset + 12, 4);
                bitNum = imageData[inOffset + 16];
                pixelsPerByte = 8 / bitNum;
                pixelMask = (1 << bitNum) - 1;
                idatLength = (width * bitNum) / 8 + 1;
                if ((width * bitNum) % 8 != 0x00) {
                    idatLength++;
                }
            } else if (type == 0x49444154) {// IDAT CHUNK
                // IDAT数据块 - 需要翻转
                pixelsOffset = outOffset + 15;  // 像素数据起始点

                int columns, lines;
                if (flipX) {
                    columns = width / 2 + width % 2;
                    lines = height;
                } else {
                    columns = width;
                    lines = height / 2 + height % 2;
                }
                boolean skipElement = (flipX && flipY && width % 2 != 0x00);

                for (int col = 0; col < columns; col++) {
                    if (skipElement && (col == columns - 1)) {
                        lines /= 2;// 宽度为奇数时，中间一列只交换上半部分
                    }

                    for (int line = 0; line < lines; line++) {
                        if (skipElement && (col == columns - 1) && line > (height / 2)) {
                            break;
                        }
                        // 源像素所在字节与字节内位置
                        byteIndex = (col / pixelsPerByte);
                        pixelInByte = (col % pixelsPerByte);
                        // 目标像素的行与列
                        int newLine, newCol;
                        if (flipY & flipX) {
                            newLine = height - line - 1;
                            newCol = width - col - 1;
                        } else if (flipX) {
                            newLine = line;
                            newCol = width - col - 1;
                        } else {
                            newLine = height - line - 1;
                            newCol = col;
                        }
                        int newByteIndex = newCol / pixelsPerByte;
                        int newPixelInByte = newCol % pixelsPerByte;

                        int v1 = (1 + (line * idatLength) + (byteIndex)) + pixelsOffset;
                        int v2 = (1 + (newLine * idatLength) + (newByteIndex)) + pixelsOffset;
                        int v3 = (pixelsPerByte - pixelInByte - 1) * bitNum;
                        int v4 = (pixelsPerByte - newPixelInByte - 1) * bitNum;
                        int v5 = (pngBuffer[v1] >> v3) & pixelMask;
                        int v6 = (pngBuffer[v2] >> v4) & pixelMask;

                        // 交换两个像素
                        pngBuffer[v1] &= ~(pixelMask << v3);
                        pngBuffer[v2] &= ~(pixelMask << v4);
                        pngBuffer[v1] |= v6 << v3;
                        pngBuffer[v2] |= v5 << v4;
                    }
                }
                adler32 = adler32(pngBuffer, pixelsOffset, length - 11);
                writeIntBE(pngBuffer, adler32, (outOffset + length + 4), 4);
                crc = crc32(pngBuffer, outOffset + 4, length + 4);
                writeIntBE(pngBuffer, crc, (outOffset + length + 8), 4);

                // 避免重新处理 IDAT 数据块
                flipX = false;
                flipY = false;
            }

            inOffset += 12 + length;
            outOffset += 12 + length;
        }
        return pngBuffer;
    }

    public static final int readIntBE(byte[] data, int offset, int byteCount) {
        int shift = 0, value = 0;
        shift = 8 * (byteCount - 1);
        for (int i = 0; i < byteCount; i++, shift -= 8) {
            value |= ((data[offset + i] & 0xFF) << shift);
        }
        return value;
    }

    public static void writeIntBE(byte[] data, int value, int offset, int numberOfBytes) {
        int shift = 8 * (numberOfBytes - 1);
        for (int i = 0; i < numberOfBytes; i++, shift -= 8) {
            data[offset + i] = (byte) ((value >> shift) & 0xFF);
        }
    }

    public static final long readLongBE(byte[] data, int offset, int byteCount) {
        long value = 0;
        int shift = 8 * (byteCount - 1);
        for (int i = 0; i < byteCount; i++, shift -= 8) {
            value |= ((data[offset + i] & 0xFFL) << shift);
        }
        return value;
    }

    public static void writeLongBE(byte[] data, long value, int offset, int numberOfBytes) {
        int shift = 8 * (numberOfBytes - 1);
        for (int i = 0; i < numberOfBytes; i++, shift -= 8) {
            data[offset + i] = (byte) ((value >> shift) & 0xFFL);
        }
    }


    public static char readCharLE(byte[] data, int offset) {
        char value = 0;

        value = (char) ((data[offset] & 0xFF) + (data[offset + 1] << 8));

        return value;
    }

    public static void writeCharLE(byte[] data, char value, int offset) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }


    private static int crc32(byte[] buf, int offset, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n <= 255; n++) {
                int c = n;
                for (int k = 8; k > 0; --k) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        int crc = 0xFFFFFFFF;
        int bufferOffset = offset;
        while (len-- != 0) {
            crc = crcTable[(crc ^ buf[bufferOffset++]) & 0xFF] ^ (crc >>> 8);
        }

        return ~crc;
    }

    private static int adler32(byte[] b, int offset, int length) {
        int s1 = 1, s2 = 0;
        int i = offset;
        int exLength = offset + length;
        while (i < exLength) {
            s1 = (s1 + (b[i++] & 0xFF)) % 65521;
            s2 = (s1 + s2) % 65521;
        }
        return (s2 << 16) + s1;
    }

    private static int countBits(int n) {
        int v = 0, bitCount = 0;

        if (n < 0) {
            ++bitCount;
            v = n & 0x7FFFFFFF;
        } else {
            v = n;
        }

        while (v != 0) {
            v &= v - 1;
            bitCount++;
        }
        return bitCount;
    }


    static int findSetBitFrom(long b, int startPos) {
        b = b >> startPos;
        int i = 0;

        while (b != 0) {
            if ((b & 0x1) == 0x01) {
                return i + startPos;
            }
            b = b >> 1;// 逐位右移，直到找到 startPos 之后的第一个 1
            i++;
        }

        // 不存在
        return -1;
    }

/* -----------------------------Bit Operator 算法-------------------------------------------*/

    static int bitCount(long i) {
        i = i - ((i >>> 0x01) & 0x5555555555555555L);// 每 2 位统计 1 的个数
        i = (i >>> 0x02 & 0x3333333333333333L) + (i & 0x3333333333333333L);// 每 4 位统计 1 的个数
        i = (i >>> 4) + i & 0x0F0F0F0F0F0F0F0FL;// 每 8 位统计 1 的个数
        i = i * 0x0101010101010101L;// 各字节累加到最高字节
        return (int) (i >>> 56);
    }
}
