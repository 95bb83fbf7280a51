import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int cellSize2;
    static int screenWidth2;
    static int screenHeight2;
    static int speed = 1;
    static int lastKey = 0;
    static String message = "";
    static Image[] images = new Image[43];
    static String[] texts = new String[136];
    static int textColor = 16777215;
    static String message2;
    static int lineCount;
    static int firstLine;
    static int lastX;
    static int lastY;
    static int itemHeight;
    static final int[] fontStyles = {0, 1, 2, 4};
    static final int[] fontFaces = {0, 32, 64};
    static Font[] fonts;
    static int[] cachedIndices;
    static int blinkTick;
    static int fontCount;
    static final int ZERO = "".length();
    static final int MINUS_ONE = "".length() - 1;
    // indices into the bitboard layers
    static final int LAYER_TILES = ZERO;
    static final int LAYER_1 = LAYER_TILES + 1;
    static final int LAYER_2 = LAYER_1 + 1;
    static final int LAYER_3 = LAYER_2 + 1;
    static final int LAYER_4 = LAYER_3 + 1;
    static final int LAYER_5 = LAYER_4 + 1;
    static final int LAYER_6 = LAYER_5 + 1;
    static final int LAYER_NEXT = LAYER_BASE + 1;
    static final int LAYER_LAST = LAYER_NEXT + 1;
    static final long[] bitsA = new long[LAYER_COUNT];
    static final long[] bitsB = new long[LAYER_COUNT];
    static final int[] cellOrder = new int[36];
    static final long[] bitsC = new long[13];
    static final int[] rowCounts = new int[13];
    static final int[] cellValues = new int[30];
    static final int[] colCounts = new int[30];
    static boolean active = true;
    static boolean paused = false;
    static int dragRow;
    static int dragCol;
    static int linkedRow = -1;
    static int linkedCol = -1;
    static int shiftX;
    static int shiftY;
    static int comboLevel = 1;
    static long animEndTime = 0L;
    static int progressValue = 0;
    static int progressGoal;
    static int comboMultiplier = 0;
    static int dirtyRows = -1;
    static int dirtyCols = -1;
    static boolean eventPending = false;
    static int menuId;
    static final boolean[] unlocked = new boolean["UVWXYZ[\\]^_`abcdef".length()];
    static final String[] menuItems = new String[32];
    static int itemCount;
    static int selectedItem;
    static int tickCounter;
    static int screenState = 1;
    static int cursorPos = 0;
    static int scrollY;
    static int blockWidth;
    static boolean bonusVisible;
    static boolean drawBackground = true;
    static int slideFrames = 10;
    static int boardOriginX = 0;
    static int boardOriginY = 0;
    static int cellPadding;
    static int boardX;
    static int boardY;
    static int boardTop;
    static int boardSize;
    static final int[] palette;
    static final int[] gaugeColors;
    static final int[] effectSlots;
    static final int[] effectTimers;
    static boolean boardVisible;
    static int scoreProgress;
    static int gaugeColorIndex;
    static final int[] tileSlots;
    static int boardSpan;
    static int boardHalf;
    static boolean fullRedraw;
    static final Image boardImage;
    static final Graphics boardGraphics;

    static void startGame(int mode) {
        fullRedraw = true;
        dirtyCols = -1;
        dirtyRows = -1;
        Game.moving = false;
        paused = false;
        Game.gameMode = mode;
        initMode(mode);
        resetLevel();
        setPhase(0);
        setTransition(13);
        setPhase(2);
        if (eventPending) {
            eventPending = false;
            queueEvent(7, 1);
        }
        Game.gameOver = false;
        boardVisible = true;
        setScreenState(1);
    }

    private static void drawMenu(Graphics graphics) {
        if (drawBackground) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(8388608);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(13, 17, 105, 130);
        drawSprites(graphics, "");
        int lineHeight = fontHeight(3);
        int x = centerX;
        int top;
        int y = top = metric(36);
        if (menuId == 3) {
            drawOptions(graphics);
            return;
        }
        y++;
        if (menuId == 5) {
            drawTextById(graphics, 23, x, top + 2, 3, 2);
            y += 2 * lineHeight;
        }
        if (menuId == 7) {
            layoutText(25, 78, 65, 3, false);
            drawTextBlock(graphics, x - 39, top + 2, 2);
            y += 4 * lineHeight;
        }
        if (menuId == 6) {
            layoutText(24, 78, 65, 3, false);
            drawTextBlock(graphics, x - 39, top + 2, 2);
            y += 4 * lineHeight;
        } else if (menuId == 2) {
            y += 2 * lineHeight;
        }
        for (int item = 0; item < itemCount; item++) {
            if (item == selectedItem) {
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
            drawString(graphics, menuItems[item], 0, menuItems[item].length(), x, y, 3, 2);
            y += lineHeight + 1;
        }
        if (menuId == 1) {
            drawTextBlock(graphics, centerX - (blockWidth >> 1), screenHeight2 / 3 * 2 - 2 * fontHeight(3), 2);
        }
    }

    private static void drawOptions(Graphics graphics) {
        int lineHeight = fontHeight(3);
        int x = centerX;
        int y = 26 + lineHeight / 2;
        for (int item = 0; item < itemCount; item++) {
            if (item == selectedItem) {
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
            drawString(graphics, menuItems[item], 0, menuItems[item].length(), x, y, 3, 2);
            y += lineHeight + 1;
            if (item == selectedItem) {
                // current value of the selected option
                String value = null;
                if (menuItems[item] == texts[55]) {
                    value = texts[isSoundOn() ? 56 : 57];
                } else {
                    String[] table;
                    char index;
                    if (menuItems[item] == texts[58]) {
                        table = texts;
                        index = "".charAt(Game.difficulty);
                        value = table[index];
                    } else if (menuItems[item] == texts[62]) {
                        value = texts[Game.vibrationSetting == 0 ? 63 : 64];
                    } else if (menuItems[item] == texts[65]) {
                        table = texts;
                        index = !Game.hintsEnabled ? 'C' : 'B';
                        value = table[index];
                    }
                }
                if (value != null) {
                    graphics.setColor(16777215);
                    drawString(graphics, value, 0, value.length(), x, y, 6, 2);
                    int width = stringWidth(value, 6);
                    int bounce = tickCounter / 2 % 3;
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
        drawTextById(graphics, 79, centerX, 2, 3, 2);
        drawTextBlock(graphics, 2, 4 + fontHeight(3), 1);
    }

    private static void drawAbout(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int lineHeight = fontHeight(3);
        int prefixWidth = charWidth('v', 6);
        int titleWidth = stringWidth(texts[80], 3);
        drawTextById(graphics, 80, (screenWidth - titleWidth) / 2, 20, 3, 1);
        graphics.setColor(16776960);
        drawString(graphics, "", 0, 1, 1, 0, 6, 1);
        drawString(graphics, Game.version, 0, Game.version.length(), 1 + (prefixWidth + 1), 0, 6, 1);
        int y = 6 + lineHeight + 100;
        y -= 80;
        drawTextBlock(graphics, 2, y, 2);
    }

    private static void drawScrollText(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setClip(0, 33, screenWidth, screenHeight - 33 - softKeyBarHeight());
        drawTextBlock(graphics, 2, 33 - scrollY, 2);
    }

    private static void drawHighScores(Graphics graphics) {
        int lineHeight = fontHeight(1) + 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int spaceWidth = charWidth(' ', 1);
        drawGradient(graphics, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
        drawTextById(graphics, 76, centerX, 5, 1, 2);
        int y = 5 + lineHeight / 3;
        if (screenState == 9) {
            // entries slide in one after another
            int slideDistance = screenWidth2 / 2;
            int spare = 0;
            int delay = 0;
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            for (int rank = Game.highScores.length - 1; rank >= 0; rank--) {
                int slide = 0;
                int age;
                if ((age = tickCounter - delay) > 0) {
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
            drawTextById(graphics, 78, centerX, promptY, 1, 2);
            int entryY = promptY + (lineHeight + lineHeight);
            int nameWidth = charsWidth(Game.highScoreNames, 0, 3, 1) + spaceWidth;
            int cursorX = centerX - nameWidth + charsWidth(Game.highScoreNames, 0, cursorPos, 1);
            drawNumber(graphics, Game.highScores[0], centerX, entryY, 1);
            drawChars(graphics, Game.highScoreNames, 0, 3, centerX - nameWidth, entryY, 1);
            int spare = 0;
            drawMarker(graphics, cursorX - 1, entryY - 3, 3, 7, 16776960);
            drawMarker(graphics, cursorX - 1, entryY + lineHeight, 4, 7, 16776960);
        }
    }

    static boolean unlockAchievement(int id) {
        if (!unlocked[id]) {
            Game.unlockedMask |= 1 << id;
            for (int index = 0; index < cellValues.length; index++) {
                colCounts[index] = -1;
            }
            unlocked[id] = true;
            return true;
        }
        return false;
    }

    static void resetBoard() {
        boardOriginX = 0;
        boardOriginY = 0;
        boardTop = boardOriginY + 3;
        boardX = boardOriginX + 23 - 16;
        boardY = boardOriginY + 15 + 3;
        boardGraphics.setColor(0);
        boardGraphics.fillRect(0, 0, boardSize, boardSize);
        boardGraphics.translate(-boardX, -boardY);
        for (int index = 0; index < 40; index++) {
            effectSlots[index] = -1;
        }
        for (int index = 0; index < 32; index++) {
            effectTimers[index] = -1;
        }
        for (int index = 0; index < 16; index++) {
            tileSlots[index] = -1;
        }
    }

    private static void initTileMetrics() {
        cellPadding = 12;
        int tileCount;
        boardSpan = (tileCount = metric(28) / 19) * 2 - 2;
        boardHalf = boardSpan / 2;
        fontHeight(3);
    }

    private static void paintGame(Graphics graphics) {
        try {
            if (Game.ready) {
                if (!isOverlayScreen() && drawBackground) {
                    drawBoard(graphics);
                }
                drawHud(graphics);
                if (Game.overlayActive) {
                    scoreProgress = 0;
                    drawOverlay(graphics);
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
            drawBoardBackground(boardGraphics);
            drawIntroBoard(boardGraphics, Game.frame + 1, boardX, boardY);
            drawImage(graphics, boardImage, boardX, boardY, 20);
        } else {
            if (Game.state == 0) {
                return;
            }
            drawBoardBackground(boardGraphics);
            drawBoardCells(boardGraphics, boardX, boardY);
            drawImage(graphics, boardImage, boardX, boardY, 20);
            dirtyCols = 0;
            dirtyRows = 0;
            refreshRows();
            if (comboMultiplier > 0 && comboLevel < 2 && Game.state != 5) {
                drawCombo(graphics);
            }
            drawHighlights(graphics);
        }
        if (Game.state != 8) {
            for (int cell = 0; cell < 36; cell++) {
                long bit;
                if (((bit = 1L << cell) & bitsA[LAYER_TILES]) != 0L) {
                    int col = cell % 6;
                    int row = cell / 6;
                    int x = boardX + col * 19;
                    int y = boardY + row * 19;
                    int dx = 0;
                    int dy = 0;
                    // tiles shifted off one edge are drawn again on the opposite edge
                    if (dragCol != col && linkedCol != col) {
                        if (dragRow == row || linkedRow == row) {
                            dx = shiftX;
                            if (col == 5 && shiftX < 0) {
                                drawTile(graphics, cell - 5, x + dx + 19, y + 0);
                            } else if (col == 0 && shiftX > 0) {
                                drawTile(graphics, cell + 6 - 1, x - 19 + dx, y + 0);
                            }
                        }
                    } else {
                        dy = shiftY;
                        if (row == 5 && shiftY < 0) {
                            drawTile(graphics, cell - 30, x + 0, y + dy + 19);
                        } else if (row == 0 && shiftY > 0) {
                            drawTile(graphics, cell + 30, x + 0, y - 19 + dy);
                        }
                    }
                    drawTile(graphics, cell, x + dx, y + dy);
                }
            }
        }
        drawParticles(graphics);
        if (Game.state == 3 || Game.state == 10) {
            drawIntro(graphics);
        }
        if (Game.state == 11) {
            drawHint(graphics);
        } else if (Game.state == 12 && comboLevel == 1) {
            drawSelection(graphics, true);
        }
        drawFrame(graphics);
        if (bonusVisible) {
            drawBonus(graphics);
        }
        drawEffects(graphics);
        fullRedraw = false;
        if (Game.gameMode == 4) {
            drawTimer(graphics);
        }
        if (Game.state != 3 && Game.state != 0 && animEndTime != 0L) {
            drawAnimation(graphics);
        }
    }

    private static void drawSprites(Graphics graphics, String layout) {
        // three chars per sprite
        for (int pos = 0; pos < layout.length(); pos += 3) {
            drawSprite(graphics, (short) layout.charAt(pos), (short) layout.charAt(pos + 1), (short) layout.charAt(pos + 2), 20);
        }
    }

    private static void drawFrame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (fullRedraw || Game.state == 3) {
            if (Game.gameMode == 4) {
                int spareA = 0;
                graphics.setColor(8388608);
                int spareB = 0;
                int spareC = 0;
                graphics.fillRect(0, 0, screenWidth2, boardY - 6);
                graphics.fillRect(0, 0, boardX - 6, screenHeight2);
                graphics.fillRect(boardX + boardSize + 6 - 2, 0, screenWidth2 - boardX + boardSize + 6, screenHeight2);
                graphics.fillRect(0, boardY + boardSize + 6 - 2, screenWidth2, screenHeight2 - boardY + boardSize + 6);
                graphics.setColor(16776960);
                graphics.drawRect(boardX - 1, boardY - 1, boardSize + 2, boardSize + 2);
                graphics.drawRect(boardX - 2, boardY - 2, boardSize + 4, boardSize + 4);
                graphics.setColor(16744512);
                graphics.drawRect(boardX - 3, boardY - 3, boardSize + 6, boardSize + 6);
                graphics.drawRect(boardX - 4, boardY - 4, boardSize + 8, boardSize + 8);
                graphics.setColor(16711680);
                graphics.drawRoundRect(boardX - 5, boardY - 5, boardSize + 10, boardSize + 10, 9, 9);
                graphics.drawRoundRect(boardX - 6, boardY - 6, boardSize + 12, boardSize + 12, 9, 9);
                drawSprites(graphics, "");
                drawCornerPixels(graphics);
            } else {
                graphics.setColor(8388608);
                int spareA = 0;
                int spareB = 0;
                graphics.fillRect(0, 0, screenWidth2, boardY - 6);
                graphics.fillRect(0, 0, boardX - 6, screenHeight2);
                graphics.fillRect(boardX + boardSize + 6 - 2, 0, screenWidth2 - boardX + boardSize + 6, screenHeight2);
                graphics.fillRect(0, boardY + boardSize + 6 - 2, screenWidth2, screenHeight2 - boardY + boardSize + 6);
                graphics.setColor(16776960);
                graphics.drawRect(boardX - 1, boardY - 1, boardSize + 2, boardSize + 2);
                graphics.drawRect(boardX - 2, boardY - 2, boardSize + 4, boardSize + 4);
                graphics.setColor(16744512);
                graphics.drawRect(boardX - 3, boardY - 3, boardSize + 6, boardSize + 6);
                graphics.drawRect(boardX - 4, boardY - 4, boardSize + 8, boardSize + 8);
                graphics.setColor(16711680);
                graphics.drawRoundRect(boardX - 5, boardY - 5, boardSize + 10, boardSize + 10, 9, 9);
                graphics.drawRoundRect(boardX - 6, boardY - 6, boardSize + 12, boardSize + 12, 9, 9);
                if (!Game.overlayActive) {
                    graphics.setColor(16711680);
                    graphics.fillArc(93, 133, 19, 19, 0, 360);
                    graphics.setColor(16776960);
                    graphics.fillArc(95, 135, 15, 15, 0, 360);
                }
                drawSprites(graphics, "");
                drawCornerPixels(graphics);
                drawButtonIcon(graphics);
            }
        }
        if (effectSlots[0] != -1) {
            drawEffectSlots(graphics);
        }
        if (Game.overlayActive || Game.gameMode == 4 || Game.overlayActive || Game.gameMode == 1 || Game.gameMode == 3 || Game.state == 10) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (Game.overlayActive || Game.goalCount > 0) {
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
                    percent = (scoreProgress - levelStart) * 100 / (200 + level * 10);
                } else {
                    percent = progressValue * 100 / progressGoal;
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
}
