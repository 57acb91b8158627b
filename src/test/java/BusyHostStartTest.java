/*
 * Checks that a start delayed by a blocked host event queue still ends with the canvas shown and
 * the splash in mode 0, not the pause screen. The startGame here replaces the base class's and
 * queues a one-second sleep on the display as soon as GameScreen has one.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start on a busy host: MicroEmulator runs the canvas's setCurrent late, while the game waits for it. */
public class BusyHostStartTest extends GameTestBase {
    /** Hides GameTestBase.startGame: the host's event queue is held up for a second as the game starts. */
    @BeforeClass
    public static void startGame() throws Exception {
        startHost();
        // Spins until GameScreen holds its Display, so the blocking task can be queued before the
        // canvas is shown.
        while (get("display") == null) {
            Thread.yield();
        }
        ((Display) get("display")).callSerially(() -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        });
    }

    @Test
    public void theCanvasEndsShownAndTheSplashComesUp() throws Exception {
        // Uses the same threadState value of 4 that GameTestBase.startGame waits for.
        waitFor("the splash, not the pause", () -> mode() == 0 && (Integer) get("threadState") == 4, 15000);
        // The half second lets any late hide or show notification land before the hidden bit is
        // read.
        Thread.sleep(500);
        assertEquals("hidden bit", 0, (Integer) get("visibilityFlags") & 1);
        assertEquals(0, mode());
    }
}
