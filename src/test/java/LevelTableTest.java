/*
 * Exercises the score table and name entry against the emulated record store, starting each test
 * from an empty store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class LevelTableTest {

    @Before
    public void setUp() throws Exception {
        try {
            // This must come before Host.setUp, which reloads the table from the store; the catch
            // covers a store that does not exist yet.
            RecordStore.deleteRecordStore("scores");
        } catch (Exception e) { }
        Host.setUp();
    }

    private static void key(int keys) {
        MainCanvas.keyState = keys;
        LevelTable.advance();
        MainCanvas.getInstance().paintNow();
    }

    @Test
    public void aTypedNameIsSavedInOrder() {
        LevelTable.record(900, "ANN");
        LevelTable.record(100, "BOB");
        LevelTable.open();
        assertEquals(10, GameState.state);
        // 256 is the fire bit; phase 0 ignores it until all keys are up.
        key(256); // the fire that ended the game is still held
        key(0);
        key(2);   // A -> B
        key(0);
        key(32);  // next letter
        key(0);
        key(64);  // space -> Z
        key(0);
        key(256);
        key(0);
        assertEquals(3, LevelTable.phase);
        assertEquals("BZ", LevelTable.enteredName);
        LevelTable.close();
        // 500 falls between 900 and 100, so it lands at index 1 and BOB moves to 2.
        LevelTable.record(500, LevelTable.enteredName);
        LevelTable.save();
        // Reloading after save checks the stored record, not only the arrays.
        LevelTable.load();
        assertEquals(3, LevelTable.entryCount);
        assertEquals("BZ", LevelTable.names[1]);
        assertEquals(500, LevelTable.scores[1]);
        assertEquals(100, LevelTable.scores[2]);
    }

    @Test
    public void theTableKeepsTheBestTen() {
        assertEquals(0, LevelTable.entryCount);
        for (int i = 1; i <= 10; i++) LevelTable.record(i * 10, "P" + i);
        // The ten entries now score 100 down to 10; 5 beats none of them, so the table stays as it
        // is.
        LevelTable.record(5, "LOW");
        assertEquals(10, LevelTable.entryCount);
        assertEquals(10, LevelTable.scores[9]);
        LevelTable.record(55, "MID");
        assertEquals(10, LevelTable.entryCount);
        assertEquals("MID", LevelTable.names[5]);
        // 55 goes in at index 5 and pushes 10 off the end, leaving 20 last.
        assertEquals(20, LevelTable.scores[9]);
    }
}
