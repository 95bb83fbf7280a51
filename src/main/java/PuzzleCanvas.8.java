import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;
    static int screenWidth2;
    static int screenHeight2;
    static boolean paused = false;
    static int speed = 1;
    static int lastKey = 0;
    static String statusText = "";
    static int viewX;
    static int viewY;
    private static boolean initialized;
    static final int[] fontStyles = {0, 1, 2, 4};
    static final int[] fontFaces = {Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL};
    static String[] eventQueue;
    static String[] eventLabels;
    static boolean[] optionFlags;
    static int markX;
    static int markY;

    // indices of the bit planes in bitsA
    static final char lastBitChar = (char) (bitCount - 1);
    static final int overlayPlane = basePlane + 1;
    static final int lockedPlane = flagPlane + 1;
    static final int glowPlane = lockedPlane + 1;
    static final int bonusPlane = glowPlane + 1;
    static final int frozenPlane = bonusPlane + 1;
    static final int stonePlane = frozenPlane + 1;
    static final int chainPlane = stonePlane + 1;
    static final int crackPlane = chainPlane + 1;
    static final int pendingPlane = selectPlane + 1;
    static final int hiddenPlane = clearPlane + 1;
    static final int fallingPlane = dropPlane + 1;
    static final int[] colBuffer = new int[4];
    static final int bitMask = (1 << bitCount) - 1;
    static final long[] bitsA = new long[planeCount];
    static final int[] slotValues = new int[13];
    static final int[] cellStates = new int[36];
    static int selectedCell = -1;
    static boolean actionLatched = false;
    static int dragColumn = -1;
    static int dragCount = -1;
    static int dragRow = -1;
    static long bitSeed = 0L;
    static int fallTimer = 0;
    static int progressBase;
    static int boardX;
    static int boardY;
    static int barIcon;
    static int boardSize;
    static final int[] palette;
    static final int[][] gridTable;
    static final int[] particleData;
    static int clipX;
    static int clipY;
    static boolean blinkOn;
    static int angle;
    static Image backBuffer;
    static Image iconImage;
    static Image backgroundImage;
    static Image badgeImage;
    static boolean refreshPending;
    static boolean forceRedraw;
    static boolean hasPlayed;
    static boolean buffered;
    static int lastProgress;
    private static boolean initialized2;
    private static Player currentPlayer;
    private static String[] sessionNames;
    private static Object[] sessionValues;
    private static String saveBuffer;
    private static final String[] dialogTexts;
    private static boolean soundLooping;
    private static int dialogSelected;
    private static int dialogCursor;
    private static int dialogFirst;
    private static int dialogLast;
    private static boolean dialogOpen;
    static int[] choiceValues;
    static int choiceIndex;
    static int activeMenu;

    private static void drawCells(Graphics graphics, int shift, int originX, int originY) {
        final int dx = originX;
        final int dy = originY;

        graphics.setClip(dx, dy, 114, 114);

        buffered = true;

        if (Game.animStep == 6) {
            angle = 0;
        }

        angle += Game.animStep;

        for (int cell = 0; cell < 36; ++cell) {
            final int planesize = 6;
            final boolean selected;

            final long s = 1L << cell;
            int bitIndex = indexOfBit(s, bitsA);
            if (bitIndex < 0) continue;

            final int col = cell % planesize;

            final int x = dx + col * 19;
            final int y;

            int visibleHeight;
            int maxHeight;
            int rise;
            int span;
            int floorY;
            int offset;

            if ((selectedCell == cell)) {
                selected = true;
            } else {
                selected = false;

                // cells flagged in the hidden plane are skipped unless selected
                if ((bitsA[hiddenPlane] & s) != 0L) continue;
            }

            if (cellStates[cell] >= 0) {
                if ((bitsA[fallingPlane] & (1L << cell)) == 0L) {
                    floorY = (cellStates[cell]) * 19;
                    maxHeight = angle;
                    visibleHeight = dy + (cell / 6) * 19 + Math.min(maxHeight, floorY);
                } else {
                    floorY = (cellStates[cell]) * 19;
                    maxHeight = -Game.maxOffset;
                    visibleHeight = dy + (cell / 6) * 19 + Math.min(maxHeight, floorY);
                }
                y = visibleHeight;
            } else {
                // negative entries pack a rise in the high 16 bits and a span in the low 16 bits
                rise = -cellStates[cell] >> 16;
                span = -cellStates[cell] & 0xFFFF;

                offset = Math.min(-rise * 20 + shift * 3, 0);
                if (actionLatched && col == dragColumn) {
                    floorY = (span + dragCount) * 19;
                    maxHeight = +offset + angle;
                    visibleHeight = dy + (-19 * rise) + Math.min(angle+offset, floorY) - dragCount * 19;
                } else if ((bitsA[fallingPlane] & (bitSeed << cell % 6)) == 0L) {
                    floorY = (span) * 19;
                    maxHeight = +offset + angle;
                    visibleHeight = dy + (-19 * rise) + Math.min(angle+offset, floorY);
                } else {
                    floorY = (span) * 19;
                    maxHeight = -Game.maxOffset - (20 * rise);
                    visibleHeight = dy + (-19 * rise) + Math.min(floorY, maxHeight);
                }
                y = visibleHeight;
            }
            if (maxHeight < floorY) {
                buffered = false;
            }

            if (hasBits(1L << cell, fallingPlane, bitsA)) {
            }

            drawCell(graphics, cell, x, y, -1, selected);

            if (hasBits(s, overlayPlane, bitsA)) {
                graphics.setClip(dx, dy, 114, 114);
                graphics.clipRect(x, y, imageWidth(40), imageHeight(40));
                drawChar(graphics, 40, x, y, 20);
            }            
        }

        if (!actionLatched && selectedCell >= 0 && dragColumn >= 0) {
            final int planesize = 6;

            for (int k0 = 0; k0 < dragCount; ++k0) {
                int idx = k0;
                
                int col = dragColumn;
                int bx  = dx + col * 19;
            
                int l  = (dragCount - idx) + dragRow;
                int y1 = -19*l;
                int y2 = dragRow+dragCount; 
                int by = dy+y1+Math.min(angle, y2*19);
                
                paintCell(graphics, planesize * idx + col, bx, by, colBuffer[dragCount-idx-1], false);
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawProgressBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (Game.screen != 4 && !Game.hudHidden) {
            int level   = Math.max(Game.level, 1);
            int y = 96;
            
            if (Game.screen != 3) {
                if (level < 10) {
                    y += 2;
                } else {
                    y -= 2;
                }
                drawNumber(graphics, level, y+1, 138, 4);
            } else {
                if (level-4 < 10) {
                    y += 3;
                }
                drawNumber(graphics, level-4, y, 137, 4);
            }
        }
        int fallScore = fallTimer - progressBase;
        int digits = 2;
        int fillX_offset = 120 - measureNumber(fallScore, digits);

        if ((lastProgress != fallScore) || hasPlayed) {
            graphics.setColor(0);
            graphics.fillRect(64, 1, 56, 12);
        }
        graphics.setColor(0xFFFF00);

        graphics.drawRect(64, 1, 56, 12);

        if ((lastProgress != fallScore) || hasPlayed) {
            drawNumber(graphics, fallScore, fillX_offset - 2, barIcon, digits);
        }

        lastProgress = fallScore;
        hasPlayed = false;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawParticles(Graphics graphics) {
        int x_offset     = boardX;
        int width   = boardSize;
        int y_offset     = boardY;

        graphics.setClip(x_offset, y_offset, boardSize, boardSize);

        if (particleData[0] == -1) return;

        int animate   = 1;
        int side    = 3;
        int addRandom   = 1;
        int max_diff  = 4;
        int n = 0;

        for (int i=0; i<particleData.length; i += 4) {
            if (particleData[i+2] >= 0) {
                particleData[i+2] -= animate;
                particleData[i+3] += addRandom;
                int a = (particleData[i+3] % max_diff);

                "".charAt(2*a+1);
                "".charAt(2*a  );
                "".charAt(2*a+1);

                final int R_MASK = (1 << 8) - 1;

                graphics.setColor(0xFFFF00 | R_MASK/(4-(Game.frame%max_diff)));
                int y = particleData[i+1]-side;
                int x = particleData[i+0]-side;

                if (y < y_offset  ) y  = y_offset + 1;
                if (x < x_offset  ) x  = x_offset + 1;
                if (x > boardX + width -side-1) x = boardX + width -side-1;
                if (y > y_offset+width-side-1) y = y_offset+width- side-1;

                paintCross(graphics, x, y, side);
            } else {
                particleData[i+0] = -1;
                particleData[i+1] = -1;
                particleData[i+2] = -1;
                particleData[i+3] = -1;
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    
    static void spawnParticle(int x, int y, int time) {
        for (int i=0; i<particleData.length; i += 4) {
            if (particleData[i] < 0) {
                particleData[i+0] = x;
                particleData[i+1] = y;
                particleData[i+2] = time;
                particleData[i+3] = randomInt(4);
                break;
            }
        }
    }
    
    private static void drawMenu2(Graphics graphics) {
        if (Game.activeIndex >= 0) {
            drawFrame(graphics, false);

            drawTextLines(graphics, 11, 36, 2);
        }
    }

    private static void drawSlantedBar(Graphics graphics, int x, int y, int orientation, int length, int color) {
        if (color >= 0) {
            graphics.setColor(color);
        }

        for (int i=0; i<length/2; ++i) {
            if (orientation == 2) {
                graphics.drawLine(x+i, y+i, x+i, y+i+length-2*i);
            } else if (orientation == 1) {
                graphics.drawLine(x-i, y+i, x-i, y+i+length-2*i);
            } else if (orientation == 3) {
                graphics.drawLine(x+i, y-i, x+i+length-2*i, y-i);
            } else {
                graphics.drawLine(x+i, y+i, x+i+length-2*i, y+i);
            }
        }
    }

    private static void loadImages() {
        try {
            backBuffer     = Image.createImage("");
            iconImage = Image.createImage("");
            backgroundImage  = Image.createImage("");
            badgeImage = Image.createImage("");
        } catch (Exception e) {
        }
    }

    private static void releaseImages() {
        backBuffer     = null;
        iconImage = null;
        backgroundImage  = null;
        badgeImage = null;
    }

    private static void drawLoadingScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth2, screenHeight2);

        int progressWidth = screenWidth2 * 80 / 100;
        int y;

        if (backBuffer != null) {
            int splashSpacing = 10; 
            int t = backBuffer.getHeight();
            final int splashBarHeight = 10;
            int totalHeight = t + splashSpacing + splashBarHeight;
            int splashTop = (screenHeight2 - totalHeight) / 2;
            int iconTop = splashTop + 110;
            int iconY_offset = iconTop;
            int adjacentY = iconTop;

            drawImageIfPresent(graphics, backBuffer, screenWidth2/2, splashTop, Graphics.TOP|Graphics.HCENTER);

            y = splashTop + (totalHeight-10);

            if (badgeImage != null || iconImage != null || backgroundImage != null ) {
                int iconLeft = (screenWidth2-backBuffer.getWidth())/2;
                int iconX_offset = iconLeft;
                int allign = iconLeft;

                // the small icons shift by a few pixels during parts of the load
                if (activeMenu < 15) {
                    iconX_offset -= 2;
                    allign -= 2;
                    iconY_offset += 2;
                    adjacentY += 2;
                } else {
                    if (activeMenu >= 20) {
                        if (activeMenu < 35) {
                            iconY_offset += 2;
                            adjacentY += 2;
                        } else if (activeMenu >= 55 && activeMenu < 80) {
                            iconX_offset += 2;
                            allign += 2;
                            iconY_offset += 2;
                            adjacentY += 2;
                        }
                    }
                }

                boolean effect1 = (activeMenu%10) == 0;

                if (!effect1) {
                    graphics.setClip(10+iconLeft, iconTop-4, badgeImage.getWidth(), badgeImage.getHeight());
                    drawImageIfPresent(graphics, badgeImage, 10+iconLeft, iconTop-4, Graphics.TOP|Graphics.LEFT);

                    graphics.setClip(14+iconX_offset, iconY_offset, 6, 6);
                    drawImageIfPresent(graphics, iconImage, 14+iconX_offset, iconY_offset-24, Graphics.TOP|Graphics.LEFT);

                    graphics.setClip(23+allign, adjacentY, 6, 6);
                    drawImageIfPresent(graphics, iconImage, 23+allign, adjacentY-24, Graphics.TOP|Graphics.LEFT);
                } else {
                    graphics.setClip(14+iconLeft-4, iconTop-4, backgroundImage.getWidth(), backgroundImage.getHeight());
                    drawImageIfPresent(graphics, backgroundImage, 14+iconLeft-4, iconTop-4, Graphics.TOP|Graphics.LEFT);
                }
            }
        } else {
            y = (screenHeight2 - 10) / 2;
        }

        if (activeMenu > 0) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0x888888);
            graphics.fillRoundRect((screenWidth2-progressWidth)/2, y, progressWidth, 10, 3, 3);

            drawGradientBar(graphics, (screenWidth2-progressWidth)/2, y+1, progressWidth/2, 7, 0x88, 0x88, 0x88, 0xEE, 0xEE, 0xEE, false);
            drawGradientBar(graphics, (screenWidth2-progressWidth)/2+progressWidth/2, y+1, progressWidth/2, 7, 0xEE, 0xEE, 0xEE, 0x88, 0x88, 0x88, false);

            int fillWidth = Math.min(activeMenu*(progressWidth-2)/100, progressWidth-2);

            graphics.setColor(0xCC0000);
            graphics.fillRoundRect((screenWidth2-progressWidth)/2+1, y+1, fillWidth, 8, 3, 3);
        }
    }

    private static void stopBlink() {
        blinkOn = false;
        hasPlayed = true;
    }

    private static void startBlink() {
        clipY++;
        blinkOn = true;
    }

    static int countTiers() {
        int n = 0;
        for (int i=0; i<=clipX; i += 200 + 10 * n) {
            n++;
        }
        return n-1;
    }

    private static void drawIndicators(Graphics graphics) {
        int d = countTiers() % ("".length() + 1);
        if (d == 0) {
            if ((countTiers()) <= 0 || clipY == 0) {
                clipY = 0;
            }else {
                forceRedraw = true;
            }
        }
        if (d > clipY) {
            startBlink();
        }
        if (blinkOn) d--;
        if (forceRedraw) {
            d = "".length();
        }
        for (int i=0; i<d; i++) {
            if (i == palette.length) {
                graphics.setColor(palette[0]);
            } else {
                graphics.setColor(palette[i]);
            }
            int x = centerX - 7 * "".length() / 2 + 7 * i, y = screenHeight - 7 - 2;
            graphics.setClip(x, y, 5, 5);
            graphics.fillRect(x+1, y+1, 3, 3);
            graphics.drawLine(x+2, y, x+2, y);
            graphics.drawLine(x, y+2, x, y+2);
            graphics.drawLine(x+4, y+2, x+4, y+2);
            graphics.drawLine(x+2, y+4, x+2, y+4);
        }
        if (blinkOn) {
            stopBlink();
        }
        if (refreshPending) {
            clearRefresh();
        }
    }

    private static void clearRefresh() {
        refreshPending = false;
        hasPlayed = true;
    }

    public static void setMusicEnabled(boolean enabled) {
        initialized2 = enabled;
    }

    public static boolean isMusicEnabled() {
        return initialized2;
    }

    public static void stopSound() {
        playSound(-1, 1);
        if (currentPlayer != null) {
            currentPlayer.close();
            currentPlayer = null;
        }
    }

    private static void loadSoundData(int eventId, boolean forceLoad) {
        try {
            DataInputStream in = new DataInputStream(saveBuffer.getClass().getResourceAsStream(saveBuffer));
            int count = in.readUnsignedByte();
            in.readUnsignedShort();
            for (int i=0; i<count; i++) {
                int mask = in.readInt();
                int[] indices = new int[in.readUnsignedByte()];
                int type = in.readUnsignedByte();
                int padding = in.readUnsignedByte();
                for (int j=0; j<indices.length; j++) {
                    indices[j] = in.readUnsignedByte();
                    in.skip(padding);
                }
                byte[] data = null;
                if (type == (1<<1)) {
                    String url = in.readUTF();
                    for (int j=0; j<indices.length; j++) {
                        sessionNames[indices[j]] = url;
                    }
                } else {
                    int length = in.readUnsignedShort();
                    if (forceLoad || (mask & (1 << eventId)) != 0) {
                        data = new byte[length];
                        readFully(in, data, 0, length);
                    } else {
                        in.skip(length);
                    }
                }
                for (int j=0; j<indices.length; j++) {
                    sessionValues[indices[j]] = data;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public static void playSound(int index, int mode) {
        controlSound(index, mode, 0);
    }

    public static void controlSound(int index, int mode, int loopCount) {
        switch (mode) {
            case 0:
                if (initialized2 && index >= 0 && index < sessionValues.length) {
                    try {
                        char kind = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(index);
                        if (kind != -1) {
                            playSound(-1, 1);
                            soundLooping = (loopCount & 1) != 0;
                            ByteArrayInputStream sound = null;
                            if (sessionValues[index] == null) {
                                currentPlayer = Manager.createPlayer(sessionNames[index]);
                            } else {
                                currentPlayer = Manager.createPlayer(sound = new ByteArrayInputStream((byte[])sessionValues[index]), dialogTexts[kind]);
                            }
                            if (currentPlayer != null) {
                                currentPlayer.realize();
                                currentPlayer.prefetch();
                                if (soundLooping) {
                                    currentPlayer.setLoopCount(-(0+1));
                                } else {
                                    currentPlayer.setLoopCount((0)+1);
                                }
                                currentPlayer.start();
                            }
                            if (sound != null) {
                                sound.close();
                            }
                        }
                        dialogSelected = index;
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                dialogSelected = -1;
            case 2:
                try {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                        currentPlayer.deallocate();
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                    if (soundLooping) {
                        dialogCursor = dialogSelected;
                    }
                    dialogSelected = -1;
                } catch (Exception e) {
                }
                break;
            case 3:
                if (initialized2) {
                    if (dialogCursor != -1) {
                        if (soundLooping) {
                            controlSound(dialogCursor, 0, 1);
                        }
                        dialogCursor = -1;
                    }
                } else {
                    playSound(-1, 1);
                }
                break;
        }
    }

    private static void drawGradientBar(Graphics graphics, int x, int y, int width, int height, int startR, int startG, int startB, int endR, int endG, int endB, boolean horizontal) {
        int size = horizontal ? height : width;
        int precision = 10000;
        int dr = (precision*(endR-startR)/size);
        int dg = (precision*(endG-startG)/size);
        int db = (precision*(endB-startB)/size);
        int r = precision*startR;
        int g = precision*startG;
        int b = precision*startB;
        for (int i=0; i<size; i++) {
            graphics.setColor(r/precision, g/precision, b/precision);
            if (horizontal) {
                graphics.drawLine(x, y+i, x+width, y+i);
            } else {
                graphics.drawLine(x+i, y, x+i, y+height);
            }
            r += (dr);
            g += (dg);
            b += (db);
        }
    }

    static void applyDisplayMode(boolean paused, int speed, int lastKey) {
        PuzzleCanvas.paused = paused;
        PuzzleCanvas.speed = speed;
        PuzzleCanvas.lastKey = lastKey;
        updateScreenSize();
    }

    private static void refreshKeyCode() {
        choiceIndex = getFontHeight(0);
    }

    private static int mapKeyToMask(int keyCode) {
        int a = 0;
        switch(keyCode) {
            case Canvas.KEY_NUM0: case Canvas.KEY_NUM1: case Canvas.KEY_NUM2: case Canvas.KEY_NUM3: case Canvas.KEY_NUM4: case Canvas.KEY_NUM5: case Canvas.KEY_NUM6: case Canvas.KEY_NUM7: case Canvas.KEY_NUM8: case Canvas.KEY_NUM9:
                a |= 1 << (keyCode-Canvas.KEY_NUM0); break;
            case Canvas.KEY_STAR:
                a |= 0x400; break;
            case Canvas.KEY_POUND:
                a |= 0x800; break;
        }
        boolean b = false;
        if (!dialogOpen || keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            for (int i=0; i<"\ufffa\ufff9123456789".length(); i++) {
                if (keyCode == (short) "\ufffa\ufff9123456789".charAt(i)) {
                    a |= 1 << "".charAt(i);
                    b = true;
                }
            }
            int f = 0;
            if (instance != null) {
                try {
                    f = instance.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                }
            }
            if (!b) {
                switch (f) {
                    case Canvas.LEFT: a |= 0x1000; break;
                    case Canvas.UP: a |= 0x4000; break;
                    case Canvas.FIRE: a |= 0x10000; break;
                    case Canvas.RIGHT: a |= 0x2000; break;
                    case Canvas.DOWN: a |= 0x8000; break;
                }
            }
        }
        if ((a & 0x400000) != 0 && choiceValues[0] < 0) {
            a &= ~0x400000;
        }
        if ((a & 0x800000) != 0 && choiceValues[1] < 0) {
            a &= ~0x800000;
        }
        return a;
    }

    private static void pressKey(int keyCode) {
        int mask = mapKeyToMask(keyCode);
        dialogLast |= mask;
        dialogFirst |= mask;
    }

    static int takePressedKeys() {
        int keys = dialogLast;
        dialogLast = 0;
        return keys;
    }

    static int getHeldKeys() {
        return dialogFirst;
    }

    private static void releaseKey(int keyCode) {
        dialogFirst &= (~mapKeyToMask(keyCode));
    }
}
