import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the 3x3 tasks grid: moving the cursor and showing a task's description. */
public class TasksGridTest extends GameTestBase {
    @Test
    public void cursorMovesAndShowsTheTask() throws Exception {
        toMainMenu();
        newGame();
        press(POUND);
        waitMode(10);
        assertEquals(0, ((Integer) get("cursor2")).intValue());
        press(RIGHT);
        press(DOWN);
        assertEquals(4, ((Integer) get("cursor2")).intValue());
        press(UP);
        press(UP);
        assertEquals("up from the top row wraps to the bottom", 7, ((Integer) get("cursor2")).intValue());
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals("left from the first column wraps in its row", 7, ((Integer) get("cursor2")).intValue());
        press(FIRE);
        dismissDialog();
        waitMode(10);
    }
}
