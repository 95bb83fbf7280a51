import static org.junit.Assert.assertTrue;

// Drives the running game as a player does: keys go to the canvas, and a test waits for the
// frame loop to reach what it expects.
final class Play {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = '2';
    static final int DOWN = '8';
    static final int LEFT = '4';
    static final int RIGHT = '6';
    static final int FIRE = '5';

    interface Check {
        boolean done();
    }

    static void press(int keyCode) {
        PuzzleCanvas.instance.keyPressed(keyCode);
        PuzzleCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    static void frames(int n) {
        int end = Game.frame + n;
        for (int i = 0; i < 100 * n && Game.frame - end < 0; i++) {
            sleep(10);
        }
    }

    static void await(String what, Check check) {
        boolean seen = false;
        for (int i = 0; i < 1200 && !seen; i++) {
            if (check.done()) {
                // the frame that got there finishes, as a player's next key comes after it; what it
                // had set part way (a screen whose images it then loads) must still hold
                frames(1);
                seen = check.done();
            } else {
                sleep(50);
            }
        }
        assertTrue("timed out waiting for " + what, seen);
    }

    static void awaitScreen(final int screen) {
        await("screen " + screen, new Check() {
            public boolean done() {
                return PuzzleCanvas.screenState == screen && PuzzleCanvas.loadProgress < 0;
            }
        });
    }

    static void awaitMenu(final int id) {
        await("menu " + id, new Check() {
            public boolean done() {
                return (PuzzleCanvas.flags & 1) != 0 && PuzzleCanvas.menuId == id && PuzzleCanvas.loadProgress < 0;
            }
        });
    }

    static void awaitState(final int state) {
        await("game state " + state, new Check() {
            public boolean done() {
                return Game.state == state && PuzzleCanvas.loadProgress < 0;
            }
        });
    }

    // from the sound prompt after the start to the main menu
    static void toMainMenu() {
        awaitScreen(5);
        press(RIGHT_SOFT);
        awaitMenu(0);
    }

    // opens the item with the given string index in the open menu
    static void choose(int stringIndex) {
        String item = PuzzleCanvas.strings[stringIndex];
        for (int i = 0; i < PuzzleCanvas.itemCount && PuzzleCanvas.menuItems[PuzzleCanvas.menuCursor] != item; i++) {
            press(DOWN);
        }
        assertTrue("no menu item " + item, PuzzleCanvas.menuItems[PuzzleCanvas.menuCursor] == item);
        press(FIRE);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
