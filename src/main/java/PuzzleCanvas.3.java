import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenW;
    static int screenH;
    static int centerX;

    static boolean paused = false;
    static int speed = 1;

    static String message = "";
    static int textColor = 0xFFFFFF;

    static int firstLine;
    static int lastY;

    private static int[] cellBuffer = new int[14 * 14];

    static int[] imageIds;
    static int[] fontColors;
    static int fontCount;

    static final int emptyLength = "".length();
    static final char charShift = (char) (emptyLength - 1);

    static final int baseIndex = emptyLength;

    static final int bitsPerRow = stepJ + 1;

    static final int stateCount = emptyLength + extraLayerCount;

    static final int[] colBuffer = new int[4];

    static final int bitMask = (1 << emptyLength) - 1;

    static final long[] bitsA = new long[stateCount];
    static final long[] bitsB = new long[stateCount];

    static final long[] stateC = new long[stateCount];

    static final int[] cellOrder = new int[36];

    static final long[] bitsC = new long[13];

    static final int[] rowCounts = new int[13];

    static final boolean[] enabled13 = new boolean[13];
    static final int[] slotOwners = new int[10];

    /* =========================================================================
     * Buffers para gestionar las fichas del tablero
     * ========================================================================= */

    static final int[] cellValues = new int[30];
    static final int[] cursorCols = new int[30];
    static final int[] pieceRows = new int[30];
    static final int[] pieceCols = new int[30];
    static final boolean[] active30 = new boolean[30];
    static final int[] colCounts = new int[30];

    static final int[] cellTimers = new int[36];

    static final int[] cellResults = new int[36];

    static final int[] moveStack = new int[36];

    static final int[] cellStates = new int[36];

    /* =====================================================
     * Variables globales del estado de la aplicación
     * ===================================================== */

    static int bestScore = 0;

    static int bonusThreshold = 0;

    static int selectedCell = -1;

    static boolean actionLatched = false;

    static int dragColumn = -1;

    static int dragCount = -1;

    static int difficulty = 2;

    static boolean fastMode = false;

    static long bitSeed = 0;

    static int groupCount;

    static int fallTimer = 0;

    static int progressBase;

    static int frameCount = 0;

    static int messageChar;

    static int idleCount = 0;

    static int cursorRow;

    static int cursorCol;

    static int dropRowTo;

    static int dropColTo;

    static boolean autoFill = true;

    static int bossPhase;

    static int cursorRow2 = -1;

    static int cursorCol2 = 3;

    static int hitCount = -1;

    static int lastCol = -1;

    static long animMask = 0;

    static int colMask = -1;

    static boolean gameOver = false;

    static final int[][] levelLayouts;

    static int clipX;

    static int frameLimit;

    private static long cellBit(int col, int row) {
        return 1L << (row * 6 + col);
    }

    /* ================================================
     * Permitir manipular bits en una máscara de bits
     * ================================================ */

    private static void setBits(long mask, int index, long[] cells) { // activa bits en una máscara de estado de celdas
        cells[index] |= mask;
    }

    private static boolean hasBits(long mask, int index, long[] cells) { // comprueba si hay bits en una máscara de estado de celdas
        return (cells[index] & mask) != 0;
    }

    private static void clearBits(long mask, int index, long[] cells) { // borra bits en una máscara de estado de celdas
        cells[index] &= ~mask;
    }

    /* ==========================================================================
     * Reservar una fila específica dentro de un conjunto de máscaras de estado
     * ========================================================================== */

    static void keepOnlyRow(long[] cells, int row, long mask) { // deja los bits de la máscara solo en la fila indicada
        for (int i = 0; i < stateCount; ++i) {
            cells[i] &= ~mask;
        }
        cells[row] |= mask;
    }

    private static long getCell(int col, int row, long[] cells) { // obtiene el valor de una celda en una máscara de estado de celdas
        return cells[row] >> col * 6 & 63L;
    }

    private static void setCell(int col, int row, long value, long[] cells) { // activa un valor de una celda en una máscara de estado de celdas
        int shift = col * 6;
        cells[row] &= ~(63L << shift);
        cells[row] |= (value << shift);
    }

    /* =======================================================================
     * Movimiento de las filas del tablero hacia la izquierda o derecha
     * ======================================================================= */

    /**
     * Row rotation.
     */
    static void moveRow(int row, boolean forward, long[] cells, boolean flag) {
        if (selectedCell != -1 && lateralDirection(row, cells) != 0) {
            int selCol = selectedCell % 6;

            if (forward) {
                if (selCol >= 4) {
                    return;
                }
                ++selectedCell;
            } else {
                if (selCol <= 0) {
                    return;
                }
                --selectedCell;
            }
        }

        for (int j = 0; j < stateCount; ++j) {
            long lRow = getCell(row, j, cells);
            lRow = rotateBits(lRow, forward);
            setCell(row, j, lRow, cells);

            if (((getCell(row, bitsPerRow, cells)) & 63L) != 0) {
                if (row == 0) {
                    lRow = getCell(row + 1, j, cells);
                    lRow = rotateBits(lRow, forward);
                    setCell(row + 1, j, lRow, cells);

                } else if (row == 5) {
                    lRow = getCell(row - 1, j, cells);
                    lRow = rotateBits(lRow, forward);
                    setCell(row - 1, j, lRow, cells);

                } else if (((getCell(row - 1, bitsPerRow, cells)) & 63L) != 0) {
                    lRow = getCell(row - 1, j, cells);
                    lRow = rotateBits(lRow, forward);
                    setCell(row - 1, j, lRow, cells);

                } else {
                    lRow = getCell(row + 1, j, cells);
                    lRow = rotateBits(lRow, forward);
                    setCell(row + 1, j, lRow, cells);
                }
            }
        }

        if (forward) {
            int start = row * 6;
            int end = start + 6 - 1;
            int last = cellOrder[end];

            for (int k = end; k > start; --k) {
                cellOrder[k] = cellOrder[k - 1];
            }

            cellOrder[start] = last;

        } else {
            int start = row * 6;
            int end = start + 6 - 1;
            int first = cellOrder[start];

            for (int k = start; k < end; ++k) {
                cellOrder[k] = cellOrder[k + 1];
            }

            cellOrder[end] = first;
        }

        findGroups(cells, flag);
    }

    private static long getColumnMask(int col, int row, long[] cells) {
        long bits = 0L;

        for (int bit = 0; bit < 6; ++bit) {
            if ((cells[row] & cellBit(col, bit)) > 0L) {
                bits += 1L << bit;
            }
        }

        return bits;
    }

    private static void setColumnMask(int col, int row, long bits, long[] cells) {
        for (int bit = 0; bit < 6; ++bit) {
            clearBits(cellBit(col, bit), row, cells);
        }

        for (int bit = 0; bit < 6; ++bit) {
            if ((bits & 1 << bit) > 0L) {
                setBits(cellBit(col, bit), row, cells);
            }
        }
    }


    /*
     * Column rotation.
     */
    static void moveColumn(int col, boolean forward, long[] cells, boolean flag) {
        if (selectedCell != -1 && edgeDirection(col, cells) != 0) {

            int selRow = selectedCell / 6;

            if (forward) {
                if (selRow >= 4) {
                    return;
                }
                selectedCell += 6;
            } else {
                if (selRow <= 0) {
                    return;
                }
                selectedCell -= 6;
            }
        }

        for (int j = 0; j < stateCount; ++j) {
            long lColumn = getColumnMask(col, j, cells);
            lColumn = rotateBits(lColumn, forward);
            setColumnMask(col, j, lColumn, cells);

            if ((getColumnMask(col, bitsPerRow, cells)
                    & 63L) != 0L) {
                if (col == 0) {
                    lColumn = getColumnMask(col + 1, j, cells);
                    lColumn = rotateBits(lColumn, forward);
                    setColumnMask(col + 1, j, lColumn, cells);

                } else if (col == 5) {
                    lColumn = getColumnMask(col - 1, j, cells);
                    lColumn = rotateBits(lColumn, forward);
                    setColumnMask(col - 1, j, lColumn, cells);

                } else if ((getColumnMask(col - 1, bitsPerRow, cells)
                        & 63L) != 0L) {
                    lColumn = getColumnMask(col - 1, j, cells);
                    lColumn = rotateBits(lColumn, forward);
                    setColumnMask(col - 1, j, lColumn, cells);

                } else {
                    lColumn = getColumnMask(col + 1, j, cells);
                    lColumn = rotateBits(lColumn, forward);
                    setColumnMask(col + 1, j, lColumn, cells);
                }
            }
        }

        if (forward) {
            int pos = 30 + col;
            int start = col;
            int value = cellOrder[pos];
            int k;

            for (k = pos; k > start; k -= 6) {
                cellOrder[k] = cellOrder[k - 6];
            }

            cellOrder[k] = value;

        } else {
            int pos = col;
            int end = 30 + col;
            int value = cellOrder[pos];
            int k;

            for (k = pos; k < end; k += 6) {
                cellOrder[k] = cellOrder[k + 6];
            }

            cellOrder[k] = value;
        }

        if (!fastMode) {
            findGroups(cells, flag);
        }
    }

    /**
     * Rotate a 6-bit row or column by one bit. forward shifts left (rol),
     * !forward shifts right (ror).
     */
    private static long rotateBits(long bits, boolean forward) {
        return forward
                ? (((bits << 1) & 63L) | (bits >> 5))
                : ((bits >> 1) | ((bits << 5) & 63L));
    }

    /*
     * Retorna -1, 0 o 1 según la dirección disponible en una columna
     */
    static int edgeDirection(int col, long[] cells) {
        if (col < 0 || col >= 6
                || (getColumnMask(col, bitsPerRow, cells) & 63L) == 0L) {
            return 0;
        }

        if (col == 0) {
            return 1;
        }
        if (col == 5) {
            return -1;
        }
        if ((getColumnMask(col - 1, bitsPerRow, cells)
                & 63L) != 0L) {
            return -1;
        }
        return 1;
    }

    /* 
     * Retorna -1, 0 o 1 según la dirección disponible en una fila 
     */

    static int lateralDirection(int col, long[] cells) {
        if (col < 0 || col >= 6
                || (getCell(col, bitsPerRow, cells) & 63L) == 0L) {
            return 0;
        }

        if (col == 0) {
            return 1;
        }
        if (col == 5) {
            return -1;
        }
        if ((getCell(col - 1, bitsPerRow, cells)
                & 63L) != 0L) {
            return -1;
        }
        return 1;
    }

    /* Restablece el estado del puzzle */

    static void resetGame() {
        Game.prepareLevel();

        selectedCell = -1;
        clearBoard();
        
        searchSolution(bitsA, -1L, false);

        ++Game.level;
        int level;

        frameCount = 0;
        idleCount = 0;

        messageChar = ""
                .charAt(Math.min(Game.level - 1,
                        "".length()) * 3 + 2);

        setFlag(4);

        for (int i = 0; i < cellOrder.length; ++i) {
            if (frameLimit > 0) {
                cellOrder[i] = randomInt(frameLimit);
            }

            cellTimers[i] = -2;
        }

        for (int i = 0; i < enabled13.length; ++i) {
            enabled13[i] = false;
        }

        for (int i = 0; i < slotOwners.length; ++i) {
            slotOwners[i] = -1;
        }

        for (int i = 0; i < 30; ++i) {
            int[] colCountsRef = colCounts;
            int[] cellValuesRef = cellValues;
            int[] cursorColsRef = cursorCols;
            int[] pieceRowsRef = pieceRows;

            pieceCols[i] = -1;
            pieceRowsRef[i] = -1;
            cursorColsRef[i] = -1;
            cellValuesRef[i] = -1;
            colCountsRef[i] = -1;
            active30[i] = false;
        }

        if (Game.gameMode
                == 3) {
            level = Game.level + 5;

        } else {
            level = Game.level;
        }

        if (level
                <= 20) {
            bonusThreshold = "".charAt((level - 1) * 3 + 1);
            bestScore
                    = "".charAt((level - 1) * 3 + 0);

        } else {
            bonusThreshold = 10;
            bestScore
                    = 55;
        }

        Game.initLevel();

        cursorCol2 = 3;
        cursorRow2 = -1;

        updateSelectionMask();

        lastCol = -1;
        hitCount = -1;
    }

    private static void restartLevel(int level) {
        Game.score = 0;
        gameOver = false;
        Game.bonus = 0;
        fallTimer = 0;

        Game.level = 0;
        difficulty = 2;

        if (Game.tutorialMode) {
            Game.tutorialPage = 0;
        }

        Game.setState(4);
        resetGame();

        if (level == 3) {
            Game.level = 5;
        }

        if (level == 4) {
            clipX = 0;
        }

        groupCount = 0;
    }

    /* =========================================================================
     * Avanza un paso las animaciones y temporizadores de las celdas
     * ========================================================================= */

    static void tick() {
        if (progressBase < 0) {
            progressBase += Math.min(-progressBase,
                    Math.max(-progressBase / 5, 10));

        } else if (progressBase > 0) {
            progressBase -= Math.min(progressBase,
                    Math.max(progressBase / 5, 10));
        }

        for (int i = 0; i < 36; ++i) {
            if (bossPhase == 0) {
                ++cellOrder[i];
                animMask |= 1L << i;
            }

            if (cellOrder[i] >= frameLimit) {
                cellOrder[i] = 0;
            }

            if (cellTimers[i] != -2) {
                ++cellTimers[i];

                if (cellTimers[i] == 1) {
                    cellTimers[i] = -2;
                    cellResults[i] = -1;
                }
            }
        }

        bossPhase = (bossPhase + 1) % 4;
    }

    /* =========================================================================
     * Vacía el tablero para volver a iniciarlo
     * ========================================================================= */

    private static void clearBoard() {
        for (int i = 0; i < stateCount; ++i) {
            bitsA[i] = 0L;
        }

        groupCount = 0;

        selectedCell
                = -1;
    }

    /* =========================================================================
     * Reparte tipos de fichas en las celdas de target dentro de cells. Devuelve
     * false si no encuentra una disposición válida.
     * ========================================================================= */

    static boolean searchSolution(long[] cells, long target, boolean flag) {
        int attempts = 0;
        int savedSelected = selectedCell;
        boolean savedLatched = actionLatched;
        long savedBlocker = cells[bitsPerRow];

        for (int b = 0; b < 6; ++b) {
            int mask = 1 << b;

            if ((target & bitSeed << b) != 0L) {
                colMask |= mask;

            }
        }

        updateSelectionMask();

        while (true) {
            int avail = bitMask;
            int flagBit = 1;
            int depth = 0;
            int placed = 0;
            int bc;

            if (target != -1L) {
                bc = bitCount(target);

            } else {
                bc = 36;
            }

            while (true) {
                long cellMask = 1L << depth;
                int filled = ((target & cellMask) != 0L) ? 1 : 0;

                int moved = 0;

                if (filled != 0) {

                    while (avail != 0) {
                        int cellIdx;

                        if (!Game.tutorialMode) {
                            int rnd = randomInt(countBits(avail));
                            int cnt = -1;

                            for (cellIdx = 0; cellIdx < emptyLength
                                    && (((1 << cellIdx & avail) == 0) || ++cnt != rnd); ++cellIdx) {
                            }

                        } else {
                            cellIdx = ""
                                    .charAt(Game.tutorialStep * 3 + placed);
                        }

                        avail &= ~(1 << cellIdx);
                        keepOnlyRow(cells, cellIdx, cellMask);

                        if (Game.tutorialMode
                                || (isMoveValid(cells, depth, cellIdx, target, flag)
                                && (placed != bc - 1 || target != -1L
                                || findDrop(cells)))) {

                            ++placed;
                            moveStack[depth++] = avail;
                            flagBit = 1;
                            avail = bitMask;
                            moved = 1;
                            break;
                        }
                    }

                } else if (flagBit != 0) {
                    moveStack[depth++] = avail;
                    flagBit = 1;
                    avail = bitMask;
                    moved = 1;
                }

                if (depth >= 36) {
                    groupCount = 0;

                    if (autoFill && target != -1L && selectedCell < 0
                            && (Game.level > 1 || Game.gameMode == 4)) {

                        int options = (1 << charShift) - 1;
                        for (int row = 0; row < 5; ++row) {

                            int col = 0;
                            while (col < 5) {
                                long squareMask = 195L << row * 6 + col;

                                if ((target & squareMask) != squareMask || fastMode) {
                                    ++col;

                                } else {
                                    int cellIndex = row * 6 + col;

                                    if ('\u0000' < charShift) {
                                        int pivotType;
                                        int typeBit;
                                        do {
                                            pivotType = randomInt(charShift);
                                            typeBit = 1 << pivotType;
                                        } while ((options & typeBit) == 0);

                                        options = ~typeBit;
                                        setPivot(cellIndex, pivotType);
                                        Game.pivotPlaced = true;
                                    }

                                    break;
                                }
                            }

                            if (actionLatched) {
                                break;
                            }
                        }
                    }

                    if (dragColumn >= 0) {
                        for (int i = 0; i < dragCount; ++i) {

                            if (flag
                                    && bitCount(cells[charShift]) < 3) {
                                colBuffer[i]
                                        = randomInt(emptyLength);

                            } else {
                                colBuffer[i]
                                        = randomInt(emptyLength - 1);
                            }
                        }
                    }

                    if (target != -1L
                            && (Game.gameMode == 4 || Game.level <= 1)) {

                        System.arraycopy(cells, 0, stateC, 0, stateC.length);

                        for (int i = 35; i >= 0; --i) {
                            applySwaps(stateC, i);
                        }

                        if (!actionLatched && dragColumn >= 0) {
                            for (int i = 0; i < dragCount; ++i) {
                                keepOnlyRow(stateC, colBuffer[i],
                                        1L << dragColumn + (dragCount - i - 1) * 6);
                            }
                        }

                        int previousSelected = selectedCell;

                        selectedCell = findSetBitFrom(stateC[bitsPerRow], 0);

                        if (!findDrop(stateC)) {
                            if (attempts++ > 10) {
                                target = -1L;
                            }

                            selectedCell = savedSelected;
                            actionLatched = savedLatched;
                            cells[bitsPerRow] = savedBlocker;
                            break;
                        }

                        selectedCell = previousSelected;
                    }

                    return true;
                }

                if (moved == 0) {
                    if (depth > 0) {
                        avail = moveStack[--depth];
                        flagBit = 0;

                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Returns false when the tile type may not go at the index: the reserved
     * type, or a type that would line up with matching neighbours.
     */
    private static boolean isMoveValid(long[] cells, int index, int value,
            long target, boolean flag) {
        int col = index / 6;
        int row = index % 6;

        if (!flag) {
            if (value == (char) charShift) {
                return false;
            }

        } else if (value == (char) charShift
                && bitCount(cells[charShift]) > 3) {
            return false;
        }

        if ((target & (1L << 36) - 1) != (1L << 36) - 1) {
            return true;
        }

        if (col != 0 && row != 0) {
            long pairA = 66L << (index - 6 - 1);
            
            if ((target & pairA) == pairA
                    && (cells[value] & pairA) == pairA) {
                return false;
            }

            long pairB = 65L << (index - 6 - 1);
           
            if ((target & pairB) == pairB
                    && (cells[value] & pairB) == pairB) {
                return false;
            }
        }

        if (col != 0) {
            long pairA = 3L << (index - 6);
       
            if ((target & pairA) == pairA
                    && (cells[value] & pairA) == pairA) {
                return false;
            }

            if (row != 0) {

                long pairB = 3L << (index - 6 - 1);
          
                if ((target & pairB) == pairB
                        && (cells[value] & pairB) == pairB) {
                    return false;
                }
            }
        }

        if (row > 1) {
            long pairA = 3L << (index - 2);
            
            if ((target & pairA) == pairA
                    && (cells[value] & pairA) == pairA) {
                return false;
            }
        }

        if (col > 1) {
            long pairA = 65L << (index - 12);
          
            if ((target & pairA) == pairA
                    && (cells[value] & pairA) == pairA) {
                return false;
            }
        }

        return true;
    }

    /**
     * Applies pending cell-type swaps defined by cellStates
     */
    static void applySwaps(long[] cells, int row) {
        int swaps;

        if (cellStates[row] >= 0) {
            swaps = cellStates[row];

        } else {
            swaps = 0;
        }

        int swapCount = 0;

        if (swaps > 0) {
            for (int n = 0; n < swaps; ++n) {
                int cell = row + 6 * n;
                long bitA = 1L << cell;
                long bitB = 1L << (cell + 6);
                int ownerA = indexOfBit(bitA, cells);
                int ownerB = indexOfBit(bitB, cells);

                if (ownerA >= 0 && ownerA < emptyLength
                        && ownerB >= 0 && ownerB < emptyLength) {

                    cells[ownerA] &= ~bitA;

                    if (ownerB >= 0) {
                        cells[ownerB] &= ~bitB;
                        cells[ownerB] |= bitA;
                    }

                    cells[ownerA] |= bitB;

                    if (cell < 30) {
                        int tmp = cellOrder[cell];
                        cellOrder[cell] = cellOrder[cell + 6];
                        cellOrder[cell + 6] = tmp;
                    }

                    for (int layer = emptyLength; layer < stateCount; ++layer) {
                        long swapped = 0L;

                        if ((cells[layer] & bitA) != 0L) {
                            swapped |= bitB;
                        }

                        if ((cells[layer] & bitB) != 0L) {
                            swapped |= bitA;
                        }

                        cells[layer] &= ~(bitA | bitB);
                        cells[layer] |= swapped;
                    }
                }
            }
        }
    }

    /* =================================
     * Busca un movimiento posible y guarda sus coordenadas.
     * ================================= */
    static boolean findDrop(long[] cells) {
        int found = 0;

        for (int col = 0; col < 6; ++col) {
            System.arraycopy(cells, 0, bitsB, 0, bitsB.length);
            int result;

            if ((found = (result = findBestMoveFallback(col, bitsB, cells)) >= 0 ? 1 : 0) != 0) {

                dropRowTo = col;
                cursorRow = col;

                if ((result & 256) != 0) {
                    int ownerA = findSetBitFrom(cells[rowCounts[0]], col * 6);
                    result -= 256;
                    int sum = ownerA + result;
                    cursorCol = ownerA % 6;
                    dropColTo = sum % 6;

                } else {
                    int ownerB;
                    cursorCol = (ownerB = findSetBitFrom(bitsC[0], col * 6)) % 6 + result;
                    dropColTo = ownerB % 6;
                }

                if (cursorCol >= 6) {
                    cursorCol = (6 + cursorCol) % 6;
                }

                groupCount = 0;

                return true;
            }
        }

        if (found == 0) {

            for (int col = 0; col < 6; ++col) {
                int shift;
                System.arraycopy(cells, 0, bitsB, 0, bitsB.length);

                boolean flagX;

                if ((flagX = (shift = findBestMove(col, bitsB, cells)) >= 0) != false) {

                    int owner2;

                    if ((shift & 256) != 0) {
                        int fromBit = findSetBitFrom(cells[rowCounts[0]] & bitSeed << col, 0);
                        owner2 = findSetBitFrom(bitsC[0] & bitSeed << col, 0);

                        cursorRow = fromBit / 6;
                        dropRowTo = owner2 / 6;

                    } else {
                        cursorRow = (owner2 = findSetBitFrom(bitsC[0] & bitSeed << col, 0))
                                / 6 + shift;
                    }

                    if (cursorRow >= 6) {
                        cursorRow %= 6;
                    }

                    dropRowTo = owner2 / 6;
                    dropColTo = col;
                    cursorCol = col;
                    groupCount = 0;

                    return true;
                }
            }
        }

        groupCount = 0;

        return false;
    }
}
