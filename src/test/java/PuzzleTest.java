/*
 * Plays a PhotoPuzzleGame round frame by frame through Host: setUp reaches play state 5, turn
 * moves the cursor over a 5 by 5 grid of 25 tiles and turns one, and the tests read the private
 * tile arrays, cursor and timers by reflection. Together they check matched and wrong pairs, the
 * bonus tile, the time limit, the pause bar and pausing while hidden.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class PuzzleTest {
    private byte[] kind, tile;

    /** Loads the game and its first round as Main does, and takes the photo bar away. */
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        PhotoPuzzleGame.loadAssets();
        PhotoPuzzleGame.startRound(0);
        assertEquals(6, GameState.state);
        // The round starts in state 6 and reaches 7 on its own; 20 more frames let that screen
        // settle before fire leads on to play, state 5.
        until(7);
        for (int i = 0; i < 20; i++) Host.frame(0);
        Host.press(256);
        until(5);
        // Fetched once each test, after the round has started; the tests read them as play goes
        // on.
        kind = (byte[]) Host.get(PhotoPuzzleGame.class, "tileKind");
        tile = (byte[]) Host.get(PhotoPuzzleGame.class, "tileState");
    }

    private static void until(int state) {
        // Up to 500 frames; the assert shows the state reached if the wanted one never came.
        for (int i = 0; i < 500 && PhotoPuzzleGame.state != state; i++) Host.frame(0);
        assertEquals(state, PhotoPuzzleGame.state);
    }

    /** Plays on, confirming each message, until the round is won (12) or the game is over (9). */
    private static void finish() {
        // i % 2 * 256 gives 0, 256, 0, 256, so each fire is a fresh key down; bounded at 3000
        // frames.
        for (int i = 0; i < 3000 && PhotoPuzzleGame.state != 12 && PhotoPuzzleGame.state != 9; i++) Host.frame(i % 2 * 256);
    }

    /** Moves the cursor onto a tile, turns it and waits out the turn and any pair check. */
    private void turn(int index) throws Exception {
        while (((Integer) Host.get(PhotoPuzzleGame.class, "cursorCol")).intValue() < index % 5) Host.press(32);
        while (((Integer) Host.get(PhotoPuzzleGame.class, "cursorCol")).intValue() > index % 5) Host.press(4);
        while (((Integer) Host.get(PhotoPuzzleGame.class, "cursorRow")).intValue() < index / 5) Host.press(64);
        while (((Integer) Host.get(PhotoPuzzleGame.class, "cursorRow")).intValue() > index / 5) Host.press(2);
        // The cursor was moved with right, left, down and up until its column is index % 5 and its
        // row index / 5, so index 13 is column 3, row 2; fire then turns the tile.
        Host.press(256);
        // Waits up to 100 frames while the game is in state 6 or the tile is in state 5.
        for (int i = 0; i < 100 && (PhotoPuzzleGame.state == 6 || tile[index] == 5); i++) Host.frame(0);
    }

    private int find(int k, int from) {
        // The first tile index from from upward with kind k, or -1 if there is none.
        for (int i = from; i < 25; i++) if (kind[i] == k) return i;
        return -1;
    }

    @Test
    public void turningEveryPairWinsTheRoundWithScore() throws Exception {
        // Kinds 0 to 11 each fill two tiles; with the bonus kind 12 that accounts for all 25.
        for (int k = 0; k < 12; k++) {
            int first = find(k, 0);
            turn(first);
            // Searching just past the first tile finds the other one of the pair.
            turn(find(k, first + 1));
        }
        finish();
        assertEquals(12, PhotoPuzzleGame.state);
        assertTrue(PhotoPuzzleGame.score > 0);
        PhotoPuzzleGame.startRound(1);
        // Round 1's limit is 143000 ms, read right after startRound sets it.
        assertEquals(143000, ((Integer) Host.get(PhotoPuzzleGame.class, "timeLimitMillis")).intValue());
    }

    @Test
    public void runningOutOfTimeEndsTheGame() {
        // A deadline 1 ms past ends the time on the next frame, state 11; finish confirms through
        // to 9.
        PhotoPuzzleGame.deadlineMillis = System.currentTimeMillis() - 1;
        Host.frame(0);
        assertEquals(11, PhotoPuzzleGame.state);
        finish();
        assertEquals(9, PhotoPuzzleGame.state);
    }

    @Test
    public void aWrongPairTurnsBack() throws Exception {
        int a = find(0, 0), b = find(1, 0);
        turn(a);
        assertEquals(1, tile[a]);
        turn(b);
        // Both tiles stay up for some frames before returning to state 0, so the test waits up to
        // 50.
        for (int i = 0; i < 50 && (tile[a] != 0 || tile[b] != 0); i++) Host.frame(0);
        assertEquals(0, tile[a]);
        assertEquals(0, tile[b]);
    }

    @Test
    public void theBonusTileArmsThenAddsTime() throws Exception {
        int bonus = find(12, 0);
        turn(bonus);
        assertTrue(((Integer) Host.get(PhotoPuzzleGame.class, "flipTimer")).intValue() > 0);
        for (int i = 0; i < 50 && tile[bonus] != 0; i++) Host.frame(0);
        assertEquals(0, tile[bonus]);
        // A known deadline 60 s ahead lets the second turn be checked exactly: it adds 40000 ms.
        long before = System.currentTimeMillis() + 60000;
        PhotoPuzzleGame.deadlineMillis = before;
        turn(bonus);
        assertEquals(2, tile[bonus]);
        assertEquals(before + 40000, PhotoPuzzleGame.deadlineMillis);
    }

    @Test
    public void thePauseBarTogglesSoundAndVibrationAndQuits() {
        // 1024 opens the pause bar, state 7; each down then fire moves to the next entry and
        // selects it: sound, then vibration, then quit.
        Host.press(1024);
        assertEquals(7, PhotoPuzzleGame.state);
        Host.press(64);
        Host.press(256);
        assertFalse(GameState.soundOn);
        Host.press(64);
        Host.press(256);
        assertFalse(GameState.vibrationOn);
        Host.press(64);
        Host.press(256);
        finish();
        assertEquals(9, PhotoPuzzleGame.state);
    }

    @Test
    public void hidingPausesAndTheTimeHiddenIsNotCounted() {
        long deadline = PhotoPuzzleGame.deadlineMillis;
        Main.pauseGame();
        assertTrue(GameState.paused);
        assertEquals(7, PhotoPuzzleGame.state);
        GameState.sleep(300);
        Main.resumeGame();
        assertFalse(GameState.paused);
        // The deadline moved by at least the 300 ms spent paused, so hidden time is not counted
        // against the round.
        assertTrue(PhotoPuzzleGame.deadlineMillis >= deadline + 300);
    }
}
