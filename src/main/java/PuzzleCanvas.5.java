import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: screen setup, menu and option handling, and the drawing of the
// cursor, frames, results and overlays.
public final class PuzzleCanvas extends GameCanvas {

    static PuzzleCanvas instance;

    static int screenWidth, screenHeight, centerX, cellSize2;

    static int screenWidth2, screenHeight2;

    static boolean paused = false;

    static int speed = 1;

    static boolean isDirty = false;

    static String message = "";

    static Image[] images = new Image[43];

    static String[] strings = new String[136];

    static int textColor = 16777215;

    static String message2;

    static int lineCount, firstLine, lastX, lastY;

    static int colCount;

    static final int[] bitMasks = {0, 1, 2, 4};

    static int[] cachedIndices;

    static int fontCount;

    static final int emptyLength = "".length();

    static final int cellNextIndex = PuzzleCanvas.baseIndex + 1;

    static final int cellLastIndex = cellNextIndex + 1;

    static final int cellEndIndex = cellLastIndex + 1;

    static final int fourthSlot = cellEndIndex + 1;

    static final int cellEndIndexB = fourthSlot + 1;

    static final int blockerWord = PuzzleCanvas.stepJ + 1;

    static final int listLength = PuzzleCanvas.stepP + 1;

    static final long[] bitsA = new long[PuzzleCanvas.stateCount];

    static final long[] bitsB2 = new long[PuzzleCanvas.stateCount];

    static final long[] bitsC = new long[13];

    static final int[] rowCounts = new int[13];

    static int bestScore = 0;

    static int bonusThreshold = 0;

    static boolean active = true;

    static int selectedCell = -1;

    static int difficulty = 2;

    static int groupCount;

    static int frameCount = 0;

    static int idleCount = 0;

    static int cursorRow, cursorCol, dropRowTo, dropColTo;

    static boolean autoFill = true;

    static int cursorRow3 = -1;

    static int colMask = -1;

    static int flags;

    static boolean menuOpen = false;

    static int flagsCopy;

    static int menuId;

    static final boolean[] isSet = new boolean["UVWXYZ[\\]^_`abcdef".length()];

    static final int[] keyCodes = new int["UVWXYZ[\\]^_`abcdef".length()];

    static int keyIndex = 0;

    static final String[] menuItems = new String[32];

    static int itemCount, labelPos, tickCounter;

    static boolean gameOver = false;

    static int screenState = 1;

    static int lastSound = -1;

    static int hintCount = 0;

    static int optionIndex = 0;

    static int lastSelect = -1;

    static int colorValue = 0;

    static int scrollY2;

    static String inputBuffer = null;

    static final int[] highScores = new int[16];

    static int hoverIndex = 0;

    static int rankCount;

    static boolean boolFlagV;

    static boolean drawBackground = true;

    static int boardX, boardY, gravityBase, boardSize;

    static final int[][] levelLayouts;

    static boolean justResumed;

    static boolean refreshAll;

    static void setScreen(int newState) {
        tickCounter = 0;
        screenState = newState;
        Game.menuActive = true;
        if (screenState == 5) {
            measureText(27, screenWidth - 4, cellSize2, 3, false);
            clearSelection();
            setSelection(8);
            setSelection(9);
        } else if (screenState == 8) {
            measureText(135, screenWidth - 4, screenHeight - 6 - getFontHeight(3) - getBarHeight(), 5, true);
            textColor = 15921664;
        } else if (screenState == 10) {
            measureText(81, screenWidth - 4, screenHeight - getBarHeight(), 5, false);
        } else if (screenState == 11) {
            final int textHeight = screenHeight - getBarHeight() - 6 - 29;
            measureText(133, screenWidth - 4, textHeight, 5, false);
            scrollY2 = -textHeight;
        } else if (screenState == 13) {
            setLevel(193);
            colorValue = 33;
            for (int i = 0; i < 3; i++) {
                Game.nameChars[i] = 'A';
            }
            clearSelection();
            setSelection(11);
        } else if (screenState == 4) {
            setLevel(97);
            buildOrder();
            hoverIndex = measureChar("ghijklmnopqrstuvwx".charAt(keyCodes[keyIndex]), screenWidth - 2, screenHeight - 14 - getFontHeight(3) - 58, 3, false);
        } else if (screenState == 9) {
            setLevel(193);
            setSelection(1);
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
            final long cell = cellBit(cursorCol, cursorRow);
            final boolean blocked = hasBits(cell, blockerWord, bitsA);
            final int size = blocked ? (imageWidth(25) << 1) : imageWidth(41);
            final int half = size >> 1;
            final int fromX = blocked ? (selectedCell % 6 * 19 + 19) : (cursorCol * 19 + 9);
            final int fromY = blocked ? (selectedCell / 6 * 19 + 19) : (cursorRow * 19 + 9);
            final int toX = blocked ? (dropColTo * 19 + 19) : (dropColTo * 19 + 9);
            final int toY = blocked ? (dropRowTo * 19 + 19) : (dropRowTo * 19 + 9);
            final int cursorX = boardX + fromX;
            final int cursorY = boardY + fromY;
            final int arrowX = boardX + toX + 1;
            final int arrowY = boardY + toY + 1;
            if (blocked) {
                drawChar(g, 25, cursorX, cursorY, 40);
                drawChar(g, 26, cursorX, cursorY, 36);
                drawChar(g, 24, cursorX, cursorY, 24);
                drawChar(g, 27, cursorX, cursorY, 20);
            } else {
                drawChar(g, 41, cursorX, cursorY, 3);
            }
            if (cursorRow <= dropRowTo && cursorRow >= dropRowTo) {
                // same row: horizontal arrows, only when the columns differ
                if (cursorCol < dropColTo || cursorCol > dropColTo) {
                    drawChar(g, 15, cursorX + half + 1, arrowY, 6);
                    drawChar(g, 14, cursorX - half + 1, arrowY, 10);
                }
            } else {
                drawChar(g, 1, arrowX, cursorY - half + 1, 33);
                drawChar(g, 2, arrowX, cursorY + half + 1, 17);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private static void drawScreen(Graphics g) {
        if ((flags & 1) != 0) {
            if (drawBackground) {
                drawMenu(g);
                drawBackground = false;
            }
        } else if (screenState == 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTextLines(g, 2, cellSize2, 2);
        } else if (screenState == 9 || screenState == 13) {
            drawHighScores(g);
        } else if (screenState == 4) {
            if (drawBackground) {
                drawResults(g);
                drawBackground = false;
            }
        } else if (screenState == 3) {
            if (Game.state != 12 && Game.state != 11) {
                drawCursor(g);
            }
        } else if (screenState == 8) {
            if (drawBackground) {
                drawSplash(g);
                drawBackground = false;
            }
        } else if (screenState == 10) {
            drawTitleScreen(g);
        } else if (screenState == 11) {
            drawLoading(g);
        }
    }

    private static void drawSprite(Graphics g, int x, int y) {
        drawChar(g, 39, x, y, 3);
    }

    // Orders the item indices: set items first, then the rest.
    private static void buildOrder() {
        int n = 0;
        for (int i = 0; i < "UVWXYZ[\\]^_`abcdef".length(); i++) {
            if (isSet[i]) {
                keyCodes[n++] = i;
            }
        }
        for (int i = 0; i < "UVWXYZ[\\]^_`abcdef".length(); i++) {
            if (!isSet[i]) {
                keyCodes[n++] = i;
            }
        }
    }

    private static void drawResults(Graphics g) {
        final int item = keyCodes[keyIndex];
        final int spriteWidth = imageWidth(39);
        final int spriteHeight = imageHeight(39);
        drawGradientBar(g, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
        if (isSet[item]) {
            drawSprite(g, centerX, 45);
            for (int i = 0; i < 16; i += 4) {
                if (highScores[i + 2] < 0) {
                    highScores[i + 2] = 10 * (randomInt(2) + 1);
                    highScores[i + 0] = randomInt(spriteWidth) - (spriteWidth >> 1);
                    highScores[i + 1] = randomInt(spriteHeight);
                    highScores[i + 3] = 0;
                } else {
                    highScores[i + 3] = highScores[i + 2] / 3;
                    highScores[i + 2]--;
                }
            }
        } else {
            drawChar(g, 18, centerX, 30, 17);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        final int barY = 30 + imageHeight(18) / 2 - 7;
        drawSlantedBar(g, centerX + screenWidth / 4, barY, 2, 16, 267386880);
        drawSlantedBar(g, centerX - screenWidth / 4, barY, 1, 16, 16711680);
        int y = screenHeight / 16;
        drawStringByIndex(g, "UVWXYZ[\\]^_`abcdef".charAt(item), centerX, y, 3, 2);
        y += 60;
        drawTextLines(g, centerX - (hoverIndex >> 1), y, 2);
        final int found = Game.collectedCount();
        final int labelWidth = stringWidth(strings[82], 5);
        final int digitsWidth;
        if (found > 9) {
            digitsWidth = charWidth2((char) (48 + found / 10), 5) + charWidth2((char) (48 + found % 10), 5);
        } else {
            digitsWidth = charWidth2((char) (48 + found), 5);
        }
        final int labelX = centerX - (labelWidth + digitsWidth >> 1);
        final int numberX = labelX + labelWidth + charWidth2(' ', 5);
        final int lineY = y + screenHeight / 5;
        drawStringByIndex(g, 82, labelX, lineY, 5, 1);
        drawNumber(g, found, numberX, lineY, 5);
        final int labelWidth2 = stringWidth(strings[83], 5);
        final int missing = "UVWXYZ[\\]^_`abcdef".length() - found;
        final int digitsWidth2;
        if (missing > 9) {
            digitsWidth2 = charWidth2((char) (48 + missing / 10), 5) + charWidth2((char) (48 + missing % 10), 5);
        } else {
            digitsWidth2 = charWidth2((char) (48 + missing), 5);
        }
        final int labelX2 = centerX - (labelWidth2 + digitsWidth2 >> 1);
        final int numberX2 = labelX2 + labelWidth2 + charWidth2(' ', 5);
        final int lineY2 = lineY + getFontHeight(5);
        drawStringByIndex(g, 83, labelX2, lineY2, 5, 1);
        drawNumber(g, missing, numberX2, lineY2, 5);
    }

    private static void drawPrompt(Graphics g) {
        if (Game.newItemIndex < 0) {
            return;
        }
        drawFrame(g, false);
        drawStringByIndex(g, 21, centerX, 26, 5, 2);
        drawSprite(g, centerX, 72);
        drawStringByIndex(g, 22, centerX, 27 + getFontHeight(5), 5, 2);
        drawStringByIndex(g, "UVWXYZ[\\]^_`abcdef".charAt(Game.newItemIndex), centerX, 90, 5, 2);
    }

    private static void drawFrame(Graphics g, boolean border) {
        if (drawBackground) {
            if (Game.state != 3 && Game.state != 10) {
                drawBackground = false;
            }
            g.setClip(9, 21, 110, 106);
            drawGradientBar(g, 0, 0, screenWidth, screenHeight, 16, 16, 64, 80, 80, 255, true);
            g.setColor(16711680);
            g.drawRoundRect(10, 22, 107, 103, 4, 4);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (border) {
                drawStringByIndex(g, 126, centerX, 26, 5, 2);
                drawTextLines(g, 11, 36, 2);
            }
        }
    }

    private static void drawHud(Graphics g) {
        final int halfFont = getFontHeight(3) >> 1;
        int waited = 0;
        final int labelY = boardY + gravityBase - halfFont;
        if (Game.phase == 0) {
            return;
        }
        if (Game.phase == 1) {
            g.setColor(254);
            boolFlagV = true;
            if (hintCount > 5) {
                waited = 1;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            if (!Game.levelFailed) {
                drawLabel(g, 11, labelY);
            }
            if (!Game.levelFailed && hintCount >= 5) {
                Game.phase = 3;
                hintCount = 0;
            } else if (Game.levelFailed && waited != 0) {
                Game.phase = 4;
                hintCount = 0;
            }
        } else if (Game.phase == 3) {
            boolFlagV = true;
            if (frameCount == -1) {
                hintCount = 0;
                Game.phase = 4;
            }
        } else if (Game.phase == 4) {
            boolFlagV = true;
            if (hintCount == 5) {
                hintCount = 0;
                Game.phase = 5;
            }
        } else if (Game.phase == 8) {
            drawLabel(g, 13, labelY);
        } else if (Game.phase == 7) {
            if (difficulty > 0) {
                getFontHeight(3);
                drawLabel(g, -1, 0);
                final int textY = cellSize2 - getFontHeight(2) - 20;
                drawStringByIndex(g, 14, centerX + 0, textY, 2, 2);
                int numberX = centerX + 0 - (charWidth2(' ', 2) >> 1);
                drawStringByIndex(g, 15, centerX + 0, textY + 2 * getFontHeight(2), 2, 2);
                numberX += (stringWidth(strings[15], 3) >> 1) + charWidth2(' ', 3);
                drawNumber(g, difficulty - 1, numberX, textY + 2 * getFontHeight(2), 2);
                refreshAll = true;
            } else {
                refreshAll = true;
                drawLabel(g, 16, labelY);
                if (!gameOver) {
                    gameOver = true;
                    playSound(6, 0);
                }
            }
        } else if (Game.phase == 5) {
            boolFlagV = true;
            g.setClip(0, 0, screenWidth, screenHeight);
            if (hintCount == 4) {
                hintCount = 0;
                Game.setState(4);
                setScreen(1);
            }
        } else if (Game.phase == 10) {
            drawLabel(g, 12, labelY);
        }
        ++hintCount;
    }

    private static void drawScore(Graphics g) {
        boolFlagV = false;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, false);
        if (!Game.levelFailed && Game.phase != 5) {
            if (Game.phase == 4) {
                final int textY = cellSize2 - getFontHeight(2) - 20;
                drawStringByIndex(g, 11, 64, textY, 2, 2);
                drawNumber(g, 1000 * Game.bonus, centerX + 0 - (numberWidth(idleCount, 2) >> 1), textY + 2 * getFontHeight(2), 2);
                return;
            }
            final int textY = cellSize2 - getFontHeight(2) - 20;
            drawStringByIndex(g, 11, 64, textY, 2, 2);
            drawNumber(g, idleCount, centerX + 0 - (numberWidth(idleCount, 2) >> 1), textY + 2 * getFontHeight(2), 2);
            return;
        }
        drawStringByIndex(g, 18, 64, cellSize2 - 20, 2, 2);
    }

    private static void drawLabel(Graphics g, int key, int y2) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, false);
        if (key != -1) {
            drawStringByIndex(g, key, centerX + 0, y2, 1 << 1, 1 + 1);
        }
    }

    static void openMenu(int id) {
        Game.menuActive = true;
        lastSelect = -1;
        if (!menuOpen) {
            menuOpen = true;
            controlSound(7, 0, 1);
        }
        System.currentTimeMillis();
        clearSelection();
        menuId = id;
        String items = null;
        if (menuId == 0) {
            items = "";
        } else if (menuId == 1) {
            items = "";
            inputBuffer = "";
            setSelection(1);
        } else if (menuId == 4) {
            items = "HIJK";
            setSelection(1);
        } else if (menuId == 3) {
            items = "";
            setSelection(1);
        } else if (menuId != 5 && menuId != 6 && menuId != 7) {
            if (menuId == 2) {
                items = "";
                setSelection(1);
            }
        } else {
            items = "";
        }
        itemCount = items.length();
        // indices from which entries are skipped (one entry for [0], two for [1])
        final int[] skipped = {-1, -1};
        if (menuId == 0) {
            if (Game.savedMode < 1) {
                skipped[0] = 0;
                --itemCount;
            }
        } else if (menuId == 3 && "".length() <= 1) {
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
                PuzzleCanvas.menuItems[i + itemCount] = PuzzleCanvas.strings[inputBuffer.charAt(i + offset)];
            }
            ++i;
        }
        getFontHeight(3);
        flagsCopy |= 1;
        labelPos = 0;
        flags |= 1;
        if (menuId == 1) {
            rankCount = layoutText(menuItems[labelPos + itemCount], 0, menuItems[labelPos + itemCount].length(), 90, screenHeight2 / 4 * 3, 5, true);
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
                    if (menuItems[labelPos] == strings[28]) {
                        if (Game.savedMode > 0 && !Game.gameSaved) {
                            Game.saveGame();
                        }
                        openMenu(1);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[33]) {
                        openMenu(4);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[30]) {
                        clearSelection();
                        Game.refreshScores();
                        setScreen(9);
                        setSelection(1);
                        closeMenu = true;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[32]) {
                        openMenu(3);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[29]) {
                        clearSelection();
                        setScreen(4);
                        setSelection(1);
                        closeMenu = true;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[34]) {
                        openMenu(5);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[68]) {
                        openMenu(7);
                        closeMenu = false;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[31]) {
                        resetGame2();
                        closeMenu = true;
                        break selection;
                    }
                    closeMenu = false;
                    break selection;
                }
                case 1: {
                    int mode;
                    if (menuItems[labelPos] == strings[35]) {
                        mode = 1;
                        autoFill = true;
                    } else if (menuItems[labelPos] == strings[37]) {
                        mode = 3;
                        autoFill = true;
                    } else {
                        mode = 4;
                        autoFill = true;
                    }
                    String saveKey = "";
                    if (mode == 3) {
                        saveKey = "";
                    } else if (mode == 4) {
                        saveKey = "";
                    }
                    final boolean measureSelection;
                    if (!(measureSelection = measureSelection(saveKey))) {
                        if (!Game.levelLoaded) {
                            Game.startMode = mode;
                            Game.startGame(false);
                        } else {
                            Game.startMode = 0;
                            startLevel(mode);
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
                    if (menuItems[labelPos] == strings[39]) {
                        Game.rankIndex = -1;
                        Game.savedMode = Game.selectedMode;
                        lastSound = 0;
                        Game.resumeState = 4;
                        Game.resumePhase = 0;
                        optionIndex = 0;
                        Game.resetProgress();
                        resetGame2();
                        closeMenu = true;
                        break selection;
                    }
                    openMenu(6);
                    closeMenu = false;
                    break selection;
                }
                case 3: {
                    if (menuItems[labelPos] == strings[68]) {
                        openMenu(7);
                    }
                    closeMenu = false;
                    break selection;
                }
                case 4: {
                    if (menuItems[labelPos] == strings[73]) {
                        closeMenu = true;
                        setScreen(8);
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[75]) {
                        closeMenu = true;
                        setScreen(10);
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[72]) {
                        if (Game.savedMode > 0) {
                            Game.saveGame();
                        }
                        if (Game.selectedMode == 0 || Game.savedMode == 0) {
                            Game.tutorialFresh = true;
                        }
                        Game.tutorialMode = true;
                        Game.startGame(false);
                        closeMenu = true;
                        break selection;
                    }
                    setScreen(11);
                    closeMenu = true;
                    break selection;
                }
                case 5: {
                    if (menuItems[labelPos] == strings[41]) {
                        Game.midlet.destroyApp(true);
                        break;
                    }
                    if (menuItems[labelPos] == strings[42]) {
                        openMenu(0);
                        closeMenu = false;
                    }
                    break;
                }
                case 6: {
                    if (menuItems[labelPos] == strings[41]) {
                        if (!Game.levelLoaded) {
                            Game.startMode = Game.selectedMode;
                            Game.startGame(false);
                        } else {
                            startLevel(Game.selectedMode);
                        }
                        closeMenu = true;
                        break selection;
                    }
                    if (menuItems[labelPos] == strings[42]) {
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
            // menus 5 and 7 end here: confirming resets the stored data
            if (menuItems[labelPos] == strings[41]) {
                Game.showIntro = true;
                Game.showHelp = true;
                Game.showTips = true;
                Game.showHints = true;
                Game.points = 0;
                Game.rankIndex = -1;
                Game.queuedState = -1;
                Game.rankIndex = -1;
                Game.levelLoaded = false;
                openMenu(3);
                closeMenu = false;
            } else if (menuItems[labelPos] == strings[42]) {
                openMenu(3);
                closeMenu = false;
            }
        }
        if (closeMenu) {
            clearFlag(1);
        }
    }

    private static void resetGame2() {
        Game.menuActive = false;
        refreshAll = true;
        colMask = -1;
        cursorRow3 = -1;
        menuOpen = false;
        playSound(7, 1);
        if (Game.savedMode >= 1) {
            setScreen(lastSound);
            Game.setState(Game.resumeState);
            Game.phase = Game.resumePhase;
            hintCount = optionIndex;
            if (Game.state <= 1) {
                Game.setState(4);
            }
            if (Game.state == 12) {
                Game.queuedState = -1;
                Game.state = Game.previousState;
                Game.restoreState();
            }
            clearSelection();
            setSelection(0);
            if (groupCount <= 0 && !findDrop(bitsA)) {
                Game.setState(10);
            }
            setLevel(13);
            setSelection(2);
            justResumed = true;
        }
    }

}
