/*
 * Calls GameScreen's private logic directly through call, on a game reset before every test, and
 * checks the results in the static fields. Condition and op code is fed in as hand-built byte
 * arrays, so each test spells out its encoding byte by byte. The catch-up, task and save tests
 * instead move clock fields back, or write state and read it back through the game's own storage
 * methods.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Random;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, run through GameScreen's own methods in a started game that waits
 * in its main menu: the condition and op interpreter, actions, the catch-up, saving,
 * time formatting, text layout and the resource readers.
 */
public class RulesTest extends GameTestBase {
    @BeforeClass
    public static void toTheMenu() throws Exception {
        toMainMenu();
    }

    @Before
    public void freshGame() {
        set("gameOver", false);
        // gameOver is cleared first because one test here ends the game, and resetState then
        // restores the starting values.
        call("resetState", false);
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Lets byte codes be written as plain ints; the cast keeps only the low eight bits.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static int condition(int per, int... code) {
        // Returns the interpreter's verdict. The tests read 2 as pass, 0 as fail and 1 as a failed
        // roll that picks the alternate branch.
        return (Integer) call("evaluateCondition", bytes(code), 1, 0, per);
    }

    static int entry(int code) {
        short[] codes = (short[]) get("entryTextIds");
        // Maps an entry's text id to its index, because stepEntry takes the index rather than the
        // code.
        for (int i = 0; i < codes.length; i++) if (codes[i] == code) return i;
        throw new AssertionError(code);
    }

    @Test
    public void conditionsPassFailOrPickTheAlternateBranch() {
        stats()[5] = 7;
        // Stat 5 stays at 7 while only the value bytes change, so any change in the result comes
        // from the comparison alone.
        assertEquals(2, condition(1, 3, 0, 5, 0, 0, 0, 7));
        assertEquals(0, condition(1, 3, 0, 5, 0, 0, 0, 8));
        assertEquals(2, condition(1, 4, 0, 5, 0, 0, 0, 7, 0, 0, 0, 7));
        assertEquals(0, condition(1, 4, 0, 5, 0, 0, 0, 8, 0, 0, 0, 9));
        // A threshold of 0 always fails the roll, 127 never does for a roll of 0..99.
        assertEquals(1, condition(1000, 5, 0));
        assertEquals(2, condition(1000, 5, 127));
        // Cooldown: passes only once more than the given time has gone since the last run.
        ((long[]) get("lastRunTimes"))[0] = System.currentTimeMillis();
        // The check fails right after a run and passes 20 s after one, so the cooldown encoded in
        // the trailing bytes lies between those two times.
        assertEquals(0, condition(1, 0, 0, 0, 0, 0, 0, 0, 0x27, 0x10));
        ((long[]) get("lastRunTimes"))[0] = System.currentTimeMillis() - 20000;
        assertEquals(2, condition(1, 0, 0, 0, 0, 0, 0, 0, 0x27, 0x10));
    }

    @Test
    public void opsSetAddScaleAndEndTheGame() {
        stats()[3] = 100;
        stats()[4] = 5;
        stats()[6] = 0;
        // stats[3] = 40; stats[3] += 2; stats[2] = stats[4]; stats[6] += stats[4] * 3
        call("runOps", bytes(6, 0, 3, 0, 0, 0, 0, 40, 7, 0, 3, 0, 0, 0, 0, 2, 9, 0, 2, 0, 0, 4, 8, 0, 6, 0, 0, 4, 3), 4, 0, false);
        assertEquals(42, stats()[3]);
        assertEquals(5, stats()[2]);
        assertEquals(15, stats()[6]);
        // Eleven player commands on one slow tick fill the ten history slots and stop there.
        set("isSlowTick", true);
        set("historyLength", (byte) 0);
        // historyLength was reset to 0 just before, so the count of 10 comes from these eleven
        // calls alone.
        for (int i = 0; i < 11; i++) call("runOps", bytes(0, 0, 1), 1, 0, true);
        set("isSlowTick", false);
        call("saveHistory");
        assertEquals(10, ((Byte) get("historyLength")).intValue());
        // Marker 12 makes an addition pending instead of direct.
        call("runOps", bytes(7, 0, 3, 12, 0, 0, 0, 9), 1, 0, false);
        assertEquals(42, stats()[3]);
        assertEquals(9, ((int[]) get("pendingDeltas"))[3]);
        // Op 5 ends the game and skips the ops after it.
        call("runOps", bytes(5, 6, 0, 3, 0, 0, 0, 0, 1), 2, 0, false);
        assertTrue((Boolean) get("gameOver"));
        assertTrue((Boolean) get("restartRequested"));
        // Stat 3 is still 42, which shows that the set-to-1 op after op 5 never ran.
        assertEquals(42, stats()[3]);
        set("restartRequested", false);
    }

    @Test
    public void actionsRunTheirPartsAndAreClamped() {
        stats()[3] = 95000;
        stats()[6] = 80000;
        int one = stats()[1];
        // 95000 plus action 37's addition of 20000 would be 115000, and the clamp stops it at
        // 100000.
        call("stepEntry", entry(37));
        assertEquals("clamped at the top of its range", 100000, stats()[3]);
        assertEquals("the second part runs while stat 6 is high", one - 5000, stats()[1]);
        assertEquals(120, ((Short) get("pendingMessageId")).intValue());
        // Action 61 rolls its random branch: with this seed the roll fails and the alternate ops run.
        set("random", new Random(7));
        int zero = stats()[0];
        call("stepEntry", entry(61));
        assertEquals(zero + 5000, stats()[0]);
        // An inactive action does nothing: action 40 needs stat 15 at 1.
        int seven = stats()[7];
        call("stepEntry", entry(40));
        assertEquals(seven, stats()[7]);
        // While menuCount is set, no action and no kind is listed.
        call("refreshActiveEntries");
        boolean anyKind = false;
        for (boolean kind : (boolean[]) get("activeSet")) anyKind |= kind;
        assertTrue(anyKind);
        set("menuCount", 1);
        call("refreshActiveEntries");
        set("menuCount", 0);
        assertEquals(0, ((short[]) call("collectActiveTextIds", -1)).length);
    }

    @Test
    public void catchUpRunsInBatchesAndScalesEachTick() {
        stats()[21] = 60;
        int eight = stats()[8];
        set("lastUpdateTime", (Long) call("updateElapsedTime") - 23 * 5637L - 100);
        call("updateSimulation");
        // Stat 8 gains 80 per tick: 23 * 80 = 1840.
        assertEquals("23 ticks of +80", eight + 23 * 80, stats()[8]);
        // Stat 21 drops by one per batch, not per tick. 23 ticks in batches of 10, 10, 1, 1 and 1
        // make five batches, and 60 - 5 = 55.
        assertEquals("batches of 10, 10, 1, 1, 1", 55, stats()[21]);
        assertFalse((Boolean) get("simulating"));
    }

    @Test
    public void aSavedGameLoadsBack() {
        stats()[9] = 4321;
        ((int[]) get("taskTypes"))[1] = 7;
        set("historyCount", 3);
        // Writes the "game" record, after which the three fields are overwritten so that only
        // loadState can bring them back.
        call("saveState");
        stats()[9] = 0;
        ((int[]) get("taskTypes"))[1] = 0;
        set("historyCount", 0);
        assertTrue((Boolean) call("loadState"));
        assertEquals(4321, stats()[9]);
        assertEquals(7, ((int[]) get("taskTypes"))[1]);
        assertEquals(3, ((Integer) get("historyCount")).intValue());
        // A "game" store whose write added no record loads as no game.
        call("openRecordOutput", "game", false);
        call("commitRecord");
        assertFalse((Boolean) call("loadState"));
    }

    @Test
    public void timesAreFormattedWithOrWithoutDays() {
        // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second. With true it shows 25 total hours
        // as 25:01, with false it shows a day count as 1 01:01, and neither shows seconds.
        assertEquals("25:01", call("formatTime", 90061000L, true));
        assertEquals("1 01:01", call("formatTime", 90061000L, false));
    }

    @Test
    public void textIsLaidOutInPages() {
        char[] help = (char[]) call("getText", 12);
        // The returned array is the layout state that isExhausted and layoutLines take, and each
        // layoutLines call moves it on by one page.
        int[] layout = (int[]) call("layoutText", help, '\0', 200, 160, 0, 2, true);
        int pages = 1;
        // Stops at 10 pages, so a layout that never ends fails on the count instead of hanging.
        while (!(Boolean) call("isExhausted", layout) && pages < 10) {
            call("layoutLines", help, layout);
            pages++;
        }
        assertEquals("'~' and '_' end pages", 3, pages);
    }

    @Test
    public void packsAndPackedPicturesAreRead() throws Exception {
        // Entry 3 of sfx.bin is standard MIDI data, which starts with the header chunk MThd.
        byte[] midi = (byte[]) call("loadResourceBytes", "/sfx.bin", 3);
        assertEquals("MThd", new String(midi, 0, 4, "ISO-8859-1"));
        DataInputStream in = (DataInputStream) call("openResourceStream", "/gfxs.dat", -1);
        // The pack's first short is the picture count, 82, the same number of entries that
        // StartTest expects in imageData.
        assertEquals(82, in.readShort());
        byte[] png = (byte[]) call("unpackPng", in, null);
        // A PNG file starts with byte 0x89 followed by the letters PNG.
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        assertEquals(156, ((javax.microedition.lcdui.Image) call("loadImageFromParts", 2)).getWidth());
    }
}
