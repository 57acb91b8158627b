/*
 * Starts a fresh game without the tutorial and checks its starting values. It then saves by
 * leaving, starts again over the save with the tutorial, and checks that the changed money was
 * replaced.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** New game without and with the tutorial, and a new game over a saved one. */
public class NewGameTest extends GameTestBase {
    @Test
    public void newGameThenNewGameOverTheSavedOneWithTheTutorial() throws Exception {
        toMainMenu();
        newGame();
        assertFalse("no tutorial", (Boolean) get("tutorialEnabled"));
        // The first timed rule sets the starting values of a fresh game.
        assertEquals(50000, stats()[0]);
        assertEquals(20000, stats()[9]);
        stats()[9] = 12345;
        press(SOFT_RIGHT);
        // Leaving the game saved it, so the main menu now offers to continue (item 0).
        waitMenuWith(0);
        choose(1);
        // A new game over a saved one asks first.
        dismissDialog();
        // dismissDialog has paged through the warning text, and item 0 of the question that
        // follows confirms.
        choose(0);
        waitFor("the tutorial question", () -> mode() == 7, 15000);
        choose(0);
        waitFor("the first tutorial page", () -> (Integer) get("tutorialStep") == 0 && mode() == 4, 15000);
        assertTrue((Boolean) get("tutorialEnabled"));
        // The tutorial pages step through to the game.
        for (int i = 0; i < 40 && mode() != 3; i++) {
            press(FIRE);
        }
        waitMode(3);
        assertEquals(-1, ((Integer) get("tutorialStep")).intValue());
        assertEquals("the new game starts from the starting values", 20000, stats()[9]);
    }
}
