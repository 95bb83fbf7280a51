/*
 * Runs the game on a MIDlet: the first start creates the canvas and a thread that loops in frames
 * of about 100 ms, reading keys, ticking the canvas screen, passing play keys to gameKeys and the
 * state machine, turning queued event codes into sounds and awards, then repainting. A move goes
 * from the slide (9) through clearing (6) and falling (8) to settle, which either cascades back
 * into startResolve, ends the level (3, then 4), enters the no-moves state (10) or returns to idle
 * (5), where queued award and tip popups (11, 12) open. All state is static and shared with
 * PuzzleCanvas. Settings, high scores and award bits go in one record built by settings(), and a
 * game in progress goes in a per-mode record that saveGame writes and loadGame reads at the same
 * fixed byte offsets.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the canvas, runs the frame loop and the in-game state machine,
// drains the canvas's event queue and keeps the saved data.
public final class Game extends MIDlet implements Runnable {
    /**
     * Set by the first startApp call; feedback uses it to reach the Display.
     */
    static Game instance;
    /**
     * Becomes true only after run finishes its setup; pauseApp writes settings only after that,
     * and loadData restores a saved game only before it.
     */
    static boolean started = false;
    static String version = "1.0";
    // 1 reshuffle, 3 level end, 4 level start, 5 idle, 6 clearing, 8 falling, 9 sliding,
    // 10 no moves, 11 award popup, 12 tip popup
    static int state = 0;
    /**
     * Sub-step within the current state; the values used here are 0, 1, 3, 6, 7, 8 and 10, and
     * setState resets it to 0.
     */
    static int phase = 0;
    /**
     * Counts unpaused loop frames and is reset by setState, so checks such as frame >= 6 measure
     * time since the state began, about 0.6 s when the loop keeps pace.
     */
    static int frame = 0;
    /**
     * Bit mask of this frame's new presses: 0x800000 opens the pause menu, 0x410000 toggles row
     * and column mode or closes a popup, and 0xC000 or 0x3000 move the cursor across lines.
     */
    static int keysPressed = 0;
    static int keysHeld = 0;
    /**
     * drainEvents reads the first eventCount codes and sets the count back to 0 on every unpaused
     * frame.
     */
    static int[] events = new int[32];
    static int eventCount = 0;
    /**
     * Restarted at 6 when state 8 begins and raised by 3 per frame while below 20: 6, 9, 12, 15,
     * 18, 21, then it holds.
     */
    static int animStep = 6;
    static int maxOffset = 0;
    static boolean menuActive = false;
    static int gameMode = 0;
    static int level = 0;
    static int score = 0;
    /**
     * Lives left when a level is won; enterLevelEnd adds 1000 points for each of them.
     */
    static int bonus = 0;
    static int goalCount = 0;
    /**
     * Grows by 5 with each accepted slide, is reset by prepareLevel and is stored in the saved
     * game.
     */
    static int lockChance = 0;
    /**
     * All 13 flags are cleared at the start of each level.
     */
    static boolean[] groupExtra = new boolean[13];
    static int blocksCleared = 0;
    static int blockHits = 0;
    static int bombsCollected = 0;
    /**
     * When it is true at the end of a fall, tip 123 is queued, at most once while showTips remains
     * set.
     */
    static boolean blockAppeared = false;
    static boolean levelFailed = false;
    static boolean gameSaved = false;
    /**
     * Mode whose save record is current; 0 means there is no saved game to resume.
     */
    static int savedMode = 0;
    static int selectedMode = 0;
    /**
     * Mode to start directly once the tutorial ends; 0 means return to the menu instead.
     */
    static int startMode = 0;
    /**
     * resumeState and resumePhase hold the play state captured by openPauseMenu, or state 4 after
     * a saved game is loaded.
     */
    static int resumeState = 0;
    static int resumePhase = 0;
    /**
     * Closing a popup returns to queuedState when it is 0 or more, and otherwise to previousState.
     */
    static int previousState = 0;
    static int queuedState = -1;
    /**
     * Award id shown while in state 11, or -1 when no award is shown.
     */
    static int awardPopup = -1;
    /**
     * String index of the tip shown while in state 12, or -1 when no tip is shown.
     */
    static int tipIndex = -1;
    static boolean tutorialMode = false;
    /**
     * When true, endTutorial does not offer to resume a saved game.
     */
    static boolean tutorialFresh = false;
    static boolean tutorialSeen = false;
    /**
     * Raised by 12 at each tutorial level start and by one for every three cells refilled.
     */
    static int tutorialStep = 0;
    /**
     * Runs from 0 to 6; each settle in the tutorial queues the next of tips 127 to 132.
     */
    static int tutorialPage = 0;
    /**
     * One-shot tip flags: intro gives tip 121, help 122, tips 123 and hints 124; each is cleared
     * when its tip is queued and stored in settings byte 4.
     */
    static boolean showIntro = true;
    static boolean showHelp = true;
    static boolean showTips = true;
    static boolean showHints = true;
    static int language = 0;
    /**
     * Vibration happens only while this is 0.
     */
    static int vibration = 0;
    static boolean hintsEnabled = true;
    /**
     * Kept in ascending order, so slot 0 holds the lowest score; endGame replaces slot 0 and
     * storeInitials moves it up into place.
     */
    static int[] highScores = new int[5];
    /**
     * Three initials per score: score i uses entries 3i to 3i+2.
     */
    static char[] highScoreNames = new char[15];
    /**
     * 0 while a new high score in slot 0 waits for initials; -1 otherwise.
     */
    static int rankIndex = -1;
    /**
     * One bit per award; collectedCount counts only bits 0 to 17.
     */
    static int unlockedMask = 0;

    // soft-key labels 0-11 are strings 43-54; the slot each one shows in (0 left, 1 right)
    private static final int[] LABELS = {43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54};
    private static final int[] SLOTS = {0, 1, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0};
    // x, y of the eight dots that paintBombDots draws around a bomb's cell centre
    private static final int[] BOMB_DOTS = {6, 0, 4, 4, 0, 6, -4, 4, -6, 0, -4, -4, 0, -6, 4, -4};
    /**
     * Record name of the settings block.
     */
    private static final String DATA = "d";
    /**
     * Target frame length; run sleeps for whatever is left of it, but never less than 10 ms.
     */
    private static final int FRAME_MS = 100;

    private static PuzzleCanvas canvas;
    private static boolean running;
    private static boolean levelDone;
    /**
     * The row and column the cursor returns to when the 0x410000 keys switch between row and
     * column mode.
     */
    private static int lastRow = 2;
    private static int lastCol = 3;
    /**
     * Counts idle frames without a key press; at 50, about 5 s, idle may open the hint screen.
     */
    private static int idleFrames;
    /**
     * Awards unlocked but not shown yet, one bit each; showPending opens them lowest bit first.
     */
    private static int pendingAwards;
    /**
     * A single slot, so a tip queued before the previous one is shown replaces it.
     */
    private static int pendingTip = -1;
    private static boolean tierBanner;
    /**
     * Cells removed by the last startResolve; refill fills them and may place a bomb in one of
     * them.
     */
    private static long removed;
    private static boolean bombPending;
    /**
     * The last settings bytes written or loaded; persistIfChanged compares against them.
     */
    private static byte[] persisted;

    /**
     * The first call creates the canvas and starts the loop thread; later calls only show the same
     * canvas again, so the thread and all game state carry on.
     */
    public void startApp() {
        if (instance == null) {
            instance = this;
            // The descriptor's version replaces the default "1.0" only when the property is
            // present.
            String v = getAppProperty("MIDlet-Version");
            if (v != null) {
                version = v;
            }
            canvas = new PuzzleCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    /**
     * During play (state above 1, no menu open, canvas flag bit 1 clear) the pause menu opens and
     * saves the game; any game still unsaved is then written, and settings are written once setup
     * is done.
     */
    public void pauseApp() {
        if (started && !menuActive && (PuzzleCanvas.flags & 1) == 0 && state > 1) {
            openPauseMenu();
        }
        if (savedMode > 0 && !gameSaved) {
            saveGame();
        }
        if (started) {
            saveData();
        }
    }

    /**
     * Saves before the loop flag clears; run stops after its current sleep.
     */
    public void destroyApp(boolean unconditional) {
        if (savedMode > 0 && !gameSaved) {
            saveGame();
        }
        saveData();
        PuzzleCanvas.stopSound();
        running = false;
        notifyDestroyed();
    }

    /**
     * One-time setup in a fixed order: loadData runs while started is still false, so it may also
     * restore a saved game; the award flags, bomb dots and first screen are prepared before
     * started is set.
     */
    public void run() {
        PuzzleCanvas.initGame();
        loadData();
        applyLanguage();
        PuzzleCanvas.applyDisplayMode(true, 3, 0);
        PuzzleCanvas.initTables();
        // Award i is unlocked when bit i of the mask is set; for example, a mask of 0b101 unlocks
        // awards 0 and 2.
        for (int i = 0; i < PuzzleCanvas.awardUnlocked.length; i++) {
            PuzzleCanvas.awardUnlocked[i] = (unlockedMask & 1 << i) != 0;
        }
        PuzzleCanvas.resetLayout();
        // bombDots uses a stride of 5: x goes to 5k and y to 5k+1, so for k = 1 the pair (4, 4)
        // lands at entries 5 and 6, and the other three entries of each group are left as they
        // are.
        for (int k = 0; k < 8; k++) {
            PuzzleCanvas.bombDots[5 * k] = BOMB_DOTS[2 * k];
            PuzzleCanvas.bombDots[5 * k + 1] = BOMB_DOTS[2 * k + 1];
        }
        PuzzleCanvas.loadImageSet(67);
        PuzzleCanvas.setScreen(5);
        started = true;
        while (running) {
            long start = System.currentTimeMillis();
            // While the canvas is paused, no input, update or repaint happens, but the loop still
            // sleeps each frame.
            if (!PuzzleCanvas.paused) {
                keysPressed = PuzzleCanvas.takePressedKeys();
                keysHeld = PuzzleCanvas.getHeldKeys();
                boolean gameTick = PuzzleCanvas.tickScreen();
                boolean free = PuzzleCanvas.handleScreenKeys();
                // Play keys need a game tick and keys left free by the screen handler; update
                // needs only the game tick, so animations run on while a screen holds the keys.
                if (free && gameTick && !menuActive && state != 0) {
                    gameKeys();
                }
                if (gameTick && !menuActive && state != 0) {
                    update();
                }
                drainEvents();
                // Settings are compared byte by byte only in menus or while canvas flag bit 1 is
                // set, not during play.
                if (menuActive || (PuzzleCanvas.flags & 1) != 0) {
                    persistIfChanged();
                }
                canvas.repaint();
                canvas.serviceRepaints();
                frame++;
            }
            // Sleeps for the rest of 100 ms: a 70 ms frame sleeps 30 ms, and any frame of 90 ms or
            // more sleeps 10 ms, so slow frames stretch but the thread still yields.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Resetting frame makes every state timeout count from entry; entering state 8 also restarts
     * the fall animation at step 6.
     */
    static void setState(int s) {
        state = s;
        phase = 0;
        frame = 0;
        if (s == 8) {
            animStep = 6;
        }
    }

    /**
     * Clears the per-level flags and counters; at level 0, which is a new game, it also resets
     * block hits and, outside the tutorial, claims the save slot for gameMode and deletes that
     * slot's old record.
     */
    static void prepareLevel() {
        levelFailed = false;
        lockChance = 0;
        blockAppeared = false;
        for (int i = 0; i < groupExtra.length; i++) {
            groupExtra[i] = false;
        }
        PuzzleCanvas.resetSlots();
        PuzzleCanvas.levelProgress = 0;
        if (level == 0) {
            // a new game: newGame has just reset the level
            blockHits = 0;
            levelDone = false;
            if (!tutorialMode) {
                savedMode = gameMode;
                gameSaved = false;
                PuzzleCanvas.deleteRecord(saveName(gameMode));
            }
        }
    }

    /**
     * Copies the level's goal; in the tutorial, each level start adds 12 to the step counter.
     */
    static void initLevel() {
        goalCount = PuzzleCanvas.progressGoal;
        if (tutorialMode) {
            tutorialStep += 12;
        }
    }

    static void startTutorial() {
        tutorialMode = true;
        tutorialStep = 0;
        PuzzleCanvas.startGame(1);
    }

    /**
     * Vibrates for n * 10 ms when the vibration setting is 0; for example, n = 3 gives 30 ms.
     */
    static void feedback(int n) {
        if (vibration == 0) {
            Display.getDisplay(instance).vibrate(n * 10);
        }
    }

    static void applyLanguage() {
        PuzzleCanvas.loadLanguage(language);
        PuzzleCanvas.setSoftKeyLabels(LABELS, SLOTS);
    }

    /**
     * Counts award bits 0 to 17 only; for example, a mask of 0x40003 has bits 0, 1 and 18 set and
     * gives 2.
     */
    static int collectedCount() {
        return PuzzleCanvas.bitCount(unlockedMask & 0x3FFFF);
    }

    /**
     * Bubbles slot 0 upward past every smaller score, carrying its three initials: {4200, 2000,
     * 3000, 4000, 5000} becomes {2000, 3000, 4000, 4200, 5000}; the pass stops at the first score
     * that is equal or larger.
     */
    static void storeInitials() {
        for (int i = 0; i + 1 < highScores.length && highScores[i] > highScores[i + 1]; i++) {
            int s = highScores[i];
            highScores[i] = highScores[i + 1];
            highScores[i + 1] = s;
            for (int k = 0; k < 3; k++) {
                char c = highScoreNames[3 * i + k];
                highScoreNames[3 * i + k] = highScoreNames[3 * i + 3 + k];
                highScoreNames[3 * i + 3 + k] = c;
            }
        }
        rankIndex = -1;
    }

    /**
     * Closes any popup and asks the canvas to redraw everything.
     */
    static void restoreState() {
        awardPopup = -1;
        tipIndex = -1;
        PuzzleCanvas.fullRedraw = true;
        PuzzleCanvas.screenDirty = true;
    }

    // ---- keys during play ----

    private static void gameKeys() {
        // Any key press restarts the idle count, which delays the hint screen.
        int keys = keysPressed;
        if (keys != 0) {
            idleFrames = 0;
        }
        // The pause key works in every play state, popups included.
        if ((keys & 0x800000) != 0) {
            openPauseMenu();
            return;
        }
        // In a popup, only the 0x410000 keys act: they close it, and a return to idle immediately
        // opens the next pending item, so queued awards show one after another.
        if (state == 11 || state == 12) {
            if ((keys & 0x410000) != 0) {
                int s = queuedState >= 0 ? queuedState : previousState;
                queuedState = -1;
                restoreState();
                state = s;
                if (s == 5) {
                    showPending();
                }
            }
            return;
        }
        // Moves are taken only in plain idle, not while the tier banner holds phase 8.
        if (state != 5 || phase != 0) {
            return;
        }
        // The cursor marks either a row (cursorRow is 0 or more) or a column; setCursor with -1 in
        // one coordinate selects the other mode.
        boolean rowMode = PuzzleCanvas.cursorRow >= 0;
        // Switching modes remembers the line being left, so switching back returns to it.
        if ((keys & 0x410000) != 0) {
            if (rowMode) {
                lastRow = PuzzleCanvas.cursorRow;
                PuzzleCanvas.setCursor(-1, lastCol);
            } else {
                lastCol = PuzzleCanvas.cursorColumn;
                PuzzleCanvas.setCursor(lastRow, -1);
            }
            return;
        }
        // Only the keys across the current mode's lines move the cursor: 0xC000 in row mode and
        // 0x3000 in column mode.
        int across = rowMode ? keys & 0xC000 : keys & 0x3000;
        if (across != 0) {
            // Bits 0x4000 and 0x1000 step backward (-1); the other bit of the pair steps forward.
            int dir = (across & 0x5000) != 0 ? -1 : 1;
            int line = rowMode ? PuzzleCanvas.cursorRow : PuzzleCanvas.cursorColumn;
            // When the current line's block side equals the direction of travel, the cursor steps
            // two lines instead of one.
            int partner = rowMode ? PuzzleCanvas.blockRowSide(line, PuzzleCanvas.board)
                    : PuzzleCanvas.blockColumnSide(line, PuzzleCanvas.board);
            line = (line + (partner == dir ? 2 * dir : dir) + 6) % 6;
            if (rowMode) {
                PuzzleCanvas.setCursor(line, -1);
            } else {
                PuzzleCanvas.setCursor(-1, line);
            }
            return;
        }
        // handleDirectionInput may set rowSlide or columnSlide; a refused slide is cancelled by
        // zeroing both.
        PuzzleCanvas.handleDirectionInput(rowMode);
        if (PuzzleCanvas.rowSlide != 0 || PuzzleCanvas.columnSlide != 0) {
            if (rowMode ? !canSlide(PuzzleCanvas.activeRow, PuzzleCanvas.rowSlide > 0, true)
                    : !canSlide(PuzzleCanvas.activeColumn, PuzzleCanvas.columnSlide > 0, false)) {
                PuzzleCanvas.rowSlide = 0;
                PuzzleCanvas.columnSlide = 0;
                return;
            }
            // An accepted slide enters state 9 with the combo at 1, raises the lock chance by 5
            // and marks the game unsaved.
            setState(9);
            PuzzleCanvas.comboLevel = 1;
            PuzzleCanvas.sliding = true;
            lockChance += 5;
            gameSaved = false;
        }
    }

    // a line held by a lock, or by the 2x2 block at the edge it would leave, does not slide
    private static boolean canSlide(int line, boolean forward, boolean row) {
        // The lock check comes first; a line with no block, or a line the block does not touch,
        // slides freely; otherwise the block's position along the line must leave room for it:
        // forward needs pos < 4 and backward needs pos > 0. For example, block cell 10 in row mode
        // has pos 4, so it may slide backward only.
        long[] b = PuzzleCanvas.board;
        if (row ? PuzzleCanvas.isRowLocked(b, line) : PuzzleCanvas.isColumnLocked(b, line)) {
            return false;
        }
        int cell = PuzzleCanvas.blockCell;
        if (cell < 0 || (row ? PuzzleCanvas.blockRowSide(line, b) : PuzzleCanvas.blockColumnSide(line, b)) == 0) {
            return true;
        }
        int pos = row ? cell % 6 : cell / 6;
        return forward ? pos < 4 : pos > 0;
    }

    private static void openPauseMenu() {
        // Takes a snapshot of the state, phase, canvas screen and ticks so the menu can resume
        // them; the tutorial ends instead of being saved.
        resumeState = state;
        resumePhase = phase;
        phase = 0;
        PuzzleCanvas.resumeScreen = PuzzleCanvas.screenState;
        PuzzleCanvas.resumePhaseTicks = PuzzleCanvas.phaseTicks;
        gameSaved = false;
        if (tutorialMode) {
            startMode = 0;
            endTutorial();
            return;
        }
        savedMode = gameMode;
        saveGame();
        openMainMenu();
    }

    private static void openMainMenu() {
        PuzzleCanvas.openMenu(0);
        PuzzleCanvas.loadImageSet(67);
        PuzzleCanvas.setScreen(0);
    }

    // ---- the state machine ----

    private static void update() {
        // The canvas tick and the effects run on every game tick before the current state's step,
        // so ring and outline animations continue in all states.
        PuzzleCanvas.tick();
        advanceEffects();
        switch (state) {
            // Waits 6 frames, then advances the shuffle once per frame; when it is done, the flags
            // clear, every line is marked for redraw and settle checks the new board.
            case 1:
                if (phase == 0 && frame >= 6) {
                    phase = 6;
                } else if (phase == 6) {
                    PuzzleCanvas.shuffleFrame++;
                    PuzzleCanvas.advanceShuffle();
                    if (PuzzleCanvas.shuffleDone) {
                        PuzzleCanvas.reshuffling = false;
                        PuzzleCanvas.shuffleDone = false;
                        PuzzleCanvas.dirtyRows = -1;
                        PuzzleCanvas.dirtyCols = -1;
                        settle();
                    }
                }
                break;
            case 3:
                // Only phase 3 of the level-end state is handled here.
                if (phase == 3) {
                    PuzzleCanvas.levelProgress = -1;
                }
                break;
            case 4:
                // Phase 0 decides: a failed level ends the game; a won level in the tutorial
                // grants award 17 and ends the tutorial, and otherwise starts the next level; play
                // then pauses for 15 frames in phase 10 before settle.
                if (phase == 0) {
                    if (levelFailed) {
                        endGame();
                        return;
                    }
                    if (levelDone) {
                        levelDone = false;
                        if (tutorialMode) {
                            unlock(17);
                            endTutorial();
                            return;
                        }
                        PuzzleCanvas.startLevel();
                    }
                    PuzzleCanvas.phaseTicks = 0;
                    phase = 10;
                    frame = 0;
                } else if (phase == 10 && frame >= 15) {
                    phase = 0;
                    restoreState();
                    settle();
                }
                break;
            case 5:
                idle();
                break;
            case 6:
                if (frame >= 6) {
                    refill();
                }
                break;
            case 8:
                if (frame > 0 && animStep < 20) {
                    animStep += 3;
                }
                // The fall ends when the canvas reports it done, or at fallSteps + 40 frames as a
                // cap; for example, fallSteps 10 ends it at frame 51.
                if (frame > 0 && (PuzzleCanvas.fallDone || frame > PuzzleCanvas.fallSteps + 40)) {
                    finishFall();
                }
                break;
            case 9:
                slide();
                break;
            case 10:
                // settle enters this state with phase 7 already set; after 20 frames, a life is
                // spent on a reshuffle, or with no lives left the level fails.
                if (phase != 7) {
                    phase = 7;
                    frame = 0;
                } else if (frame >= 20) {
                    if (PuzzleCanvas.lives > 0) {
                        PuzzleCanvas.lives--;
                        PuzzleCanvas.lostLifeFrames = 3;
                        PuzzleCanvas.reshuffleBoard();
                    } else {
                        enterLevelEnd(true);
                    }
                }
                break;
        }
    }

    private static void idle() {
        // Phase 8 holds the tier banner for 15 frames; after that, pending popups take priority
        // over hints.
        if (phase == 8) {
            if (frame >= 15) {
                phase = 0;
                restoreState();
            }
            return;
        }
        if (showPending()) {
            return;
        }
        // The hint screen opens after 50 quiet frames, only when hints are enabled and findHint
        // reports a move; the screenState check stops it from being opened again on every frame.
        if (++idleFrames >= 50 && hintsEnabled && PuzzleCanvas.screenState != 3
                && PuzzleCanvas.findHint(PuzzleCanvas.board)) {
            PuzzleCanvas.setScreen(3);
        }
    }

    // awards (the lowest first), a tip or the Endless tier banner waiting for the player to be idle
    private static boolean showPending() {
        // Opens one item per call, in order: an award, then a tip, then the tier banner; it
        // returns true when it opened something, so idle skips the hint check.
        if (pendingAwards != 0) {
            previousState = 5;
            queuedState = -1;
            awardPopup = PuzzleCanvas.findSetBitFrom(pendingAwards, 0);
            // x &= x - 1 clears the lowest set bit: 0b10100 becomes 0b10000, removing award 2,
            // which was just chosen.
            pendingAwards &= pendingAwards - 1;
            setState(11);
        } else if (pendingTip >= 0) {
            previousState = 5;
            queuedState = -1;
            tipIndex = pendingTip;
            pendingTip = -1;
            // The tip's text is measured before state 12 shows it.
            PuzzleCanvas.measureText(tipIndex, 106, 90, 5, false);
            setState(12);
        } else if (tierBanner) {
            tierBanner = false;
            PuzzleCanvas.phaseTicks = 0;
            phase = 8;
            frame = 0;
        } else {
            return false;
        }
        return true;
    }

    private static void slide() {
        // The offset grows by 5 per frame in its own direction; a slide that starts at 1 goes 6,
        // 11, 16, 21 and commits on the fourth frame, since 19 is the cell pitch also used for
        // particles.
        if (PuzzleCanvas.rowSlide != 0) {
            PuzzleCanvas.rowSlide += PuzzleCanvas.rowSlide > 0 ? 5 : -5;
        } else {
            PuzzleCanvas.columnSlide += PuzzleCanvas.columnSlide > 0 ? 5 : -5;
        }
        PuzzleCanvas.markDirtyLines();
        int offset = PuzzleCanvas.rowSlide != 0 ? PuzzleCanvas.rowSlide : PuzzleCanvas.columnSlide;
        if (offset >= 19 || offset <= -19) {
            boolean row = PuzzleCanvas.rowSlide != 0;
            PuzzleCanvas.rowSlide = 0;
            PuzzleCanvas.columnSlide = 0;
            PuzzleCanvas.sliding = false;
            if (row) {
                // The board move takes its direction from the sign of the offset; afterwards every
                // line is redrawn, and groupCount as left by the move decides between resolving
                // and idle.
                PuzzleCanvas.moveRow(PuzzleCanvas.activeRow, offset > 0, PuzzleCanvas.board, true);
            } else {
                PuzzleCanvas.moveColumn(PuzzleCanvas.activeColumn, offset > 0, PuzzleCanvas.board, true);
            }
            PuzzleCanvas.dirtyRows = -1;
            PuzzleCanvas.dirtyCols = -1;
            if (PuzzleCanvas.groupCount > 0) {
                startResolve();
            } else {
                setState(5);
            }
        }
    }

    // scores the groups just found, marks them and the bomb blasts removed, and works out the falls
    static void startResolve() {
        // Counters are captured before resolveMatches and detonateBombs, so the differences give
        // what this step alone cleared.
        long[] b = PuzzleCanvas.board;
        long tilesBefore = PuzzleCanvas.tilesCleared;
        int blocks = blocksCleared;
        int bombs = bombsCollected;
        int tiers = PuzzleCanvas.countTiers();
        boolean bigGroup = false;
        PuzzleCanvas.resolveMatches();
        for (int i = 0; i < PuzzleCanvas.groupCount; i++) {
            b[PuzzleCanvas.LAYER_REMOVED] |= PuzzleCanvas.groupMasks[i];
            // A group that includes the 2x2 block counts its four cells as one: 6 cells give 3
            // tiles, which is not big, while 8 cells give 5, which leaves a bomb.
            int size = PuzzleCanvas.bitCount(PuzzleCanvas.groupMasks[i]);
            // the 2x2 block counts as one tile, as resolveMatches scores it
            bigGroup |= ((b[PuzzleCanvas.LAYER_BLOCK] & PuzzleCanvas.groupMasks[i]) != 0L ? size - 3 : size) >= 5;
        }
        PuzzleCanvas.detonateBombs();
        // The tile count includes bomb blasts; the gain is tiles * 10 * combo, so 5 tiles at combo
        // 2 give 100 points, added to the score and the HUD counters alike.
        int tiles = (int) (PuzzleCanvas.tilesCleared - tilesBefore);
        int gained = tiles * 10 * PuzzleCanvas.comboLevel;
        score += gained;
        PuzzleCanvas.hudScore += gained;
        PuzzleCanvas.hudScoreLag += gained;
        PuzzleCanvas.levelScore += gained;
        PuzzleCanvas.levelProgress += tiles;
        // Award 8 needs a block cleared in this step; award 9 needs the bomb total to rise to 10
        // or more in this step.
        if (blocksCleared > blocks) {
            unlock(8);
        }
        if (bombsCollected > bombs && bombsCollected >= 10) {
            unlock(9);
        }
        if (score >= 10000) {
            unlock(16);
        }
        removed = b[PuzzleCanvas.LAYER_REMOVED];
        // a group of five or more leaves a bomb among the new tiles
        bombPending = bigGroup;
        // One particle per removed cell at its centre, half of the 19-pixel pitch in: cell 14
        // (column 2, row 2) spawns at boardX + 47, boardY + 47.
        for (int cell = 0; cell < 36; cell++) {
            if ((removed & 1L << cell) != 0L) {
                PuzzleCanvas.spawnParticle(PuzzleCanvas.boardX + 9 + cell % 6 * 19, PuzzleCanvas.boardY + 9 + cell / 6 * 19, 6);
            }
        }
        // In mode 4 the level number follows the tier count plus one, and each new tier queues the
        // banner; reaching 5 tiers grants award 15.
        if (gameMode == 4 && PuzzleCanvas.countTiers() > tiers) {
            tiers = PuzzleCanvas.countTiers();
            level = tiers + 1;
            tierBanner = true;
            if (tiers >= 5) {
                unlock(15);
            }
        }
        PuzzleCanvas.computeFalls();
        setState(6);
    }

    private static void refill() {
        // With a bomb pending, one removed cell not covered by the block is chosen: pick skips
        // that many further set bits, so free cells {3, 9, 20} with pick 1 give cell 9.
        long cells = removed;
        PuzzleCanvas.fillCells(PuzzleCanvas.board, cells, true);
        if (bombPending) {
            long free = cells & ~PuzzleCanvas.board[PuzzleCanvas.LAYER_BLOCK];
            int n = PuzzleCanvas.bitCount(free);
            if (n > 0) {
                int pick = PuzzleCanvas.randomInt(n);
                int cell = PuzzleCanvas.findSetBitFrom(free, 0);
                while (pick-- > 0) {
                    cell = PuzzleCanvas.findSetBitFrom(free, cell + 1);
                }
                PuzzleCanvas.board[PuzzleCanvas.LAYER_BOMBS] |= 1L << cell;
            }
        }
        if (tutorialMode) {
            // The tutorial step rises by one for every three refilled cells; 7 cells give +2.
            tutorialStep += PuzzleCanvas.bitCount(cells) / 3;
        }
        PuzzleCanvas.dirtyCols = -1;
        setState(8);
    }

    private static void finishFall() {
        long[] b = PuzzleCanvas.board;
        // Walks the cells from the last index down to 0, then clears the clear-in-progress layers
        // and finds the block again from its layer.
        for (int i = 35; i >= 0; --i) {
            PuzzleCanvas.dropCell(b, i);
        }
        clearTransient();
        PuzzleCanvas.blockCell = PuzzleCanvas.findSetBitFrom(b[PuzzleCanvas.LAYER_BLOCK], 0);
        PuzzleCanvas.blockPlaced = false;
        PuzzleCanvas.shiftColumn = -1;
        if (blockAppeared) {
            blockAppeared = false;
            if (showTips) {
                showTips = false;
                pendingTip = 123;
            }
        }
        settle();
    }

    // after a move, a fall or a level start: cascade, level end, new lock, no moves, or idle
    private static void settle() {
        // A cascade raises the combo before resolving, so the second clear in a chain scores at x2
        // and the third at x3.
        PuzzleCanvas.findGroups(PuzzleCanvas.board, true);
        if (PuzzleCanvas.groupCount > 0) {
            PuzzleCanvas.comboLevel++;
            startResolve();
            return;
        }
        PuzzleCanvas.comboLevel = 1;
        // Outside mode 4, the level ends once progress reaches the goal; mode 4 never ends a level
        // here.
        if (gameMode != 4 && PuzzleCanvas.levelProgress >= PuzzleCanvas.progressGoal) {
            enterLevelEnd(false);
            return;
        }
        // When nothing cascades, a lock may spawn; if no move remains, state 10 starts with phase
        // 7 already set, so its 20-frame wait begins at once, and tip 124 is queued once.
        PuzzleCanvas.spawnLock(PuzzleCanvas.board);
        PuzzleCanvas.locksVisible = true;
        if (!PuzzleCanvas.findHint(PuzzleCanvas.board)) {
            setState(10);
            phase = 7;
            PuzzleCanvas.phaseTicks = 0;
            if (showHints) {
                showHints = false;
                pendingTip = 124;
            }
            return;
        }
        // Each tutorial settle queues the next page tip, 127 to 132; outside the tutorial, the
        // intro tip 121 is queued once.
        if (tutorialMode && tutorialPage < 6) {
            pendingTip = 127 + tutorialPage++;
        } else if (showIntro && !tutorialMode) {
            showIntro = false;
            pendingTip = 121;
        }
        setState(5);
        idleFrames = 0;
        PuzzleCanvas.setCursor(PuzzleCanvas.cursorRow, PuzzleCanvas.cursorColumn);
        // May switch straight into an award or tip popup before the player moves.
        showPending();
    }

    private static void enterLevelEnd(boolean failed) {
        // levelFailed and levelDone are always opposite here; state 4 reads them on the next level
        // start.
        levelFailed = failed;
        levelDone = !failed;
        setState(3);
        phase = 1;
        PuzzleCanvas.phaseTicks = 0;
        if (!failed) {
            // A won level adds 1000 points per remaining life, so 3 lives give 3000; awards follow
            // levels 5, 10 and 20, mode 3 and a score of 10000.
            bonus = PuzzleCanvas.lives;
            int gained = 1000 * bonus;
            score += gained;
            PuzzleCanvas.hudScore += gained;
            PuzzleCanvas.hudScoreLag += gained;
            if (level >= 5) {
                unlock(11);
            }
            if (level >= 10) {
                unlock(12);
            }
            if (level >= 20) {
                unlock(13);
            }
            if (gameMode == 3) {
                unlock(14);
            }
            if (score >= 10000) {
                unlock(16);
            }
        }
    }

    private static void endGame() {
        // Deletes the save slot so a finished game cannot be resumed; a score above the lowest
        // entry takes slot 0 and opens name entry (screen 13), and otherwise screen 9 shows;
        // settings are written either way.
        savedMode = 0;
        gameSaved = true;
        PuzzleCanvas.deleteRecord(saveName(gameMode));
        state = 0;
        phase = 0;
        PuzzleCanvas.boardVisible = false;
        PuzzleCanvas.clearSoftKeys();
        if (score > highScores[0]) {
            highScores[0] = score;
            rankIndex = 0;
            PuzzleCanvas.nameSlot = 0;
            PuzzleCanvas.setScreen(13);
        } else {
            rankIndex = -1;
            PuzzleCanvas.setScreen(9);
            PuzzleCanvas.showSoftKey(1);
        }
        saveData();
    }

    private static void endTutorial() {
        // With startMode set, that mode starts directly; otherwise, unless tutorialFresh is set,
        // the saved game is reloaded so the menu can resume it in state 4.
        tutorialMode = false;
        tutorialSeen = true;
        state = 0;
        phase = 0;
        tipIndex = -1;
        saveData();
        if (startMode != 0) {
            int m = startMode;
            startMode = 0;
            tutorialFresh = false;
            PuzzleCanvas.startGame(m);
            return;
        }
        if (!tutorialFresh && savedMode > 0 && loadGame(savedMode)) {
            resumeState = 4;
            resumePhase = 0;
            PuzzleCanvas.resumeScreen = 0;
            PuzzleCanvas.resumePhaseTicks = 0;
        } else {
            savedMode = 0;
        }
        tutorialFresh = false;
        openMainMenu();
    }

    // lock rings shrink, group outlines run along their paths
    private static void advanceEffects() {
        // A ring shrinks by 12 per tick: from 30 it goes 18, 6, -6, and on going negative it
        // clears the lowest appearing-lock bit and starts the next ring.
        if (PuzzleCanvas.lockRingSize >= 0) {
            PuzzleCanvas.lockRingSize -= 12;
            if (PuzzleCanvas.lockRingSize < 0) {
                PuzzleCanvas.appearingLocks &= PuzzleCanvas.appearingLocks - 1;
                PuzzleCanvas.lockRingSize = PuzzleCanvas.nextLockRingSize;
                PuzzleCanvas.nextLockRingSize = -1;
                PuzzleCanvas.fullRedraw = true;
            }
        } else if (PuzzleCanvas.nextLockRingSize >= 0) {
            PuzzleCanvas.lockRingSize = PuzzleCanvas.nextLockRingSize;
            PuzzleCanvas.nextLockRingSize = -1;
        }
        for (int g = 0; g < 12; g++) {
            // An outline runs until its state exceeds (length / 2 - 1) * 3 + 4; a path of length 8
            // stops after 13.
            if ((PuzzleCanvas.outlinedGroups & 1 << g) != 0
                    && ++PuzzleCanvas.pathStates[g] > (PuzzleCanvas.pathLengths[g] / 2 - 1) * 3 + 4) {
                PuzzleCanvas.pathStates[g] = -1;
                PuzzleCanvas.outlinedGroups &= ~(1 << g);
            }
        }
    }

    // ---- events: sounds and awards ----

    private static void drainEvents() {
        // Only the last sound code of the frame plays: codes 100 to 199 give code - 100, codes 300
        // to 399 give code - 299 and codes of 400 or more give 11; for example, 105 gives 5 and
        // 301 gives 2.
        int sound = -1;
        for (int i = 0; i < eventCount; i++) {
            int code = events[i];
            if (code >= 100) {
                sound = code < 200 ? code - 100 : code < 400 ? code - 299 : 11;
            }
            // Code 99 grants award 0; codes 105 and 108 grant awards 5 and 6, and codes 106, 107,
            // 109 and 110 grant award 7; code 303 grants award 10; code 301 queues the help tip
            // once.
            if (code == 99) {
                unlock(0);
            } else if (code >= 105 && code <= 110) {
                unlock(code == 105 ? 5 : code == 108 ? 6 : 7);
            } else if (code == 303) {
                unlock(10);
            } else if (code == 301 && showHelp) {
                showHelp = false;
                pendingTip = 122;
            }
        }
        eventCount = 0;
        if (sound >= 0) {
            PuzzleCanvas.playSound(sound, 0);
        }
        // The canvas's group flags become awards 1 to 4 and are cleared, so each fires once per
        // occurrence.
        if (PuzzleCanvas.groupOfSeven) {
            PuzzleCanvas.groupOfSeven = false;
            unlock(1);
        }
        if (PuzzleCanvas.groupOfEight) {
            PuzzleCanvas.groupOfEight = false;
            unlock(2);
        }
        if (PuzzleCanvas.threeGroups) {
            PuzzleCanvas.threeGroups = false;
            unlock(3);
        }
        if (PuzzleCanvas.fourGroups) {
            PuzzleCanvas.fourGroups = false;
            unlock(4);
        }
    }

    private static void unlock(int id) {
        // Acts only when the canvas reports a new unlock: the award is queued for a popup and the
        // settings record is written at once.
        if (PuzzleCanvas.unlockAchievement(id)) {
            pendingAwards |= 1 << id;
            saveData();
        }
    }

    // ---- saved data ----

    static String saveName(int mode) {
        // Modes 3 and 4 have their own save records; every other mode shares "/g1".
        return mode == 3 ? "/g3" : mode == 4 ? "/g4" : "/g1";
    }

    /**
     * Rereads the settings record; since started is already true, no saved game is restored.
     */
    static void refreshScores() {
        loadData();
    }

    private static byte[] settings() {
        // 68 bytes with five scores: 0 is the version, 1 music, 2 language, 3 vibration, 4 the
        // flag bits, 5 to 8 the award mask, 9 to 12 blocks, 13 to 16 bombs and 17 the saved mode;
        // then each score is an int at 18 + 10i with its initials as two-byte chars at 22 + 10i,
        // 24 + 10i and 26 + 10i.
        byte[] d = new byte[18 + 10 * highScores.length];
        d[0] = 1;
        d[1] = (byte) (PuzzleCanvas.isMusicEnabled() ? 1 : 0);
        d[2] = (byte) language;
        d[3] = (byte) vibration;
        d[4] = (byte) ((tutorialSeen ? 1 : 0) | (showIntro ? 2 : 0) | (showHelp ? 4 : 0) | (showTips ? 8 : 0)
                | (showHints ? 16 : 0) | (hintsEnabled ? 32 : 0));
        PuzzleCanvas.writeIntBE(d, unlockedMask, 5, 4);
        PuzzleCanvas.writeIntBE(d, blocksCleared, 9, 4);
        PuzzleCanvas.writeIntBE(d, bombsCollected, 13, 4);
        d[17] = (byte) savedMode;
        for (int i = 0; i < highScores.length; i++) {
            PuzzleCanvas.writeIntBE(d, highScores[i], 18 + 10 * i, 4);
            for (int k = 0; k < 3; k++) {
                PuzzleCanvas.writeCharLE(d, highScoreNames[3 * i + k], 22 + 10 * i + 2 * k);
            }
        }
        return d;
    }

    static void saveData() {
        byte[] d = settings();
        PuzzleCanvas.saveRecord(DATA, d, 0, d.length);
        // The copy kept here is what persistIfChanged compares against.
        persisted = d;
    }

    private static void persistIfChanged() {
        // An empty award mask also clears every award flag shown by the canvas.
        if (unlockedMask == 0) {
            for (int i = 0; i < PuzzleCanvas.awardUnlocked.length; i++) {
                PuzzleCanvas.awardUnlocked[i] = false;
            }
        }
        byte[] d = settings();
        // Writes when nothing has been persisted yet or any byte differs; persisted is only ever
        // set to a block of the same length.
        for (int i = 0; i < d.length; i++) {
            if (persisted == null || d[i] != persisted[i]) {
                saveData();
                return;
            }
        }
    }

    private static void loadData() {
        byte[] d = PuzzleCanvas.loadRecord(DATA);
        // A missing record, a wrong length or a wrong version gives default scores of 1000 to 5000
        // with initials "AAA", and leaves the other settings as they were.
        if (d == null || d.length != 18 + 10 * highScores.length || d[0] != 1) {
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = (i + 1) * 1000;
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = 'A';
            }
            return;
        }
        PuzzleCanvas.setMusicEnabled(d[1] != 0);
        language = d[2];
        vibration = d[3];
        tutorialSeen = (d[4] & 1) != 0;
        showIntro = (d[4] & 2) != 0;
        showHelp = (d[4] & 4) != 0;
        showTips = (d[4] & 8) != 0;
        showHints = (d[4] & 16) != 0;
        hintsEnabled = (d[4] & 32) != 0;
        unlockedMask = PuzzleCanvas.readIntBE(d, 5, 4);
        blocksCleared = PuzzleCanvas.readIntBE(d, 9, 4);
        bombsCollected = PuzzleCanvas.readIntBE(d, 13, 4);
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = PuzzleCanvas.readIntBE(d, 18 + 10 * i, 4);
            for (int k = 0; k < 3; k++) {
                highScoreNames[3 * i + k] = PuzzleCanvas.readCharLE(d, 22 + 10 * i + 2 * k);
            }
        }
        persisted = d;
        // A saved game is restored only during startup, and a successful load marks it to resume
        // in state 4.
        if (!started && d[17] > 0 && loadGame(d[17])) {
            savedMode = d[17];
            gameSaved = true;
            resumeState = 4;
            PuzzleCanvas.resumeScreen = 0;
        }
    }

    static void saveGame() {
        // Does nothing without a saved mode or during the tutorial.
        if (savedMode <= 0 || tutorialMode) {
            return;
        }
        int layers = PuzzleCanvas.LAYER_COUNT;
        // Layout: 0 version, 1 mode, 2 and 3 level, then ints from 4 to 31, single bytes for
        // lives, block and cursor at 32 to 36 (so a cursor of -1 survives), board layers from 38
        // at 8 bytes each, then two lock limits; with 6 layers that is 88 bytes.
        byte[] d = new byte[40 + 8 * layers];
        d[0] = 1;
        d[1] = (byte) gameMode;
        PuzzleCanvas.writeIntBE(d, level, 2, 2);
        PuzzleCanvas.writeIntBE(d, score, 4, 4);
        PuzzleCanvas.writeIntBE(d, bonus, 8, 4);
        PuzzleCanvas.writeIntBE(d, PuzzleCanvas.hudScore, 12, 4);
        PuzzleCanvas.writeIntBE(d, PuzzleCanvas.levelProgress, 16, 4);
        PuzzleCanvas.writeIntBE(d, PuzzleCanvas.progressGoal, 20, 4);
        PuzzleCanvas.writeIntBE(d, PuzzleCanvas.scoreProgress, 24, 4);
        PuzzleCanvas.writeIntBE(d, lockChance, 28, 4);
        d[32] = (byte) PuzzleCanvas.lives;
        d[33] = (byte) PuzzleCanvas.blockCell;
        d[34] = (byte) PuzzleCanvas.blockType;
        d[35] = (byte) PuzzleCanvas.cursorRow;
        d[36] = (byte) PuzzleCanvas.cursorColumn;
        for (int i = 0; i < layers; i++) {
            PuzzleCanvas.writeLongBE(d, PuzzleCanvas.board[i], 38 + 8 * i, 8);
        }
        d[38 + 8 * layers] = (byte) PuzzleCanvas.maxLockChance;
        d[39 + 8 * layers] = (byte) PuzzleCanvas.maxLocks;
        PuzzleCanvas.saveRecord(saveName(savedMode), d, 0, d.length);
        gameSaved = true;
        // Writing settings too keeps byte 17, the saved mode, in step with the game record.
        saveData();
    }

    static void resetProgress() {
        // Falls back to a new game in savedMode when its record cannot be loaded.
        if (!loadGame(savedMode)) {
            PuzzleCanvas.startGame(savedMode);
        }
    }

    static boolean loadGame(int mode) {
        // Any mismatch in length or version returns false before any state changes; on success the
        // board and counters are restored and everything animating is reset.
        byte[] d = PuzzleCanvas.loadRecord(saveName(mode));
        int layers = PuzzleCanvas.LAYER_COUNT;
        if (d == null || d.length != 40 + 8 * layers || d[0] != 1) {
            return false;
        }
        gameMode = d[1];
        level = PuzzleCanvas.readIntBE(d, 2, 2);
        score = PuzzleCanvas.readIntBE(d, 4, 4);
        bonus = PuzzleCanvas.readIntBE(d, 8, 4);
        PuzzleCanvas.hudScore = PuzzleCanvas.readIntBE(d, 12, 4);
        PuzzleCanvas.hudScoreLag = 0;
        PuzzleCanvas.levelProgress = PuzzleCanvas.readIntBE(d, 16, 4);
        PuzzleCanvas.progressGoal = PuzzleCanvas.readIntBE(d, 20, 4);
        goalCount = PuzzleCanvas.progressGoal;
        PuzzleCanvas.scoreProgress = PuzzleCanvas.readIntBE(d, 24, 4);
        lockChance = PuzzleCanvas.readIntBE(d, 28, 4);
        PuzzleCanvas.lives = d[32];
        PuzzleCanvas.blockCell = d[33];
        PuzzleCanvas.blockType = d[34];
        PuzzleCanvas.cursorRow = d[35];
        PuzzleCanvas.cursorColumn = d[36];
        for (int i = 0; i < layers; i++) {
            PuzzleCanvas.board[i] = PuzzleCanvas.readLongBE(d, 38 + 8 * i, 8);
        }
        PuzzleCanvas.maxLockChance = d[38 + 8 * layers];
        PuzzleCanvas.maxLocks = d[39 + 8 * layers];
        clearTransient();
        PuzzleCanvas.rowSlide = 0;
        PuzzleCanvas.columnSlide = 0;
        PuzzleCanvas.reshuffling = false;
        PuzzleCanvas.comboLevel = 1;
        PuzzleCanvas.groupCount = 0;
        PuzzleCanvas.levelScore = 0;
        levelFailed = false;
        levelDone = false;
        tutorialMode = false;
        PuzzleCanvas.fullRedraw = true;
        PuzzleCanvas.boardVisible = true;
        PuzzleCanvas.locksVisible = true;
        return true;
    }

    // the layers and fall distances of a clear in progress go; every cell is drawn again
    private static void clearTransient() {
        // Setting dirtyRows and dirtyCols to -1 marks every row and column for redraw.
        long[] b = PuzzleCanvas.board;
        b[PuzzleCanvas.LAYER_REMOVED] = 0L;
        b[PuzzleCanvas.LAYER_MATCHED] = 0L;
        b[PuzzleCanvas.LAYER_BLAST] = 0L;
        for (int i = 0; i < 36; i++) {
            PuzzleCanvas.fallDistances[i] = 0;
        }
        PuzzleCanvas.dirtyRows = -1;
        PuzzleCanvas.dirtyCols = -1;
    }
}
