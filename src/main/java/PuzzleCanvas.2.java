import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas
{
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int frameCounter;
    static boolean enabled = false;
    static int mode = 0;
    // Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
    static final int[] FONT_SIZES = { 8, 0, 16 };
    // Font.STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED
    static final int[] FONT_STYLES = { 0, 1, 2, 4 };
    // Font.FACE_SYSTEM, FACE_MONOSPACE, FACE_PROPORTIONAL
    static final int[] FONT_FACES = { 0, 32, 64 };
    static Font defaultFont = Font.getDefaultFont();
    static Font[] systemFonts;
    static String[] glyphData;
    static String[] glyphRanges;
    static int[] fontImages;
    static int[] fontHeights;
    static int[] fontColors;
    static boolean[] upperCaseOnly;
    static int bitmapFontCount;
    static int systemFontCount;
    static final int TYPE_COUNT = "".length();
    static final int LAST_TYPE = "".length() - 1;
    static final char TYPE_LIMIT = (char) (TYPE_COUNT - 1);
    static final int LAYER_BOMBS = TYPE_COUNT;
    static final int LAYER_REMOVED = LAYER_BASE + 1;
    static final int LAYER_AFTER_REMOVED = LAYER_REMOVED + 1;
    static final int LAYER_AFTER_OVERLAY = LAYER_OVERLAY + 1;
    static final int LAYER_AFTER_HINT = LAYER_HINT + 1;
    static final int LAYER_BLOCK = LAYER_BEFORE_BLOCK + 1;
    static final int LAYER_MATCHED = LAYER_BLOCK + 1;
    static final int LAYER_BLAST = LAYER_BEFORE_BLAST + 1;
    static final int LAYER_COUNT = TYPE_COUNT + EXTRA_LAYER_COUNT;
    static final int[] queuedIds = new int[5];
    // Each layer holds the 6x6 board as one bit per cell.
    static final long[] board = new long[LAYER_COUNT];
    static final long[] groupMasks = new long[13];
    static final int[] groupTypes = new int[13];
    static final int[] effectIds = new int[30];
    static final int[] cellTargets = new int[36];
    static final int[] cellTypes = new int[36];
    static final int[] stack = new int[36];
    static final int[] fallDistances = new int[36];
    static int blockCell = -1;
    static boolean firstMatchNotified = false;
    static int blockType = -1;
    static boolean blockPlaced = false;
    static int shiftColumn = -1;
    static int shiftAmount = -1;
    static int shiftBase = -1;
    static int groupCount;
    static int stackSize;
    static int maxFall;
    static int fallSteps;
    static int stage = 1;
    static int comboCount = 0;
    static long triggeredBombs;
    static final int[][] patterns;

    private static void loadFonts() {
        try {
            Runtime.getRuntime().gc();
            final InputStream inputStream = "".getClass().getResourceAsStream("");
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final int bitmapCount = dataInputStream.readByte() & 0xFF;
            bitmapFontCount = bitmapCount;
            if (bitmapCount > 0) {
                glyphData = new String[bitmapCount];
                glyphRanges = new String[bitmapCount];
                fontHeights = new int[bitmapCount];
                upperCaseOnly = new boolean[bitmapCount];
                fontImages = new int[bitmapCount];
                for (int i = 0; i < bitmapCount; ++i) {
                    fontImages[i] = 0xFFFF & dataInputStream.readShort();
                    fontHeights[i] = 0xFF & dataInputStream.readByte();
                    upperCaseOnly[i] = (0xFF & dataInputStream.readByte()) != 0;
                    glyphData[i] = dataInputStream.readUTF();
                    glyphRanges[i] = dataInputStream.readUTF();
                }
            }
            final int systemCount = dataInputStream.readByte() & 0xFF;
            systemFontCount = systemCount;
            if (systemCount > 0) {
                systemFonts = new Font[systemCount];
                fontColors = new int[systemFontCount];
                for (int i = 0; i < systemCount; ++i) {
                    final byte sizeFlags = dataInputStream.readByte();
                    int size = 0;
                    for (int j = 0; j < FONT_SIZES.length; ++j) {
                        if ((sizeFlags & 1 << j) != 0) {
                            size = FONT_SIZES[j];
                            break;
                        }
                    }
                    int style = 0;
                    final byte styleFlags = dataInputStream.readByte();
                    for (int j = 0; j < FONT_STYLES.length; ++j) {
                        if ((styleFlags & 1 << j) != 0) {
                            style |= FONT_STYLES[j];
                        }
                    }
                    int face = 0;
                    final byte faceFlags = dataInputStream.readByte();
                    for (int j = 0; j < FONT_FACES.length; ++j) {
                        if ((faceFlags & 1 << j) != 0) {
                            face = FONT_FACES[j];
                            break;
                        }
                    }
                    fontColors[i] = dataInputStream.readInt();
                    systemFonts[i] = Font.getFont(face, style, size);
                }
            }
            dataInputStream.close();
            Runtime.getRuntime().gc();
        }
        catch (Exception ex) {}
    }

    // Returns the index of the glyph's three metric chars in glyphData, or -1 if the font lacks it.
    private static int glyphOffset(char c, final int font) {
        if (upperCaseOnly[font] && c != '\u00df') {
            c = Character.toUpperCase(c);
        }
        final String ranges = glyphRanges[font];
        final int length = ranges.length();
        int glyphIndex = 0;
        for (int i = 0; i < length; i += 2) {
            final char first = ranges.charAt(i);
            final char last = ranges.charAt(i + 1);
            if (c >= first && c <= last) {
                return (glyphIndex + c - first) * 3;
            }
            glyphIndex += last - first + 1;
        }
        return -1;
    }

    private static int fontHeight(final int font) {
        if (font < bitmapFontCount) {
            return fontHeights[font];
        }
        return systemFonts[font - bitmapFontCount].getHeight();
    }

    private static int charWidth(final char c, final int font) {
        if (font < bitmapFontCount) {
            final int offset;
            if ((offset = glyphOffset(c, font)) >= 0) {
                return glyphData[font].charAt(offset + 2);
            }
            return defaultFont.charWidth(c);
        }
        return systemFonts[font - bitmapFontCount].charWidth(c);
    }

    private static int charsWidth(final char[] array, final int start, final int count, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += charWidth(array[i], font);
        }
        return width;
    }

    static int stringWidth(final String s, final int font) {
        int width = 0;
        for (int i = 0, length = s.length(); i < length; ++i) {
            width += charWidth(s.charAt(i), font);
        }
        return width;
    }

    private static int substringWidth(final String s, final int start, final int count, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += charWidth(s.charAt(i), font);
        }
        return width;
    }

    private static int drawChar(final Graphics graphics, final char c, final int x, final int y, final int font) {
        int width;
        if (font < bitmapFontCount) {
            final int offset;
            if ((offset = glyphOffset(c, font)) >= 0) {
                width = glyphData[font].charAt(offset + 2);
                final int clipX = graphics.getClipX();
                final int clipY = graphics.getClipY();
                final int clipWidth = graphics.getClipWidth();
                final int clipHeight = graphics.getClipHeight();
                graphics.clipRect(x, y, width, fontHeights[font]);
                drawImage(graphics, fontImages[font], x - glyphData[font].charAt(offset + 0), y - glyphData[font].charAt(offset + 1), 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            else {
                graphics.setFont(defaultFont);
                graphics.drawChar(c, x, y, 20);
                width = defaultFont.charWidth(c);
            }
        }
        else {
            final int index = font - bitmapFontCount;
            final Font systemFont = systemFonts[index];
            graphics.setFont(systemFont);
            if (fontColors[index] >= 0) {
                graphics.setColor(fontColors[index]);
            }
            graphics.drawChar(c, x, y, 20);
            width = systemFont.charWidth(c);
        }
        return width;
    }

    private static int drawChars(final Graphics graphics, final char[] array, final int start, final int count, final int x, final int y, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += drawChar(graphics, array[i], x + width, y, font);
        }
        return width;
    }

    private static int drawSubstring(final Graphics graphics, final String s, final int start, final int count, final int x, final int y, final int font) {
        int width = 0;
        for (int i = start, end = start + count; i < end; ++i) {
            width += drawChar(graphics, s.charAt(i), x + width, y, font);
        }
        return width;
    }

    static void resetSlots() {
        for (int i = 0; i < 5; ++i) {
            queuedIds[i] = -1;
        }
        for (int i = 0; i < effectIds.length; ++i) {
            effectIds[i] = -1;
        }
    }

    // Works out how far each remaining cell falls once the removed cells are gone.
    static void computeFalls() {
        final long removed = board[LAYER_REMOVED];
        maxFall = 0;
        shiftAmount = 0;
        shiftColumn = -1;
        for (int i = 0; i < fallDistances.length; ++i) {
            fallDistances[i] = 0;
        }
        for (int i = 0; i < 36; ++i) {
            final long bit = 1L << i;
            if ((removed & bit) != 0L) {
                final int type = layerOf(bit, board);
                cellTargets[i] = -1;
                cellTypes[i] = type;
                fallDistances[i] = -1;
                if (i >= 6) {
                    for (int j = i - 6; j >= 0; j -= 6) {
                        if ((removed & 1L << j) == 0L) {
                            ++fallDistances[j];
                            if (fallDistances[j] > maxFall) {
                                maxFall = fallDistances[j];
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 36; ++i) {
            if (fallDistances[i] < 0) {
                int below = 1;
                int inColumn = 0;
                for (int k = i % 6; k < i % 6 + 36; k += 6) {
                    if (fallDistances[k] < 0) {
                        if (k > i) {
                            ++below;
                        }
                        ++inColumn;
                    }
                }
                // Removed cells store -(cells below << 16 | removed cells in the column).
                fallDistances[i] = -(below << 16 | inColumn);
                if (inColumn > maxFall) {
                    maxFall = inColumn;
                }
            }
        }
        final boolean blockKept = (removed & board[LAYER_BLOCK]) == 0L;
        if (blockKept && blockCell >= 0 && (fallDistances[blockCell] != 0 || fallDistances[blockCell + 1] != 0)) {
            int leftCount = 0;
            int rightCount = 0;
            for (int k = blockCell + 12; k < 36; k += 6) {
                if (fallDistances[k] < 0) {
                    ++leftCount;
                }
                if (fallDistances[k + 1] < 0) {
                    ++rightCount;
                }
            }
            if (leftCount > rightCount) {
                shiftColumn = blockCell % 6 + 1;
                shiftAmount = leftCount - rightCount;
                shiftBase = rightCount;
            }
            else if (rightCount > leftCount) {
                shiftColumn = blockCell % 6;
                shiftAmount = rightCount - leftCount;
                shiftBase = leftCount;
            }
            else {
                shiftColumn = -1;
                shiftAmount = 0;
                shiftBase = 0;
            }
            if (shiftColumn >= 0) {
                for (int k = shiftColumn; k < 36; k += 6) {
                    int distance;
                    if (fallDistances[k] >= 0) {
                        fallDistances[k] += shiftAmount;
                        distance = fallDistances[k];
                    }
                    else {
                        final int below = -fallDistances[k] >> 16;
                        distance = (-fallDistances[k] & 0xFFFF) + shiftAmount;
                        fallDistances[k] = -(below << 16 | distance);
                    }
                    if (distance > maxFall) {
                        maxFall = distance;
                    }
                }
            }
        }
        int step = 6;
        int rest = maxFall * 19;
        int steps = 0;
        while (rest > step) {
            rest -= step;
            if (step < 20) {
                step += 3;
            }
            ++steps;
        }
        fallSteps = steps;
        Game.state = 6;
    }

    // Bombs inside matched groups blast their neighbourhood; bombs caught in a blast go off too.
    static void detonateBombs() {
        triggeredBombs = 0L;
        long hit = 0L;
        long blast = 0L;
        final long bombs;
        if ((bombs = board[LAYER_BOMBS]) == 0L) {
            return;
        }
        for (int i = 0; i < groupCount; ++i) {
            hit |= bombs & groupMasks[i];
        }
        if (hit == 0L) {
            return;
        }
        long remaining = bombs & ~hit;
        long edge = 0xfe186187fL & hit;
        long inner = ~0xfe186187fL & hit;
        long corners = edge & 0x840000021L;
        for (int cell = nextSetBit(hit, 0); cell != -1; cell = nextSetBit(hit, 0)) {
            final long bit = 1L << cell;
            if ((hit & bit) != 0L) {
                if (corners != 0L) {
                    if ((corners & 1L) != 0L) {
                        blast |= 0xc2L;
                        hit |= remaining & 0xc2L;
                    }
                    if ((corners & 0x40000000L) != 0L) {
                        blast |= 0x83000000L;
                        hit |= remaining & 0x83000000L;
                    }
                    if ((corners & 0x20L) != 0L) {
                        blast |= 0xc10L;
                        hit |= remaining & 0xc10L;
                    }
                    if ((corners & 0x800000000L) != 0L) {
                        blast |= 0x430000000L;
                        hit |= remaining & 0x430000000L;
                    }
                }
                if (edge != 0L) {
                    final long top = edge & 0x1eL;
                    final long bottom = edge & 0x780000000L;
                    final long left = edge & 0x1041040L;
                    final long right = edge & 0x20820800L;
                    if (top != 0L) {
                        for (int i = 1; i < 5; ++i) {
                            if ((top & 1L << i) != 0L) {
                                final long area = 453L << i - 1;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                    if (bottom != 0L) {
                        for (int i = 1; i < 5; ++i) {
                            if ((bottom & 1L << i + 30) != 0L) {
                                final long area = 5486149632L << i - 1;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                    if (left != 0L) {
                        for (int i = 6; i < 25; i += 6) {
                            if ((left & 1L << i) != 0L) {
                                final long area = 12419L << i - 6;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                    if (right != 0L) {
                        for (int i = 11; i < 30; i += 6) {
                            if ((right & 1L << i) != 0L) {
                                final long area = 197680L << i - 11;
                                blast |= area;
                                hit |= remaining & area;
                            }
                        }
                    }
                }
                if (inner != 0L) {
                    for (int i = nextSetBit(inner, 0); i != -1; i = nextSetBit(inner, i + 1)) {
                        final long area = 28999L << i - 7;
                        blast |= area;
                        hit |= remaining & area;
                    }
                }
            }
            hit &= ~bit;
            if ((bit & remaining) > 0L) {
                remaining &= ~bit;
            }
            corners = (edge = 0xfe186187fL & hit) & 0x840000021L;
            inner = ~0xfe186187fL & hit;
        }
        if ((blast & board[LAYER_BLOCK]) != 0L) {
            blast |= board[LAYER_BLOCK];
        }
        board[LAYER_REMOVED] |= blast & 0xfffffffffL;
        triggeredBombs = bombs & board[LAYER_REMOVED];
        board[LAYER_BLAST] = 0L;
        for (int row = 0; row < 6; ++row) {
            long rowBits = 0L;
            for (int col = 0; col < 6; ++col) {
                if ((blast & cellMask(row, col)) > 0L) {
                    rowBits += 1L << col;
                }
            }
            if (rowBits != 0L) {
                long fill;
                fill = rowBits | rowBits >> 1;
                fill |= fill >> 2;
                fill |= fill >> 4;
                fill |= fill >> 8;
                fill |= fill >> 16;
                fill |= fill >> 32;
                setRowMask(row, LAYER_BLAST, (0xffffffffffffffc0L ^ ~rowBits) & fill, board);
            }
        }
        final long blockBlast;
        if ((blockBlast = board[LAYER_BLOCK] & board[LAYER_BLAST]) != 0L) {
            for (int row = 0; row < 6; ++row) {
                long rowBits = 0L;
                for (int col = 0; col < 6; ++col) {
                    if ((blockBlast & cellMask(row, col)) > 0L) {
                        rowBits += 1L << col;
                    }
                }
                if (rowBits != 0L) {
                    long fill;
                    fill = rowBits | rowBits >> 1;
                    fill |= fill >> 2;
                    fill |= fill >> 4;
                    fill |= fill >> 8;
                    fill |= fill >> 16;
                    fill |= fill >> 32;
                    setRowMask(row, LAYER_BLAST, (0xffffffffffffffc0L ^ ~rowBits) & fill, board);
                }
            }
        }
    }

    private static void push(final int cell) {
        stack[stackSize++] = cell;
    }

    private static int pop() {
        return stack[--stackSize];
    }

    // Flood-fills connected cells of the same type and records every group of three or more.
    static void findGroups(final long[] layers, final boolean notify) {
        layers[LAYER_MATCHED] = 0L;
        long visited = 0L;
        long sameType = -1L;
        groupCount = 0;
        for (int i = 0; i < 36; ++i) {
            final long bit;
            final int type;
            if ((type = layerOf(bit = 1L << i, layers)) >= 0 && type < layers.length) {
                sameType = layers[type];
            }
            if ((visited & bit) != 0L) {
                continue;
            }
            stackSize = 0;
            int size = 1;
            long group;
            if ((bit & layers[LAYER_BLOCK]) != 0L) {
                if (blockCell != i) {
                    continue;
                }
                pushBlockCells();
                group = 195L << blockCell;
            }
            else {
                push(i);
                group = bit;
            }
            while (stackSize > 0) {
                final int cell = pop();
                final int row = cell / 6;
                final int col = cell % 6;
                if (col < 5) {
                    final long next = 1L << cell + 1;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell + 1);
                            group |= next;
                        }
                        ++size;
                    }
                }
                if (row < 5) {
                    final long next = 1L << cell + 6;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell + 6);
                            group |= next;
                        }
                        ++size;
                    }
                }
                if (col > 0) {
                    final long next = 1L << cell - 1;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell - 1);
                            group |= next;
                        }
                        ++size;
                    }
                }
                if (row > 0) {
                    final long next = 1L << cell - 6;
                    if ((group & next) == 0L && (sameType & next) != 0L) {
                        if ((next & layers[LAYER_BLOCK]) != 0L) {
                            pushBlockCells();
                            group |= 195L << blockCell;
                        }
                        else {
                            push(cell - 6);
                            group |= next;
                        }
                        ++size;
                    }
                }
            }
            if (size >= 3) {
                groupTypes[groupCount] = type;
                groupMasks[groupCount++] = group;
            }
            visited |= group;
        }
        if (groupCount == 0) {
            comboCount = 0;
        }
        if (groupCount > 0 && notify && stage < 2) {
            startClearEffect();
            for (int i = 0; i < groupCount; ++i) {
                layers[LAYER_MATCHED] |= groupMasks[i];
            }
            if (!firstMatchNotified && stage == 1) {
                firstMatchNotified = true;
                Game.events[Game.eventCount] = 99;
                ++Game.eventCount;
            }
        }
    }

    // Pushes the four cells of the 2x2 block.
    private static void pushBlockCells() {
        push(blockCell);
        push(blockCell + 1);
        push(blockCell + 6);
        push(blockCell + 6 + 1);
    }

    private static void placeBlock(final int cell, int type) {
        int leftCount = 0;
        int rightCount = 0;
        final int column;
        for (int i = column = cell % 6; i < 36; i += 6) {
            if (fallDistances[i] < 0) {
                ++leftCount;
            }
            if (fallDistances[i + 1] < 0) {
                ++rightCount;
            }
        }
        shiftColumn = -1;
        shiftAmount = 0;
        if (rightCount < leftCount) {
            shiftAmount = leftCount - rightCount;
            shiftColumn = column + 1;
        }
        else if (rightCount > leftCount) {
            shiftAmount = rightCount - leftCount;
            shiftColumn = column;
        }
        int leftSeen = 0;
        int rightSeen = 0;
        blockCell = cell;
        board[LAYER_BLOCK] = 0L;
        for (int i = column + 30; i >= 0; i -= 6) {
            if (fallDistances[i] < 0) {
                ++leftSeen;
                if (column == shiftColumn) {
                    if (leftSeen == 1) {
                        board[LAYER_BLOCK] |= 1L << i;
                    }
                    else if (leftSeen == 2) {
                        blockCell = i;
                        board[LAYER_BLOCK] |= 1L << i;
                    }
                }
                else if (leftSeen == shiftAmount + 1) {
                    board[LAYER_BLOCK] |= 1L << i;
                }
                else if (leftSeen == shiftAmount + 2) {
                    blockCell = i;
                    board[LAYER_BLOCK] |= 1L << i;
                }
            }
            if (fallDistances[i + 1] < 0) {
                ++rightSeen;
                if (column != shiftColumn) {
                    if (rightSeen < 3) {
                        board[LAYER_BLOCK] |= 1L << i + 1;
                    }
                }
                else if (rightSeen > shiftAmount && rightSeen < shiftAmount + 3) {
                    board[LAYER_BLOCK] |= 1L << i + 1;
                }
            }
        }
        if (type < 0 || type >= TYPE_LIMIT) {
            type = randomInt(TYPE_LIMIT);
        }
        blockType = type;
        blockPlaced = true;
        for (int i = 0; i < LAYER_COUNT; ++i) {
            if (i != LAYER_BLOCK) {
                board[i] &= ~board[LAYER_BLOCK];
            }
        }
        board[type] |= board[LAYER_BLOCK];
    }

    // Returns the first type layer that has any of the given cells set, or -1.
    static int layerOf(final long cells, final long[] layers) {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            if ((layers[i] & cells) != 0L) {
                return i;
            }
        }
        return -1;
    }
}
