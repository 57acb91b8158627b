import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int phase = 0;
    private static int fontIndex = 1;
    private static int cursor = 0;
    private static int currentMode = -1;
    private static int focusIndex = -1;
    private static Image backImage = null;
    private static int selectedIndex = -1;
    private static int itemLimit = 20;
    private static int scoreLimit = 100;
    private static boolean paused = false;
    private static int frameCount;
    private static byte[][] imageData;
    private static boolean busy = false;
    private static long idleTimer = 0L;
    private static short levelCap;
    private static int loadedLevel;
    private static byte[] byteBuffer;
    private static short lastKey = -1;
    private static int cursorIndex = -1;
    private static boolean restartRequested = false;
    private static char[] charBuffer;
    private static boolean dialogTimed;
    private static boolean dialogActive;
    private static boolean dialogOverlay;
    private static boolean dialogCompact;
    private static boolean dialogPending;
    private static int lastItemIndex;
    private static int stateFirst;
    private static int stateSecond;
    private static boolean optionEnabled;
    private static int settingsLevel;
    private static byte[] encodedSave;
    private static long bestScore;
    private static long elapsedMillis;
    private static int[] stats;
    private static int[] baseStats;
    private static int[] pendingDeltas;
    private static boolean[] flags;
    private static short[] clampedStats;
    private static int[] spriteX;
    private static int[] spriteY;
    private static short[] frameBase;
    private static short[] frameRange;
    private static byte[] flags2;
    private static short currentFrame;
    private static byte[] animKinds;
    private static short[] animFrameCount;
    private static short[][][] animFrames;
    private static short[][] frameOffsets;
    private static short[][][] animEvents;
    private static short[][][] animTriggers;
    private static Random random;
    private static int entryCount;
    private static short[] cellWidths;
    private static short[] cellHeights;
    private static short[] cellOffsetX2;
    private static short[] cellLayer;
    private static byte[] cellSizes;
    private static byte[][] cellData;
    private static byte[] cellFlags;
    private static short[] cellIds;
    private static short[][] cellSubIds;
    private static byte[][] cellPartIds;
    private static byte[][] cellPartFlags;
    private static byte[][] cellPartCounts;
    private static boolean[][] cellPartVisible;
    private static byte[][][] cellPartFrames;
    private static byte[][][] cellPartTransforms;
    private static byte[][][] cellPartData;
    private static short[] activeKinds;
    private static boolean[] activeSet;
    private static int blockCount;
    private static short[] blockIds;
    private static byte[] blockKinds;
    private static byte[] blockFlags;
    private static byte[] blockCounts;
    private static boolean[] blockLooped;
    private static byte[][] blockOps;
    private static byte[][] blockAltOps;
    private static byte[][] blockArgs;
    private static short nextId;
    private static long[] lastRunTimes;
    private static byte[] script;
    private static int scriptPos;
    private static int extraCounter;
    private static long[] historyTimes;
    private static short[] historyX;
    private static short[] historyY;
    private static boolean[] historyFlags;
    private static long[] historyKeyA;
    private static long[] historyKeyB;
    private static long[] historyKeyC;
    private static long[] historyKeyD;
    private static int[] historyValues;
    private static byte historyLength;
    private static boolean isSlowTick;
    private static boolean[] entryActive;
    private static long lastStatDuration;
    private static long bestTime;
    private static long lastWaitDuration;
    private static long elapsedTime;
    private static int eventsA;
    private static boolean autoRepeat;
    private static boolean hasVariableTwenty;
    private static long deadlineTime;
    private static int[] taskTypes;
    private static boolean[] taskActive;
    private static byte[] eventTypes;
    private static int eventIndex;
    private static int eventCount;
    private static int dialogState;
    private static RecordStore recordStore;
    private static volatile long keyPressTime;
    private static volatile long currentMs;

    private static void showMessage(String text) {
        // Null or empty text shows nothing and leaves all dialog state unchanged.
        if (text == null) {
            return;
        }
        if (text.length() == 0) {
            return;
        }
        dialogActive = true;
        dialogOverlay = false;
        // Only mode 8 gets the compact layout. Modes 3, 8, 10 and 5 get an overlay, and only 3 and
        // 8 time out after 8000 ms.
        dialogCompact = currentMode == 8;
        dialogPending = true;
        if (currentMode == 3 || currentMode == 8 || currentMode == 10 || currentMode == 5) {
            dialogOverlay = true;
        }
        dialogTimed = false;
        if (currentMode == 3 || currentMode == 8) {
            dialogTimed = true;
        }
        // The mode is switched to 4 before the submenu runs and is not restored afterwards.
        currentMode = 4;
        dialogState = 11;
        try {
            runSubMenu(text.toCharArray(), dialogTimed ? 8000 : -1, 2);
        } catch (Exception ignored) {}
        // Runs even if the submenu threw, because exceptions are swallowed.
        dialogState = -999;
    }

    private static void checkPendingEvent() {
        // Only events of type 2 or 3 fire here, and only once currentMs has passed keyPressTime.
        if (eventIndex < eventCount && (eventTypes[eventIndex] == 2 || eventTypes[eventIndex] == 3) && currentMs > keyPressTime) {
            processEvent();
        }
    }

    private static void resetStates() {
        lastItemIndex = -1;
        stateFirst = 0;
        stateSecond = 1;
    }

    private static boolean loadConfig() {
        // Set before opening the store, so 50 remains when the record is missing or the read
        // fails.
        settingsLevel = 50;
        DataInputStream stream;
        if ((stream = openRecordInput("config")) == null) {
            return false;
        }
        try {
            // Fields are read as boolean, byte, long, long, which must match the order they were
            // stored in.
            optionEnabled = stream.readBoolean();
            settingsLevel = stream.readByte();
            bestScore = stream.readLong();
            elapsedMillis = stream.readLong();
            closeStore(recordStore);
            // carry the stored play time over to the current clock
            elapsedMillis -= bestScore;
            // A stored sample of 1000 and elapsed time of 1500, with the clock now at 5000, give
            // 5500. A negative result is clamped to 0.
            if ((elapsedMillis = System.currentTimeMillis() + elapsedMillis) < 0L) {
                elapsedMillis = 0L;
            }
            bestScore = System.currentTimeMillis();
        } catch (Exception ignored) {}
        // Returns true once the record has opened, even if reading threw partway.
        return true;
    }

    private static void saveGame() {
        try {
            DataOutputStream stream;
            (stream = openRecordOutput("game", false)).writeInt(encodedSave.length);
            for (int i = 0; i < encodedSave.length; i++) {
                stream.write(encodedSave[i]);
            }
            flushRecordOutput();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static boolean hasSavedGame() {
        if (recordStoreExists("game")) {
            DataInputStream stream = openRecordInput("game");
            try {
                // An existing but empty record counts as no save.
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
        if (bestScore == -1L) {
            bestScore = System.currentTimeMillis();
            elapsedMillis = bestScore;
            return bestScore;
        }
        // Here bestScore holds the last wall-clock sample, with -1 meaning none yet. A clock that
        // stepped backwards still advances elapsed time by 1 ms.
        long diff = System.currentTimeMillis() - bestScore;
        bestScore = System.currentTimeMillis();
        if (diff < 0L) diff = 1L;
        elapsedMillis += diff;
        return elapsedMillis;
    }

    private static void applyInput(short code, boolean isPlayer) {
        if (isSlowTick && isPlayer) {
            historyY[0] = code;
        }
        lastKey = code;
        for (int i = 0; i < 3; i++) {
            // Only the first three task slots are checked. Codes 202 and 203 fail any active task
            // of type 4.
            if (taskActive[i] && taskTypes[i] == 4 && code >= 202 && code <= 203) {
                failTask(i);
            }
        }
    }

    private static void saveHistory() {
        for (int i = 0; i < historyLength; i++) {
            historyKeyA[i] = lastStatDuration;
            historyKeyB[i] = bestTime;
            historyKeyC[i] = lastWaitDuration;
            historyKeyD[i] = elapsedTime;
            historyValues[i] = eventsA;
        }
    }

    private static void setScript(byte[] b) {
        script = b;
        scriptPos = 0;
    }

    private static int readUnsignedByte() {
        byte value = script[scriptPos++];
        // Maps the signed byte to 0 to 255, so -1 becomes 255.
        return value < 0 ? value + 256 : value;
    }

    // big-endian 64-bit operand: high word first, low word added as a signed int
    private static long readLongOperand() {
        long value;
        value = (long) (16777216 * readUnsignedByte()
                + 65536 * readUnsignedByte()
                + 256 * readUnsignedByte()
                + readUnsignedByte()) << 32;
        // The second word is summed in int arithmetic, so a first byte of 128 or more makes it
        // negative. For example, bytes 00 00 00 01 FF FF FF FF yield 4294967295.
        value += 16777216 * readUnsignedByte()
                + 65536 * readUnsignedByte()
                + 256 * readUnsignedByte()
                + readUnsignedByte();
        return value;
    }

    private static void loadBytecode(byte[] bytecode) {
        try {
            ByteArrayInputStream memoryStream = new ByteArrayInputStream(bytecode);
            DataInputStream r = new DataInputStream(memoryStream);

            // The header order is stat count, one skipped short, animation count, frame count,
            // then the pair, frame and cell tables.
            baseStats = new int[(stats = new int[r.readShort()]).length];
            pendingDeltas = new int[stats.length];
            flags = new boolean[stats.length];
            
            // The value is unused, but it must still be read to keep the stream aligned.
            r.readShort();
            short numAnimations = r.readShort();
            animKinds = new byte[numAnimations];
            flags2 = new byte[numAnimations];
            animFrameCount = new short[numAnimations];
            animFrames = new short[numAnimations][][];
            frameOffsets = new short[numAnimations][];
            animEvents = new short[numAnimations][][];
            animTriggers = new short[numAnimations][][];
            
            short numFrames = r.readShort();
            frameBase = new short[numFrames];
            frameRange = new short[numFrames];
            
            loadPairs(r);
            loadFrames(r);
            loadCellTables(r);
            
            r.close();
            memoryStream.close();
        } catch (Exception ignored) {}
    }

    // returns 0 when a condition fails, 1 when the random check passes, 2 otherwise
    private static int evaluateCondition(byte[] b, int conds, int block, int per) {
        // Each call restarts at the start of b. An early return leaves scriptPos mid-script, and
        // the next setScript resets it.
        try {
            if (Runtime.getRuntime().freeMemory() < 10000L) System.gc();
            setScript(b);
            for (int c = 0; c < conds; c++) {
                byte op = script[scriptPos++];
                switch (op) {
                    case 0:
                        if (System.currentTimeMillis() - lastRunTimes[block] <= readLongOperand()) return 0;
                        break;
                    case 1: {
                        long cost = readLongOperand();
                        if (elapsedTicks() <= cost) return 0;
                        break;
                    }
                    case 3:
                        // Java evaluates operands left to right, so the 2-byte stat index is read
                        // before the 4-byte value it is compared with.
                        if (stats[(short) (256 * readUnsignedByte() + readUnsignedByte())]
                                != 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte()) {
                            return 0;
                        }
                        break;
                    case 4: {
                        int stat = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())];
                        // The lower bound is read before the upper one. When the lower test fails
                        // the upper bound stays unread, which matters only because the method
                        // returns at once.
                        if (stat >= 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte()
                                && stat <= 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte()) {
                            break;
                        }
                        return 0;
                    }
                    case 5: {
                        // A zero per, or one above 100000 that makes range zero, throws, and the
                        // method returns 2. With per at 1000 the roll runs from 0 to 99.
                        int range = 100000 / per;
                        // The threshold is a signed byte, so values above 127 read as negative and
                        // always return 1.
                        if (Math.abs(random.nextInt() % range) >= script[scriptPos++]) return 1;
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ignored) {}
        // Reached after all conditions pass and also after any exception, so a script that throws
        // partway ends as 2.
        return 2;
    }

    private static void runOps(byte[] b, int commands, int block, boolean isPlayer) {
        try {
            if (Runtime.getRuntime().freeMemory() < 10000L) System.gc();
            // History is recorded only for the player, only on a slow tick, and only when there is
            // at least one command. The shift moves slots 0 to 8 into 1 to 9, so each history
            // array needs at least ten slots.
            if (isSlowTick && isPlayer && commands > 0) {
                for (int i = 8; i >= 0; i--) {
                    historyTimes[i + 1] = historyTimes[i];
                    historyX[i + 1] = historyX[i];
                    historyY[i + 1] = historyY[i];
                    historyFlags[i + 1] = historyFlags[i];
                    historyValues[i + 1] = historyValues[i];
                    historyKeyA[i + 1] = historyKeyA[i];
                    historyKeyB[i + 1] = historyKeyB[i];
                    historyKeyC[i + 1] = historyKeyC[i];
                    historyKeyD[i + 1] = historyKeyD[i];
                }
                if (extraCounter < 10) extraCounter++;
                historyTimes[0] = elapsedTicks();
                historyFlags[0] = true;
                historyLength++;
            }
            setScript(b);
            for (int c = 0; c < commands; c++) {
                byte op = script[scriptPos++];
                switch (op) {
                    case 0: {
                        short anim = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (isSlowTick && isPlayer) historyX[0] = anim;
                        autoRepeat = false;
                        currentFrame = anim;
                        break;
                    }
                    case 1: {
                        short anim = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        autoRepeat = true;
                        currentFrame = anim;
                        break;
                    }
                    case 2:
                        applyInput((short) (256 * readUnsignedByte() + readUnsignedByte()), isPlayer);
                        break;
                    case 3: {
                        short anim = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        // Picks a code from frameBase[anim] to frameBase[anim] + frameRange[anim]
                        // inclusive. A base of 200 and a range of 3 give 200 to 203.
                        applyInput((short) (frameBase[anim] + Math.abs(random.nextInt() % (frameRange[anim] + 1))), isPlayer);
                        break;
                    }
                    case 5:
                        deadlineTime = elapsedTicks();
                        busy = true;
                        restartRequested = true;
                        // Ends the command loop, so later commands in this block are skipped.
                        // lastRunTimes is still updated afterwards.
                        c = commands;
                        break;
                    case 6: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        // Marker 12 selects the pending form, where the value also goes to
                        // pendingDeltas and flags marks it. Any other marker writes stats
                        // directly.
                        if (script[scriptPos++] == 12) {
                            pendingDeltas[id] = 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                            flags[id] = true;
                            stats[id] = pendingDeltas[id];
                        } else {
                            stats[id] = 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                        }
                        break;
                    }
                    case 7: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (script[scriptPos++] == 12) {
                            // In the pending form only pendingDeltas grows and flags is cleared.
                            // stats itself is left unchanged.
                            pendingDeltas[id] += 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                            flags[id] = false;
                        } else {
                            stats[id] += 16777216 * readUnsignedByte() + 65536 * readUnsignedByte() + 256 * readUnsignedByte() + readUnsignedByte();
                        }
                        break;
                    }
                    case 8: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (script[scriptPos++] == 12) {
                            // The factor is a signed byte, from -128 to 127, because it is not
                            // read through readUnsignedByte.
                            pendingDeltas[id] += stats[(short) (256 * readUnsignedByte() + readUnsignedByte())] * script[scriptPos++];
                            flags[id] = false;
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
                            flags[id] = true;
                            stats[id] = pendingDeltas[id];
                        } else {
                            stats[id] = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())];
                        }
                        break;
                    }
                    case 10: {
                        short id = (short) (256 * readUnsignedByte() + readUnsignedByte());
                        if (script[scriptPos++] == 12) {
                            // Multiplies before dividing and truncates toward zero. A source of
                            // 250 at percent 40 gives 100, and at percent 3 gives 7. The product
                            // is an int and can overflow for large stats.
                            pendingDeltas[id] = stats[(short) (256 * readUnsignedByte() + readUnsignedByte())]
                                    * (short) (256 * readUnsignedByte() + readUnsignedByte()) / 100;
                            flags[id] = true;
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
            lastRunTimes[block] = updateElapsedTime();
        } catch (Exception ignored) {}
    }

    private static byte[] readCellOperands(DataInputStream r, int n) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int i = 0; i < n; i++) {
            byte opcode = r.readByte();
            int operands = 0;
            out.writeByte(opcode);
            // Operand widths must match what evaluateCondition consumes. Opcodes 0 and 1 carry an
            // 8-byte long, 3 carries a 2-byte stat index and a 4-byte value, 4 carries an index
            // and two 4-byte bounds, and 5 carries one threshold byte. Opcode 2 and unknown
            // opcodes carry nothing, so a wrong width shifts every later field.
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

    private static byte[] readBlockOperands(DataInputStream r, int n) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        for (int i = 0; i < n; i++) {
            byte opcode = r.readByte();
            int operands = 0;
            out.writeByte(opcode);
            // Widths must match runOps. Opcodes 0 to 3 take a 2-byte id and 5 takes nothing. 6 and
            // 7 take an id, a marker byte and a 4-byte value. 10 takes an id, a marker, a source
            // index and a 2-byte percent. 8 takes an id, a marker, a source index and a one-byte
            // factor. 9 takes an id, a marker and a source index.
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
            cellWidths = new short[entryCount];
            cellHeights = new short[entryCount];
            cellOffsetX2 = new short[entryCount];
            cellLayer = new short[entryCount];
            cellIds = new short[entryCount];
            cellSizes = new byte[entryCount];
            entryActive = new boolean[entryCount];
            cellData = new byte[entryCount][];
            cellFlags = new byte[entryCount];
            cellPartIds = new byte[entryCount][];
            cellPartFlags = new byte[entryCount][];
            cellPartCounts = new byte[entryCount][];
            cellPartFrames = new byte[entryCount][][];
            cellPartTransforms = new byte[entryCount][][];
            cellPartData = new byte[entryCount][][];
            cellPartVisible = new boolean[entryCount][];
            cellSubIds = new short[entryCount][];
            
            for (int i = 0; i < entryCount; i++) {
                // Ids come from nextId in stream order: cells first, then their parts, then
                // blocks. nextId is not reset here, so a second load continues the numbering.
                cellIds[i] = nextId++;
                // The stream order per cell is height, offsetX2, layer, width, which differs from
                // the declaration order.
                cellHeights[i] = r.readShort();
                cellOffsetX2[i] = r.readShort();
                cellLayer[i] = r.readShort();
                cellWidths[i] = r.readShort();
                cellFlags[i] = r.readByte();
                cellSizes[i] = r.readByte();
                cellData[i] = readCellOperands(r, cellSizes[i]);
                // The flags byte also serves as the part count. A negative value throws and
                // abandons the rest of the load.
                byte m = cellFlags[i];
                cellPartIds[i] = new byte[m];
                cellPartFlags[i] = new byte[m];
                cellPartCounts[i] = new byte[m];
                cellPartFrames[i] = new byte[m][];
                cellPartTransforms[i] = new byte[m][];
                cellPartData[i] = new byte[m][];
                cellPartVisible[i] = new boolean[m];
                cellSubIds[i] = new short[m];
                for (int j = 0; j < m; j++) {
                    cellSubIds[i][j] = nextId++;
                    cellPartIds[i][j] = r.readByte();
                    // A part is visible only when its byte equals 12.
                    cellPartVisible[i][j] = r.readByte() == 12;
                    cellPartCounts[i][j] = r.readByte();
                    cellPartData[i][j] = readCellOperands(r, cellPartCounts[i][j]);
                    // The part id byte gives the number of ops read for frames, and the part flags
                    // byte gives the number read for transforms.
                    cellPartFrames[i][j] = readBlockOperands(r, cellPartIds[i][j]);
                    cellPartFlags[i][j] = r.readByte();
                    cellPartTransforms[i][j] = readBlockOperands(r, cellPartFlags[i][j]);
                }
            }

            blockCount = r.readShort();
            blockKinds = new byte[blockCount];
            blockFlags = new byte[blockCount];
            blockCounts = new byte[blockCount];
            blockOps = new byte[blockCount][];
            blockAltOps = new byte[blockCount][];
            blockArgs = new byte[blockCount][];
            blockLooped = new boolean[blockCount];
            blockIds = new short[blockCount];
            
            for (int i = 0; i < blockCount; i++) {
                blockIds[i] = nextId++;
                blockKinds[i] = r.readByte();
                blockLooped[i] = r.readByte() == 12;
                blockCounts[i] = r.readByte();
                blockArgs[i] = readCellOperands(r, blockCounts[i]);
                blockOps[i] = readBlockOperands(r, blockKinds[i]);
                blockFlags[i] = r.readByte();
                blockAltOps[i] = readBlockOperands(r, blockFlags[i]);
            }

            // Sized to nextId so every cell, part and block id can index it.
            lastRunTimes = new long[nextId];
            // collect the distinct layers in order of first appearance
            Vector layers = new Vector();
            for (int i = 0; i < entryCount; i++) {
                boolean seen = false;
                for (Enumeration it = layers.elements(); it.hasMoreElements(); ) {
                    if (((Integer) it.nextElement()).intValue() == cellLayer[i]) {
                        seen = true;
                    }
                }
                // Layer -1 is never collected.
                if (!seen && cellLayer[i] != -1) {
                    layers.addElement(new Integer(cellLayer[i]));
                }
            }
            
            activeKinds = new short[layers.size()];
            activeSet = new boolean[activeKinds.length];
            int idx = 0;
            for (Enumeration it = layers.elements(); it.hasMoreElements(); ) {
                activeKinds[idx++] = (short) ((Integer) it.nextElement()).intValue();
            }

            short flagCount = r.readShort();
            clampedStats = new short[flagCount];
            spriteX = new int[flagCount];
            spriteY = new int[flagCount];
            // Each entry is a short followed by two ints.
            for (int i = 0; i < flagCount; i++) {
                clampedStats[i] = r.readShort();
                spriteX[i] = r.readInt();
                spriteY[i] = r.readInt();
            }
        } catch (Exception ignored) {}
    }
}
