import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared game state and helpers: the screen state (see the list atop MainCanvas), the option
 * flags, the loaded text and the fixed point arithmetic used by every screen.
 */
public final class GameState {
    public static int state;
    public static boolean paused, musicOn, soundOn, vibrationOn, overlayVisible;
    public static Random random;
    public static Font font;
    public static String[] messages;
    public static Sprite backgroundSprite;
    public static Image screenImage;

    /** Once, after the language: sound and vibration on, the screen image and the saved table. */
    public static void reset() {
        soundOn = true;
        vibrationOn = true;
        // Sized from the screen at this call, so MainCanvas.updateSize must already have run.
        screenImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        LevelTable.load();
    }

    /** 0 to n - 1. */
    public static int nextRandom(int n) {
        return random.nextInt(n);
    }

    /** (a * b) in 10-bit fixed point. */
    public static int multiply(int a, int b) {
        // The product must fit in an int before the shift. For example, (1024 * 512) >> 10 = 512,
        // which is 1.0 times 0.5.
        return (a * b) >> 10;
    }

    /** Sine of a (radians x 1024, 3216 = pi), times 1024, from a parabola on each half turn. */
    public static int sinFixed(int a) {
        // Java's % keeps the sign of a, so a negative angle needs the add below: -1608 becomes
        // 4824, which gives -1024.
        a %= 6432;
        if (a < 0) a += 6432;
        // The second half turn is the first one negated.
        if (a >= 3216) return -sinFixed(a - 3216);
        // 4x(pi - x) / pi^2, exact at 0, pi/2 and pi; divided in two steps to stay in an int.
        return 4 * a * (3216 - a) / 3216 * 1024 / 3216;
    }

    public static int cosFixed(int a) {
        // This is a quarter turn ahead: cosFixed(0) = sinFixed(1608) = 4 * 1608 * 1608 / 3216 *
        // 1024 / 3216 = 1024.
        return sinFixed(a + 1608);
    }

    /** Integer square root, a bit at a time. */
    public static int sqrt(int v) {
        int root = 0;
        // The result is the floor: 150 gives 12, as 144 <= 150 < 169. A negative v never passes
        // the test below and gives 0.
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (v >= root + bit) {
                v -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    public static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is dropped.
            Thread.sleep(ms);
        } catch (InterruptedException e) { }
    }

    /** Sleeps out what is left of a frame that began at start. */
    public static void throttle(long start, long now, int frameMs) {
        // A frame that ran over frameMs does not sleep at all.
        long left = frameMs - (now - start);
        if (left > 0) sleep(left);
    }

    /** Breaks text at spaces into lines no wider than width in font; a longer word stands alone. */
    public static String[] wrapText(String text, int width) {
        // Every line moves start on by at least two characters, so length + 1 slots always
        // suffice. Empty text gives no lines.
        String[] lines = new String[text.length() + 1];
        int count = 0, start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length()) {
                int space = text.indexOf(' ', end + 1);
                if (space < 0) space = text.length();
                // The end > start test lets the first word onto the line however wide it is.
                if (end > start && font.stringWidth(text.substring(start, space)) > width) break;
                end = space;
            }
            lines[count++] = text.substring(start, end);
            start = end + 1;
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    /** Index of the space nearest the middle of text. */
    public static int wordBreak(String text) {
        int middle = text.length() / 2, best = -1;
        for (int i = text.indexOf(' '); i >= 0; i = text.indexOf(' ', i + 1)) {
            // Strict less-than keeps the earlier of two equally near spaces. With no space the
            // result is -1. For "one two three four" the middle is 9 and the spaces are at 3, 7
            // and 13, so the answer is 7.
            if (best < 0 || Math.abs(i - middle) < Math.abs(best - middle)) best = i;
        }
        return best;
    }

    /** Byte count of a resource after its two-byte header. */
    public static int resourceSize(String path) throws IOException {
        return readResource(path).length - 2;
    }

    /** Loads a language file, UTF-8 with one message a line, into messages. */
    public static void loadMessages(String path) {
        // On any IOException, a missing file included, messages keeps its old array.
        try {
            String text = new String(readResource(path), "UTF-8");
            // This makes the last line count without a trailing newline. An empty file gives one
            // empty message.
            if (!text.endsWith("\n")) text += "\n";
            int count = 0;
            for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1)) count++;
            messages = new String[count];
            for (int i = 0, start = 0; i < count; i++) {
                int end = text.indexOf('\n', start);
                messages[i] = text.substring(start, end);
                start = end + 1;
            }
        } catch (IOException e) { }
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) throw new IOException();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        try {
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
            is.close();
        }
        return out.toByteArray();
    }
}
