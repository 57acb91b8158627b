import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements Runnable {
   private static int phase = 0;
   private static int fontIndex = 1;
   private static int[] lineHeights = null;
   private static int lineHeight = 0;
   private static int lineCount = 0;
   private static int lineOffset = 0;
   private static int digitWidth = 0;
   private static String appPropertyValue;
   private static int animatingItem = -1;
   private static int currentMode = -1;
   private static int frameCount = 0;
   private static int hoverIndex = -1;
   private static int focusIndex = -1;
   private static boolean canContinue;
   private static boolean firstRun = true;
   private static long timeCheck;
   private static int scrollDelta = 20;
   private static boolean paused = false;
   private static Image[] images;
   private static int barHeight = 88;
   private static int centerY = 104;
   private static boolean dirty = false;
   private static boolean busy = false;
   private static short currentLevel;
   private static short frameIndex;
   private static short labelStartC;
   private static long frameTime;
   private static short[][] cellImageIds;
   private static short[][] cellOffsetY;
   private static int[] itemIds = {262, 266, 261, 267, 264, 263, 269, 268, 265};
   private static int[] softKeyCodes = {271, 272, 273, 274};
   private static int elapsedTicks = 0;
   private static Image cursorImage;
   private static boolean animating = false;
   private static int keyPressedCode = -1;
   private static Vector messageQueue = new Vector();
   private static int savedKeyCode;
   private static int keyHeld2 = -5999;
   private static int keyPressedPrev = -5999;
   private static int activeItem = -1;
   private static int[] unusedImageIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 19, 20, 21, 51, 53, 54, 61, 62,
         56, 57, 58, 59, 50};
   private static byte[][] resources = new byte[5][];
   private static byte[] bytecode = null;
   private static int rowOffsetY;
   private static int maxVisibleItems;
   private static int centerX;
   private static int contentWidth;
   private static int contentHeight;
   private static boolean hintsShown;
   private static boolean musicEnabled;
   private static String[] stringTable;
   private static int[] stats;
   private static Random random;
   private static int extraCounter;
   private static long[] historyTimes;
   private static short[] historyY;
   private static boolean[] historyFlags;
   private static byte bonusCount;
   private static boolean hidden;
   private static boolean hasPending;
   private static boolean helpFlag;
   private static boolean musicActive;
   private static Random[] randoms;
   private static int lineHeight2;
   private static int wordSpacing;
   private static char[] arrowChars;
   private static Image[] fontImages;
   private static String[] fontChars;
   private static int[][] fontCoords;
   private static int[][] fontAdvances;
   private static short[] fontHeights;
   private static short[] fontSpacings;
   private static boolean[] fontLoaded;
   private static int[] fontOffsets;
   private static MainCanvas canvasInstance;
   private static GameMidlet midlet;
   private static Display display;
   private static volatile Thread gameThread;
   private static volatile int threadState;
   private static int nextRunState;
   private static boolean exitFlag;
   /**
    * Bit 1 is set when the canvas is hidden, bit 2 when it is shown.
    */
   private static volatile int visibilityFlags;
   private static volatile long hiddenAt;
   private static volatile long shownAt;
   private static int frameTimeMs;
   private static int loopsPerFrame;
   private static long frameStartTime;
   private static int frameLag;
   private static int screenWidth;
   private static int screenHeight;
   private static Graphics graphics;
   private static boolean loaded;

   /**
    * Lays out one page of pre-split lines. layout[0] is the total line count, [1] the most lines
    * per page, [3] and [4] the first and next line, and line entries start at index 16. Writes the
    * page's line count to [2], its widest line to [5] and its height to [7], and increments [10].
    */
   private static void layoutLines(char[] text, int[] layout) {
      if (isExhausted(layout)) {
         layout[3] = -1;
         layout[4] = 0;
      }

      int first = layout[3] = layout[4];
      int maxLines;
      // The last page is cut down to the lines that remain.
      if ((maxLines = layout[1]) > layout[0] - first) {
         maxLines = layout[0] - first;
      }

      int lineIndex = 0;
      int wordCount = 0;
      layout[14] = lineHeight2;
      int maxWidth = 0;

      while (lineIndex < maxLines) {
         // each line entry packs its start in the high half and its length in the low 15 bits
         int entry = first + 16 + lineIndex;
         int start = layout[entry] >>> 16;
         int length = layout[entry] & 0x7fff;
         int wordStart = start;
         int width;
         if ((width = getTextWidth(layout[13], text, start, length)) > maxWidth) {
            maxWidth = width;
         }

         for (int pos = start; pos < start + length; pos++) {
            char ch;
            if ((ch = text[pos]) == ' ') {
               // Counts runs of more than three characters between spaces; each one adds
               // wordSpacing to [14].
               if (pos - wordStart > 3) {
                  wordCount++;
               }

               wordStart = pos;
            }
         }

         if (start + length - wordStart > 3) {
            wordCount++;
         }

         lineIndex++;
         // A line that ends the text has no terminator after it.
         if (text.length <= start + length) {
            continue;
         }

         char terminator;
         // '_' ends the page and cancels the spacing counted so far; '~' only ends the page.
         if ((terminator = text[start + length]) == '_') {
            wordCount = 0;
         }

         if (terminator == '~' || terminator == '_') {
            break;
         }
      }

      layout[4] = first + lineIndex;
      layout[2] = lineIndex;
      layout[14] += wordCount * wordSpacing;
      layout[7] = lineIndex * (getGlyphWidth(layout[13]) + layout[15]);
      layout[5] = maxWidth;
      layout[10]++;
   }

   private static boolean isExhausted(int[] layout) {
      // A null layout also counts as exhausted.
      if (layout == null) {
         return true;
      }
      if (layout[4] >= layout[0]) {
         return true;
      }
      return false;
   }

   /**
    * Draws the current page's lines from layout[3] on. It stops when the next row would pass the
    * page height, or after a line followed by '~' or '_'. A null layout is first built with
    * default settings across the screen width.
    */
   private static void drawWrappedText(int x, int y, int clip, int anchor, char[] text, int[] layout) {
      if (layout == null) {
         layout = wrapText(text, '\0', screenWidth, 1000, 0, 2, true);
      }

      int font;
      int rowHeight = getGlyphWidth(font = layout[13]) + layout[15];
      int entry = 16 + layout[3];
      int blockWidth = layout[5];
      // Bits 0xc place the block horizontally: 4 puts x at its right edge, 8 at its centre. Bits
      // 0x30 do the same vertically with 16 and 32.
      switch (anchor & 0xc) {
      case 4:
         x -= layout[5];
         break;
      case 8:
         x -= layout[5] >> 1;
         break;
      default:
         break;
      }

      switch (anchor & 0x30) {
      case 16:
         y -= layout[7];
         break;
      case 32:
         y -= layout[7] >> 1;
         break;
      default:
         break;
      }

      // keep the block inside the screen
      if ((anchor & 0x40) != 0) {
         // Only the left, right and top edges are clamped.
         int margin = 0;
         int limit = screenWidth;
         if (x < 0) {
            x = 0;
         } else if (x + layout[5] > limit) {
            x = limit - layout[5];
         }

         if (y < 0) {
            y = 0;
         }
      }

      int bottom = layout[7] + y;

      while (entry < layout.length && y + rowHeight <= bottom) {
         int offset = 0;
         int start = layout[entry] >>> 16;
         // Read with its continuation bit, unlike in layoutLines, where it is masked off.
         int length = layout[entry] & 0xffff;
         int continued = 0;
         // the top bit of the length marks a line that continues on the next page
         if (length >>> 15 == 1) {
            length &= 0x7fff;
            continued = 1;
         }

         int lineWidth = getTextWidth(font, text, start, length);
         // The low two bits align each line within the block: 1 centres it and 2 right-aligns it.
         // A line wider than the block is left-aligned.
         switch (anchor & 3) {
         case 1:
            offset = blockWidth - lineWidth >> 1;
            break;
         case 2:
            offset = blockWidth - lineWidth;
            break;
         default:
            break;
         }

         if (offset < 0) {
            offset = 0;
         }

         drawChars(font, text, start, length, x + offset, y);
         if (continued != 0) {
            // The arrow is drawn just past the end of a continued line.
            drawChars(font, arrowChars, 0, 1, x + offset + lineWidth, y);
         }

         y += rowHeight;
         entry++;
         // Records the index after the last drawn line, so the next page starts there.
         layout[4] = entry - 16;
         char terminator;
         if (text.length > start + length && ((terminator = text[start + length]) == '~' || terminator == '_')) {
            break;
         }
      }
   }

   public MainCanvas(MIDlet owner, Display targetDisplay) {
      super(false);
      canvasInstance = this;
      midlet = (GameMidlet)owner;
      display = targetDisplay;
      threadState = 0;
      handleCommand(0);
   }

   public final synchronized void start2() {
      // A non-zero state means setup has already run, so a restart counts as the canvas being
      // shown again.
      if (threadState != 0) {
         visibilityFlags |= 2;
         shownAt = System.currentTimeMillis();
      }

      // A new game thread is started only while none is set.
      if (gameThread == null) {
         (gameThread = new Thread(this)).start();
      }

      handleCommand(1);
   }

   public final void hideNotify() {
      visibilityFlags |= 1;
      hiddenAt = System.currentTimeMillis();
      // shownAt 0 means the canvas is not currently shown.
      shownAt = 0L;
   }

   public final void showNotify() {
      visibilityFlags |= 2;
      shownAt = System.currentTimeMillis();
   }

   public static final void markHidden() {
      visibilityFlags |= 1;
      hiddenAt = System.currentTimeMillis();
      shownAt = 0L;
   }

   public static void stopGame() {
      gameThread = null;
      handleCommand(3);
      stopAllPlayers();
   }

   public final void run() {
      int state = 0;
      ((Canvas)this).setFullScreenMode(true);
      // Rendering waits until this canvas is the current displayable, retrying every 20 ms.
      while (display.getCurrent() != this) {
         display.setCurrent(this);

         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }
      }

      ((Canvas)this).setFullScreenMode(true);

      // Size is polled until both dimensions are non-zero, and only after full-screen mode has
      // been set.
      while (screenWidth == 0 || screenHeight == 0) {
         screenWidth = ((Displayable)this).getWidth();
         screenHeight = ((Displayable)this).getHeight();

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }

      graphics = null;
      graphics = ((GameCanvas)this).getGraphics();
      renderScreen();
      runGc();
      frameTimeMs = 0;
      int spinCount = 0;

      // measure the timer granularity and how many yields fit into one timer step
      for (int pass = 0; pass < 8; pass++) {
         long start = System.currentTimeMillis();
         long tickStart;
         // Spinning until the clock changes starts each pass on a tick boundary, so the next loop
         // measures one whole tick.
         while ((tickStart = System.currentTimeMillis()) == start) {
            Thread.yield();
         }

         int firstIndex = 0;
         int tick;
         while ((tick = (int)(System.currentTimeMillis() - tickStart)) == 0) {
            spinCount++;
            Thread.yield();
         }

         frameTimeMs += tick;
      }

      // Yields per millisecond, rounded up, taken from the eight-pass sums before they are
      // averaged. For example, 400 yields over 80 ms gives (400 + 79) / 80 = 5. frameTimeMs cannot
      // be zero here because every pass adds a tick of at least 1.
      loopsPerFrame = (spinCount + frameTimeMs - 1) / frameTimeMs;
      // Turns the eight-pass sum into the average tick length, e.g. 80 becomes 10.
      frameTimeMs >>= 3;
      handleCommand(7);

      // The loop ends when stopGame clears gameThread, another thread replaces it, or exitFlag is
      // set.
      while (Thread.currentThread() == gameThread && !exitFlag) {
         frameStartTime = System.currentTimeMillis();
         switch (threadState) {
         case 0: {
            loaded = true;
            loadState();
            barHeight = screenWidth >> 1;
            centerY = screenHeight >> 1;
            // dirty keeps these layout values from being recomputed if state 0 runs again.
            if (!dirty) {
               // For a 240 x 320 screen: centerX = (240 - 156) >> 1 = 42, maxVisibleItems = (320 -
               // 40) / 30 = 9, contentHeight = 320 - 31 = 289.
               centerX = screenWidth - 156 >> 1;
               maxVisibleItems = (screenHeight - 6 - 4 - 23 + 9 + 2 - 18) / 30;
               contentWidth = screenWidth * 5 / 6;
               contentHeight = screenHeight - 8;
               contentHeight -= 23;
               dirty = true;
            }

            int randomCount = 1;
            randoms = new Random[1];

            for (int index = 0; index < 1; index++) {
               randoms[0] = new Random();
            }

            long seed = 123404567L;
            int seedIndex = 0;
            // A fixed seed makes the random sequence the same on every run.
            randoms[0].setSeed(seed);
            if ((appPropertyValue = ((MIDlet)midlet).getAppProperty(stringTable[1])) != null) {
               appPropertyValue = appPropertyValue.trim();
            }

            setPendingScreen(0);
            int firstScreen = 0;
            int runningState = 4;
            // The state moves to 4 at the end of this frame, so this setup runs only once.
            nextRunState = 4;
            break;
         }
         case 1:
            break;
         default:
            try {
               // hoverIndex holds a requested mode, and each handler sets it back to -1. Later
               // tests in the same pass therefore see only what an earlier handler left behind.
               if (hoverIndex != -1) {
                  if (currentMode == 1) {
                     playTrack(-2);
                  }

                  // Leaving mode 0 drops its scene image, except when going to 2.
                  if (currentMode == 0 && hoverIndex != 2) {
                     loadSceneImage(-1);
                  }

                  if (hoverIndex == 10) {
                     elapsedTicks = 0;
                     currentMode = hoverIndex;
                     hoverIndex = -1;
                     frameCount = 0;
                     if (!hasPending) {
                        if (canContinue) {
                           focusIndex = 0;
                           // The dialog runs with mode 8 and focus 0 in effect, then both are
                           // restored. hasPending makes this happen only once.
                           int previousMode = currentMode;
                           currentMode = 8;
                           openDialog(260, -1);
                           currentMode = previousMode;
                           focusIndex = -1;
                        }

                        currentMode = 10;
                        hasPending = true;
                     }
                  }

                  if (hoverIndex == 0) {
                     loadTexts((InputStream)openResource("/texts.dat", -1));
                     int fontCount = 2;
                     fontImages = new Image[2];
                     fontChars = new String[2];
                     fontCoords = new int[2][];
                     fontSpacings = new short[2];
                     fontLoaded = new boolean[2];
                     fontAdvances = new int[2][];
                     fontHeights = new short[2];
                     fontOffsets = new int[2];
                     loadFont(0, loadImage("/font.bin", 0, 0, 0), loadResourceBytes("/font.bin", 1));
                     fontOffsets[0] = 0;
                     loadFont(1, loadImage("/font.bin", 2, 0, 0), loadResourceBytes("/font.bin", 3));
                     fontOffsets[1] = 0;
                     (lineHeights = new int[2])[0] = getGlyphWidth(0) + getFontHeight(0);
                     lineHeights[1] = getGlyphWidth(1) + getFontHeight(1);
                     // Vertical offset that centres a font-0 row in a 28-pixel slot, e.g. a pitch
                     // of 12 gives (28 - 12) >> 1 = 8.
                     rowOffsetY = 28 - lineHeights[0] >> 1;
                     // These widths are measured here because they depend on the fonts just
                     // loaded.
                     lineHeight = getStringWidth(1, "0 00:00");
                     lineCount = getStringWidth(0, "000");
                     lineOffset = getStringWidth(0, "00");
                     digitWidth = getStringWidth(0, "0");
                     currentMode = hoverIndex;
                     hoverIndex = -1;
                     frameCount = 0;
                     loadSceneImage(0);
                     timeCheck = System.currentTimeMillis();
                  }

                  if (hoverIndex == 2) {
                     loadBytecode(loadResourceBytes("/main.dat", -1));
                     loadLevel(0, true);
                     byte[] menuData = loadResourceBytes("/menu.dat", -1);
                     int pos = 0;

                     // five blocks, each prefixed by an unsigned count of 3-byte records
                     for (int block = 0; block < 5; block++) {
                        byte countByte;
                        // The count byte is read as unsigned, and the block holds count * 3 + 4
                        // bytes after it. For example, 0xFF gives 255 * 3 + 4 = 769 bytes. The
                        // count byte itself is not stored in the block.
                        int size = ((countByte = menuData[pos++]) < 0 ? countByte + 256 : (int)countByte) * 3 + 4;
                        resources[block] = new byte[size];

                        for (int index = 0; index < size; index++) {
                           resources[block][index] = menuData[pos++];
                        }
                     }

                     // Everything after the fifth block becomes the bytecode.
                     bytecode = new byte[menuData.length - pos];
                     System.arraycopy(menuData, pos, bytecode, 0, menuData.length - pos);
                     scrollDelta = 0;
                     currentMode = hoverIndex;
                     hoverIndex = -1;
                     frameCount = 0;
                  }

                  if (hoverIndex == 1) {
                     int previousMode = currentMode;
                     int requestedMode = hoverIndex;
                     int modeCopy = previousMode;
                     // Mode 3 images are released only when going from 3 to 1, before the menu
                     // scene loads, and the collector is then asked to reclaim them.
                     if (previousMode == 3 && requestedMode == 1) {
                        if (unusedImageIds != null) {
                           for (int index = 0; index < unusedImageIds.length; index++) {
                              images[unusedImageIds[index]] = null;
                           }
                        }

                        if (cellImageIds != null) {
                           int firstCell = 0;

                           for (int row = 0; row < cellImageIds.length; row++) {
                              for (int col = 0; col < cellImageIds[row].length; col++) {
                                 images[cellImageIds[row][col]] = null;
                              }
                           }
                        }

                        System.gc();
                     }

                     setPrompt(true);
                     currentMode = 1;
                     hoverIndex = -1;
                     loadSceneImage(1);
                     if (firstRun) {
                        firstRun = false;
                        // Asked only on the first pass through here. Answer 0 turns on all four
                        // settings; any other answer turns them off.
                        boolean accepted = runMenuChoice(getText(10), false) == 0;
                        musicActive = accepted;
                        helpFlag = accepted;
                        musicEnabled = accepted;
                        hintsShown = accepted;
                     }

                     playTrack(-3);
                     setPrompt(false);
                     runMainMenu();
                  } else {
                     if (hoverIndex == 8) {
                        unloadLevelImages(currentMode, hoverIndex);
                        currentMode = 8;
                        hoverIndex = -1;
                     }

                     if (hoverIndex == 6) {
                        unloadLevelImages(currentMode, hoverIndex);
                        hoverIndex = -1;
                        scrollDelta = 0;
                        paused = false;
                        if (resetState(true)) {
                           currentMode = 6;
                           if (busy) {
                              currentMode = -1;
                              // hoverIndex 3 is tested further down, so a failed or busy reset
                              // switches to mode 3 in this same pass.
                              hoverIndex = 3;
                           }
                        } else {
                           currentMode = -1;
                           hoverIndex = 3;
                        }
                     }

                     if (hoverIndex == 5) {
                        currentMode = 5;
                        hoverIndex = -1;
                        int page = -1;
                        int selection = 0;
                        int focus = -5000;
                        // -5999 means no saved value, and a saved page or selection is used only
                        // once.
                        if (keyHeld2 != -5999) {
                           page = keyHeld2;
                           keyHeld2 = -5999;
                        }

                        if (keyPressedPrev != -5999) {
                           selection = keyPressedPrev;
                           focus = keyPressedPrev;
                           keyPressedPrev = -5999;
                        }

                        int done = 0;
                        short[] entryIds = null;

                        do {
                           initMenu(0);
                           // Page -2 lists the history entries, page -1 is the top list, and any
                           // other page is a sub list.
                           if (page == -2) {
                              int count = extraCounter;

                              for (int index = 0; index < count; index++) {
                                 int itemId = index + 2;
                                 int seconds;
                                 int minutes;
                                 int hours;
                                 // Whole seconds, minutes, hours and days from a millisecond time.
                                 // For example, 90061000 ms is 1 day and 01:01, listed as "1
                                 // 01:01" with hours and minutes zero-padded.
                                 int days = (hours = (minutes = (seconds = (int)(historyTimes[index] / 1000L)) / 60) / 60) / 24;
                                 int secondPart = seconds % 60;
                                 int minutePart = minutes % 60;
                                 int hourPart = hours % 24;
                                 String secondText;
                                 if ((secondText = String.valueOf(secondPart)).length() == 1) {
                                    new StringBuffer().append("0").append(secondText).toString();
                                 }

                                 String minuteText;
                                 if ((minuteText = String.valueOf(minutePart)).length() == 1) {
                                    minuteText = new StringBuffer().append("0").append(minuteText).toString();
                                 }

                                 String hourText;
                                 if ((hourText = String.valueOf(hourPart)).length() == 1) {
                                    hourText = new StringBuffer().append("0").append(hourText).toString();
                                 }

                                 addMenuItemWithValue(
                                    itemId,
                                    new StringBuffer().append(days).append(" ").append(hourText).append(":").append(minuteText).toString().toCharArray(),
                                    historyFlags[index] ? 51 : 19,
                                    0,
                                    selection == index
                                 );
                              }

                              if (bonusCount > 0) {
                                 addMenuItemWithValue(5003, getText(35), 19, 0, selection == -5003);
                              }

                              addMenuItemWithValue(0, getText(32), 18, 0, selection == -5000);
                              setFrameImages(loadImageFromParts(4), loadImageFromParts(0));
                              setScrollHints(64, 63);
                           } else {
                              short[] textIds = collectActiveCodes(page);
                              short[] colors = collectActivePowers(page);
                              short[] values = collectActiveValues(page);
                              entryIds = collectActiveIndices(page);
                              boolean selected = false;
                              int firstEntry = 0;
                              if (page == -1 && extraCounter > 0) {
                                 selected = focus == -5001;
                                 if (focus == -5000) {
                                    selected = true;
                                 }

                                 addMenuItemWithValue(1, getText(34), bonusCount > 0 ? 51 : 19, -5001, selected);
                              }

                              if (page == -1) {
                                 boolean continueSelected = focus == -5004;
                                 if (focus == -5000) {
                                    continueSelected = true;
                                 }

                                 // Only one of the bonus and continue items starts selected, and
                                 // the bonus item wins.
                                 if (selected) {
                                    continueSelected = false;
                                 }

                                 addMenuItemWithValue(5004, getText(259), 30, -5004, continueSelected);
                                 if (continueSelected) {
                                    selected = true;
                                 }
                              }

                              for (int index = 0; index < textIds.length; index++) {
                                 int value;
                                 // Codes 1001 to 1003 are replaced with 1000 plus stats[17], [18]
                                 // or [19].
                                 if ((value = values[index]) == 1001) {
                                    value = 1000 + stats[17];
                                 } else if (value == 1002) {
                                    value = 1000 + stats[18];
                                 } else if (value == 1003) {
                                    value = 1000 + stats[19];
                                 }

                                 int itemOffset = 0;
                                 boolean itemSelected;
                                 // With no focus given, the first entry is selected unless an
                                 // earlier item already is.
                                 if (!(itemSelected = focus == entryIds[index]) && !selected && focus < 0 && index == 0) {
                                    itemSelected = true;
                                 }

                                 if (itemSelected) {
                                    selected = true;
                                 }

                                 addMenuItemWithValue(index + 2, getText(textIds[index]), colors[index], value, itemSelected);
                              }

                              if (page == -1) {
                                 addMenuItemWithValue(999, getText(36), 21, 0, selection == -999);
                              }

                              // The back item is preselected only when nothing else is.
                              addMenuItemWithValue(0, getText(32), 18, 0, !selected);
                              setFrameImages(loadImageFromParts(1), loadImageFromParts(0));
                              setScrollHints(64, 63);
                           }

                           if ((selection = runMenu(0)) == 0) {
                              selection = -5000;
                           } else if (selection == 999) {
                              selection = -999;
                           } else if (selection == 5004) {
                              selection = -5004;
                           } else if (selection == 1) {
                              selection = -5001;
                           } else if (selection == 5003) {
                              selection = -5003;
                           } else if (page == -2) {
                              selection -= 2;
                           } else {
                              // Entry items were added with ids from 2 upward, so id - 2 indexes
                              // entryIds. Fixed items are remapped to negative codes above so they
                              // cannot clash with entry ids.
                              selection = entryIds[selection - 2];
                           }

                           if (page == -1) {
                              if (selection == -5000) {
                                 done = 1;
                              } else if (selection == -999) {
                                 loadScriptText(buildSaveText());
                                 currentMode = 5;
                              } else if (selection == -5001) {
                                 selection = 0;
                                 page = -2;
                              } else if (selection == -5004) {
                                 setPendingScreen(10);
                                 done = 1;
                              } else if (selection <= -100) {
                                 focus = selection;
                                 // Codes of -100 and below open a sub page, e.g. -103 opens page
                                 // 3.
                                 page = -(selection + 100);
                              } else {
                                 setPrompt(true);
                                 stepEntry(selection);
                                 setPrompt(false);
                                 done = 1;
                              }
                           } else if (page == -2) {
                              if (selection == -5003) {
                                 clearAllItemDone();
                                 saveState();
                              } else if (selection == -5000) {
                                 focus = -5001;
                                 page = -1;
                              } else {
                                 showEvent(historyY[selection], selection);
                                 clearItemDone(selection);
                                 saveState();
                                 currentMode = 5;
                              }
                           } else if (selection == -5000) {
                              page = -1;
                           } else {
                              setPrompt(true);
                              stepEntry(selection);
                              setPrompt(false);
                              done = 1;
                           }
                        } while (done == 0);

                        // Unless hoverIndex is 10 by now, the mode goes back to 3.
                        if (hoverIndex != 10) {
                           currentMode = 3;
                        }
                     }

                     if (hoverIndex == 3) {
                        setPrompt(true);
                        loadSceneImage(2);
                        frameTime = System.currentTimeMillis();
                        currentMode = 3;
                        hoverIndex = -1;
                        setPrompt(false);
                     }

                     if (hoverIndex == 4) {
                        hoverIndex = -1;
                     }
                  }
               }

               updateLogic();
               break;
            } catch (Exception e) {
               hidden = false;
               break;
            }
         }

         renderScreen();
         long now = System.currentTimeMillis();
         int delay;
         // wait out the rest of the 50 ms frame, taking the carried-over lag into account
         if ((delay = (int)(50L - now + frameStartTime + frameLag)) > 0) {
            sleepFrame(delay);
         } else {
            Thread.yield();
         }

         long afterWait;
         int elapsed = (int)((afterWait = System.currentTimeMillis()) - frameStartTime);
         // Lag is the planned wait minus the real one, so an oversleep or an overrun shortens the
         // next frame. For example, a delay of 30 with 35 ms actually passing gives -5, and the
         // next frame gets 45 ms. Only the positive side is capped, at 1000.
         if ((frameLag = (int)(delay - (afterWait - now))) > 1000) {
            frameLag = 1000;
         }

         tickFrame(elapsed);
         // A queued state change takes effect at the end of the frame; -1 means nothing is queued.
         if (nextRunState >= 0) {
            threadState = nextRunState;
            nextRunState = -1;
         }
      }

      handleCommand(8);
      // The midlet is asked to exit only when exitFlag is set, not when the thread was merely
      // stopped or replaced.
      if (exitFlag) {
         midlet.exitRequested();
      }
   }
}
