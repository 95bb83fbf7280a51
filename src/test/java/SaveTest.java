/*
 * Checks the records through Game.saveData, Game.refreshScores and the /g1 game record, in name
 * order on one running game. The first test stores settings, an award and a score entry, changes
 * the fields and reloads them. The second leaves a game through the menu and continues it from the
 * record. The third starts over, which deletes the record, then loses the game, after which no
 * saved game remains.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// The records through the program's own save and load; in name order, one game going on.
@RunWith(Emulator.class)
public class SaveTest {
    @Test
    public void aSettingsScoresAwardsAndFlagsComeBackAsStored() {
        Play.toMainMenu();
        PlayTest.newGame(35);
        PlayTest.awaitIdle();
        // during play nothing else writes the settings record
        PuzzleCanvas.setMusicEnabled(true);
        Game.language = 2;
        Game.vibration = 1;
        Game.hintsEnabled = false;
        Game.showTips = false;
        assertTrue(PuzzleCanvas.unlockAchievement(7));
        // Names take three chars per rank, so offset 12 is the name of entry 4.
        Game.highScores[4] = 9000;
        "ZED".getChars(0, 3, Game.highScoreNames, 12);
        Game.saveData();
        // Each stored value is changed here so that the checks after refreshScores show it read
        // them back. tutorialSeen was true when saved, set by newGame.
        PuzzleCanvas.setMusicEnabled(false);
        Game.language = 0;
        Game.vibration = 0;
        Game.hintsEnabled = true;
        Game.showTips = true;
        Game.tutorialSeen = false;
        Game.unlockedMask = 0;
        Game.highScores[4] = 0;
        Game.highScoreNames[12] = 'A';
        Game.refreshScores();
        assertTrue(PuzzleCanvas.isMusicEnabled());
        assertEquals(2, Game.language);
        assertEquals(1, Game.vibration);
        assertFalse(Game.hintsEnabled);
        assertFalse(Game.showTips);
        assertTrue(Game.showHints);
        assertTrue(Game.tutorialSeen);
        assertEquals(1 << 7, Game.unlockedMask);
        assertEquals(9000, Game.highScores[4]);
        assertEquals("ZED", new String(Game.highScoreNames, 12, 3));
        // Entry 3, never written in this test, reads 4000 after the reload.
        assertEquals(4000, Game.highScores[3]);
    }

    @Test
    public void bAGameLeftThroughTheMenuContinuesOnTheSameBoardLevelAndScore() {
        // Score, progress and lives get values a fresh game would not have, and the board is
        // copied. The right soft key then opens the menu and saves.
        Game.score = 1234;
        PuzzleCanvas.hudScore = 1234;
        PuzzleCanvas.levelProgress = 17;
        PuzzleCanvas.lives = 1;
        long[] board = PuzzleCanvas.board.clone();
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        assertTrue(Game.gameSaved);
        assertNotNull(PuzzleCanvas.loadRecord("/g1"));
        // the mode has a saved game: New game asks, and Start over asks again
        Play.choose(28);
        Play.awaitMenu(1);
        Play.choose(35);
        Play.awaitMenu(2);
        // Start over (40) asks in menu 6; 42 declines back to menu 2.
        Play.choose(40);
        Play.awaitMenu(6);
        Play.choose(42);
        Play.awaitMenu(2);
        // board[0] and score are changed so that Continue (39) must take them from the record. The
        // record restores the copied board, mode 1, level 1, score 1234, progress 17 and one life.
        PuzzleCanvas.board[0] = 0L;
        Game.score = 0;
        Play.choose(39);
        PlayTest.awaitIdle();
        assertArrayEquals(board, PuzzleCanvas.board);
        assertEquals(1, Game.gameMode);
        assertEquals(1, Game.level);
        assertEquals(1234, Game.score);
        assertEquals(17, PuzzleCanvas.levelProgress);
        assertEquals(1, PuzzleCanvas.lives);
    }

    @Test
    public void cStartingOverReplacesTheSaveAndGameOverDeletesIt() {
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        Play.choose(28);
        Play.awaitMenu(1);
        Play.choose(35);
        Play.awaitMenu(2);
        Play.choose(40);
        Play.awaitMenu(6);
        // Confirming start over (41) begins at score 0, and /g1 is already gone when the banner
        // shows.
        Play.choose(41);
        PlayTest.awaitBanner();
        assertEquals(0, Game.score);
        assertNull(PuzzleCanvas.loadRecord("/g1"));
        PlayTest.awaitIdle();
        // No lives and a lock on every row and column leave no move and no reshuffle, so Continue
        // ends the game at screen 9.
        PuzzleCanvas.lives = 0;
        PuzzleCanvas.board[PuzzleCanvas.LAYER_LOCKS] = PlayTest.DIAGONAL;
        PlayTest.pauseAndContinue();
        Play.awaitScreen(9);
        assertNull(PuzzleCanvas.loadRecord("/g1"));
        // With no save left, the main menu again offers New game (string 28) first.
        assertEquals(0, Game.savedMode);
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        assertEquals(PuzzleCanvas.strings[28], PuzzleCanvas.menuItems[0]);
    }
}
