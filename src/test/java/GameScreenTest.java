/*
 * Plays the game screen's keys in order. Left and right select a bar, fire opens the actions menu
 * through a shortcut, '#' opens the tasks grid, '*' reloads the screen, and the right soft key
 * returns to the main menu with the game saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The game screen: stat bar selection, '#' and '*', the right soft key back to the menu. */
public class GameScreenTest extends GameTestBase {
    @Test
    public void barsKeysAndBackToTheMenu() throws Exception {
        toMainMenu();
        newGame();
        assertEquals(-1, ((Integer) get("selectedBar")).intValue());
        press(LEFT);
        assertEquals("left from no bar wraps to the last bar", 7, ((Integer) get("selectedBar")).intValue());
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        // Four right presses from 7 end on 2, which fits a cycle that passes through no bar: 7,
        // -1, 0, 1, 2.
        assertEquals(2, ((Integer) get("selectedBar")).intValue());
        // Bar 2's shortcut opens the actions menu on the entry with code 37.
        press(FIRE);
        waitMenuWith(5004);
        assertEquals(5, mode());
        char[][] names = (char[][]) get("itemNames");
        int cursor = (Integer) get("cursorIndex");
        // Compares the label under the cursor with GameScreen's own text 37, fetched through call.
        assertArrayEquals((char[]) call("getText", 37), names[cursor]);
        press(SOFT_LEFT);
        waitMode(3);
        // '#' opens the tasks grid, and the right soft key comes back to the game.
        press(POUND);
        waitMode(10);
        press(SOFT_RIGHT);
        waitMode(3);
        // '*' reloads the game screen.
        set("frameTime", 0L);
        press(STAR);
        waitFor("the game screen reloaded", () -> (Long) get("frameTime") > 0, 5000);
        assertEquals(3, mode());
        press(SOFT_RIGHT);
        waitMenuWith(0);
        assertTrue("leaving the game saved it", (Boolean) call("hasSavedGame"));
    }
}
