/*
 * Checks GameState's text loading, fixed point sine, cosine, multiply and square root, text
 * wrapping, word breaking and resource sizing, under Host.Runner so the tests see the game's own
 * static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class GameStateTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void eachLanguageLoadsAllItsMessages() {
        String[] english = null;
        for (int i = 0; i < MainCanvas.languages.length; i++) {
            GameState.loadMessages(MainCanvas.languages[i][1]);
            assertEquals(MainCanvas.languages[i][1], 39, GameState.messages.length);
            // loadMessages assigns a new array on each call, so this reference keeps the first
            // language's text through later loads.
            if (i == 0) english = GameState.messages;
        }
        GameState.loadMessages("/strings_fr.txt");
        assertFalse(english[2].equals(GameState.messages[2]));
    }

    @Test
    public void sineAndCosineInTenBitFixedPoint() {
        assertEquals(0, GameState.sinFixed(0));
        // 1608 is pi/2: 4 * 1608 * 1608 / 3216 = 3216, then 3216 * 1024 / 3216 = 1024.
        assertEquals(1024, GameState.sinFixed(1608));
        assertEquals(0, GameState.sinFixed(3216));
        // -1608 wraps to 4824, past pi, so the result is minus the sine of 1608.
        assertEquals(-1024, GameState.sinFixed(-1608));
        assertEquals(1024, GameState.cosFixed(0));
        assertEquals(0, GameState.cosFixed(1608));
        assertEquals(-1024, GameState.cosFixed(3216));
        assertEquals(512, GameState.multiply(1024, 512));
        // 12 squared is 144 and 13 squared is 169, so the root of 150 rounds down to 12.
        assertEquals(12, GameState.sqrt(150));
    }

    @Test
    public void wrapTextKeepsEachLineWithinTheWidth() {
        String help = GameState.messages[8];
        String[] lines = GameState.wrapText(help, 160);
        assertTrue(lines.length > 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameState.font.stringWidth(lines[i]) <= 160);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Joining with single spaces gives back the text only if each break fell on one space and
        // no word was lost.
        assertEquals(help, joined.toString());
    }

    @Test
    public void wordBreakSplitsAtTheSpaceNearestTheMiddle() {
        // The spaces sit at 3, 7 and 13 against a middle of 18 / 2 = 9, and 7 is nearest.
        assertEquals(7, GameState.wordBreak("one two three four"));
        assertEquals(3, GameState.wordBreak("Go! Hurry"));
    }

    @Test
    public void resourceSizeCountsTheBytesAfterTheHeader() throws Exception {
        assertEquals(34, GameState.resourceSize("/title.mid"));
    }
}
