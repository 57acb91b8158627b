import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All game state is static, so every method here works on one shared game.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int screenMode = 0;
    private static int modeStep = 1;
    private static int[] layoutValues = null;
    private static int selection = 0;
    private static int focusIndex = -1;
    private static int hoverIndex = -1;
    private static int pressedIndex = -1;
    private static int dragIndex = -1;
    private static int tickDuration = 20;
    private static int idleTickDuration = 100;
    private static int frameCounter;
    private static byte[][] imageData;
    private static int panelHeight = 88;
    private static boolean paused = false;
    private static boolean busy = false;
    private static int pendingAction = -1;
    private static short mapWidth;
    private static short mapHeight;
    private static short saveVersion;
    private static short[][] cellImageIds;
    // text ids shown the first time an event happens, indexed by event
    private static int[] keyCodes = {-1, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    private static int[] bonusCodes = {254, 255, 256};
    private static int cursor2 = 0;
    private static int queuedMessage = -1;
    private static int eventMessage = -1;
    private static int bonusMessage = -1;
    private static int lastEvent = -1;
    private static long timerStart;
    private static byte[] saveBuffer;
    private static String[] textCache;
    private static int[] variables;
    private static int[] savedVariables;
    private static int[] variableDeltas;
    private static boolean[] variableOverride;
    private static short[] clampedIndices;
    private static int[] clampMin;
    private static int[] clampMax;
    private static byte[] eventSeen;
    private static short currentEvent;
    private static long playedTime;
    private static long lastUpdateTime;
    private static long simulatedTime;
    private static byte difficulty;
    private static int menuCount;
    private static long nextEventTime;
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
    private static boolean noticeShown;
    private static boolean hasPrompt;
    private static boolean warningShown;
    private static boolean bonusShown;
    private static int streakCount;
    private static long firstPlay;
    private static long lastPlay;
    private static long sessionStart;
    private static long sessionTotal;
    private static int saveCounter;
    private static boolean autoRepeat;
    private static boolean cutsceneMode;
    private static long offset;
    private static long deadlineTime;
    private static int difficultyLevel;
    private static int lastDay;
    private static boolean hitFlag;
    private static boolean hidden;
    private static int levelIndex;
    private static boolean completeFired;
    private static int lastWeek;
    private static int[] taskTypes;
    private static long[][] taskTimes;
    private static int[][] filterCounters;
    private static boolean[] taskActive;
    private static byte[] gridLevels;
    private static boolean[] gridLocked;
    private static long saveStartMillis;

    // Catches up on all ticks that passed since the last update, in batches.
    private static void updateSimulation() {
        // While busy, no time is simulated: variables[10] is set to 1 and lastUpdateTime stays
        // where it was.
        if (busy) {
            variables[10] = 1;
            return;
        }
        if (lastUpdateTime > updateElapsedTime()) {
            // the clock went backwards: shift the play time and run a single tick
            long drift = updateElapsedTime() - lastUpdateTime;
            lastUpdateTime = updateElapsedTime();
            // drift is negative, so playedTime moves back by as much as the clock did.
            playedTime += drift;
            beginTicks(1);
            refreshView();
            return;
        }
        hidden = true;
        int pendingTicks;
        // One tick is 5637 ms of elapsed time, so 60000 ms gives 10 ticks. If less than a tick has
        // passed, nothing runs and lastUpdateTime is left alone, so the time keeps building up.
        isSlowTick = (pendingTicks = (int) ((updateElapsedTime() - lastUpdateTime) / 5637L)) > 1;
        simulatedTime = lastUpdateTime;
        beginTicks(pendingTicks);
        int ticked = 0;
        int longAbsence = 0;
        if (pendingTicks > 0) {
            ticked = 1;
        }
        // More than 20 ticks means at least 21 * 5637 = 118377 ms away. This triggers a save once
        // all batches are done.
        if (pendingTicks > 20) {
            longAbsence = 1;
        }
        // step is the largest of 1, 5, 10, 50, 100, 500 and 1000 that pendingTicks strictly
        // exceeds, so a batch never overshoots. Example: 1234 pending runs as 1000, 100, 100, 10,
        // 10, 10, 1, 1, 1, 1.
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
            simulatedTime += (long) (step * 5637);
            // The snapshot is taken before the single simulated tick so that its change can be
            // scaled below.
            int[] before = new int[variables.length];
            System.arraycopy(variables, 0, before, 0, variables.length);
            // History covers this batch only. flushHistory runs only if the batch added entries.
            historyLength = 0;
            if (!busy) {
                setSimulating(true);
                updateProjectiles(false, step, false);
                setSimulating(false);
                // updateProjectiles may set busy. The remaining ticks are then dropped and the
                // loop ends after this batch.
                if (busy) {
                    pendingTicks = 0;
                }
            }
            // The countdown drops by one per batch. At 1 or below, or during event 13 or 5, it is
            // re-rolled as 53 plus randomInt(426).
            if (variables[21] > 1 && currentEvent != 13 && currentEvent != 5) {
                variables[21]--;
            } else {
                int nextCountdown = 53 + randomInt(426);
                variables[21] = nextCountdown;
            }
            int countdown = variables[21];
            int stepCount = step;
            // The tick run above already applied its change once, so it is added step-1 more times
            // to count as step ticks. Example: a value going from 100 to 103 in one tick with step
            // 10 ends at 103 + 3*9 = 130.
            step--;
            // scale the change of one tick up to the whole batch
            for (int i = 0; i < variables.length; i++) {
                variables[i] += (variables[i] - before[i]) * step;
                // An override replaces the scaled value outright. A plain delta is added once per
                // batch, not once per tick. Both are cleared for the next batch.
                if (variableOverride[i]) {
                    variables[i] = variableDeltas[i];
                } else {
                    variables[i] += variableDeltas[i];
                }
                variableDeltas[i] = 0;
                variableOverride[i] = false;
            }
            int consumed = stepCount;
            // clampedIndices[i] pairs with clampMin[i] and clampMax[i]. The max is applied last,
            // so it wins if min exceeds max.
            for (int i = 0; i < clampedIndices.length; i++) {
                int value;
                if ((value = variables[clampedIndices[i]]) < clampMin[i]) {
                    value = clampMin[i];
                }
                if (value > clampMax[i]) {
                    value = clampMax[i];
                }
                variables[clampedIndices[i]] = value;
            }
            // hitFlag is cleared whenever variables[1] is at most 70000 or variables[11] is 2,
            // checked once per batch.
            if (variables[1] <= 70000) {
                hitFlag = false;
            }
            if (variables[11] == 2) {
                hitFlag = false;
            }
            // This is the day number from the clock, at 86400000 ms per day. On a day change while
            // not busy, variables[0] gains 1000 if hitFlag survived and the value is under 100000,
            // so it can end as high as 100999. A day change during busy is skipped, since lastDay
            // is updated regardless.
            int day = (int) (getClockTime() / 86400000L);
            if (lastDay != day && !busy) {
                if (hitFlag && variables[0] < 100000) {
                    variables[0] += 1000;
                }
                if (!hitFlag) {
                    hitFlag = true;
                }
            }
            lastDay = day;
            // Restoring the countdown here keeps variables[21] out of the scaling, deltas and
            // clamping above. It changes by one per batch, not per tick.
            variables[21] = countdown;
            if (cutsceneMode) {
                variables[20] = variables[14];
                cutsceneMode = false;
            }
            setSimulating(false);
            updateStatus();
            if (historyLength > 0) {
                flushHistory();
            }
            pendingTicks -= consumed;
            if (!busy) {
                int week = (int) (getClockTime() / 604800000L);
                int currentWeek = (int) (getClockTime() / 604800000L);
                // levelIndex is the day number mod 7, so it runs from 0 to 6.
                levelIndex = (int) (getClockTime() / 86400000L % 7L);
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
                                    if (variables[5] < 20000 && filterCounters[slot][0] >= 2) {
                                        completeTask(slot);
                                        break;
                                    }
                                    failTask(slot);
                                    break;
                                case 3:
                                    if (variables[7] < 20000 && variables[6] < 20000 && variables[8] < 20000) {
                                        completeTask(slot);
                                        break;
                                    }
                                    failTask(slot);
                                    break;
                                case 4:
                                    if (variables[15] == 0 && variables[16] == 0) {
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
                                        int eventGain;
                                        if ((eventGain = eventsB - filterCounters[slot][0]) - tickGain > 360000) {
                                            completeTask(slot);
                                            break;
                                        }
                                        failTask(slot);
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // After settling, the slot is inactive and its arrays are null until a
                            // new task is handed out.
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
                        // Week 0 hands out nothing. After that the task groups rotate with the
                        // week: week 4 gives types 0, 1, 2, week 5 gives 3, 4, 5, and week 6 gives
                        // 6, 7, 8. A type whose gridLevels entry is 1 is not handed out.
                        int group = (lastWeek - 1) % 3;
                        for (int slot = 0; slot < 3; slot++) {
                            int type = group * 3 + slot;
                            if (gridLevels[type] != 1) {
                                taskTypes[slot] = type;
                                taskActive[slot] = true;
                                switch (type) {
                                    // Type 3 allocates no arrays, so its filterCounters and
                                    // taskTimes entries may be null. saveState writes a null array
                                    // as length 0.
                                    case 0:
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = variables[0];
                                        break;
                                    case 1:
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 0;
                                        break;
                                    case 2:
                                        taskTimes[slot] = new long[1];
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 2;
                                        taskTimes[slot][0] = getClockTime();
                                        break;
                                    case 4:
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 2;
                                        break;
                                    case 5:
                                        taskTimes[slot] = new long[1];
                                        taskTimes[slot][0] = elapsedBase + offset;
                                        break;
                                    case 6:
                                        filterCounters[slot] = new int[2];
                                        filterCounters[slot][0] = eventsB + variables[14];
                                        filterCounters[slot][1] = currentTick;
                                        break;
                                    case 7:
                                        filterCounters[slot] = new int[2];
                                        filterCounters[slot][0] = currentTick;
                                        filterCounters[slot][1] = variables[0];
                                        break;
                                    case 8:
                                        taskTimes[slot] = new long[1];
                                        filterCounters[slot] = new int[1];
                                        filterCounters[slot][0] = 3;
                                        taskTimes[slot][0] = getClockTime();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // The notice lists each handed-out task after a space and ends each entry
                        // with a backslash. It is shown only if at least one task was handed out.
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
                            showMessage(buffer.toString());
                        }
                    }
                }
                for (int slot = 0; slot < 3; slot++) {
                    updateTask(slot);
                }
            }
            if (busy) {
                tickDuration = idleTickDuration;
            }
            refreshView();
            // This is reset to the current time after each batch, so a leftover fraction of a tick
            // is not carried to the next call.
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
        // beyond keyCodes.length give no message id (-1).
        if (currentEvent != -1 && !busy && eventSeen[currentEvent] == 0) {
            eventSeen[currentEvent] = 1;
            short event;
            if ((event = currentEvent) != -1 && event < keyCodes.length) {
                eventMessage = keyCodes[event];
            } else {
                eventMessage = -1;
            }
        }
        // nextEventTime holds the time away measured at load. An absence of a full day (86400000
        // ms) or more may pick a bonus message once, and the check is then disarmed with -1.
        if (nextEventTime >= 86400000L && !busy) {
            if (variables[10] == 0 && variables[11] == 0 && variables[12] == 0 && currentEvent != 13) {
                int pick = randomInt(bonusCodes.length);
                bonusMessage = bonusCodes[pick];
            }
            nextEventTime = -1L;
        }
        if (currentEvent != -1) {
            if (autoRepeat) {
                short event;
                lastEvent = event = currentEvent;
                startEvent((int) event, true);
            } else {
                short event;
                lastEvent = event = currentEvent;
                startEvent((int) event, false);
            }
            // Cleared so the event starts only once per update.
            currentEvent = -1;
        }
        // hidden and simulatedTime are meaningful only during an update, and -1 marks that no
        // simulation is running.
        hidden = false;
        simulatedTime = -1L;
    }

    /**
     * Writes the body, then wraps it as a short version, an int body length and the body. The
     * field order must match loadState2 read for read. IOExceptions and any failure while handing
     * over the data are swallowed, so a failed save is silent.
     */
    private static void saveState() {
        saveCounter = 0;
        try {
            saveStartMillis = System.currentTimeMillis();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The count is written as a short, so at most 32767 variables read back correctly.
            dos.writeShort(variables.length);
            for (int i = 0; i < variables.length; i++) {
                dos.writeInt(variables[i]);
            }
            dos.writeLong(playedTime);
            dos.writeLong(lastUpdateTime);
            dos.writeByte(difficulty);
            dos.writeInt(menuCount);
            dos.writeInt(extraCounter);
            // The counts are fixed: 10 history entries, 9 grid cells and 3 task slots. The arrays
            // must be at least that long.
            for (int i = 0; i < 10; i++) {
                dos.writeLong(historyTimes[i]);
                dos.writeShort(historyX[i]);
                dos.writeShort(historyY[i]);
                dos.writeBoolean(historyFlags[i]);
                dos.writeLong(historyKeyA[i]);
                dos.writeLong(historyKeyB[i]);
                dos.writeLong(historyKeyC[i]);
                dos.writeLong(historyKeyD[i]);
                dos.writeInt(historyValues[i]);
            }
            dos.writeBoolean(busy);
            dos.writeLong(deadlineTime);
            dos.writeLong(lastStatDuration);
            dos.writeLong(bestTime);
            dos.writeLong(lastWaitDuration);
            dos.writeLong(elapsedTime);
            dos.writeLong(elapsedBase);
            dos.writeLong(lastSpawn);
            dos.writeLong(lastGrant);
            dos.writeLong(lastReward);
            dos.writeInt(eventsA);
            dos.writeInt(eventsB);
            dos.writeInt(currentTick);
            dos.writeBoolean(noticeShown);
            dos.writeBoolean(hasPrompt);
            dos.writeBoolean(warningShown);
            dos.writeBoolean(bonusShown);
            dos.writeInt(streakCount);
            dos.writeLong(firstPlay);
            dos.writeLong(lastPlay);
            dos.writeLong(sessionStart);
            dos.writeLong(sessionTotal);
            dos.writeBoolean(hitFlag);
            dos.writeInt(lastDay);
            // The index is a byte, so this relies on eventSeen holding at most 127 entries.
            for (byte i = 0; i < eventSeen.length; i++) {
                dos.writeByte(eventSeen[i]);
            }
            dos.writeBoolean(completeFired);
            dos.writeInt(lastWeek);
            dos.writeInt(levelIndex);
            for (int i = 0; i < 9; i++) {
                dos.writeBoolean(gridLocked[i]);
                dos.writeByte(gridLevels[i]);
            }
            for (int i = 0; i < 3; i++) {
                dos.writeInt(taskTypes[i]);
                dos.writeBoolean(taskActive[i]);
                // A null task array is written as length 0 and comes back from loadState2 as an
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
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(baos2);
                dos2.writeShort(saveVersion);
                dos2.writeInt(body.length);
                dos2.write(body);
                byte[] saveData = baos2.toByteArray();
                setPrompt(true);
                saveBuffer = new byte[saveData.length];
                System.arraycopy(saveData, 0, saveBuffer, 0, saveData.length);
                saveGame();
                setPrompt(false);
                dos2.close();
                baos2.close();
            } catch (Exception _e) {}
            dos.close();
            baos.close();
        } catch (IOException _e) {
        }
    }

    /**
     * Returns false on any exception, including truncated or missing data, and fields read before
     * the failure keep their new values. Only variables, savedVariables and the per-slot task
     * arrays are created here. The history, event, grid and outer task arrays must already be
     * allocated.
     */
    private static boolean loadState2() {
        byte[] data = readGameData();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            variables = new int[dis.readShort()];
            // savedVariables starts as a copy of the loaded values.
            savedVariables = new int[variables.length];
            for (int i = 0; i < variables.length; i++) {
                variables[i] = dis.readInt();
                savedVariables[i] = variables[i];
            }
            playedTime = dis.readLong();
            lastUpdateTime = dis.readLong();
            difficulty = dis.readByte();
            menuCount = dis.readInt();
            extraCounter = dis.readInt();
            for (int i = 0; i < 10; i++) {
                historyTimes[i] = dis.readLong();
                historyX[i] = dis.readShort();
                historyY[i] = dis.readShort();
                historyFlags[i] = dis.readBoolean();
                historyKeyA[i] = dis.readLong();
                historyKeyB[i] = dis.readLong();
                historyKeyC[i] = dis.readLong();
                historyKeyD[i] = dis.readLong();
                historyValues[i] = dis.readInt();
            }
            busy = dis.readBoolean();
            deadlineTime = dis.readLong();
            lastStatDuration = dis.readLong();
            bestTime = dis.readLong();
            lastWaitDuration = dis.readLong();
            elapsedTime = dis.readLong();
            elapsedBase = dis.readLong();
            lastSpawn = dis.readLong();
            lastGrant = dis.readLong();
            lastReward = dis.readLong();
            eventsA = dis.readInt();
            eventsB = dis.readInt();
            currentTick = dis.readInt();
            noticeShown = dis.readBoolean();
            hasPrompt = dis.readBoolean();
            warningShown = dis.readBoolean();
            bonusShown = dis.readBoolean();
            streakCount = dis.readInt();
            firstPlay = dis.readLong();
            lastPlay = dis.readLong();
            sessionStart = dis.readLong();
            sessionTotal = dis.readLong();
            hitFlag = dis.readBoolean();
            lastDay = dis.readInt();
            for (byte i = 0; i < eventSeen.length; i++) {
                eventSeen[i] = dis.readByte();
            }
            completeFired = dis.readBoolean();
            lastWeek = dis.readInt();
            levelIndex = dis.readInt();
            for (int i = 0; i < 9; i++) {
                gridLocked[i] = dis.readBoolean();
                gridLevels[i] = dis.readByte();
            }
            for (int i = 0; i < 3; i++) {
                taskTypes[i] = dis.readInt();
                taskActive[i] = dis.readBoolean();
                int fc = dis.readInt();
                filterCounters[i] = new int[fc];
                for (int j = 0; j < fc; j++) {
                    filterCounters[i][j] = dis.readInt();
                }
                int tt = dis.readInt();
                taskTimes[i] = new long[tt];
                for (int j = 0; j < tt; j++) {
                    taskTimes[i][j] = dis.readLong();
                }
            }
            // This is the time away since the last saved update. updateSimulation shows a bonus
            // notice when it is at least a day.
            nextEventTime = updateElapsedTime() - lastUpdateTime;
            dis.close();
            bais.close();
            return true;
        } catch (Exception _e) {
            return false;
        }
    }

    /**
     * Returns true only when saved state was loaded. Otherwise it starts a new game, saves it and
     * returns false.
     */
    private static boolean resetState(boolean loadSaved) {
        // This condition is the same as loadSaved && loadState2().
        if (loadSaved && (!loadSaved || loadState2())) {
            refreshActiveEntries();
            return true;
        }
        // Zeroing happens only for an explicit new game. After a failed load, the variables keep
        // what loadState2 left in them.
        if (!loadSaved) {
            for (int i = 0; i < variables.length; i++) {
                variables[i] = 0;
                savedVariables[i] = 0;
            }
        }
        extraCounter = 0;
        playedTime = lastUpdateTime = updateElapsedTime();
        nextEventTime = -1L;
        lastStatDuration = 0L;
        bestTime = 0L;
        lastWaitDuration = 0L;
        elapsedTime = 0L;
        elapsedBase = 0L;
        lastSpawn = 0L;
        lastGrant = 0L;
        lastReward = 0L;
        eventsA = 0;
        eventsB = 0;
        currentTick = 0;
        noticeShown = false;
        hasPrompt = false;
        warningShown = false;
        bonusShown = false;
        streakCount = 0;
        firstPlay = 0L;
        lastPlay = 0L;
        sessionStart = 0L;
        sessionTotal = 0L;
        hitFlag = true;
        lastDay = 0;
        // Runs before the snapshot below, so savedVariables includes its changes.
        updateProjectiles(true, 1, true);
        completeFired = false;
        lastWeek = 0;
        taskTypes = new int[3];
        // The task arrays start empty (length 0) rather than null.
        taskTimes = new long[3][0];
        filterCounters = new int[3][0];
        taskActive = new boolean[3];
        gridLevels = new byte[9];
        gridLocked = new boolean[9];
        // The snapshot is taken before the difficulty offsets, so savedVariables excludes them.
        for (int i = 0; i < variables.length; i++) {
            savedVariables[i] = variables[i];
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
        // Difficulty 0 and 2 shift the starting values, and any other level keeps them. The values
        // are not clamped until the first batch runs.
        if (difficultyLevel == 0) {
            variables[9] += 50000;
            variables[3] += 20000;
            variables[6] += 10000;
            variables[2] += 25000;
            variables[7] -= 5000;
            variables[8] -= 10000;
            variables[5] -= 45000;
        }
        if (difficultyLevel == 2) {
            variables[9] -= 50000;
            variables[1] -= 5000;
            variables[2] -= 5000;
            variables[7] += 15000;
            variables[8] += 10000;
            variables[4] += 10000;
        }
        refreshActiveEntries();
        // The new game is saved at once.
        saveState();
        return false;
    }

    /**
     * Maps task types 0 to 8 to text ids, and any other type gives null. The weekly rotation only
     * produces 0 to 8.
     */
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
}
