import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules of the board, through the canvas's own methods, on boards built for each case.
@RunWith(Emulator.class)
public class BoardTest {
    static final long[] board = PuzzleCanvas.bitsA;

    // no two neighbours share a type (types 1-5), so the board holds no group
    static void fill() {
        for (int i = 0; i < board.length; i++) {
            board[i] = 0L;
        }
        for (int cell = 0; cell < 36; cell++) {
            board[1 + (2 * (cell / 6) + cell % 6) % 5] |= 1L << cell;
        }
        PuzzleCanvas.selectedCell = -1;
    }

    static void put(int type, long cells) {
        for (int t = 0; t < PuzzleCanvas.emptyLength; t++) {
            board[t] &= ~cells;
        }
        board[type] |= cells;
    }

    static void block(int type, int cell) {
        put(type, 195L << cell);
        board[PuzzleCanvas.LAYER_BLOCK] = 195L << cell;
        PuzzleCanvas.selectedCell = cell;
    }

    @Test
    public void rowSlideCarriesTheBlockAndItsPartnerRowIntoAGroup() {
        Play.awaitScreen(5);
        fill();
        block(0, 13);
        put(0, 1L << 3 | 1L << 9);
        board[PuzzleCanvas.cellNextIndex] = 1L << 23;
        PuzzleCanvas.findGroups(board, false);
        assertEquals(0, PuzzleCanvas.groupCount);
        PuzzleCanvas.comboLevel = 1;
        PuzzleCanvas.moveRow(2, true, board, true);
        assertEquals(14, PuzzleCanvas.selectedCell);
        assertEquals(195L << 14, board[PuzzleCanvas.LAYER_BLOCK]);
        // the partner row turned with the block row, its lock too
        assertEquals(1L << 18, board[PuzzleCanvas.cellNextIndex]);
        assertEquals(1, PuzzleCanvas.groupCount);
        assertEquals(0, PuzzleCanvas.rowCounts[0]);
        long group = 195L << 14 | 1L << 9 | 1L << 3;
        assertEquals(group, PuzzleCanvas.bitsC[0]);
        assertEquals(group, board[PuzzleCanvas.LAYER_MATCHED]);
    }
}
