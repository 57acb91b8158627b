import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, while instance is used for flushGraphics and getGameAction, so it must be
 * set before any key event or repaint.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int mode = 0;
    private static int speed = 1;
    private static int[] fontHeights = null;
    private static int scrollX = 0;
    private static int scrollY = 0;

    private static int currentScene = -1;

    private static int statusBuilt = 0;

    private static int lastShownScene = -1;

    private static int dialogType = -1;

    private static Image backgroundImage = null;
    private static Image bottomImage = null;
    private static int loadingIndex = 20;
    private static int loadingMax = 100;
    private static long startTime;
    private static int[] optionTextIds = {271, 272, 273, 274};
    private static String statusText;
    private static Image overlayImage;

    private static boolean isButtonPressed = false;

    private static int markedIndex = -1;
    private static int markedSubIndex = -1;
    private static int[] layoutValues;
    private static int firstRow;
    private static int headerHeight;
    private static int visibleRows;
    private static int rowShift;
    private static boolean listMode;
    private static int listX;
    private static int listY;
    private static String[] texts;
    private static int currentChapter;
    private static int currentStage;
    private static char[] headerText;
    private static char[][] rowTexts;
    private static int[] rowValues;
    private static short[] rowFlags;
    private static GameScreen instance;
    private static volatile int runState;
    private static volatile int pauseFlags;
    private static volatile long hiddenTime;
    private static volatile long shownTime;
    private static int tickMillis;
    private static int yieldsPerMillis;
    private static long lastFrameTime;
    private static long elapsedTime;
    private static long playTime;
    private static volatile boolean painted;
    private static volatile boolean painting;
    private static Graphics currentGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics offscreenGraphics;
    private static Image shownOverlay;
    private static boolean overlayDisabled;
    private static volatile int rawKey;
    private static volatile int keyAction;
    private static volatile int lastKeyCode;
    private static volatile int lastKeyAction;
    private static volatile boolean keyPressedFlag;
    private static volatile long keyPressTime;
    private static volatile long keyReleaseTime;

    // Adds the frame time to the clocks; while the game is hidden or interrupted, waits here until it comes back.
    private static int advanceClock(int elapsed) {
        // Below about 10000 free bytes a collection is requested on every frame.
        if (Runtime.getRuntime().freeMemory() < 10000L) {
            System.gc();
        }
        // -1 asks for the time since lastFrameTime to be measured here.
        if (elapsed == -1) {
            elapsed = (int) (System.currentTimeMillis() - lastFrameTime);
        }
        playTime += elapsed;
        elapsedTime += elapsed;
        int resumed;
        pause: {
            // runState 3 marks the paused state, so a call made while already paused never starts
            // a second pause loop.
            if (runState == 3) {
                resumed = 0;
            } else {
                // Entering the pause: bit 4 is a one-shot request and is cleared at once, while
                // bits 1 and 8 stay set until the loop below clears them. Time already added above
                // counts, but none of the wait inside this loop reaches playTime or elapsedTime.
                if ((pauseFlags & 1) != 0 || (pauseFlags & 4) != 0 || (pauseFlags & 8) != 0) {
                    pauseFlags &= ~4;
                    setPaused(true);
                    int previousState = runState;
                    runState = 3;
                    while (true) {
                        repaintScreen();
                        waitMillis(200);
                        long now = System.currentTimeMillis();
                        // A hidden time in the future, as after the system clock goes back, is
                        // pulled back to now so the 200 ms check below can still pass.
                        if (now < hiddenTime) {
                            hiddenTime = now;
                        }
                        if ((pauseFlags & 2) != 0 && hiddenTime <= shownTime) {
                            pauseFlags &= ~1;
                        }
                        if ((pauseFlags & 0x10) != 0) {
                            pauseFlags &= ~8;
                        }
                        if ((pauseFlags & 1) == 0 && (pauseFlags & 8) == 0) {
                            long checkTime = System.currentTimeMillis();
                            // Resume only once both the hide and show times are more than 200 ms
                            // old, so a quick hide/show flicker does not restart play.
                            if (hiddenTime + 200L < checkTime && shownTime + 200L < checkTime) {
                                // Keys held across the pause are dropped, and lastFrameTime is
                                // reset so the next measured frame does not include the paused
                                // time.
                                resetKeys();
                                runState = previousState;
                                setPaused(false);
                                lastFrameTime = System.currentTimeMillis();
                                resumed = 1;
                                break pause;
                            }
                        }
                    }
                }
                resumed = 0;
            }
        }
        if (resumed != 0) {
            // The first frame after a resume reports a fixed 50 ms rather than the measured value.
            elapsed = 50;
        }
        return elapsed;
    }

    // Busy-waits by yielding, calibrating the number of yields per millisecond; returns the time actually spent.
    private static int waitMillis(int millis) {
        long start = System.currentTimeMillis();
        long loopStart = System.currentTimeMillis();
        int spent = 0;
        int loops;
        for (int left = loops = millis * yieldsPerMillis; left > 0; left--) {
            // The measured time is at least 1, so the calibration below never divides by zero. It
            // is read before each yield, so it lags by one yield.
            if ((spent = (int) (System.currentTimeMillis() - loopStart)) == 0) {
                spent = 1;
            }
            Thread.yield();
        }
        // Recalibrate only on waits longer than two ticks. Rounding is up, e.g. 4000 loops over 7
        // ms gives (4000+6)/7 = 572 yields per millisecond.
        if (millis > tickMillis << 1 && spent > 1) {
            yieldsPerMillis = (loops + spent - 1) / spent;
        }
        // If the yields ran out early, the rest is waited out recursively. With yieldsPerMillis at
        // zero the loop never runs and the method returns at once.
        if (spent < millis && spent > 1) {
            waitMillis(millis - spent);
        }
        return (int) (System.currentTimeMillis() - start);
    }

    private static void showOverlay(int state) {
        if (overlayDisabled) {
            return;
        }
        // -1 hides the overlay. Any other state shows overlayImage and repaints at once. Both are
        // ignored while overlayDisabled is set.
        if (state == -1) {
            shownOverlay = null;
            return;
        }
        shownOverlay = overlayImage;
        repaintScreen();
    }

    private static void repaintScreen() {
        // Guards against re-entry: a call made while a frame is being drawn returns without
        // drawing or flushing.
        if (painting) {
            return;
        }
        painted = false;
        Graphics target = offscreenGraphics;
        if (!painted) {
            painting = true;
            currentGraphics = target;
            prepareGraphics(target);
            setClip(target, 0, 0, screenWidth, screenHeight);
            // A shown overlay replaces the scene entirely. Its centre is computed as (screen -
            // image) >> 1, because a shift binds looser than a minus. For example, 240 wide and
            // 100 wide gives 70. Anchor 20 is TOP|LEFT.
            if (shownOverlay != null) {
                currentGraphics.drawImage(shownOverlay, screenWidth - shownOverlay.getWidth() >> 1,
                        screenHeight - shownOverlay.getHeight() >> 1, 20);
            } else {
                // Any exception while drawing a scene is swallowed, so the frame is still flushed
                // and painting is cleared below.
                try {
                    painting = true;
                    Graphics g = currentGraphics;
                    prepareGraphics(g);
                    if (listMode) {
                        int top = listY + 9 + 2;
                        if (headerText != null) {
                            int headerSize = layoutValues[8] + 32 + 4;
                            int gap;
                            // Splits the space left under the header into three. A zero gap
                            // becomes 1, and a negative one is kept. For example, height 320,
                            // headerHeight 40 and layoutValues[8] 20 give headerSize 56, gap 67
                            // and top 190.
                            if ((gap = (screenHeight - (headerHeight + headerSize) - 23) / 3) == 0) {
                                gap++;
                            }
                            top = (gap << 1) + headerSize;
                        }
                        // Runs before the loop so firstRow is current. firstRow + visibleRows must
                        // not pass the length of rowValues, rowTexts or rowFlags.
                        updateListScroll();
                        for (int row = 0; row < visibleRows; row++) {
                            int index = firstRow + row;
                            // Rows are 30 px apart and shifted alternately left and right by
                            // rowShift.
                            drawRow(g, index, listX + (row % 2 == 0 ? -rowShift : rowShift), top + row * 30,
                                    rowValues[index], new String(rowTexts[index]), false, rowFlags[index]);
                        }
                    } else {
                        switch (currentScene) {
                            case 0:
                                {
                                    Graphics graphics = g;
                                    if (bottomImage != null) {
                                        graphics.setColor(16777215);
                                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                                        // The free height is split into three equal gaps: above
                                        // the image, between the two images, and below them.
                                        int gap = (screenHeight - backgroundImage.getHeight() - bottomImage.getHeight()) / 3;
                                        graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, gap, 0);
                                        graphics.drawImage(bottomImage, screenWidth - bottomImage.getWidth() >> 1,
                                                (gap << 1) + backgroundImage.getHeight(), 0);
                                        break;
                                    }
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1,
                                            screenHeight - backgroundImage.getHeight() >> 1, 0);
                                    break;
                                }
                            case 1:
                                drawMenu();
                                break;
                            case 2:
                                {
                                    Graphics graphics = g;
                                    g.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    if (backgroundImage != null) {
                                        graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                                    }
                                    String caption = new String(getText(0));
                                    // The bar is four fifths of the screen width, e.g. 192 for
                                    // 240, and is widened to fit a longer caption.
                                    int barWidth = (screenWidth << 2) / 5;
                                    int captionWidth;
                                    if ((captionWidth = stringWidth(0, caption)) > barWidth) {
                                        barWidth = captionWidth;
                                    }
                                    int barX = screenWidth - barWidth >> 1;
                                    int captionY = screenHeight * 3 / 4 - (12 + fontHeights[0] >> 1);
                                    drawString(0, caption, barX, captionY);
                                    int barY = captionY + (fontHeights[0] + 2);
                                    graphics.setColor(16745604);
                                    graphics.fillRect(barX, barY, barWidth, 8);
                                    graphics.setColor(8716164);
                                    if (loadingMax > 1) {
                                        int progressWidth;
                                        // Dividing by loadingMax - 1 fills the bar at the last
                                        // index, and the result is clamped to the bar width. With
                                        // loadingMax of 1 or less, no fill is drawn.
                                        if ((progressWidth = barWidth * loadingIndex / (loadingMax - 1)) > barWidth) {
                                            progressWidth = barWidth;
                                        }
                                        graphics.fillRect(barX, barY, progressWidth, 8);
                                    }
                                    graphics.setColor(0);
                                    // drawRect covers width + 1 pixels, hence barWidth - 1. The
                                    // white frame sits one pixel outside the bar.
                                    graphics.drawRect(barX, barY, barWidth - 1, 8);
                                    graphics.setColor(16777215);
                                    graphics.drawRect(barX - 1, barY - 1, barWidth + 1, 10);
                                    break;
                                }
                            case 3:
                                drawBackground(g);
                                break;
                            case 4:
                                // The dialog layer is drawn only for dialogType 1 to 8, and before
                                // the game view.
                                if (dialogType > 0 && dialogType < 9) {
                                    drawDialogLayer(g);
                                }
                                drawGameView();
                                break;
                            case 5:
                                drawMenu();
                                break;
                            case 6:
                                {
                                    Graphics graphics = g;
                                    g.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                                    if (backgroundImage != null) {
                                        graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                                    }
                                    String caption = new String(getText(1));
                                    int barWidth = (screenWidth << 2) / 5;
                                    int captionWidth;
                                    if ((captionWidth = stringWidth(0, caption)) > barWidth) {
                                        barWidth = captionWidth;
                                    }
                                    int barX = screenWidth - barWidth >> 1;
                                    int captionY = (screenHeight << 1) / 3;
                                    drawString(0, caption, barX, captionY);
                                    int barY = captionY + fontHeights[0];
                                    graphics.setColor(16745604);
                                    graphics.fillRect(barX, barY, barWidth, 8);
                                    graphics.setColor(8716164);
                                    if (loadingMax > 0) {
                                        int progressWidth;
                                        // Unlike the bar in scene 2, this progress is measured
                                        // against loadingMax itself, and a loadingMax of 0 or less
                                        // draws a full bar.
                                        if ((progressWidth = barWidth * loadingIndex / loadingMax) > barWidth) {
                                            progressWidth = barWidth;
                                        }
                                        graphics.fillRect(barX, barY, progressWidth, 8);
                                    } else {
                                        graphics.fillRect(barX, barY, barWidth, 8);
                                    }
                                    graphics.setColor(0);
                                    graphics.drawRect(barX, barY, barWidth - 1, 8);
                                    graphics.setColor(16777215);
                                    graphics.drawRect(barX - 1, barY - 1, barWidth + 1, 10);
                                    break;
                                }
                            case 7:
                                drawMenu();
                                break;
                            case 9:
                                drawMenu();
                                break;
                            case 10:
                                // The status line is built once, on the first frame of this scene.
                                if (statusBuilt == 0) {
                                    drawBackground(g);
                                    statusBuilt = 1;
                                    StringBuffer buffer = new StringBuffer();
                                    char[] chapterText;
                                    // Chapters 0 to 6 map to text ids 276 to 282.
                                    switch (currentChapter) {
                                        case 0:
                                            chapterText = getText(276);
                                            break;
                                        case 1:
                                            chapterText = getText(277);
                                            break;
                                        case 2:
                                            chapterText = getText(278);
                                            break;
                                        case 3:
                                            chapterText = getText(279);
                                            break;
                                        case 4:
                                            chapterText = getText(280);
                                            break;
                                        case 5:
                                            chapterText = getText(281);
                                            break;
                                        case 6:
                                            chapterText = getText(282);
                                            break;
                                        default:
                                            chapterText = null;
                                            break;
                                    }
                                    buffer.append(new String(chapterText));
                                    buffer.append(getText(275));
                                    buffer.append(String.valueOf(currentStage + 1));
                                    buffer.append(" - ");
                                    buffer.append(getText(218));
                                    buffer.append(" ");
                                    // selectedOption() must return 0 to 3, the indexes of
                                    // optionTextIds.
                                    buffer.append(getText(optionTextIds[selectedOption()]));
                                    statusText = buffer.toString();
                                }
                                drawStatus(g);
                                break;
                            default:
                                break;
                        }
                    }
                    painting = false;
                    painted = false;
                } catch (Exception e) {}
            }
            currentGraphics = null;
            painting = false;
        }
        instance.flushGraphics();
        painted = true;
    }

    public final void sizeChanged(int width, int height) {}

    public final void keyPressed(int keyCode) {
        keyPressedFlag = true;
        lastKeyCode = keyCode;
        rawKey = keyCode;
        keyPressTime = System.currentTimeMillis();
        // Soft keys, '#', '*' and the digit keys map to fixed actions; other keys go through the game actions.
        switch (keyCode) {
            case -7:
                keyAction = 11;
                break;
            case -6:
                keyAction = 10;
                break;
            case 35:
                keyAction = 13;
                break;
            case 42:
                keyAction = 12;
                break;
            case 49:
                keyAction = 5;
                break;
            case 50:
                keyAction = 1;
                break;
            case 51:
                keyAction = 6;
                break;
            case 52:
                keyAction = 4;
                break;
            case 53:
                keyAction = 9;
                break;
            case 54:
                keyAction = 2;
                break;
            case 55:
                keyAction = 7;
                break;
            case 56:
                keyAction = 3;
                break;
            case 57:
                keyAction = 8;
                break;
            default:
                try {
                    int gameAction;
                    // Game actions are mapped to the same codes as the digit keys. UP and '2' give
                    // 1, LEFT and '4' give 4, RIGHT and '6' give 2, DOWN and '8' give 3, and FIRE
                    // and '5' give 9. Anything else gives 17.
                    switch (gameAction = instance.getGameAction(keyCode)) {
                        case 1:
                            keyAction = 1;
                            break;
                        case 2:
                            keyAction = 4;
                            break;
                        case 5:
                            keyAction = 2;
                            break;
                        case 6:
                            keyAction = 3;
                            break;
                        case 8:
                            keyAction = 9;
                            break;
                        default:
                            keyAction = 17;
                            break;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
        }
        // lastKeyAction outlives the release, since keyReleased clears only keyAction and rawKey.
        lastKeyAction = keyAction;
    }

    public final void keyReleased(int keyCode) {
        keyAction = 0;
        // -99999 marks that no key is held.
        rawKey = -99999;
        keyReleaseTime = System.currentTimeMillis();
    }

    /**
     * Unlike a release, this also clears lastKeyAction, lastKeyCode and the pressed flag.
     */
    private static void resetKeys() {
        lastKeyAction = 0;
        keyAction = 0;
        lastKeyCode = -99999;
        rawKey = -99999;
        keyPressedFlag = false;
    }
}
