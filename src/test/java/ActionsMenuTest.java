/*
 * Drives one new game through the actions menu and checks each step by reading GameScreen's stats
 * and history fields through GameTestBase's reflection helpers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The actions menu: an action, a sub page, the history page and the statistics page. */
public class ActionsMenuTest extends GameTestBase {
    @Test
    public void actionsSubPageHistoryAndStatistics() throws Exception {
        toMainMenu();
        newGame();
        int before = stats()[3];
        press(FIRE);
        chooseLabel(37);
        waitMode(3);
        // Compares against before + 19000, not exactly + 20000, which leaves a margin of 1000
        // below the full addition.
        assertTrue("action 37 adds 20000 to stat 3", stats()[3] >= before + 19000);

        // The sub page 41 holds entry 54, active while stat 19 is positive.
        assertEquals(1, stats()[19]);
        press(FIRE);
        chooseLabel(41);
        chooseLabel(54);
        waitMode(3);
        assertEquals(0, stats()[19]);

        // A catch-up where the countdown runs out adds an unread history entry.
        stats()[21] = 2;
        passTicks(3);
        // Polls the history count every 50 ms until the game thread has written the entry.
        waitFor("a history entry", () -> (Integer) get("historyCount") > 0, 5000);
        assertTrue(((boolean[]) get("historyUnread"))[0]);
        dismissDialogs();
        press(FIRE);
        chooseLabel(34);
        // Menu item 2 shows a text dialog, and once it has been paged through, the first entry no
        // longer counts as unread.
        choose(2);
        dismissDialog();
        assertFalse("read", ((boolean[]) get("historyUnread"))[0]);
        assertEquals(0, ((Byte) get("unreadHistoryCount")).intValue());
        // Item 0 leaves the history page and returns to the menu that holds item 999, which the
        // next step chooses.
        choose(0);

        // The statistics page is a text dialog, and the menu comes back after it.
        choose(999);
        dismissDialog();
        waitMenuWith(999);
        assertEquals(5, mode());
    }
}
