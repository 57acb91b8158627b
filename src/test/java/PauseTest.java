/*
 * Calls the canvas's hideNotify and showNotify directly, as the platform would. It checks that
 * hiding moves the game to pause mode 9 and that resuming asks a question before play goes on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Pause and resume, with the question shown when the game screen resumes. */
public class PauseTest extends GameTestBase {
    @Test
    public void hideShowsThePauseAndResumeAsks() throws Exception {
        toMainMenu();
        newGame();
        Object canvas = get("canvasInstance");
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        waitMode(9);
        assertEquals(3, ((Integer) get("threadState")).intValue());
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        // Back in the game screen, the game asks whether to go on (0) or to the main menu (1).
        waitMenuWith(1);
        choose(0);
        waitMode(3);
        assertEquals(4, ((Integer) get("threadState")).intValue());
    }
}
