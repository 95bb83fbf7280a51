import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// Games played through Game's own frame loop with keys; the tests run in name order, each going
// on from where the one before it left the game.
@RunWith(Emulator.class)
public class PlayTest {
    static final long[] board = PuzzleCanvas.board;
    static final long DIAGONAL = 1L | 1L << 7 | 1L << 14 | 1L << 21 | 1L << 28 | 1L << 35;

    // New game in the mode of the given menu item, past the tutorial, up to the level-start banner
    static void newGame(int modeItem) {
        Game.tutorialSeen = true;
        Play.choose(28);
        Play.awaitMenu(1);
        Play.choose(modeItem);
        awaitBanner();
    }

    static void awaitBanner() {
        Play.await("the level-start banner", new Play.Check() {
            public boolean done() {
                return Game.state == 4 && Game.phase == 10 && PuzzleCanvas.loadProgress < 0;
            }
        });
    }

    // closes popups until the player can move
    static void awaitIdle() {
        Play.await("a move to play", new Play.Check() {
            public boolean done() {
                if (Game.state == 11 || Game.state == 12) {
                    Play.press(Play.FIRE);
                }
                return Game.state == 5 && Game.phase == 0 && !Game.menuActive && PuzzleCanvas.loadProgress < 0;
            }
        });
    }

    // the pause menu's Continue: resumes and looks for a move on the board as it is
    static void pauseAndContinue() {
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        Play.choose(31);
    }

    @Test
    public void aMoveClearsTilesThatFallAndRefill() {
        Play.toMainMenu();
        newGame(35);
        // sliding column 3 down joins cells 2 and 3 to the 2x2 block on 4, 5, 10 and 11
        Boards.fill();
        Boards.block(0, 4);
        Boards.put(0, 1L << 2 | 1L << 33);
        awaitIdle();
        assertEquals(3, PuzzleCanvas.cursorColumn);
        // a lock holds its column
        board[PuzzleCanvas.LAYER_LOCKS] = 1L << 21;
        long[] held = board.clone();
        Play.press(Play.DOWN);
        Play.frames(5);
        assertEquals(5, Game.state);
        assertEquals(0, PuzzleCanvas.columnSlide);
        assertArrayEquals(held, board);
        board[PuzzleCanvas.LAYER_LOCKS] = 0L;
        int before = Game.unlockedMask;
        Play.press(Play.DOWN);
        // the first group and the cleared block unlock two awards (a chain may add one); once the
        // tiles have settled each one shows in turn, the lowest first
        Play.awaitState(11);
        assertTrue(Game.score >= 30);
        assertTrue(PuzzleCanvas.levelProgress >= 3);
        assertTrue(Boards.whole());
        assertEquals(0L, board[PuzzleCanvas.LAYER_REMOVED]);
        int shown = 0;
        while (Game.state == 11) {
            assertTrue(1 << Game.awardPopup > shown);
            shown |= 1 << Game.awardPopup;
            Play.press(Play.FIRE);
        }
        assertEquals(1 | 1 << 8, shown & (1 | 1 << 8));
        assertEquals(Game.unlockedMask & ~before, shown);
        // the block counts as one tile, so unless a chain followed, its group of six cells left no bomb
        if ((shown & 1 << 5) == 0) {
            assertEquals(0L, board[PuzzleCanvas.LAYER_BOMBS]);
        }
        awaitIdle();
        // left alone, the hint shows a move
        Play.awaitScreen(3);
    }

    @Test
    public void bReachingTheGoalEndsTheLevelAndTheNextBegins() {
        awaitIdle();
        Boards.oneMove();
        PuzzleCanvas.setCursor(-1, 3);
        PuzzleCanvas.levelProgress = PuzzleCanvas.progressGoal - 3;
        int score = Game.score;
        Play.press(Play.DOWN);
        Play.awaitState(3);
        assertFalse(Game.levelFailed);
        assertEquals(2, Game.bonus);
        assertTrue(Game.score >= score + 30 + 2000);
        awaitBanner();
        assertEquals(2, Game.level);
        assertEquals(33, PuzzleCanvas.progressGoal);
        assertEquals(0, PuzzleCanvas.levelProgress);
    }

    @Test
    public void cNoMovesReshufflesThenEndsTheGameInNameEntry() {
        awaitIdle();
        board[PuzzleCanvas.LAYER_LOCKS] = DIAGONAL;
        assertFalse(PuzzleCanvas.findHint(board));
        pauseAndContinue();
        Play.awaitState(10);
        Play.awaitState(1);
        assertEquals(1, PuzzleCanvas.lives);
        awaitIdle();
        assertEquals(0L, board[PuzzleCanvas.LAYER_LOCKS]);
        assertTrue(Boards.whole());
        assertTrue(PuzzleCanvas.findHint(board));
        // no shuffle left: game over, and the score makes the table
        PuzzleCanvas.lives = 0;
        board[PuzzleCanvas.LAYER_LOCKS] = DIAGONAL;
        pauseAndContinue();
        Play.awaitState(10);
        Play.awaitScreen(13);
        assertTrue(Game.levelFailed);
        assertEquals(0, Game.savedMode);
        int score = Game.score;
        Play.press(Play.UP);
        Play.press(Play.RIGHT);
        Play.press(Play.LEFT_SOFT);
        Play.awaitScreen(9);
        int rank = 0;
        while (Game.highScores[rank] != score) {
            rank++;
        }
        assertEquals("BAA", new String(Game.highScoreNames, 3 * rank, 3));
        for (int i = 1; i < Game.highScores.length; i++) {
            assertTrue(Game.highScores[i - 1] <= Game.highScores[i]);
        }
    }

    @Test
    public void dExpertAndEndlessStartAndPlay() {
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        newGame(37);
        assertEquals(3, Game.gameMode);
        assertEquals(5, Game.level);
        // Expert plays level 6 of the level table: 25% lock chance, up to 3 locks
        assertEquals(25, PuzzleCanvas.maxLockChance);
        assertEquals(3, PuzzleCanvas.maxLocks);
        awaitIdle();
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        newGame(36);
        assertEquals(4, Game.gameMode);
        Boards.oneMove();
        awaitIdle();
        PuzzleCanvas.scoreProgress = 207;
        Play.press(Play.DOWN);
        // 210 tiles make the first tier
        Play.await("the next tier", new Play.Check() {
            public boolean done() {
                return Game.state == 5 && Game.phase == 8;
            }
        });
        assertEquals(1, PuzzleCanvas.countTiers());
        assertEquals(2, Game.level);
        awaitIdle();
    }
}
