import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas 
{
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int offsetX;
    static int offsetY;
    static int screenWidth2;
    static int screenHeight2;
    
    static int speed = 1;

    static int lastKey = 0;

    static boolean hidden = false;
    
    static boolean isDirty = false;

    static String message = "/i";

    static Image[] images = new Image[43];
    static String[] strings = new String[136];

    static int textColor = 0x00ffffff;

    static String message2;

    static int lineCount;
    static int firstLine;
    static int visibleLines;
    static int lastLine;
    static int scrollPause;

    static final int[] anchorMasks = new int[] { 8, 0, 16 };
    static final int[] bitMasks = new int[] { 0, 1, 2, 4 };
    static final int[] fontFaces = new int[] { 0, 32, 64 };

    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] lines;
    static int[] lineOffsets;
    static int[] lineLengths;
    static int stateValue;

    // indices of the bit layers held in each board array
    static final int baseIndex = firstLayer;
    static final int cellNextIndex = baseIndex + 1;
    static final int layer2 = cellNextIndex + 1;
    static final int layer3 = layer2 + 1;
    static final int layer4 = layer3 + 1;
    static final int layer5 = layer4 + 1;
    static final int layer6 = layer5 + 1;
    static final int layer7 = layer6 + 1;
    static final int layer8 = layer7 + 1;
    static final int layer9 = layer8 + 1;
    static final int overlayNextLayer = overlayLayer + 1;
    static final int blockerWord = lockLayer + 1;

    // board cells are numbered row * 6 + column
    static final long[] bitsA = new long[layerCount];
    static final long[] bitsB2 = new long[layerCount];
    static final int[] boardCells = new int[36];
    static final long[] bitsC = new long[13];
    static final int[] groupValues = new int[13];
    static final boolean[] enabled13 = new boolean[13];
    static final int[] cellValues = new int[30];
    static final boolean[] active30 = new boolean[30];
    static final int[] cellResults = new int[36];

    static int maxBonusThreshold = 0;
    static int bonusThreshold = 0;
    static boolean active = true;
    static int selectedCell = -1;
    static boolean hasSeven = false;
    static boolean hasEight = false;
    static long frameTime = 0L;
    static boolean flagThree = false;
    static boolean flagFour = false;
    static boolean fastMode = false;
    static long columnMask = 0L;
    static int groupCount;
    static int activeRow;
    static int activeColumn;
    static int partnerRow = -1;
    static int partnerColumn = -1;
    static int moveDirA;
    static int moveColsDirA;
    static int comboIndex = -1;
    static int comboLevel = 1;
    static int fadeStep = -1;
    static int fadeTarget = -1;
    static long animEndTime = 0L;
    static int frameCounter;
    static boolean dirtyFlag;
    static int rowIndex2 = -1;
    static int colIndex2 = 3;
    static boolean skipSpawn = false;
    static boolean boardFull = false;
    static int shiftStep = 0;
    static int cursorRow = -1;
    static int cursorCol = -1;
    static int flags;
    static boolean menuOpen = false;
    static int flagsCopy;
    static int menuId;
    static final boolean[] isSet = new boolean["UVWXYZ[\\]^_`abcdef".length()];
    static final int[] keyCodes = new int["UVWXYZ[\\]^_`abcdef".length()];
    static int keyIndex = 0;
    static final String[] menuItems = new String[32];
    static int itemCount;
    static int labelPos;
    static int tickCounter;
    static int screenState = 1;
    static int lastSelect = -1;
    static int colorSlot = 0;
    static int colorValue = 0;
    static int scrollDelay;
    static final int[] cacheTable = new int[16];
    static int hoverIndex = 0;
    static int rankCount;
    static boolean inputSeen = true;
    static int boardX;
    static int boardY;
    static final int[][] layoutTable;
    static boolean needsRefresh;
    static int modeScore;

    static void handleDirectionInput(boolean key) 
    {
        if (key) 
        {
            int arrayDir = lateralDirection(rowIndex2, bitsA);

            activeRow = rowIndex2;
            activeColumn = -1;
            if (arrayDir != 0) 
            {
                partnerRow = activeRow + arrayDir;
            } 
            else 
            {
                partnerRow = -1;
            }

            boolean rowPrev = (Game.keysPressed & 0x1000) != 0;

            if (rowPrev || isTimerDue(4096, 5)) 
            {
                moveDirA = -5;
                Game.feedback(9);
                setScreen(0);
                return;
            }

            boolean rowNext = (Game.keysPressed & 0x2000) != 0;

            if (rowNext || isTimerDue(8192, 5)) 
            {
                moveDirA = 5;
                Game.feedback(9);
                setScreen(0);
            }
        } 
        else 
        {
            int arrayDir = edgeDirection(colIndex2, bitsA);

            activeRow = -1;
            activeColumn = colIndex2;
            if (arrayDir != 0) 
            {
                partnerColumn = activeColumn + arrayDir;
            } 
            else 
            {
                partnerColumn = -1;
            }

            boolean colPrev = (Game.keysPressed & 0x4000) != 0;

            if (colPrev || isTimerDue(16384, 5)) 
            {
                moveColsDirA = -5;
                setScreen(0);
                Game.feedback(9);
                return;
            }

            boolean colNext = (Game.keysPressed & 0x8000) != 0;

            if (colNext || isTimerDue(32768, 5)) 
            {
                moveColsDirA = 5;
                setScreen(0);
                Game.feedback(9);
            }
        }
    }

    static int findBestMove(int index, long[] arr1, long[] arr2) 
    {
        if (isCellBlocked(arr1, index)) 
        {
            return -1;
        }

        if (edgeDirection(index, arr1) == 0) 
        {
            for (int movesLeft = 1; movesLeft < 7; movesLeft++) 
            {
                moveColumn(index, false, arr1, false);
                if (groupCount > 0) 
                {
                    return movesLeft;
                }
            }
            return -1;
        }

        int prevIndex = selectedCell;
        int movesToTop = selectedCell / 6;
        int movesToBottom = 4 - (selectedCell / 6);

        int bestScore = -1;
        if (movesToTop != 0) 
        {
            bestScore = searchMoves(index, arr1, prevIndex, movesToTop, false);
        }
        if (bestScore <= 0 && movesToBottom != 0) 
        {
            if (movesToTop != 0) 
            {
                System.arraycopy(arr2, 0, arr1, 0, arr1.length);
            }

            //search the other direction
            bestScore = searchMoves(index, arr1, prevIndex, movesToBottom, true);
        }
        selectedCell = prevIndex;
        return bestScore;
    }

    static int findBestMoveFallback(int index, long[] arr1, long[] arr2) 
    {
        if (isCellOccupied(arr1, index)) 
        {
            return -1;
        }

        if (lateralDirection(index, arr1) == 0) 
        {
            for (int movesLeft = 1; movesLeft < 7; movesLeft++) 
            {
                moveRow(index, false, arr1, false);
                if (groupCount > 0) 
                {
                    return movesLeft;
                }
            }
            return -1;
        }

        int prevIndex = selectedCell;
        int movesToLeft = selectedCell % 6;
        int movesToRight = 4 - (selectedCell % 6);

        int bestScore = -1;
        if (movesToLeft != 0) 
        {
            bestScore = searchMovesAlt(index, arr1, prevIndex, movesToLeft, false);
        }
        if (bestScore <= 0 && movesToRight != 0) 
        {
            if (movesToLeft != 0) 
            {
                System.arraycopy(arr2, 0, arr1, 0, arr1.length);
            }

            //search the other direction
            bestScore = searchMovesAlt(index, arr1, prevIndex, movesToRight, true);
        }
        selectedCell = prevIndex;
        return bestScore;
    }

    // shifts the row and looks for a group that lies in that row; 256 is added when it was found in the first direction
    static int searchMovesAlt(int index, long[] bits, int prevIndex, int numMoves, boolean rNext) 
    {
    	if(isCellOccupied(bits, index))
    	{
    		return -1;
    	}

        if (rNext) 
        {
        	selectedCell = prevIndex;
            for (int movesLeft = 1; movesLeft < numMoves + 1; movesLeft++) 
            {
                moveRow(index, true, bits, false);
                if (groupCount > 0) 
                {
                    if (findSetBitFrom(bitsC[0], index * 6) / 6 == index) 
                    {
                    	selectedCell = prevIndex;
                        return movesLeft + 256;
                    }
                    rNext = false;
                }
            }
        }
        if (!rNext) 
        {
            for (int movesLeft = 1; movesLeft < numMoves + 1; movesLeft++) 
            {
                moveRow(index, false, bits, false);
                if (groupCount > 0 && findSetBitFrom(bitsC[0], index * 6) / 6 == index) 
                {
                	selectedCell = prevIndex;
                    return movesLeft;
                }
            }
        }
        selectedCell = prevIndex;
        return -1;
    }

    // shifts the column and looks for a group that lies in that column; 256 is added when it was found in the first direction
    static int searchMoves(int index, long[] bits, int prevIndex, int numMoves, boolean rNext) 
    {
    	if(isCellBlocked(bits, index))
    	{
    		return -1;
    	}
    	
        if (rNext) 
        {
        	selectedCell = prevIndex;
            for (int movesLeft = 1; movesLeft < numMoves + 1; movesLeft++) 
            {
                moveColumn(index, true, bits, false);
                if (groupCount > 0) 
                {
                    if (findSetBitFrom(bitsC[0] & columnMask << index, 0) % 6 == index) 
                    {
                    	selectedCell = prevIndex;
                        return movesLeft + 256;
                    }
                    rNext = false;
                }
            }
        }
        if (!rNext) 
        {
            for (int movesLeft = 1; movesLeft < numMoves + 1; movesLeft++) 
            {
                moveColumn(index, false, bits, false);
                if (groupCount > 0 && findSetBitFrom(bitsC[0] & columnMask << index, 0) % 6 == index) 
                {
                	selectedCell = prevIndex;
                    return movesLeft;
                }
            }
        }
        selectedCell = prevIndex;
        return -1;
    }
    
    
    static boolean spawnBonus(long[] array) 
    {
        if (skipSpawn) 
        {
            skipSpawn = false;
            return false;
        }

        if (Game.spawnDisabled || Game.mode == 4 || Game.state == 3) 
        {
            return false;
        }

        if (!active || bonusThreshold == 0 || animEndTime != 0L) 
        {
            return false;
        }

        int bonusCount;
        if ((bonusCount = scoreBoardSlots(array)) >= bonusThreshold) 
        {
            return false;
        }

        if (Game.bonusChance > maxBonusThreshold) 
        {
            Game.bonusChance = maxBonusThreshold;
        }

        Game.bonusChance -= 3 * bonusCount;

        int rand1 = randomInt(100);
        if (rand1 <= Game.bonusChance) 
        {
            //pick a random cell that holds neither a blocker nor a bonus
            int rand2 = randomInt(36);
            while (hasBits(1L << rand2, blockerWord, array) || hasBits(1L << rand2, cellNextIndex, array)) 
            {
                rand2 = randomInt(36);
            }

            if (fadeStep == -1) 
            {
                fadeStep = screenWidth2;
            } 
            else 
            {
                if (fadeTarget != -1) 
                {
                    return false;
                }
                fadeTarget = screenWidth2;
            }

            Game.events[Game.eventCount] = 301;
            Game.eventCount++;

            setBits(1L << rand2, cellNextIndex, array);
            animEndTime |= 1L << rand2;

            return true;
        }
        return false;
    }

    private static int scoreBoardSlots(long[] array) 
    {
        return (countBits((int) array[cellNextIndex])) + (countBits((int) (array[cellNextIndex] >> 32)));
    }

    static boolean isCellBlocked(long[] array, int index) 
    {
        int arrayDir = edgeDirection(index, array);

        boolean blockedAbove = false;
        boolean blockedBelow = false;

        if (getColumnMask(index, cellNextIndex, array) > 0L) 
        {
            blockedAbove = true;
        }

        if (blockedAbove == false && arrayDir != 0) 
        {
            if (getColumnMask(index + arrayDir, cellNextIndex, array) > 0L) 
            {
                blockedBelow = true;
            }
        }
        if (blockedAbove || blockedBelow) 
        {
            return true;
        }

        return false;
    }

    static boolean isCellOccupied(long[] arr, int index) 
    {
        int arrayDir = lateralDirection(index, arr);

        boolean blockedAbove = false;
        boolean blockedBelow = false;

        if ((arr[cellNextIndex] & 63L << index * 6) > 0L) 
        {
            blockedAbove = true;
        }

        if (blockedAbove == false && arrayDir != 0) 
        {
            if ((arr[cellNextIndex] & 63L << (index + arrayDir) * 6) > 0L) 
            {
                blockedBelow = true;
            }
        }
        if (blockedAbove || blockedBelow) 
        {
            return true;
        }

        return false;
    }


    static void resolveMatches() 
    {
        if (fastMode) 
        {
            for (int i = 0; i < cellValues.length; i++) 
            {
                cellValues[i] = -1;
                active30[i] = false;
            }
            return;
        }

        if (groupCount > 0) 
        {
            int startSum = 0;
            int startCount = 0;
            int endSum = 0;
            int endCount = 0;

            if (groupCount == 3) 
            {
                flagThree = true;
            } 
            else if (groupCount == 4) 
            {
                flagFour = true;
            }

            int startRow = 0;
            int endRow = 0;
            for (int i = 0; i < groupCount; i++) 
            {
                int matchedRow = bitCount(bitsC[i]);
                startRow = findSetBitFrom(bitsC[i], 0);
                endRow = lowestSetBit(bitsC[i]);

                if (Game.groupExtra[i]) 
                {
                    matchedRow++;
                    Game.groupExtra[i] = false;
                }

                if ((bitsA[blockerWord] & bitsC[i]) != 0L) 
                {
                    Game.blockersCleared++;
                    matchedRow -= 3;
                    Game.blockerHits++;
                    Game.bonusChance = 0;
                }
                if ((bitsA[baseIndex] & bitsC[i]) != 0L) 
                {
                    Game.bonusesCollected += bitCount(bitsA[baseIndex] & bitsC[i]);

                    Game.events[Game.eventCount] = 303;
                    Game.eventCount++;
                }

                frameTime += (long) matchedRow;
                if (Game.mode == 4) 
                {
                    modeScore += matchedRow;
                }

                if (matchedRow == 7) 
                {
                    hasSeven = true;
                } 
                else if (matchedRow == 8) 
                {
                    hasEight = true;
                }

                boolean anchored = false;
                if (comboIndex != -1 && enabled13[i]) 
                {
                    anchored = true;
                }

                int toX = (startRow % 6);
                int toY = (startRow / 6);
                int targetX = (endRow % 6);
                int targetY = (endRow / 6);

                int lineX1 = boardX + 9 + toX * 19;
                int lineY1 = boardY + 9 + toY * 19;
                int lineX2 = boardX + 9 + targetX * 19;
                int lineY2 = boardY + 9 + targetY * 19;

                int distX = lineX1 - lineX2;
                int distY = lineY1 - lineY2;

                int abs_length = Math.abs(distX / 2);
                int abs_height = Math.abs(distY / 2);


                if (anchored) 
                {
                    Game.bonusChance = 0;
                }

                if (comboLevel > 1) 
                {
                    Game.bonusChance /= (1 << (comboLevel - 1));
                }
            }

            if (groupCount > 1 && comboLevel == 1) 
            {
                Game.events[Game.eventCount] = 302;
                Game.eventCount++;
            }
            if (groupCount > 0 && comboLevel > 0) 
            {
                switch (comboLevel) 
                {
                    case 1:
                        Game.events[Game.eventCount] = 101;
                        Game.eventCount++;
                        break;
                    case 2:
                        Game.events[Game.eventCount] = 105;
                        Game.eventCount++;
                        break;
                    case 3:
                        Game.events[Game.eventCount] = 108;
                        Game.eventCount++;
                        break;
                    case 4:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 5:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    case 6:
                        Game.events[Game.eventCount] = 110;
                        Game.eventCount++;
                        break;
                    default:
                        break;
                }

                if (comboLevel > 6) 
                {
                    Game.events[Game.eventCount] = 110;
                    Game.eventCount++;
                }
            }
        }
    }

    static void resetBoard() 
    {
        skipSpawn = true;
        fastMode = true;

        Game.events[Game.eventCount] = 400;
        Game.eventCount++;

        for (int i = 0; i < bitsB2.length; i++) 
        {
            bitsB2[i] = 0L;
        }
        searchSolution(bitsB2, -1L, false);

        Game.startRound(1, true);

        activeColumn = 0;
        boardFull = false;
        shiftStep = 0;

        bitsA[blockerWord] = 0L;
        selectedCell = -1;
        bitsA[cellNextIndex] = 0L;
        bitsA[baseIndex] = 0L;

        Game.phase = 0;
    }

    static void advanceRowShift() 
    {
        if (Game.phase == 6) 
        {
            if (shiftStep < 6) 
            {
                if ((frameCounter % 6) == 0) 
                {
                    for (int colIndex = 6 * shiftStep; colIndex < 6 * (shiftStep + 1); colIndex++) 
                    {
                        int row = colIndex / 6;
                        int col = colIndex % 6;
                        int value = row + frameCounter % 6;

                        int originPos = indexOfBit(1L << value * 6 + col, bitsB2);

                        //odd columns move up, even columns move down, wrapping around
                        if (col % 2 == 1) 
                        {
                            if (--value < 0) 
                            {
                                value = 5;
                            }
                        } 
                        else if (++value > 5) 
                        {
                            value = 0;
                        }

                        int target = value * 6 + col;
                        keepOnlyRow(bitsA, originPos, 1L << target);

                        cellResults[target] = originPos;
                    }
                    shiftStep++;
                    return;
                }
            } 
            else 
            {
                boardFull = true;
            }
        }
    }

    static void updateSelectionMask() 
    {
        if (fastMode) 
        {
            cursorRow = -1;
            cursorCol = -1;
            return;
        }

        if (rowIndex2 >= 0) 
        {
            cursorRow |= 1 << rowIndex2;
        }
        if (colIndex2 >= 0) 
        {
            cursorCol |= 1 << colIndex2;
        }
        if (dirtyFlag) 
        {
            if (activeRow >= 0) 
            {
                cursorRow |= (1 << partnerRow) | (1 << activeRow);
            }
            if (activeColumn >= 0) 
            {
                cursorCol |= (1 << partnerColumn) | (1 << activeColumn);
            }
        }

        if (selectedCell >= 0) 
        {
            int rowSelect = 3 << selectedCell / 6;
            int colSelect = 3 << selectedCell % 6;

            if ((rowSelect & cursorRow) != 0) 
            {
                cursorRow |= rowSelect;
            }
            if ((colSelect & cursorCol) != 0) 
            {
                cursorCol |= colSelect;
            }
        }
    }

    static void setCursor(int x, int y) 
    {
        cursorCol = -1;
        cursorRow = -1;

        rowIndex2 = x;
        colIndex2 = y;

        if (edgeDirection(colIndex2, bitsA) != 0) 
        {
            colIndex2 = selectedCell % 6;
        }
        if (lateralDirection(rowIndex2, bitsA) != 0) 
        {
            rowIndex2 = selectedCell / 6;
        }
    }

    static void initTables() 
    {
        for (int i = 0; i < 16; i++) 
        {
            cacheTable[i] = -1;
        }
        for (int i = 0; i < "UVWXYZ[\\]^_`abcdef".length(); i++) 
        {
            isSet[i] = false;
            keyCodes[i] = i;
        }
        clearSelection();
    }

    static boolean tickTimer() 
    {
        boolean retVal = true;
        tickCounter++;

        if ((flags & 1) != 0) 
        {
            retVal = false;
        }

        switch (screenState) 
        {
            case 4:
            case 9:
                break;
            case 8:
            case 10:
                return false;
            case 11:
            {
                int fontHeight = getFontHeight(5);

                if (scrollDelay < 0) 
                {
                    scrollDelay++;
                } 
                else if (firstLine < lineCount - visibleLines) 
                {
                    scrollDelay++;
                    if (scrollDelay >= fontHeight) 
                    {
                        scrollDelay -= fontHeight;
                        scrollBy(1);
                    }
                } 
                else if (scrollDelay < scrollPause) 
                {
                    scrollDelay++;
                } 
                else 
                {
                    openMenu(4);
                    needsRefresh = false;
                    setScreen(0);
                }
                break;
            }
            default:
                return retVal;
        }
        retVal = false;
        return retVal;
    }

    static boolean handleInput() 
    {
        int keys = Game.keysPressed;

        if (keys != 0) 
        {
            inputSeen = true;
        }

        if ((Game.keysPressed & 0x800000) != 0 && isSelected(1, 1)) 
        {
            if (screenState != 8 && screenState != 10 && screenState != 11 && screenState != 12) 
            {
                if ((flags & 1) != 0 && menuId == 2) 
                {
                    openMenu(1);
                } 
                else if (screenState != 4 && screenState != 9) 
                {
                    openMenu(0);
                } 
                else 
                {
                    openMenu(0);
                }
            } 
            else 
            {
                openMenu(4);
            }
            setLevel(67);
            needsRefresh = false;
            setScreen(0);
            return false;
        }

        if ((flagsCopy & 1) != 0) 
        {
            if ((keys & 0x10000) != 0) 
            {
                if (lastSelect < 0) 
                {
                    lastSelect = labelPos;
                } 
                else 
                {
                    lastSelect = -1;
                }
                handleSelection();
                return false;
            }
            if ((keys & 0x8000) != 0) 
            {
                labelPos = (labelPos + 1) % itemCount;

                if (menuId == 1) 
                {
                    rankCount = layoutText(menuItems[labelPos + itemCount], 0, menuItems[labelPos + itemCount].length(), 90, screenHeight2 / 4 * 3, 5, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0) 
            {
                labelPos = (labelPos + itemCount - 1) % itemCount;

                if (menuId == 1) 
                {
                    rankCount = layoutText(menuItems[labelPos + itemCount], 0, menuItems[labelPos + itemCount].length(), 90, screenHeight2 / 4 * 3, 5, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0) 
            {
                boolean fewChoices = ("\0\u0001\u0002\u0003\u0004".length() <= 1);
                int slot = labelPos;

                if (fewChoices && labelPos >= 1) 
                {
                    slot++;
                }

                if (menuId == 3) 
                {
                    if (slot == 0) 
                    {
                        setMusicEnabled(!isMusicEnabled());
                        menuOpen = isMusicEnabled();
                        if (!menuOpen) 
                        {
                            playSound(7, 1);
                        } 
                        else 
                        {
                            controlSound(7, 0, 1);
                        }
                    } 
                    else if (!fewChoices && slot == 1) 
                    {
                        if ((keys & 0x1000) != 0) 
                        {
                            Game.optionValue = (5 + Game.optionValue - 1) % 5;
                        } 
                        else 
                        {
                            Game.optionValue = (Game.optionValue + 1) % 5;
                        }
                        Game.applyOption();
                        openMenu(3);
                        labelPos = 1;
                    } 
                    else if (slot == 2) 
                    {
                        Game.secondOption = (Game.secondOption == 1) ? 0 : 1;
                    } 
                    else if (slot == 3) 
                    {
                        Game.thirdOption = !Game.thirdOption;
                    }
                }
                return false;
            }
            if ((keys & 0x400000) != 0) 
            {
                return true;
            }
            return false;
        } 
        else if (screenState == 5) 
        {
            if ((keys & 0x800000) != 0) 
            {
                setMusicEnabled(false);
                clearSelection();
                openMenu(0);
                setScreen(0);
                return false;
            } 
            if ((keys & 0x400000) != 0) 
            {
                setMusicEnabled(true);
                clearSelection();
                openMenu(0);
                setScreen(0);
                return false;
            }
        } 
        else if (screenState == 4) 
        {
            if ((keys & 0x10000) != 0) 
            {
                return false;
            } 
            else if ((keys & 0x2000) != 0) 
            {
                keyIndex++;
                if (keyIndex == "UVWXYZ[\\]^_`abcdef".length()) 
                {
                    keyIndex = 0;
                }
                hoverIndex = layoutChar("ghijklmnopqrstuvwx".charAt(keyCodes[keyIndex]), screenWidth - 2, screenHeight - 14 - getFontHeight(3) - 58, 3, false);
                return false;

            } 
            else if ((keys & 0x1000) != 0) 
            {
                keyIndex--;
                if (keyIndex == -1) 
                {
                    keyIndex = "UVWXYZ[\\]^_`abcdef".length() - 1;
                }
                hoverIndex = layoutChar("ghijklmnopqrstuvwx".charAt(keyCodes[keyIndex]), screenWidth - 2, screenHeight - 14 - getFontHeight(3) - 58, 3, false);
                return false;
            }
        } 
        else if (screenState == 8) 
        {
            if ((keys & 0x4000) != 0) 
            {
                int value = (screenHeight - 6 - getBarHeight()) / getFontHeight(3) - 1;
                scrollBy(-value);
                return false;
            } 
            else if ((keys & 0x8000) != 0) 
            {
                int value = (screenHeight - 6 - getBarHeight()) / getFontHeight(3) - 1;
                scrollBy(value);
                return false;
            }
        } 
        else if (screenState == 13) 
        {
            if ((keys & 0x8000) != 0) 
            {
                colorValue = (colorValue - 1 + 59) % 59;
            } 
            else if ((keys & 0x4000) != 0) 
            {
                colorValue = (colorValue + 1) % 59;
            } 
            else if ((keys & 0x1000) != 0) 
            {
                colorSlot = (colorSlot - 1 + 3) % 3;
                colorValue = Game.initials[colorSlot] - 32;
            } 
            else if ((keys & 0x2000) != 0) 
            {
                colorSlot = (colorSlot + 1) % 3;
                colorValue = Game.initials[colorSlot] - 32;
            } 
            else if ((keys & 0x10000) != 0) 
            {
                colorSlot = (colorSlot + 1) % 3;
                colorValue = Game.initials[colorSlot] - 32;
            } 
            else if ((keys & 0x400000) != 0) 
            {
                clearSelection();
                Game.storeInitials();
                Game.saveData();
                clearFlag(1);
                setScreen(9);
                setSelection(1);
                return false;
            }

            Game.initials[colorSlot] = (char) (32 + colorValue);
        }
        return true;
    }

    //true when the key is held and the repeat interval has elapsed
    private static boolean isTimerDue(int bitmask, int timeout) 
    {
        return (Game.frameCount % timeout) == timeout - 1 && ((Game.keysHeld & bitmask) != 0);
    }
}
