/*
 * Walks the main menu's help, about, more games and exit items. Each one either shows a dialog or
 * asks a question before it acts.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/** Help and about, more games, exit. */
public class DialogsTest extends GameTestBase {
    @Test
    public void helpAboutMoreGamesAndExit() throws Exception {
        toMainMenu();
        choose(4);
        dismissDialog();
        choose(5);
        dismissDialog();

        // More games asks, then makes the platform request and comes back to the menu.
        Thread before = (Thread) get("gameThread");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream saved = System.out;
        // Captures standard output, where the request shows up. The finally block restores it even
        // if a wait times out.
        System.setOut(new PrintStream(out, true));
        try {
            choose(2);
            waitFor("the question", () -> mode() == 7, 15000);
            choose(0);
            // The game thread is replaced while the request is handled, so the check compares
            // against the thread read before the question.
            waitFor("a new game thread", () -> get("gameThread") != before, 15000);
            waitMenuWith(9);
        } finally {
            System.setOut(saved);
        }
        assertFalse((Boolean) get("linkRequested"));
        waitFor("the request", () -> out.toString().contains("http://localhost:8080/more-games"), 5000);

        // Exit asks, then the MIDlet ends.
        Thread game = (Thread) get("gameThread");
        choose(9);
        choose(0);
        // Waits up to ten seconds for the game thread to finish after the exit confirmation.
        game.join(10000);
        assertFalse(game.isAlive());
        assertTrue((Boolean) get("exitFlag"));
        assertNull("the MIDlet was destroyed", get("gameThread"));
    }
}
