/*
 * Runs a whole game on one full-screen MIDP canvas. run() first calibrates the timer, then loops
 * in 50 ms frames. In each frame a pendingScreen request becomes a currentMode change,
 * updateLoading advances the active mode, and repaintScreen draws it from the same static state.
 * Menus and dialogs (runMenu, runSubMenu) run their own frame loops on the game thread and return
 * only when closed, so one mode handler can block across many frames. The game is a stat
 * simulation read as bytecode from /main.dat: entries, parts and blocks carry condition and
 * command byte strings that evaluateCondition and runOps interpret against stats, and
 * updateSimulation replays missed 5637 ms ticks in batches. Key and visibility callbacks write
 * volatile fields that the thread polls, and progress is kept in the RMS stores "game" and
 * "config".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int phase = 0;
    /**
     * Font used for the clock, money and unread rows of the game view, and for the row spacing
     * computed in getItemTop.
     */
    private static int fontIndex = 1;
    /**
     * Height of each font, line height plus baseline, filled once the fonts load. Rows, info boxes
     * and bars are sized from it, so it stays null until screen 0 has been handled.
     */
    private static int[] fontHeights = null;
    /**
     * Pixel width of the sample clock text in font 1. drawGame centres the clock with it, so the
     * clock does not shift as digits change.
     */
    private static int clockWidth = 0;
    /**
     * Widths of three-, two- and one-digit samples in font 0. drawItemRow picks one by the digit
     * count of a value, so numbers line up against the right edge of the row.
     */
    private static int threeDigitWidth = 0;
    private static int twoDigitWidth = 0;
    private static int oneDigitWidth = 0;
    /**
     * Trimmed value of the application property named by stringTable[1]. The main menu offers item
     * 2 only when it is non-empty, and handleCommand(8) passes it to platformRequest.
     */
    private static String appPropertyValue;
    /**
     * Set when the player accepts main-menu item 2. It makes handleCommand(8) issue the platform
     * request once, after the run loop has ended.
     */
    private static boolean linkRequested = false;
    /**
     * Mode in effect before setPaused(true) switched to mode 9; -1 when not paused.
     */
    private static int savedMode = -1;
    /**
     * The active screen. It picks what repaintScreen draws and what updateLoading does. The code
     * uses 0 to 10: 4 for a dialog, 5 for the action list, 9 for pause, and -1 for none.
     */
    private static int currentMode = -1;
    /**
     * Sub-step inside a mode. Mode 0 counts its two opening pictures with it, and mode 10 rebuilds
     * the grid title while it is 0.
     */
    private static int screenStage = 0;
    /**
     * Requested next mode, -1 when none. The run loop switches to it at the start of a frame, and
     * each handler sets it back to -1.
     */
    private static int pendingScreen = -1;
    /**
     * Index into tutorialTextIds while tutorial text is shown, -1 otherwise. Values 1 to 8 also
     * highlight stat bar step - 1, and 9 and 10 move compact dialogs down near the bottom rows.
     */
    private static int tutorialStep = -1;
    private static boolean tutorialEnabled;
    /**
     * Picture behind the current scene. It is set by loadSceneImage and drawn centred by several
     * modes.
     */
    private static Image backgroundImage = null;
    /**
     * Second picture of scene 0, drawn under backgroundImage on a white screen.
     */
    private static Image backImage = null;
    /**
     * Number of the scene whose picture is loaded, -1 for none. loadSceneImage skips a reload when
     * asked for the same scene.
     */
    private static int currentImageId = -1;
    /**
     * True until the main menu is first reached. That first visit asks the sound question.
     */
    private static boolean firstRun = true;
    /**
     * Time the current opening picture of mode 0 appeared. updateLoading measures its 0.5, 2, 3
     * and 5 second limits from it.
     */
    private static long startTime;
    /**
     * Progress counters shared by two modes. In mode 2 they track the load step of /gfxs.dat; in
     * mode 6 they track the simulated batches done out of progressTotal.
     */
    private static int progressStep = 20;
    private static int progressTotal = 100;
    /**
     * Makes mode 6 run its catch-up update only once per visit.
     */
    private static boolean catchUpDone = false;
    /**
     * Open stream over /gfxs.dat while mode 2 reads it in batches. It is nulled after the last
     * batch.
     */
    private static DataInputStream dataStream;
    private static int loadedImageCount;
    /**
     * PNG bytes of every image, rebuilt by unpackPng while loading. getImage creates Image objects
     * from them on demand.
     */
    private static byte[][] imageData;
    /**
     * Lazily created images, with the same indexes as imageData. Setting a slot to null frees the
     * Image, and getImage recreates it from the bytes.
     */
    private static Image[] images;
    /**
     * Centre for animation parts; set to the screen centre in state 0.
     */
    private static int animCenterX = 88;
    private static int animCenterY = 104;
    private static boolean layoutMeasured = false;
    /**
     * Set by script op 5. While true, elapsedTicks returns deadlineTime, the simulation stops and
     * the animation is hidden.
     */
    private static boolean gameOver = false;
    /**
     * Highlighted stat bar in the game view: -1 for none, 0 to 7 for a bar, and -2 during tutorial
     * text that highlights no bar.
     */
    private static int selectedBar = -1;
    /**
     * Time of the last bar selection move. After 16 s without another move, the highlight is
     * dropped.
     */
    private static long barSelectTime = 0;
    /**
     * Frame count of the running animation, taken from cellImageIds.length.
     */
    private static short animLength;
    private static short animFrameIndex;
    /**
     * Remaining passes of a one-shot animation. Reaching 0 restarts baseAnim.
     */
    private static short animLoopsLeft;
    /**
     * Animation that loops by default and is restored when a one-shot animation ends. It is saved
     * with the game.
     */
    private static short baseAnim;
    /**
     * Start time of the current animation frame, compared with frameDelays in mode 3.
     */
    private static long frameTime;
    /**
     * Image indexes of each part of each frame of the running animation. cellOffsetX and
     * cellOffsetY hold the matching offsets from animCenterX and animCenterY.
     */
    private static short[][] cellImageIds;
    /**
     * Milliseconds each frame of the running animation stays up.
     */
    private static short[] frameDelays;
    private static short[][] cellOffsetX;
    private static short[][] cellOffsetY;
    // text ids shown the first time an event happens, indexed by event
    private static int[] eventNoticeIds = {
            -1, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253
    };
    /**
     * Text ids for the absence bonus message; updateSimulation picks one at random.
     */
    private static int[] bonusNoticeIds = {254, 255, 256};
    /**
     * Text shown at each tutorial step, indexed by tutorialStep.
     */
    private static int[] tutorialTextIds = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    /* Индексы текстов с названиями задач */
    private static int[] taskNameIds = {262, 266, 261, 267, 264, 263, 269, 268, 265};
    /**
     * Icon slot for each grid cell, indexed by the same cell number as gridLevels.
     */
    private static int[] iconOrder = {32, 36, 31, 37, 34, 33, 39, 38, 35};
    /**
     * Text ids of the completion tiers, indexed by getCompletionTier().
     */
    private static int[] tierTextIds = {271, 272, 273, 274};
    /**
     * True while setPaused shows its leave-game menu, so another leave arriving meanwhile does not
     * open a second one.
     */
    private static boolean menuBusy = false;
    /**
     * Selected grid cell, row * 3 + column, from 0 to 8.
     */
    private static int gridCursor = 0;
    /**
     * Title line of the task grid, rebuilt while screenStage is 0.
     */
    private static String gridTitle;
    /**
     * Image shown by showOverlay. It is taken from icon slot 55 once loading finishes.
     */
    private static Image cursorImage;
    /**
     * True when the grid was opened from the game view with the '#' key. Back then returns to the
     * game instead of the action list.
     */
    private static boolean gridFromGame = false;
    /**
     * Left edge of the stat bar strip. It is -1 until the first draw, which computes it from the
     * width of icon 57.
     */
    private static int barsX = -1;
    /**
     * Scroll position and step of the info box text. resetScroll starts them at -25, moving by 1
     * per frame.
     */
    private static int infoScrollPos;
    private static int infoScrollStep;
    /**
     * Strings waiting to be shown as dialogs. Mode 3 shows the first one per frame while the game
     * is not over.
     */
    private static Vector messageQueue = new Vector();
    /**
     * Animation whose images are currently loaded. startAnimation swaps images only when asked for
     * a different one.
     */
    private static int loadedAnim;
    /**
     * List page and selection requested for the next visit of mode 5. -5999 means none, and the
     * value is restored to it after use.
     */
    private static int presetPage = -5999;
    private static int presetSelection = -5999;
    /**
     * Raw copy of the last game record read by readGameData, or null when none could be read.
     */
    private static byte[] byteBuffer;
    /**
     * Item message chosen by a script and shown on the next game frame; -1 when none.
     */
    private static short pendingMessageId = -1;
    /**
     * Text id of a first-time event notice waiting to be shown; -1 when none.
     */
    private static int eventNoticeId = -1;
    /**
     * Text id of the absence bonus message waiting to be shown; -1 when none.
     */
    private static int bonusNoticeId = -1;
    /**
     * Event whose sound playTrack plays on the next game frame; -1 when none.
     */
    private static int pendingEventSound = -1;
    /**
     * Set together with gameOver by script op 5. The next game frame then resets the state and
     * shows the end text.
     */
    private static boolean restartRequested = false;
    /**
     * Image slots released when the game view is left for the main menu.
     */
    private static int[] gameImageIds = {
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
            15, 19, 20, 21, 51, 53, 54, 61, 62, 56, 57, 58, 59, 50
    };
    /**
     * Last mode given to playMusic. -1 makes the next call apply its mode, whatever that mode is.
     */
    private static int musicState = -1;
    /**
     * Index of the long sound last started (index 14 and up), -1 when none. playSound ignores a
     * request to repeat it.
     */
    private static int currentSfx = -1;
    /**
     * Sound ids indexed by playSound. -1 means no sound, and a negative id takes the music path.
     * For the others, the low byte picks the /sfx.bin entry, and for each listed value that byte
     * equals the index.
     */
    private static int[] soundIds = {
            4352, 4353, -1, 4355, 4356, -1, 4358, 4359,
            4360, 4361, 4362, 4363, 4364, 4365, -2147479282
    };
    /**
     * Data of the tRNS chunk that unpackPng writes for chunk type 5.
     */
    private static final byte[] emptyBytes = {0};
    /**
     * Five replacement PLTE chunks from /menu.dat. Each holds count * 3 colour bytes plus 4 more
     * bytes that unpackPng copies after them.
     */
    private static byte[][] framePalettes = new byte[5][];
    /**
     * Packed image data that loadImageFromParts recolours with one of framePalettes.
     */
    private static byte[] packedFrameImage = null;
    /**
     * Running count of the bytes unpackPng takes from its stream.
     */
    private static int bytesRead = 2;
    /**
     * Layout array from layoutText for the current dialog or list header, or null when there is
     * none.
     */
    private static int[] dialogMetrics;
    /**
     * Display time in ms of the current page. Mode 0 of handleInput counts it down and reloads it
     * from dialogMetrics[14].
     */
    private static int charsRemaining;
    /**
     * Text that drawDialog pages through; null makes drawDialog draw nothing.
     */
    private static char[] charBuffer;
    /**
     * Text ids of the two answers in runMenuChoice. The first answer returns 0 and the second
     * returns 1.
     */
    private static int firstChoiceTextId = 28;
    private static int secondChoiceTextId = 29;
    /**
     * Time of the last slider step. runMenu repeats a held key only after the row's delay has
     * passed.
     */
    private static long sliderRepeatTime;
    private static int stepSize = 2;
    /**
     * Row backgrounds for normal and selected list rows, built by loadImageFromParts.
     */
    private static Image itemBackground = null;
    private static Image itemSelectedBackground = null;
    /**
     * Index of the first visible list row.
     */
    private static int firstItem = 0;
    /**
     * True once the slide-in has finished. drawList draws only while it is set.
     */
    private static boolean listVisible = false;
    /**
     * Height of the row block of the current list, including 22 px extra when scroll arrows are
     * needed.
     */
    private static int listPanelHeight;
    /**
     * True when the current dialog turns its pages on its own.
     */
    private static boolean timedPrompt = false;
    /**
     * Makes drawDialog measure the text and place the box again.
     */
    private static boolean dialogNeedsLayout = true;
    /**
     * Makes drawDialog redraw the backdrop on its next frame.
     */
    private static boolean needsRedraw = true;
    /**
     * Set when the dialog opened over the game, grid or list. drawBackdrop then draws the game
     * view behind it.
     */
    private static boolean centeredDialog = false;
    /**
     * Set when the dialog opened in tutorial mode 8. Such a dialog uses the small frame, an icon,
     * and placement that depends on the tutorial step.
     */
    private static boolean compactDialog = false;
    /**
     * Placement of the dialog box and its text, computed by drawDialog. dialogPad is the frame
     * tile size.
     */
    private static int dialogTextX;
    private static int dialogTextY;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogPad;
    /**
     * True when the dialog text has more lines than one page holds. Page arrows are then drawn at
     * the left.
     */
    private static boolean hasScrollbar = false;
    /**
     * drawDialog draws only while this is true.
     */
    private static boolean active = true;
    /**
     * Icon slots drawn at the bottom left and bottom right of a list; -1 hides one.
     */
    private static int leftHintIcon = -1;
    private static int rightHintIcon = -1;
    /**
     * Rows drawn during the slide, and their horizontal offset, which runs toward 0 on slide-in.
     */
    private static int slideRowCount;
    private static int slideOffset;
    /**
     * While true, repaintScreen draws only the sliding list rows.
     */
    private static boolean listMode = false;
    /**
     * Row whose label scrolls, with its offset and step. resetWobble sets them to -1, 0 and 1.
     */
    private static int wobbleRow;
    private static int wobbleOffset;
    private static int wobbleStep;
    /**
     * First row and selection that drawList last drew. A difference makes it redraw rows.
     */
    private static int drawnFirstItem = -1;
    private static int drawnSelection = -1;
    /**
     * Makes drawList repaint the backdrop and every row on its next frame.
     */
    private static boolean layoutDirty = true;
    /**
     * Colours of slider rows, indexes 0 to 6 as drawItemRow uses them. The second table is used
     * for disabled rows.
     */
    private static int[] enabledBarColors = {0, 6750512, 11731540, 7364499, 9348024, 9551593, 11141113};
    private static int[] disabledBarColors = {0, 0, 6750512, 6750512, 7364499, 7364499, 9348024};
    /**
     * Vertical offset of text inside a 28 px row, (28 - fontHeights[0]) >> 1.
     */
    private static int rowOffsetY = 0;
    /**
     * Number of 30 px rows that fit on screen, computed once in state 0.
     */
    private static int maxVisibleItems = 0;
    /**
     * Left edge of the 156 px wide list rows.
     */
    private static int listX = 0;
    /**
     * Top of the list block, computed by runMenu.
     */
    private static int listTop = 0;
    /**
     * Width and height available to dialogs, computed once in state 0.
     */
    private static int contentWidth = 0;
    private static int contentHeight = 0;
    /**
     * Sound settings chosen by the player. playMusic derives musicAllowed and effectsAllowed from
     * them.
     */
    private static boolean effectsEnabled = false;
    private static boolean musicEnabled = false;
    /**
     * Volume from 0 to 100. It is set by the settings slider and saved in the config record.
     */
    private static int volumeLevel = 100;
    /**
     * Bytes of the last save, written to the game record by saveGame.
     */
    private static byte[] encodedSave = null;
    /**
     * Property keys: getText(-3 - i) reads the property named by stringTable[i].
     */
    private static String[] stringTable = {"MIDlet-Version", "GET_MORE_GAMES_URL"};
    /**
     * Last wall-clock sample taken by updateElapsedTime, -1 before the first one.
     */
    private static long lastClockSample = -1L;
    /**
     * Clock that never runs backwards. Every game time is taken from it.
     */
    private static long elapsedMillis;
    private static boolean sessionStarted = false;
    /**
     * Script variables, indexed by the ids in the bytecode. Most gauges run from 0 to 100000 and
     * are shown as a percent by dividing by 1000.
     */
    private static int[] stats = null;
    /**
     * Copy of stats taken at load or reset. drawStatInfo compares against it to choose the trend
     * arrow.
     */
    private static int[] statBaseline = null;
    /**
     * Changes that scripts defer. When pending values are applied, pendingOverride[i] makes
     * pendingDeltas[i] replace stats[i]; otherwise the delta is added.
     */
    private static int[] pendingDeltas = null;
    private static boolean[] pendingOverride = null;
    /**
     * Stat ids held between clampMin and clampMax of the same index after scripts run.
     */
    private static short[] clampedStatIds = null;
    private static int[] clampMin = null;
    private static int[] clampMax = null;
    /**
     * Maps an icon slot to an image index; loaded from the bytecode.
     */
    private static short[] iconIndices = null;
    /**
     * Message code ranges for script op 3. A code is picked from base to base + span.
     */
    private static short[] messageCodeBase = null;
    private static short[] messageCodeSpan = null;
    /**
     * One flag per animation, set non-zero once its first-time notice has been queued.
     */
    private static byte[] eventSeen = null;
    /**
     * Animation requested by the last script command. It is taken and cleared at the end of
     * updateSimulation.
     */
    private static short pendingAnim;
    /**
     * Animation tables read by loadFrames, indexed by animation id: loop count, frame count, part
     * images per frame, frame delays and part offsets.
     */
    private static byte[] animLoopCounts = null;
    private static short[] animFrameCount = null;
    private static short[][][] animFrames = null;
    private static short[][] animFrameDelays = null;
    private static short[][][] animPartX = null;
    private static short[][][] animPartY = null;
    /**
     * Random source for script conditions and message picks.
     */
    private static Random random = new Random();
    /**
     * Number of menu entries loaded from the bytecode. The entry arrays below share its indexes.
     */
    private static int entryCount = 0;
    /**
     * Value shown at the right of an entry's row. 1001 to 1003 stand for stats[17] to stats[19].
     */
    private static short[] entryValues = null;
    private static short[] entryTextIds = null;
    private static short[] entryIcons = null;
    /**
     * Page of each entry: -1 for the top page, any other value for the sublist of that kind.
     */
    private static short[] entryPage = null;
    private static byte[] entryConditionCounts = null;
    /**
     * Condition bytes an entry must pass to be listed.
     */
    private static byte[][] entryConditions = null;
    private static byte[] entryPartCounts = null;
    /**
     * Script id of each entry, used to index lastRunTimes.
     */
    private static short[] cellIds = null;
    /**
     * Each entry's parts: id, main and alternate commands, their conditions, and whether they
     * record history.
     */
    private static short[][] partIds = null;
    private static byte[][] partCommandCounts = null;
    private static byte[][] partAltCommandCounts = null;
    private static byte[][] partConditionCounts = null;
    private static boolean[][] cellPartVisible = null;
    private static byte[][][] partCommands = null;
    private static byte[][][] partAltCommands = null;
    private static byte[][][] partConditions = null;
    /**
     * Distinct pages other than -1, in order of first appearance. activeSet marks those that have
     * an active entry.
     */
    private static short[] activeKinds = null;
    private static boolean[] activeSet = null;
    /**
     * Blocks that runBlocks runs on every tick, with their own conditions and commands.
     */
    private static int blockCount = 0;
    private static short[] blockIds = null;
    private static byte[] blockCommandCounts = null;
    private static byte[] blockAltCommandCounts = null;
    private static byte[] blockConditionCounts = null;
    private static boolean[] blockLooped = null;
    private static byte[][] blockCommands = null;
    private static byte[][] blockAltCommands = null;
    private static byte[][] blockConditions = null;
    /**
     * Next script id. Entries, parts and blocks draw from one sequence, so lastRunTimes has one
     * slot for each.
     */
    private static short nextId = 0;
    /**
     * Clock time when each script id last ran its commands.
     */
    private static long[] lastRunTimes = null;
    /**
     * Byte string being read by evaluateCondition or runOps, and the read position in it.
     */
    private static byte[] script = null;
    private static int scriptPos = 0;
    /**
     * Clock value when the current game began; elapsedTicks counts game time from it. It is moved
     * forward when the clock jumps back.
     */
    private static long playedTime = System.currentTimeMillis();
    /**
     * Clock value up to which the simulation has run.
     */
    private static long lastUpdateTime = 0;
    /**
     * Game clock held during a catch-up update, -1 when no update is running.
     */
    private static long simulatedTime = -1L;
    private static byte tickPhase = 0;
    /**
     * While positive, refreshActiveEntries marks every entry inactive.
     */
    private static int menuCount = 0;
    /**
     * Time away at load, used once for the absence bonus; -1 when disarmed.
     */
    private static long absenceMillis = 0;
    /**
     * Number of history entries, at most 10, with the newest at index 0.
     */
    private static int historyCount = 0;
    /**
     * History of entries recorded during catch-up: time, animation, message, unread flag, timer
     * spans and value.
     */
    private static long[] historyTimes = new long[10];
    private static short[] historyAnimIds = new short[10];
    private static short[] historyMessageIds = new short[10];
    private static boolean[] historyUnread = new boolean[10];
    /**
     * Number of unread history entries, recounted by refreshActiveEntries and the clear methods.
     */
    private static byte unreadHistoryCount = 0;
    private static long[] historyKeyA = new long[10];
    private static long[] historyKeyB = new long[10];
    private static long[] historyKeyC = new long[10];
    private static long[] historyKeyD = new long[10];
    private static int[] historyValues = new int[10];
    /**
     * Entries added to history in the current batch or action. saveHistory fills timer spans into
     * that many.
     */
    private static byte historyLength = 0;
    /**
     * Set when an update covers more than one tick. Only then do visible scripts add history.
     */
    private static boolean isSlowTick = false;
    /**
     * Upper bound on the items the collect methods can return, set by refreshActiveEntries.
     */
    private static int activeCount = 0;
    /**
     * Whether each entry passed its conditions at the last refresh.
     */
    private static boolean[] entryActive = null;
    /**
     * For stats 10 to 13: the length of each timer's last run, its total, whether it runs, and
     * when it started. A timer runs while its stat is positive.
     */
    private static long stat11LastSpan = 0;
    private static long stat12LastSpan = 0;
    private static long stat13LastSpan = 0;
    private static long stat10LastSpan = 0;
    private static long stat11TotalTime = 0;
    private static long stat12TotalTime = 0;
    private static long stat13TotalTime = 0;
    private static long stat10TotalTime = 0;
    /**
     * eventsA is the last value of stats[20] moved out by advanceTimers, and eventsB is the sum of
     * all such values.
     */
    private static int eventsA = 0;
    private static int eventsB = 0;
    /**
     * Sum of the decreases of stats[9], recorded by advanceTimers.
     */
    private static int currentTick = 0;
    private static boolean stat11Running = false;
    private static boolean stat12Running = false;
    private static boolean stat13Running = false;
    private static boolean stat10Running = false;
    /**
     * Value of stats[9] when the timers were last reset, the base for currentTick.
     */
    private static int prevStat = 0;
    private static long stat11StartTime = 0;
    private static long stat12StartTime = 0;
    private static long stat13StartTime = 0;
    private static long stat10StartTime = 0;
    /**
     * Frames until an automatic save. stepEntry sets 5, and the save happens when the count
     * reaches 1.
     */
    private static int saveDelay = 0;
    /**
     * Set by script op 1. The requested animation then becomes the new base.
     */
    private static boolean autoRepeat = false;
    /**
     * Set when script op 9 writes stat 20. updateSimulation then copies stats[14] into stats[20].
     */
    private static boolean hasVariableTwenty = false;
    /**
     * Running length of the stats[11] timer, 0 while it is stopped.
     */
    private static long stat11CurrentSpan = 0;
    /**
     * Game time frozen at game over.
     */
    private static long deadlineTime = 0;
    /**
     * Difficulty: 0 and 2 shift the starting stats in resetState, 1 leaves them unchanged.
     */
    private static int difficultyLevel = 1;
    /**
     * Day number at the last batch, used to detect a day change.
     */
    private static int lastDay = 0;
    /**
     * Cleared by a low stats[1], by stats[11] equal to 2, or by entry text 56. If it is still set
     * at a day change, stats[0] gains 1000.
     */
    private static boolean hitFlag = true;
    /**
     * True while updateSimulation runs; drawGame then draws nothing.
     */
    private static boolean simulating = false;
    /**
     * Day within the week, 0 to 6, which picks the grid title text.
     */
    private static int dayOfWeek = 0;
    /**
     * Whether the grid intro text has been shown in this game.
     */
    private static boolean gridIntroShown = false;
    /**
     * Week number whose tasks were handed out.
     */
    private static int lastWeek = 0;
    /**
     * Three task slots: a type from 0 to 8, the times and counters that type uses, and whether the
     * slot is active.
     */
    private static int[] taskTypes = new int[3];
    private static long[][] taskTimes = new long[3][0];
    private static int[][] filterCounters = new int[3][0];
    private static boolean[] taskActive = new boolean[3];
    /**
     * State of each task type on the grid: 0 not done, 1 completed, 2 failed.
     */
    private static byte[] gridLevels = new byte[9];
    /**
     * Whether a grid cell's task is active, recomputed on each grid draw.
     */
    private static boolean[] gridLocked = new boolean[9];
    /**
     * Entry offsets of the open pack. Entry i spans offsets i to i + 1.
     */
    private static int[] packOffsets;
    /**
     * Open pack stream, with its read position kept in packPosition (-1 when none is open).
     */
    private static DataInputStream inputStream;
    private static int packPosition = -1;
    /**
     * Resource name of the open pack, null when none is open.
     */
    private static String packName;
    /**
     * Header text of the current list, or the dialog text that handleInput pages.
     */
    private static char[] textBuffer;
    /**
     * Rows of the current menu, 26 slots. addMenuItem and its variants fill them, and runMenu
     * releases them.
     */
    private static char[][] itemNames;
    private static short[] itemMenuIds;
    private static int[] itemIcons;
    private static boolean[] itemDisabled;
    /**
     * Row kind: 0 plain, 1 checkbox, 2 and 3 slider, 4 row with a value.
     */
    private static byte[] itemKinds;
    private static short[] itemValues;
    /**
     * Slider limits: max in the high 16 bits, signed min in the low 16 bits.
     */
    private static int[] itemRanges;
    /**
     * Setting a row controls: -1 none, 0 the sound switch, 1 the volume.
     */
    private static int[] itemActions;
    private static int hoverItem;
    /**
     * Selected row, -1 until a default is chosen.
     */
    private static int cursorIndex;
    private static int menuItemCount;
    /**
     * Number of rows drawList shows.
     */
    private static int visibleCount;
    /**
     * Action id of the current dialog or menu. Value 3 makes the arrow keys page the header
     * instead of moving the cursor.
     */
    private static int dialogMode;
    /**
     * Ends the running menu or dialog loop.
     */
    private static boolean closeRequested = false;
    /**
     * Id of the row chosen in runMenu, -1 when none.
     */
    private static int menuResult = -1;
    /**
     * Set when a dialog or menu ended with the confirming or back answer.
     */
    private static boolean confirmRequested = false;
    /**
     * Auto-page delay of the dialog in ms; a negative value disables it.
     */
    private static int subMenuTarget;
    /**
     * Time the current dialog page appeared.
     */
    private static long promptStartMillis;
    /**
     * Action that closes a dialog at once; -999 matches no key.
     */
    private static int dialogCancelKey = -999;
    private static int lastCommand;
    /**
     * Set by initMenu and cleared by the settings menu. runMenu releases itemMenuIds and
     * itemValues only while it is set.
     */
    private static boolean initialized;
    /**
     * Bytes of the record being written and the store they go to. commitRecord adds the record and
     * closes the store.
     */
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    /**
     * Whether effects and music may play now, derived by playMusic from the settings.
     */
    private static boolean effectsAllowed = false;
    private static boolean musicAllowed = false;
    /**
     * Levels set on the music and effect players.
     */
    private static int musicVolume;
    private static int sfxVolume;
    /**
     * The loaded music and effect players, null when stopped.
     */
    private static Player musicPlayer;
    private static Player sfxPlayer;
    /**
     * Texts whose ids run from textTable.length up.
     */
    private static char[][] extraText = new char[10][];
    /**
     * Texts read by loadTexts, indexed by text id.
     */
    private static char[][] textTable;
    /**
     * Text collected for getText(-2), which empties it.
     */
    private static StringBuffer textAccumulator = new StringBuffer();
    /**
     * Base clip rectangle that intersectClip keeps drawing inside.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int clipStackSize = 0;
    /**
     * Random generator used by random(). State 0 reseeds it with a fixed value, so its sequence is
     * the same on every start.
     */
    private static Random[] randoms = new Random[]{new Random()};
    /**
     * Page timing values in ms. The middle one sets the defaults below.
     */
    private static int[] speedSteps = new int[]{750, 500, 250};
    /**
     * A page stays up for pageBaseMillis plus pageMillisPerWord for each longer word: 1500 + 500
     * per word with these values.
     */
    private static int pageBaseMillis = 3 * speedSteps[1];
    private static int pageMillisPerWord = speedSteps[1];
    /**
     * Drawn after a line that was cut short.
     */
    private static char[] arrowChars = new char[]{'-'};
    /**
     * Font data for the two fonts: glyph sheet, glyph characters, source rectangles, metrics,
     * packed heights, spacing, and one- or two-character mode.
     */
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontCoords;
    private static int[][] fontAdvances;
    private static short[] packedFontHeights;
    private static short[] fontSpacings;
    private static boolean[] fontSingleChar;
    private static int[] fontOffsets;
    /**
     * The canvas, its MIDlet and its display, kept for the static methods.
     */
    private static GameScreen canvasInstance;
    private static GameMidlet midlet;
    private static Display display;
    /**
     * Thread running run(). The loop ends when this field no longer holds that thread.
     */
    private static volatile Thread gameThread;
    /**
     * Run state: 0 is the first setup, 3 is paused inside advanceClock, and other values run the
     * normal frame work.
     */
    private static volatile int threadState;
    /**
     * State to switch to after the current frame, -1 when none.
     */
    private static int nextRunState = -1;
    /**
     * Ends the run loop and asks the MIDlet to exit.
     */
    private static boolean exitFlag = false;
    /**
     * Visibility bits set by the callbacks: 1 hidden, 2 shown, 4 a one-time pause request, 8 a
     * held pause that bit 16 releases.
     */
    private static volatile int visibilityFlags;
    /**
     * Times of the last hide and show. showTimeMillis is 0 while hidden.
     */
    private static volatile long hideTimeMillis;
    private static volatile long showTimeMillis;
    /**
     * Timer granularity in ms, measured in run.
     */
    private static int clockTickMillis;
    /**
     * Thread.yield calls per millisecond, used by waitMillis to busy-wait.
     */
    private static int yieldsPerMillis;
    /**
     * Start of the current frame. Waits and elapsed times are measured from it.
     */
    private static long frameStartTime;
    /**
     * Carried difference between planned and real frame waits, from -1000 to 1000 ms.
     */
    private static int frameLag;
    /**
     * Running sums of the elapsed frame times.
     */
    private static long accumulatedTime;
    private static long runtimeMillis;
    /**
     * Paint guards: paintingBusy blocks a nested repaint, and painting is false while a frame is
     * drawn.
     */
    private static volatile boolean painting = true;
    private static volatile boolean paintingBusy;
    /**
     * Graphics being drawn on, set only during repaintScreen.
     */
    private static Graphics backBuffer;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Graphics of the canvas buffer, taken once in run.
     */
    private static Graphics graphics;
    /**
     * Image that replaces the whole scene while set.
     */
    private static Image overlayImage;
    /**
     * While true, showOverlay does nothing. It is true during startup until loading ends.
     */
    private static boolean overlayDisabled=false;
    /**
     * Key code held now, -99999 after release. Mode 3 reads '#' and '*' from it.
     */
    private static volatile int rawKey = -99999;
    /**
     * Action of the key held now, 0 after release. Handlers set it to 0 when they use it.
     */
    private static volatile int keyAction = 0;
    private static volatile int lastKeyCode = -99999;
    /**
     * Action of the last pressed key. It is kept after release until resetKeys, so menus still see
     * short presses.
     */
    private static volatile int lastKeyAction = 0;
    private static volatile boolean keyDown = false;
    /**
     * Times of the last press and release. A release later than the press means no key is held.
     */
    private static volatile long keyPressTime;
    private static volatile long keyReleaseTime;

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
     * Reacts to lifecycle steps: 0 on construction, 1 on start, 7 after timer calibration, 3 from
     * stopGame, and 8 when the run loop ends. Only 3 and 8 do anything.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
            case 4:
            case 7:
                return;
            case 3:
                // Stopping the game from the game view saves it first.
                if (currentMode == 3) {
                    saveState();
                }
                stopAllSounds();
                return;
            case 8:
                // Command 8 acts only while linkRequested is set. The flag is cleared before the
                // platform request, so the request is made once per setting.
                if (linkRequested) {
                    stopAllSounds();
                    // The overlay is shown and hidden again at once, so exactly one frame is drawn
                    // with it.
                    showOverlay(7);
                    showOverlay(-1);
                    linkRequested = false;
                    // A failed platformRequest is ignored, so screen 1 is still queued and start
                    // still runs.
                    try {
                        midlet.platformRequest(appPropertyValue);
                    } catch (Exception ignored) {
                    }
                    // start creates a new thread because gameThread was nulled when the loop was
                    // ended for the link, and the queued screen 1 brings back the main menu.
                    setPendingScreen(1);
                    canvasInstance.start();
                    return;
                }
                return;
        }
    }

    /**
     * Pauses or resumes the screen. Entering stops all sound and records the mode. Leaving
     * restores the mode, possibly after asking whether to leave the game, then redraws and resumes
     * the pending sound.
     */
    private static void setPaused(boolean on) {
        // Entering saves the current mode in savedMode and switches to mode 9. A second enter
        // while already in mode 9 skips this and takes the leave path below.
        if (on && currentMode != 9) {
            savedMode = currentMode;
            currentMode = 9;
            stopAllSounds();
            return;
        }
        if (menuBusy) {
            layoutDirty = true;
            return;
        }
        // Leaving a pause taken in the game view asks text 237 with answers 238 and 239. Answer 1
        // queues the main menu; the other answer keeps playing.
        if (savedMode == 3 && !menuBusy) {
            menuBusy = true;
            layoutDirty = true;
            initMenu(0);
            setDialogText(getText(237), 1, 0);
            addMenuItem(0, getText(238), 17, true);
            addMenuItem(1, getText(239), 16, false);
            setFrameImages(loadImageFromParts(1), loadImageFromParts(0));
            setScrollHints(1 << 6, -1);
            // Back is -1, which no row has, so only choosing an answer ends this menu.
            int result = runMenu(-1);
            switch (result) {
                case 1:
                    setPendingScreen(1);
                    break;
                default:
                    break;
            }
            // menuBusy is cleared only after runMenu returns, so leaves that arrive during
            // the menu are absorbed.
            menuBusy = false;
        }
        currentMode = savedMode;
        savedMode = -1;
        layoutDirty = true;
        needsRedraw = true;
        repaintScreen();
        // playSound ignores a request for the sound already in currentSfx, so the field is cleared
        // before asking for that sound again.
        int pendingSound = currentSfx;
        if (pendingSound != -1 && (musicEnabled || effectsEnabled)) {
            currentSfx = -1;
            playSound(pendingSound);
        }
        layoutDirty = true;
        needsRedraw = true;
        // Mode 10 rebuilds its title on the next draw.
        if (currentMode == 10) {
            screenStage = 0;
        }
    }

    // Draws the title bar with the clipped name and the 3x3 grid of choices.
    private static void drawMenuGrid(Graphics graphics) {
        // The title row is 156 px wide and centred; on a 240 px screen it starts at x 42.
        int left = screenWidth - 156 >> 1;
        int font = 0;
        String label = gridTitle;
        int iconIndex = 30;
        int topY = 2;
        int startX = left;
        int labelWidth = stringWidth(font, label);
        Image icon = getImage(iconIndices[iconIndex]);
        graphics.drawImage(itemBackground, startX, topY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(icon, startX + 6, topY + 6, Graphics.TOP | Graphics.LEFT);
        // A title wider than 118 px scrolls, using the same wobble state as a selected list row.
        int textOffset = getWobbleOffset(labelWidth, 118);
        int[] clipState = saveClipState(graphics);
        setBaseClip(graphics, startX + 30, topY + rowOffsetY, 118, 28);
        drawString(font, label, startX + 30 - textOffset, topY + rowOffsetY);
        restoreClipState(graphics, clipState);
        int cellW;
        // Each cell takes a third of the screen width, capped at 52 px. On a 240 px screen that
        // gives 52, and the grid starts at (240 - 156) >> 1 = 42.
        if ((cellW = screenWidth / 3) > 52) {
            cellW = 52;
        }
        left = screenWidth - cellW*3>>1;
        int cellH;
        // The height left under the 28 px title, its 4 px gap and the 23 px bottom strip is split
        // in three. A 320 px screen gives 88, capped at 52.
        if ((cellH = (screenHeight - 28 - 4 - 23) / 3) > 52) {
            cellH = 52;
        }
        byte[] levels = gridLevels;
        int i;
        // Locks are rebuilt from the task slots on every draw, so a cell shows as locked only
        // while its task is active.
        for (i = 0; i < 9; i++) {
            gridLocked[i] = false;
        }
        for (i = 0; i < 3; i++) {
            gridLocked[taskTypes[i]] = taskActive[i];
        }
        boolean[] locked = gridLocked;
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                int cell = row * 3 + col;
                // A 26 px button is centred in each cell.
                int cellX = (cellW * col) + (cellW - 13 * 2 >> 1) + left;
                int cellY = (cellH * row) + (cellH - 13 * 2 >> 1) + 28 + 4;

                // The cursor image takes priority over the locked image, which takes priority over
                // the plain one.
                if (gridCursor == cell) {
                    graphics.drawImage(getImage(iconIndices[44]), cellX, cellY, Graphics.TOP | Graphics.LEFT);
                } else if (locked[cell]) {
                    graphics.drawImage(getImage(iconIndices[45]), cellX, cellY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(getImage(iconIndices[43]), cellX, cellY, Graphics.TOP | Graphics.LEFT);
                }

                int iconId = iconOrder[cell];
                graphics.drawImage(getImage(iconIndices[iconId]), (cellX + 13) - 1, (cellY + 13) - 2, Graphics.HCENTER | Graphics.VCENTER);

                // Level 1 draws badge slot 40, level 2 slot 41, and any other level slot 42.
                if (!locked[cell]) {
                    int iconKind = 42;
                    if (levels[cell] == 1) iconKind = 40;
                    if (levels[cell] == 2) iconKind = 41;
                    getImage(iconIndices[iconKind]);
                    graphics.drawImage(getImage(iconIndices[iconKind]), (cellX + 13 * 2) - 2, (cellY + 13 * 2) - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
        // During a repaint backBuffer is the same Graphics as the argument, so these hints land on
        // the grid.
        backBuffer.drawImage(getImage(iconIndices[64]), 2 * 2, screenHeight - 2 * 2, Graphics.BOTTOM | Graphics.LEFT);
        backBuffer.drawImage(getImage(iconIndices[63]), screenWidth - 2 * 2, screenHeight - 2 * 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Shows the overlay while on and removes it when off. Startup keeps the overlay disabled, so
     * this does nothing then.
     */
    private static void setPrompt(boolean on) {
        if (on) {
            showOverlay(0);
        } else {
            showOverlay(-1);
        }
    }

    /**
     * Queuing a screen also clears gridFromGame.
     */
    private static void setPendingScreen(int screen) {
        gridFromGame = false;
        pendingScreen = screen;
    }

   /**
    * Lays out the page that starts at layout[4]: at most layout[1] lines, ending early at a line
    * followed by '~' or '_'. It records the page's first line in [3], the next line in [4], the
    * line count in [2], the widest line in [5], the height in [7] and the display time in [14],
    * and counts pages in [10].
    */
   private static void layoutLines(char[] text, int[] layout) {
      // Asked past the last line, it starts again from the first page.
      if (isExhausted(layout)) {
         layout[3] = -1;
         layout[4] = 0;
      }

      int first = layout[3] = layout[4];
      int maxLines;
      // Fewer lines may remain than a page holds. With 10 lines, 4 per page and 8 already used,
      // only 2 are laid out.
      if ((maxLines = layout[1]) > layout[0] - first) {
         maxLines = layout[0] - first;
      }

      int lineIndex = 0;
      int wordCount = 0;
      // Display time starts at the base and grows with each long word. A page with five such words
      // stays up 1500 + 5 * 500 = 4000 ms.
      layout[14] = pageBaseMillis;
      int maxWidth = 0;

      while (lineIndex < maxLines) {
         // each line entry packs its start in the high half and its length in the low 15 bits
         int entry = first + 16 + lineIndex;
         int start = layout[entry] >>> 16;
         int length = layout[entry] & 0x7fff;
         int wordStart = start;
         int width;
         if ((width = textWidth(layout[13], text, start, length)) > maxWidth) {
            maxWidth = width;
         }

         for (int pos = start; pos < start + length; pos++) {
            char ch;
            if ((ch = text[pos]) == ' ') {
               // Counts runs of more than three characters between spaces; each one adds
               // pageMillisPerWord to [14].
               if (pos - wordStart > 3) {
                  wordCount++;
               }

               wordStart = pos;
            }
         }

         // The run after the last space is counted too.
         if (start + length - wordStart > 3) {
            wordCount++;
         }

         lineIndex++;
         // The text's last line has no following character to test.
         if (text.length <= start + length) {
            continue;
         }

         char terminator;
         // A page ending at '_' keeps only the base time.
         if ((terminator = text[start + length]) == '_') {
            wordCount = 0;
         }

         if (terminator == '~' || terminator == '_') {
            break;
         }
      }

      layout[4] = first + lineIndex;
      layout[2] = lineIndex;
      layout[14] += wordCount * pageMillisPerWord;
      // Page height uses the font line height plus the gap in layout[15].
      layout[7] = lineIndex * (fontLineHeight(layout[13]) + layout[15]);
      layout[5] = maxWidth;
      layout[10]++;
   }

   /**
    * True when there is no layout, or when every line has been laid out.
    */
   private static boolean isExhausted(int[] layout) {
      if (layout == null) {
         return true;
      }
      if (layout[4] >= layout[0]) {
         return true;
      }
      return false;
   }

   /**
    * Draws the current page of a layout at x, y. Anchor bits 0xc place the block by its right edge
    * (4) or centre (8). Bits 0x30 place it by its bottom (16) or middle (32). Bits 3 align each
    * line within the block (1 centre, 2 right), and 0x40 keeps the block on screen. A null layout
    * lays out the text anew.
    */
   private static void drawWrappedText(int x, int y, int color, int anchor, char[] text, int[] layout) {
      if (layout == null) {
         layout = layoutText(text, '\0', screenWidth, 1000, 0, 2, true);
      }

      int font;
      int rowHeight = fontLineHeight(font = layout[13]) + layout[15];
      // Drawing starts at the page's first line, layout[3].
      int entry = 16 + layout[3];
      int blockWidth = layout[5];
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
         // Only the top edge is clamped vertically, so a block may still run past the bottom.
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

      // Lines are drawn while they fit inside the page height layout[7].
      while (entry < layout.length && y + rowHeight <= bottom) {
         int offset = 0;
         int start = layout[entry] >>> 16;
         // All 16 bits are taken so the continuation flag can be tested.
         int length = layout[entry] & 0xffff;
         int continued = 0;
         // the top bit of the length marks a line that continues on the next page
         if (length >>> 15 == 1) {
            length &= 0x7fff;
            continued = 1;
         }

         int lineWidth = textWidth(font, text, start, length);
         switch (anchor & 3) {
         case 1:
            // A 100 px block and an 80 px line give a centred offset of 10 or a right offset of
            // 20.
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

         drawText(font, text, start, length, x + offset, y);
         if (continued != 0) {
            drawText(font, arrowChars, 0, 1, x + offset + lineWidth, y);
         }

         y += rowHeight;
         entry++;
         // layout[4] follows the next line to draw.
         layout[4] = entry - 16;
         char terminator;
         // A page break character after a line ends the page.
         if (text.length > start + length && ((terminator = text[start + length]) == '~' || terminator == '_')) {
            break;
         }
      }
   }

   /**
    * Registers this canvas and its owners in the static fields. threadState 0 makes the thread's
    * first frame run the setup.
    */
   public GameScreen(MIDlet owner, Display targetDisplay) {
      super(false);
      canvasInstance = this;
      midlet = (GameMidlet)owner;
      display = targetDisplay;
      threadState = 0;
      handleCommand(0);
   }

   /**
    * Starts or resumes the game. A call after the first counts as a show, and a thread is created
    * only when none is set.
    */
   public final synchronized void start() {
      if (threadState != 0) {
         visibilityFlags |= 2;
         showTimeMillis = System.currentTimeMillis();
      }

      if (gameThread == null) {
         (gameThread = new Thread(this)).start();
      }

      handleCommand(1);
   }

   /**
    * Marks the canvas hidden; advanceClock then pauses the game on the next frame.
    */
   public final void hideNotify() {
      visibilityFlags |= 1;
      hideTimeMillis = System.currentTimeMillis();
      // showTimeMillis 0 means the canvas is not currently shown.
      showTimeMillis = 0L;
   }

   /**
    * Marks the canvas shown. A pause ends once no hide is newer than this show and 200 ms have
    * passed.
    */
   public final void showNotify() {
      visibilityFlags |= 2;
      showTimeMillis = System.currentTimeMillis();
   }

   /**
    * Static form of hideNotify, for callers without the canvas.
    */
   public static final void markHidden() {
      visibilityFlags |= 1;
      hideTimeMillis = System.currentTimeMillis();
      showTimeMillis = 0L;
   }

   /**
    * Ends the run loop after its current frame, then saves if in the game view and stops sound.
    */
   public static void stopGame() {
      gameThread = null;
      handleCommand(3);
      stopAllSounds();
   }

   /**
    * Body of the game thread. It waits to be shown, measures the screen and the timer, then runs
    * 50 ms frames until gameThread changes or an exit is asked for.
    */
   public final void run() {
      setFullScreenMode(true);
      // Rendering waits until this canvas is the current displayable: unless it already is, it is
      // asked for once, then checked every 20 ms.
      if (display.getCurrent() != this) {
         display.setCurrent(this);
      }
      while (display.getCurrent() != this) {
         try {
            Thread.sleep(20L);
         } catch (Exception e) {
         }
      }

      setFullScreenMode(true);

      // The size can read as zero until the canvas is laid out, so it is polled every 100 ms.
      while (screenWidth == 0 || screenHeight == 0) {
         screenWidth = getWidth();
         screenHeight = getHeight();

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }

      graphics = null;
      graphics = getGraphics();
      repaintScreen();
      collectGarbage();
      clockTickMillis = 0;
      int spinCount = 0;

      // measure the timer granularity and how many yields fit into one timer step
      for (int pass = 0; pass < 8; pass++) {
         long start = System.currentTimeMillis();
         long tickStart;
         // Waits for the clock to change, so each pass starts on a tick edge.
         while ((tickStart = System.currentTimeMillis()) == start) {
            Thread.yield();
         }

         int tick;
         // Counts yields until the next tick; the tick length is added to the sum.
         while ((tick = (int)(System.currentTimeMillis() - tickStart)) == 0) {
            spinCount++;
            Thread.yield();
         }

         clockTickMillis += tick;
      }

      // Yields per millisecond, rounded up, taken from the eight-pass sums before they are
      // averaged. For example, 400 yields over 80 ms gives (400 + 79) / 80 = 5. clockTickMillis cannot
      // be zero here because every pass adds a tick of at least 1.
      yieldsPerMillis = (spinCount + clockTickMillis - 1) / clockTickMillis;
      // The eight-pass sum becomes the average tick: 80 ms in total gives 10.
      clockTickMillis >>= 3;
      handleCommand(7);

      while (Thread.currentThread() == gameThread && !exitFlag) {
         // Marks the frame start; all waits and timing in this frame use it.
         frameStartTime = System.currentTimeMillis();
         switch (threadState) {
         // First setup, run once. It loads settings, sizes the layout, seeds the random source,
         // reads the link property and queues screen 0. State 4 follows.
         case 0: {
            overlayDisabled = true;
            loadConfig();
            animCenterX = screenWidth >> 1;
            animCenterY = screenHeight >> 1;
            // layoutMeasured keeps these layout values from being recomputed if state 0 runs again.
            if (!layoutMeasured) {
               // For a 240 x 320 screen: listX = (240 - 156) >> 1 = 42, maxVisibleItems = (320 -
               // 40) / 30 = 9, contentHeight = 320 - 31 = 289.
               listX = screenWidth - 156 >> 1;
               maxVisibleItems = (screenHeight - 6 - 4 - 23 + 9 + 2 - 18) / 30;
               contentWidth = screenWidth * 5 / 6;
               contentHeight = screenHeight - 8;
               contentHeight -= 23;
               layoutMeasured = true;
            }

            randoms = new Random[1];

            for (int index = 0; index < 1; index++) {
               randoms[0] = new Random();
            }

            // A fixed seed makes random() give the same sequence on each run.
            long seed = 123404567L;
            randoms[0].setSeed(seed);
            if ((appPropertyValue = midlet.getAppProperty(stringTable[1])) != null) {
               appPropertyValue = appPropertyValue.trim();
            }

            setPendingScreen(0);
            nextRunState = 4;
            break;
         }
         case 1:
            break;
         default:
            try {
               // pendingScreen holds a requested mode, and each handler sets it back to -1. Later
               // tests in the same pass therefore see only what an earlier handler left behind.
               if (pendingScreen != -1) {
                  // Leaving the main menu fades the music out.
                  if (currentMode == 1) {
                     playTrack(-2);
                  }

                  // Leaving the opening pictures drops them, except when going to the loading
                  // screen, which draws its picture behind the bar.
                  if (currentMode == 0 && pendingScreen != 2) {
                     loadSceneImage(-1);
                  }

                  // Opening the grid resets the cursor. The intro text is shown once per game, and
                  // only with the tutorial on.
                  if (pendingScreen == 10) {
                     gridCursor = 0;
                     currentMode = pendingScreen;
                     pendingScreen = -1;
                     screenStage = 0;
                     if (!gridIntroShown) {
                        if (tutorialEnabled) {
                           tutorialStep = 0;
                           // The dialog runs with mode 8 and focus 0 in effect, then both are
                           // restored. gridIntroShown makes this happen only once.
                           int previousMode = currentMode;
                           currentMode = 8;
                           showMessage(260, -1);
                           currentMode = previousMode;
                           tutorialStep = -1;
                        }

                        currentMode = 10;
                        gridIntroShown = true;
                     }
                  }

                  // Screen 0 loads the texts and the two fonts and measures the widths the rows
                  // use. It then shows the first opening picture and starts its timer.
                  if (pendingScreen == 0) {
                     loadTexts(openResourceStream("/texts.dat", -1));
                     fontImages = new Image[2];
                     fontChars = new String[2];
                     fontCoords = new int[2][];
                     fontSpacings = new short[2];
                     fontSingleChar = new boolean[2];
                     fontAdvances = new int[2][];
                     packedFontHeights = new short[2];
                     fontOffsets = new int[2];
                     // Entries 0 and 1 of /font.bin are the first font's sheet and metrics;
                     // entries 2 and 3 are the second font's.
                     loadFont(0, loadImage("/font.bin", 0, 0, 0), loadResourceBytes("/font.bin", 1));
                     fontOffsets[0] = 0;
                     loadFont(1, loadImage("/font.bin", 2, 0, 0), loadResourceBytes("/font.bin", 3));
                     fontOffsets[1] = 0;
                     (fontHeights = new int[2])[0] = fontLineHeight(0) + fontBaseline(0);
                     fontHeights[1] = fontLineHeight(1) + fontBaseline(1);
                     // A row font 14 px high sits (28 - 14) >> 1 = 7 px down in its 28 px row.
                     rowOffsetY = 28 - fontHeights[0] >> 1;
                     clockWidth = stringWidth(1, "0 00:00");
                     threeDigitWidth = stringWidth(0, "000");
                     twoDigitWidth = stringWidth(0, "00");
                     oneDigitWidth = stringWidth(0, "0");
                     currentMode = pendingScreen;
                     pendingScreen = -1;
                     screenStage = 0;
                     loadSceneImage(0);
                     startTime = System.currentTimeMillis();
                  }

                  // Screen 2 reads the game bytecode and starts the base animation. It splits
                  // /menu.dat into palettes and the packed row image, then hands over to mode 2,
                  // which loads the images.
                  if (pendingScreen == 2) {
                     loadBytecode(loadResourceBytes("/main.dat", -1));
                     startAnimation(0, true);
                     byte[] menuData = loadResourceBytes("/menu.dat", -1);
                     int pos = 0;

                     // five blocks, each prefixed by an unsigned count of 3-byte records
                     for (int block = 0; block < 5; block++) {
                        byte countByte;
                        // A count byte of 16 gives a block of 16 * 3 + 4 = 52 bytes. Negative
                        // bytes are read as 128 to 255.
                        int size = ((countByte = menuData[pos++]) < 0 ? countByte + 256 : countByte) * 3 + 4;
                        framePalettes[block] = new byte[size];

                        for (int index = 0; index < size; index++) {
                           framePalettes[block][index] = menuData[pos++];
                        }
                     }

                     // Everything after the fifth block is the packed frame image that these palettes recolour.
                     packedFrameImage = new byte[menuData.length - pos];
                     System.arraycopy(menuData, pos, packedFrameImage, 0, menuData.length - pos);
                     progressStep = 0;
                     currentMode = pendingScreen;
                     pendingScreen = -1;
                     screenStage = 0;
                  }

                  // Screen 1 is the main menu. runMainMenu blocks here until a choice ends it, and
                  // that choice queues the next screen.
                  if (pendingScreen == 1) {
                     int previousMode = currentMode;
                     int requestedMode = pendingScreen;
                     // Coming from the game view, the game's images and the animation images are
                     // released first.
                     if (previousMode == 3 && requestedMode == 1) {
                        if (gameImageIds != null) {
                           for (int index = 0; index < gameImageIds.length; index++) {
                              images[gameImageIds[index]] = null;
                           }
                        }

                        if (cellImageIds != null) {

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
                     pendingScreen = -1;
                     loadSceneImage(1);
                     if (firstRun) {
                        firstRun = false;
                        // Answer 0 turns music and effects on and allows them; answer 1 turns them
                        // all off.
                        boolean accepted = runMenuChoice(getText(10), false) == 0;
                        musicAllowed = accepted;
                        effectsAllowed = accepted;
                        musicEnabled = accepted;
                        effectsEnabled = accepted;
                     }

                     // Menu music starts after the question, so it follows the answer.
                     playTrack(-3);
                     setPrompt(false);
                     runMainMenu();
                  } else {
                     if (pendingScreen == 8) {
                        // Going from the menu to mode 6 or 8 releases the menu images.
                        unloadLevelImages(currentMode, pendingScreen);
                        currentMode = 8;
                        pendingScreen = -1;
                     }

                     // Screen 6 loads the saved game and then catches up on the time away, drawing
                     // a progress bar.
                     if (pendingScreen == 6) {
                        unloadLevelImages(currentMode, pendingScreen);
                        pendingScreen = -1;
                        progressStep = 0;
                        catchUpDone = false;
                        // resetState(true) returns true only when the save loaded. Otherwise a new
                        // game is set up and the game view is shown at once.
                        if (resetState(true)) {
                           currentMode = 6;
                           if (gameOver) {
                              currentMode = -1;
                              // pendingScreen 3 is tested further down, so a failed or busy reset
                              // switches to mode 3 in this same pass.
                              pendingScreen = 3;
                           }
                        } else {
                           currentMode = -1;
                           pendingScreen = 3;
                        }
                     }

                     // Screen 5 is the action list. It loops over pages until a choice ends it:
                     // page -1 lists active entries and kinds, page -2 the history, and any other
                     // page the entries of one kind.
                     if (pendingScreen == 5) {
                        currentMode = 5;
                        pendingScreen = -1;
                        int page = -1;
                        int selection = 0;
                        int focus = -5000;
                        // Presets from the game view pick the page and the focused row, and the
                        // sentinels are restored after use.
                        if (presetPage != -5999) {
                           page = presetPage;
                           presetPage = -5999;
                        }

                        if (presetSelection != -5999) {
                           selection = presetSelection;
                           focus = presetSelection;
                           presetSelection = -5999;
                        }

                        int done = 0;
                        short[] entryIds = null;

                        do {
                           initMenu(0);
                           // History rows use ids from 2 up, one per entry, labelled with days,
                           // hours and minutes.
                           if (page == -2) {
                              int count = historyCount;

                              for (int index = 0; index < count; index++) {
                                 int itemId = index + 2;
                                 int seconds;
                                 int minutes;
                                 int hours;
                                 // For 90061000 ms this gives 90061 s, 1501 min, 25 h and 1 day,
                                 // so the label is "1 01:01". Seconds are not shown.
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
                                    historyUnread[index] ? 51 : 19,
                                    0,
                                    selection == index
                                 );
                              }

                              // The clear-all row, id 5003, appears only while some entry is
                              // unread.
                              if (unreadHistoryCount > 0) {
                                 addMenuItemWithValue(5003, getText(35), 19, 0, selection == -5003);
                              }

                              addMenuItemWithValue(0, getText(32), 18, 0, selection == -5000);
                              setFrameImages(loadImageFromParts(4), loadImageFromParts(0));
                              setScrollHints(64, 63);
                           } else {
                              short[] textIds = collectActiveTextIds(page);
                              short[] icons = collectActiveIcons(page);
                              short[] values = collectActiveValues(page);
                              entryIds = collectActiveIndices(page);
                              boolean selected = false;
                              // The history row, id 1, appears on the top page when there is
                              // history. With the default focus -5000 it is the selected row.
                              if (page == -1 && historyCount > 0) {
                                 selected = focus == -5001;
                                 if (focus == -5000) {
                                    selected = true;
                                 }

                                 addMenuItemWithValue(1, getText(34), unreadHistoryCount > 0 ? 51 : 19, -5001, selected);
                              }

                              // The continue row, id 5004, opens the grid. It takes the default
                              // focus only when the history row has not taken it.
                              if (page == -1) {
                                 boolean continueSelected = focus == -5004;
                                 if (focus == -5000) {
                                    continueSelected = true;
                                 }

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
                                 // Values 1001 to 1003 become 1000 plus a stat. drawItemRow shows
                                 // any value of 1000 or more less 1000, and without the star.
                                 if ((value = values[index]) == 1001) {
                                    value = 1000 + stats[17];
                                 } else if (value == 1002) {
                                    value = 1000 + stats[18];
                                 } else if (value == 1003) {
                                    value = 1000 + stats[19];
                                 }

                                 boolean itemSelected;
                                 // With no focus yet, the first entry row takes the selection.
                                 if (!(itemSelected = focus == entryIds[index]) && !selected && focus < 0 && index == 0) {
                                    itemSelected = true;
                                 }

                                 if (itemSelected) {
                                    selected = true;
                                 }

                                 addMenuItemWithValue(index + 2, getText(textIds[index]), icons[index], value, itemSelected);
                              }

                              if (page == -1) {
                                 // The top page also has a statistics row, id 999.
                                 addMenuItemWithValue(999, getText(36), 21, 0, selection == -999);
                              }

                              // The back row, id 0, is selected only when no other row is.
                              addMenuItemWithValue(0, getText(32), 18, 0, !selected);
                              setFrameImages(loadImageFromParts(1), loadImageFromParts(0));
                              setScrollHints(64, 63);
                           }

                           // Row ids become codes: the special rows become negative codes, history
                           // rows their index, and entry rows the value collectActiveIndices gave,
                           // either an entry index or -100 - kind.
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
                              selection = entryIds[selection - 2];
                           }

                           // On the top page: back ends the list, statistics shows a dialog, the
                           // history and kind rows open their page, continue opens the grid, and
                           // an entry runs.
                           if (page == -1) {
                              if (selection == -5000) {
                                 done = 1;
                              } else if (selection == -999) {
                                 showMessage(buildStatsText());
                                 currentMode = 5;
                              } else if (selection == -5001) {
                                 selection = 0;
                                 page = -2;
                              } else if (selection == -5004) {
                                 setPendingScreen(10);
                                 done = 1;
                              } else if (selection <= -100) {
                                 focus = selection;
                                 // A kind code of -141 opens page 41.
                                 page = -(selection + 100);
                              } else {
                                 setPrompt(true);
                                 // The entry's scripts run with the overlay shown, and then the
                                 // list closes.
                                 stepEntry(selection);
                                 setPrompt(false);
                                 done = 1;
                              }
                           } else if (page == -2) {
                              // On the history page: clear-all marks every entry read and saves;
                              // back returns to the top page with the history row focused; a
                              // history row shows its message and marks it read.
                              if (selection == -5003) {
                                 clearAllItemDone();
                                 saveState();
                              } else if (selection == -5000) {
                                 focus = -5001;
                                 page = -1;
                              } else {
                                 showItemMessage(historyMessageIds[selection], selection);
                                 clearItemDone(selection);
                                 saveState();
                                 currentMode = 5;
                              }
                           } else if (selection == -5000) {
                              // On a kind page, back returns to the top page, and choosing an
                              // entry runs it.
                              page = -1;
                           } else {
                              setPrompt(true);
                              stepEntry(selection);
                              setPrompt(false);
                              done = 1;
                           }
                        } while (done == 0);

                        // Unless pendingScreen is 10 by now, the mode goes back to 3.
                        if (pendingScreen != 10) {
                           currentMode = 3;
                        }
                     }

                     // Screen 3 loads the game scene and restarts the animation clock.
                     if (pendingScreen == 3) {
                        setPrompt(true);
                        loadSceneImage(2);
                        frameTime = System.currentTimeMillis();
                        currentMode = 3;
                        pendingScreen = -1;
                        setPrompt(false);
                     }

                     if (pendingScreen == 4) {
                        pendingScreen = -1;
                     }
                  }
               }

               // The per-mode update runs every frame, whether or not a screen change happened.
               updateLoading();
               break;
            } catch (Exception e) {
               // A failing frame only clears the simulation flag; the loop keeps going.
               simulating = false;
               break;
            }
         }

         // Each frame is drawn after its update.
         repaintScreen();
         long now = System.currentTimeMillis();
         int delay;
         // wait out the rest of the 50 ms frame, taking the carried-over lag into account
         if ((delay = (int)(50L - now + frameStartTime + frameLag)) > 0) {
            waitMillis(delay);
         } else {
            Thread.yield();
         }

         long afterWait;
         int elapsed = (int)((afterWait = System.currentTimeMillis()) - frameStartTime);
         // Lag is the planned wait minus the real one, so an oversleep or an overrun shortens the
         // next frame. For example, a delay of 30 with 35 ms actually passing gives -5, and the
         // next frame gets 45 ms. Both sides are capped, at 1000 and -1000.
         if ((frameLag = (int)(delay - (afterWait - now))) > 1000) {
            frameLag = 1000;
         } else if (frameLag < -1000) {
            frameLag = -1000;
         }

         // advanceClock may block here while the game is hidden.
         advanceClock(elapsed);
         // A queued run state takes effect only after the frame.
         if (nextRunState >= 0) {
            threadState = nextRunState;
            nextRunState = -1;
         }
      }

      // The loop has ended. handleCommand makes any pending link request, then the MIDlet is told
      // to exit if one was asked for.
      handleCommand(8);
      if (exitFlag) {
         midlet.exitRequested();
      }
   }

	/**
	 * Per-frame update of the current mode: timing of the opening pictures, batched image loading,
	 * catch-up, tutorial steps, grid input, and in the game view the animation, messages, keys and
	 * simulation.
	 */
	private static void updateLoading() {
		// splash screens
		if (currentMode == 0) {
			if (System.currentTimeMillis() - startTime > 2000L && keyAction != 0) {
				keyAction = 9;
			}
			long elapsed;
			// Stage 0 ends after 3 s with a key pressed, or after 5 s. Stage 1 ends after 3 s, or
			// after 0.5 s with a key pressed. Stage 0 then shows the second picture and restarts
			// the timer, and stage 1 queues the loading screen.
			if ((elapsed = System.currentTimeMillis() - startTime) > 3000L && keyAction != 0 || elapsed > 5000L
					|| elapsed > 3000L && screenStage == 1
					|| elapsed > 500L && screenStage == 1 && keyAction != 0) {
				if (screenStage == 0) {
					loadSceneImage(-1);
					backImage = null;
					collectGarbage();
					loadSceneImage(1);
					startTime = System.currentTimeMillis();
					screenStage++;
				} else if (screenStage == 1) {
					setPendingScreen(2);
				}
			}
			// Keys are consumed every frame, so a press counts only in the frame right after it
			// arrives.
			keyAction = 0;
		}
		// loading the image data in ten steps
		if (currentMode == 2) {
			if (progressStep == 0) {
				// Step 0 opens /gfxs.dat and reads the image count, stored as a short.
				dataStream = openResourceStream("/gfxs.dat", -1);
				frameStartTime = System.currentTimeMillis();
				short count = 0;
				loadedImageCount = 0;
				try {
					count = dataStream.readShort();
				} catch (IOException ex) {
				}
				images = new Image[count];
				imageData = new byte[count][];
				progressStep++;
				// Twelve steps in all: this one, ten load batches, and the finishing step 11.
				progressTotal = 12;
			} else if (progressStep < progressTotal - 1) {
				// Each batch takes the remaining images divided by the batches left, rounded up.
				// With 95 images, step 1 loads 10, and step 2 loads 10 of the remaining 85.
				int batch = (imageData.length - loadedImageCount) / (10 - (progressStep - 1));
				if ((imageData.length - loadedImageCount) % (10 - (progressStep - 1)) != 0) {
					batch++;
				}
				try {
					for (; batch > 0; batch--) {
						imageData[loadedImageCount] = unpackPng(dataStream, null);
						loadedImageCount++;
					}
					frameStartTime = System.currentTimeMillis();
				} catch (Exception ex) {
				}
				progressStep++;
			} else if (progressStep == progressTotal - 1) {
				dataStream = null;
				System.gc();
				// Images exist now, so the overlay image can be taken and the overlay enabled.
				cursorImage = getImage(iconIndices[55]);
				overlayDisabled = false;
				setPendingScreen(1);
			}
		}
		// catchUpDone makes this tick run once only.
		if (currentMode == 6 && !catchUpDone) {
			// updateSimulation draws its own progress through updateAnimation and queues the game
			// view when it is done.
			updateSimulation();
			catchUpDone = true;
		}
		// tutorial
		if (currentMode == 8) {
			// Each tutorial step shows its text in a blocking dialog whose keys move tutorialStep.
			// Steps 1 to 8 highlight bar step - 1. Queuing screen 8 brings the next step on the
			// next frame.
			if (tutorialStep != -1 && tutorialStep < tutorialTextIds.length) {
				if (tutorialStep > 0 && tutorialStep < 9) {
					resetScroll();
					selectedBar = tutorialStep - 1;
				} else {
					selectedBar = -2;
				}
				showMessage(tutorialTextIds[tutorialStep], -1);
				setPendingScreen(8);
			} else {
				// Past the last step, the game starts from a fresh state.
				setPendingScreen(3);
				resetState();
			}
		}
		// menu grid of 3 x 3 entries
		if (currentMode == 10) {
			if (keyAction == 1) {
				// Up and down move by a row and wrap: going up from cell 1 gives -2, then 7.
				if ((gridCursor -= 3) < 0) {
					gridCursor += 9;
				}
				keyAction = 0;
			}
			if (keyAction == 3) {
				if ((gridCursor += 3) > 8) {
					gridCursor -= 9;
				}
				keyAction = 0;
			}
			if (keyAction == 2) {
				// Right wraps inside the row: cell 2 first drops to -1, then becomes 0.
				if (gridCursor % 3 == 2) {
					gridCursor -= 3;
				}
				if (gridCursor != 11) {
					gridCursor++;
				}
				keyAction = 0;
			}
			if (keyAction == 4) {
				// Left wraps the same way: cell 3 first becomes 6, then 5.
				if (gridCursor % 3 == 0) {
					gridCursor += 3;
				}
				if (gridCursor != 11) {
					gridCursor--;
				}
				keyAction = 0;
			}
			if (keyAction == 11) {
				keyAction = 0;
				// Back returns to the list with the continue row focused, or to the game when the
				// grid was opened from there.
				if (!gridFromGame) {
					presetSelection = -5004;
					setPendingScreen(5);
				} else {
					setPendingScreen(3);
				}
			}
			if (keyAction == 10 || keyAction == 9) {
				keyAction = 0;
				// Select shows the task's description. The mode is set back to 10 because the
				// dialog changed it.
				showMessage(describeTask(gridCursor));
				screenStage = 0;
				currentMode = 10;
			}
		}
		// game
		if (currentMode == 3) {
			// After a game over, the state is reset, end text 225 is shown and the game view
			// reloads. Queued messages are dropped.
			if (restartRequested) {
				restartRequested = false;
				tutorialEnabled = false;
				eventNoticeId = -1;
				pendingMessageId = -1;
				updateSimulation();
				resetState();
				showMessage(225, 0);
				// currentMode is set to 3 both before and after the screen switch.
				currentMode = 3;
				setPendingScreen(currentGameScreen());
				currentMode = 3;
				try {
					while (messageQueue.size() > 0) {
						messageQueue.removeElementAt(0);
					}
					return;
				} catch (Exception ex) {
					return;
				}
			}
			// The animation steps only while no notice or item message is waiting.
			if (eventNoticeId == -1 && pendingMessageId == -1) {
				// A clock that went back restarts the frame timer instead of freezing the
				// animation.
				if (frameTime > System.currentTimeMillis()) {
					frameTime = System.currentTimeMillis();
				}
				if (frameTime + frameDelays[animFrameIndex] < System.currentTimeMillis()) {
					frameTime = System.currentTimeMillis();
					// At the last frame the animation wraps to frame 0, using up one pass.
					if (++animFrameIndex == animLength) {
						animFrameIndex = 0;
						// animLoopsLeft counts down the passes, and reaching 0 starts baseAnim again.
						if (--animLoopsLeft == 0) {
							startAnimation(baseAnim, true);
						}
					}
				}
			}
			// The absence bonus message is shown once, then cleared even if showing it failed.
			if (bonusNoticeId >= 0) {
				try {
					showItemMessage(bonusNoticeId, -1);
					currentMode = 3;
				} catch (Exception ex) {
				}
				bonusNoticeId = -1;
			}
			if (eventNoticeId >= 0) {
				// The tutorial message is shown in tutorial layout, with currentMode 8 and tutorialStep 0,
				// only when the tutorial is enabled. It is cleared either way.
				if (tutorialEnabled) {
					tutorialStep = 0;
					int savedScreen = currentMode;
					currentMode = 8;
					showItemMessage(eventNoticeId, -1);
					currentMode = savedScreen;
					tutorialStep = -1;
				}
				currentMode = 3;
				eventNoticeId = -1;
			}
			// A pending item message goes first. Otherwise at most one queued message is shown per
			// frame, and only while the game is not over.
			if (pendingMessageId >= 0) {
				short message = pendingMessageId;
				pendingMessageId = -1;
				try {
					showItemMessage(message, -1);
					currentMode = 3;
				} catch (Exception ex) {
				}
			} else if (!gameOver) {
				try {
					if (messageQueue != null && messageQueue.size() > 0 && messageQueue.firstElement() != null
							&& messageQueue.size() > 0) {
						showMessage((String) messageQueue.firstElement());
						messageQueue.removeElementAt(0);
						currentMode = 3;
					}
				} catch (Exception ex) {
				}
			}
			// The event waits while the game is over.
			if (pendingEventSound >= 0 && !gameOver) {
				playTrack(pendingEventSound);
				pendingEventSound = -1;
			}
			// Select opens the list. With a bar highlighted, the list opens on page -1, focused on
			// the first entry whose text fits that bar. Bars 3 and 6 use the container and item
			// stats to choose between two texts.
			if (keyAction == 10 || keyAction == 9) {
				keyAction = 0;
				if (selectedBar != -1) {
					int hasItem = stats[15] != 1 && stats[16] != 1 ? 0 : 1;
					int hasContainer = stats[17] <= 0 && stats[18] <= 0 && stats[19] <= 0 ? 0 : 1;
					presetPage = -1;
					short[] menuCodes = collectActiveTextIds(-1);
					short[] menuIndexes = collectActiveIndices(-1);
					// pick the first entry that fits the selected bar
					for (int index = 0; index < menuCodes.length; index++) {
						if (selectedBar == 2 && menuCodes[index] == 37) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (hasContainer != 0 && selectedBar == 3 && menuCodes[index] == 41) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (hasContainer == 0 && selectedBar == 3 && menuCodes[index] == 42) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (selectedBar == 4 && menuCodes[index] == 39) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (selectedBar == 5 && menuCodes[index] == 58) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (hasItem != 0 && selectedBar == 6 && menuCodes[index] == 40) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (hasItem == 0 && selectedBar == 6 && menuCodes[index] == 42) {
							presetSelection = menuIndexes[index];
							break;
						}
						if (selectedBar == 7 && menuCodes[index] == 57) {
							presetSelection = menuIndexes[index];
							break;
						}
					}
				}
				selectedBar = -1;
				setPendingScreen(5);
			}
			// Back saves the game, fades the music and returns to the main menu.
			if (keyAction == 11) {
				keyAction = 0;
				selectedBar = -1;
				playTrack(-2);
				saveState();
				setPendingScreen(1);
			}
			// Up and left move the highlight backward, wrapping from -1 to 7.
			if (keyAction == 4 || keyAction == 1) {
				keyAction = 0;
				selectedBar--;
				barSelectTime = System.currentTimeMillis();
				if (selectedBar == -2) {
					selectedBar = 7;
				}
				resetScroll();
			}
			// Down and right move it forward, wrapping from 7 to -1.
			if (keyAction == 2 || keyAction == 3) {
				keyAction = 0;
				selectedBar++;
				barSelectTime = System.currentTimeMillis();
				if (selectedBar == 8) {
					selectedBar = -1;
				}
				resetScroll();
			}
			// '#' opens the grid and remembers that it came from the game.
			if (rawKey == Canvas.KEY_POUND) {
				rawKey = 0;
				setPendingScreen(10);
				gridFromGame = true;
			}
			// '*' reloads the game view, including its scene and animation clock.
			if (rawKey == Canvas.KEY_STAR) {
				rawKey = 0;
				setPendingScreen(currentGameScreen());
				currentMode = 3;
			}
			// the selection is dropped after 16 seconds
			if (System.currentTimeMillis() - barSelectTime >= 16000L) {
				selectedBar = -1;
			}
			// The simulation runs every game frame, though most frames run no tick.
			updateSimulation();
			// saveDelay counts down each frame and saves on reaching 1, so the 5 that stepEntry
			// sets leads to a save four frames later.
			if (saveDelay > 0) {
				saveDelay--;
			}
			if (saveDelay == 1) {
				saveState();
			}
		}
	}

	// The screen that the game returns to: the one it is on.
	private static int currentGameScreen() {
		return currentMode;
	}

	/**
	 * Draws stat bar barIndex, 22 px wide and 33 px tall, by clipping the full strip image to that
	 * bar. The empty height is 33 * (100000 - stat) / 100000 when inverted and 33 * stat / 100000
	 * otherwise, so 25000 shows 9 px or 25 px.
	 */
	private static void drawStatBar(Graphics graphics, int statIndex, int barIndex, boolean inverted) {
		int emptyHeight;
		if (inverted) {
			emptyHeight = 33 * (100000 - stats[statIndex]) / 100000;
		} else {
			emptyHeight = 33 * stats[statIndex] / 100000;
		}
		graphics.setClip(barsX + barIndex * 22, emptyHeight + 10, 22, 33 - emptyHeight);
		graphics.drawImage(getImage(iconIndices[58]), barsX, 10, Graphics.TOP | Graphics.LEFT);
		// The highlight image goes over the selected bar in the game view or during the tutorial.
		if (barIndex == selectedBar && (currentMode == 3 || tutorialStep > -1)) {
			graphics.setClip(barsX + barIndex * 22, 10, 22, 33);
			graphics.drawImage(getImage(iconIndices[56]), barsX, 10, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the info box under the selected bar: the bar's name, its rounded percent, and a trend
	 * character computed against statBaseline.
	 */
	private static void drawStatInfo(Graphics graphics) {
		if (selectedBar > -1) {
			int textId = 210;
			int value = stats[0];
			int previous = statBaseline[0];
			switch (selectedBar) {
				case 1:
					textId = 211;
					value = stats[1];
					previous = statBaseline[1];
					break;
				case 2:
					textId = 212;
					value = stats[3];
					previous = statBaseline[3];
					break;
				case 3:
					textId = 213;
					value = 100000 - stats[4];
					previous = 100000 - statBaseline[4];
					break;
				case 4:
					textId = 214;
					value = stats[2];
					previous = statBaseline[2];
					break;
				case 5:
					textId = 215;
					value = stats[6];
					previous = statBaseline[6];
					break;
				case 6:
					textId = 216;
					value = stats[7];
					previous = statBaseline[7];
					break;
				case 7:
					textId = 217;
					value = 100000 - stats[8];
					previous = 100000 - statBaseline[8];
					break;
				default:
					break;
			}
			// trend arrow
			int arrowChar = 167;
			// Changes of more than 5000 against the baseline pick character 166 or 168; smaller
			// changes keep 167.
			if (value - previous > 5000) {
				arrowChar = 166;
			} else if (value - previous < -5000) {
				arrowChar = 168;
			}
			// Rounds to the nearest percent: 56789 gives 56, and its hundreds digit 7 raises that
			// to 57.
			int percent = value / 1000;
			if (value / 100 % 10 >= 5) {
				percent++;
			}
			String text = new StringBuffer().append(new String(getText(textId))).append(" ").append(percent).append("% ")
					.append((char) arrowChar).toString();
			int labelWidth = stringWidth(0, text);
			int maxWidth = screenWidth - 36;
			int boxWidth = labelWidth + 32 + 4;
			int scroll = 0;
			// text wider than the screen scrolls back and forth
			if (labelWidth > maxWidth) {
				boxWidth = screenWidth;
				// infoScrollPos bounces between -25 and 25 past the overflow. The clamp below holds
				// the text still at both ends, giving a pause of about 25 frames each way.
				if ((infoScrollPos += infoScrollStep) > labelWidth - maxWidth + 25 || infoScrollPos <= -25) {
					infoScrollStep = -infoScrollStep;
				}
				scroll = clampToZero(minimum(infoScrollPos, labelWidth - maxWidth), 0);
			}
			int boxX;
			// The box starts at the bar. If that would run past the screen, it is moved left so it
			// ends at the bar's right edge.
			if ((boxX = selectedBar * 22) + boxWidth > screenWidth) {
				boxX = (selectedBar + 1) * 22 - boxWidth;
			}
			// Any negative x is raised to 0.
			for (; boxX < 0; boxX++) {}
			// This height is the same one getInfoBoxHeight returns.
			drawFrame(graphics, true, boxX, 45, boxWidth, 32 + fontHeights[0] + 6);
			int[] clip = saveClipState(graphics);
			int textX = boxX + 16 + 2;
			setBaseClip(graphics, textX, 64, maxWidth, fontHeights[0]);
			drawString(0, text, textX - scroll, 64);
			restoreClipState(graphics, clip);
		}
	}

	/**
	 * Starts the info text scroll at -25, so the text pauses before it moves.
	 */
	private static void resetScroll() {
		infoScrollPos = -25;
		infoScrollStep = 1;
	}

	/**
	 * Draws a framed box with a tile image used as a 3 x 3 grid of tile-sized pieces: corners,
	 * edge pieces repeated along the sides, and the middle piece filling the inside. Large boxes
	 * use 16 px tiles from slot 52, small boxes 7 px tiles from slot 54.
	 */
	private static void drawFrame(Graphics graphics, boolean large, int x, int y, int width, int height) {
		int tile = large ? 16 : 7;
		int imageIndex = large ? 52 : 54;
		Image image = getImage(iconIndices[imageIndex]);
		// top and bottom edges
		int posX = 0;
		int limitX = width - tile - tile;
		while (posX < limitX) {
			// The last piece is pulled back to end flush. Width 50 with 16 px tiles gives a limit
			// of 18, so pieces go at 16 and 18.
			if ((posX += tile) > limitX) {
				posX = limitX;
			}
			graphics.setClip(x + posX, y, tile, tile);
			graphics.drawImage(image, x + posX - tile, y, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + posX, y + height - tile, tile, tile);
			graphics.drawImage(image, x + posX - tile, y + height, Graphics.BOTTOM | Graphics.LEFT);
		}
		// left and right edges
		int posY = 0;
		int limitY = height - tile - tile;
		while (posY < limitY) {
			if ((posY += tile) > limitY) {
				posY = limitY;
			}
			graphics.setClip(x, y + posY, tile, tile);
			graphics.drawImage(image, x, y + posY - tile, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(x + width - tile, y + posY, tile, tile);
			graphics.drawImage(image, x + width, y + posY - tile, Graphics.TOP | Graphics.RIGHT);
		}
		// inner area
		int innerWidth = width - tile * 2;
		int innerHeight = height - tile * 2;
		// Each inner piece is clipped to both the inner area and its own cell. The extra row and
		// column cover any remainder.
		for (int column = 0; column < innerWidth / tile + 1; column++) {
			for (int row = 0; row < innerHeight / tile + 1; row++) {
				graphics.setClip(x + tile, y + tile, innerWidth, innerHeight);
				graphics.clipRect(x + (column + 1) * tile, y + (row + 1) * tile, tile, tile);
				graphics.drawImage(image, x + column * tile, y + row * tile, Graphics.TOP | Graphics.LEFT);
			}
		}
		// corners
		graphics.setClip(x, y, tile, tile);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x + width - tile, y, tile, tile);
		graphics.drawImage(image, x + width, y, Graphics.TOP | Graphics.RIGHT);
		graphics.setClip(x, y + height - tile, tile, tile);
		graphics.drawImage(image, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setClip(x + width - tile, y + height - tile, tile, tile);
		graphics.drawImage(image, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
		// Leaves the clip at the full screen.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the game view: background, stat bars, icons for some stats, the current animation
	 * frame, the info box, the clock, money and unread count, and the soft key hints. Nothing is
	 * drawn during a simulation update.
	 */
	private static void drawGame(Graphics graphics) {
		if (simulating) {
			return;
		}
		graphics.setColor(8272714);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null) {
			graphics.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1,
					screenHeight - backgroundImage.getHeight() >> 1, 0);
		}
		if (barsX == -1) {
			barsX = screenWidth - getImage(iconIndices[57]).getWidth() >> 1;
		}
		graphics.drawImage(getImage(iconIndices[57]), barsX, 10, Graphics.TOP | Graphics.LEFT);
		// Bar 3 is drawn separately below, as two halves.
		drawStatBar(graphics, 0, 0, true);
		drawStatBar(graphics, 1, 1, true);
		drawStatBar(graphics, 3, 2, true);
		drawStatBar(graphics, 2, 4, true);
		drawStatBar(graphics, 6, 5, false);
		drawStatBar(graphics, 7, 6, false);
		drawStatBar(graphics, 8, 7, false);
		// the fourth bar shows two values side by side
		int leftTop = 33 * (100000 - stats[5]) / 100000;
		// The left half of bar 3 shows stats[5] like the inverted bars, and the right half shows
		// stats[4] like the others; each half is 11 px wide.
		int rightTop = 33 * stats[4] / 100000;
		int leftFirst = leftTop < rightTop ? 1 : 0;
		for (int pass = 0; pass < 2; pass++) {
			if (leftFirst != 0) {
				graphics.setClip(barsX + 66, leftTop + 10, 11, 33 - leftTop);
				graphics.drawImage(getImage(iconIndices[59]), barsX + 66, 10, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.setClip(barsX + 66 + 11, rightTop + 10, 11, 33 - rightTop);
				graphics.drawImage(getImage(iconIndices[58]), barsX, 10, Graphics.TOP | Graphics.LEFT);
			}
			leftFirst = leftFirst == 0 ? 1 : 0;
		}
		if (3 == selectedBar && (currentMode == 3 || tutorialStep > -1)) {
			graphics.setClip(barsX + 66, 10, 22, 33);
			graphics.drawImage(getImage(iconIndices[56]), barsX, 10, Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Icon slots 0 and 1 appear only for certain values of stats 12, 13, 15 and 16.
		if (stats[15] > 0 && stats[12] == 0 && stats[13] != 1) {
			graphics.drawImage(getImage(iconIndices[0]), (screenWidth >> 1) + 55, (screenHeight >> 1) + 5, Graphics.TOP | Graphics.LEFT);
		}
		if (stats[16] > 0) {
			graphics.drawImage(getImage(iconIndices[1]), (screenWidth >> 1) - 120, (screenHeight >> 1) - 50, Graphics.TOP | Graphics.LEFT);
		}
		// The animation is hidden while an item message is pending or the game is over.
		if (pendingMessageId == -1 && !gameOver) {
			// Each part is centred at its offset from the animation centre. Parts whose image
			// cannot be made are skipped.
			int length = cellImageIds[animFrameIndex].length;
			for (int part = 0; part < length; part++) {
				if (getImage(cellImageIds[animFrameIndex][part]) != null) {
					graphics.drawImage(getImage(cellImageIds[animFrameIndex][part]),
							animCenterX + cellOffsetX[animFrameIndex][part], animCenterY + cellOffsetY[animFrameIndex][part], Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		if (currentMode == 3 || tutorialStep > -1 && tutorialStep < 9) {
			drawStatInfo(graphics);
		}
		if (currentMode == 3 || tutorialStep > 8) {
			// In the game view the clock shows the game time; during the tutorial it shows zero.
			String clock = currentMode == 3 ? formatTime(elapsedTicks(), false) : formatTime(0L, false);
			int clockX = screenWidth - clockWidth >> 1;
			// Rows are placed upward from the bottom by getItemTop.
			int clockY = screenHeight - getItemTop(1);
			drawString(fontIndex, clock, clockX, clockY);
			int moneyY = screenHeight - getItemTop(2);
			Image image = getImage(iconIndices[60]);
			graphics.drawImage(image, 2, moneyY + (fontHeights[fontIndex] >> 1), Graphics.VCENTER | Graphics.LEFT);
			// Money is stats[9], shown in thousands.
			drawString(fontIndex, String.valueOf(stats[9] / 1000), 2 + image.getWidth() + 3, moneyY);
			byte unread;
			// The unread row is drawn only while some history entry is unread.
			if ((unread = unreadHistoryCount) > 0) {
				int itemsY = screenHeight - getItemTop(3);
				Image itemImage = getImage(iconIndices[51]);
				graphics.drawImage(itemImage, 2, itemsY + (fontHeights[fontIndex] >> 1), Graphics.VCENTER | Graphics.LEFT);
				drawString(fontIndex, String.valueOf(unread), 2 + itemImage.getWidth() + 3, itemsY);
			}
		}
		if (currentMode == 3) {
			graphics.drawImage(getImage(iconIndices[61]), 4, screenHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
			graphics.drawImage(getImage(iconIndices[62]), screenWidth - 4, screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Adds a text to the messages that the game view shows one per frame.
	 */
	private static void queueMessage(String message) {
		try {
			messageQueue.addElement(message);
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Shows item message textId, adding a time span for some message ranges. Slot -1 takes the
	 * current spans and values; any other slot takes those stored in that history entry.
	 */
	private static void showItemMessage(int textId, int slot) {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(getText(textId));
		// An empty text falls back to the previous id, and the range tests below then use that id.
		if (buffer.length() == 0) {
			textId--;
			buffer.append(getText(textId));
		}
		if (textId >= 116 && textId <= 117 || textId >= 196 && textId <= 197 || textId >= 194 && textId <= 195
				|| textId >= 200 && textId <= 201 || textId >= 198 && textId <= 199) {
			buffer.append(getText(226));
			// The value is shown in thousands, followed by the last span of the stats[11] timer.
			buffer.append((slot == -1 ? eventsA : historyValues[slot]) / 1000);
			buffer.append(getText(227));
			buffer.append(getText(228));
			buffer.append(formatTime(slot == -1 ? stat11LastSpan : historyKeyA[slot], true));
			buffer.append(getText(229));
			showMessage(buffer.toString());
			return;
		}
		if (textId >= 94 && textId <= 95 || textId >= 92 && textId <= 93 || textId >= 188 && textId <= 189
				|| textId >= 190 && textId <= 191 || textId >= 192 && textId <= 193) {
			buffer.append(getText(230));
			buffer.append(formatTime(slot == -1 ? stat12LastSpan : historyKeyB[slot], true));
			buffer.append(getText(231));
			showMessage(buffer.toString());
			return;
		}
		if (textId >= 156 && textId <= 157 || textId >= 152 && textId <= 153 || textId >= 182 && textId <= 183
				|| textId >= 184 && textId <= 185 || textId >= 186 && textId <= 187) {
			buffer.append(getText(232));
			buffer.append(formatTime(slot == -1 ? stat13LastSpan : historyKeyC[slot], true));
			buffer.append(getText(233));
			showMessage(buffer.toString());
			return;
		}
		if (textId >= 67 && textId <= 68) {
			buffer.append(getText(234));
			buffer.append(formatTime(slot == -1 ? stat10LastSpan : historyKeyD[slot], true));
			buffer.append(getText(235));
			showMessage(buffer.toString());
			return;
		}
		showMessage(textId, -1);
	}

	private static final int MAIN_MENU_LEVEL = 0;
	private static final int SETTINGS_LEVEL = 1;
	private static final int YES_NO_LEVEL = 2;
	private static final int EXIT_LEVEL = 3;

	/**
	 * Formats a time span. With showHours it gives total hours and minutes, not wrapped at a day,
	 * so 93600000 ms gives "26:00". Without it, it gives days, hours within the day and minutes,
	 * so 3723000 ms gives "0 01:02", with the separator depending on whether the seconds are even.
	 */
	private static String formatTime(long ms, boolean showHours) {
		long s = ms / 1000L;
		long minutes = s / 60L;
		long h = minutes / 60L;
		int days = (int) (h / 24L);
		s = s % 60L;
		minutes = minutes % 60L;
		if (!showHours) {
			h = h % 24L;
		}
		String t = String.valueOf(s);
		if (t.length() == 1) {
			t = "0" + t;
		}
		String m = String.valueOf(minutes);
		if (m.length() == 1) {
			m = "0" + m;
		}
		String hh = String.valueOf(h);
		if (hh.length() == 1) {
			hh = "0" + hh;
		}
		// Without hours only: days, hours and minutes with a blinking separator.
		return !showHours ?
				days
						+ " "
						+ hh
						+ (s % 2 == 0 ? String.valueOf('\u00ac') : ":")
						+ m :
				hh + ":" + m;
	}

	/**
	 * Backslash-separated text; each doubled backslash marks an empty field between groups.
	 * getCompletionTier() must return 0..3 to index tierTextIds.
	 */
	private static String buildStatsText() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getText(36));
		buffer.append("\\\\");
		buffer.append(getText(218));
		buffer.append("\\");
		buffer.append(getText(tierTextIds[getCompletionTier()]));
		buffer.append("\\\\");
		buffer.append(getText(220));
		buffer.append("\\");
		// A timer still running adds the time since its start to its total.
		buffer.append(formatTime(stat12TotalTime + (stat12Running ? elapsedTicks() - stat12StartTime : 0L), true));
		buffer.append("\\");
		buffer.append(getText(221));
		buffer.append("\\");
		buffer.append(formatTime(stat13TotalTime + (stat13Running ? elapsedTicks() - stat13StartTime : 0L), true));
		buffer.append("\\");
		buffer.append(getText(222));
		buffer.append("\\");
		buffer.append(formatTime(stat10TotalTime + (stat10Running ? elapsedTicks() - stat10StartTime : 0L), true));
		buffer.append("\\");
		buffer.append(getText(219));
		buffer.append("\\");
		buffer.append(formatTime(stat11TotalTime + (stat11Running ? elapsedTicks() - stat11StartTime : 0L), true));
		buffer.append("\\");
		buffer.append(getText(223));
		buffer.append("\\");
		// Counts are shown in thousands.
		buffer.append(eventsB / 1000);
		buffer.append("\\");
		buffer.append(getText(224));
		buffer.append("\\");
		buffer.append(currentTick / 1000);
		return buffer.toString();
	}

	/**
	 * Switches the running animation to animIndex and restarts it. setAsBase also makes it the
	 * animation restored after one-shot animations. When animIndex differs from the loaded
	 * animation, images used only by the old one are released and the new ones are created.
	 */
	private static void startAnimation(int animIndex, boolean setAsBase) {
		short[][] prevAnimFrames = cellImageIds;
		if (setAsBase) {
			baseAnim = (short) animIndex;
		}
		animLoopsLeft = animLoopCounts[animIndex];
		cellImageIds = animFrames[animIndex];
		frameDelays = animFrameDelays[animIndex];
		cellOffsetX = animPartX[animIndex];
		cellOffsetY = animPartY[animIndex];
		animLength = (short) cellImageIds.length;
		animFrameIndex = 0;
		frameTime = System.currentTimeMillis();
		boolean freed = false;
		// loadedAnim starts at 0, so the first call, which asks for animation 0, skips this swap.
		if (animIndex != loadedAnim) {
			// Drop the images that the new animation no longer uses.
			for (int i = 0; i < prevAnimFrames.length; i++) {
				for (int j = 0; j < prevAnimFrames[i].length; j++) {
					boolean found = false;
					for (int m = 0; !found && m < cellImageIds.length; m++) {
						for (int n = 0; !found && n < cellImageIds[m].length; n++) {
							if (prevAnimFrames[i][j] == cellImageIds[m][n]) {
								found = true;
							}
						}
					}
					if (!found) {
						freed = true;
						images[prevAnimFrames[i][j]] = null;
					}
				}
			}
			if (freed) {
				System.gc();
			}
			// Every image of the new animation is created now, so all are ready before its first
			// frame.
			for (int i = 0; i < cellImageIds.length; i++) {
				for (int j = 0; j < cellImageIds[i].length; j++) {
					if (images[cellImageIds[i][j]] == null) {
						getImage(cellImageIds[i][j]);
					}
				}
			}
			loadedAnim = animIndex;
		}
	}

	private static void resetState() {
		selectedBar = -1;
		barSelectTime = 0L;
		pendingMessageId = -1;
		bonusNoticeId = -1;
		startAnimation(0, true);
		resetState(false);
	}

	private static int runMenuChoice(char[] question, boolean backMeansNo) {
		int previousMode = currentMode;
		currentMode = 7;
		initMenu(0);
		setDialogText(question, 1, 0);
		addMenuItem(0, getText(firstChoiceTextId), 17, true);
		addMenuItem(1, getText(secondChoiceTextId), 16, false);
		setFrameImages(loadImageFromParts(1), loadImageFromParts(0));
		int backItemId = -1;
		// In this mode the back key answers with the second item.
		if (backMeansNo) {
			setScrollHints(64, 63);
			backItemId = 1;
		} else {
			setScrollHints(64, -1);
		}
		int choice = runMenu(backItemId);
		currentMode = previousMode;
		return choice;
	}

	private static void runMainMenu() {
		try {
			int level = MAIN_MENU_LEVEL;
			boolean quit = false;
			int defaultItem = 0;
			boolean hasResume = false;
			int backItemId = 0;
			do {
				initMenu(0);
				if (level == MAIN_MENU_LEVEL) {
					if (hasSavedGame()) {
						addMenuItem(0, getText(2), 23, defaultItem == 0);
						hasResume = true;
					}
					addMenuItem(1, getText(3), 24, !hasResume || defaultItem == 1);
					if (appPropertyValue != null && appPropertyValue.length() > 0) {
						addMenuItem(2, getText(257), 25, defaultItem == 2);
					}
					addMenuItem(3, getText(4), 26, defaultItem == 3);
					addMenuItem(4, getText(5), 27, defaultItem == 4);
					addMenuItem(5, getText(6), 28, defaultItem == 5);
					addMenuItem(9, getText(7), 29, defaultItem == 9);
					setScrollHints(64, 63);
					backItemId = 9;
				}
				if (level == SETTINGS_LEVEL) {
					// The two settings entries are filled in directly.
					char[] firstLabel = getText(30);
					int icon = musicEnabled ? 17 : 16;
					itemMenuIds[menuItemCount] = 0;
					itemIcons[menuItemCount] = icon;
					itemNames[menuItemCount] = firstLabel;
					itemKinds[menuItemCount] = 1;
					itemValues[menuItemCount] = 0;
					itemActions[menuItemCount] = 0;
					menuItemCount++;
					initialized = false;
					char[] secondLabel = getText(31);
					itemMenuIds[menuItemCount] = 1;
					itemIcons[menuItemCount] = 22;
					itemNames[menuItemCount] = secondLabel;
					itemKinds[menuItemCount] = 2;
					itemValues[menuItemCount] = 0;
					itemRanges[menuItemCount] = 100 << 16;
					itemActions[menuItemCount] = 1;
					menuItemCount++;
					initialized = false;
					setItemsEnabled(1, musicEnabled);
					addMenuItem(-1, getText(32), 18, false);
					backItemId = -1;
					setScrollHints(64, 63);
				}
				if (level == YES_NO_LEVEL) {
					addMenuItem(0, getText(8), 17, true);
					addMenuItem(-1, getText(32), 18, false);
					setScrollHints(64, 63);
					backItemId = -1;
				}
				if (level == EXIT_LEVEL) {
					addMenuItem(0, getText(9), 17, true);
					addMenuItem(-1, getText(32), 18, false);
					setScrollHints(64, 63);
					backItemId = -1;
				}
				setFrameImages(loadImageFromParts(3), loadImageFromParts(2));
				int selectedItem = runMenu(backItemId);
				switch (level) {
					case MAIN_MENU_LEVEL: {
						switch (selectedItem) {
							case 0: {
								setPendingScreen(6);
								quit = true;
								break;
							}
							case 1: {
								if (hasResume) {
									showMessage(11, 0);
									currentMode = 1;
									defaultItem = 1;
									level = YES_NO_LEVEL;
								} else {
									defaultItem = 1;
									tutorialEnabled = runMenuChoice(getText(14), false) == 0;
									if (tutorialEnabled) {
										tutorialStep = 0;
										loadSceneImage(2);
										resetState();
										setPendingScreen(8);
									} else {
										setPendingScreen(3);
										resetState();
									}
									quit = true;
								}
								break;
							}
							case 2: {
								if (runMenuChoice(getText(309), true) == 0) {
									quit = true;
									gameThread = null;
									linkRequested = true;
								} else {
									defaultItem = 2;
									linkRequested = false;
								}
								break;
							}
							case 3: {
								defaultItem = 3;
								level = SETTINGS_LEVEL;
								break;
							}
							case 4: {
								defaultItem = 4;
								showMessage(13, -1);
								currentMode = 1;
								break;
							}
							case 5: {
								defaultItem = 5;
								showMessage(12, -1);
								currentMode = 1;
								break;
							}
							case 9: {
								currentMode = 1;
								defaultItem = 1;
								level = EXIT_LEVEL;
								break;
							}
						}
						break;
					}
					case SETTINGS_LEVEL: {
						switch (selectedItem) {
							case -1: {
								// Back to main menu, saving the settings.
								level = MAIN_MENU_LEVEL;
								try {
									DataOutputStream os = openRecordOutput("config", false);
									os.writeBoolean(musicEnabled);
									os.writeByte(volumeLevel);
									os.writeLong(lastClockSample);
									os.writeLong(elapsedMillis);
									commitRecord();
								} catch (Exception ignored) {
								}
								break;
							}
						}
						break;
					}
					case YES_NO_LEVEL: {
						switch (selectedItem) {
							case -1: {
								level = MAIN_MENU_LEVEL;
								break;
							}
							case 0: {
								defaultItem = 1;
								gameOver = false;
								tutorialEnabled = runMenuChoice(getText(14), false) == 0;
								if (tutorialEnabled) {
									tutorialStep = 0;
									loadSceneImage(2);
									resetState();
									setPendingScreen(8);
								} else {
									setPendingScreen(3);
									resetState();
								}
								quit = true;
								break;
							}
						}
						break;
					}
					case EXIT_LEVEL: {
						switch (selectedItem) {
							case -1: {
								level = MAIN_MENU_LEVEL;
								break;
							}
							case 0: {
								quit = true;
								stopAllSounds();
								exitFlag = true;
								break;
							}
						}
						break;
					}
				}
			} while (!quit);
		} catch (Exception ignored) {
		}
	}

	private static void loadSceneImage(int scene) {
		if (scene == -1) {
			backgroundImage = null;
			currentImageId = scene;
		} else if (scene != currentImageId) {
			String path = "";
			if (scene == 0) {
				backgroundImage = loadImage("/l.bin", 0, 0, 0);
				backImage = loadImage("/l.bin", 1, 0, 0);
				// Returns before currentImageId is set, so every call with 0 loads both
				// images again.
				return;
			}
			switch (scene) {
				case 1:
					path = "/splash.png";
					break;
				case 2:
					path = "/scene.png";
					break;
			}
			backgroundImage = null;
			collectGarbage();
			backgroundImage = loadImage(path, -1, 0, 0);
			currentImageId = scene;
		}
	}

	private static byte[] readGameData() {
		try {
			DataInputStream recordIn = openRecordInput("game");
			int len = recordIn.readInt();
			byteBuffer = new byte[len];
			for (int i = 0; i < byteBuffer.length; i++) {
				byteBuffer[i] = (byte) recordIn.read();
			}
			recordIn.close();
		} catch (Exception ignored) {
			byteBuffer = null;
		}
		int len = 0;
		try {
			// Header: starting animation (short) and payload length (int).
			ByteArrayInputStream bais = new ByteArrayInputStream(byteBuffer);
			DataInputStream headerIn;
			headerIn = new DataInputStream(bais);
			startAnimation(headerIn.readShort(), true);
			len = headerIn.readInt();
			headerIn.close();
			bais.close();
		} catch (Exception ignored) {
		}
		byte[] payload = new byte[len];
		if (byteBuffer != null) System.arraycopy(byteBuffer, 6, payload, 0, len);
		return payload;
	}

	/**
	 * Both selectors keep tutorialStep within tutorialTextIds and return false at the ends, leaving it
	 * unchanged.
	 */
	private static boolean selectPrevious() {
		if (tutorialStep > 0) {
			tutorialStep--;
			return true;
		}
		return false;
	}

	private static boolean selectNext() {
		if (tutorialStep < tutorialTextIds.length - 1) {
			tutorialStep++;
			return true;
		}
		return false;
	}

	/**
	 * Example: 1234 takes 1000, 100, 100, 10, 10, 10, then four 1s, 10 steps in all. The
	 * comparisons are strict, so 1000 takes 500 first, not 1000. Negative input leaves progressTotal
	 * at 0.
	 */
	private static void setTargetTicks(int ticks) {
		if (currentMode != 6) {
			return;
		}
		if (ticks == 0) {
			setPendingScreen(3);
			return;
		}
		// Number of steps needed to count the value down in decreasing units.
		int steps = 0;
		while (ticks > 0) {
			if (ticks > 1000) {
				ticks -= 1000;
			} else if (ticks > 500) {
				ticks -= 500;
			} else if (ticks > 100) {
				ticks -= 100;
			} else if (ticks > 50) {
				ticks -= 50;
			} else if (ticks > 10) {
				ticks -= 10;
			} else if (ticks > 5) {
				ticks -= 5;
			} else {
				ticks--;
			}
			steps++;
		}
		progressTotal = steps;
	}

	private static void updateAnimation() {
		if (currentMode != 6) {
			return;
		}
		progressStep++;
		repaintScreen();
		if (progressStep >= progressTotal) {
			setPendingScreen(3);
		}
	}

	private static void playTrack(int track) {
		switch (track) {
			case -3: {
				currentSfx = -1;
				musicState = -1;
				playMusic(0);
				playSound(14);
				setVolume(true, volumeLevel);
				return;
			}
			case -2: {
				fadeOutMusic();
				currentSfx = -1;
				return;
			}
			case -1: {
				currentSfx = -1;
				return;
			}
		}
		currentSfx = -1;
		musicState = -1;
		playMusic(1);
		playSound(track - 1);
		setVolume(false, volumeLevel);
	}

	private static Image getImage(int index) {
		if (images[index] == null) {
			try {
				images[index] = Image.createImage(imageData[index], 0, imageData[index].length);
			} catch (Exception ex) {
				return null;
			}
		}
		return images[index];
	}

	private static int getInfoBoxHeight() {
		return 32 + fontHeights[0] + 6;
	}

	private static int getItemTop(int item) {
		int top = 4;
		if (item > 1) {
			top += 22;
		} else {
			top = 4 + fontHeights[fontIndex];
		}
		item--;
		int rowHeight = fontHeights[fontIndex];
		if (18 > fontHeights[fontIndex]) {
			rowHeight = 18;
		}
		return top + item * (rowHeight + 3);
	}

	private static void unloadLevelImages(int fromMode, int toMode) {
		// Only going from mode 1 to mode 6 or 8 frees slots 22 to 29.
		if (fromMode == 1 && toMode == 6 || fromMode == 1 && toMode == 8) {
			images[24] = null;
			images[25] = null;
			images[26] = null;
			images[22] = null;
			images[27] = null;
			images[28] = null;
			images[29] = null;
			images[23] = null;
			images[23] = null;
			images[23] = null;
			System.gc();
		}
	}

	private static void playSound(int soundIndex) {
		if (soundIndex < 14) {
			currentSfx = -1;
		} else {
			if (soundIndex == currentSfx) {
				return;
			}
			currentSfx = soundIndex;
		}
		if (soundIndex == -1) {
			return;
		}
		try {
			int id = soundIds[soundIndex];
			if (id != -1) {
				try {
					// The high bit marks music, which needs music on; effects need sound on.
					if (id < 0) {
						if (!musicAllowed) {
							return;
						}
					} else if (!effectsAllowed) {
						return;
					}
					stopAllSounds();
					byte[] audio;
					if ((id & 0x80000000) != 0) {
						audio = loadResourceBytes("/music", -1);
					} else {
						int resourceIndex = id & 0xff;
						audio = loadResourceBytes("/sfx.bin", resourceIndex);
					}
					if (audio == null) {
						return;
					}
					loadSound(id, audio);
					// Adjust volume and start.
					if ((id & 0x1000) != 0) {
						boolean isMusic = (id & 0x80000000) != 0;
						Player player;
						if (isMusic) {
							player = musicPlayer;
							player.setLoopCount(-1);
						} else {
							player = sfxPlayer;
						}
						VolumeControl vol = (VolumeControl) player.getControl("VolumeControl");
						if (vol != null) {
							vol.setLevel(isMusic ? musicVolume : sfxVolume);
						}
						player.start();
						vol = (VolumeControl) player.getControl("VolumeControl");
						if (vol != null) {
							vol.setLevel(isMusic ? musicVolume : sfxVolume);
						}
					}
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ex) {
		}
	}

	private static void playMusic(int mode) {
		if (musicState != mode) {
			musicState = mode;
			switch (mode) {
				case 0: {
					musicAllowed = musicEnabled;
					if (musicEnabled) {
						// With music on, effects are off; with it off, effects follow effectsEnabled.
						effectsAllowed = false;
						playSound(14);
					} else {
						effectsAllowed = effectsEnabled;
					}
					return;
				}
				case 1: {
					effectsAllowed = effectsEnabled;
					if (effectsEnabled) {
						musicAllowed = false;
						if (currentSfx >= 0) {
							fadeOutMusic();
						}
						currentSfx = -1;
					} else {
						musicAllowed = musicEnabled;
					}
					return;
				}
			}
		}
	}

	private static Image loadImageFromParts(int paletteIndex) {
		// A new stream over packedFrameImage on each call, so every part is read from the start of the
		// data.
		DataInputStream packed = new DataInputStream(new ByteArrayInputStream(packedFrameImage));
		byte[] bytes = null;
		try {
			bytes = unpackPng(packed, framePalettes[paletteIndex]);
		} catch (IOException ioe) {
		}
		return Image.createImage(bytes, 0, bytes.length);
	}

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
            bytesRead++;
            switch (chunkType) {
                case 0:
                    // IHDR
                    out.writeInt(13);
                    out.writeInt(1229472850);
                    out.writeInt(stream.readShort());
                    out.writeInt(stream.readShort());
                    bytesRead += 4;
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
                            length = stream.readByte() * 3;
                            bytesRead++;
                            out.writeInt(length);
                        } else {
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
                    out.write(emptyBytes);
                    out.writeInt(1088870502);
                    break;
                default:
                    break;
            }
        } while (!done);

        byte[] result = array.toByteArray();
        out.close();
        array.close();
        return result;
    }

    private static void setScrollHints(int left, int right) {
        leftHintIcon = 64;
        rightHintIcon = right;
    }

    private static void setFrameImages(Image normal, Image selected) {
        itemBackground = normal;
        itemSelectedBackground = selected;
    }

    /**
     * Flags 0 and 2 also set the text that drawDialog pages through. A null text clears the layout
     * and leaves charsRemaining and dialogMode unchanged.
     */
    private static void setDialogText(char[] chars, int flags, int msgID) {
        textBuffer = chars;
        if (flags == 0 || flags == 2) {
            charBuffer = chars;
        }
        if (chars == null) {
            dialogMetrics = null;
            return;
        }
        switch (flags) {
            case 0:
                charsRemaining = (dialogMetrics = layoutText(chars, '\0', contentWidth - 12, screenHeight >> 1, 0, 2, true))[14];
                break;

            case 1:
                dialogMetrics = layoutText(chars, '\0', contentWidth - 12, screenHeight - 25, 0, 2, true);
                break;

            case 2:
                {
                    int textHeight = contentHeight;
                    if (compactDialog) {
                        if (tutorialStep > 0 && tutorialStep < 9) {
                            textHeight -= getInfoBoxHeight() + 33 + 2 + 10;
                        } else if (tutorialStep == 9) {
                            textHeight -= getItemTop(2);
                        } else if (tutorialStep == 10) {
                            int itemY;
                            if ((itemY = getItemTop(1)) < 23) {
                                itemY = 23;
                            }
                            textHeight -= itemY;
                        }
                        textHeight -= 14;
                    } else {
                        textHeight -= 32;
                    }
                    dialogMetrics = layoutText(chars, '\0', contentWidth - (compactDialog ? 14 : 26), textHeight, 0, 2, true);
                    break;
                }

            case 3:
                dialogMetrics = layoutText(chars, '\0', screenWidth - 20, screenHeight >> 1, 0, 2, true);
                break;

            default:
                break;
        }
        // dialogMetrics[14] seeds the countdown used by handleInput mode 0 and by subMenuTarget.
        charsRemaining = dialogMetrics[14];
        dialogMode = msgID;
    }

    private static void drawBackdrop() {
        if (currentMode != 9) {
            if (currentMode == 4) {
                if (!centeredDialog) {
                    if (backgroundImage != null) {
                        backBuffer.setColor(0);
                        backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                        backBuffer.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    }
                    return;
                }
            } else if (currentMode != 5 && backgroundImage != null) {
                backBuffer.setColor(0);
                backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                backBuffer.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        }
        drawGame(backBuffer);
    }

    private static void drawItemRow(Graphics g, int idx, int orgX, int orgY,
                                    int iconIdx, String label, boolean selected, int value) {
        int labelSpace = 156;
        // checkbox item
        if (itemKinds[idx] == 1) {
            iconIdx = value == 0 ? 16 : 17;
            label = label + String.valueOf(value == 0 ? getText(29) : getText(28));
        }
        int labelWidth = stringWidth(0, label);
        Image iconImg = getImage(iconIndices[iconIdx]);
        if (selected) {
            g.drawImage(itemSelectedBackground, orgX, orgY, Graphics.TOP | Graphics.LEFT);
            g.setColor(16579836);
            g.drawRect(orgX, orgY, itemSelectedBackground.getWidth() - 1, itemSelectedBackground.getHeight() - 1);
        } else {
            g.drawImage(itemBackground, orgX, orgY, Graphics.TOP | Graphics.LEFT);
        }

        g.drawImage(iconImg, orgX + 6, orgY + 6, Graphics.TOP | Graphics.LEFT);
        // numeric value on the right
        if ((itemKinds[idx] == 0 || itemKinds[idx] == 4) && value > 0) {
            String s = String.valueOf(value - (value >= 1000 ? 1000 : 0));
            int valueWidth = threeDigitWidth;
            if (s.length() == 2) {
                valueWidth = twoDigitWidth;
            } else if (s.length() == 1) {
                valueWidth = oneDigitWidth;
            }
            if (value < 1000) {
                Image star = getImage(iconIndices[50]);
                g.drawImage(star, orgX + 156 - valueWidth - 2 - 8, orgY + rowOffsetY + (fontHeights[0] >> 1), Graphics.VCENTER | Graphics.RIGHT);
                labelSpace = 156 - star.getWidth();
            }
            drawString(0, s, orgX + 156 - valueWidth - 8, orgY + rowOffsetY);
            labelSpace -= valueWidth + 8;
        }

        labelSpace -= 38;
        // progress bar item
        if (itemKinds[idx] == 2) {
            int barWidth = 22;
            if (labelSpace - labelWidth < 22) {
                labelSpace -= 30;
            } else if (labelSpace - labelWidth >= 64) {
                barWidth = 64;
            } else if (labelSpace - labelWidth > 22) {
                barWidth = labelSpace - labelWidth - 4;
            }
            // value is a percentage: 50 on a 64-pixel bar fills 50 * 62 / 100 = 31 pixels.
            int fillW = value * (barWidth - 2) / 100;
            int[] barClip = saveClipState(g);
            int barX = orgX + 156 - barWidth - 8;
            int barY = orgY + rowOffsetY;
            int barHeight = fontHeights[0];
            setBaseClip(g, barX, barY, barWidth + 1, barHeight + 1);

            int[] barColors = !itemDisabled[idx] ? enabledBarColors : disabledBarColors;

            g.setColor(barColors[1]);
            g.fillRect(barX + 1, barY + 1, barWidth - 1, barHeight - 1);
            g.setColor(barColors[2]);
            g.fillRect(barX + 3, barY + 3, barWidth - 4, barHeight - 4);
            g.setColor(barColors[0]);
            g.drawLine(barX + 1, barY, barX + barWidth - 1, barY);
            g.drawLine(barX + 1, barY + barHeight, barX + barWidth - 1, barY + barHeight);
            g.drawLine(barX, barY + 1, barX, barY + barHeight - 1);
            g.drawLine(barX + barWidth, barY + 1, barX + barWidth, barY + barHeight - 1);
            if (value > 0) {
                int fillLength = fillW - 4;
                g.setColor(barColors[5]);

                if (fillLength > 0) {
                    g.fillRect(barX + 3, barY + 3, fillLength + 1, barHeight - 5);
                } else if (fillLength == 0) {
                    g.fillRect(barX + 3, barY + 3, 1, barHeight - 5);
                }

                g.setColor(barColors[6]);
                if (fillLength > 0 && fillLength < 3) {
                    g.drawLine(barX + 3, barY + 4, barX + 3, barY + barHeight - 4);
                } else if (fillLength > 3) {
                    g.drawLine(barX + 3, barY + 4, barX + 3, barY + barHeight - 5);
                    g.drawLine(barX + 4, barY + 3, barX + fillLength - 2, barY + 3);
                }
                g.setColor(barColors[4]);
                fillLength += 2;
                if (fillLength > 0)
                    g.drawRect(barX + 2, barY + 2, fillLength, barHeight - 4);
                else if (fillLength == 0)
                    g.drawRect(barX + 2, barY + 2, 1, barHeight - 4);
                g.setColor(barColors[3]);
                fillLength += 2;

                if (fillLength > 0) g.drawRect(barX + 1, barY + 1, fillLength, barHeight - 2);
            }

            restoreClipState(g, barClip);
        }

        int labelShift = 0;

        if (selected) {
            // resetWobble runs only when the selection moves to another row, so a held selection
            // keeps scrolling its label.
            if (wobbleRow != idx) {
                resetWobble();
                wobbleRow = idx;
            }
            labelShift = getWobbleOffset(labelWidth, labelSpace);
        }

        int[] clipState = saveClipState(g);
        setBaseClip(g, orgX + 30, orgY + rowOffsetY, labelSpace, 28);
        drawString(0, label, orgX + 30 - labelShift, orgY + rowOffsetY);
        restoreClipState(g, clipState);
    }

    // Scrolls a too-long label back and forth.
    private static int getWobbleOffset(int labelWidth, int labelSpace) {
        if ((wobbleOffset += wobbleStep) > labelWidth - labelSpace + 25 || wobbleOffset <= -25) {
            wobbleStep = -wobbleStep;
        }

        return clampToZero(minimum(wobbleOffset, labelWidth - labelSpace), 0);
    }

    /**
     * Runs the whole slide on the calling thread at 20 ms per frame. listVisible stays false
     * meanwhile, so drawList skips its partial redraw.
     */
    private static void slideListIn(boolean forward) {
        listVisible = false;
        // The window restarts at the top, then moves only as far as needed to show cursorIndex.
        firstItem = 0;

        if (cursorIndex < firstItem) {
            firstItem = cursorIndex;
        }

        if (cursorIndex >= firstItem + maxVisibleItems) {
            firstItem = cursorIndex - maxVisibleItems + 1;
        }

        if ((slideRowCount = visibleCount) > maxVisibleItems)
            slideRowCount = maxVisibleItems;

        int startOffset;
        slideOffset = startOffset = -156 - listX - 30;
        listMode = true;

        while (slideOffset != 0) {
            if ((slideOffset += 30) > 0)
                slideOffset = 0;
            if (!forward)
                slideOffset = -(startOffset - slideOffset);
            repaintScreen();
            waitMillis(20);
            if (!forward)
                slideOffset = startOffset + slideOffset;
        }

        listMode = false;
        listVisible = true;
    }

    private static void drawList() {
        if (!listVisible) {
            return;
        }

        Graphics g = backBuffer;
        boolean refresh = false;
        int oldSel = -1;
        int newSel = -1;

        if (layoutDirty) {
            drawBackdrop();
            layoutDirty = false;
            refresh = true;
        }

        if (drawnFirstItem != firstItem) {
            drawnFirstItem = firstItem;
            refresh = true;
        }

        if (drawnSelection != cursorIndex) {
            oldSel = drawnSelection;
            newSel = cursorIndex;
            drawnSelection = cursorIndex;
        }

        int firstRow = listTop + 9 + 2;
        // header text above the list
        if (textBuffer != null) {
            int textHeight = dialogMetrics[8];
            int textWidth = dialogMetrics[5];
            int boxWidth = textWidth + 32 + 4;
            int boxHeight = textHeight + 32 + 4;
            int boxY;
            if ((boxY = (screenHeight - (listPanelHeight + boxHeight) - 23) / 3) == 0) {
                boxY++;
            }
            firstRow = (boxY << 1) + boxHeight;
            int boxX = screenWidth - boxWidth >> 1;
            int headerX = boxX + 16 + 2;
            int headerY = boxY + 16 + 2;
            if (refresh) {
                drawFrame(g, true, boxX, boxY, boxWidth, boxHeight);
                drawWrappedText(headerX, headerY, 16711935, 1, textBuffer, dialogMetrics);
            }
        }

        // This clamp runs after the drawnFirstItem check, so a scroll it causes is repainted in
        // full only on the next call.
        if (cursorIndex < firstItem) firstItem = cursorIndex;
        if (cursorIndex >= firstItem + maxVisibleItems) firstItem = cursorIndex - maxVisibleItems + 1;

        int shownItems;
        if ((shownItems = visibleCount) > maxVisibleItems) shownItems = maxVisibleItems;

        for (int i = 0; i < shownItems; ++i) {
            int item = firstItem + i;
            if ((refresh || (oldSel == item) || (newSel == item) || (cursorIndex == item))
                    && itemNames[item] != null)
                drawItemRow(g, item, listX, firstRow + i * 30, itemIcons[item],
                        new String(itemNames[item]), cursorIndex == item, itemValues[item]);
        }

        if (maxVisibleItems < visibleCount) {
            int upArrowIcon = firstItem != 0 ? 46 : 48;
            Image upArrow = getImage(iconIndices[upArrowIcon]);
            g.drawImage(upArrow, screenWidth - upArrow.getWidth() >> 1, firstRow - 9 - 2, 0);

            int downArrowIcon = firstItem + maxVisibleItems < visibleCount ? 47 : 49;
            Image downArrow = getImage(iconIndices[downArrowIcon]);
            g.drawImage(downArrow, screenWidth - downArrow.getWidth() >> 1, firstRow + listPanelHeight - 22, 0);
        }

        if (leftHintIcon != -1) {
            g.drawImage(getImage(iconIndices[leftHintIcon]), 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        if (rightHintIcon != -1) {
            g.drawImage(getImage(iconIndices[rightHintIcon]), screenWidth - 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    private static void drawDialog() {
        if (charBuffer == null)
            return;

        if (!active)
            return;

        Graphics g = backBuffer;

        if (dialogNeedsLayout || needsRedraw) {
            drawBackdrop();
            needsRedraw = false;
        }

        if (dialogNeedsLayout) {
            hasScrollbar = dialogMetrics[0] > dialogMetrics[2];

            int maxPageWidth = dialogMetrics[5];
            int textHeight = dialogMetrics[8];
            int pageCount = 0;

            // measure the widest page, then rewind
            while (!isExhausted(dialogMetrics)) {
                layoutLines(charBuffer, dialogMetrics);
                if (dialogMetrics[5] > maxPageWidth) {
                    maxPageWidth = dialogMetrics[5];
                }

                pageCount++;
            }

            for (; pageCount > 0; pageCount--) {
                advanceLayout(charBuffer, dialogMetrics);
            }

            if (!compactDialog) {
                dialogPad = 16;
                dialogWidth = maxPageWidth + 32 + 4;

                if (hasScrollbar) {
                    dialogWidth += 14;
                }

                dialogHeight = textHeight + 32 + 4;
                dialogX = screenWidth - dialogWidth >> 1;

                if ((screenWidth - dialogWidth) % 2 != 0) {
                    dialogWidth++;
                }

                dialogY = screenHeight - 23 - dialogHeight >> 1;
                dialogTextX = dialogX + 10 + 4;

                if (hasScrollbar) {
                    dialogTextX += 14;
                }

                dialogTextY = dialogY + 16 + 2;
            } else {
                int iconWidth = getImage(iconIndices[53]).getWidth();

                dialogPad = 7;
                dialogWidth = maxPageWidth + 14 + 8 + iconWidth;
                dialogHeight = textHeight + 14 + 4;
                dialogX = screenWidth - dialogWidth >> 1;

                if ((screenWidth - dialogWidth) % 2 != 0) {
                    dialogWidth++;
                }

                // position of the popup
                if (tutorialStep > 0 && tutorialStep < 9) {
                    dialogY = getInfoBoxHeight() + 33 + 2 + 4 + 10;
                } else if (tutorialStep == 9) {
                    dialogY = screenHeight - dialogHeight - getItemTop(2);
                } else if (tutorialStep == 10) {
                    dialogY = screenHeight - dialogHeight;

                    if (getItemTop(1) < 23) {
                        dialogY -= 23;
                    } else {
                        dialogY -= getItemTop(1);
                    }
                } else {
                    dialogY = screenHeight - 23 - dialogHeight >> 1;
                }

                dialogTextX = dialogX + 7 + iconWidth + 4;
                dialogTextY = dialogY + 7 + 2 + 2;
            }

            dialogNeedsLayout = false;
        }

        if (active) {
            if (dialogMetrics == null) return;

            if (!compactDialog) {
                drawFrame(g, true, dialogX, dialogY, dialogWidth, dialogHeight);
            } else {
                drawFrame(g, false, dialogX, dialogY, dialogWidth, dialogHeight);
                Image tooltipIcon;
                int tooltipHeight = (tooltipIcon = getImage(iconIndices[53])).getHeight();
                if (dialogHeight > tooltipHeight + 18 - 3 - 2) {
                    backBuffer.drawImage(tooltipIcon, dialogX + 5, dialogY - 3, 0);
                }
            }

            int arrowY = dialogY + dialogHeight;
            int arrowX = dialogX + 2;
            if (hasScrollbar) {
                int downArrowIcon = !isExhausted(dialogMetrics) ? 47 : 49;
                Image downArrow = getImage(iconIndices[downArrowIcon]);

                if (!compactDialog) {
                    arrowX += 10 + (14 - downArrow.getWidth() >> 1);
                } else {
                    arrowX += 7 + (14 - downArrow.getWidth() >> 1);
                }

                if ((arrowY = arrowY - dialogPad - 9 - 1) < dialogY + dialogPad + 9 + 2)
                    arrowY = dialogY + dialogPad + 9 + 2;
                backBuffer.drawImage(downArrow, arrowX, arrowY, 0);
            }

            boolean hasPrevious = dialogMetrics[3] > 0;

            if (hasScrollbar) {
                int upArrowIcon = hasPrevious ? 46 : 48;
                Image upArrow = getImage(iconIndices[upArrowIcon]);

                arrowY -= 11;
                backBuffer.drawImage(upArrow, arrowX, arrowY, 0);
            }

            drawWrappedText(dialogTextX, dialogTextY, 16711935, 0, charBuffer, dialogMetrics);

            backBuffer.drawImage(getImage(iconIndices[64]), 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.LEFT);
            backBuffer.drawImage(getImage(iconIndices[65]), screenWidth - 4, screenHeight - 4,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * compactDialog and centeredDialog read the state before it becomes 4, so keep this order. Auto
     * mode -1 auto-advances only from state 3, mode 1 always and any other value never; auto pages
     * turn after 8000 ms.
     */
    private static void showMessage(int textId, int autoMode) {
        dialogNeedsLayout = true;
        centeredDialog = false;
        compactDialog = currentMode == 8;
        active = true;
        if (currentMode == 3 || currentMode == 8 || currentMode == 10 || currentMode == 5) {
            centeredDialog = true;
        }
        timedPrompt = false;
        if (autoMode == -1) {
            if (currentMode == 3) {
                timedPrompt = true;
            }
        } else if (autoMode == 1) {
            timedPrompt = true;
        }
        currentMode = 4;
        // Key 11 cancels only while runSubMenu runs. Afterwards -999 ensures no key matches.
        dialogCancelKey = 11;
        runSubMenu(getText(textId), timedPrompt ? 8000 : -1, 2);
        dialogCancelKey = -999;
    }

    /**
     * Mode 0 is a timed ticker: charsRemaining counts down by elapsed, and at zero the page turns
     * and the count reloads from dialogMetrics[14]. For dialog type 3, key 3 turns forward at once
     * and key 1 turns back.
     */
    private static void handleInput(int elapsed, int mode) {
        switch (mode) {
            case 0:
                {
                    charsRemaining -= elapsed;
                    boolean forward = true;

                    if (dialogMode == 3 && (lastKeyAction == 1 || lastKeyAction == 3)) {
                        charsRemaining = 0;
                        forward = lastKeyAction != 1;
                        resetKeys();
                    }

                    if (charsRemaining <= 0) {
                        if (forward) {
                            layoutLines(textBuffer, dialogMetrics);
                        } else {
                            advanceLayout(textBuffer, dialogMetrics);
                        }
                        charsRemaining = dialogMetrics[14];
                        return;
                    }
                    break;
                }

            case 2:
                // Cancel always dismisses with answer true. In a popup, selectNext still runs, but
                // tutorialStep is cleared either way.
                if (lastKeyAction == dialogCancelKey) {
                    if (compactDialog && (!selectNext() || lastKeyAction == dialogCancelKey)) {
                        tutorialStep = -1;
                        closeRequested = true;
                    }

                    closeRequested = true;
                    confirmRequested = true;
                } else {
                    // In a popup, 4 selects the previous entry and 2 the next. Both close this
                    // dialog, and tutorialStep becomes -1 when there is no next entry.
                    if ((lastKeyAction == 2 || lastKeyAction == 4) && compactDialog) {
                        if (lastKeyAction == 4) {
                            selectPrevious();
                        }

                        if (lastKeyAction == 2 && !selectNext()) {
                            tutorialStep = -1;
                            closeRequested = true;
                        }

                        closeRequested = true;
                        return;
                    }

                    // Keys 3, 9 and 10 page forward and key 1 pages back. With no key, an auto
                    // dialog pages once subMenuTarget ms have passed since the last turn; a
                    // negative delay disables this.
                    if (lastKeyAction != 3 && lastKeyAction != 9 && lastKeyAction != 10 && lastKeyAction != 1
                            && (!timedPrompt || subMenuTarget < 0 || System.currentTimeMillis() - promptStartMillis <= subMenuTarget)) {
                        break;
                    }

                    boolean forward = lastKeyAction != 1;

                    if (forward && isExhausted(dialogMetrics)) {
                        // end of dialog
                        closeRequested = true;
                        confirmRequested = lastKeyAction == 9;

                        if (compactDialog && !selectNext()) {
                            tutorialStep = -1;
                            confirmRequested = true;
                        }
                    } else if (!forward && compactDialog && dialogMetrics[3] == 0) {
                        if (selectPrevious()) {
                            closeRequested = true;
                        }
                    } else {
                        if (forward) {
                            layoutLines(textBuffer, dialogMetrics);
                        } else {
                            advanceLayout(textBuffer, dialogMetrics);
                        }

                        promptStartMillis = System.currentTimeMillis();

                        // A delay of -1 is replaced by the new page's dialogMetrics[14] after the
                        // first turn.
                        if (subMenuTarget == -1)
                            subMenuTarget = dialogMetrics[14];
                    }
                }

                resetKeys();
                break;

            default:
                break;
        }
    }

    private static void showMessage(String text) {
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }
        dialogNeedsLayout = true;
        centeredDialog = false;
        compactDialog = currentMode == 8;
        active = true;
        if (currentMode == 3 || currentMode == 8 || currentMode == 10 || currentMode == 5) {
            centeredDialog = true;
        }
        timedPrompt = false;
        if (currentMode == 3 || currentMode == 8) {
            timedPrompt = true;
        }
        currentMode = 4;
        dialogCancelKey = 11;
        try {
            runSubMenu(text.toCharArray(), timedPrompt ? 8000 : -1, 2);
        } catch (Exception ignored) {}
        dialogCancelKey = -999;
    }

    private static void checkPendingEvent() {
        // Only rows of kind 2 or 3 fire here, and only once keyReleaseTime has passed keyPressTime.
        if (cursorIndex < menuItemCount && (itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3) && keyReleaseTime > keyPressTime) {
            processEvent();
        }
    }

    // After a slider row is released, its sound plays at the new level (a no-op while it plays).
    private static void processEvent() {
        playSound(14);
    }

    private static void resetWobble() {
        wobbleRow = -1;
        wobbleOffset = 0;
        wobbleStep = 1;
    }

    private static boolean loadConfig() {
        volumeLevel = 50;
        DataInputStream stream;
        if ((stream = openRecordInput("config")) == null) {
            return false;
        }
        try {
            musicEnabled = stream.readBoolean();
            volumeLevel = stream.readByte();
            lastClockSample = stream.readLong();
            elapsedMillis = stream.readLong();
            closeRecordStore(recordStore);
            // carry the stored play time over to the current clock
            elapsedMillis -= lastClockSample;
            if ((elapsedMillis = System.currentTimeMillis() + elapsedMillis) < 0L) {
                elapsedMillis = 0L;
            }
            lastClockSample = System.currentTimeMillis();
        } catch (Exception ignored) {}
        return true;
    }

    private static void saveGame() {
        try {
            DataOutputStream stream;
            (stream = openRecordOutput("game", false)).writeInt(encodedSave.length);
            for (int i = 0; i < encodedSave.length; i++) {
                stream.write(encodedSave[i]);
            }
            commitRecord();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static boolean hasSavedGame() {
        if (recordExists("game")) {
            DataInputStream stream = openRecordInput("game");
            try {
                if (stream.read() == -1) {
                    return false;
                }
                return true;
            } catch (IOException ignored) {
                return false;
            }
        }
        return false;
    }

    private static long updateElapsedTime() {
        if (lastClockSample == -1L) {
            lastClockSample = System.currentTimeMillis();
            elapsedMillis = lastClockSample;
            return lastClockSample;
        }
        // Here lastClockSample holds the last wall-clock sample, with -1 meaning none yet. A clock that
        // stepped backwards still advances elapsed time by 1 ms.
        long diff = System.currentTimeMillis() - lastClockSample;
        lastClockSample = System.currentTimeMillis();
        if (diff < 0L) diff = 1L;
        elapsedMillis += diff;
        return elapsedMillis;
    }

    private static void postItemMessage(short code, boolean isPlayer) {
        if (isSlowTick && isPlayer) {
            historyMessageIds[0] = code;
        }
        pendingMessageId = code;
        for (int i = 0; i < 3; i++) {
            if (taskActive[i] && taskTypes[i] == 4 && code >= 202 && code <= 203) {
                failTask(i);
            }
        }
    }

    private static void saveHistory() {
        for (int i = 0; i < historyLength; i++) {
            historyKeyA[i] = stat11LastSpan;
            historyKeyB[i] = stat12LastSpan;
            historyKeyC[i] = stat13LastSpan;
            historyKeyD[i] = stat10LastSpan;
            historyValues[i] = eventsA;
        }
    }

    private static void setScript(byte[] b) {
        script = b;
        scriptPos = 0;
    }

    private static int readUnsignedByte() {
        byte value = script[scriptPos++];
        return value < 0 ? value + 256 : value;
    }

    // big-endian 64-bit operand: high word first, low word added unsigned
    private static long readLongOperand() {
        long value;
        value = (long) (16777216 * readUnsignedByte()
                + 65536 * readUnsignedByte()
                + 256 * readUnsignedByte()
                + readUnsignedByte()) << 32;
        // The second word is summed in long arithmetic, so it adds 0 to 4294967295. For example,
        // bytes 00 00 00 01 FF FF FF FF yield 8589934591.
        value += 16777216L * readUnsignedByte()
                + 65536 * readUnsignedByte()
                + 256 * readUnsignedByte()
                + readUnsignedByte();
        return value;
    }

    private static void loadBytecode(byte[] bytecode) {
        try {
            ByteArrayInputStream memoryStream = new ByteArrayInputStream(bytecode);
            DataInputStream r = new DataInputStream(memoryStream);

            statBaseline = new int[(stats = new int[r.readShort()]).length];
            pendingDeltas = new int[stats.length];
            pendingOverride = new boolean[stats.length];
            
            r.readShort();
            short numAnimations = r.readShort();
            animLoopCounts = new byte[numAnimations];
            eventSeen = new byte[numAnimations];
            animFrameCount = new short[numAnimations];
            animFrames = new short[numAnimations][][];
            animFrameDelays = new short[numAnimations][];
            animPartX = new short[numAnimations][][];
            animPartY = new short[numAnimations][][];
            
            short numFrames = r.readShort();
            messageCodeBase = new short[numFrames];
            messageCodeSpan = new short[numFrames];
            
            loadPairs(r);
            loadFrames(r);
            loadCellTables(r);
            
            r.close();
            memoryStream.close();
        } catch (Exception ignored) {}
    }

    // returns 0 when a condition fails, 1 when the random check passes, 2 otherwise
    private static int evaluateCondition(byte[] b, int conds, int scriptId, int ticks) {
        try {
            if (Runtime.getRuntime().freeMemory() < 10000L) System.gc();
            setScript(b);
            for (int c = 0; c < conds; c++) {
                byte op = script[scriptPos++];
                switch (op) {
                    case 0:
                        if (System.currentTimeMillis() - lastRunTimes[scriptId] <= readLongOperand()) return 0;
                        break;
                    case 1: {
                        long cost = readLongOperand();
                        if (elapsedTicks() <= cost) return 0;
                        break;
                    }
                    case 3:
                        if (stats[(short) (256 * readUnsignedByte() + readUnsignedByte())]
                                != 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte()) {
                            return 0;
                        }
                        break;
                    case 4: {
                        int stat = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())];
                        if (stat >= 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte()
                                && stat <= 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte()) {
                            break;
                        }
                        return 0;
                    }
                    case 5: {
                        // A zero ticks, or one above 100000 that makes range zero, throws, and the
                        // method returns 2. With ticks at 1000 the roll runs from 0 to 99.
                        int range = 100000 / ticks;
                        if (Math.abs(random.nextInt() % range) >= script[scriptPos++]) return 1;
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {}
        return 2;
    }

    private static void runOps(byte[] b, int commands, int scriptId, boolean isPlayer) {
        try {
            if (Runtime.getRuntime().freeMemory() < 10000L) System.gc();
            if (isSlowTick && isPlayer && commands > 0) {
                for (int i = 8; i >= 0; i--) {
                    historyTimes[i + 1] = historyTimes[i];
                    historyAnimIds[i + 1] = historyAnimIds[i];
                    historyMessageIds[i + 1] = historyMessageIds[i];
                    historyUnread[i + 1] = historyUnread[i];
                    historyValues[i + 1] = historyValues[i];
                    historyKeyA[i + 1] = historyKeyA[i];
                    historyKeyB[i + 1] = historyKeyB[i];
                    historyKeyC[i + 1] = historyKeyC[i];
                    historyKeyD[i + 1] = historyKeyD[i];
                }
                if (historyCount < 10) historyCount++;
                historyTimes[0] = elapsedTicks();
                historyUnread[0] = true;
                if (historyLength < 10) historyLength++;
            }
            setScript(b);
            for (int c = 0; c < commands; c++) {
                byte op = script[scriptPos++];
                switch (op) {
                    case 0: {
                        short anim = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (isSlowTick && isPlayer) historyAnimIds[0] = anim;
                        autoRepeat = false;
                        pendingAnim = anim;
                        break;
                    }
                    case 1: {
                        short anim = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        autoRepeat = true;
                        pendingAnim = anim;
                        break;
                    }
                    case 2:
                        postItemMessage((short) (256 * readUnsignedByte() + readUnsignedByte()), isPlayer);
                        break;
                    case 3: {
                        short codeSet = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        // Picks a code from messageCodeBase[codeSet] to messageCodeBase[codeSet] + messageCodeSpan[codeSet]
                        // inclusive. A base of 200 and a range of 3 give 200 to 203.
                        postItemMessage((short) (messageCodeBase[codeSet] + Math.abs(random.nextInt() % (messageCodeSpan[codeSet] + 1))), isPlayer);
                        break;
                    }
                    case 5:
                        deadlineTime = elapsedTicks();
                        gameOver = true;
                        restartRequested = true;
                        c = commands;
                        break;
                    case 6: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        // Marker 12 selects the pending form, where the value also goes to
                        // pendingDeltas and pendingOverride marks it. Any other marker writes stats
                        // directly.
                        if (script[scriptPos++] == 12) {
                            pendingDeltas[id] = 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                            pendingOverride[id] = true;
                            stats[id] = pendingDeltas[id];
                        } else {
                            stats[id] = 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                        }
                        break;
                    }
                    case 7: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (script[scriptPos++] == 12) {
                            // In the pending form only pendingDeltas grows and pendingOverride is cleared.
                            // stats itself is left unchanged.
                            pendingDeltas[id] += 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                            pendingOverride[id] = false;
                        } else {
                            stats[id] += 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                        }
                        break;
                    }
                    case 8: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (script[scriptPos++] == 12) {
                            pendingDeltas[id] += stats[(short) (256 * readUnsignedByte() + readUnsignedByte())] * script[scriptPos++];
                            pendingOverride[id] = false;
                        } else {
                            stats[id] += stats[(short) (256 * readUnsignedByte() + readUnsignedByte())] * script[scriptPos++];
                        }
                        break;
                    }
                    case 9: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (id == 20) hasVariableTwenty = true;
                        if (script[scriptPos++] == 12) {
                            pendingDeltas[id] = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())];
                            pendingOverride[id] = true;
                            stats[id] = pendingDeltas[id];
                        } else {
                            stats[id] = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())];
                        }
                        break;
                    }
                    case 10: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (script[scriptPos++] == 12) {
                            pendingDeltas[id] = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())]
                                    * (short) (256 * readUnsignedByte() + readUnsignedByte()) / 100;
                            pendingOverride[id] = true;
                            stats[id] = pendingDeltas[id];
                        } else {
                            stats[id] = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())]
                                    * (short) (256 * readUnsignedByte() + readUnsignedByte()) / 100;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            lastRunTimes[scriptId] = updateElapsedTime();
        } catch (Exception ignored) {}
    }

    private static byte[] readConditions(DataInputStream r, int n) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int i = 0; i < n; i++) {
            byte opcode = r.readByte();
            int operands = 0;
            out.writeByte(opcode);
            switch (opcode) {
                case 0:
                case 1:
                    operands = 8;
                    break;
                case 3:
                    operands = 6;
                    break;
                case 4:
                    operands = 10;
                    break;
                case 5:
                    operands = 1;
                    break;
                default:
                    break;
            }
            for (int j = 0; j < operands; j++) {
                out.writeByte(r.readByte());
            }
        }
        byte[] result = buffer.toByteArray();
        out.close();
        buffer.close();
        return result;
    }

    private static byte[] readCommands(DataInputStream r, int n) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int i = 0; i < n; i++) {
            byte opcode = r.readByte();
            int operands = 0;
            out.writeByte(opcode);
            switch (opcode) {
                case 0:
                case 1:
                case 2:
                case 3:
                    operands = 2;
                    break;
                case 5:
                    operands = 0;
                    break;
                case 6:
                case 7:
                case 10:
                    operands = 7;
                    break;
                case 8:
                    operands = 6;
                    break;
                case 9:
                    operands = 5;
                    break;
                default:
                    break;
            }
            for (int j = 0; j < operands; j++) {
                out.writeByte(r.readByte());
            }
        }
        byte[] result = buffer.toByteArray();
        out.close();
        buffer.close();
        return result;
    }

    private static void loadCellTables(DataInputStream r) {
        try {
            entryCount = r.readShort();
            entryValues = new short[entryCount];
            entryTextIds = new short[entryCount];
            entryIcons = new short[entryCount];
            entryPage = new short[entryCount];
            cellIds = new short[entryCount];
            entryConditionCounts = new byte[entryCount];
            entryActive = new boolean[entryCount];
            entryConditions = new byte[entryCount][];
            entryPartCounts = new byte[entryCount];
            partCommandCounts = new byte[entryCount][];
            partAltCommandCounts = new byte[entryCount][];
            partConditionCounts = new byte[entryCount][];
            partCommands = new byte[entryCount][][];
            partAltCommands = new byte[entryCount][][];
            partConditions = new byte[entryCount][][];
            cellPartVisible = new boolean[entryCount][];
            partIds = new short[entryCount][];
            
            for (int i = 0; i < entryCount; i++) {
                cellIds[i] = nextId++;
                // The stream order per cell is text id, icon, page, value, which differs from
                // the declaration order.
                entryTextIds[i] = r.readShort();
                entryIcons[i] = r.readShort();
                entryPage[i] = r.readShort();
                entryValues[i] = r.readShort();
                entryPartCounts[i] = r.readByte();
                entryConditionCounts[i] = r.readByte();
                entryConditions[i] = readConditions(r, entryConditionCounts[i]);
                // A negative part count throws and abandons the rest of the load.
                byte partCount = entryPartCounts[i];
                partCommandCounts[i] = new byte[partCount];
                partAltCommandCounts[i] = new byte[partCount];
                partConditionCounts[i] = new byte[partCount];
                partCommands[i] = new byte[partCount][];
                partAltCommands[i] = new byte[partCount][];
                partConditions[i] = new byte[partCount][];
                cellPartVisible[i] = new boolean[partCount];
                partIds[i] = new short[partCount];
                for (int j = 0; j < partCount; j++) {
                    partIds[i][j] = nextId++;
                    partCommandCounts[i][j] = r.readByte();
                    cellPartVisible[i][j] = r.readByte() == 12;
                    partConditionCounts[i][j] = r.readByte();
                    partConditions[i][j] = readConditions(r, partConditionCounts[i][j]);
                    // The first count byte gives the number of ops read for partCommands, and the
                    // second the number read for partAltCommands.
                    partCommands[i][j] = readCommands(r, partCommandCounts[i][j]);
                    partAltCommandCounts[i][j] = r.readByte();
                    partAltCommands[i][j] = readCommands(r, partAltCommandCounts[i][j]);
                }
            }

            blockCount = r.readShort();
            blockCommandCounts = new byte[blockCount];
            blockAltCommandCounts = new byte[blockCount];
            blockConditionCounts = new byte[blockCount];
            blockCommands = new byte[blockCount][];
            blockAltCommands = new byte[blockCount][];
            blockConditions = new byte[blockCount][];
            blockLooped = new boolean[blockCount];
            blockIds = new short[blockCount];
            
            for (int i = 0; i < blockCount; i++) {
                blockIds[i] = nextId++;
                blockCommandCounts[i] = r.readByte();
                blockLooped[i] = r.readByte() == 12;
                blockConditionCounts[i] = r.readByte();
                blockConditions[i] = readConditions(r, blockConditionCounts[i]);
                blockCommands[i] = readCommands(r, blockCommandCounts[i]);
                blockAltCommandCounts[i] = r.readByte();
                blockAltCommands[i] = readCommands(r, blockAltCommandCounts[i]);
            }

            lastRunTimes = new long[nextId];
            // collect the distinct layers in order of first appearance
            Vector layers = new Vector();
            for (int i = 0; i < entryCount; i++) {
                boolean seen = false;
                for (Enumeration it = layers.elements(); it.hasMoreElements(); ) {
                    if (((Integer) it.nextElement()).intValue() == entryPage[i]) {
                        seen = true;
                    }
                }
                if (!seen && entryPage[i] != -1) {
                    layers.addElement(new Integer(entryPage[i]));
                }
            }
            
            activeKinds = new short[layers.size()];
            activeSet = new boolean[activeKinds.length];
            int idx = 0;
            for (Enumeration it = layers.elements(); it.hasMoreElements(); ) {
                activeKinds[idx++] = (short) ((Integer) it.nextElement()).intValue();
            }

            short clampCount = r.readShort();
            clampedStatIds = new short[clampCount];
            clampMin = new int[clampCount];
            clampMax = new int[clampCount];
            for (int i = 0; i < clampCount; i++) {
                clampedStatIds[i] = r.readShort();
                clampMin[i] = r.readInt();
                clampMax[i] = r.readInt();
            }
        } catch (Exception ignored) {}
    }

    // Reads the icon index table and the animation frame records.
    // Record type 55 holds a single part, type 66 a group of parts with a shared offset.
    private static void loadFrames(DataInputStream r)
    throws IOException {
        short iconCount = r.readShort();
        short pairCount = r.readShort();
        iconIndices = new short[iconCount];
        for (int i = 0; i < pairCount; i++) {
            short imageId = r.readShort();
            short icon = r.readShort();
            iconIndices[icon] = imageId;
        }
        short recordCount = r.readShort();
        for (int i = 0; i < recordCount; i++) {
            // The record id comes from the stream, so animLoopCounts, animFrameCount, animFrames,
            // animFrameDelays, animPartX and animPartY must already be allocated past every id.
            int id = r.readShort();
            animLoopCounts[id] = r.readByte();
            animFrameCount[id] = r.readShort();
            animFrames[id] = new short[animFrameCount[id]][];
            animFrameDelays[id] = new short[animFrameCount[id]];
            animPartX[id] = new short[animFrameCount[id]][];
            animPartY[id] = new short[animFrameCount[id]][];
            for (int frame = 0; frame < animFrameCount[id]; frame++) {
                byte type = r.readByte();
                if (type == 55) {
                    animFrames[id][frame] = new short[1];
                    animPartX[id][frame] = new short[1];
                    animPartY[id][frame] = new short[1];
                    animFrames[id][frame][0] = r.readShort();
                    animPartX[id][frame][0] = r.readShort();
                    animPartY[id][frame][0] = r.readShort();
                    animFrameDelays[id][frame] = r.readShort();
                }
                if (type == 66) {
                    // The first two shorts are base values added to every part's x and y. The third
                    // is the frame delay and the fourth is the part count.
                    short xBase = r.readShort();
                    short yBase = r.readShort();
                    short delay = r.readShort();
                    short partCount = r.readShort();
                    animFrames[id][frame] = new short[partCount];
                    animPartX[id][frame] = new short[partCount];
                    animPartY[id][frame] = new short[partCount];
                    for (int part = 0; part < partCount; part++) {
                        r.readByte();
                        animFrames[id][frame][part] =
                                r.readShort();
                        animPartX[id][frame][part] =
                                (short) (r.readShort() + xBase);
                        animPartY[id][frame][part] =
                                (short) (r.readShort() +
                                yBase);
                        r.readShort();
                    }
                    animFrameDelays[id][frame] = delay;
                }
            }
        }
    }

    private static void loadPairs(DataInputStream r)
    throws IOException {
        // The count is a signed byte, so a stored count above 127 reads as negative and loads
        // nothing. messageCodeBase and messageCodeSpan need room for every counted pair.
        byte count = r.readByte();
        for (byte i = 0; i < count; i++) {
            messageCodeBase[i] = r.readShort();
            messageCodeSpan[i] = r.readShort();
        }
    }

    private static void refreshActiveEntries() {
        try {
            if (Runtime.getRuntime().freeMemory() < 10000L) System.gc();
            // While menuCount is positive every entry and kind is inactive and activeCount is 0.
            // unreadHistoryCount is left as it was.
            if (menuCount > 0) {
                activeCount = 0;
                for (int idx = 0; idx < entryCount; idx++) entryActive[idx] = false;
                for (int idx = 0; idx < activeKinds.length; idx++) activeSet[idx] = false;
                return;
            }
            activeCount = activeKinds.length;
            for (int idx = 0; idx < activeKinds.length; idx++) activeSet[idx] = false;
            for (int idx = 0; idx < entryCount; idx++) {
                entryActive[idx] = evaluateCondition(entryConditions[idx], entryConditionCounts[idx], cellIds[idx], 1) == 2;
                if (entryActive[idx]) {
                    activeCount++;
                    if (entryPage[idx] >= 0) {
                        for (int sub = 0; sub < activeKinds.length; sub++) {
                            if (entryPage[idx] == activeKinds[sub]) activeSet[sub] = true;
                        }
                    }
                }
            }
            unreadHistoryCount = 0;
            for (int idx = 0; idx < historyCount; idx++) {
                if (historyUnread[idx]) unreadHistoryCount++;
            }
        } catch (Exception ex) {
        }
    }

    private static void clearItemDone(int idx) {
        historyUnread[idx] = false;
        unreadHistoryCount = 0;
        for (int sub = 0; sub < historyCount; sub++) {
            if (historyUnread[sub]) unreadHistoryCount++;
        }
    }

    private static void clearAllItemDone() {
        unreadHistoryCount = 0;
        for (int idx = 0; idx < historyCount; idx++) historyUnread[idx] = false;
    }

    private static short[] collectActiveTextIds(int layer) {
        short[] out = new short[activeCount];
        int n = 0;
        for (int step = 0; step < entryCount; step++) {
            if (entryActive[step] && entryPage[step] == layer) {
                out[n++] = entryTextIds[step];
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    out[n++] = activeKinds[step];
                }
            }
        }

        short[] trimmed = new short[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static short[] collectActiveValues(int layer) {
        short[] out = new short[activeCount];
        int n = 0;
        for (int step = 0; step < entryCount; step++) {
            if (entryActive[step] && entryPage[step] == layer) {
                out[n++] = entryValues[step];
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    out[n++] = 0;
                }
            }
        }

        short[] trimmed = new short[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static short[] collectActiveIcons(int layer) {
        short[] out = new short[activeCount];
        int n = 0;
        for (int step = 0; step < entryCount; step++) {
            if (entryActive[step] && entryPage[step] == layer) {
                out[n++] = entryIcons[step];
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    // Kinds 38, 42 and 43 take a later matching entry; others take the first one.
                    int hits = 0;
                    for (int slot = 0; slot < entryPage.length; slot++) {
                        if (entryPage[slot] == activeKinds[step]) {
                            out[n] = entryIcons[slot];
                            if (activeKinds[step] == 38) {
                                if (hits == 1) {
                                    n++;
                                    break;
                                }
                            } else if (activeKinds[step] == 42) {
                                if (hits == 3) {
                                    n++;
                                    break;
                                }
                            } else {
                                if (activeKinds[step] != 43) {
                                    n++;
                                    break;
                                }
                                if (hits == 1) {
                                    n++;
                                    break;
                                }
                            }
                            hits++;
                        }
                    }
                }
            }
        }
        short[] trimmed = new short[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static short[] collectActiveIndices(int layer) {
        short[] out = new short[activeCount];
        int n = 0;
        for (int step = 0; step < entryCount; step++) {
            if (entryActive[step] && entryPage[step] == layer) {
                out[n++] = (short) step;
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    out[n++] = (short) (-100 - activeKinds[step]);
                }
            }
        }

        short[] trimmed = new short[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static void updateTimers(boolean reset) {
        if (reset) prevStat = stats[9];
        if (!stat11Running && stats[11] > 0) {
            stat11StartTime = elapsedTicks();
            stat11Running = true;
        }
        if (!stat12Running && stats[12] > 0) {
            stat12StartTime = elapsedTicks();
            stat12Running = true;
        }
        if (!stat13Running && stats[13] > 0) {
            stat13StartTime = elapsedTicks();
            stat13Running = true;
        }
        if (!stat10Running && stats[10] > 0) {
            stat10StartTime = elapsedTicks();
            stat10Running = true;
        }
        if (reset) {
            stat11Running = stats[11] > 0;
            stat12Running = stats[12] > 0;
            stat13Running = stats[13] > 0;
            stat10Running = stats[10] > 0;
        }
    }

    private static int roundToThousand(int value) {
        int remainder = value % 1000;
        int rounded = value / 1000 * 1000;
        if (remainder >= 500) rounded += 1000;
        return rounded;
    }

    private static void advanceTimers() {
        int delta;
        if ((delta = stats[9] - prevStat) != 0 && delta <= 0) currentTick -= delta;
        if (stats[20] > 0) {
            stats[9] = roundToThousand(stats[9]);
            stats[20] = roundToThousand(stats[20]);
            eventsA = stats[20];
            eventsB += eventsA;
            stats[14] = 0;
            stats[20] = 0;
        }
        if (stat11Running && stats[11] == 0) {
            stat11LastSpan = elapsedTicks() - stat11StartTime;
            stat11TotalTime += stat11LastSpan;
            stat11Running = false;
        }
        // stat11CurrentSpan is the running length of the stats[11] timer, or 0 while it is off.
        if (stat11Running) stat11CurrentSpan = elapsedTicks() - stat11StartTime; else stat11CurrentSpan = 0L;
        if (stat12Running && stats[12] == 0) {
            stat12LastSpan = elapsedTicks() - stat12StartTime;
            stat12TotalTime += stat12LastSpan;
            stat12Running = false;
        }
        if (stat13Running && stats[13] == 0) {
            stat13LastSpan = elapsedTicks() - stat13StartTime;
            stat13TotalTime += stat13LastSpan;
            stat13Running = false;
        }
        if (stat10Running && stats[10] == 0) {
            stat10LastSpan = elapsedTicks() - stat10StartTime;
            stat10TotalTime += stat10LastSpan;
            stat10Running = false;
        }
    }

    private static void stepEntry(int entry) {
        int before = stats[8];
        updateTimers(true);
        historyLength = 0;
        byte partCount = entryPartCounts[entry];
        if (entryActive[entry]) {
            for (int part = 0; part < partCount; part++) {
                int status;
                if ((status = evaluateCondition(partConditions[entry][part],
                        partConditionCounts[entry][part], partIds[entry][part], 1)) == 2) {
                    runOps(partCommands[entry][part], partCommandCounts[entry][part],
                            partIds[entry][part], cellPartVisible[entry][part]);
                }
                if (status == 1) {
                    runOps(partAltCommands[entry][part], partAltCommandCounts[entry][part],
                            partIds[entry][part], cellPartVisible[entry][part]);
                }
                if (status != 0) {
                    for (int i = 0; i < clampedStatIds.length; i++) {
                        int clamped;
                        if ((clamped = stats[clampedStatIds[i]]) < clampMin[i]) clamped = clampMin[i];
                        if (clamped > clampMax[i]) clamped = clampMax[i];
                        stats[clampedStatIds[i]] = clamped;
                    }
                }
            }
        }
        for (int step = 0; step < stats.length; step++) {
            if (pendingOverride[step]) stats[step] = pendingDeltas[step];
            else stats[step] += pendingDeltas[step];
            pendingDeltas[step] = 0;
            pendingOverride[step] = false;
        }
        // Clamped again because pending changes can leave the range. stats[clampedStatIds[i]] is
        // held between clampMin[i] and clampMax[i].
        for (int step = 0; step < clampedStatIds.length; step++) {
            int value;
            if ((value = stats[clampedStatIds[step]]) < clampMin[step]) value = clampMin[step];
            if (value > clampMax[step]) value = clampMax[step];
            stats[clampedStatIds[step]] = value;
        }
        lastRunTimes[cellIds[entry]] = updateElapsedTime();
        refreshActiveEntries();
        advanceTimers();
        if (historyLength > 0) saveHistory();
        saveDelay = 5;
        int dropped = stats[8] < before ? 1 : 0;
        int current = entry;
        for (int slot = 0; slot < 3; slot++) {
            if (taskActive[slot]) {
                if (taskTypes[slot] == 0 && (entryTextIds[current] == 45 || entryTextIds[current] == 46 ||
                        entryPage[current] == 41 && (entryTextIds[current] == 52 || entryTextIds[current] == 54))) {
                    failTask(slot);
                }
                if (taskTypes[slot] == 6 && (entryTextIds[current] == 45 || entryTextIds[current] == 44 ||
                        entryPage[current] == 41 && entryTextIds[current] == 53)) {
                    failTask(slot);
                }
                if (taskTypes[slot] == 2 && entryTextIds[current] == 56 && filterCounters[slot][0] > 0) {
                    filterCounters[slot][0]--;
                }
                if (taskTypes[slot] == 3 && (entryTextIds[current] == 47 || entryTextIds[current] == 48)) {
                    failTask(slot);
                }
                if (taskTypes[slot] == 8 && entryTextIds[current] == 55 && filterCounters[slot][0] > 0) {
                    filterCounters[slot][0]--;
                }
                if (taskTypes[slot] == 4) {
                    if (entryTextIds[current] == 57 && dropped != 0) {
                        if (filterCounters[slot][0] == 0) failTask(slot);
                        else filterCounters[slot][0]--;
                    }
                    if (entryTextIds[current] == 62 || entryTextIds[current] == 60) {
                        failTask(slot);
                    }
                }
                if (taskTypes[slot] == 1 && entryPage[current] == 41 && entryTextIds[current] == 52) {
                    filterCounters[slot][0]++;
                }
            }
        }
        if (entryTextIds[entry] == 56) hitFlag = false;
    }

    private static long elapsedTicks() {
        // While gameOver is set, time is frozen at deadlineTime. A negative simulatedTime means no frame
        // time is held and the clock is read now.
        if (gameOver) return deadlineTime;
        if (simulatedTime >= 0L) return simulatedTime - playedTime;
        return updateElapsedTime() - playedTime;
    }

    private static void runBlocks(boolean applyPending, int ticks, boolean clampStats) {
        try {
            for (int index = 0; index < blockCount; index++) {
                frameStartTime = System.currentTimeMillis();
                int status;
                // Blocks run in order with the given ticks, and the result picks main ops,
                // alternate ops or neither as for entry parts.
                if ((status = evaluateCondition(blockConditions[index], blockConditionCounts[index], blockIds[index], ticks)) == 2) {
                    runOps(blockCommands[index], blockCommandCounts[index], blockIds[index], blockLooped[index]);
                }
                if (status == 1) {
                    runOps(blockAltCommands[index], blockAltCommandCounts[index], blockIds[index], blockLooped[index]);
                }
                if (status != 0 && clampStats) {
                    for (int j = 0; j < clampedStatIds.length; j++) {
                        int value;
                        if ((value = stats[clampedStatIds[j]]) < clampMin[j]) value = clampMin[j];
                        if (value > clampMax[j]) value = clampMax[j];
                        stats[clampedStatIds[j]] = value;
                    }
                }
                // Once gameOver is set, the remaining blocks wait. Pending changes and the final clamp
                // still run below.
                if (gameOver) break;
            }

            if (applyPending) {
                frameStartTime = System.currentTimeMillis();
                for (int index = 0; index < stats.length; index++) {
                    if (pendingOverride[index]) stats[index] = pendingDeltas[index];
                    else stats[index] += pendingDeltas[index];
                    pendingDeltas[index] = 0;
                    pendingOverride[index] = false;
                }
            }
            if (clampStats) {
                frameStartTime = System.currentTimeMillis();
                for (int index = 0; index < clampedStatIds.length; index++) {
                    int value;
                    if ((value = stats[clampedStatIds[index]]) < clampMin[index]) value = clampMin[index];
                    if (value > clampMax[index]) value = clampMax[index];
                    stats[clampedStatIds[index]] = value;
                }
            }
        } catch (Exception ex) {
        }
    }

    // Catches up on all ticks that passed since the last update, in batches.
    private static void updateSimulation() {
        // While gameOver is set, no time is simulated: stats[10] is set to 1 and lastUpdateTime stays
        // where it was.
        if (gameOver) {
            stats[10] = 1;
            return;
        }
        if (lastUpdateTime > updateElapsedTime()) {
            // the clock went backwards: shift the play time and run a single tick
            long drift = updateElapsedTime() - lastUpdateTime;
            lastUpdateTime = updateElapsedTime();
            playedTime += drift;
            setTargetTicks(1);
            updateAnimation();
            return;
        }
        simulating = true;
        int pendingTicks;
        isSlowTick = (pendingTicks = (int) ((updateElapsedTime() - lastUpdateTime) / 5637L)) > 1;
        simulatedTime = lastUpdateTime;
        setTargetTicks(pendingTicks);
        int ticked = 0;
        int longAbsence = 0;
        if (pendingTicks > 0) {
            ticked = 1;
        }
        if (pendingTicks > 20) {
            longAbsence = 1;
        }
        while (pendingTicks > 0) {
            int step = 1;
            if (pendingTicks > 5) {
                step = 5;
            }
            if (pendingTicks > 10) {
                step = 10;
            }
            if (pendingTicks > 50) {
                step = 50;
            }
            if (pendingTicks > 100) {
                step = 100;
            }
            if (pendingTicks > 500) {
                step = 500;
            }
            if (pendingTicks > 1000) {
                step = 1000;
            }
            simulatedTime += step * 5637;
            int[] before = new int[stats.length];
            System.arraycopy(stats, 0, before, 0, stats.length);
            // History covers this batch only. saveHistory runs only if the batch added entries.
            historyLength = 0;
            if (!gameOver) {
                updateTimers(true);
                runBlocks(false, step, false);
                updateTimers(false);
                // runBlocks may set gameOver. The remaining ticks are then dropped and the
                // loop ends after this batch.
                if (gameOver) {
                    pendingTicks = 0;
                }
            }
            // The countdown drops by one per batch. At 1 or below, or during event 13 or 5, it is
            // re-rolled as 53 plus random(426).
            if (stats[21] > 1 && pendingAnim != 13 && pendingAnim != 5) {
                stats[21]--;
            } else {
                stats[21] = 53 + random(426);
            }
            int countdown = stats[21];
            int stepCount = step;
            step--;
            // scale the change of one tick up to the whole batch
            for (int i = 0; i < stats.length; i++) {
                stats[i] += (stats[i] - before[i]) * step;
                if (pendingOverride[i]) {
                    stats[i] = pendingDeltas[i];
                } else {
                    stats[i] += pendingDeltas[i];
                }
                pendingDeltas[i] = 0;
                pendingOverride[i] = false;
            }
            // clampedStatIds[i] pairs with clampMin[i] and clampMax[i]. The max is applied last,
            // so it wins if min exceeds max.
            for (int i = 0; i < clampedStatIds.length; i++) {
                int value;
                if ((value = stats[clampedStatIds[i]]) < clampMin[i]) {
                    value = clampMin[i];
                }
                if (value > clampMax[i]) {
                    value = clampMax[i];
                }
                stats[clampedStatIds[i]] = value;
            }
            // hitFlag is cleared whenever stats[1] is at most 70000 or stats[11] is 2,
            // checked once per batch.
            if (stats[1] <= 70000) {
                hitFlag = false;
            }
            if (stats[11] == 2) {
                hitFlag = false;
            }
            // This is the day number from the clock, at 86400000 ms per day. On a day change while the game
            // is not over, stats[0] gains 1000 if hitFlag survived and the value is under 100000,
            // so it can end as high as 100999. A day change after the game is over is skipped, since lastDay
            // is updated regardless.
            int day = (int) (elapsedTicks() / 86400000L);
            if (lastDay != day && !gameOver) {
                if (hitFlag && stats[0] < 100000) {
                    stats[0] += 1000;
                }
                if (!hitFlag) {
                    hitFlag = true;
                }
            }
            lastDay = day;
            // Restoring the countdown here keeps stats[21] out of the scaling, deltas and
            // clamping above. It changes by one per batch, not per tick.
            stats[21] = countdown;
            if (hasVariableTwenty) {
                stats[20] = stats[14];
                hasVariableTwenty = false;
            }
            updateTimers(false);
            advanceTimers();
            if (historyLength > 0) {
                saveHistory();
            }
            pendingTicks -= stepCount;
            if (!gameOver) {
                int week = (int) (elapsedTicks() / 604800000L);
                int currentWeek = (int) (elapsedTicks() / 604800000L);
                // dayOfWeek is the day number mod 7, so it runs from 0 to 6.
                dayOfWeek = (int) (elapsedTicks() / 86400000L % 7L);
                // a new week: settle the tasks of the past one
                if (lastWeek < currentWeek) {
                    for (int slot = 0; slot < 3; slot++) {
                        if (taskActive[slot]) {
                            switch (taskTypes[slot]) {
                                case 0:
                                case 2:
                                case 7:
                                case 8:
                                    completeTask(slot);
                                    break;
                                case 1:
                                    if (stats[5] < 20000 && filterCounters[slot][0] >= 2) {
                                        completeTask(slot);
                                        break;
                                    }
                                    failTask(slot);
                                    break;
                                case 3:
                                    if (stats[7] < 20000 && stats[6] < 20000 && stats[8] < 20000) {
                                        completeTask(slot);
                                        break;
                                    }
                                    failTask(slot);
                                    break;
                                case 4:
                                    if (stats[15] == 0 && stats[16] == 0) {
                                        completeTask(slot);
                                        break;
                                    }
                                    failTask(slot);
                                    break;
                                case 5:
                                    failTask(slot);
                                    break;
                                case 6:
                                    {
                                        int tickGain = filterCounters[slot][1] - currentTick;
                                        if (eventsB - filterCounters[slot][0] - tickGain > 360000) {
                                            completeTask(slot);
                                            break;
                                        }
                                        failTask(slot);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            taskActive[slot] = false;
                            filterCounters[slot] = null;
                            taskTimes[slot] = null;
                        }
                    }
                }
                // hand out the tasks of the new week
                if (lastWeek < week) {
                    lastWeek = week;
                    if (week > 0) {
                        int group = (lastWeek - 1) % 3;
                        for (int slot = 0; slot < 3; slot++) {
                            int type = group * 3 + slot;
                            if (gridLevels[type] != 1) {
                                taskTypes[slot] = type;
                                taskActive[slot] = true;
                                switch (type) {
                                    case 0:
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = stats[0];
                                        break;
                                    case 1:
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 0;
                                        break;
                                    case 2:
                                        taskTimes[slot] = new long[1];
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 2;
                                        taskTimes[slot][0] = elapsedTicks();
                                        break;
                                    case 4:
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 2;
                                        break;
                                    case 5:
                                        taskTimes[slot] = new long[1];
                                        taskTimes[slot][0] = stat11TotalTime + stat11CurrentSpan;
                                        break;
                                    case 6:
                                        filterCounters[slot] = new int[2];
                                        filterCounters[slot][0] = eventsB + stats[14];
                                        filterCounters[slot][1] = currentTick;
                                        break;
                                    case 7:
                                        filterCounters[slot] = new int[2];
                                        filterCounters[slot][0] = currentTick;
                                        filterCounters[slot][1] = stats[0];
                                        break;
                                    case 8:
                                        taskTimes[slot] = new long[1];
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 3;
                                        taskTimes[slot][0] = elapsedTicks();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        StringBuffer buffer = new StringBuffer(new StringBuffer().append(new String(getText(283)))
                                .append("\\").toString());
                        int listed = 0;
                        for (int slot = 0; slot < 3; slot++) {
                            if (taskActive[slot]) {
                                buffer.append(new StringBuffer().append(" ").append(getTaskName(taskTypes[slot])).append("\\")
                                        .toString());
                                listed = 1;
                            }
                        }
                        if (listed != 0) {
                            queueMessage(buffer.toString());
                        }
                    }
                }
                for (int slot = 0; slot < 3; slot++) {
                    checkTaskProgress(slot);
                }
            }
            if (gameOver) {
                progressStep = progressTotal;
            }
            updateAnimation();
            lastUpdateTime = updateElapsedTime();
        }
        if (ticked != 0) {
            refreshActiveEntries();
            lastUpdateTime = updateElapsedTime();
            if (longAbsence != 0) {
                saveState();
            }
        }
        // Each event's notice is shown only the first time it happens. Event 0 and events at or
        // beyond eventNoticeIds.length give no message id (-1).
        if (pendingAnim != -1 && !gameOver && eventSeen[pendingAnim] == 0) {
            eventSeen[pendingAnim] = 1;
            short event;
            if ((event = pendingAnim) != -1 && event < eventNoticeIds.length) {
                eventNoticeId = eventNoticeIds[event];
            } else {
                eventNoticeId = -1;
            }
        }
        // absenceMillis holds the time away measured at load. An absence of a full day (86400000
        // ms) or more may pick a bonus message once, and the check is then disarmed with -1.
        if (absenceMillis >= 86400000L && !gameOver) {
            if (stats[10] == 0 && stats[11] == 0 && stats[12] == 0 && pendingAnim != 13) {
                bonusNoticeId = bonusNoticeIds[random(bonusNoticeIds.length)];
            }
            absenceMillis = -1L;
        }
        if (pendingAnim != -1) {
            if (autoRepeat) {
                short event;
                pendingEventSound = event = pendingAnim;
                startAnimation(event, true);
            } else {
                short event;
                pendingEventSound = event = pendingAnim;
                startAnimation(event, false);
            }
            pendingAnim = -1;
        }
        // simulating and simulatedTime are meaningful only during an update, and -1 marks that no
        // simulation is running.
        simulating = false;
        simulatedTime = -1L;
    }

    /**
     * Writes the body, then wraps it as a short baseAnim, an int body length and the body. The
     * field order must match loadState read for read. IOExceptions and any failure while handing
     * over the data are swallowed, so a failed save is silent.
     */
    private static void saveState() {
        saveDelay = 0;
        try {
            frameStartTime = System.currentTimeMillis();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The count is written as a short, so at most 32767 stats read back correctly.
            dos.writeShort(stats.length);
            for (int i = 0; i < stats.length; i++) {
                dos.writeInt(stats[i]);
            }
            dos.writeLong(playedTime);
            dos.writeLong(lastUpdateTime);
            dos.writeByte(tickPhase);
            dos.writeInt(menuCount);
            dos.writeInt(historyCount);
            for (int i = 0; i < 10; i++) {
                dos.writeLong(historyTimes[i]);
                dos.writeShort(historyAnimIds[i]);
                dos.writeShort(historyMessageIds[i]);
                dos.writeBoolean(historyUnread[i]);
                dos.writeLong(historyKeyA[i]);
                dos.writeLong(historyKeyB[i]);
                dos.writeLong(historyKeyC[i]);
                dos.writeLong(historyKeyD[i]);
                dos.writeInt(historyValues[i]);
            }
            dos.writeBoolean(gameOver);
            dos.writeLong(deadlineTime);
            dos.writeLong(stat11LastSpan);
            dos.writeLong(stat12LastSpan);
            dos.writeLong(stat13LastSpan);
            dos.writeLong(stat10LastSpan);
            dos.writeLong(stat11TotalTime);
            dos.writeLong(stat12TotalTime);
            dos.writeLong(stat13TotalTime);
            dos.writeLong(stat10TotalTime);
            dos.writeInt(eventsA);
            dos.writeInt(eventsB);
            dos.writeInt(currentTick);
            dos.writeBoolean(stat11Running);
            dos.writeBoolean(stat12Running);
            dos.writeBoolean(stat13Running);
            dos.writeBoolean(stat10Running);
            dos.writeInt(prevStat);
            dos.writeLong(stat11StartTime);
            dos.writeLong(stat12StartTime);
            dos.writeLong(stat13StartTime);
            dos.writeLong(stat10StartTime);
            dos.writeBoolean(hitFlag);
            dos.writeInt(lastDay);
            for (byte i = 0; i < eventSeen.length; i++) {
                dos.writeByte(eventSeen[i]);
            }
            dos.writeBoolean(gridIntroShown);
            dos.writeInt(lastWeek);
            dos.writeInt(dayOfWeek);
            for (int i = 0; i < 9; i++) {
                dos.writeBoolean(gridLocked[i]);
                dos.writeByte(gridLevels[i]);
            }
            for (int i = 0; i < 3; i++) {
                dos.writeInt(taskTypes[i]);
                dos.writeBoolean(taskActive[i]);
                // A null task array is written as length 0 and comes back from loadState as an
                // empty array, not null.
                if (filterCounters[i] == null) {
                    dos.writeInt(0);
                } else {
                    dos.writeInt(filterCounters[i].length);
                    for (int j = 0; j < filterCounters[i].length; j++) {
                        dos.writeInt(filterCounters[i][j]);
                    }
                }
                if (taskTimes[i] == null) {
                    dos.writeInt(0);
                } else {
                    dos.writeInt(taskTimes[i].length);
                    for (int j = 0; j < taskTimes[i].length; j++) {
                        dos.writeLong(taskTimes[i][j]);
                    }
                }
            }
            byte[] body = baos.toByteArray();
            try {
                ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
                DataOutputStream recordOut = new DataOutputStream(recordBytes);
                recordOut.writeShort(baseAnim);
                recordOut.writeInt(body.length);
                recordOut.write(body);
                byte[] saveData = recordBytes.toByteArray();
                setPrompt(true);
                encodedSave = new byte[saveData.length];
                System.arraycopy(saveData, 0, encodedSave, 0, saveData.length);
                saveGame();
                setPrompt(false);
                recordOut.close();
                recordBytes.close();
            } catch (Exception e) {}
            dos.close();
            baos.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns false on any exception, including truncated or missing data, and fields read before
     * the failure keep their new values. Only stats, statBaseline and the per-slot task
     * arrays are created here. The history, event, grid and outer task arrays must already be
     * allocated.
     */
    private static boolean loadState() {
        byte[] data = readGameData();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            stats = new int[dis.readShort()];
            // statBaseline starts as a copy of the loaded values.
            statBaseline = new int[stats.length];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = dis.readInt();
                statBaseline[i] = stats[i];
            }
            playedTime = dis.readLong();
            lastUpdateTime = dis.readLong();
            tickPhase = dis.readByte();
            menuCount = dis.readInt();
            historyCount = dis.readInt();
            for (int i = 0; i < 10; i++) {
                historyTimes[i] = dis.readLong();
                historyAnimIds[i] = dis.readShort();
                historyMessageIds[i] = dis.readShort();
                historyUnread[i] = dis.readBoolean();
                historyKeyA[i] = dis.readLong();
                historyKeyB[i] = dis.readLong();
                historyKeyC[i] = dis.readLong();
                historyKeyD[i] = dis.readLong();
                historyValues[i] = dis.readInt();
            }
            gameOver = dis.readBoolean();
            deadlineTime = dis.readLong();
            stat11LastSpan = dis.readLong();
            stat12LastSpan = dis.readLong();
            stat13LastSpan = dis.readLong();
            stat10LastSpan = dis.readLong();
            stat11TotalTime = dis.readLong();
            stat12TotalTime = dis.readLong();
            stat13TotalTime = dis.readLong();
            stat10TotalTime = dis.readLong();
            eventsA = dis.readInt();
            eventsB = dis.readInt();
            currentTick = dis.readInt();
            stat11Running = dis.readBoolean();
            stat12Running = dis.readBoolean();
            stat13Running = dis.readBoolean();
            stat10Running = dis.readBoolean();
            prevStat = dis.readInt();
            stat11StartTime = dis.readLong();
            stat12StartTime = dis.readLong();
            stat13StartTime = dis.readLong();
            stat10StartTime = dis.readLong();
            hitFlag = dis.readBoolean();
            lastDay = dis.readInt();
            for (byte i = 0; i < eventSeen.length; i++) {
                eventSeen[i] = dis.readByte();
            }
            gridIntroShown = dis.readBoolean();
            lastWeek = dis.readInt();
            dayOfWeek = dis.readInt();
            for (int i = 0; i < 9; i++) {
                gridLocked[i] = dis.readBoolean();
                gridLevels[i] = dis.readByte();
            }
            for (int i = 0; i < 3; i++) {
                taskTypes[i] = dis.readInt();
                taskActive[i] = dis.readBoolean();
                int counterCount = dis.readInt();
                filterCounters[i] = new int[counterCount];
                for (int j = 0; j < counterCount; j++) {
                    filterCounters[i][j] = dis.readInt();
                }
                int timeCount = dis.readInt();
                taskTimes[i] = new long[timeCount];
                for (int j = 0; j < timeCount; j++) {
                    taskTimes[i][j] = dis.readLong();
                }
            }
            absenceMillis = updateElapsedTime() - lastUpdateTime;
            dis.close();
            bais.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean resetState(boolean loadSaved) {
        // This condition is the same as loadSaved && loadState().
        if (loadSaved && (!loadSaved || loadState())) {
            refreshActiveEntries();
            return true;
        }
        // Zeroing happens only for an explicit new game. After a failed load, the stats keep
        // what loadState left in them.
        if (!loadSaved) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
                statBaseline[i] = 0;
            }
        }
        historyCount = 0;
        playedTime = lastUpdateTime = updateElapsedTime();
        absenceMillis = -1L;
        stat11LastSpan = 0L;
        stat12LastSpan = 0L;
        stat13LastSpan = 0L;
        stat10LastSpan = 0L;
        stat11TotalTime = 0L;
        stat12TotalTime = 0L;
        stat13TotalTime = 0L;
        stat10TotalTime = 0L;
        eventsA = 0;
        eventsB = 0;
        currentTick = 0;
        stat11Running = false;
        stat12Running = false;
        stat13Running = false;
        stat10Running = false;
        prevStat = 0;
        stat11StartTime = 0L;
        stat12StartTime = 0L;
        stat13StartTime = 0L;
        stat10StartTime = 0L;
        hitFlag = true;
        lastDay = 0;
        // Runs before the snapshot below, so statBaseline includes its changes.
        runBlocks(true, 1, true);
        gridIntroShown = false;
        lastWeek = 0;
        taskTypes = new int[3];
        taskTimes = new long[3][0];
        filterCounters = new int[3][0];
        taskActive = new boolean[3];
        gridLevels = new byte[9];
        gridLocked = new boolean[9];
        // The snapshot is taken before the difficulty offsets, so statBaseline excludes them.
        for (int i = 0; i < stats.length; i++) {
            statBaseline[i] = stats[i];
        }
        for (int i = 0; i < 9; i++) {
            gridLevels[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            taskActive[i] = false;
        }
        for (byte i = 0; i < eventSeen.length; i++) {
            eventSeen[i] = 0;
        }
        if (difficultyLevel == 0) {
            stats[9] += 50000;
            stats[3] += 20000;
            stats[6] += 10000;
            stats[2] += 25000;
            stats[7] -= 5000;
            stats[8] -= 10000;
            stats[5] -= 45000;
        }
        if (difficultyLevel == 2) {
            stats[9] -= 50000;
            stats[1] -= 5000;
            stats[2] -= 5000;
            stats[7] += 15000;
            stats[8] += 10000;
            stats[4] += 10000;
        }
        refreshActiveEntries();
        saveState();
        return false;
    }

    private static String getTaskName(int type) {
        switch (type) {
            case 0: return new String(getText(285));
            case 1: return new String(getText(289));
            case 2: return new String(getText(284));
            case 3: return new String(getText(290));
            case 4: return new String(getText(287));
            case 5: return new String(getText(286));
            case 6: return new String(getText(292));
            case 7: return new String(getText(291));
            case 8: return new String(getText(288));
            default: return null;
        }
    }

    /**
     * Отметить задачу выполненной и вывести сообщение.
     * @param taskIndex индекс задачи (0..2)
     */
    private static void completeTask(int taskIndex) {
        StringBuffer message = new StringBuffer(new String(getText(293)) + "\\");
        message.append(" " + getTaskName(taskTypes[taskIndex]));
        int completedBefore = 0;
        int completedAfter = 0;
        for (int i = 0; i < 9; i++)
            if (gridLevels[i] == 1) completedBefore++;
        taskActive[taskIndex] = false;
        gridLevels[taskTypes[taskIndex]] = 1;
        for (int i = 0; i < 9; i++)
            if (gridLevels[i] == 1) completedAfter++;
        queueMessage(message.toString());
        StringBuffer tierMessage = new StringBuffer();
        tierMessage.append(getText(270));
        tierMessage.append(' ');
        if (completedAfter > completedBefore) {
            if (completedAfter == 3) tierMessage.append(getText(272));
            if (completedAfter == 6) tierMessage.append(getText(273));
            if (completedAfter == 9) tierMessage.append(getText(274));
            /* Сообщаем о новом уровне за каждые три выполненные задачи */
            if (completedAfter > 0 && completedAfter % 3 == 0) queueMessage(tierMessage.toString());
        }
    }
    /**
     * Отметить задачу проваленной и вывести сообщение.
     * @param taskIndex индекс задачи (0..2)
     */
    private static void failTask(int taskIndex) {
        StringBuffer message = new StringBuffer(new String(getText(294)) + "\\");
        message.append(" " + getTaskName(taskTypes[taskIndex]));
        taskActive[taskIndex] = false;
        gridLevels[taskTypes[taskIndex]] = 2;
        queueMessage(message.toString());
    }
    /**
     * Проверить условие выполнения/провала задачи.
     * @param taskIndex индекс задачи (0..2)
     */
    private static void checkTaskProgress(int taskIndex) {
        if (stats[10] != 0) {
            for (int i = 0; i < 3; i++)
                if (taskActive[i]) failTask(i);
        }
        if (taskActive[taskIndex]) {
            switch (taskTypes[taskIndex]) {
                case 0:
                    if (filterCounters[taskIndex][0] > stats[0]) failTask(taskIndex);
                    break;
                case 1:
                    if (stats[1] < 40000) failTask(taskIndex);
                    if (stats[2] < 40000) failTask(taskIndex);
                    break;
                case 2:
                    if (stats[1] < 40000) failTask(taskIndex);
                    if ((int)(elapsedTicks() / 86400000) != (int)(taskTimes[taskIndex][0] / 86400000)) {
                        if (filterCounters[taskIndex][0] > 0) failTask(taskIndex);
                        else {
                            filterCounters[taskIndex][0] = 2;
                            taskTimes[taskIndex][0] = elapsedTicks();
                        }
                    }
                    break;
                case 3:
                    if (stats[11] != 0) failTask(taskIndex);
                    break;
                case 4:
                    if (stats[13] != 0) failTask(taskIndex);
                    break;
                case 5:
                    {
                        long time;
                        // Elapsed time is clamped at 0, and the task completes once it reaches
                        // 360000000; a completed task is not checked for failure.
                        if ((time = stat11TotalTime + stat11CurrentSpan - taskTimes[taskIndex][0]) < 0) time = 0;
                        if (360000000 - time <= 0) {
                            completeTask(taskIndex);
                            break;
                        }
                        if (stats[6] > 70000) failTask(taskIndex);
                        if (stats[1] < 40000) failTask(taskIndex);
                    }
                    break;
                case 7:
                    if (currentTick - filterCounters[taskIndex][0] > 100000) failTask(taskIndex);
                    if (filterCounters[taskIndex][1] - 15000 > stats[0]) failTask(taskIndex);
                    break;
                case 8:
                    if (stats[2] < 40000) failTask(taskIndex);
                    if ((int)(elapsedTicks() / 86400000) != (int)(taskTimes[taskIndex][0] / 86400000)) {
                        if (filterCounters[taskIndex][0] > 0) failTask(taskIndex);
                        else {
                            filterCounters[taskIndex][0] = 3;
                            taskTimes[taskIndex][0] = elapsedTicks();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Описание задачи для подсказок и диалога.
     * @param taskType тип задачи (0..8)
     * @return строка с описанием, или null
     */
    private static String describeTask(int taskType) {
        String description = null;
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(getText(taskNameIds[taskType]));
            stringBuffer.append("\\\\");
            {
                int activeIdx = -1;
                /* Получаем индекс принятой задачи */
                for (int i = 0; i < 3; i++)
                    if (taskType == taskTypes[i] && taskActive[i]) activeIdx = i;
                if (activeIdx >= 0) {
                    /* Принята данная задача */
                    stringBuffer.append(getText(304));
                    switch (taskTypes[activeIdx]) {
                        case 1:
                            stringBuffer.append(
                                    "\\\\" + new String(getText(300)) + " " + filterCounters[activeIdx][0]);
                            stringBuffer.append(
                                    "\\" + new String(getText(306)) + " " + stats[5] / 1000 + " %");
                            break;
                        case 2:
                            stringBuffer.append(
                                    "\\\\" + new String(getText(298)) + " " + filterCounters[activeIdx][0] + "x");
                            break;
                        case 4:
                            stringBuffer.append(
                                    "\\\\" + new String(getText(305)) + " " + filterCounters[activeIdx][0] + "x");
                            break;
                        case 5:
                            {
                                long time;
                                if ((time = stat11TotalTime + stat11CurrentSpan - taskTimes[activeIdx][0]) < 0) time = 0;
                                if (time > 360000000) time = 360000000;
                                stringBuffer.append("\\\\" + new String(getText(295)) + " " + formatTime(360000000 - time, true));
                            }
                            break;
                        case 6:
                            {
                                long time = eventsB + stats[14] - filterCounters[activeIdx][0];
                                int pending = filterCounters[activeIdx][1] - currentTick;
                                if (time < 0) time = 0;
                                stringBuffer.append("\\\\" + new String(getText(296)) + " " +
                                        (360000L - (time + pending)) / 1000L);
                            }
                            break;
                        case 7:
                            {
                                int statDrop = -(stats[0] - filterCounters[activeIdx][1]);
                                int round = (statDrop / 1000);
                                if ((statDrop / 100) % 10 >= 5) round++;
                                stringBuffer.append("\\\\" + new String(getText(297)) + " " +
                                        (100000 - (currentTick - filterCounters[activeIdx][0])) / 1000);
                                stringBuffer.append("\\" + new String(getText(307)) + " " + round + " %");
                            }
                            break;
                        case 8:
                            stringBuffer.append(
                                    "\\\\" + new String(getText(299)) + " " + filterCounters[activeIdx][0] + "x");
                            break;
                        default:
                            break;
                    }
                } else {
                    /* Не принята */
                    if (gridLevels[taskType] == 2) /* задача провалена */
                        stringBuffer.append(getText(302));
                    if (gridLevels[taskType] == 1) /* задача выполнена */
                        stringBuffer.append(getText(301));
                    if (gridLevels[taskType] == 0) /* задача не взята */
                        stringBuffer.append(getText(303));
                }
                description = stringBuffer.toString();
            }
        } catch (Exception e) {
        }
        return description;
    }
    /**
     * Получить уровень по количеству выполненных заданий.
     * @return 0..3
     */
    private static int getCompletionTier() {
        int numCompletions = 0;
        for (int i = 0; i < 9; i++)
            if (gridLevels[i] == 1) /* задача выполнена */
                numCompletions++;
        if (numCompletions < 3) return 0;
        if (numCompletions < 6) return 1;
        if (numCompletions < 9) return 2;
        return 3;
    }
    /**
     * Прочитать ресурс/элемент пака как байты.
     * @param resource имя ресурса/пака
     * @param entryIndex индекс элемента в паке или -1 для отдельного ресурса
     * @return массив байт
     */
    private static byte[] loadResourceBytes(String resource, int entryIndex) {
        // A non-negative entryIndex is an entry index in a pack. Otherwise the whole named resource is
        // read.
        if (entryIndex >= 0) return readPackEntry(resource, entryIndex);
        else return readResource(resource);
    }
    /**
     * Прочитать отдельный ресурс по имени.
     * @param resource имя ресурса
     * @return массив байт
     */
    private static final byte[] readResource(String resource) {
        showOverlay(0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            InputStream is = midlet.getClass().getResourceAsStream(resource);
            int b;
            while ((b = is.read()) != -1) baos.write(b);
            is.close();
        } catch (Exception e) {
            /* Игнорируем */
        }

        showOverlay(-1);
        return baos.toByteArray();
    }
    private static DataInputStream openResourceStream(String resource, int entryIndex) {
        showOverlay(0);
        showOverlay(-1);
        // entryIndex is not read here, and the stream always starts at the beginning of the resource.
        return new DataInputStream(midlet.getClass().getResourceAsStream(resource));
    }
    /**
     * Создать изображение из ресурса.
     * @param path имя ресурса
     * @param resourceId индекс ресурса или -1
     * @param x не используется
     * @param y не используется
     * @return загруженное изображение или null
     */
    private static Image loadImage(String path, int resourceId, int x, int y) {
        byte data[] = loadResourceBytes(path, resourceId);
        return (data == null || data.length == 0) ? null : Image.createImage(data, 0, data.length);
    }
    /**
     * Открыть архив ресурсов для последующего чтения элементов по запросу.
     * @param resource имя ресурса/пака или null для закрытия
     */
    private static void openPack(String resource) {
        if (resource == null) {
            closePack();
            return;
        }
        if (resource.equals(packName)) return;
        try {
            if (inputStream != null) inputStream.close();
            packName = resource;
            inputStream = new DataInputStream(midlet.getClass().getResourceAsStream(packName));
            inputStream.skip(3);

            /* Читаем таблицу смещений: первое значение - её размер в байтах */
            packOffsets = new int[(packPosition = inputStream.readInt()) >> 2];
            packOffsets[0] = packPosition;
            for (int i = 1; i < packOffsets.length; i++)
                packOffsets[i] = inputStream.readInt();
        } catch (Exception e) {
            /* Игнорируем */
        }
    }
    private static void closePack() {
        try {
            if (inputStream != null) inputStream.close();
            inputStream = null;
            packOffsets = null;
            packName = null;
            packPosition = -1;
        } catch (Exception e) {
            /* игнорируем */
        }
    }
    private static byte[] readPackEntry(String resource, int itemId) {
        showOverlay(0);
        byte[] data = null;
        try {
            boolean reopened = false;
            String reopenPath = packName;

            if (inputStream == null || packPosition == -1 ||
                    resource.equals(reopenPath) == false) {
                openPack(resource);
                reopened = true;
            }

            int from = packOffsets[itemId], to = packOffsets[itemId + 1];
            if (from < packPosition) {
                /* Поток уже прошёл нужное место: сбрасываем имя, чтобы пак открылся заново с начала */
                packName = null;
                openPack(resource);
            }

            inputStream.skip(from - packPosition);

            data = new byte[to - from];
            inputStream.readFully(data); /* чтение */
            packPosition = to;

            if (reopened) {
                closePack();
                if (reopenPath != null) {
                    openPack(reopenPath);
                } /* возвращаем предыдущий */
            }
        } catch (Exception e) {
        }
        System.gc();
        showOverlay(-1);
        return data;
    }
    /**
     * Подготовить пустое меню на 26 пунктов.
     * @param unused не используется
     */
    private static void initMenu(int unused) {
        showOverlay(3);
        showOverlay(-1);
        {
            itemNames = new char[26][];
            itemMenuIds = new short[26];
            itemIcons = new int[26];
            itemKinds = new byte[26];
            itemValues = new short[26];
            itemRanges = new int[26];
            itemActions = new int[26];
            hoverItem = -1;
            itemDisabled = new boolean[26];
            cursorIndex = -1;
            menuItemCount = 0;
            dialogMode = 0;
            if (0 == 1) {
                dialogMode = 0;
            }
            initialized = true;
        }
    }
    /**
     * Добавить строку меню.
     * @param menuId действие, возвращаемое при выборе
     * @param label текст пункта меню
     * @param iconIndex индекс иконки
     * @param isActive строка выбрана по умолчанию
     */
    private static void addMenuItem(int menuId, char[] label, int iconIndex, boolean isActive) {
        itemMenuIds[menuItemCount] = (short)menuId;
        // iconIndex is narrowed to 16 bits before it is stored.
        itemIcons[menuItemCount] = (short)iconIndex;
        itemActions[menuItemCount] = -1;
        itemNames[menuItemCount] = label;
        if (isActive) cursorIndex = menuItemCount;
        menuItemCount++;
    }
    /**
     * Добавить пункт меню со значением.
     * @param menuId действие, возвращаемое при выборе
     * @param label текст заголовка
     * @param iconIndex индекс иконки
     * @param value текущее значение
     * @param isActive строка выбрана по умолчанию
     */
    private static void addMenuItemWithValue(int menuId, char[] label, int iconIndex, int value, boolean isActive) {
        itemMenuIds[menuItemCount] = (short)menuId;
        itemIcons[menuItemCount] = (short)iconIndex;
        itemActions[menuItemCount] = -1;
        itemNames[menuItemCount] = label;
        itemKinds[menuItemCount] = 4;
        itemValues[menuItemCount] = (short)value;
        if (isActive) cursorIndex = menuItemCount;
        menuItemCount++;
    }
    /**
     * Сделать пункты меню с id 1 доступными или недоступными.
     * @param menuType не используется
     * @param enabled при false пункты становятся недоступными
     */
    private static void setItemsEnabled(int menuType, boolean enabled) {
        for (int i = 0; i < menuItemCount; i++)
            if (itemMenuIds[i] == 1) itemDisabled[i] = !enabled;
    }
    /**
     * Показать меню и дождаться выбора пункта.
     * @param preferredId id пункта, выбираемого быстрыми клавишами
     * @return id выбранного пункта или -1
     */
    private static int runMenu(int preferredId) {
        confirmRequested = false;
        prepareMenuScreen();
        firstItem = 0;
        int visibleItemCount = menuItemCount;
        listPanelHeight = 0;
        if (visibleItemCount > maxVisibleItems) {
            listPanelHeight = 22;
            visibleItemCount = maxVisibleItems;
        }
        listPanelHeight += visibleItemCount * 30;
        listTop = screenHeight - 23 + (menuItemCount > visibleItemCount ? 11 : 0) - listPanelHeight >> 1;

        layoutDirty = true;
        int preferredIndex = -1;
        for (int i = menuItemCount - 1; i >= 0; i--)
            if (itemMenuIds[i] == preferredId) preferredIndex = i;
        if (menuItemCount <= 0) {
            return -1;
        }
        visibleCount = menuItemCount;
        if (cursorIndex < 0) {
            for (int i = 0; i < menuItemCount; i++) {
                if (!itemDisabled[i]) {
                    cursorIndex = i;
                    break;
                }
            }
            if (cursorIndex < 0) cursorIndex = 0;
        }

        closeRequested = false;
        menuResult = -1;
        resetKeys();
        lastCommand = -1;
        slideListIn(true);
        int timeStep = 50;
        while (!closeRequested) {
            /* Таймер */
            frameStartTime = System.currentTimeMillis();
            boolean keyProcessed = true;
            int savedGameKey = keyAction;
            int savedKeyAction = lastKeyAction;
            if ((lastKeyAction != 0 || keyAction != 0) && 11 == lastKeyAction && dialogMode == 0 && rightHintIcon == -1) {
                lastKeyAction = 0;
            }
            switch (lastKeyAction) {
                case 1:
                    if (dialogMode != 3) {
                        if (--cursorIndex < 0) cursorIndex = menuItemCount - 1;
                    }
                    break;
                case 3:
                    if (dialogMode != 3) {
                        if (++cursorIndex >= menuItemCount) cursorIndex = 0;
                    }
                    break;
                case 2:
                case 4:
                    if (dialogMode != 3) {
                        if ((itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3) &&
                                !itemDisabled[cursorIndex]) {
                            if (keyAction != lastKeyAction) lastKeyAction = 0;
                            int value = itemValues[cursorIndex];
                            int maxValue = itemRanges[cursorIndex] >> 16;
                            int minValue = (short)itemRanges[cursorIndex];
                            int menuId = itemMenuIds[cursorIndex];
                            int tickDelay = 300;
                            int increment = 1;
                            switch (menuId) {
                                case 1:
                                    tickDelay = 50;
                                    increment = 10;
                                    break;
                                default:
                                    break;
                            }
                            int delta = 0;
                            if ((System.currentTimeMillis() - sliderRepeatTime) > tickDelay &&
                                    (itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3)) {
                                sliderRepeatTime = System.currentTimeMillis();
                                delta = increment;
                            }
                            if (lastKeyAction == 4 && value > minValue) {
                                if ((value -= delta) < minValue) value = minValue;
                            }
                            if (lastKeyAction == 2 && value < maxValue) {
                                if ((value += delta) > maxValue) value = maxValue;
                            }
                            itemValues[cursorIndex] = (short)value;
                            if (itemActions[cursorIndex] >= 0) {
                                int action = itemActions[cursorIndex];
                                switch (action) {
                                    case 1:
                                        volumeLevel = value;
                                        setVolume(true, value);
                                        setVolume(false, value);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            keyProcessed = false;
                        }
                    }
                    break;
                case 9:
                case 10:
                    if (itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3) break;
                    if (dialogMode == 3) {
                        if (!itemDisabled[0]) {
                            menuResult = itemMenuIds[0];
                            closeRequested = true;
                        }
                    } else {
                        switch (itemKinds[cursorIndex]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                                if (!itemDisabled[cursorIndex]) {
                                    menuResult = itemMenuIds[cursorIndex];
                                    closeRequested = true;
                                }
                                break;
                            case 1:
                                if (!itemDisabled[cursorIndex]) {
                                    itemValues[cursorIndex] = (short)(1 - itemValues[cursorIndex]);
                                    if (itemActions[cursorIndex] >= 0) {
                                        int action = itemActions[cursorIndex];
                                        boolean val = itemValues[cursorIndex] == 1;
                                        switch (action) {
                                            case 0:
                                                layoutDirty = true;
                                                musicEnabled = val;
                                                effectsEnabled = val;
                                                if (val) {
                                                    currentSfx = -1;
                                                    musicState = -1;
                                                    playMusic(0);
                                                    playSound(14);
                                                } else {
                                                    fadeOutMusic();
                                                }
                                                setItemsEnabled(1, musicEnabled);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 11:
                case 14:
                    if (preferredIndex >= 0) {
                        menuResult = itemMenuIds[preferredIndex];
                        closeRequested = true;
                        cursorIndex = preferredIndex;
                        closeRequested = true;
                    }
                    break;
                default:
                    break;
            }
            if (keyProcessed) {
                resetKeys();
            } else {
                /* Удерживаемая клавиша продолжает менять значение */
                keyAction = savedGameKey;
                lastKeyAction = savedKeyAction;
            }
            checkPendingEvent();
            {
                /* Синхронизируем значения пунктов с текущими настройками */
                for (int i = 0; i < menuItemCount; i++) {
                    if (itemActions[i] >= 0) {
                        if (itemKinds[i] == 1) {
                            boolean val;
                            switch (itemActions[i]) {
                                case 0:
                                    val = musicEnabled;
                                    break;
                                default:
                                    val = false;
                                    break;
                            }
                            itemValues[i] = (short)(val ? 1 : 0);
                        } else {
                            switch (itemActions[i]) {
                                case 1:
                                    itemValues[i] = (short)volumeLevel;
                                    break;
                                default:
                                    itemValues[i] = 0;
                                    break;
                            }
                        }
                    }
                }
            }
            if (!closeRequested) {
                if (textBuffer != null) {
                    // Extra input handling runs only while textBuffer is set.
                    handleInput(timeStep, 0);
                }
            }
            repaintScreen();
            timeStep = waitForNextFrame();
        }
        slideListIn(false);
        itemNames = null;
        itemIcons = null;
        itemKinds = null;
        itemRanges = null;
        itemActions = null;
        setDialogText(null, -1, -1);
        itemDisabled = null;
        if (preferredIndex >= 0) confirmRequested = menuResult == itemMenuIds[preferredIndex];
        // itemMenuIds and itemValues are released only when initMenu set initialized.
        if (initialized) {
            itemMenuIds = null;
            itemValues = null;
            menuItemCount = 0;
        }
        frameStartTime = System.currentTimeMillis();
        listVisible = false;
        return menuResult;
    }

    // Each menu starts with the selected label's wobble reset.
    private static void prepareMenuScreen() {
        resetWobble();
    }
    /**
     * Запустить вспомогательный диалог.
     * @param title заголовок диалога
     * @param delay задержка автолистания в мс или -1 для времени страницы
     * @param action id действия подтверждения
     */
    private static void runSubMenu(char[] title, int delay, int action) {
        setDialogText(title, 2, action);
        subMenuTarget = delay;
        // A delay of -1 uses charsRemaining, the page display time.
        if (delay == -1) subMenuTarget = charsRemaining;
        // The key state is cleared, but a held dialogCancelKey is put back so the press is not
        // lost.
        boolean keyWasPressed = lastKeyAction == dialogCancelKey;
        resetKeys();
        if (keyWasPressed) lastKeyAction = dialogCancelKey;
        lastCommand = -1;
        promptStartMillis = System.currentTimeMillis();
        closeRequested = false;
        confirmRequested = false;
        while (!closeRequested) {
            {
                /* Таймер */
                frameStartTime = System.currentTimeMillis();
            }
            handleInput(delay, 2);
            checkPendingEvent();
            repaintScreen();
            waitForNextFrame();
        }
        {
            checkPendingEvent();
        }
        lastCommand = -1;
        setDialogText(null, -1, -1);
        /* Таймер */
        frameStartTime = System.currentTimeMillis();
        // A held dialogCancelKey is kept across clearing here as well.
        keyWasPressed = lastKeyAction == dialogCancelKey;
        resetKeys();
        if (keyWasPressed) lastKeyAction = dialogCancelKey;
    }

   // Waits out the rest of a 50 ms frame and returns the elapsed time as ticks.
   private static int waitForNextFrame() {
      long frameStart = System.currentTimeMillis();
      int delay;
      // frameLag carries the difference between the planned and the actual sleep, so an
      // overslept frame shortens the next one. Example: with 30 ms already spent and a balance of
      // 0, the sleep is 20 ms; if that sleep takes 25 ms, the balance becomes -5.
      if ((delay = (int)(50L - frameStart + frameStartTime + frameLag)) > 0) {
         waitMillis(delay);
      } else {
         Thread.yield();
      }

      long now = System.currentTimeMillis();
      int elapsed = (int)(now - frameStartTime);
      // Both bounds are capped, so a long stall runs at most one second of frames unthrottled.
      if ((frameLag = (int)(delay - (now - frameStart))) > 1000) {
         frameLag = 1000;
      } else if (frameLag < -1000) {
         frameLag = -1000;
      }

      return advanceClock(elapsed);
   }

   // Closes the store as often as needed until it reports that it is no longer open.
   private static void closeRecordStore(RecordStore store) {
      if (store != null) {
         for(boolean closed = false; !closed; ) {
            try {
               store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
               closed = true;
            } catch (Exception e) {
            }
         }
      }
   }

   private static byte[] readRecord(String name) {
      try {
         recordStore = RecordStore.openRecordStore(name, false);
         int nextId = recordStore.getNextRecordID();
         // This reads the last added record, taken to be one below getNextRecordID. The store is
         // closed again either way, since the caller gets a copy of the record.
         byte[] data = recordStore.getRecord(nextId - 1);
         closeRecordStore(recordStore);
         return data;
      } catch (Exception e) {
         closeRecordStore(recordStore);
         return null;
      }
   }

   private static DataInputStream openRecordInput(String name) {
      byte[] data;
      return (data = readRecord(name)) == null ? null : new DataInputStream(new ByteArrayInputStream(data));
   }

   private static DataOutputStream openRecordOutput(String name, boolean flag) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         if (recordStore.getNumRecords() > 0) {
            closeRecordStore(recordStore);
            RecordStore.deleteRecordStore(name);
            recordStore = RecordStore.openRecordStore(name, true);
         }

         recordBuffer = new ByteArrayOutputStream();
         return new DataOutputStream(recordBuffer);
      } catch (Exception e) {
         return null;
      }
   }

   private static void commitRecord() {
      if (recordBuffer.size() > 0) {
         byte[] data = recordBuffer.toByteArray();

         try {
            recordStore.addRecord(data, 0, data.length);
            recordBuffer.reset();
         } catch (Exception e) {
         }
      }

      recordBuffer = null;
      closeRecordStore(recordStore);
   }

   private static boolean recordExists(String name) {
      boolean exists = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, false);
         store.getRecord(store.getNextRecordID() - 1);
         closeRecordStore(store);
         exists = true;
      } catch (Exception e) {
         closeRecordStore(store);
      }

      return exists;
   }

   // The flags select the media type; the top bit marks music rather than a sound effect.
   private static void loadSound(int soundFlags, byte[] data) {
      if (soundFlags != -1 && data != null) {
         try {
            int type = soundFlags & 16776960;
            if ((type & 4096) != 0) {
               ByteArrayInputStream in = new ByteArrayInputStream(data);
               String contentType = null;
               switch(type & 16776960) {
               case 4352:
                  contentType = "audio/midi";
                  break;
               case 4608:
                  contentType = "audio/x-wav";
                  break;
               case 4864:
                  contentType = "audio/amr";
                  break;
               case 5120:
                  contentType = "audio/x-smaf";
               }

               Player player = Manager.createPlayer(in, contentType);
               // If realize fails, the player is still unrealized and prefetch is skipped.
               if (player.getState() == Player.UNREALIZED) {
                  try {
                     player.realize();
                  } catch (Exception e) {
                  }
               }

               if (player.getState() == Player.REALIZED) {
                  try {
                     player.prefetch();
                  } catch (Exception e) {
                  }
               }

               VolumeControl control;
               if ((control = (VolumeControl)player.getControl("VolumeControl")) != null) {
                  control.setLevel((soundFlags & -2147483648) != 0 ? musicVolume : sfxVolume);
               }

               if ((soundFlags & -2147483648) == 0) {
                  sfxPlayer = player;
               } else {
                  musicPlayer = player;
               }
            }
         } catch (Exception e) {
         }
      }
   }

   private static void stopAllSounds() {
      stopPlayer(true);
      stopPlayer(false);
   }

   private static void stopPlayer(boolean music) {
      Player player = null;
      if (music) {
         player = musicPlayer;
         musicPlayer = null;
      } else {
         player = sfxPlayer;
         sfxPlayer = null;
      }

      if (player != null) {
         if (player.getState() == Player.STARTED) {
            try {
               player.stop();
            } catch (Exception e) {
            }
         }

         try {
            player.close();
         } catch (Exception e) {
         }
      }
   }

   private static void fadeOutMusic() {
      int savedVolume = musicVolume;
      if (musicVolume > 0) {
         int stepDelay = 400 / musicVolume;

         for(int level = musicVolume; level >= 0; --level) {
            setVolume(true, level);

            try {
               Thread.sleep(stepDelay);
            } catch (Exception e) {
            }
         }
      }

      musicVolume = savedVolume;
      stopPlayer(true);
   }

   private static void setVolume(boolean music, int level) {
      Controllable player = null;
      if (music) {
         player = musicPlayer;
      } else {
         player = sfxPlayer;
      }

      VolumeControl control;
      if (player != null && (control = (VolumeControl)player.getControl("VolumeControl")) != null) {
         control.setLevel(level);
      }

      if (music) {
         musicVolume = level;
      } else {
         sfxVolume = level;
      }
   }

   // Reads the text table: byte codes are mapped to characters through ranges of (first, count, base).
   private static void loadTexts(InputStream in) {
      try {
         int textCount = in.read() & 255 | (in.read() & 255) << 8;
         textTable = new char[textCount][];
         int maxLength = in.read() & 255 | (in.read() & 255) << 8;
         int rangeCount = in.read() * 3;
         int[] ranges = new int[rangeCount];

         for(int i = 0; i < rangeCount; i += 3) {
            ranges[i] = in.read() & 255;
            ranges[i + 1] = in.read() & 255;
            ranges[i + 2] = in.read() & 255 | (in.read() & 255) << 8;
         }

         in.read();
         in.read();
         int skipCount = (in.read() & 255 | (in.read() & 255) << 8) << 1;

         for(int i = 0; i < skipCount; ++i) {
            in.read();
         }

         char[] buffer = new char[maxLength];

         for(int textIndex = 0; textIndex < textTable.length; ++textIndex) {
            int length = 0;
            int code;

            while((code = in.read() & 255) != 255) {
               int range = 0;

               while(range < ranges.length && (code < ranges[range] || code >= ranges[range] + ranges[range + 1])) {
                  range += 3;
               }

               buffer[length] = (char)(code - ranges[range] + ranges[range + 2]);
               ++length;
            }

            textTable[textIndex] = new char[length];
            System.arraycopy(buffer, 0, textTable[textIndex], 0, length);
         }

         in.close();
      } catch (Exception e) {
      }
   }

   // -2 takes the buffered text, -3 and below read an application property.
   private static char[] getText(int id) {
      if (id == -2) {
         int length = textAccumulator.length();
         char[] chars = new char[length];
         textAccumulator.getChars(0, length, chars, 0);
         textAccumulator.setLength(0);
         return chars;
      } else if (id <= -3) {
         // Property ids count down from -3, so -3 reads stringTable[0]. A missing property
         // gives an empty array.
         String key = stringTable[-id - 3];
         String value;
         if ((value = midlet.getAppProperty(key)) == null) {
            value = "";
         }

         return value.toCharArray();
      } else if (id >= textTable.length) {
         return extraText[id - textTable.length];
      } else {
         return id >= 0 && id < textTable.length ? textTable[id] : new char[0];
      }
   }

   private static void setClipSafe(Graphics g, int x, int y, int width, int height) {
      if (x < 0) {
         width += x;
         x = 0;
      }

      if (y < 0) {
         height += y;
         y = 0;
      }

      if (width < 0) {
         width = 0;
      }

      if (height < 0) {
         height = 0;
      }

      g.setClip(x, y, width, height);
   }

   private static void saveClip(Graphics g) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = clipHeightOf(g);
   }

   private static void setBaseClip(Graphics g, int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      setClipSafe(g, x, y, width, height);
   }

   // Clips to the intersection of the given rectangle and the saved base clip.
   private static void intersectClip(Graphics g, int x, int y, int width, int height) {
      int left = clipX > x ? clipX : x;
      int top = clipY > y ? clipY : y;
      int right = clipX + clipWidth < x + width ? clipX + clipWidth : x + width;
      int bottom = clipY + clipHeight < y + height ? clipY + clipHeight : y + height;
      setClipSafe(g, left, top, right - left, bottom - top);
   }

   private static int clipHeightOf(Graphics g) {
      int height;
      return (height = g.getClipHeight()) == 144 ? 208 : height;
   }

   private static int[] saveClipState(Graphics g) {
      int[] state = new int[8];
      state[0] = g.getClipX();
      state[1] = g.getClipY();
      state[2] = g.getClipWidth();
      state[3] = clipHeightOf(g);
      state[4] = clipX;
      state[5] = clipY;
      state[6] = clipWidth;
      state[7] = clipHeight;
      return state;
   }

   private static void restoreClipState(Graphics g, int[] state) {
      setBaseClip(g, state[4], state[5], state[6], state[7]);
      setClipSafe(g, state[0], state[1], state[2], state[3]);
   }

   private static int clampToZero(int value, int other) {
      return value >= 0 ? value : 0;
   }

   private static int minimum(int first, int second) {
      return first <= second ? first : second;
   }

   // Returns a random number in [0, bound).
   private static int random(int bound) {
      long bits = 4294967295L & randoms[0].nextInt();
      return (int)(bits * bound >> 32);
   }

   private static void collectGarbage() {
      for(int i = 0; i < 4; ++i) {
         System.gc();
      }

   }

   private static void loadFont(int font, Image image, byte[] data) {
      fontImages[font] = image;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

      try {
         short glyphCount = in.readShort();
         byte fontFlags = in.readByte();
         fontSingleChar[font] = (fontFlags & 1) == 1;
         fontSpacings[font] = in.readShort();
         packedFontHeights[font] = in.readShort();
         int[] metrics = fontAdvances[font] = new int[glyphCount];
         int shift = fontSingleChar[font] ? 0 : 1;
         char[] chars = new char[glyphCount << shift];
         int[] rects = fontCoords[font] = new int[glyphCount];

         for(int i = 0; i < glyphCount; ++i) {
            chars[i << shift] = in.readChar();
            if (shift > 0) {
               chars[(i << shift) + 1] = in.readChar();
            }

            rects[i] = in.readInt();
            metrics[i] = in.readInt();
         }

         fontChars[font] = String.valueOf(chars);
         in.close();
      } catch (Exception e) {
      }
   }

   private static int textWidth(int font, char[] chars, int offset, int length) {
      int width = 0;
      String glyphChars = fontChars[font];
      int[] metrics = fontAdvances[font];
      int spaceWidth = fontSpacings[font] >>> 8;
      byte charGap = (byte)fontSpacings[font];
      int end = offset + length;
      int shift = !fontSingleChar[font] ? 1 : 0;

      for(int i = offset; i < end; ++i) {
         char c = chars[i];
         int glyph;
         if ((glyph = glyphChars.indexOf(c) >> shift) >= 0) {
            width += (metrics[glyph] >>> 8 & 255) + charGap;
         } else if (c == ' ') {
            width += spaceWidth + charGap;
         }
      }

      return width - charGap;
   }

   private static int charWidth(int font, char c, boolean flag) {
      int width = 0;
      String glyphChars = fontChars[font];
      int[] metrics = fontAdvances[font];
      int spaceWidth = fontSpacings[font] >>> 8;
      byte charGap = (byte)fontSpacings[font];
      int shift = !fontSingleChar[font] ? 1 : 0;
      int glyph = glyphChars.indexOf(c) >> shift;
      if (glyph >= 0) {
         width += (metrics[glyph] >>> 8 & 255) + charGap;
      } else if (c == ' ') {
         width += spaceWidth + charGap;
      }

      return width;
   }

   private static int fontLineHeight(int font) {
      return (packedFontHeights[font] >>> 8) - (packedFontHeights[font] & 255);
   }

   private static int fontBaseline(int font) {
      return packedFontHeights[font] & 255;
   }

   private static void drawText(int font, char[] chars, int offset, int length, int x, int y) {
      if (length > 0) {
         Graphics g = backBuffer;
         String glyphChars = fontChars[font];
         int[] rects = fontCoords[font];
         int[] metrics = fontAdvances[font];
         int spaceWidth = fontSpacings[font] >>> 8;
         byte charGap = (byte)fontSpacings[font];
         Image image = fontImages[font];
         int end = offset + length;
         int shift = !fontSingleChar[font] ? 1 : 0;
         int[] savedClip = saveClipState(g);

         for(int i = offset; i < end; ++i) {
            char c = chars[i];
            int glyph;
            if ((glyph = glyphChars.indexOf(c) >> shift) >= 0) {
               int rect = rects[glyph];
               int metric = metrics[glyph];
               int offsetX = metric >>> 24;
               int offsetY = metric >>> 16 & 255;
               int imageX = x - (rect >>> 24) + offsetX;
               int imageY = y - (rect >>> 16 & 255) + offsetY;
               int glyphWidth = rect >>> 8 & 255;
               int glyphHeight = rect & 255;
               int cellWidth = metric >>> 8 & 255;
               int cellHeight = metric & 255;
               int glyphX = x + offsetX;
               int glyphY = y + offsetY;
               intersectClip(g, x, y, cellWidth, cellHeight);
               if (glyphWidth > 0 && glyphHeight > 0) {
                  intersectClip(g, glyphX, glyphY, glyphWidth, glyphHeight);
                  g.drawImage(image, imageX, imageY, 0);
               }

               x += cellWidth + charGap;
            } else if (c == ' ') {
               x += spaceWidth + charGap;
            }
         }

         restoreClipState(g, savedClip);
      }
   }

   private static int stringWidth(int font, String text) {
      char[] chars = text.toCharArray();
      return textWidth(font, chars, 0, chars.length);
   }

   private static void drawString(int font, String text, int x, int y) {
      char[] chars = text.toCharArray();
      drawText(font, chars, 0, chars.length, x, y);
   }

   // Splits the text into lines; the result has a 16-entry header followed by one entry per line
   // holding (start << 16) + length, with 32768 added for a line that had to be cut short.
   private static int[] layoutText(char[] chars, char separator, int maxWidth, int maxHeight, int font, int anchor, boolean flag) {
      showOverlay(4);
      int lineLength = chars.length;
      int lineCount = 0;
      int widest = 0;
      int[] lines = new int[100];
      int narrowWidth;
      if ((narrowWidth = charWidth(font, 'i', true)) <= 0) {
         narrowWidth = 2;
      }

      int maxChars = Math.max(maxWidth / narrowWidth, 1);
      int start = 0;
      int total = chars.length;

      for(; lineLength >= 0 && lineCount < 100; ++lineCount) {
         int width = 0;
         lineLength = Math.min(maxChars, total - start);
         int fitLength = -1;
         int textEnd = -1;
         int breakAt = -1;
         int newlineAt = -1;
         int spaceAt = -1;
         int truncated = 0;
         if (lineLength <= 0) {
            break;
         }

         for(int i = 0; i < lineLength && textEnd == -1 && newlineAt == -1; ++i) {
            if (width <= maxWidth) {
               fitLength = i + 1;
            } else if (spaceAt >= 0) {
               break;
            }

            char c;
            if ((c = chars[start + i]) == ' ') {
               spaceAt = i;
            } else if (newlineAt == -1 && c == '\\') {
               newlineAt = i;
            } else if (breakAt == -1 && c == '~') {
               breakAt = i;
            } else if (breakAt == -1 && c == '_') {
               breakAt = i;
            } else if (textEnd == -1 && i == lineLength - 1 && start + lineLength == chars.length) {
               textEnd = i + 1;
            } else if (c == '|') {
               chars[start + i] = ' ';
               c = ' ';
            }

            width += charWidth(font, c, true);
         }

         if (spaceAt > -1) {
            lineLength = spaceAt;
         }

         if (newlineAt > -1) {
            lineLength = newlineAt;
         }

         if (textEnd > -1) {
            lineLength = textEnd;
         }

         if (breakAt > -1) {
            lineLength = breakAt;
         }

         int skip = 1;
         if (fitLength < lineLength) {
            lineLength = fitLength - 3;
            skip = 0;
            truncated = 1;
         }

         int lineWidth;
         if ((lineWidth = textWidth(font, chars, start, lineLength)) > widest) {
            widest = lineWidth;
         }

         lines[lineCount] = (start << 16) + lineLength + (truncated != 0 ? 32768 : 0);
         start += lineLength + skip;
      }

      int[] layout = new int[lineCount + 16];
      int lineHeight = fontLineHeight(font) + 2;
      int visibleLines = maxHeight / lineHeight;
      layout[0] = lineCount;
      layout[15] = 2;
      layout[1] = visibleLines;
      layout[3] = -1;
      layout[4] = 0;
      layout[5] = widest;
      layout[6] = lineCount * lineHeight;
      if (lineCount > 0) {
         layout[11] = visibleLines * lineHeight / lineCount;
         layout[12] = visibleLines * lineHeight % lineCount;
      }

      layout[10] = -1;
      layout[9] = 0;
      layout[13] = font;
      System.arraycopy(lines, 0, layout, 16, lineCount);
      layout[8] = 0;

      // Slot 8 keeps the largest value layoutLines leaves in slot 7.
      while(!isExhausted(layout)) {
         layoutLines(chars, layout);
         if (layout[8] < layout[7]) {
            layout[8] = layout[7];
         }
      }

      layoutLines(chars, layout);
      showOverlay(-1);
      return layout;
   }

   private static void advanceLayout(char[] chars, int[] layout) {
      if (layout[3] > 0) {
         int target = layout[3];
         layout[3] = -1;
         layout[4] = 0;

         while(layout[4] < target || layout[3] == -1) {
            layoutLines(chars, layout);
         }
      }
   }

   static {
      bonusNoticeIds = new int[]{254, 255, 256};
      tutorialTextIds = new int[]{15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
      taskNameIds = new int[]{262, 266, 261, 267, 264, 263, 269, 268, 265};
      tierTextIds = new int[]{271, 272, 273, 274};
   }

    // Adds the frame time to the clocks; while the game is hidden or interrupted, waits here until it comes back.
    private static int advanceClock(int elapsed) {
        if (Runtime.getRuntime().freeMemory() < 10000L) {
            System.gc();
        }
        // -1 asks for the time since frameStartTime to be measured here.
        if (elapsed == -1) {
            elapsed = (int) (System.currentTimeMillis() - frameStartTime);
        }
        runtimeMillis += elapsed;
        accumulatedTime += elapsed;
        int resumed;
        pause: {
            // threadState 3 marks the paused state, so a call made while already paused never starts
            // a second pause loop.
            if (threadState == 3) {
                resumed = 0;
            } else {
                // Entering the pause: bit 4 is a one-shot request and is cleared at once, while
                // bits 1 and 8 stay set until the loop below clears them. Time already added above
                // counts, but none of the wait inside this loop reaches runtimeMillis or accumulatedTime.
                if ((visibilityFlags & 1) != 0 || (visibilityFlags & 4) != 0 || (visibilityFlags & 8) != 0) {
                    visibilityFlags &= ~4;
                    setPaused(true);
                    int previousState = threadState;
                    threadState = 3;
                    while (true) {
                        repaintScreen();
                        waitMillis(200);
                        long now = System.currentTimeMillis();
                        if (now < hideTimeMillis) {
                            hideTimeMillis = now;
                        }
                        if ((visibilityFlags & 2) != 0 && hideTimeMillis <= showTimeMillis) {
                            visibilityFlags &= ~1;
                        }
                        if ((visibilityFlags & 0x10) != 0) {
                            visibilityFlags &= ~8;
                        }
                        if ((visibilityFlags & 1) == 0 && (visibilityFlags & 8) == 0) {
                            long checkTime = System.currentTimeMillis();
                            if (hideTimeMillis + 200L < checkTime && showTimeMillis + 200L < checkTime) {
                                // Keys held across the pause are dropped, and frameStartTime is
                                // reset so the next measured frame does not include the paused
                                // time.
                                resetKeys();
                                threadState = previousState;
                                setPaused(false);
                                frameStartTime = System.currentTimeMillis();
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
            if ((spent = (int) (System.currentTimeMillis() - loopStart)) == 0) {
                spent = 1;
            }
            Thread.yield();
        }
        if (millis > clockTickMillis << 1 && spent > 1) {
            yieldsPerMillis = (loops + spent - 1) / spent;
        }
        if (spent < millis && spent > 1) {
            waitMillis(millis - spent);
        }
        return (int) (System.currentTimeMillis() - start);
    }

    private static void showOverlay(int state) {
        if (overlayDisabled) {
            return;
        }
        if (state == -1) {
            overlayImage = null;
            return;
        }
        overlayImage = cursorImage;
        repaintScreen();
    }

    private static void repaintScreen() {
        if (paintingBusy) {
            return;
        }
        painting = false;
        Graphics target = graphics;
        if (!painting) {
            paintingBusy = true;
            backBuffer = target;
            saveClip(target);
            setClipSafe(target, 0, 0, screenWidth, screenHeight);
            // A shown overlay replaces the scene entirely. Its centre is computed as (screen -
            // image) >> 1, because a shift binds looser than a minus. For example, 240 wide and
            // 100 wide gives 70.
            if (overlayImage != null) {
                backBuffer.drawImage(overlayImage, screenWidth - overlayImage.getWidth() >> 1,
                        screenHeight - overlayImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            } else {
                try {
                    paintingBusy = true;
                    Graphics g = backBuffer;
                    saveClip(g);
                    if (listMode) {
                        int top = listTop + 9 + 2;
                        if (textBuffer != null) {
                            int headerSize = dialogMetrics[8] + 32 + 4;
                            int gap;
                            // Splits the space left under the header into three. A zero gap
                            // becomes 1, and a negative one is kept. For example, height 320,
                            // listPanelHeight 40 and dialogMetrics[8] 20 give headerSize 56, gap 67
                            // and top 190.
                            if ((gap = (screenHeight - (listPanelHeight + headerSize) - 23) / 3) == 0) {
                                gap++;
                            }
                            top = (gap << 1) + headerSize;
                        }
                        // Runs before the loop so firstItem is current. firstItem + slideRowCount must
                        // not pass the length of itemIcons, itemNames or itemValues.
                        updateListScroll();
                        for (int row = 0; row < slideRowCount; row++) {
                            int index = firstItem + row;
                            // Rows are 30 px apart and shifted alternately left and right by
                            // slideOffset.
                            drawItemRow(g, index, listX + (row % 2 == 0 ? -slideOffset : slideOffset), top + row * 30,
                                    itemIcons[index], new String(itemNames[index]), false, itemValues[index]);
                        }
                    } else {
                        switch (currentMode) {
                            case 0:
                                {
                                    if (backImage != null) {
                                        g.setColor(16777215);
                                        g.fillRect(0, 0, screenWidth, screenHeight);
                                        int gap = (screenHeight - backgroundImage.getHeight() - backImage.getHeight()) / 3;
                                        g.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1, gap, 0);
                                        g.drawImage(backImage, screenWidth - backImage.getWidth() >> 1,
                                                (gap << 1) + backgroundImage.getHeight(), 0);
                                        break;
                                    }
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    g.drawImage(backgroundImage, screenWidth - backgroundImage.getWidth() >> 1,
                                            screenHeight - backgroundImage.getHeight() >> 1, 0);
                                    break;
                                }
                            case 1:
                                drawList();
                                break;
                            case 2:
                                {
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    if (backgroundImage != null) {
                                        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                                    }
                                    String caption = new String(getText(0));
                                    int barWidth = (screenWidth << 2) / 5;
                                    int captionWidth;
                                    if ((captionWidth = stringWidth(0, caption)) > barWidth) {
                                        barWidth = captionWidth;
                                    }
                                    int barX = screenWidth - barWidth >> 1;
                                    int captionY = screenHeight * 3 / 4 - (12 + fontHeights[0] >> 1);
                                    drawString(0, caption, barX, captionY);
                                    int barY = captionY + (fontHeights[0] + 2);
                                    g.setColor(16745604);
                                    g.fillRect(barX, barY, barWidth, 8);
                                    g.setColor(8716164);
                                    if (progressTotal > 1) {
                                        int progressWidth;
                                        // Dividing by progressTotal - 1 fills the bar at the last
                                        // index, and the result is clamped to the bar width. With
                                        // progressTotal of 1 or less, no fill is drawn.
                                        if ((progressWidth = barWidth * progressStep / (progressTotal - 1)) > barWidth) {
                                            progressWidth = barWidth;
                                        }
                                        g.fillRect(barX, barY, progressWidth, 8);
                                    }
                                    g.setColor(0);
                                    g.drawRect(barX, barY, barWidth - 1, 8);
                                    g.setColor(16777215);
                                    g.drawRect(barX - 1, barY - 1, barWidth + 1, 10);
                                    break;
                                }
                            case 3:
                                drawGame(g);
                                break;
                            case 4:
                                // The dialog layer is drawn only for tutorialStep 1 to 8, and before
                                // the game view.
                                if (tutorialStep > 0 && tutorialStep < 9) {
                                    drawStatInfo(g);
                                }
                                drawDialog();
                                break;
                            case 5:
                                drawList();
                                break;
                            case 6:
                                {
                                    g.setColor(0);
                                    g.fillRect(0, 0, screenWidth, screenHeight);
                                    if (backgroundImage != null) {
                                        g.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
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
                                    g.setColor(16745604);
                                    g.fillRect(barX, barY, barWidth, 8);
                                    g.setColor(8716164);
                                    if (progressTotal > 0) {
                                        int progressWidth;
                                        // Unlike the bar in scene 2, this progress is measured
                                        // against progressTotal itself, and a progressTotal of 0 or less
                                        // draws a full bar.
                                        if ((progressWidth = barWidth * progressStep / progressTotal) > barWidth) {
                                            progressWidth = barWidth;
                                        }
                                        g.fillRect(barX, barY, progressWidth, 8);
                                    } else {
                                        g.fillRect(barX, barY, barWidth, 8);
                                    }
                                    g.setColor(0);
                                    g.drawRect(barX, barY, barWidth - 1, 8);
                                    g.setColor(16777215);
                                    g.drawRect(barX - 1, barY - 1, barWidth + 1, 10);
                                    break;
                                }
                            case 7:
                                drawList();
                                break;
                            case 9:
                                drawList();
                                break;
                            case 10:
                                // The status line is built once, on the first frame of this scene.
                                if (screenStage == 0) {
                                    drawGame(g);
                                    screenStage = 1;
                                    StringBuffer buffer = new StringBuffer();
                                    char[] chapterText;
                                    switch (dayOfWeek) {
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
                                    buffer.append(String.valueOf(lastWeek + 1));
                                    buffer.append(" - ");
                                    buffer.append(getText(218));
                                    buffer.append(" ");
                                    // getCompletionTier() must return 0 to 3, the indexes of
                                    // tierTextIds.
                                    buffer.append(getText(tierTextIds[getCompletionTier()]));
                                    gridTitle = buffer.toString();
                                }
                                drawMenuGrid(g);
                                break;
                            default:
                                break;
                        }
                    }
                    paintingBusy = false;
                    painting = false;
                } catch (Exception e) {}
            }
            backBuffer = null;
            paintingBusy = false;
        }
        canvasInstance.flushGraphics();
        painting = true;
    }

    // Moves the first visible row only as far as needed to show the cursor row.
    private static void updateListScroll() {
        if (cursorIndex < firstItem) firstItem = cursorIndex;
        if (cursorIndex >= firstItem + maxVisibleItems) firstItem = cursorIndex - maxVisibleItems + 1;
    }

    public final void sizeChanged(int width, int height) {}

    public final void keyPressed(int keyCode) {
        keyDown = true;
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
            case Canvas.KEY_POUND:
                keyAction = 13;
                break;
            case Canvas.KEY_STAR:
                keyAction = 12;
                break;
            case Canvas.KEY_NUM1:
                keyAction = 5;
                break;
            case Canvas.KEY_NUM2:
                keyAction = 1;
                break;
            case Canvas.KEY_NUM3:
                keyAction = 6;
                break;
            case Canvas.KEY_NUM4:
                keyAction = 4;
                break;
            case Canvas.KEY_NUM5:
                keyAction = 9;
                break;
            case Canvas.KEY_NUM6:
                keyAction = 2;
                break;
            case Canvas.KEY_NUM7:
                keyAction = 7;
                break;
            case Canvas.KEY_NUM8:
                keyAction = 3;
                break;
            case Canvas.KEY_NUM9:
                keyAction = 8;
                break;
            default:
                try {
                    switch (canvasInstance.getGameAction(keyCode)) {
                        case Canvas.UP:
                            keyAction = 1;
                            break;
                        case Canvas.LEFT:
                            keyAction = 4;
                            break;
                        case Canvas.RIGHT:
                            keyAction = 2;
                            break;
                        case Canvas.DOWN:
                            keyAction = 3;
                            break;
                        case Canvas.FIRE:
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
        lastKeyAction = keyAction;
    }

    public final void keyReleased(int keyCode) {
        keyAction = 0;
        rawKey = -99999;
        keyReleaseTime = System.currentTimeMillis();
    }

    private static void resetKeys() {
        lastKeyAction = 0;
        keyAction = 0;
        lastKeyCode = -99999;
        rawKey = -99999;
        keyDown = false;
    }
}
