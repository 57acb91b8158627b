/*
 * Toggles sound off and on and lowers the volume from the settings menu. It then clears both
 * fields and reloads the "config" record to show that the menu saved them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Settings: the sound toggle and the volume, kept in the "config" record. */
public class SettingsTest extends GameTestBase {
    @Test
    public void soundAndVolumeAreKept() throws Exception {
        toMainMenu();
        assertTrue((Boolean) get("musicEnabled"));
        choose(3);
        // Item -1 leaves settings, as choose(-1) later shows by returning to the main menu.
        waitMenuWith(-1);
        press(FIRE);
        assertFalse("sound toggled off", (Boolean) get("musicEnabled"));
        // The music fades out before the menu reads the next key.
        Thread.sleep(1500);
        press(FIRE);
        assertTrue("and on again", (Boolean) get("musicEnabled"));
        int level = (Integer) get("volumeLevel");
        // Down moves to the volume row, where left lowers the level.
        press(DOWN);
        press(LEFT);
        int lower = (Integer) get("volumeLevel");
        assertTrue("volume down", lower < level);
        choose(-1);
        waitMenuWith(9);
        // At the next start the "config" record brings them back.
        set("musicEnabled", false);
        set("volumeLevel", 0);
        assertTrue((Boolean) call("loadConfig"));
        assertTrue((Boolean) get("musicEnabled"));
        assertEquals(lower, ((Integer) get("volumeLevel")).intValue());
    }
}
