/*
 * Runs the game's own MIDlet on its own thread and follows it by polling GameState with sleeps:
 * the language list (state 12), picking the second language, the music choice (state 7), the logo
 * (state 11) and the main menu (state 4 with Hud in state 7). Every wait is bounded, so a stall
 * ends in a failed assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.MainRunner.class)
public class StartTest {

    private static void waitWhile(int state) {
        // Polls every 50 ms for at most 600 tries, about 30 s.
        for (int i = 0; i < 600 && GameState.state == state; i++) GameState.sleep(50);
    }

    @Test
    public void theGameStartsOnTheLanguageListAndGoesOnToTheMenu() {
        for (int i = 0; i < 400 && GameState.state != 12; i++) GameState.sleep(50);
        assertEquals(12, GameState.state);
        GameState.sleep(300);
        MainCanvas.keyState = 64;
        // Holds down until the selection moves, then releases so it moves one row only.
        for (int i = 0; i < 200 && MainCanvas.selectedRow == 0; i++) GameState.sleep(5);
        MainCanvas.keyState = 0;
        GameState.sleep(300);
        assertEquals(1, MainCanvas.selectedRow);
        MainCanvas.keyState = 512;
        waitWhile(12);
        for (int i = 0; i < 100 && GameState.state != 7; i++) GameState.sleep(50);
        assertEquals(7, GameState.state);
        // The second language is French, where message 2 reads "Jouer".
        assertEquals("Jouer", GameState.messages[2]);
        MainCanvas.keyState = 1024;
        waitWhile(7);
        MainCanvas.keyState = 0;
        assertFalse(GameState.musicOn);
        int logoFrame = 0;
        for (int i = 0; i < 1000 && (GameState.state != 4 || Hud.state != 7); i++) {
            // Keeps the last logo frame seen in state 11; the logo must reach frame 2 before the
            // menu.
            if (GameState.state == 11) logoFrame = MainCanvas.logoFrame;
            GameState.sleep(20);
        }
        assertEquals("the last logo frame was shown", 2, logoFrame);
        assertEquals(7, Hud.state);
        assertFalse("the busy mark is hidden once loaded", GameState.overlayVisible);
        assertTrue(Main.instance != null);
    }
}
