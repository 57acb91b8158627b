import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Игровой экран: логика задач, загрузка ресурсов и паков, меню и диалоги.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int screenMode = 0;
    private static int scale = 1;
    private static int phase = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int selectedSlot = -1;
    private static int pendingSlot = -1;
    private static int targetSlot = -1;
    private static int previousSlot = -1;
    private static int frameInterval = 20;
    private static int maxLevel = 100;
    private static short savedCode;
    private static long savedTime;
    private static short[][] shortGrid;
    private static short[] shortRow;
    private static short[][] auxGrid;
    private static int[] extraTextIds = {-1, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    private static int[] sequenceIds = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    /* Индексы текстов с названиями задач */
    private static int[] itemIds = {262, 266, 261, 267, 264, 263, 269, 268, 265};
    private static int tickCount;
    private static Vector pendingQueue = new Vector();
    private static int lastEventTick = -5999;
    private static int markedX = -1;
    private static int markedY = -1;
    private static int activeItem = -1;
    private static int queuedTarget = -1;
    private static int testItemIndex;
    private static long lastAnimTime;
    private static int firstItem;
    private static boolean dirty2;
    private static int listPanelHeight;
    private static int pendingTarget;
    private static boolean layoutDirty;
    private static int maxVisibleItems;
    private static int listTop;
    private static boolean hintsShown;
    private static boolean musicEnabled;
    private static int settingsLevel;
    private static String[] textCache;
    private static int[] stats;
    private static long elapsedBase;
    private static int eventsB;
    private static int currentTick;
    private static long offset;
    private static int[] taskTypes;
    private static long[][] taskTimes;
    private static int[][] filterCounters;
    private static boolean[] taskActive;
    private static byte[] gridLevels;
    private static int[] packOffsets;
    private static DataInputStream inputStream;
    private static int packPosition;
    private static String packName;
    private static char[] titleOverride;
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
    private static boolean closeRequested;
    private static int menuResult;
    private static boolean confirmRequested;
    private static int dialogTarget;
    private static long promptStartMillis;
    private static int activeCommand;
    private static int lastCommand;
    private static boolean initialized;
    private static GameMidlet midlet;
    private static long frameStartTime;
    private static int screenHeight;
    private static volatile int gameKeyCode;
    private static volatile int keyAction;

    /**
     * Отметить задачу выполненной и вывести сообщение.
     * @param taskIndex индекс задачи (0..2)
     */
    private static void completeTask(int taskIndex) {
        // The heading is followed by one backslash, while describeTask puts two between its
        // sections.
        StringBuffer message = new StringBuffer(new String(getText(293)) + "\\");
        message.append(" " + getTaskName(taskTypes[taskIndex]));
        int completedBefore = 0;
        int completedAfter = 0;
        for (int i = 0; i < 9; i++)
            if (gridLevels[i] == 1) completedBefore++;
        taskActive[taskIndex] = false;
        // gridLevels is indexed by task type (0..8), not by slot: 1 means completed and 2 means
        // failed.
        gridLevels[taskTypes[taskIndex]] = 1;
        for (int i = 0; i < 9; i++)
            if (gridLevels[i] == 1) completedAfter++;
        enqueueMessage(message.toString());
        StringBuffer tierMessage = new StringBuffer();
        tierMessage.append(getText(270));
        tierMessage.append(' ');
        // The tier message is queued only when the count actually grew and reached 3, 6 or 9.
        // Completing an already completed task type adds nothing.
        if (completedAfter > completedBefore) {
            if (completedAfter == 3) tierMessage.append(getText(272));
            if (completedAfter == 6) tierMessage.append(getText(273));
            if (completedAfter == 9) tierMessage.append(getText(274));
            /* Сообщаем о новом уровне за каждые три выполненные задачи */
            if (completedAfter > 0 && completedAfter % 3 == 0) enqueueMessage(tierMessage.toString());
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
        // Marks the task type as failed, which describeTask shows once no slot is active.
        gridLevels[taskTypes[taskIndex]] = 2;
        enqueueMessage(message.toString());
    }
    /**
     * Проверить условие выполнения/провала задачи.
     * @param taskIndex индекс задачи (0..2)
     */
    private static void checkTaskProgress(int taskIndex) {
        // A nonzero stats[10] fails every active task first, so the switch below then sees this
        // task as inactive.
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
                    // Integer division by 86400000 puts both times into periods of that length.
                    // When the period changes, a counter still above zero fails the task;
                    // otherwise the counter is reset to 2 and the start time is restamped.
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
                        // 360000000.
                        if ((time = (long)(elapsedBase + offset - taskTimes[taskIndex][0])) < 0) time = 0;
                        if (360000000 - time <= 0) completeTask(taskIndex);
                        if (stats[6] > 70000) failTask(taskIndex);
                        if (stats[1] < 40000) failTask(taskIndex);
                    }
                    break;
                case 7:
                    // counters[0] holds the start tick and counters[1] holds the starting
                    // stats[0]. The task fails after 100000 ticks, or when stats[0] falls more
                    // than 15000 below its start value.
                    if (currentTick - filterCounters[taskIndex][0] > 100000) failTask(taskIndex);
                    if (filterCounters[taskIndex][1] - 15000 > stats[0]) failTask(taskIndex);
                    break;
                case 8:
                    if (stats[2] < 40000) failTask(taskIndex);
                    // Same period rule as task type 2, but the counter is reset to 3.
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
     * @param taskIndex индекс задачи (0..8)
     * @return строка с описанием, или null
     */
    private static String describeTask(int taskIndex) {
        String descrComplete = null;
        try {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(getText(itemIds[taskIndex]));
            stringBuffer.append("\\\\");
            {
                int activeIdx = -1;
                /* Получаем индекс принятой задачи */
                for (int i = 0; i < 3; i++)
                    if (taskIndex == taskTypes[i] && taskActive[i]) activeIdx = i;
                if (activeIdx >= 0) {
                    /* Принята данная задача */
                    stringBuffer.append(getText(304));
                    String buf;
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
                                if ((time = (long)(elapsedBase + offset - taskTimes[activeIdx][0])) < 0) time = 0;
                                // Remaining time is clamped to [0, 360000000], so formatTime never
                                // gets a negative value.
                                if (time > 360000000) time = 360000000;
                                buf = "\\\\" + new String(getText(295)) + " " + formatTime(360000000 - time, true);
                            }
                            stringBuffer.append(buf);
                            break;
                        case 6:
                            {
                                long time = eventsB + stats[14] - filterCounters[activeIdx][0];
                                int pending = filterCounters[activeIdx][1] - currentTick;
                                if (time < 0) time = 0;
                                // Remaining is (360000 - (elapsed + pending)) / 1000. For example,
                                // elapsed 100000 with pending 20000 shows 240.
                                stringBuffer.append("\\\\" + new String(getText(296)) + " " +
                                        (360000L - (time + pending)) / 1000L);
                            }
                            break;
                        case 7:
                            {
                                int time = -(stats[0] - filterCounters[activeIdx][1]);
                                // This rounds half up using the hundreds digit. For example, 12500
                                // shows 13 and 12499 shows 12. Negative values truncate toward
                                // zero.
                                int round = (time / 1000);
                                if ((time / 100) % 10 >= 5) round++;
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
                    if (gridLevels[taskIndex] == 2) /* задача провалена */
                        stringBuffer.append(getText(302));
                    if (gridLevels[taskIndex] == 1) /* задача выполнена */
                        stringBuffer.append(getText(301));
                    if (gridLevels[taskIndex] == 0) /* задача не взята */
                        stringBuffer.append(getText(303));
                }
                descrComplete = stringBuffer.toString();
            }
        } catch (Exception e) {
        }
        return descrComplete;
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
        // Example: 5 completed tasks give tier 1, and all 9 give tier 3.
        if (numCompletions < 3) return 0;
        if (numCompletions < 6) return 1;
        if (numCompletions < 9) return 2;
        return 3;
    }
    /**
     * Прочитать ресурс/элемент пака как байты.
     * @param resource имя ресурса/пака
     * @param offset индекс элемента в паке или -1 для отдельного ресурса
     * @return массив байт
     */
    private static byte[] loadResourceBytes(String resource, int offset) {
        byte[] data;
        // A non-negative offset is an entry index in a pack. Otherwise the whole named resource is
        // read.
        if (offset >= 0) return readPackEntry(resource, offset);
        else data = readResource(resource);
        return data;
    }
    /**
     * Прочитать отдельный ресурс по имени.
     * @param resource имя ресурса
     * @return массив байт
     */
    private static final byte[] readResource(String resource) {
        setOverlayImage(0);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            InputStream is = midlet.getClass().getResourceAsStream(resource);
            int b;
            while ((b = is.read()) != -1) baos.write(b);
            is.close();
        } catch (Exception e) {
            /* Игнорируем */
        }

        setOverlayImage(-1);
        return baos.toByteArray();
    }
    private static DataInputStream openResourceStream(String resource, int offset) {
        setOverlayImage(0);
        setOverlayImage(-1);
        // offset is not read here, and the stream always starts at the beginning of the resource.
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
        Image img_loadImage = null;
        // Missing or empty data gives a null image instead of calling createImage.
        img_loadImage = (data == null || data.length == 0) ? null : Image.createImage(data, 0, data.length);
        return img_loadImage;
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
        // Reopening the same pack is a no-op and keeps the current stream position.
        if (resource.equals(packName)) return;
        try {
            if (inputStream != null) inputStream.close();
            packName = resource;
            inputStream = new DataInputStream(midlet.getClass().getResourceAsStream(packName));
            // The three header bytes before the offset table are skipped unread.
            inputStream.skip(3);

            /* Читаем таблицу смещений: первое значение - её размер в байтах */
            packOffsets = new int[(packPosition = inputStream.readInt()) >> 2];
            // Entry 0 starts right after the table. Entry i spans packOffsets[i] up to
            // packOffsets[i + 1], so the last readable item is packOffsets.length - 2.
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
        setOverlayImage(0);
        byte[] data = null;
        try {
            boolean reopened = false;
            String reopenPath = packName;

            // The pack is opened when there is no stream, no known position, or a different pack
            // name.
            if (inputStream == null || packPosition == -1 ||
                    resource.equals(reopenPath) == false) {
                openPack(resource);
                reopened = true;
            }

            int from = packOffsets[itemId], to = packOffsets[itemId + 1];
            // The stream only moves forward. An entry behind the current position needs the pack
            // reopened from the start, and clearing packName stops openPack from returning early
            // on the same name.
            if (from < packPosition) {
                /* Поток уже прошёл нужное место: сбрасываем имя, чтобы пак открылся заново с начала */
                packName = null;
                openPack(resource);
            }

            // The skip is relative: the distance from the current position to the entry start.
            inputStream.skip(from - packPosition);

            data = new byte[to - from];
            inputStream.readFully(data); /* чтение */
            // packPosition must always match the stream position, or the next relative skip lands
            // on the wrong bytes.
            packPosition = to;

            // A pack opened only for this read is closed, and the pack that was open before is
            // reopened from its start.
            if (reopened) {
                closePack();
                if (reopenPath != null) {
                    openPack(reopenPath);
                } /* возвращаем предыдущий */
            }
        } catch (Exception e) {
        }
        // A garbage collection is requested after every pack read.
        System.gc();
        setOverlayImage(-1);
        return data;
    }
    /**
     * Подготовить пустое меню на 26 пунктов.
     * @param count55 не используется
     */
    private static void initMenu(int count55) {
        setOverlayImage(3);
        setOverlayImage(-1);
        {
            // A menu holds at most 26 items, and addMenuItem does not check this bound.
            itemNames = new char[26][];
            menuTypes = new short[26];
            itemColors2 = new int[26];
            itemKinds = new byte[26];
            itemFlags = new short[26];
            itemRanges = new int[26];
            itemActions = new int[26];
            hoverItem = -1;
            itemDisabled = new boolean[26];
            cursorIndex = -1;
            itemCount2 = 0;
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
     * @param helpId индекс помощи/описания
     * @param isActive строка выбрана по умолчанию
     */
    private static void addMenuItem(int menuId, char[] label, int helpId, boolean isActive) {
        // initMenu must have run first, since runMenu releases these arrays when it closes. The
        // item kind stays 0, as set by initMenu.
        menuTypes[itemCount2] = (short)menuId;
        // helpId is narrowed to 16 bits before it is stored.
        itemColors2[itemCount2] = (short)helpId;
        itemActions[itemCount2] = -1;
        itemNames[itemCount2] = label;
        if (isActive) cursorIndex = itemCount2;
        itemCount2++;
    }
    /**
     * Добавить пункт меню со значением.
     * @param menuId действие, возвращаемое при выборе
     * @param label текст заголовка
     * @param helpId индекс описания
     * @param value текущее значение
     * @param isActive строка выбрана по умолчанию
     */
    private static void addMenuItemWithValue(int menuId, char[] label, int helpId, int value, boolean isActive) {
        menuTypes[itemCount2] = (short)menuId;
        itemColors2[itemCount2] = (short)helpId;
        itemActions[itemCount2] = -1;
        itemNames[itemCount2] = label;
        // Kind 4 rows are selectable like plain rows and carry a value narrowed to 16 bits.
        itemKinds[itemCount2] = 4;
        itemFlags[itemCount2] = (short)value;
        if (isActive) cursorIndex = itemCount2;
        itemCount2++;
    }
    /**
     * Сделать пункты меню с id 1 доступными или недоступными.
     * @param menuType не используется
     * @param enabled при false пункты становятся недоступными
     */
    private static void setItemsHidden(int menuType, boolean enabled) {
        for (int i = 0; i < itemCount2; i++)
            if (menuTypes[i] == 1) itemDisabled[i] = !enabled;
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
        int visibleItemCount = itemCount2;
        listPanelHeight = 0;
        if (visibleItemCount > maxVisibleItems) {
            listPanelHeight = 22;
            visibleItemCount = maxVisibleItems;
        }
        listPanelHeight += visibleItemCount * 30;
        // The shift has the lowest precedence, so the whole sum is halved to centre the list.
        // Example: screenHeight 320 with 12 items and maxVisibleItems 8 gives a panel of 22 + 240
        // = 262, so listTop is (320 - 23 + 11 - 262) >> 1 = 23.
        listTop = screenHeight - 23 + (itemCount2 > visibleItemCount ? 11 : 0) - listPanelHeight >> 1;

        layoutDirty = true;
        int preferredIndex = -1;
        // The scan runs backwards so that the lowest matching index wins.
        for (int i = itemCount2 - 1; i >= 0; i--)
            if (menuTypes[i] == preferredId) preferredIndex = i;
        // An empty menu returns -1 at once, without reading input and without releasing the item
        // arrays.
        if (itemCount2 <= 0) {
            return -1;
        }
        visibleCount = itemCount2;
        // With no default item, the cursor goes to the first enabled item, or to 0 if all are
        // disabled.
        if (cursorIndex < 0) {
            for (int i = 0; i < itemCount2; i++) {
                if (!itemDisabled[i]) {
                    cursorIndex = i;
                    break;
                }
            }
            if (cursorIndex < 0) cursorIndex = 0;
        }

        closeRequested = false;
        menuResult = -1;
        clearKeyState();
        lastCommand = -1;
        slideListIn(true);
        int timeStep = 50;
        while (!closeRequested) {
            /* Таймер */
            frameStartTime = System.currentTimeMillis();
            boolean keyProcessed = true;
            int savedGameKey = gameKeyCode;
            int savedKeyAction = keyAction;
            // Action 11 is dropped when no dialog is open and no target is pending.
            if ((keyAction != 0 || gameKeyCode != 0) && 11 == keyAction && dialogMode == 0 && pendingTarget == -1) {
                keyAction = 0;
            }
            switch (keyAction) {
                case 1:
                    // The cursor wraps at both ends of the list.
                    if (dialogMode != 3) {
                        if (--cursorIndex < 0) cursorIndex = itemCount2 - 1;
                    }
                    break;
                case 3:
                    if (dialogMode != 3) {
                        if (++cursorIndex >= itemCount2) cursorIndex = 0;
                    }
                    break;
                case 2:
                case 4:
                    if (dialogMode != 3) {
                        if ((itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3) &&
                                !itemDisabled[cursorIndex]) {
                            // If the held game key is not this direction, keyAction is cleared, so
                            // the value does not move this frame.
                            if (gameKeyCode != keyAction) keyAction = 0;
                            int step = (int)itemFlags[cursorIndex];
                            // The high 16 bits of itemRanges hold the maximum, and the low 16
                            // bits, sign-extended, hold the minimum. For example, (100 << 16) | 0
                            // gives the range 0..100.
                            int maxX = (int)(itemRanges[cursorIndex] >> 16);
                            int minX = (int)(short)itemRanges[cursorIndex];
                            int menuId = (int)menuTypes[cursorIndex];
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
                            // A held key changes the value only once every tickDelay ms: 300 ms by
                            // 1, or 50 ms by 10 for id 1.
                            if ((System.currentTimeMillis() - lastAnimTime) > tickDelay &&
                                    (itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3)) {
                                lastAnimTime = System.currentTimeMillis();
                                delta = increment;
                            }
                            if (keyAction == 4 && step > minX) {
                                if ((step -= delta) < minX) step = minX;
                            }
                            if (keyAction == 2 && step < maxX) {
                                if ((step += delta) > maxX) step = maxX;
                            }
                            itemFlags[cursorIndex] = (short)step;
                            if (itemActions[cursorIndex] >= 0) {
                                int en = itemActions[cursorIndex];
                                switch (en) {
                                    case 1:
                                        settingsLevel = step;
                                        setPlayerVolume(true, step);
                                        setPlayerVolume(false, step);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Leaving the key state in place lets a held key keep changing the
                            // value on later frames.
                            keyProcessed = false;
                        }
                    }
                    break;
                case 9:
                case 10:
                    // Slider rows ignore the confirm key.
                    if (itemKinds[cursorIndex] == 2 || itemKinds[cursorIndex] == 3) break;
                    // In dialog mode 3, confirming always picks item 0, whatever the cursor is on.
                    if (dialogMode == 3) {
                        if (!itemDisabled[0]) {
                            menuResult = (int)menuTypes[0];
                            closeRequested = true;
                        }
                    } else {
                        switch (itemKinds[cursorIndex]) {
                            case 0:
                            case 2:
                            case 3:
                            case 4:
                                if (!itemDisabled[cursorIndex]) {
                                    menuResult = (int)menuTypes[cursorIndex];
                                    closeRequested = true;
                                }
                                break;
                            case 1:
                                if (!itemDisabled[cursorIndex]) {
                                    // Toggle rows flip their flag between 0 and 1.
                                    itemFlags[cursorIndex] = (short)(1 - ((int)itemFlags[cursorIndex]));
                                    if (itemActions[cursorIndex] >= 0) {
                                        int en = itemActions[cursorIndex];
                                        boolean val = (int)itemFlags[cursorIndex] == 1;
                                        switch (en) {
                                            case 0:
                                                layoutDirty = true;
                                                musicEnabled = val;
                                                hintsShown = val;
                                                if (val) {
                                                    queuedTarget = -1;
                                                    activeItem = -1;
                                                    playMusic(0);
                                                    playSound(14);
                                                } else {
                                                    fadeOutAndStop();
                                                }
                                                // Items with id 1 can be selected only while music
                                                // is on.
                                                setItemsHidden(1, musicEnabled);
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
                    // The shortcut key picks the first item whose id equals preferredId, and only
                    // if one exists.
                    if (preferredIndex >= 0) {
                        menuResult = menuTypes[preferredIndex];
                        closeRequested = true;
                        cursorIndex = preferredIndex;
                        closeRequested = true;
                    }
                    break;
                default:
                    break;
            }
            if (keyProcessed) {
                clearKeyState();
            } else {
                /* Удерживаемая клавиша продолжает менять значение */
                gameKeyCode = savedGameKey;
                keyAction = savedKeyAction;
            }
            maybeRunEvent();
            {
                /* Синхронизируем значения пунктов с текущими настройками */
                for (int i = 0; i < itemCount2; i++) {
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
                            itemFlags[i] = (short)(val ? 1 : 0);
                        } else {
                            switch (itemActions[i]) {
                                case 1:
                                    itemFlags[i] = (short)settingsLevel;
                                    break;
                                default:
                                    itemFlags[i] = 0;
                                    break;
                            }
                        }
                    }
                }
            }
            if (!closeRequested) {
                if (titleOverride != null) {
                    // Extra input handling runs only while titleOverride is set.
                    handleInput(timeStep, 0);
                }
            }
            renderScreen();
            timeStep = frameDelta();
        }
        slideListIn(false);
        // The item arrays are released here, so initMenu must run again before the next menu is
        // built.
        itemNames = null;
        itemColors2 = null;
        itemKinds = null;
        itemRanges = null;
        itemActions = null;
        setDialogText(null, -1, -1);
        itemDisabled = null;
        // confirmRequested is true when the chosen id equals the shortcut item's id.
        if (preferredIndex >= 0) confirmRequested = menuResult == menuTypes[preferredIndex];
        // menuTypes and itemFlags are released only when initMenu set initialized.
        if (initialized) {
            menuTypes = null;
            itemFlags = null;
            itemCount2 = 0;
        }
        frameStartTime = System.currentTimeMillis();
        dirty2 = false;
        return menuResult;
    }
    /**
     * Запустить вспомогательный диалог.
     * @param title заголовок диалога
     * @param mode режим ввода или -1 для режима по умолчанию
     * @param action id действия подтверждения
     */
    private static void runSubMenu(char[] title, int mode, int action) {
        setDialogText(title, 2, action);
        dialogTarget = mode;
        // A mode of -1 targets testItemIndex.
        if (mode == -1) dialogTarget = testItemIndex;
        // The key state is cleared, but a held activeCommand key is put back so the press is not
        // lost.
        boolean keyWasPressed = keyAction == activeCommand;
        clearKeyState();
        if (keyWasPressed) keyAction = activeCommand;
        lastCommand = -1;
        promptStartMillis = System.currentTimeMillis();
        closeRequested = false;
        confirmRequested = false;
        // The loop runs until closeRequested is set during input handling.
        while (!closeRequested) {
            {
                /* Таймер */
                frameStartTime = System.currentTimeMillis();
            }
            handleInput(mode, 2);
            maybeRunEvent();
            renderScreen();
            frameDelta();
        }
        {
            maybeRunEvent();
        }
        lastCommand = -1;
        setDialogText(null, -1, -1);
        /* Таймер */
        frameStartTime = System.currentTimeMillis();
        // A held activeCommand key is kept across clearing here as well.
        keyWasPressed = keyAction == activeCommand;
        clearKeyState();
        if (keyWasPressed) keyAction = activeCommand;
    }
}
