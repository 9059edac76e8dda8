import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Runner.class)
public class SpriteTest {

    @Test
    public void shippedSpritesHoldTheFramesTheGameDraws() throws Exception {
        String[] names = {"/menu_buttons.s2", "/icons.s2", "/square_icon.s2", "/square_appear.s2", "/ingame_stars.s2"};
        // These are the frame counts the game relies on, per file.
        int[] frames = {4, 13, 7, 6, 3};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], frames[i], ResourceLoader.loadSprite(names[i]).frameCount);
        }
    }

    /** The PNG of a shipped 8x8 frame, with its length in front. */
    private byte[] starsPng() throws Exception {
        // After the two header bytes come the five sprite bytes, the tag count, the frame's offset
        // and sub-tag count, and the length.
        InputStream in = getClass().getResourceAsStream("/ingame_stars.s2");
        // Bytes 11 to 14 hold the PNG length.
        byte[] head = new byte[15];
        in.read(head);
        // The length is big-endian, as DataOutputStream writes the other fields.
        int size = (head[11] & 0xFF) << 24 | (head[12] & 0xFF) << 16 | (head[13] & 0xFF) << 8 | (head[14] & 0xFF);
        byte[] png = new byte[4 + size];
        // The length stays in front, where the sprite reader expects it before the PNG bytes.
        System.arraycopy(head, 11, png, 0, 4);
        in.read(png, 4, size);
        in.close();
        return png;
    }

    @Test
    public void gridFramesWithNoSizeAreCutAtTheCellSize() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two frames, a sprite of 8 by 8, then two tags.
        out.writeByte(2);
        out.writeShort(8);
        out.writeShort(8);
        out.writeByte(2);
        out.write(new byte[] {3, 2, 4, 4});                    // grid size 4x4
        out.write(new byte[] {5, 0});                          // frames are layers
        out.write(new byte[] {0, 0, 0});                       // frame 1: no offset, no rect
        out.write(starsPng());
        // Frame 2 carries no PNG of its own here.
        out.write(new byte[] {1, 2, 0});                       // frame 2: offset 1,2 only
        Sprite sprite = new Sprite(new ByteArrayInputStream(bytes.toByteArray()));
        // Frames with no size take the 4x4 grid cell, not the 8x8 PNG.
        assertEquals(4, sprite.images[0].getWidth());
        assertEquals(4, sprite.images[1].getHeight());
        // The offset's x goes into the frame rect, and its width is the cell.
        assertEquals(1, sprite.frameRects[1][0]);
        assertEquals(4, sprite.frameRects[1][2]);
    }

    @Test
    public void frameOffsetAndRectAreReadAndUnknownTagsSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // One frame, 8 by 8, then three tags.
        out.writeByte(1);
        out.writeShort(8);
        out.writeShort(8);
        out.writeByte(3);
        out.write(new byte[] {9, 3, 7, 7, 7});                 // unknown tag, one-byte length
        out.write(new byte[] {(byte) 0x90, 0, 2, 7, 7});       // unknown tag, two-byte length
        out.write(new byte[] {3, 2, 8, 8});                    // grid size 8x8
        out.write(new byte[] {3, 4, 1, 4, 2, 6, 5});           // offset 3,4; one frame rect 6x5
        out.write(starsPng());
        Sprite sprite = new Sprite(new ByteArrayInputStream(bytes.toByteArray()));
        short[] rect = sprite.frameRects[0];
        assertEquals(3, rect[0]);
        assertEquals(4, rect[1]);
        assertEquals(6, rect[2]);
        assertEquals(5, rect[3]);
        assertEquals(8, sprite.gridSize[0]);
        // The image keeps the 8-pixel cell, because the 6x5 rect does not crop it.
        assertEquals(8, sprite.images[0].getWidth());
    }
}
