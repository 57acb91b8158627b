/*
 * Moves played time forward a week at a time to hand out tasks, then drives the 3x3 grid's cursor.
 * It checks how each task settles when the next week comes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The 3x3 tasks grid: tasks handed out weekly, moving the cursor, a task's description, settling. */
public class TasksGridTest extends GameTestBase {
    @Test
    public void tasksAreHandedOutShownAndSettled() throws Exception {
        toMainMenu();
        newGame();
        long week = 604800000L;
        // A week of game time passes: the first group of tasks is handed out, with a notice.
        set("playedTime", (Long) get("playedTime") - week - 1000);
        passTicks(2);
        waitFor("the tasks", () -> ((boolean[]) get("taskActive"))[2], 5000);
        dismissDialogs();
        assertArrayEquals(new int[] {0, 1, 2}, (int[]) get("taskTypes"));
        press(POUND);
        waitMode(10);
        assertEquals(0, ((Integer) get("gridCursor")).intValue());
        press(RIGHT);
        press(DOWN);
        // Cells are numbered row by row, three per row: right from 0 gives 1, and down from 1
        // gives 4.
        assertEquals(4, ((Integer) get("gridCursor")).intValue());
        press(UP);
        press(UP);
        // Up from 4 gives 1, and up again wraps to 7, the same column in the bottom row.
        assertEquals("up from the top row wraps to the bottom", 7, ((Integer) get("gridCursor")).intValue());
        press(LEFT);
        press(LEFT);
        press(LEFT);
        // Three lefts from 7 go to 6, then wrap to 8, then back to 7, never leaving the bottom
        // row.
        assertEquals("left from the first column wraps in its row", 7, ((Integer) get("gridCursor")).intValue());
        press(FIRE);
        dismissDialog();
        waitMode(10);
        press(SOFT_RIGHT);
        waitMode(3);

        // A week later task 0 (kept) completes; task 1 fails (stat 5 stayed high), and so does
        // task 2 (action 56 was not used twice a day).
        stats()[5] = 90000;
        set("playedTime", (Long) get("playedTime") - week);
        passTicks(2);
        // taskTypes[0] becoming 3 shows that the second group has replaced the first.
        waitFor("the next group", () -> ((int[]) get("taskTypes"))[0] == 3, 5000);
        dismissDialogs();
        byte[] levels = (byte[]) get("gridLevels");
        // Levels read 1 for the completed task and 2 for each of the two failed ones.
        assertEquals(1, levels[0]);
        assertEquals(2, levels[1]);
        assertEquals(2, levels[2]);
    }
}
