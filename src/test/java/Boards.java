// Builds boards on the canvas's bit layers for the tests.
final class Boards {
    static final long[] board = PuzzleCanvas.board;

    // types 1-5 where no two neighbours share a type, so the board holds no group; no other layers
    static void fill() {
        for (int i = 0; i < board.length; i++) {
            board[i] = 0L;
        }
        for (int cell = 0; cell < 36; cell++) {
            board[1 + (2 * (cell / 6) + cell % 6) % 5] |= 1L << cell;
        }
        PuzzleCanvas.blockCell = -1;
    }

    static void put(int type, long cells) {
        for (int t = 0; t < PuzzleCanvas.TYPE_COUNT; t++) {
            board[t] &= ~cells;
        }
        board[type] |= cells;
    }

    static void block(int type, int cell) {
        put(type, 195L << cell);
        board[PuzzleCanvas.LAYER_BLOCK] = 195L << cell;
        PuzzleCanvas.blockCell = cell;
    }

    // fill() with type 0 on cells 1, 2 and 33: sliding column 3 down lines up 1, 2, 3
    static void oneMove() {
        fill();
        put(0, 1L << 1 | 1L << 2 | 1L << 33);
    }

    // every cell holds exactly one tile type
    static boolean whole() {
        long all = 0L;
        for (int t = 0; t < PuzzleCanvas.TYPE_COUNT; t++) {
            if ((all & board[t]) != 0L) {
                return false;
            }
            all |= board[t];
        }
        return all == 0xFFFFFFFFFL;
    }
}
