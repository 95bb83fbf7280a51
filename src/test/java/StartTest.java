/*
 * Steps the emulated game from startup through the sound prompt into the main menu, then selects
 * its second item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Emulator.class)
public class StartTest {
    @Test
    public void loadsThenAsksForSoundThenOpensTheMainMenu() {
        Play.awaitScreen(5);
        assertEquals("Turn sound on?", PuzzleCanvas.strings[27]);
        assertTrue(Game.menuActive);
        // The left soft key accepts the sound prompt, as the music check below confirms.
        Play.press(Play.LEFT_SOFT);
        Play.awaitMenu(0);
        assertTrue(PuzzleCanvas.isMusicEnabled());
        // no saved game: the main menu starts with New game
        assertEquals("New game", PuzzleCanvas.menuItems[0]);
        assertEquals(6, PuzzleCanvas.itemCount);
        // Moves the cursor from 0 to 1, so FIRE picks the second item.
        Play.press(Play.DOWN);
        assertEquals(1, PuzzleCanvas.menuCursor);
        Play.press(Play.FIRE);
        Play.awaitScreen(4);
    }
}
