/*
 * Drives the menus through Host frames and through Main's private steps called by reflection,
 * checking navigation, option toggles, wrapped help pages, the score list layout and a key
 * sequence that shows scrolling text. Key values are MIDP game action bits, 2 up, 4 left, 32
 * right, 64 down, 256 fire and 512 game A; 1024 is the bit these tests use as the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class MenuTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** Runs Main's private step, as its loop does. */
    private static void main(String step) throws Exception {
        // Looks up a static method with no arguments by name; setAccessible is needed because the
        // step is private.
        Method m = Main.class.getDeclaredMethod(step, new Class[0]);
        m.setAccessible(true);
        m.invoke(null, new Object[0]);
    }

    /** Opens a menu as Main does and runs frames until it waits for input. */
    private static void open(int menu) {
        Hud.enterMenu(menu);
        settle();
    }

    private static void settle() {
        // Up to 300 frames until Hud reaches state 7 or 8, then 20 more so any transition ends
        // before keys are sent.
        for (int i = 0; i < 300 && Hud.state != 7 && Hud.state != 8; i++) Host.frame(0);
        for (int i = 0; i < 20; i++) Host.frame(0);
    }

    /**
     * Expects the screen shown to return to menu 0 on fire.
     */
    private static void confirmGoesBack() {
        Host.press(256);
        settle();
        assertEquals(0, Hud.currentMenu);
    }

    private static String[] labels() throws Exception {
        return (String[]) Host.get(Hud.class, "itemLabels");
    }

    @Test
    public void soundQuestionConfirmTurnsMusicOnAndRightSoftKeyOff() throws Exception {
        MainCanvas.keyState = 256;
        // Fire sets musicOn here and the 1024 bit clears it.
        main("waitForChoice");
        assertTrue(GameState.musicOn);
        MainCanvas.keyState = 1024;
        main("waitForChoice");
        assertFalse(GameState.musicOn);
    }

    @Test
    public void downAndConfirmOnOptionsOpensTheOptionsMenu() {
        open(0);
        assertEquals(4, GameState.state);
        assertFalse("the busy mark is hidden once loaded", GameState.overlayVisible);
        Host.press(64);
        Host.press(64);
        // Two downs from the first item reach the options entry, which opens menu 3.
        Host.press(256);
        settle();
        assertEquals(3, Hud.currentMenu);
    }

    @Test
    public void rightSoftKeyJumpsToExitWhichLeavesTheMenu() {
        open(0);
        Host.press(1024);
        settle();
        assertEquals(8, Hud.state);
        assertEquals(3, Hud.menuTypes[Hud.currentMenu]);
    }

    @Test
    public void optionsToggleMusicAndSoundAndShowIt() throws Exception {
        open(3);
        assertEquals("Music on", labels()[0]);
        Host.press(256);
        assertFalse(GameState.musicOn);
        assertEquals("Music off", labels()[0]);
        Host.press(64);
        // 512, game A, toggles like fire: it turns sound off here, and fire turns it back on.
        Host.press(512);
        assertFalse(GameState.soundOn);
        assertEquals("Sound off", labels()[1]);
        Host.press(256);
        assertTrue(GameState.soundOn);
        assertEquals("Sound on", labels()[1]);
    }

    @Test
    public void helpAndAboutAreWrappedPagesThatGoBack() throws Exception {
        for (int menu = 4; menu <= 5; menu++) {
            open(menu);
            String[] lines = labels();
            assertTrue(lines.length > 2);
            // 160 px is the width these pages are wrapped to.
            for (int i = 0; i < lines.length; i++) assertTrue(GameState.font.stringWidth(lines[i]) <= 160);
            confirmGoesBack();
        }
    }

    @Test
    public void highScoresListTheSavedNamesOrSayThereAreNone() throws Exception {
        open(2);
        assertEquals(GameState.messages[10], labels()[0]);
        LevelTable.record(700, "ZOE");
        LevelTable.record(300, "MAX");
        open(2);
        assertEquals("ZOE", labels()[0]);
        assertEquals("MAX", labels()[1]);
        // The scores end at the band's right edge.
        int[] band = (int[]) Host.get(Hud.class, "layoutBounds");
        int[] row = new int[MainCanvas.screenWidth];
        int last = 0;
        for (int y = band[1]; y < band[3]; y++) {
            GameState.screenImage.getRGB(row, 0, row.length, 0, y, row.length, 1);
            // A pixel counts as text when its red, green and blue are each at least 0xC0; last
            // keeps the rightmost such column.
            for (int x = 0; x < row.length; x++) if ((row[x] & 0xC0C0C0) == 0xC0C0C0) last = Math.max(last, x);
        }
        // With a right edge of 200 this accepts a rightmost light pixel at 197, 198 or 199.
        assertTrue(last > band[2] - 4 && last < band[2]);
        confirmGoesBack();
    }

    @Test
    public void theSecretCodeShowsTheScrollingText() throws Exception {
        open(0);
        // A one-element array lets the anonymous thread hand its reading back.
        final int[] seen = new int[1];
        Thread player = new Thread() {
            public void run() {
                while (GameState.state != 2) GameState.sleep(5);
                // Gives the text 100 ms to scroll, then records scrollX and holds fire to leave.
                GameState.sleep(100);
                seen[0] = MainCanvas.scrollX;
                MainCanvas.keyState = 256;
            }
        };
        player.start();
        // Left, up, right, down, fed three times through checkCode, one key state a call.
        int[] code = {4, 2, 32, 64};
        for (int i = 0; i < 12; i++) {
            MainCanvas.keyState = code[i % 4];
            main("checkCode");
        }
        assertTrue(seen[0] > 0);
        // State 4 is the menu state seen after open(0), so the helper's fire must have ended the
        // scrolling text.
        assertEquals(4, GameState.state);
    }
}
