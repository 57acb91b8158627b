import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int screenMode = 0;
    private static int zoomLevel = 1;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int selectedRow = -1;
    private static int menuIndex = 0;
    private static int selectedColumn = -1;
    private static boolean needsRepaint = true;
    private static int frameCounter;
    private static byte[][] tileData;
    private static Image[] images;
    private static int cursorX = 88;
    private static int cursorY = 104;
    private static boolean busy = false;
    private static int pendingIndex = -1;
    private static short mapWidth;
    private static short mapHeight;
    private static short tileSize;
    private static short[][] mapLayers;
    private static int[] stats;
    private static int[] pendingDeltas;
    private static boolean[] flags;
    private static short[] clampedStats;
    private static int[] spriteX;
    private static int[] spriteY;
    private static short[] iconIndices;
    private static short[] pairIds;
    private static short[] frameRange;
    private static byte[] animKinds;
    private static short[] animFrameCount;
    private static short[][][] animFrames;
    private static short[][] frameOffsets;
    private static short[][][] animEvents;
    private static short[][][] animTriggers;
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
    private static long[] lastRunTimes;
    private static long playedTime;
    private static long frameStartTime2;
    private static int itemCount;
    private static int extraCounter;
    private static boolean[] historyFlags;
    private static byte bonusCount;
    private static byte historyLength;
    private static int activeCount;
    private static boolean[] entryActive;
    private static long lastStatDuration;
    private static long bestTime;
    private static long lastWaitDuration;
    private static long elapsedTime;
    private static long elapsedBase;
    private static long lastSpawn;
    private static long lastGrant;
    private static long lastReward;
    private static int eventsA;
    private static int eventsB;
    private static int currentTick;
    private static boolean hasAlert;
    private static boolean hasNotice;
    private static boolean hasBanner;
    private static boolean hasPrompt;
    private static int prevStat;
    private static long firstPlay;
    private static long lastPlay;
    private static long bestTime2;
    private static long timeDStart;
    private static int blinkTimer;
    private static long offset;
    private static long deadlineTime;
    private static boolean hitFlag;
    private static int[] taskTypes;
    private static int[][] filterCounters;
    private static boolean[] taskActive;
    private static long frameStartTime;

    // Reads the icon index table and the animation frame records.
    // Record type 55 holds a single part, type 66 a group of parts with a shared offset.
    private static void loadFrames(DataInputStream paramDataInputStream)
    throws IOException {
        // The first short sizes iconIndices and the second counts index/value pairs. Indices with
        // no pair keep 0, and an index at or past the size throws.
        short s1 = paramDataInputStream.readShort();
        short s2 = paramDataInputStream.readShort();
        iconIndices = new short[s1];
        for (int s3 = 0; s3 < s2; s3++) {
            short s = paramDataInputStream.readShort();
            short s5 = paramDataInputStream.readShort();
            iconIndices[s5] = s;
        }
        short animCount = paramDataInputStream.readShort();
        for (int s3 = 0; s3 < animCount; s3++) {
            // The record id comes from the stream, so animKinds, animFrameCount, animFrames,
            // frameOffsets, animEvents and animTriggers must already be allocated past every id.
            int s = paramDataInputStream.readShort();
            animKinds[s] = paramDataInputStream.readByte();
            animFrameCount[s] = paramDataInputStream.readShort();
            animFrames[s] = new short[animFrameCount[s]][];
            frameOffsets[s] = new short[animFrameCount[s]];
            animEvents[s] = new short[animFrameCount[s]][];
            animTriggers[s] = new short[animFrameCount[s]][];
            for (int s4 = 0; s4 < animFrameCount[s]; s4++) {
                // A type byte other than 55 or 66 reads nothing more and leaves this frame's three
                // part arrays null.
                byte b = paramDataInputStream.readByte();
                if (b == 55) {
                    animFrames[s][s4] = new short[1];
                    animEvents[s][s4] = new short[1];
                    animTriggers[s][s4] = new short[1];
                    animFrames[s][s4][0] = paramDataInputStream.readShort();
                    animEvents[s][s4][0] = paramDataInputStream.readShort();
                    animTriggers[s][s4][0] = paramDataInputStream.readShort();
                    frameOffsets[s][s4] = paramDataInputStream.readShort();
                }
                if (b == 66) {
                    // The first two shorts are base values added to every part's event and
                    // trigger. The third is the group's shared offset and the fourth is the part
                    // count.
                    short s6 = paramDataInputStream.readShort();
                    short s7 = paramDataInputStream.readShort();
                    short s8 = paramDataInputStream.readShort();
                    short s9 = paramDataInputStream.readShort();
                    animFrames[s][s4] = new short[s9];
                    animEvents[s][s4] = new short[s9];
                    animTriggers[s][s4] = new short[s9];
                    for (int s10 = 0; s10 < s9; s10++) {
                        // Each part starts with a byte and ends with a short that are read only to
                        // keep the stream aligned.
                        paramDataInputStream.readByte();
                        animFrames[s][s4][s10] =
                                paramDataInputStream.readShort();
                        animEvents[s][s4][s10] =
                                (short) (paramDataInputStream.readShort() + s6);
                        animTriggers[s][s4][s10] =
                                (short) (paramDataInputStream.readShort() +
                                s7);
                        paramDataInputStream.readShort();
                    }
                    frameOffsets[s][s4] = s8;
                }
            }
        }
    }

    private static void loadPairs(DataInputStream paramDataInputStream)
    throws IOException {
        // The count is a signed byte, so a stored count above 127 reads as negative and loads
        // nothing. pairIds and frameRange need room for every counted pair.
        byte b = paramDataInputStream.readByte();
        for (byte b1 = 0; b1 < b; b1++) {
            pairIds[b1] = paramDataInputStream.readShort();
            frameRange[b1] = paramDataInputStream.readShort();
        }
    }

    private static void refreshActiveEntries() {
        try {
            // When free heap drops under 10000 bytes, a collection is requested before the
            // condition scans allocate.
            if (Runtime.getRuntime().freeMemory() < 10000L) System.gc();
            // While itemCount is positive every entry is inactive and activeCount is 0. activeSet
            // and bonusCount are left as they were.
            if (itemCount > 0) {
                activeCount = 0;
                for (int idx = 0; idx < entryCount; idx++) entryActive[idx] = false;
                return;
            }
            // activeCount starts at the number of kinds so the collect methods' buffers can hold
            // every active entry plus one slot per kind on layer -1.
            activeCount = activeKinds.length;
            for (int idx = 0; idx < activeKinds.length; idx++) activeSet[idx] = false;
            for (int idx = 0; idx < entryCount; idx++) {
                // Only result 2 from evaluateCondition makes an entry active.
                entryActive[idx] = evaluateCondition(cellData[idx], cellSizes[idx], cellIds[idx], 1) == 2;
                if (entryActive[idx]) {
                    activeCount++;
                    if (cellLayer[idx] >= 0) {
                        for (int sub = 0; sub < activeKinds.length; sub++) {
                            if (cellLayer[idx] == activeKinds[sub]) activeSet[sub] = true;
                        }
                    }
                }
            }
            bonusCount = 0;
            for (int idx = 0; idx < extraCounter; idx++) {
                if (historyFlags[idx]) bonusCount++;
            }
        } catch (Exception ex) {
        }
    }

    private static void clearItemDone(int idx) {
        historyFlags[idx] = false;
        bonusCount = 0;
        for (int sub = 0; sub < extraCounter; sub++) {
            if (historyFlags[sub]) bonusCount++;
        }
    }

    private static void clearAllItemDone() {
        bonusCount = 0;
        for (int idx = 0; idx < extraCounter; idx++) historyFlags[idx] = false;
    }

    private static short[] collectActiveCodes(int layer) {
        // The buffer is sized from activeCount and then trimmed to the filled length.
        short[] out = new short[activeCount];
        int n = 0;
        for (int step = 0; step < entryCount; step++) {
            if (entryActive[step] && cellLayer[step] == layer) {
                out[n++] = cellHeights[step];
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
            if (entryActive[step] && cellLayer[step] == layer) {
                out[n++] = cellWidths[step];
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    // Kind slots carry no width and contribute 0.
                    out[n++] = 0;
                }
            }
        }

        short[] trimmed = new short[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static short[] collectActivePowers(int layer) {
        short[] out = new short[activeCount];
        int n = 0;
        for (int step = 0; step < entryCount; step++) {
            if (entryActive[step] && cellLayer[step] == layer) {
                out[n++] = cellOffsetX2[step];
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    // Kinds 38, 42 and 43 take a later matching entry; others take the first one.
                    int hits = 0;
                    // This scans every entry with the kind as layer, active or not. Kind 38 takes
                    // the 2nd match, 42 the 4th, 43 the 2nd, and any other kind the 1st. With too
                    // few matches the value written to out[n] is not counted and is trimmed or
                    // overwritten.
                    for (int slot = 0; slot < cellLayer.length; slot++) {
                        if (cellLayer[slot] == activeKinds[step]) {
                            out[n] = cellOffsetX2[slot];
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
            if (entryActive[step] && cellLayer[step] == layer) {
                out[n++] = (short) step;
            }
        }
        if (layer == -1) {
            for (int step = 0; step < activeKinds.length; step++) {
                if (activeSet[step]) {
                    // Kinds are encoded as -100 - kind so they cannot be confused with entry
                    // indices, which are 0 or more. Kind 38 becomes -138.
                    out[n++] = (short) (-100 - activeKinds[step]);
                }
            }
        }

        short[] trimmed = new short[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    private static void updateTimers(boolean reset) {
        // A reset snapshots stats[9] so advanceTimers can measure how far it fell during this
        // step.
        if (reset) prevStat = stats[9];
        // Each of stats[10..13] starts its clock once, when it first becomes positive.
        if (!hasAlert && stats[11] > 0) {
            firstPlay = elapsedTicks();
            hasAlert = true;
        }
        if (!hasNotice && stats[12] > 0) {
            lastPlay = elapsedTicks();
            hasNotice = true;
        }
        if (!hasBanner && stats[13] > 0) {
            bestTime2 = elapsedTicks();
            hasBanner = true;
        }
        if (!hasPrompt && stats[10] > 0) {
            timeDStart = elapsedTicks();
            hasPrompt = true;
        }
        // A reset re-syncs the four flags to the current stats. A flag whose stat is already 0 is
        // cleared here without recording a duration.
        if (reset) {
            hasAlert = stats[11] > 0;
            hasNotice = stats[12] > 0;
            hasBanner = stats[13] > 0;
            hasPrompt = stats[10] > 0;
        }
    }

    /**
     * Rounds half up for positive values: 1499 gives 1000 and 1500 gives 2000. Negative values
     * round toward zero, so -1700 gives -1000.
     */
    private static int roundToThousand(int value) {
        int remainder = value % 1000;
        int rounded = value / 1000 * 1000;
        if (remainder >= 500) rounded += 1000;
        return rounded;
    }

    private static void advanceTimers() {
        int delta;
        // Only a fall counts. If prevStat is 500 and stats[9] is 300, currentTick grows by 200.
        if ((delta = stats[9] - prevStat) != 0 && delta <= 0) currentTick -= delta;
        // A positive stats[20] is consumed: it and stats[9] are rounded to thousands, eventsA
        // keeps the amount, eventsB accumulates it, and stats[14] and stats[20] are zeroed.
        if (stats[20] > 0) {
            stats[9] = roundToThousand(stats[9]);
            stats[20] = roundToThousand(stats[20]);
            eventsA = stats[20];
            eventsB += eventsA;
            stats[14] = 0;
            stats[20] = 0;
        }
        // When a timed stat returns to 0, the time since it started is stored and added to that
        // timer's total.
        if (hasAlert && stats[11] == 0) {
            lastStatDuration = elapsedTicks() - firstPlay;
            elapsedBase += lastStatDuration;
            hasAlert = false;
        }
        // offset is the running length of the stats[11] timer, or 0 while it is off.
        if (hasAlert) offset = elapsedTicks() - firstPlay; else offset = 0L;
        if (hasNotice && stats[12] == 0) {
            bestTime = elapsedTicks() - lastPlay;
            lastSpawn += bestTime;
            hasNotice = false;
        }
        if (hasBanner && stats[13] == 0) {
            lastWaitDuration = elapsedTicks() - bestTime2;
            lastGrant += lastWaitDuration;
            hasBanner = false;
        }
        if (hasPrompt && stats[10] == 0) {
            elapsedTime = elapsedTicks() - timeDStart;
            lastReward += elapsedTime;
            hasPrompt = false;
        }
    }

    private static void stepEntry(int entry) {
        // The stats[8] value from before the step decides below whether it dropped.
        int before = stats[8];
        updateTimers(true);
        // Cleared so the history is saved only if it grows during this step.
        historyLength = 0;
        byte count = cellFlags[entry];
        if (entryActive[entry]) {
            for (int step = 0; step < count; step++) {
                int status;
                // Result 2 runs the part's main ops, 1 runs its alternate ops and 0 runs neither.
                // Clamping follows any part that ran.
                if ((status = evaluateCondition(cellPartData[entry][step],
                        cellPartCounts[entry][step], cellSubIds[entry][step], 1)) == 2) {
                    runOps(cellPartFrames[entry][step], cellPartIds[entry][step],
                            cellSubIds[entry][step], cellPartVisible[entry][step]);
                }
                if (status == 1) {
                    runOps(cellPartTransforms[entry][step], cellPartFlags[entry][step],
                            cellSubIds[entry][step], cellPartVisible[entry][step]);
                }
                if (status != 0) {
                    for (int value = 0; value < clampedStats.length; value++) {
                        int clamped;
                        if ((clamped = stats[clampedStats[value]]) < spriteX[value]) clamped = spriteX[value];
                        if (clamped > spriteY[value]) clamped = spriteY[value];
                        stats[clampedStats[value]] = clamped;
                    }
                }
            }
        }
        // Pending changes are applied after all parts. A set flag replaces the stat and a clear
        // one adds to it, then both are reset for the next step.
        for (int step = 0; step < stats.length; step++) {
            if (flags[step]) stats[step] = pendingDeltas[step];
            else stats[step] += pendingDeltas[step];
            pendingDeltas[step] = 0;
            flags[step] = false;
        }
        // Clamped again because pending changes can leave the range. stats[clampedStats[i]] is
        // held between spriteX[i] and spriteY[i].
        for (int step = 0; step < clampedStats.length; step++) {
            int value;
            if ((value = stats[clampedStats[step]]) < spriteX[step]) value = spriteX[step];
            if (value > spriteY[step]) value = spriteY[step];
            stats[clampedStats[step]] = value;
        }
        lastRunTimes[cellIds[entry]] = updateElapsedTime();
        // Conditions are re-evaluated only after stats settle, and the timers advance against the
        // new activity.
        refreshActiveEntries();
        advanceTimers();
        if (historyLength > 0) saveHistory();
        blinkTimer = 5;
        int dropped = stats[8] < before ? 1 : 0;
        int current = entry;
        for (int slot = 0; slot < 3; slot++) {
            if (taskActive[slot]) {
                // && binds tighter than ||, so layer 41 is required only for codes 52 and 54,
                // while 45 and 46 fail the task on any layer.
                if (taskTypes[slot] == 0 && (cellHeights[current] == 45 || cellHeights[current] == 46 ||
                        cellLayer[current] == 41 && (cellHeights[current] == 52 || cellHeights[current] == 54))) {
                    failTask(slot);
                }
                if (taskTypes[slot] == 6 && (cellHeights[current] == 45 || cellHeights[current] == 44 ||
                        cellLayer[current] == 41 && cellHeights[current] == 53)) {
                    failTask(slot);
                }
                if (taskTypes[slot] == 2 && cellHeights[current] == 56 && filterCounters[slot][0] > 0) {
                    filterCounters[slot][0]--;
                }
                if (taskTypes[slot] == 3 && (cellHeights[current] == 47 || cellHeights[current] == 48)) {
                    failTask(slot);
                }
                if (taskTypes[slot] == 8 && cellHeights[current] == 55 && filterCounters[slot][0] > 0) {
                    filterCounters[slot][0]--;
                }
                if (taskTypes[slot] == 4) {
                    // A type-4 task tolerates as many code-57 steps that lowered stats[8] as its
                    // counter holds. One more fails it.
                    if (cellHeights[current] == 57 && dropped != 0) {
                        if (filterCounters[slot][0] == 0) failTask(slot);
                        else filterCounters[slot][0]--;
                    }
                    if (cellHeights[current] == 62 || cellHeights[current] == 60) {
                        failTask(slot);
                    }
                }
                if (taskTypes[slot] == 1 && cellLayer[current] == 41 && cellHeights[current] == 52) {
                    filterCounters[slot][0]++;
                }
            }
        }
        if (cellHeights[entry] == 56) hitFlag = false;
    }

    private static long elapsedTicks() {
        // While busy, time is frozen at deadlineTime. A negative frameStartTime2 means no frame
        // time is held and the clock is read now.
        if (busy) return deadlineTime;
        if (frameStartTime2 >= 0L) return frameStartTime2 - playedTime;
        return updateElapsedTime() - playedTime;
    }

    private static void updateProjectiles(boolean resetStats, int mode, boolean clampStats) {
        try {
            for (int index = 0; index < blockCount; index++) {
                frameStartTime = System.currentTimeMillis();
                int status;
                // Blocks run in order with the given mode, and the result picks main ops,
                // alternate ops or neither as for entry parts.
                if ((status = evaluateCondition(blockArgs[index], blockCounts[index], blockIds[index], mode)) == 2) {
                    runOps(blockOps[index], blockKinds[index], blockIds[index], blockLooped[index]);
                }
                if (status == 1) {
                    runOps(blockAltOps[index], blockFlags[index], blockIds[index], blockLooped[index]);
                }
                if (status != 0 && clampStats) {
                    for (int j = 0; j < clampedStats.length; j++) {
                        int value;
                        if ((value = stats[clampedStats[j]]) < spriteX[j]) value = spriteX[j];
                        if (value > spriteY[j]) value = spriteY[j];
                        stats[clampedStats[j]] = value;
                    }
                }
                // Once busy is set, the remaining blocks wait. Pending changes and the final clamp
                // still run below.
                if (busy) break;
            }

            // Pending changes are applied only when requested, and then the set or add rule
            // matches stepEntry.
            if (resetStats) {
                frameStartTime = System.currentTimeMillis();
                for (int index = 0; index < stats.length; index++) {
                    if (flags[index]) stats[index] = pendingDeltas[index];
                    else stats[index] += pendingDeltas[index];
                    pendingDeltas[index] = 0;
                    flags[index] = false;
                }
            }
            // The final clamp runs only with clampStats, so without it the applied changes stay
            // unbounded.
            if (clampStats) {
                frameStartTime = System.currentTimeMillis();
                for (int index = 0; index < clampedStats.length; index++) {
                    int value;
                    if ((value = stats[clampedStats[index]]) < spriteX[index]) value = spriteX[index];
                    if (value > spriteY[index]) value = spriteY[index];
                    stats[clampedStats[index]] = value;
                }
            }
        } catch (Exception ex) {
        }
    }
}
