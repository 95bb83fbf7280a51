import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {
  
  // singleton instance
  static PuzzleCanvas instance;
  
  // screen geometry
  static int screenWidth;
  static int screenHeight;
  
  static int centerX;
  
  static int screenWidth2;
  static int screenHeight2;
  
  static String message = "";

  // character image cache
  static Image[] images = new Image[43];
  
  static int counter;
  
  // indices into the bit words of bitsA
  static final int emptyLength = "".length();
  static final int lastIndex = "".length() - 1;
  static final int baseIndex = ((PuzzleCanvas) null).emptyLength;
  static final int cellNextIndex = ((PuzzleCanvas) null).baseIndex + 1;
  static final int cellLastIndex = ((PuzzleCanvas) null).cellNextIndex + 1;
  static final int cellEndIndex = ((PuzzleCanvas) null).cellLastIndex + 1;
  static final int nextIndex = ((PuzzleCanvas) null).cellEndIndexB + 1;
  static final int blockerWord = ((PuzzleCanvas) null).markedWord + 1;
  static final int liftedWord = ((PuzzleCanvas) null).movedWord + 1;

  static final long[] bitsA = new long[((PuzzleCanvas) null).maxStep];
  static final int[]  cellOrder   = new int[36];
  static final long[] bitsC = new long[13];
  static final int[]  pathColors  = new int[13];
  static final int[]  pathLengths = new int[12];
  static final int[]  pathStates  = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  static final int[]  cellTimers  = new int[36];
  static final int[]  cellResults = new int[36];
  
  static int  selectedCell = -1;
  static int  difficulty = 2;
  static boolean fastMode = false;
  static int  groupCount;
  static int  dragRow;
  static int  dragCol;
  static int  selectedSlot = -1;
  static int  shiftColTarget = -1;
  static int  moveDirA;
  static int  bestScore2;
  static int  fadeStep = -1;
  static int  fadeTarget = -1;
  static long animEndTime = 0L;
  static boolean dirtyFlag;
  static int cursorRow2 = -1;
  static int cursorCol2 = 3;
  static int comboMultiplier = 0;
  static int cursorRow3 = -1;
  static int colMask = -1;
  
  // screen state
  static int screenState = 1;
  
  static int boardX;
  static int boardY;
  static int boardSize;
  static final int[] palette;
  static final int[][] levelLayouts;
  static final int[] colLocks;

  static int clipHeight;
  static int maxPathLength;
  static final int[] edgePointsA;
  static final int[] cosTable;
  
  static int paletteIndex;
  static int boardSpan;
  static int boardHalf;
  
  static final Graphics screenGraphics;
  
  private static void paintHighlight(Graphics g) {
    final Graphics graphic = g;
    int width = screenWidth;
    int height = screenHeight;
    if (graphic != screenGraphics) {
      graphic.setColor(0);
      graphic.fillRect(0, 0, width, height);
    }
    if(fastMode) return;
    int col = cursorCol2;
    int row = cursorRow2;
    height = 114;
    width = 114;
    int direction;
    if(Game.gameMode == 9) {
      graphic.setColor(8323072);
      if (col > -1) {
        if ((direction = edgeDirection(col, bitsA)) != 0) {
          graphic.fillRect(boardX + selectedCell % 6 * 19 + 4, boardY, 30, height);
        } else {
          graphic.fillRect(boardX + col * 19 + 4, boardY, 11, height);
        }
      } else if ((direction = lateralDirection(row, bitsA)) != 0) {
        graphic.fillRect(boardX, boardY + selectedCell / 6 * 19 + 4, width, 30);
      } else {
        graphic.fillRect(boardX, boardY + row * 19 + 4, width, 11);
      }
    } else { 
      if (Game.gameMode == 5 || screenState == 1 || screenState == 3) {
        if(dirtyFlag) return;
        graphic.setColor(4744912);
        if(col > -1) {
          if((direction = edgeDirection(col, bitsA)) != 0) {
            graphic.fillRect(boardX + selectedCell % 6 * 19 + 2, boardY, 34, height);
          } else {
            graphic.fillRect(boardX + col * 19 + 2, boardY, 15, height);
          }
        } else {
          if((direction = lateralDirection(row, bitsA)) != 0) {
            graphic.fillRect(boardX, boardY + selectedCell / 6 * 19 + 2, width, 34);
          } else {
            graphic.fillRect(boardX, boardY + row * 19 + 2, width, 15);
          }
        }
      }
    }

    graphic.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintDots(Graphics graphic, int cid, int x, int y) {
    if(hasBits(1L << cid, liftedWord, bitsA)) {
      y -= clipHeight;
    }

    int offset = 0;
    while (offset < 40) {
      graphic.setClip(boardX, boardY, boardSize, boardSize);
      int dotX = x + 9 + colLocks[offset + 0];
      int dotY = y + 9 + colLocks[offset + 1];
      graphic.setColor(16777215);
      graphic.drawLine(dotX, dotY, dotX, dotY);
      offset += 5;
    }

    graphic.setClip(0, 0, screenWidth, screenHeight);
  }
  
  private static void paintCells(Graphics g, int x, int y) {
    int offsetX = x;
    int offsetY = y;
    int width = boardSize;
    int height = boardSize;
    g.setClip(offsetX, offsetY, width, height);

    // draw the 36 cells
    for(int cid = 0; cid < 36; ++cid) {
      long cellMask = 1L << cid;
      boolean hasTile = (bitsA[blockerWord] & cellMask) != 0L;
      if(indexOfBit(cellMask, bitsA) == -1 && !hasBits(cellMask, cellLastIndex, bitsA)) continue;
      int col = cid % 6;
      int row = cid / 6;
      
      // outside the row and column masks cells are only drawn in fast mode
      if(!fastMode)
        if((1 << col & colMask) == 0 && (1 << row & cursorRow3) == 0) continue;

      int elevationA = 0;
      int elevationB = 0;
      int localX = col * 19;
      int localY = row * 19;
      int drawX = x + localX;
      int drawY = y + localY;
      
      // ---- animation drawing ----
      if(fastMode || dragCol == col || shiftColTarget == col) {
        elevationB = bestScore2;
        if(fastMode) {
          if(col % 2 == 0) elevationB = -elevationB;
        }
        
        // cells shifted off one edge reappear on the opposite edge
        if(row == 5 && elevationB < 0) {
          int cellMinus5 = cid - 30;
          if(cid - 6 == selectedCell) {
            paintCell(g, cellMinus5, drawX, elevationB + drawY + 19, -1, false);
            paintCell(g, cellMinus5 + 1, drawX + 19, elevationB + drawY + 19, -1, false);
          } else {
            paintCell(g, cellMinus5, drawX, elevationB + drawY + 19, -1, hasTile);
          }
        } else if(row == 0 && elevationB > 0) {
          int cellPlus5 = cid + 30;
          if(cid == selectedCell) {
            paintCell(g, cellPlus5, drawX, y - 19 + elevationB, -1, false);
            paintCell(g, cellPlus5 + 1, drawX + 19, y - 19 + elevationB, -1, false);
          } else {
            paintCell(g, cellPlus5, drawX, y - 19 + elevationB, -1, hasTile);
          }
        }
      }
      if(dragRow == row || selectedSlot == row) {
        elevationA += moveDirA;
        if(col == 5 && moveDirA < 0) {
          int cellMinus5 = cid - 5;
          int cellMinus5Plus6 = cellMinus5 + 6;
          if(cid - 1 == selectedCell) {
            paintCell(g, cellMinus5, elevationA + drawX + 19, drawY, -1, false);
            paintCell(g, cellMinus5Plus6, elevationA + drawX + 19, elevationB + drawY + 19, -1, false);
          } else {
            paintCell(g, cellMinus5, elevationA + drawX + 19, drawY, -1, hasTile);
          }
        } else if(col == 0 && moveDirA > 0) {
          int cellPlus5 = cid + 6 - 1;
          int cellPlus5Minus5 = cellPlus5 + 6;
          if(cid == selectedCell) {
            paintCell(g, cellPlus5, x - 19 + elevationA, drawY, -1, false);
            paintCell(g, cellPlus5Minus5, x - 19 + elevationA, drawY + 19, -1, false);
          } else {
            paintCell(g, cellPlus5, x - 19 + elevationA, drawY, -1, hasTile);
          }
        }
      }

      drawCell(g, cid, drawX + elevationA, drawY + elevationB, -1, hasTile);
    }

    g.setClip(0, 0, screenWidth2, screenHeight2);
  }
  
  private static void paintPending(Graphics g) {
    int totalWidth = imageWidth(17) * difficulty;
    int drawX = (screenWidth2 - totalWidth) / 2;

    for(int slot = 0; slot < difficulty; ++slot) {
      if(paletteIndex == -1 || paletteIndex != -1 && slot != difficulty - 1) {
        drawChar(g, 17, drawX, 150, 20);
      } else if(paletteIndex != -1) {
        "".charAt(2 * paletteIndex + 1);
        imageHeight(17);
        "".charAt(2 * paletteIndex + 1);
        "".charAt(2 * paletteIndex);
        paletteIndex--;
      }
      
      drawX += imageWidth(17);
    }
  }
  
  private static void paintCross(Graphics g, int x, int y, int sz) {
    g.drawLine(x, y, x + sz, y + sz);
    g.drawLine(x + sz, y, x, y + sz);
    g.drawLine(x, y + sz / 2, x + sz, y + sz / 2);
  }
  
  private static void paintCompletion(Graphics g) {
    for(int cell = 0; cell < 36; ++cell) {
      if(cellTimers[cell] > -1) {
        if(cellTimers[cell] == -1) return;
        if(cellResults[cell] == -1) return;
      }
    }

    g.setClip(0, 0, screenWidth2, screenHeight2);
  }
  
  private static void paintCell(Graphics g, int cell, int x, int y, int charIndex, boolean animated) {
    drawCell(g, cell, x, y, charIndex, animated);
  }
  
  // draws the character of one cell, scrolled by the cell's order unless animated
  private static void drawCell(Graphics g, int ci, int x, int y, int charIndex, boolean animated) {
    int clipX = boardX;
    int clipY = boardY;
    int clipW = boardSize;
    int clipH = boardSize;
    g.setClip(clipX, clipY, clipW, clipH);
    int state;
    if((state = indexOfBit(1L << ci, bitsA)) == -1) return;
    
    int shift = 0;
    int size;
    if(charIndex < 0 && animated) {
      size = 38;
    } else {
      size = 19;
    }
    
    if(!animated) {
      int order;
      if((order = cellOrder[ci]) > boardHalf) {
        order = boardSpan - order;
      }
      shift = order * size;
    }
    int idx;
    if(state >= 0) {
      if(charIndex < 0 && animated) {
        if(ci == selectedCell) {
          g.clipRect(x, y, size, size);
          idx = "".charAt(state);
          drawChar(g, idx, x, y, 20);
        }
      } else {
        if(charIndex >= 0) state = charIndex;
        g.clipRect(x, y, size, size);
        idx = "".charAt(state);
        drawChar(g, idx, x, y - shift, 20);
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  // draws fading markers moving along each group's outline
  private static void paintPaths(Graphics g) {
    for(int group = 0; group < groupCount; ++group) {
      int step = pathStates[group];
      if(step == -1) continue;
      int lastStep = (pathLengths[group] / 2 - 1) * 3;
      int firstTrail = 0;
      int trail = 4;
      int endStep = lastStep + 5 - 1;
      if(step <= 5) {
        firstTrail = 5 - step;
      } else if(step > lastStep) {
        trail = endStep - step;
      }

      int trailLength = trail - firstTrail + 1;
      if(step > lastStep) {
        step = lastStep;
      }

      int phase = step % 3;
      for(int pos = step; pos >= step - trailLength; pos--) {
        int point = pos / 3 * 2;
        int dx = 0;
        int dy = 0;
        if(endStep <= 0) return;

        if(levelLayouts[group][point + 2] == levelLayouts[group][point]) {
          if(levelLayouts[group][point + 1] > levelLayouts[group][point + 3]) {
            dy = -9;
          } else {
            dy = 9;
          }
        } else if(levelLayouts[group][point] > levelLayouts[group][point + 2]) {
          dx = -9;
        } else {
          dx = 9;
        }

        g.setClip(boardX, boardY, boardSize, boardSize);
        int markX = levelLayouts[group][point] - 1 + dx * phase;
        int markY = levelLayouts[group][point + 1] - 1 + dy * phase;
        trail--;
        int brightness = 60 + 20 * trail;
        int colorIndex = pathColors[group];
        if(brightness <= 0) {
          g.setColor(0);
        } else if(colorIndex < 0 || colorIndex >= palette.length) {
          g.setColor(blendColor(0, palette[0], brightness));
        } else {
          g.setColor(blendColor(0, palette[colorIndex], brightness));
        }

        g.drawLine(markX, markY + 1, markX + 2, markY + 1);
        g.drawLine(markX + 1, markY, markX + 1, markY + 2);
        if(phase == 0) {
          phase = 3;
        }
        phase--;
      }
    }

    g.setClip(0, 0, screenWidth, screenHeight);
  }
  
  // mixes two RGB colors, percent 0 gives the first and 100 the second
  private static int blendColor(int from, int to, int percent) {
    if(percent > 100) {
      percent = 100;
    }
    
    int blue = (to & 255) - (from & 255);
    int green = ((to & '\uff00') >> 8) - ((from & '\uff00') >> 8);
    int red = ((to & 16711680) >> 16) - ((from & 16711680) >> 16);
    int result = (from & 255) + (blue * percent) / 100;
    green = ((from & '\uff00') >> 8) + (green * percent) / 100;
    red = ((from & 16711680) >> 16) + (red * percent) / 100;
    result |= (green << 8);
    result |= (red << 16);
    return result;
  }
  
  // collects the outline edges of each group and chains them into a closed path
  private static void buildPathPoints() {
    for(int group = 0; group < groupCount; ++group) {
      int last = -1;
      comboMultiplier |= 1 << group;
      pathStates[group] = 0;

      for(int cell = 0; cell < 36; ++cell) {
        if((bitsC[group] & 1L << cell) != 0L) {
          int col = cell % 6;
          int row = cell / 6;
          if(row == 0 || (bitsC[group] & 1L << cell - 6) == 0L) {
            edgePointsA[(++last)] = boardX + col * 19;
            edgePointsA[(last + 1)] = boardY + row * 19;
            cosTable[last] = boardX + col * 19 + 19;
            cosTable[(last + 1)] = boardY + row * 19;
            ++last;
          }

          if(col == 0 || (bitsC[group] & 1L << cell - 1) == 0L) {
            edgePointsA[(++last)] = boardX + col * 19;
            edgePointsA[(last + 1)] = boardY + row * 19 + 19;
            cosTable[last] = boardX + col * 19;
            cosTable[(last + 1)] = boardY + row * 19;
            ++last;
          }

          if(row == 5 || (bitsC[group] & 1L << cell + 6) == 0L) {
            edgePointsA[(++last)] = boardX + col * 19 + 19;
            edgePointsA[(last + 1)] = boardY + row * 19 + 19;
            cosTable[last] = boardX + col * 19;
            cosTable[(last + 1)] = boardY + row * 19 + 19;
            ++last;
          }

          if(col == 5 || (bitsC[group] & 1L << cell + 1) == 0L) {
            edgePointsA[(++last)] = boardX + col * 19 + 19;
            edgePointsA[(last + 1)] = boardY + row * 19;
            cosTable[last] = boardX + col * 19 + 19;
            cosTable[(last + 1)] = boardY + row * 19 + 19;
            ++last;
          }
        }
      }

      int count = 0;
      levelLayouts[group][count++] = edgePointsA[0];
      levelLayouts[group][count++] = edgePointsA[1];
      levelLayouts[group][count++] = cosTable[0];
      levelLayouts[group][count++] = cosTable[1];

      int point;
      for(point = 2; point != last + 3; point += 2) {
        for(int edge = 2; edge < last; edge += 2) {
          if(levelLayouts[group][point] == edgePointsA[edge] && levelLayouts[group][point + 1] == edgePointsA[edge + 1]) {
            levelLayouts[group][count++] = cosTable[edge];
            levelLayouts[group][count++] = cosTable[edge + 1];
          }
        }
      }

      if(point > maxPathLength) {
        maxPathLength = point;
      }

      pathLengths[group] = point;
    }
  }
  
  private static void paintRings(Graphics g) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    g.setClip(boardX, boardY, boardSize, boardSize);
    int total = scoreBoardSlots(bitsA);
    int tileId = -1;
    int animRing = 0;

    for(int slot = 0; slot < total; ++slot) {
      int size = 19;
      int ringX = boardX;
      int ringY = boardY;
      if((tileId = findSetBitFrom(bitsA[cellNextIndex], tileId + 1)) == -1) {
        return;
      }

      ringY += tileId / 6 * 19;
      ringX += tileId % 6 * 19;
      if((animEndTime & 1L << tileId) != 0L) {
        ++animRing;
        if(animRing != 2 && fadeStep != -1) {
          if(animRing == 1) {
            size = 19 + fadeStep;
          }
        } else {
          size = 19 + fadeTarget;
        }

        int max = Math.max(size / 19, 4);
        g.setColor(8355711);
        g.drawArc(ringX, ringY, size, size, 0, 360);

        int ring;
        for(ring = 1; ring <= max; ++ring) {
          g.setColor(15921906);
          g.drawArc(ringX + ring, ringY + ring, size - ring * 2, size - ring * 2, 0, 360);
        }

        for(ring = 1; ring <= max; ++ring) {
          g.setColor(11382189);
          g.drawArc(ringX + ring, ringY + ring, size - ring * 2, size - ring * 2, max - ring, 90 + max - ring * 3);
        }

        for(ring = 1; ring <= max; ++ring) {
          g.setColor(12237498);
          g.drawArc(ringX + ring, ringY + ring, size - ring * 2, size - ring * 2, 190 + max - ring, 70 + max - ring * 4);
        }

        g.setColor(8355711);
        g.drawArc(ringX + max + 1, ringY + max + 1, size - max * 2, size - max * 2, 0, 360);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
  }
  
  // draws the tile image on each occupied cell that is not animating
  private static void paintTiles(Graphics g) {
    int total;
    if((total = scoreBoardSlots(bitsA)) == 0) return;
    int idx = -1;

    for(int slot = 0; slot < total; ++slot) {
      g.setClip(boardX, boardY, boardSize, boardSize);
      int tileX = boardX;
      int tileY = boardY;
      int tile;
      if((tile = findSetBitFrom(bitsA[cellNextIndex], idx + 1)) == -1) {
        return;
      }
      
      tileY += tile / 6 * 19;
      tileX += tile % 6 * 19;
      if(Game.gameMode == 9) {
        if(dragCol != tile % 6 && shiftColTarget != tile % 6) {
          if(dragRow == tile / 6 || selectedSlot == tile / 6) {
            tileX += moveDirA;
          }
        } else {
          tileY += bestScore2;
        }
      }

      if((animEndTime & 1L << tile) != 0L) {
        idx = tile;
        continue;
      }

      g.clipRect(tileX, tileY, imageWidth(40), imageHeight(40));
      drawChar(g, 40, tileX, tileY, 20);

      idx = tile;
    }

    g.setClip(0, 0, screenWidth2, screenHeight2);
  }
}
