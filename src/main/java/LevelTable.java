/*
 * Keeps up to ten names and scores in static arrays that load reads from record 1 of the "scores"
 * record store and save writes back, and runs the name-entry screen. record places a score in
 * descending order, shifting lower entries down and dropping the last when the table is full. Name
 * entry runs open, then advance each frame with drawNameEntry painting, then close; advance reads
 * MainCanvas.keyState and leaves the typed name in enteredName.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The saved high-score table (names and scores, highest first, at most 10) and the name-entry
 * screen that follows a qualifying game.
 */
public final class LevelTable {
    /**
     * Number of filled slots, 0 to 10; slots from entryCount on are neither read nor saved.
     */
    public static int entryCount;
    public static String[] names;
    public static int[] scores;
    /** Name entry: 0 waits for keys up, 1 types, 2 waits for the confirm key up, 3 is done. */
    public static int phase;
    /** The typed name. */
    public static String enteredName;
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ";
    /**
     * Eight cells holding LETTERS characters, padded with spaces; it is null outside open to
     * close, so drawNameEntry needs open first.
     */
    private static char[] name;
    /**
     * lastKeys holds the previous frame's key bits, so advance reacts only to bits newly set.
     */
    private static int cursor, lastKeys;

    public static void load() {
        names = new String[10];
        scores = new int[10];
        // Cleared before reading, so a missing or unreadable store leaves an empty table.
        entryCount = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                entryCount = in.readInt();
                for (int i = 0; i < entryCount; i++) {
                    names[i] = in.readUTF();
                    scores[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) { }
    }

    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout: the count as an int, then for each entry the name in modified UTF-8 and the
            // score as an int, the same order load reads.
            out.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            // The table lives in record 1; the first save adds it and later saves overwrite it.
            if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) { }
    }

    /** Files the score with the name above any equal score, keeping the best 10. */
    public static void record(int score, String playerName) {
        int place = 0;
        while (place < entryCount && scores[place] > score) place++;
        // Example: with scores 100 down to 10 in ten slots, a score of 5 walks past all ten, so
        // place is 10 and nothing changes; a score of 55 stops at place 5.
        if (place >= 10) return;
        // When full the count stays at 10 and the shift below overwrites the last slot, dropping
        // the lowest score (10 in the example).
        if (entryCount < 10) entryCount++;
        for (int i = entryCount - 1; i > place; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[place] = playerName;
        scores[place] = score;
    }

    public static void open() {
        name = new char[8];
        for (int i = 0; i < name.length; i++) name[i] = ' ';
        name[0] = 'A';
        cursor = 0;
        phase = 0;
        GameState.state = 10;
    }

    /** One frame of name entry; keys act on the frame they go down. */
    public static void advance() {
        int keys = MainCanvas.keyState;
        int pressed = keys & ~lastKeys;
        lastKeys = keys;
        if (phase == 0 || phase == 2) {
            // Phase 0 waits until every key is up, so a key still held from the game neither types
            // nor confirms; phase 2 does the same after confirming and then ends at 3.
            if (keys == 0) phase++;
            return;
        }
        // Up and down step through the letters, wrapping at either end.
        if ((pressed & GameCanvas.UP_PRESSED) != 0 || (pressed & GameCanvas.DOWN_PRESSED) != 0) {
            // Down steps by length minus one, which is one back modulo 27: space (index 26) goes
            // to (26 + 26) % 27 = 25, 'Z'; up from space gives 0, 'A'. If both go down together,
            // up wins.
            int step = (pressed & GameCanvas.UP_PRESSED) != 0 ? 1 : LETTERS.length() - 1;
            name[cursor] = LETTERS.charAt((LETTERS.indexOf(name[cursor]) + step) % LETTERS.length());
        }
        if ((pressed & GameCanvas.LEFT_PRESSED) != 0 && cursor > 0) cursor--;
        if ((pressed & GameCanvas.RIGHT_PRESSED) != 0 && cursor < name.length - 1) cursor++;
        if ((pressed & GameCanvas.FIRE_PRESSED) != 0 || (pressed & GameCanvas.GAME_A_PRESSED) != 0) {
            // trim drops the padding, so "BZ" followed by six spaces becomes "BZ".
            enteredName = new String(name).trim();
            phase = 2;
        }
    }

    public static void drawNameEntry(Graphics g) {
        int width = MainCanvas.screenWidth, h = GameState.font.getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, MainCanvas.screenHeight);
        String prompt = GameState.messages[26];
        int y = MainCanvas.screenHeight / 2 - h * 2;
        g.setColor(0xD5D6C0);
        g.drawString(prompt, (width - GameState.font.stringWidth(prompt)) / 2, y, 0);
        // One fixed cell a letter, the letter under the cursor red and underlined.
        int cell = GameState.font.charWidth('W') + 2;
        // Centres the eight cells on the screen; each letter is then centred within its cell by
        // its own width.
        int x = (width - cell * name.length) / 2;
        y += h * 2;
        for (int i = 0; i < name.length; i++) {
            g.setColor(i == cursor ? 0xDB311A : 0xFFFFFF);
            g.drawChar(name[i], x + i * cell + (cell - GameState.font.charWidth(name[i])) / 2, y, 0);
            // The underline is 2 px high, one font height below the top of the text and 2 px
            // narrower than the cell.
            if (i == cursor) g.fillRect(x + i * cell, y + h, cell - 2, 2);
        }
        Hud.paintArrows(g, true, false);
    }

    public static void close() {
        // After this drawNameEntry must not run until open is called again.
        name = null;
        GameState.state = 0;
    }
}
