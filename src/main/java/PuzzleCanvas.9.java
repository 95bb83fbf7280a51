import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int screenWidth2;
    static int screenHeight2;
    static boolean paused = false;
    static boolean hidden = false;
    static String message = "";
    static Image[] images = new Image[43];
    static String[] strings = new String[136];
    static int lastY;
    static int colCount;
    private static boolean initialized;
    static int[] cachedIndices;
    static int[] fontColors;
    static int blinkTick;
    static int fontCount;
    static final int fourthSlot = PuzzleCanvas.thirdSlot + 1;
    static final int keyDown = PuzzleCanvas.keyUp + 1;
    static final int keyLeft = keyDown + 1;
    static final int keyRight = PuzzleCanvas.keySelect + 1;
    static final int keyFire = keyRight + 1;
    static final int keySoftKey = keyFire + 1;
    static final long[] bitsA = new long[PuzzleCanvas.bitsLength];
    static final long[] bitsB = new long[PuzzleCanvas.bitsLength];
    static final long[] bitsC = new long[13];
    static long frameTime = 0;
    static final int[][] levelLayouts;
    static Image backBuffer;
    static final Graphics screenGraphics;
    private static int dialogFirst;
    private static int dialogLast;
    private static int dialogResult;
    static String[] menuLabels;
    static int[] menuOrder;
    static int[] choiceValues;
    static int choiceIndex;
    private static int currentLevel;
    static int activeMenu;
    static long lastRepaintTime;
    static long endTime;
    static final Random random;
    static byte[] byteBuffer;
    static short[] lookupOffsets;
    private static int[] crcTable;
    static byte[] audioBuffer;

    static void setMenuItems(int[] menuIndices, int[] order) {
        if (menuLabels == null
                || menuLabels.length != menuIndices.length) {
            menuLabels = new String[menuIndices.length];
        }
        menuOrder = order;
        for (int i = 0; i < menuIndices.length; i++) {
            menuLabels[i] = strings[menuIndices[i]];
        }
        System.arraycopy(order, 0, menuOrder, 0, menuOrder.length);
    }

    static void clearSelection() {
        int leftSoftKey = 0;
        while (leftSoftKey < 2) {
            choiceValues[leftSoftKey] = -1;
            leftSoftKey++;
        }
    }

    static void setSelection(int index) {
        choiceValues[menuOrder[index]] = index;
    }

    private static void drawSoftKeys(Graphics g, int color, int alignment, int selectionColor) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth2, screenHeight2);
        if (selectionColor > -1 && alignment == 1) {
            g.setColor(selectionColor);
            g.fillRect(0, screenHeight2 - getBarHeight(), screenWidth2, getBarHeight());
        }

        int labelIndex;
        // 左软键
        if ((labelIndex = choiceValues[0]) != -1) {
            String soft = menuLabels[labelIndex];
            int softSelect = 0;
            int softX = dialogResult + 2, softY = screenHeight2 - choiceIndex - dialogResult;
            int w;
            if (alignment == 3 && selectionColor >= 0) {
                w = stringWidth(soft, 0);
                g.setColor(selectionColor);
                g.fillRect(softX, softY, w + 2, choiceIndex);
            }
            g.setColor(color);
            drawAlignedText(g, soft, 0, soft.length(), softX + softSelect, softY, 0, 1);
        }
        // 右软键
        if ((labelIndex = choiceValues[1]) != -1) {
            String right = menuLabels[labelIndex];
            int rightX = screenWidth2 - 1 - dialogResult;
            int rightY = screenHeight2 - choiceIndex - dialogResult;
            int w;
            if (alignment == 3 && selectionColor >= 0) {
                w = stringWidth(right, 0);
                g.setColor(selectionColor);
                g.fillRect(rightX - 1 - w, rightY, w + 2, choiceIndex);
            }
            g.setColor(color);
            drawAlignedText(g, right, 0, right.length(), rightX, rightY, 0, 3);
        }
    }

    private static int getBarHeight() {
        if (paused) {
            return choiceIndex + dialogResult * 2;
        }
        return 0;
    }

    private static void resetScroll() {
        dialogFirst = dialogLast = 0;
    }

    static boolean isSelected(int slot, int index) {
        if (choiceValues[slot] == index) {
            return true;
        }
        return false;
    }

    public static void initGame() {
        initResources();
        restart();
        loadStage(1, true);
        refreshKeyCode();
        updateScreenSize();
    }

    public static void setLevel(int levelIndex) {
        if (currentLevel != levelIndex) {
            currentLevel = levelIndex;
            // Release images from previous level before loading new ones
            if (images != null) {
                for (int i = 0; i < images.length; i++) {
                    images[i] = null;
                }
            }
            System.gc();
            loadLookupTables();
            loadImages(levelIndex, false);
            releaseLookupTables();
            computeLayout2();
        }
    }

    private static void updateLoadProgress(int progress) {
        // activeMenu<0 表示第一次进入加载界面
        if (activeMenu < 0 && progress >= 0) {
            endTime = System.currentTimeMillis();// 开始加载时间
        }

        if (progress >= 0 && !hidden) {
            activeMenu = progress;

            // 按 5 秒钟的恒定速度推进加载进度，加载过快时等待
            final int TOTAL_MILLISECONDS = 5000;
            long currentTime = System.currentTimeMillis();
            long delta = (TOTAL_MILLISECONDS * progress / 100) - (currentTime - endTime);
            if (delta > 0) {
                try {
                    Thread.sleep(delta);
                } catch (Exception e) {
                }
            }

            // 每隔 100 毫秒强制刷新一次画面
            if (currentTime - lastRepaintTime > 100) {
                instance.repaint();
                instance.serviceRepaints();
                lastRepaintTime = currentTime;
            }
        }

        // 加载完成
        if (progress < 0) {
            //--强制刷新保证画面完整
            activeMenu = 100;
            instance.repaint();
            instance.serviceRepaints();
            activeMenu = progress;
            releaseImages();
        }
    }


    public static boolean saveRecord(String recordStoreName, byte[] buffer, int offset, int len) {
        RecordStore rs = null;
        boolean success = false;
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception e) {
        }
        try {
            rs = RecordStore.openRecordStore(recordStoreName, true);
            rs.addRecord(buffer, offset, len);
            rs.closeRecordStore();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static boolean deleteRecord(String recordStoreName) {
        boolean success = false;
        try {
            RecordStore.deleteRecordStore(recordStoreName);
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    public static byte[] loadRecord(String recordStoreName) {
        RecordStore rs = null;
        byte[] readBuf = null;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            readBuf = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return readBuf;
    }

    private static boolean recordExists(String recordStoreName) {
        RecordStore rs = null;
        boolean success = false;
        try {
            rs = RecordStore.openRecordStore(recordStoreName, false);
            rs.closeRecordStore();
            success = true;
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    private static int readFully(InputStream in, byte[] buffer, int offset, int size) {
        int bytesRead = 0, bytesReadTotal = 0;

        try {
            if (in != null && buffer != null && size + offset <= buffer.length) {
                while (bytesReadTotal < size) {
                    bytesRead = in.read(buffer, offset + bytesReadTotal, size - bytesReadTotal);
                    if (bytesRead <= 0) {
                        break;
                    }
                    bytesReadTotal += bytesRead;
                }
            }
        } catch (Exception e) {
        }

        return bytesReadTotal > 0 ? bytesReadTotal : -1;
    }

    private static int nextRandom(int bound, Random random) {
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    static int randomInt(int range) {
        return nextRandom(range, random);
    }

    private static void loadImages(int levelIndex, boolean hasMoreLevels) {
        InputStream raw_in = message.getClass().getResourceAsStream(message);
        DataInputStream in = new DataInputStream(raw_in);
        byte[] imageData = null;
        int byteRead = -1, lengthOfData = 0;
        int i;
        boolean canLoad = false;

        try {
            imageData = new byte[2322];
            for (i = 0; i < 43; i++) {
                // 当前资源的可用性：资源所属关卡的掩码包含所需关卡时才创建
                int levelMask = in.readInt();
                canLoad = hasMoreLevels || (levelMask & levelIndex) != 0;

                // 是否有此资源的数据
                if ((byteRead = in.readUnsignedShort()) != 0) {
                    // 数据所属关卡判定
                    int dataMask = in.readInt();
                    if (canLoad || (dataMask & levelIndex) != 0) {
                        lengthOfData = byteRead;
                        readFully(in, imageData, 0, byteRead);
                    } else {
                        in.skipBytes(byteRead);
                    }
                }

                if (canLoad && images[i] == null) {
                    loadImage(i, imageData, 0, lengthOfData);// 加载图集
                    updateLoadProgress(i * 100 / 43);
                }
            }
            in.close();
        } catch (Exception e) {
        }

        updateLoadProgress(-1);
    }


    private static int findImageIndex(int resourceIndex, int mask, int bits) {
        // 回退到当前分组开头的分隔符
        while (""
                .charAt(resourceIndex) != '\0') {
            resourceIndex--;
        }
        do {
            if (images[resourceIndex] != null && ((mask
                    ^ ""
                    .charAt(resourceIndex)) & (~bits)) == 0x00) {
                return resourceIndex;
            }
            resourceIndex++;
        } while (resourceIndex
                < ""
                .length()
                && ""
                .charAt(resourceIndex) != '\0');
        return -1;
    }


    private static void loadLookupTables() {
        InputStream raw_in = message.getClass().getResourceAsStream("");

        byteBuffer = new byte[765];
        readFully(raw_in, byteBuffer, 0, 765);

        {
            // 加载偏移
            int lines = byteBuffer[0];
            short dataIndex = 1;
            lookupOffsets = new short[lines];
            for (int i = 0; i < lookupOffsets.length; i++) {
                int cols = byteBuffer[dataIndex];
                lookupOffsets[i] = dataIndex;
                dataIndex += 1 + cols * 6;
            }
        }
    }

    private static void releaseLookupTables() {
        byteBuffer = null;
        lookupOffsets = null;
    }

    private static byte[] decodeImageData(byte[] imageData, int offset, int dataLength, int flags) {

        if (flags == 0) {
            return imageData;
        }

        int inOffset = offset;// 源数据中的读取偏移
        int outOffset = 0;// 缓冲区内的写入偏移
        int type, length, width = 0, height = 0;
        int ihdrOffset = 0, plteOffset = 0;
        int adler32 = 0, crc = 0, idatLength = 0, r, g, b;

        // 创建缓存并拷贝 PNG 文件头
        if (audioBuffer == null) {
            audioBuffer = new byte[2322];
            System.arraycopy(imageData, inOffset, audioBuffer, 0, 8);
        }

        // 翻转操作：bit0 水平翻转，bit1 垂直翻转
        boolean turnWidth = ((flags & 1) != 0),
                turnheight = ((flags & 2) != 0);
        //  调色标志
        boolean changeColor = ((flags & 4) != 0);
        // 调色表的序号
        int changeT = (flags >> 8);

        // 以下变量用于处理 IHDR 数据块中的数据
        inOffset += 8;
        outOffset += 8;
        int years = 0, week = 0;
        int bigDig = 0;
        int middig = 0;
        int oldbw = 0;
        byte bitNum = 0;

        while (true) {
            if (inOffset >= offset + dataLength - 8) {
                break;
            }

            if (!changeColor && !turnWidth && !turnheight) {
                // 无需再处理，拷贝剩余数据
                System.arraycopy(imageData, inOffset, audioBuffer, outOffset, dataLength - inOffset);
                break;
            }

            // 读取数据块长度与类型，并拷贝整个数据块
            length = readIntBE(imageData, inOffset, 4);
            type = readIntBE(imageData, inOffset + 4, 4);
            System.arraycopy(imageData, inOffset, audioBuffer, outOffset, length + 12);

            if (changeColor && type == 0x504C5445) {// PLTE CHUNK
                // 调色板数据块 - 按调色表替换颜色
                int lineLength = byteBuffer[lookupOffsets[changeT]] & 0xFF;
                plteOffset = lookupOffsets[changeT] + 1;
                for (int i = 0; i < length / 3; i++) {
                    // 查找元素

                    r = audioBuffer[(outOffset + 8) + i * 3];
                    g = audioBuffer[(outOffset + 8) + i * 3 + 1];
                    b = audioBuffer[(outOffset + 8) + i * 3 + 2];

                    oldbw = -1;
                    for (int j = 0; j < lineLength; j++) {
                        if (r == byteBuffer[(plteOffset + 6 * j)] &&
                                g == byteBuffer[(plteOffset + 6 * j + 1)] &&
                                b == byteBuffer[(plteOffset + 6 * j + 2)]) {
                            oldbw = j;
                            break;
                        }

                    }
                    int newColor = plteOffset + 6 * oldbw;
                    // 仅当我们找到定义的颜色时才执行替换
                    if (oldbw != -1) {
                        System.arraycopy(byteBuffer, newColor + 3, audioBuffer, (outOffset + 8) + i * 3, 3);
                    }
                }

                crc = crc32(audioBuffer, outOffset + 4, length + 4);
                writeIntBE(audioBuffer, crc, (outOffset + length + 8), 4);
                changeColor = false;
            } else if ((!turnWidth && !turnheight)) {
                // 不需要翻转
            } else if (type == 0x49484452) {// IHDR CHUNK
                // IHDR数据块 - 我们需要宽度、高度和位深
                width = readIntBE(imageData, inOffset + 8, 4);
                height = readIntBE(imageData, inOffset + 12, 4);
                bitNum = imageData[inOffset + 16];
                middig = 8 / bitNum;
                bigDig = (1 << bitNum) - 1;
                idatLength = (width * bitNum) / 8 + 1;
                if ((width * bitNum) % 8 != 0x00) {
                    idatLength++;
                }
            } else if (type == 0x49444154) {// IDAT CHUNK
                // IDAT数据块 - 需要翻转
                ihdrOffset = outOffset + 15;  // 像素数据起始点

                int mcoll, mmaxLine;
                if (turnWidth) {
                    mcoll = width / 2 + width % 2;
                    mmaxLine = height;
                } else {
                    mcoll = width;
                    mmaxLine = height / 2 + height % 2;
                }
                boolean skipElement = (turnWidth && turnheight && width % 2 != 0x00);

                for (int col = 0; col < mcoll; col++) {
                    if (skipElement && (col == mcoll - 1)) {
                        mmaxLine /= 2;// 宽度为奇数时，中间一列只交换上半部分
                    }

                    for (int line = 0; line < mmaxLine; line++) {
                        if (skipElement && (col == mcoll - 1) && line > (height / 2)) {
                            break;
                        }
                        // 源像素所在字节与字节内位置
                        years = (col / middig);
                        week = (col % middig);
                        // 目标像素的行与列
                        int newLine, newCol;
                        if (turnheight & turnWidth) {
                            newLine = height - line - 1;
                            newCol = width - col - 1;
                        } else if (turnWidth) {
                            newLine = line;
                            newCol = width - col - 1;
                        } else {
                            newLine = height - line - 1;
                            newCol = col;
                        }
                        int newYears = newCol / middig;
                        int newWeek = newCol % middig;

                        int v1 = (1 + (line * idatLength) + (years)) + ihdrOffset;
                        int v2 = (1 + (newLine * idatLength) + (newYears)) + ihdrOffset;
                        int v3 = (middig - week - 1) * bitNum;
                        int v4 = (middig - newWeek - 1) * bitNum;
                        int v5 = (audioBuffer[v1] >> v3) & bigDig;
                        int v6 = (audioBuffer[v2] >> v4) & bigDig;

                        // 交换两个像素
                        audioBuffer[v1] &= ~(bigDig << v3);
                        audioBuffer[v2] &= ~(bigDig << v4);
                        audioBuffer[v1] |= v6 << v3;
                        audioBuffer[v2] |= v5 << v4;
                    }
                }
                adler32 = adler32(audioBuffer, ihdrOffset, length - 11);
                writeIntBE(audioBuffer, adler32, (outOffset + length + 4), 4);
                crc = crc32(audioBuffer, outOffset + 4, length + 4);
                writeIntBE(audioBuffer, crc, (outOffset + length + 8), 4);

                // 避免重新处理 IDAT 数据块
                turnWidth = false;
                turnheight = false;
            }

            inOffset += 12 + length;
            outOffset += 12 + length;
        }
        return audioBuffer;
    }

    public static final int readIntBE(byte[] b, int length, int len) {
        int st = 0, oldst = 0;
        st = 8 * (len - 1);
        for (int i = 0; i < len; i++, st -= 8) {
            oldst |= ((b[length + i] & 0xFF) << st);
        }
        return oldst;
    }

    public static void writeIntBE(byte[] data, int value, int offset, int numberOfBytes) {
        int newst = 8 * (numberOfBytes - 1);
        for (int i = 0; i < numberOfBytes; i++, newst -= 8) {
            data[offset + i] = (byte) ((value >> newst) & 0xFF);
        }
    }

    public static final long readLongBE(byte[] b, int length, int len) {
        long oldst = 0;
        int st = 8 * (len - 1);
        for (int i = 0; i < len; i++, st -= 8) {
            oldst |= ((b[length + i] & 0xFFL) << st);
        }
        return oldst;
    }

    public static void writeLongBE(byte[] data, long value, int offset, int numberOfBytes) {
        int newst = 8 * (numberOfBytes - 1);
        for (int i = 0; i < numberOfBytes; i++, newst -= 8) {
            data[offset + i] = (byte) ((value >> newst) & 0xFFL);
        }
    }


    public static char readCharLE(byte[] data, int offset) {
        char value = 0;

        value = (char) (data[offset] + (data[offset + 1] << 8));

        return value;
    }

    public static void writeCharLE(byte[] data, char value, int offset) {
        data[offset] = (byte) (value & 0xFF);
        data[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }


    private static int crc32(byte[] buf, int offset, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n <= 255; n++) {
                int c = n;
                for (int k = 8; k > 0; --k) {
                    if ((c & 1) == 1) {
                        c = 0xEDB88320 ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        int crc = 0xFFFFFFFF;
        int bufferOffset = offset;
        while (len-- != 0) {
            crc = crcTable[(crc ^ buf[bufferOffset++]) & 0xFF] ^ (crc >>> 8);
        }

        return ~crc;
    }

    private static int adler32(byte[] b, int offset, int length) {
        int s1 = 1, s2 = 0;
        int i = offset;
        int exLength = offset + length;
        while (i < exLength) {
            s1 = (s1 + (b[i++] & 0xFF)) % 65521;
            s2 = (s1 + s2) % 65521;
        }
        return (s2 << 16) + s1;
    }

    private static int countBits(int n) {
        int v = 0, bitCount = 0;

        if (n < 0) {
            ++bitCount;
            v = n & 0x7FFFFFFF;
        } else {
            v = n;
        }

        while (v != 0) {
            v &= v - 1;
            bitCount++;
        }
        return bitCount;
    }


    static int findSetBitFrom(long b, int startPos) {
        b = b >> startPos;
        int i = 0;

        while (b != 0) {
            if ((b & 0x1) == 0x01) {
                return i + startPos;
            }
            b = b >> 1;// 逐位右移，直到找到 startPos 之后的第一个 1
            i++;
        }

        // 不存在
        return -1;
    }

/* -----------------------------Bit Operator 算法-------------------------------------------*/

    static int lowestSetBit(long i) {
        if (i == 0) {
            return -1;
        }

        // 将最高位的 1 以下的所有位都置为 1
        i |= i >> 1;
        i |= i >> 2;
        i |= i >> 4;
        i |= i >> 8;
        i |= i >> 16;
        i |= i >> 32;

        // 去掉一位后 1 的个数即为最高位 1 的序号
        return bitCount(i >> 1);
    }

    static int bitCount(long i) {
        i = i - ((i >>> 0x01) & 0x5555555555555555L);// 每 2 位统计 1 的个数
        i = (i >>> 0x02 & 0x3333333333333333L) + (i & 0x3333333333333333L);// 每 4 位统计 1 的个数
        i = (i >>> 4) + i & 0x0F0F0F0F0F0F0F0FL;// 每 8 位统计 1 的个数
        i = i * 0x0101010101010101L;// 各字节累加到最高字节
        return (int) (i >>> 56);
    }


}
