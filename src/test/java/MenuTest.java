/*
 * Walks the main-menu branches with key presses through Play, as the frame loop handles them. It
 * covers the awards browser, high scores, options, data reset, help pages, tutorial, pausing on
 * hiding, and exit. The Emulator runs the tests in name order, a to h, in one game. Each test
 * starts from the menu the one before it left open, usually the main menu (id 0) reached through
 * back(). The last test confirms exit, after which the frame counter no longer advances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.junit.runner.RunWith;

// Each menu item as the frame loop drives handleScreenKeys and handleSelection; in name order, each
// test going on from the menu the one before it left open.
@RunWith(Emulator.class)
public class MenuTest {
    /**
     * Returns from a screen or submenu: the right soft key must be showing, and after it the given
     * parent menu must open.
     */
    static void back(int menu) {
        assertTrue(PuzzleCanvas.isSoftKey(1, 1));
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(menu);
    }

    @Test
    public void aAwardsListTheUnlockedFirstAndBrowseAllEighteen() {
        Play.toMainMenu();
        // Award 5 is unlocked before the list opens, so it must come first in awardOrder and be
        // the only one counted.
        assertTrue(PuzzleCanvas.unlockAchievement(5));
        Play.choose(29);
        Play.awaitScreen(4);
        assertEquals(1, Game.collectedCount());
        assertEquals(5, PuzzleCanvas.awardOrder[0]);
        Play.press(Play.RIGHT);
        assertEquals(1, PuzzleCanvas.awardIndex);
        // From index 1, two steps left wrap past 0 to 17, the last of the 18 awards.
        Play.press(Play.LEFT);
        Play.press(Play.LEFT);
        assertEquals(17, PuzzleCanvas.awardIndex);
        back(0);
    }

    @Test
    public void bHighScores() {
        Play.choose(30);
        Play.awaitScreen(9);
        back(0);
    }

    @Test
    public void cOptionsSetSoundLanguageVibrationAndHints() {
        Play.choose(32);
        Play.awaitMenu(3);
        // The options open on the music row, where RIGHT switches music on.
        assertFalse(PuzzleCanvas.isMusicEnabled());
        Play.press(Play.RIGHT);
        assertTrue(PuzzleCanvas.isMusicEnabled());
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        // French: the strings, the menu and the soft-key labels reload at once
        assertEquals(1, Game.language);
        assertEquals("Nouvelle partie", PuzzleCanvas.strings[28]);
        assertEquals(PuzzleCanvas.strings[55], PuzzleCanvas.menuItems[0]);
        assertEquals(PuzzleCanvas.strings[44], PuzzleCanvas.softKeyTexts[1]);
        // The cursor stays on the language row, so LEFT switches straight back to English.
        assertEquals(1, PuzzleCanvas.menuCursor);
        Play.press(Play.LEFT);
        assertEquals("New game", PuzzleCanvas.strings[28]);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        assertEquals(1, Game.vibration);
        Play.press(Play.DOWN);
        Play.press(Play.RIGHT);
        assertFalse(Game.hintsEnabled);
        back(0);
    }

    @Test
    public void dResetDataAsksFirstThenClearsAwardsTipsAndTheTutorialFlag() {
        // Set first so the reset has something to change: it must clear tutorialSeen and set
        // showIntro.
        Game.tutorialSeen = true;
        Game.showIntro = false;
        Play.choose(32);
        Play.awaitMenu(3);
        Play.choose(68);
        Play.awaitMenu(7);
        // Declining (42) returns to options with award 5 from the first test still unlocked;
        // confirming (41) later clears it.
        Play.choose(42);
        Play.awaitMenu(3);
        assertEquals(1 << 5, Game.unlockedMask);
        Play.choose(68);
        Play.awaitMenu(7);
        Play.choose(41);
        Play.awaitMenu(3);
        // Two more frames pass before the cleared values are read.
        Play.frames(2);
        assertEquals(0, Game.unlockedMask);
        assertFalse(PuzzleCanvas.awardUnlocked[5]);
        assertFalse(Game.tutorialSeen);
        assertTrue(Game.showIntro);
        back(0);
    }

    @Test
    public void eHelpPagesAboutAndCreditsThatReturnByThemselves() {
        Play.choose(33);
        Play.awaitMenu(4);
        Play.choose(73);
        Play.awaitScreen(8);
        assertEquals(0, PuzzleCanvas.firstLine);
        // DOWN scrolls the help text past its first line.
        Play.press(Play.DOWN);
        assertTrue(PuzzleCanvas.firstLine > 0);
        back(4);
        Play.choose(75);
        Play.awaitScreen(10);
        assertEquals("1.0", Game.version);
        back(4);
        // The credits screen goes back to menu 4 by itself, with no key.
        Play.choose(74);
        Play.awaitScreen(11);
        Play.awaitMenu(4);
    }

    @Test
    public void fTheTutorialPlaysItsOwnBoardAndReturnsToTheMenu() {
        Play.choose(72);
        PlayTest.awaitBanner();
        assertTrue(Game.tutorialMode);
        // The tutorial's own board fixes the types of cells 0-7.
        int[] layout = {0, 2, 2, 3, 3, 5, 5, 1};
        for (int cell = 0; cell < layout.length; cell++) {
            assertEquals(layout[cell], PuzzleCanvas.layerOf(1L << cell, PuzzleCanvas.board));
        }
        // The board is replaced with one that holds a move, and progress is set three short of the
        // goal. The slide that clears three tiles then ends the tutorial, returns to the main menu
        // and unlocks award 17.
        Boards.oneMove();
        PlayTest.awaitIdle();
        PuzzleCanvas.levelProgress = PuzzleCanvas.progressGoal - 3;
        Play.press(Play.DOWN);
        Play.awaitMenu(0);
        assertFalse(Game.tutorialMode);
        assertTrue(Game.tutorialSeen);
        assertTrue(PuzzleCanvas.awardUnlocked[17]);
    }

    @Test
    public void gHidingTheGamePausesItIntoTheMenuAndContinueResumes() {
        Play.choose(28);
        Play.awaitMenu(1);
        Play.choose(35);
        PlayTest.awaitIdle();
        // another screen takes the display, as an incoming call does
        Display display = Display.getDisplay(Game.instance);
        display.setCurrent(new Form(""));
        // Hiding the canvas pauses the game, saves it and opens the main menu (id 0), with the
        // record /g1 stored.
        Play.await("the pause", new Play.Check() {
            public boolean done() {
                return PuzzleCanvas.paused && Game.gameSaved && (PuzzleCanvas.flags & 1) != 0;
            }
        });
        assertEquals(0, PuzzleCanvas.menuId);
        assertNotNull(PuzzleCanvas.loadRecord("/g1"));
        display.setCurrent(PuzzleCanvas.instance);
        Play.awaitMenu(0);
        // Back on the canvas, the first item is string 31, the same item the tests choose to
        // continue; choosing it resumes the game in mode 1.
        assertEquals(PuzzleCanvas.strings[31], PuzzleCanvas.menuItems[0]);
        Play.choose(31);
        PlayTest.awaitIdle();
        assertEquals(1, Game.gameMode);
    }

    @Test
    public void hExitAsksFirst() {
        // From play, the right soft key opens the main menu. Exit (34) asks in menu 5, where 42
        // declines and 41 confirms.
        Play.press(Play.RIGHT_SOFT);
        Play.awaitMenu(0);
        Play.choose(34);
        Play.awaitMenu(5);
        Play.choose(42);
        Play.awaitMenu(0);
        Play.choose(34);
        Play.awaitMenu(5);
        Play.choose(41);
        // the frame loop has ended
        int last = Game.frame;
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals(last, Game.frame);
    }
}
