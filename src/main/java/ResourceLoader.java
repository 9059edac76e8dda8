import java.io.IOException;
import java.io.InputStream;

/**
 * Resource loader — handles resource parsing and asset loading.
 */
public final class ResourceLoader {

    public static int percent = 0;

    // Loading state
    private static int totalBytes = -1;
    public static int bytesLoaded = 0;
    private static int lastBytes = 0;

    /** Reset loading state */
    public static void reset(int total) {
        totalBytes = total;
        bytesLoaded = 0;
        lastBytes = 0;
        percent = 0;
    }

    /** Advance progress and periodically repaint during loading */
    private static void advance(int amount) {
        // With no known total, progress is not tracked at all.
        if (totalBytes <= 0) return;
        bytesLoaded += amount;
        // For example, 250 bytes loaded of 1000 gives 25. The multiplication overflows once more
        // than about 21 MB have been loaded.
        percent = (bytesLoaded * 100) / totalBytes;
        MainCanvas c = MainCanvas.getInstance();
        if (c == null) return;
        // The canvas is repainted on the first read and then after at least 128 more bytes, which
        // limits how often paints happen during loading.
        if (bytesLoaded > lastBytes + 128 || lastBytes == 0) {
            MainCanvas.toggleOverlay();
            c.paintNow();
            lastBytes = bytesLoaded;
        }
    }

    /** Read single byte from stream */
    public static final short readByte(InputStream is) throws IOException {
        advance(1);
        // At end of stream this returns -1, which the callers store as-is.
        return (short) is.read();
    }

    /** Read uint16 big-endian from stream */
    public static final int readUInt16(InputStream is) throws IOException {
        advance(2);
        // The count advances before reading, so the progress total also includes bytes past the
        // end of the stream.
        return ((is.read() & 0xFF) << 8) | (is.read() & 0xFF);
    }

    /** Read int32 big-endian from stream */
    public static final int readInt(InputStream is) throws IOException {
        advance(4);
        return ((is.read() & 0xFF) << 24) | ((is.read() & 0xFF) << 16) |
               ((is.read() & 0xFF) << 8) | (is.read() & 0xFF);
    }

    /** Read up to len bytes from stream (in 128-byte chunks).
     *  Returns total bytes read, stopping early at end of stream. */
    public static final int readFully(InputStream is, byte[] buf, int off, int len) throws IOException {
        int total = 0, chunk, read;
        do {
            chunk = len - total;
            if (chunk > 128) chunk = 128;
            read = is.read(buf, off, chunk);
            if (read < 1) return total; // return bytes read even if less than expected
            total += read;
            off += read;
            advance(read);
        } while (total < len);
        return total;
    }

    /** Skip up to n bytes from stream, stopping when nothing more can be skipped. */
    public static final void skipFully(InputStream is, int n) throws IOException {
        int total = 0, skipped;
        do {
            skipped = (int) is.skip(n - total);
            if (skipped < 1) return;
            total += skipped;
            advance(skipped);
        } while (total < n);
    }

    /**
     * Load a sound file from resources and return a SoundPlayer.
     * @param path resource path
     * @param type sound type (0=AMR, 1=midi, 2=tone sequence)
     * @return loaded SoundPlayer
     * @throws IOException if resource not found
     */
    public static SoundPlayer loadSound(String path, int type) throws IOException {
        int size = GameState.resourceSize(path);
        // Any class can serve here. String's class resolves the path against the classpath root,
        // so the path must be absolute.
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) {
            throw new IOException();
        }

        byte[] buf = new byte[size];
        try {
            // Skip two-byte header
            is.read(); is.read();

            readFully(is, buf, 0, buf.length);
        } finally {
            is.close();
        }

        try {
            return new SoundPlayer(buf, type);
        } catch (Exception e) {
            // Return silent player on failure
            return new SoundPlayer();
        }
    }

    /**
     * Load a sprite from resources.
     * @param path resource path
     * @return loaded Sprite
     * @throws IOException if resource not found or parsing fails
     */
    public static Sprite loadSprite(String path) throws IOException {
        // Report which sprite is being loaded
        System.out.println("Loading sprite: " + path);
        InputStream is = path.getClass().getResourceAsStream(path);
        if (is == null) {
            throw new IOException();
        }

        try {
            // Skip two-byte header
            is.read(); is.read();

            return new Sprite(is);
        } finally {
            is.close();
        }
    }
}
