import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields, and the one canvas is reached through canvasInstance.
 * Fields written by the game thread and read elsewhere are marked volatile.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int phase = 0;
    private static int fontIndex = 1;
    private static int[] fontHeights = null;
    private static int cursor = 0;
    private static int countWidth = 0;
    private static int pageIndex = 0;
    private static int lastAction = 0;
    private static String appPropertyValue;
    private static boolean exitFlag2 = false;
    private static int focusIndex = -1;
    private static int currentMode = -1;
    private static int frameCount = 0;
    private static int hoverIndex = -1;
    private static int focusIndex2 = -1;
    private static boolean canContinue;
    private static Image backgroundImage = null;
    private static Image backImage = null;
    private static int currentImageId = -1;
    private static boolean firstRun = true;
    private static long startTime;
    private static int elapsedTicks = 20;
    private static int itemLimit = 100;
    private static boolean paused = false;
    private static DataInputStream dataStream;
    private static int frameCount2;
    private static byte[][] imageData;
    private static Image[] images;
    private static int barHeight = 88;
    private static int centerY = 104;
    private static boolean dirty = false;
    private static boolean busy = false;
    private static int menuIndex = -1;
    private static long idleTimer = 0;
    private static short currentLevel;
    private static short loadedStage;
    private static short levelCap;
    private static short labelStartC;
    private static long frameTime;
    private static short[][] cellImageIds;
    private static short[] frameDelays;
    private static short[][] cellOffsetX;
    private static short[][] cellOffsetY;
    private static int[] keyCodes = {
            -1, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253
    };
    private static int[] bonusCodes = {254, 255, 256};
    private static int[] menuIds = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    private static int[] itemIds = {262, 266, 261, 267, 264, 263, 269, 268, 265};
    private static int[] iconOrder = {32, 36, 31, 37, 34, 33, 39, 38, 35};
    private static int[] softKeyCodes = {271, 272, 273, 274};
    private static boolean menuBusy = false;
    private static int cursor2 = 0;
    private static String currentName;
    private static Image cursorImage;
    private static boolean animating = false;
    private static int lastEvent = -1;
    private static int menuDepth;
    private static int loadedLevel;
    private static Vector messageQueue = new Vector();
    private static int currentLevel2;
    private static int keyHeld2 = -5999;
    private static int keyPressedPrev = -5999;
    private static byte[] byteBuffer;
    private static short lastKey = -1;
    private static int activeItem = -1;
    private static int bonusIndex = -1;
    private static int dialogState = -1;
    private static boolean restartRequested = false;
    private static int[] unusedImageIds = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 19, 20, 21, 51, 53, 54, 61, 62, 56, 57, 58, 59, 50
    };
    private static int musicState = -1;
    private static int currentSfx = -1;
    private static int[] soundIds = {
            4352, 4353, -1, 4355, 4356, -1, 4358, 4359,
            4360, 4361, 4362, 4363, 4364, 4365, -2147479282
    };
    private static final byte[] emptyBytes = {0};
    private static byte[][] imageParts = new byte[5][];
    private static byte[] imageBytes = null;
    private static int recordCursor = 2;
    private static int[] dialogMetrics;
    private static int charsRemaining;
    private static char[] charBuffer;
    private static int titleTextId = 28;
    private static int hintTextId = 29;
    private static long markTime;
    private static int stepSize = 2;
    private static Image itemBackground = null;
    private static Image itemSelectedBackground = null;
    private static int firstItem = 0;
    private static boolean dirty2 = false;
    private static int listPanelHeight;
    private static boolean timedPrompt = false;
    private static boolean busy2 = true;
    private static boolean needsRedraw = true;
    private static boolean centeredDialog = false;
    private static boolean compactDialog = false;
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogPad;
    private static boolean hasScrollbar = false;
    private static boolean active = true;
    private static int leftHintIcon = -1;
    private static int pendingTarget = -1;
    private static int scrollOffset;
    private static int selection;
    private static boolean listMode = false;
    private static int itemCount;
    private static int itemHeight;
    private static int listHeight;
    private static int drawnScrollOffset = -1;
    private static int drawnSelection = -1;
    private static boolean layoutDirty = true;
    private static int[] itemColors = {0, 6750512, 11731540, 7364499, 9348024, 9551593, 11141113};
    private static int[] selectedItemColors = {0, 0, 6750512, 6750512, 7364499, 7364499, 9348024};
    private static int rowOffsetY = 0;
    private static int maxVisibleItems = 0;
    private static int centerX = 0;
    private static int listTop = 0;
    private static int contentWidth = 0;
    private static int contentHeight = 0;
    private static boolean hintsShown = false;
    private static boolean musicEnabled = false;
    private static int settingsLevel = 100;
    private static byte[] encodedSave = null;
    private static String[] stringTable = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    private static long bestScore = -1L;
    private static long elapsedMillis;
    private static boolean sessionStarted = false;
    private static int[] stats = null;
    private static int[] statMaxValues = null;
    private static int[] pendingDeltas = null;
    private static boolean[] flags = null;
    private static short[] clampedStats = null;
    private static int[] spriteX = null;
    private static int[] spriteY = null;
    private static short[] iconIndices = null;
    private static short[] frameBase = null;
    private static short[] frameRange = null;
    private static byte[] flags2 = null;
    private static short animCount;
    private static byte[] animKinds = null;
    private static short[] animFrameCount = null;
    private static short[][][] animFrames = null;
    private static short[][] frameOffsets = null;
    private static short[][][] animEvents = null;
    private static short[][][] animTriggers = null;
    private static Random random = new Random();
    private static int entryCount = 0;
    private static short[] cellWidths = null;
    private static short[] cellHeights = null;
    private static short[] cellOffsetX2 = null;
    private static short[] cellLayer = null;
    private static byte[] cellSizes = null;
    private static byte[][] cellData = null;
    private static byte[] cellFlags = null;
    private static short[] cellIds = null;
    private static short[][] cellSubIds = null;
    private static byte[][] cellPartIds = null;
    private static byte[][] cellPartFlags = null;
    private static byte[][] cellPartCounts = null;
    private static boolean[][] cellPartVisible = null;
    private static byte[][][] cellPartFrames = null;
    private static byte[][][] cellPartTransforms = null;
    private static byte[][][] cellPartData = null;
    private static short[] activeKinds = null;
    private static boolean[] activeSet = null;
    private static int blockCount = 0;
    private static short[] blockIds = null;
    private static byte[] blockKinds = null;
    private static byte[] blockFlags = null;
    private static byte[] blockCounts = null;
    private static boolean[] blockLooped = null;
    private static byte[][] blockOps = null;
    private static byte[][] blockAltOps = null;
    private static byte[][] blockArgs = null;
    private static short nextId = 0;
    private static long[] lastRunTimes = null;
    private static byte[] script = null;
    private static int scriptPos = 0;
    private static long playedTime = System.currentTimeMillis();
    private static long lastUpdateTime = 0;
    private static long frameStartTime2 = -1L;
    private static byte tickPhase = 0;
    private static int menuCount = 0;
    private static long nextEventTime = 0;
    private static int extraCounter = 0;
    private static long[] historyTimes = new long[10];
    private static short[] historyX = new short[10];
    private static short[] historyY = new short[10];
    private static boolean[] historyFlags = new boolean[10];
    private static byte bonusCount = 0;
    private static long[] historyKeyA = new long[10];
    private static long[] historyKeyB = new long[10];
    private static long[] historyKeyC = new long[10];
    private static long[] historyKeyD = new long[10];
    private static int[] historyValues = new int[10];
    private static byte historyLength = 0;
    private static boolean isSlowTick = false;
    private static int activeCount = 0;
    private static boolean[] entryActive = null;
    private static long lastStatDuration = 0;
    private static long bestTime = 0;
    private static long lastWaitDuration = 0;
    private static long elapsedTime = 0;
    private static long elapsedBase = 0;
    private static long lastSpawn = 0;
    private static long lastGrant = 0;
    private static long lastReward = 0;
    private static int eventsA = 0;
    private static int eventsB = 0;
    private static int currentTick = 0;
    private static boolean hasAlert = false;
    private static boolean hasNotice = false;
    private static boolean hasBanner = false;
    private static boolean hasPrompt = false;
    private static int prevStat = 0;
    private static long firstPlay = 0;
    private static long lastPlay = 0;
    private static long bestTime2 = 0;
    private static long timeDStart = 0;
    private static int blinkTimer = 0;
    private static boolean autoRepeat = false;
    private static boolean hasVariableTwenty = false;
    private static long offset = 0;
    private static long deadlineTime = 0;
    private static int difficultyLevel = 1;
    private static int lastDay = 0;
    private static boolean hitFlag = true;
    private static boolean hidden = false;
    private static int levelIndex = 0;
    private static boolean hasPending = false;
    private static int lastWeek = 0;
    private static int[] taskTypes = new int[3];
    private static long[][] taskTimes = new long[3][0];
    private static int[][] filterCounters = new int[3][0];
    private static boolean[] taskActive = new boolean[3];
    private static byte[] gridLevels = new byte[9];
    private static boolean[] gridLocked = new boolean[9];
    private static int[] packOffsets;
    private static DataInputStream inputStream;
    private static int packPosition = -1;
    private static String packName;
    private static char[] textBuffer;
    private static char[][] itemNames;
    private static short[] menuTypes;
    private static int[] itemColors2;
    private static boolean[] itemDisabled;
    private static byte[] itemKinds;
    private static short[] itemFlags;
    private static int[] itemRanges;
    private static int[] itemActions;
    private static int hoverItem;
    private static int cursorIndex;
    private static int itemCount2;
    private static int visibleCount;
    private static int dialogMode;
    private static boolean closeRequested = false;
    private static int menuResult = -1;
    private static boolean confirmRequested = false;
    private static int subMenuTarget;
    private static long promptStartMillis;
    private static int activeCommand = -999;
    private static int lastCommand;
    private static boolean initialized;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static boolean helpFlag = false;
    private static boolean musicActive = false;
    private static int musicVolume;
    private static int sfxVolume;
    private static Player musicPlayer;
    private static Player sfxPlayer;
    private static char[][] extraText = new char[10][];
    private static char[][] textTable;
    private static StringBuffer textAccumulator = new StringBuffer();
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipStackSize = 0;
    private static Random[] randoms = new Random[]{new Random()};
    private static int[] speedSteps = new int[]{750, 500, 250};
    /**
     * These two depend on speedSteps being declared above them, because static initializers run in
     * textual order. They evaluate to 3 * 500 = 1500 and 500.
     */
    private static int lineHeight = 3 * speedSteps[1];
    private static int wordSpacing = speedSteps[1];
    private static char[] arrowChars = new char[]{'-'};
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontCoords;
    private static int[][] fontAdvances;
    private static short[] fontHeights2;
    private static short[] fontSpacings;
    private static boolean[] fontLoaded;
    private static int[] fontOffsets;
    private static GameScreen canvasInstance;
    private static GameMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int threadState;
    private static int nextRunState = -1;
    private static boolean exitFlag = false;
    private static volatile int frameCounter;
    private static volatile long hideTimeMillis;
    private static volatile long lastTickTime;
    private static int frameTimeMs;
    private static int loopsPerFrame;
    private static long frameStartTime;
    private static int frameLag;
    private static long accumulatedTime;
    private static long runtimeMillis;
    private static volatile boolean painting = true;
    private static volatile boolean paintingBusy;
    private static Graphics backBuffer;
    private static int screenWidth;
    private static int screenHeight;
    private static Graphics graphics;
    private static Image overlayImage;
    private static boolean loaded=false;
    private static volatile int pointerPressX = -99999;
    private static volatile int pointerPressY = 0;
    private static volatile int pointerReleaseX = -99999;
    private static volatile int pointerReleaseY = 0;
    private static volatile boolean pointerDown = false;
    private static volatile long pointerPressTime;
    private static volatile long pointerReleaseTime;

    static {
        char[] paletteChunkType = {'P', 'L', 'T', 'E'};
        int[] buttonColors = {6124694, 6783860, 11301777};
        int[] buttonFocusColors = {10799060, 10799060, 14137053};
        int[] buttonPressedColors = {16762836, 16762836, 16758493};
        int[] buttonAltColors = {11851748, 16762836, 16758493};
        int[] buttonDisabledColors = {7829367, 7829367, 7829367};
        int[] palette6 = {6198455, 8959231, 30531, 43845, 11599989, 15990784};
        int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
    }

    /**
     * Commands 0, 4 and 7, and any value not listed, have no effect.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
            case 4:
            case 7:
                return;
            case 3:
                // State is saved only when leaving mode 3, but players are stopped for every
                // command 3.
                if (currentMode == 3) {
                    saveState();
                }
                stopAllPlayers();
                return;
            case 8:
                // Command 8 acts only while exitFlag2 is set. The flag is cleared before the
                // platform request, so the request is made once per setting.
                if (exitFlag2) {
                    stopAllPlayers();
                    // Overlay 7 is set and then cleared at once, before the platform request.
                    setOverlayImage(7);
                    setOverlayImage(-1);
                    exitFlag2 = false;
                    // A failed platformRequest is ignored, so screen 1 is still queued and start2
                    // still runs.
                    try {
                        ((MIDlet) midlet).platformRequest(appPropertyValue);
                    } catch (Exception ignored) {
                    }
                    setPendingScreen(1);
                    canvasInstance.start2();
                    return;
                }
                return;
        }
    }

    private static void enterState(boolean enter) {
        // Entering saves the current mode in focusIndex and switches to mode 9. A second enter
        // while already in mode 9 skips this and takes the leave path below.
        if (enter && currentMode != 9) {
            focusIndex = currentMode;
            currentMode = 9;
            stopAllPlayers();
            return;
        }
        // A leave that arrives while the menu below is still running only marks the layout dirty.
        // This keeps the menu from opening inside itself.
        if (menuBusy) {
            layoutDirty = true;
            return;
        }
        // Only leaving back to mode 3 asks the two-choice question. Choosing item 1 queues screen
        // 1, and any other result just resumes.
        if (focusIndex == 3 && !menuBusy) {
            menuBusy = true;
            layoutDirty = true;
            initMenu(0);
            setDialogText(getText(237), 1, 0);
            addMenuItem(0, getText(238), 17, true);
            addMenuItem(1, getText(239), 16, false);
            Image background = loadImageFromParts(1);
            Image cursor = loadImageFromParts(0);
            setMenuImages(background, cursor);
            setScrollHints(1 << 6, -1);
            int result = runMenu(-1);
            switch (result) {
                case 1:
                    setPendingScreen(1);
                    break;
                default:
                    break;
            }
            // The busy flag is cleared only after runMenu returns, so leaves that arrive during
            // the menu are absorbed.
            menuBusy = false;
        }
        // This restores the saved mode and clears the saved slot. A leave without a prior enter
        // sets currentMode to -1.
        currentMode = focusIndex;
        focusIndex = -1;
        layoutDirty = true;
        needsRedraw = true;
        renderScreen();
        // A queued sound is cleared before it plays, so it plays at most once. It plays only when
        // music or hints are on; otherwise it stays queued.
        int pendingDialog = currentSfx;
        if (pendingDialog != -1 && (musicEnabled || hintsShown)) {
            currentSfx = -1;
            playSound(pendingDialog);
        }
        // Both flags are set again after the sound so that the next frame still redraws in full.
        layoutDirty = true;
        needsRedraw = true;
        // Coming back to mode 10 restarts its frame count from zero.
        if (currentMode == 10) {
            frameCount = 0;
        }
    }

    // Draws the title bar with the clipped name and the 3x3 grid of choices.
    private static void drawMenuGrid(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this centres a 156-wide bar. A 240-wide
        // screen gives 42.
        int left = screenWidth - 156 >> 1;
        String text = currentName;
        int zeroIndex = 0;
        String label = text;
        int iconIndex = 30;
        int topY = 2;
        int startX = left;
        int pad = 0;
        Graphics out = graphics;
        int labelWidth = getStringWidth(zeroIndex, label);
        Image icon = getImage(iconIndices[iconIndex]);
        out.drawImage(itemBackground, startX, topY, 16 | 4);
        out.drawImage(icon, startX + 6, topY + 6, 16 | 4);
        int zeroOffset = 0;
        int textOffset = getWobbleOffset(labelWidth, 118);
        // The clip is saved and restored around the label so that the grid drawn afterwards is not
        // confined to the 118x28 label box.
        int[] clipState = saveClipState(out);
        // The label box starts 30 pixels in, past the 6-pixel-inset icon.
        setClipState(out, startX + 30, topY + rowOffsetY, 118, 28);
        drawString(zeroIndex, label, startX + 30 - textOffset, topY + rowOffsetY);
        restoreClipState(out, clipState);
        int cellW;
        // Cell width is a third of the screen, capped at 52. A 176-wide screen gives 58, capped to
        // 52, and the grid then starts at (176 - 156) >> 1 = 10.
        if ((cellW = screenWidth / 3) > 52) {
            cellW = 52;
        }
        left = screenWidth - cellW*3>>1;
        int cellH;
        // Height left after the 28 title, 4 gap and 23 bottom strip is split into three rows,
        // capped at 52. A 208-high screen gives (208 - 55) / 3 = 51.
        if ((cellH = (screenHeight - 28 - 4 - 23) / 3) > 52) {
            cellH = 52;
        }
        byte[] bval = gridLevels;
        int i;
        // Every cell is unlocked before the task pass below, so a cell no task points at always
        // draws as unlocked.
        for (i = 0; i < 9; i++) {
            gridLocked[i] = false;
        }
        for (i = 0; i < 3; i++) {
            // A taskTypes value outside 0..8 throws ArrayIndexOutOfBoundsException here. If two
            // tasks share a cell, the later task's taskActive value wins.
            gridLocked[taskTypes[i]] = taskActive[i];
        }
        boolean[] block = gridLocked;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                // The loops run column-outer, but the cell index is row-major, so cell 1 is the
                // top row, middle column.
                int cell = row * 3 + col;
                // The 26-pixel (13*2) frame is centred in its cell. With cellW 52 the inset is (52
                // - 26) >> 1 = 13, so column 1 starts at left + 65.
                int cellX = (cellW * col) + (cellW - 13 * 2 >> 1) + left;
                // Rows start below the 28-pixel title bar and a 4-pixel gap.
                int cellY = (cellH * row) + (cellH - 13 * 2 >> 1) + 28 + 4;

                // The cursor frame takes priority over the locked frame, and the locked frame over
                // the plain one.
                if (cursor2 == cell) {
                    graphics.drawImage(getImage(iconIndices[44]), cellX, cellY, 16 | 4);
                } else if (block[cell]) {
                    graphics.drawImage(getImage(iconIndices[45]), cellX, cellY, 16 | 4);
                } else {
                    graphics.drawImage(getImage(iconIndices[43]), cellX, cellY, 16 | 4);
                }

                int iconId = iconOrder[cell];
                // HCENTER|VCENTER anchoring puts the icon's centre one pixel left of and two
                // pixels above the frame centre.
                graphics.drawImage(getImage(iconIndices[iconId]), (cellX + 13) - 1, (cellY + 13) - 2, 1 | 2);

                // Level badges appear only on unlocked cells. Level 1 and level 2 have their own
                // badge, and any other value falls back to the default badge.
                if (!block[cell]) {
                    int iconKind = 42;
                    if (bval[cell] == 1) iconKind = 40;
                    if (bval[cell] == 2) iconKind = 41;
                    getImage(iconIndices[iconKind]);
                    // RIGHT|BOTTOM anchoring pins the badge two pixels inside the frame's
                    // bottom-right corner.
                    graphics.drawImage(getImage(iconIndices[iconKind]), (cellX + 13 * 2) - 2, (cellY + 13 * 2) - 2, 0 | 8 | 32);
                }
            }
        }
        // The soft-key icons go to backBuffer, not to the Graphics passed in. Both sit 4 pixels in
        // from the bottom corners, left-anchored on the left and right-anchored on the right.
        backBuffer.drawImage(getImage(iconIndices[64]), 2 * 2, screenHeight - 2 * 2, 0 | 4 | 32);
        backBuffer.drawImage(getImage(iconIndices[63]), screenWidth - 2 * 2, screenHeight - 2 * 2, 0 | 8 | 32);
    }

    /**
     * Overlay 0 is shown while the prompt is on, and -1 removes the overlay.
     */
    private static void setPrompt(boolean on) {
        if (on) {
            setOverlayImage(0);
        } else {
            setOverlayImage(-1);
        }
    }

    /**
     * Queuing a screen also stops any running animation.
     */
    private static void setPendingScreen(int screen) {
        animating = false;
        hoverIndex = screen;
    }

}
