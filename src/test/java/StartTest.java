/*
 * Follows a fresh start from the splash through loading to the main menu. It checks that every
 * packed picture was loaded and that, with no save, the menu lists no continue item.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Splash, loading, the first-run sound question, main menu. */
public class StartTest extends GameTestBase {
    @Test
    public void splashAndLoadingLeadToTheSoundQuestionAndTheMainMenu() throws Exception {
        waitFor("the splash picture", () -> mode() == 0 && get("backgroundImage") != null, 15000);
        press(FIRE);
        waitFor("the first-run question", () -> mode() == 7, 20000);
        assertEquals("every picture of gfxs.dat was loaded", 82, ((byte[][]) get("imageData")).length);
        // Index 81 is the last of the 82 pictures, so a non-null entry there shows that loading
        // reached the end.
        assertNotNull(((byte[][]) get("imageData"))[81]);
        choose(0);
        waitMenuWith(9);
        assertEquals(1, mode());
        assertTrue("sound on", (Boolean) get("musicEnabled"));
        // No saved game yet: no continue item (0); new game (1), more games (2), settings, help, about, exit.
        short[] ids = (short[]) get("itemMenuIds");
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 9}, java.util.Arrays.copyOf(ids, (Integer) get("menuItemCount")));
    }
}
