/*
 * Checks the board rules on PuzzleCanvas's shared bit layers. Each test waits for the running game
 * to reach screen 5 and rebuilds the board with Boards. It then calls the canvas's own static
 * methods (slides, group search, bombs, falls, refill, hints, locks, tiers) and compares the
 * layers and result fields they set. Cells are bits 0-35, six per row, so one row down is +6. 195L
 * << c marks the 2x2 block on c, c+1, c+6 and c+7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

// The rules of the board, through the canvas's own methods, on boards built for each case.
@RunWith(Emulator.class)
public class BoardTest {
    /**
     * The same array object as PuzzleCanvas.board, so every write here changes the board the
     * canvas methods read.
     */
    static final long[] board = PuzzleCanvas.board;

    @Test
    public void rowSlideCarriesTheBlockAndItsPartnerRowIntoAGroup() {
        // Screen 5 with loading finished is where each test in this class starts before it
        // overwrites the board.
        Play.awaitScreen(5);
        Boards.fill();
        // The block on 13 covers 13, 14, 19 and 20 (rows 2-3, columns 1-2). Type-0 cells 3 and 9
        // sit in column 3, above 15 and 21. The lock on 23 is row 3, column 5.
        Boards.block(0, 13);
        Boards.put(0, 1L << 3 | 1L << 9);
        board[PuzzleCanvas.LAYER_LOCKS] = 1L << 23;
        PuzzleCanvas.findGroups(board, false);
        // Before the slide the type-0 cells don't line up three in a row, so there is no group.
        assertEquals(0, PuzzleCanvas.groupCount);
        PuzzleCanvas.comboLevel = 1;
        // Sliding row 2 one step shifts the block from 13 to 14, so its cells 15 and 21 join 3 and
        // 9 in column 3.
        PuzzleCanvas.moveRow(2, true, board, true);
        assertEquals(14, PuzzleCanvas.blockCell);
        assertEquals(195L << 14, board[PuzzleCanvas.LAYER_BLOCK]);
        // the partner row turned with the block row, its lock too
        assertEquals(1L << 18, board[PuzzleCanvas.LAYER_LOCKS]);
        assertEquals(1, PuzzleCanvas.groupCount);
        assertEquals(0, PuzzleCanvas.groupTypes[0]);
        // The group is the four block cells plus 3 and 9, and findGroups writes the same mask into
        // the matched layer.
        long group = 195L << 14 | 1L << 9 | 1L << 3;
        assertEquals(group, PuzzleCanvas.groupMasks[0]);
        assertEquals(group, board[PuzzleCanvas.LAYER_MATCHED]);
    }

    @Test
    public void columnSlideWrapsAroundAndTheBlockStopsAtTheEdge() {
        Play.awaitScreen(5);
        Boards.fill();
        // Cell 33 is the bottom of column 3 and cell 3 its top; their types are kept to follow the
        // wrap.
        int bottom = PuzzleCanvas.layerOf(1L << 33, board);
        int top = PuzzleCanvas.layerOf(1L << 3, board);
        board[PuzzleCanvas.LAYER_LOCKS] = 1L << 33;
        // true slides column 3 down: the bottom tile wraps to cell 3, the old top moves to 9, and
        // the lock follows its tile from 33 to 3.
        PuzzleCanvas.moveColumn(3, true, board, false);
        assertEquals(bottom, PuzzleCanvas.layerOf(1L << 3, board));
        assertEquals(top, PuzzleCanvas.layerOf(1L << 9, board));
        assertEquals(1L << 3, board[PuzzleCanvas.LAYER_LOCKS]);
        // the block in rows 4-5 cannot go down; up, it moves with its partner column
        Boards.fill();
        // The block on 26 covers 26, 27, 32 and 33, the bottom two rows of columns 2 and 3.
        Boards.block(0, 26);
        long[] before = board.clone();
        PuzzleCanvas.moveColumn(2, true, board, false);
        // The downward slide is refused whole: no layer changes and blockCell stays 26.
        assertArrayEquals(before, board);
        assertEquals(26, PuzzleCanvas.blockCell);
        PuzzleCanvas.moveColumn(2, false, board, false);
        // Up moves the block one row, 26 to 20. Layer 0 holds only the block, since fill() uses
        // types 1-5.
        assertEquals(20, PuzzleCanvas.blockCell);
        assertEquals(195L << 20, board[PuzzleCanvas.LAYER_BLOCK]);
        assertEquals(195L << 20, board[0]);
    }

    @Test
    public void aBombInAClearedGroupBlastsItsNeighboursAndSetsOffTheNextBombAndTheBlock() {
        Play.awaitScreen(5);
        Boards.fill();
        // The block covers 26, 27, 32 and 33. One bomb sits on 14, inside the group 13-15, and one
        // on 21, right below it.
        Boards.block(0, 26);
        board[PuzzleCanvas.LAYER_BOMBS] = 1L << 14 | 1L << 21;
        PuzzleCanvas.groupMasks[0] = 1L << 13 | 1L << 14 | 1L << 15;
        PuzzleCanvas.groupCount = 1;
        // groupCount stays 1 for the second call below too, since fill() clears the layers but not
        // groupCount.
        PuzzleCanvas.detonateBombs();
        // A blast takes the eight cells around a bomb. Cell 21 lies in 14's blast, so it goes off
        // as well; its blast reaches 26 and 27, which removes the whole block (195L << 26).
        long around14 = 1L << 7 | 1L << 8 | 1L << 9 | 1L << 13 | 1L << 15 | 1L << 19 | 1L << 20 | 1L << 21;
        long around21 = 1L << 14 | 1L << 15 | 1L << 16 | 1L << 20 | 1L << 22 | 1L << 26 | 1L << 27 | 1L << 28;
        assertEquals(around14 | around21 | 195L << 26, board[PuzzleCanvas.LAYER_REMOVED]);
        assertEquals(1L << 14 | 1L << 21, PuzzleCanvas.triggeredBombs);
        // a corner bomb blasts its three neighbours
        Boards.fill();
        board[PuzzleCanvas.LAYER_BOMBS] = 1L;
        PuzzleCanvas.groupMasks[0] = 7L;
        PuzzleCanvas.detonateBombs();
        // Only blast cells are written: cells 1, 6 and 7 go in, while group cells 0 and 2 stay out
        // of the removed layer.
        assertEquals(1L << 1 | 1L << 6 | 1L << 7, board[PuzzleCanvas.LAYER_REMOVED]);
    }

    @Test
    public void cellsAboveRemovedCellsFallByTheirCountAndNewTilesEnterOnTop() {
        Play.awaitScreen(5);
        Boards.fill();
        // Each cell's type before the fall, to follow every tile to where it lands.
        int[] types = new int[36];
        for (int cell = 0; cell < 36; cell++) {
            types[cell] = PuzzleCanvas.layerOf(1L << cell, board);
        }
        // Removes 19 and 25, rows 3 and 4 of column 1.
        board[PuzzleCanvas.LAYER_REMOVED] = 1L << 19 | 1L << 25;
        PuzzleCanvas.computeFalls();
        Game.state = 0;
        // Cells above the gap, such as 1 and 13, fall by the two removed cells below them. Removed
        // cells get negative entries with a second number in the high 16 bits. Cell 31, below the
        // gap, stays at 0.
        assertEquals(2, PuzzleCanvas.fallDistances[1]);
        assertEquals(2, PuzzleCanvas.fallDistances[13]);
        assertEquals(-(2 << 16 | 2), PuzzleCanvas.fallDistances[19]);
        assertEquals(-(1 << 16 | 2), PuzzleCanvas.fallDistances[25]);
        assertEquals(0, PuzzleCanvas.fallDistances[31]);
        assertEquals(2, PuzzleCanvas.maxFall);
        // Every cell is dropped from 35 back to 0, bottom row first.
        for (int i = 35; i >= 0; --i) {
            PuzzleCanvas.dropCell(board, i);
        }
        // Each surviving tile lands two rows (12 cells) lower: 13 to 25, 7 to 19, 1 to 13.
        assertEquals(types[13], PuzzleCanvas.layerOf(1L << 25, board));
        assertEquals(types[7], PuzzleCanvas.layerOf(1L << 19, board));
        assertEquals(types[1], PuzzleCanvas.layerOf(1L << 13, board));
        // the removed tiles, retyped by the refill, end in the top rows
        assertEquals(types[25], PuzzleCanvas.layerOf(1L << 7, board));
        assertEquals(types[19], PuzzleCanvas.layerOf(1L << 1, board));
        assertEquals(types[31], PuzzleCanvas.layerOf(1L << 31, board));
    }

    @Test
    public void aNewBoardHoldsNoGroupNoRareTileAndAMove() {
        Play.awaitScreen(5);
        Boards.fill();
        // Clears the locks and every tile-type layer so fillCells has the whole board to fill; -1L
        // selects all 36 cells.
        board[PuzzleCanvas.LAYER_LOCKS] = 0L;
        for (int t = 0; t < PuzzleCanvas.TYPE_COUNT; t++) {
            board[t] = 0L;
        }
        assertTrue(PuzzleCanvas.fillCells(board, -1L, false));
        assertTrue(Boards.whole());
        // After the fill, the LAST_TYPE layer is empty, no group stands, and a hint exists.
        assertEquals(0L, board[PuzzleCanvas.LAST_TYPE]);
        PuzzleCanvas.findGroups(board, false);
        assertEquals(0, PuzzleCanvas.groupCount);
        assertTrue(PuzzleCanvas.findHint(board));
    }

    @Test
    public void locksOnEveryLineLeaveNoMove() {
        Play.awaitScreen(5);
        Boards.oneMove();
        assertTrue(PuzzleCanvas.findHint(board));
        // Cell 21 is row 3, column 3, so that lock holds column 3.
        board[PuzzleCanvas.LAYER_LOCKS] = 1L << 21;
        assertTrue(PuzzleCanvas.isColumnLocked(board, 3));
        // One lock on each row and each column (0, 7, 14, 21, 28, 35) leaves no line free to
        // slide, so there is no hint.
        board[PuzzleCanvas.LAYER_LOCKS] = 1L | 1L << 7 | 1L << 14 | 1L << 21 | 1L << 28 | 1L << 35;
        assertFalse(PuzzleCanvas.findHint(board));
        // a lock in the block's partner column holds the block's column too
        Boards.fill();
        Boards.block(0, 13);
        // The block on 13 spans columns 1 and 2. The lock on 32 is row 5, column 2, so column 1 is
        // held too, while column 3 is not.
        board[PuzzleCanvas.LAYER_LOCKS] = 1L << 32;
        assertTrue(PuzzleCanvas.isColumnLocked(board, 1));
        assertFalse(PuzzleCanvas.isColumnLocked(board, 3));
    }

    @Test
    public void locksAppearUpToTheLevelsLimitOneRingAtATime() {
        Play.awaitScreen(5);
        Boards.fill();
        PuzzleCanvas.maxLocks = 2;
        PuzzleCanvas.maxLockChance = 100;
        PuzzleCanvas.appearingLocks = 0L;
        PuzzleCanvas.lockRingSize = -1;
        Game.lockChance = 100;
        // The first call places exactly one lock and records it as appearing.
        assertTrue(PuzzleCanvas.spawnLock(board));
        long lock = board[PuzzleCanvas.LAYER_LOCKS];
        assertEquals(1, PuzzleCanvas.bitCount(lock));
        assertEquals(lock, PuzzleCanvas.appearingLocks);
        // no new lock while one is still appearing, nor past the level's limit
        assertFalse(PuzzleCanvas.spawnLock(board));
        // With nothing appearing, a limit of one is already met by the lock on the board, so the
        // layer stays as it was.
        PuzzleCanvas.appearingLocks = 0L;
        PuzzleCanvas.maxLocks = 1;
        Game.lockChance = 100;
        assertFalse(PuzzleCanvas.spawnLock(board));
        assertEquals(lock, board[PuzzleCanvas.LAYER_LOCKS]);
    }

    @Test
    public void endlessTiersGrowByTenTilesEach() {
        Play.awaitScreen(5);
        // Tier edges fall at 210, 430 and 660 tiles, steps of 210, 220 and 230. Counts of 209 and
        // 429 sit one below an edge.
        int[] tiles = {209, 210, 429, 430, 660};
        int[] tiers = {0, 1, 1, 2, 3};
        for (int i = 0; i < tiles.length; i++) {
            PuzzleCanvas.scoreProgress = tiles[i];
            assertEquals(tiers[i], PuzzleCanvas.countTiers());
        }
    }
}
