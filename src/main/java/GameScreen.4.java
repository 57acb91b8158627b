import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int gameMode = 0;
    private static int level = 1;
    private static int[] fontHeights = null;
    private static int score = 0;
    private static int threeDigitWidth = 0;
    private static int twoDigitWidth = 0;
    private static int oneDigitWidth = 0;
    private static String statusText;
    private static boolean loaded = false;
    private static int state = -1;
    private static int subState = 0;
    private static int pendingState = -1;
    private static int popupPosition = -1;
    private static Image backgroundImage = null;
    private static long startTime;
    private static int frameDelay = 20;
    private static DataInputStream resourceStream;
    private static int[] specialCodes = {254, 255, 256};
    private static boolean needsRepaint = false;
    private static int pendingKey = -1;
    private static int lastKey = -1;
    private static final byte[] zeroByte = {0};
    private static int bytesRead = 2;
    private static int[] returnValue;
    private static int remainingChars;
    private static char[] arrRightStr;
    private static Image frameImage;
    private static Image selectedFrameImage;
    private static int startItem;
    private static boolean refreshList;
    private static int listHeight;
    private static boolean autoAdvance;
    private static boolean refreshDialog;
    private static boolean redrawBackground;
    private static boolean overlayDialog;
    private static boolean dialogIsPopup;
    private static int textX;
    private static int textY;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogPadding;
    private static boolean scrollable;
    private static boolean listening;
    private static int arrowLeftIcon;
    private static int arrowRightIcon;
    private static int visibleItems;
    private static int xOffset;
    private static boolean sliding;
    private static int wobbleItem;
    private static int wobbleOffset;
    private static int wobbleStep;
    private static int drawnStartItem;
    private static int lastSelected;
    private static boolean redrawList;
    private static int[] barColors;
    private static int[] highlightBarColors;
    private static int rowTextOffset;
    private static int maxVisibleItems;
    private static int listX;
    private static int listTop;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static String[] strings;
    private static short[] smallSpriteIndex;
    private static short[][][] spriteFrames;
    private static char[] charBuffer2;
    private static char[][] itemNames;
    private static int[] itemIcons;
    private static boolean[] itemHighlighted;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int currentItem;
    private static int itemCount;
    private static int currentDialogType;
    private static boolean dismissDialog;
    private static boolean dialogAnswer;
    private static int autoAdvanceDelay;
    private static long lastPageTime;
    private static int dialogCancelKey;
    private static Graphics imageBuffer;
    private static int screenWidth;
    private static int screenHeight;
    private static volatile int key;

    // Rebuilds a PNG file from a packed chunk stream; a non-null palette replaces the stored one.
    private static byte[] unpackPng(DataInputStream stream, byte[] palette) throws IOException {
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        DataOutputStream out;
        // PNG signature
        (out = new DataOutputStream(array)).writeInt(-1991225785);
        out.writeInt(218765834);
        boolean done = false;
        do {
            byte chunkType = stream.readByte();
            // bytesRead counts every byte taken from stream. Bytes from a caller-supplied palette
            // are not counted.
            bytesRead++;
            switch (chunkType) {
                case 0:
                    // IHDR
                    out.writeInt(13);
                    out.writeInt(1229472850);
                    // Width and height are stored as signed 16-bit values and widened to the
                    // 32-bit fields IHDR needs, so packed sizes stop at 32767.
                    out.writeInt(stream.readShort());
                    out.writeInt(stream.readShort());
                    bytesRead += 4;
                    // Nine bytes: the five one-byte IHDR fields that follow width and height, then
                    // the stored 4-byte CRC.
                    for (int n = 0; n < 9; n++) {
                        out.writeByte(stream.readByte());
                        bytesRead++;
                    }
                    break;
                case 1:
                    // IEND
                    out.writeInt(0);
                    out.writeInt(1229278788);
                    out.writeInt(-1371381630);
                    done = true;
                    break;
                case 2:
                    {
                        // IDAT
                        int length = stream.readInt();
                        bytesRead += 4;
                        out.writeInt(length);
                        out.writeInt(1229209940);
                        // The stored data is followed by its 4-byte CRC, hence length + 4.
                        for (int n = 0; n < length + 4; n++) {
                            out.writeByte(stream.readByte());
                            bytesRead++;
                        }
                        break;
                    }
                case 3:
                    {
                        // PLTE
                        int length;
                        if (palette == null) {
                            // Stored palettes carry an entry count, at three bytes per RGB entry:
                            // 16 entries give a 48-byte chunk. readByte is signed, so the count
                            // reads as -128..127.
                            length = stream.readByte() * 3;
                            bytesRead++;
                            out.writeInt(length);
                        } else {
                            // A supplied palette must end with its own 4-byte CRC. The length
                            // field leaves those bytes out, but the whole array is copied.
                            length = palette.length;
                            out.writeInt(length - 4);
                        }
                        out.writeInt(1347179589);
                        if (palette == null) {
                            for (int n = 0; n < length + 4; n++) {
                                out.writeByte(stream.readByte());
                                bytesRead++;
                            }
                            break;
                        }
                        for (int n = 0; n < length; n++) {
                            out.writeByte(palette[n]);
                        }
                        break;
                    }
                case 4:
                    {
                        // tRNS
                        byte length = stream.readByte();
                        bytesRead++;
                        out.writeInt(length);
                        out.writeInt(1951551059);
                        for (int n = 0; n < length + 4; n++) {
                            out.writeByte(stream.readByte());
                            bytesRead++;
                        }
                        break;
                    }
                case 5:
                    // single transparent entry
                    out.writeInt(1);
                    out.writeInt(1951551059);
                    out.write(zeroByte);
                    out.writeInt(1088870502);
                    break;
                // Any other type byte is skipped on its own. Only type 1 ends the loop, so a
                // stream without it ends in EOFException.
                default:
                    break;
            }
        } while (!done);

        byte[] result = array.toByteArray();
        out.close();
        array.close();
        return result;
    }

    /**
     * A right value of -1 hides the right-hand icon in drawList. The left icon is always set to
     * 64.
     */
    private static void setScrollHints(int left, int right) {
        arrowLeftIcon = 64;
        arrowRightIcon = right;
    }

    private static void setFrameImages(Image normal, Image selected) {
        frameImage = normal;
        selectedFrameImage = selected;
    }

    /**
     * Flags 0 and 2 also set the text that drawDialog pages through. A null text clears the layout
     * and leaves remainingChars and currentDialogType unchanged.
     */
    private static void setDialogText(char[] chars, int flags, int msgID) {
        charBuffer2 = chars;
        if (flags == 0 || flags == 2) {
            arrRightStr = chars;
        }
        if (chars == null) {
            returnValue = null;
            return;
        }
        switch (flags) {
            case 0:
                remainingChars = (returnValue = wrapText(chars, '\0', textAreaWidth - 12, screenHeight >> 1, 0, 2, true))[14];
                break;

            case 1:
                returnValue = wrapText(chars, '\0', textAreaWidth - 12, screenHeight - 25, 0, 2, true);
                break;

            case 2:
                {
                    // These popup allowances mirror the dialogY placement in drawDialog, so change
                    // both together.
                    int textHeight = textAreaHeight;
                    if (dialogIsPopup) {
                        if (popupPosition > 0 && popupPosition < 9) {
                            textHeight -= getLineHeight() + 33 + 2 + 10;
                        } else if (popupPosition == 9) {
                            textHeight -= getItemY(2);
                        } else if (popupPosition == 10) {
                            int itemY;
                            if ((itemY = getItemY(1)) < 23) {
                                itemY = 23;
                            }
                            textHeight -= itemY;
                        }
                        // Popup padding is 7 on each side; framed dialogs lose 16 on each side
                        // instead.
                        textHeight -= 14;
                    } else {
                        textHeight -= 32;
                    }
                    // The width allowance also differs: 14 for popup padding, 26 for the framed
                    // dialog, which may gain a 14-pixel arrow column.
                    returnValue = wrapText(chars, '\0', textAreaWidth - (dialogIsPopup ? 14 : 26), textHeight, 0, 2, true);
                    break;
                }

            case 3:
                returnValue = wrapText(chars, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true);
                break;

            default:
                break;
        }
        // returnValue[14] seeds the countdown used by handleInput mode 0 and by autoAdvanceDelay.
        remainingChars = returnValue[14];
        currentDialogType = msgID;
    }

    /**
     * States 9 and 5, and state 4 over an overlay, repaint the game screen. State 4 without an
     * overlay shows only the centred background on black, or leaves the buffer untouched when
     * there is none.
     */
    private static void drawBackdrop() {
        if (state != 9) {
            if (state == 4) {
                if (!overlayDialog) {
                    if (backgroundImage != null) {
                        imageBuffer.setColor(0);
                        imageBuffer.fillRect(0, 0, screenWidth, screenHeight);
                        // Anchor 3 is HCENTER | VCENTER.
                        imageBuffer.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                        return;
                    }
                    return;
                }
            } else if (state != 5 && backgroundImage != null) {
                imageBuffer.setColor(0);
                imageBuffer.fillRect(0, 0, screenWidth, screenHeight);
                imageBuffer.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            }
        }
        drawScreen(imageBuffer);
    }

    private static void drawItemRow(Graphics g, int idx, int orgX, int orgY,
                                    int iconIdx, String label, boolean selected, int meta) {
        // Rows are 156 pixels wide. The label starts 30 pixels in, after the icon inset by 6.
        int labelSpace = 156;
        // checkbox item
        if (itemTypes[idx] == 1) {
            iconIdx = meta == 0 ? 16 : 17;
            label = label + String.valueOf(meta == 0 ? getText(29) : getText(28));
        }
        int labelWidth = getStringWidth(0, label);
        Image iconImg = getImage(smallSpriteIndex[iconIdx]);
        if (selected) {
            g.drawImage(selectedFrameImage, orgX, orgY, 20);
            g.setColor(16579836);
            g.drawRect(orgX, orgY, selectedFrameImage.getWidth() - 1, selectedFrameImage.getHeight() - 1);
        } else {
            g.drawImage(frameImage, orgX, orgY, 20);
        }

        g.drawImage(iconImg, orgX + 6, orgY + 6, 20);
        // numeric value on the right
        if ((itemTypes[idx] == 0 || itemTypes[idx] == 4) && meta > 0) {
            // Values of 1000 and up drop the 1000 and the star: 1025 shows "25" alone, while 25
            // shows "25" with a star. Four or more digits still reserve three-digit width.
            String s = String.valueOf(meta - (meta >= 1000 ? 1000 : 0));
            int gap = threeDigitWidth;
            if (s.length() == 2) {
                gap = twoDigitWidth;
            } else if (s.length() == 1) {
                gap = oneDigitWidth;
            }
            if (meta < 1000) {
                Image star = getImage(smallSpriteIndex[50]);
                g.drawImage(star, orgX + 156 - gap - 2 - 8, orgY + rowTextOffset + (fontHeights[0] >> 1), 10);
                labelSpace = 156 - star.getWidth();
            }
            drawString(0, s, orgX + 156 - gap - 8, orgY + rowTextOffset);
            labelSpace -= gap + 8;
        }

        // Leaves room for the 30-pixel label indent plus an 8-pixel right margin.
        labelSpace -= 38;
        // progress bar item
        if (itemTypes[idx] == 2) {
            int barWidth = 22;
            // Bar width is 22 when the label leaves under 22 pixels, and the label then gives up
            // 30 more. It is 64 when 64 or more are free, and otherwise the free space less 4.
            if (labelSpace - labelWidth < 22) {
                labelSpace -= 30;
            } else if (labelSpace - labelWidth >= 64) {
                barWidth = 64;
            } else if (labelSpace - labelWidth > 22) {
                barWidth = labelSpace - labelWidth - 4;
            }
            // meta is a percentage: 50 on a 64-pixel bar fills 50 * 62 / 100 = 31 pixels.
            int fillW = meta * (barWidth - 2) / 100;
            int[] as = saveClipState(g);
            int barX = orgX + 156 - barWidth - 8;
            int barY = orgY + rowTextOffset;
            int barHeight = fontHeights[0];
            // One extra pixel each way puts the edge lines at barX + barWidth and barY + barHeight
            // inside the clip. The clip also trims the fill for values above 100.
            setClipState(g, barX, barY, barWidth + 1, barHeight + 1);

            int[] bitColors = !itemHighlighted[idx] ? barColors : highlightBarColors;

            g.setColor(bitColors[1]);
            g.fillRect(barX + 1, barY + 1, barWidth - 1, barHeight - 1);
            g.setColor(bitColors[2]);
            g.fillRect(barX + 3, barY + 3, barWidth - 4, barHeight - 4);
            g.setColor(bitColors[0]);
            g.drawLine(barX + 1, barY, barX + barWidth - 1, barY);
            g.drawLine(barX + 1, barY + barHeight, barX + barWidth - 1, barY + barHeight);
            g.drawLine(barX, barY + 1, barX, barY + barHeight - 1);
            g.drawLine(barX + barWidth, barY + 1, barX + barWidth, barY + barHeight - 1);
            if (meta > 0) {
                int j3 = fillW - 4;
                g.setColor(bitColors[5]);

                if (j3 > 0) {
                    g.fillRect(barX + 3, barY + 3, j3 + 1, barHeight - 5);
                } else if (j3 == 0) {
                    g.fillRect(barX + 3, barY + 3, 1, barHeight - 5);
                }

                g.setColor(bitColors[6]);
                if (j3 > 0 && j3 < 3) {
                    g.drawLine(barX + 3, barY + 4, barX + 3, barY + barHeight - 4);
                } else if (j3 > 3) {
                    g.drawLine(barX + 3, barY + 4, barX + 3, barY + barHeight - 5);
                    g.drawLine(barX + 4, barY + 3, barX + j3 - 2, barY + 3);
                }
                g.setColor(bitColors[4]);
                j3 += 2;
                if (j3 > 0)
                    g.drawRect(barX + 2, barY + 2, j3, barHeight - 4);
                else if (j3 == 0)
                    g.drawRect(barX + 2, barY + 2, 1, barHeight - 4);
                g.setColor(bitColors[3]);
                j3 += 2;

                if (j3 > 0) g.drawRect(barX + 1, barY + 1, j3, barHeight - 2);
            }

            restoreClipState(g, as);
        }

        int bitCut = 0;

        if (selected) {
            // resetStates runs only when the selection moves to another row, so a held selection
            // keeps scrolling its label.
            if (wobbleItem != idx) {
                resetStates();
                wobbleItem = idx;
            }
            bitCut = getWobbleOffset(labelWidth, labelSpace);
        }

        int[] clipState = saveClipState(g);
        // The label is clipped to the space left after value, star and bar, so its scroll shift
        // never draws over them.
        setClipState(g, orgX + 30, orgY + rowTextOffset, labelSpace, 28);
        drawString(0, label, orgX + 30 - bitCut, orgY + rowTextOffset);
        restoreClipState(g, clipState);
    }

    // Scrolls a too-long label back and forth.
    private static int getWobbleOffset(int maxStep, int totalExtent) {
        // The offset bounces 25 pixels past both ends of the overflow (label width minus space),
        // moving between -25 and overflow + 25. wobbleStep must be nonzero for any motion.
        if ((wobbleOffset += wobbleStep) > maxStep - totalExtent + 25 || wobbleOffset <= -25) {
            wobbleStep = -wobbleStep;
        }

        return drawPower(minOptVal(wobbleOffset, maxStep - totalExtent), 0);
    }

    /**
     * Runs the whole slide on the calling thread at 20 ms per frame. refreshList stays false
     * meanwhile, so drawList skips its partial redraw.
     */
    private static void slideListIn(boolean forward) {
        refreshList = false;
        // The window restarts at the top, then moves only as far as needed to show currentItem.
        startItem = 0;

        if (currentItem < startItem) {
            startItem = currentItem;
        }

        if (currentItem >= startItem + maxVisibleItems) {
            startItem = currentItem - maxVisibleItems + 1;
        }

        if ((visibleItems = itemCount) > maxVisibleItems)
            visibleItems = maxVisibleItems;

        int initialY;
        // Starts a full row plus margin off the left edge: with listX 12 that is -198, which
        // reaches 0 after 7 steps of 30.
        xOffset = initialY = -156 - listX - 30;
        sliding = true;

        while (xOffset != 0) {
            if ((xOffset += 30) > 0)
                xOffset = 0;
            // Backward renders a mirrored offset counting up from 30 to the same distance off the
            // right edge. The forward value is then restored, so the loop still ends at 0.
            if (!forward)
                xOffset = -(initialY - xOffset);
            renderScreen();
            spinWait(20);
            if (!forward)
                xOffset = initialY + xOffset;
        }

        sliding = false;
        refreshList = true;
    }

    private static void drawList() {
        if (!refreshList) {
            return;
        }

        Graphics g = imageBuffer;
        boolean refresh = false;
        int oldSel = -1;
        int newSel = -1;

        // A full repaint happens when flagged or when the window scrolled. Otherwise only the old
        // and new selection are repainted, plus the current row, which repaints on every call for
        // its label scroll.
        if (redrawList) {
            drawBackdrop();
            redrawList = false;
            refresh = true;
        }

        if (drawnStartItem != startItem) {
            drawnStartItem = startItem;
            refresh = true;
        }

        if (lastSelected != currentItem) {
            oldSel = lastSelected;
            newSel = currentItem;
            lastSelected = currentItem;
        }

        int firstRow = listTop + 9 + 2;
        // header text above the list
        if (charBuffer2 != null) {
            int textHeight = returnValue[8];
            int textWidth = returnValue[5];
            int boxWidth = textWidth + 32 + 4;
            int boxHeight = textHeight + 32 + 4;
            int boxY;
            // The height left above the 23-pixel soft-key strip is split in thirds, with one third
            // above the box and the same gap below it. Screen 320, list 180, box 60 gives boxY 19
            // and firstRow 98. A result of 0 is bumped to 1.
            if ((boxY = (screenHeight - (listHeight + boxHeight) - 23) / 3) == 0) {
                boxY++;
            }
            firstRow = (boxY << 1) + boxHeight;
            int boxX = screenWidth - boxWidth >> 1;
            int headerX = boxX + 16 + 2;
            int headerY = boxY + 16 + 2;
            if (refresh) {
                drawFrame(g, true, boxX, boxY, boxWidth, boxHeight);
                drawText(headerX, headerY, 16711935, 1, charBuffer2, returnValue);
            }
        }

        // This clamp runs after the drawnStartItem check, so a scroll it causes is repainted in
        // full only on the next call.
        if (currentItem < startItem) startItem = currentItem;
        if (currentItem >= startItem + maxVisibleItems) startItem = currentItem - maxVisibleItems + 1;

        int shownItems;
        if ((shownItems = itemCount) > maxVisibleItems) shownItems = maxVisibleItems;

        for (int i = 0; i < shownItems; ++i) {
            int nbIter = startItem + i;
            // Rows without a name are skipped and keep whatever lies beneath.
            if ((refresh || (oldSel == nbIter) || (newSel == nbIter) || (currentItem == nbIter))
                    && itemNames[nbIter] != null)
                drawItemRow(g, nbIter, listX, firstRow + i * 30, itemIcons[nbIter],
                        new String(itemNames[nbIter]), currentItem == nbIter, itemValues[nbIter]);
        }

        if (maxVisibleItems < itemCount) {
            // Icons 46 and 47 are used when items lie beyond that edge, 48 and 49 when none do.
            int upBearId = startItem != 0 ? 46 : 48;
            Image im = getImage(smallSpriteIndex[upBearId]);
            g.drawImage(im, screenWidth - im.getWidth() >> 1, firstRow - 9 - 2, 0);

            int downBearId = startItem + maxVisibleItems < itemCount ? 47 : 49;
            Image im2 = getImage(smallSpriteIndex[downBearId]);
            g.drawImage(im2, screenWidth - im2.getWidth() >> 1, firstRow + listHeight - 22, 0);
        }

        if (arrowLeftIcon != -1) {
            int icon = arrowLeftIcon;
            g.drawImage(getImage(smallSpriteIndex[icon]), 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        if (arrowRightIcon != -1) {
            int icon = arrowRightIcon;
            g.drawImage(getImage(smallSpriteIndex[icon]), screenWidth - 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void drawDialog() {
        if (arrRightStr == null)
            return;

        if (!listening)
            return;

        Graphics g = imageBuffer;

        if (refreshDialog || redrawBackground) {
            drawBackdrop();
            redrawBackground = false;
        }

        if (refreshDialog) {
            scrollable = returnValue[0] > returnValue[2];

            int maxRightTextPos = returnValue[5];
            int yMax = returnValue[8];
            int nbPages = 0;

            // measure the widest page, then rewind
            while (!isExhausted(returnValue)) {
                formatText(arrRightStr, returnValue);
                if (returnValue[5] > maxRightTextPos) {
                    maxRightTextPos = returnValue[5];
                }

                nbPages++;
            }

            // layoutLines is the call that pages back in handleInput, so the same count returns to
            // the page shown before measuring.
            for (; nbPages > 0; nbPages--) {
                layoutLines(arrRightStr, returnValue);
            }

            if (!dialogIsPopup) {
                dialogPadding = 16;
                // 16 padding and 2 text inset on each side: a 100-pixel page gives a 136-pixel
                // dialog.
                dialogWidth = maxRightTextPos + 32 + 4;

                if (scrollable) {
                    dialogWidth += 14;
                }

                dialogHeight = yMax + 32 + 4;
                dialogX = screenWidth - dialogWidth >> 1;

                // dialogX is fixed first, so growing an odd width by one makes the right margin
                // equal the left. Screen 240 with width 101 gives x 69 and width 102.
                if ((screenWidth - dialogWidth) % 2 != 0) {
                    dialogWidth++;
                }

                // Centred in the height above the 23-pixel soft-key strip.
                dialogY = screenHeight - 23 - dialogHeight >> 1;
                textX = dialogX + 10 + 4;

                if (scrollable) {
                    textX += 14;
                }

                textY = dialogY + 16 + 2;
            } else {
                int iconWidth = getImage(smallSpriteIndex[53]).getWidth();

                dialogPadding = 7;
                // A popup adds the tooltip icon width and 7-pixel padding on each side.
                dialogWidth = maxRightTextPos + 14 + 8 + iconWidth;
                dialogHeight = yMax + 14 + 4;
                dialogX = screenWidth - dialogWidth >> 1;

                if ((screenWidth - dialogWidth) % 2 != 0) {
                    dialogWidth++;
                }

                // position of the popup
                if (popupPosition > 0 && popupPosition < 9) {
                    dialogY = getLineHeight() + 33 + 2 + 4 + 10;
                } else if (popupPosition == 9) {
                    dialogY = screenHeight - dialogHeight - getItemY(2);
                } else if (popupPosition == 10) {
                    dialogY = screenHeight - dialogHeight;

                    if (getItemY(1) < 23) {
                        dialogY -= 23;
                    } else {
                        dialogY -= getItemY(1);
                    }
                } else {
                    dialogY = screenHeight - 23 - dialogHeight >> 1;
                }

                textX = dialogX + 7 + iconWidth + 4;
                textY = dialogY + 7 + 2 + 2;
            }

            refreshDialog = false;
        }

        if (listening) {
            if (returnValue == null) return;

            if (!dialogIsPopup) {
                drawFrame(g, true, dialogX, dialogY, dialogWidth, dialogHeight);
            } else {
                drawFrame(g, false, dialogX, dialogY, dialogWidth, dialogHeight);
                Image toolTipIm;
                int toolTipImH = (toolTipIm = getImage(smallSpriteIndex[53])).getHeight();
                // The tooltip icon is drawn only on a dialog taller than the icon height plus 13.
                if (dialogHeight > toolTipImH + 18 - 3 - 2) {
                    imageBuffer.drawImage(toolTipIm, dialogX + 5, dialogY - 3, 0);
                }
            }

            int arrowY = dialogY + dialogHeight;
            int arrowX = dialogX + 2;
            if (scrollable) {
                int downBearId = !isExhausted(returnValue) ? 47 : 49;
                Image im = getImage(smallSpriteIndex[downBearId]);

                if (!dialogIsPopup) {
                    arrowX += 10 + (14 - im.getWidth() >> 1);
                } else {
                    arrowX += 7 + (14 - im.getWidth() >> 1);
                }

                // The down arrow sits just above the bottom padding, but never higher than 11
                // below the top padding. The up arrow goes 11 above it.
                if ((arrowY = arrowY - dialogPadding - 9 - 1) < dialogY + dialogPadding + 9 + 2)
                    arrowY = dialogY + dialogPadding + 9 + 2;
                imageBuffer.drawImage(im, arrowX, arrowY, 0);
            }

            boolean hasPrevious = returnValue[3] > 0;

            if (scrollable) {
                int upBearId = hasPrevious ? 46 : 48;
                Image im = getImage(smallSpriteIndex[upBearId]);

                arrowY -= 11;
                imageBuffer.drawImage(im, arrowX, arrowY, 0);
            }

            drawText(textX, textY, 16711935, 0, arrRightStr, returnValue);

            imageBuffer.drawImage(getImage(smallSpriteIndex[64]), 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.LEFT);
            imageBuffer.drawImage(getImage(smallSpriteIndex[65]), screenWidth - 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * dialogIsPopup and overlayDialog read the state before it becomes 4, so keep this order. Auto
     * mode -1 auto-advances only from state 3, mode 1 always and any other value never; auto pages
     * turn after 8000 ms.
     */
    private static void showMessage(int textId, int autoMode) {
        refreshDialog = true;
        overlayDialog = false;
        dialogIsPopup = state == 8;
        listening = true;
        if (state == 3 || state == 8 || state == 10 || state == 5) {
            overlayDialog = true;
        }
        autoAdvance = false;
        if (autoMode == -1) {
            if (state == 3) {
                autoAdvance = true;
            }
        } else if (autoMode == 1) {
            autoAdvance = true;
        }
        state = 4;
        // Key 11 cancels only while openDialog runs. Afterwards -999 ensures no key matches.
        dialogCancelKey = 11;
        int delay = autoAdvance ? 8000 : -1;
        openDialog(getText(textId), delay, 2);
        dialogCancelKey = -999;
    }

    /**
     * Mode 0 is a timed ticker: remainingChars counts down by elapsed, and at zero the page turns
     * and the count reloads from returnValue[14]. For dialog type 3, key 3 turns forward at once
     * and key 1 turns back.
     */
    private static void handleInput(int elapsed, int mode) {
        switch (mode) {
            case 0:
                {
                    remainingChars -= elapsed;
                    boolean pn = true;

                    if (currentDialogType == 3 && (key == 1 || key == 3)) {
                        remainingChars = 0;
                        pn = key != 1;
                        resetKey();
                    }

                    if (remainingChars <= 0) {
                        if (pn) {
                            formatText(charBuffer2, returnValue);
                        } else {
                            layoutLines(charBuffer2, returnValue);
                        }
                        remainingChars = returnValue[14];
                        return;
                    }
                    break;
                }

            case 2:
                // Cancel always dismisses with answer true. In a popup, selectNext still runs, but
                // popupPosition is cleared either way.
                if (key == dialogCancelKey) {
                    if (dialogIsPopup && (!selectNext() || key == dialogCancelKey)) {
                        popupPosition = -1;
                        dismissDialog = true;
                    }

                    dismissDialog = true;
                    dialogAnswer = true;
                } else {
                    // In a popup, 4 selects the previous entry and 2 the next. Both close this
                    // dialog, and popupPosition becomes -1 when there is no next entry.
                    if ((key == 2 || key == 4) && dialogIsPopup) {
                        if (key == 4) {
                            selectPrevious();
                        }

                        if (key == 2 && !selectNext()) {
                            popupPosition = -1;
                            dismissDialog = true;
                        }

                        dismissDialog = true;
                        return;
                    }

                    // Keys 3, 9 and 10 page forward and key 1 pages back. With no key, an auto
                    // dialog pages once autoAdvanceDelay ms have passed since the last turn; a
                    // negative delay disables this.
                    if (key != 3 && key != 9 && key != 10 && key != 1
                            && (!autoAdvance || autoAdvanceDelay < 0 || System.currentTimeMillis() - lastPageTime <= autoAdvanceDelay)) {
                        break;
                    }

                    boolean pn = key != 1;

                    if (pn && isExhausted(returnValue)) {
                        // end of dialog
                        dismissDialog = true;
                        // On the last page, key 9 answers true and any other forward key answers
                        // false, unless a popup has no next entry.
                        dialogAnswer = key == 9;

                        if (dialogIsPopup && !selectNext()) {
                            popupPosition = -1;
                            dialogAnswer = true;
                        }
                    } else if (!pn && dialogIsPopup && returnValue[3] == 0) {
                        // Going back from a popup's first page closes it only when a previous
                        // entry exists.
                        if (selectPrevious()) {
                            dismissDialog = true;
                        }
                    } else {
                        if (pn) {
                            formatText(charBuffer2, returnValue);
                        } else {
                            layoutLines(charBuffer2, returnValue);
                        }

                        lastPageTime = System.currentTimeMillis();

                        // A delay of -1 is replaced by the new page's returnValue[14] after the
                        // first turn.
                        if (autoAdvanceDelay == -1)
                            autoAdvanceDelay = returnValue[14];
                    }
                }

                // Clearing the key makes one press act only once.
                resetKey();
                break;

            default:
                break;
        }
    }
}
