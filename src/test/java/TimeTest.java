/*
 * Runs game time forward in three ways: ticks moved back while playing, an hour added to
 * elapsedMillis before continuing, and a stat pushed near its limit so that the ending rule fires.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Time passing: the timed rules, the catch-up after a long absence, and the game's end. */
public class TimeTest extends GameTestBase {
    @Test
    public void timedRulesCatchUpAndTheEnd() throws Exception {
        toMainMenu();
        newGame();
        int before = stats()[8];
        passTicks(10);
        // Ten ticks of +80 each give at least 800, the same gain per tick that RulesTest traces.
        waitFor("ten ticks", () -> stats()[8] >= before + 800, 5000);

        // Away for an hour: continuing shows the catch-up screen (mode 6) first.
        press(SOFT_RIGHT);
        waitMenuWith(0);
        int saved = stats()[8];
        set("elapsedMillis", (Long) get("elapsedMillis") + 3600 * 1000L);
        choose(0);
        waitMode(6);
        waitFor("the end of the catch-up", () -> mode() != 6, 15000);
        dismissDialogs();
        assertEquals(3, mode());
        assertTrue(stats()[8] > saved + 40000);

        // The rule that ends the game leads to the restart path and its message.
        dismissDialogs();
        // 99990 puts stat 8 within one tick's gain of 80 of 100000, the value the final check
        // requires a fresh game to stay below.
        stats()[8] = 99990;
        passTicks(1);
        waitFor("the game's end", () -> (Boolean) get("gameOver"), 5000);
        waitFor("the restart path", () -> !(Boolean) get("restartRequested"), 5000);
        dismissDialogs();
        assertEquals(3, mode());
        assertTrue("a fresh game", stats()[8] < 100000);
    }
}
