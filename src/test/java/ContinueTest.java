/*
 * Saves a game by leaving it with the right soft key, changes the money in memory, then continues
 * from the main menu to prove the value is reloaded from storage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Continue a saved game; the state comes back from the "game" record. */
public class ContinueTest extends GameTestBase {
    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        toMainMenu();
        newGame();
        stats()[9] = 12345;
        press(SOFT_RIGHT);
        waitMenuWith(0);
        // What is in memory now is not what the record holds.
        stats()[9] = 1;
        choose(0);
        waitMode(3);
        assertEquals("money comes back from the record", 12345, stats()[9]);
    }
}
