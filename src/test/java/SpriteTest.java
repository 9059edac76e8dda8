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
        int[] frames = {4, 13, 7, 6, 3};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], frames[i], ResourceLoader.loadSprite(names[i]).frameCount);
        }
    }

    @Test
    public void frameOffsetAndRectAreReadAndUnknownTagsSkipped() throws Exception {
        // The PNG of a shipped 8x8 frame: after the two header bytes, the five sprite bytes, the
        // tag count, the frame's offset and sub-tag count, and its length.
        InputStream in = getClass().getResourceAsStream("/ingame_stars.s2");
        byte[] head = new byte[15];
        in.read(head);
        int size = (head[11] & 0xFF) << 24 | (head[12] & 0xFF) << 16 | (head[13] & 0xFF) << 8 | (head[14] & 0xFF);
        byte[] png = new byte[size];
        in.read(png);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(8);
        out.writeShort(8);
        out.writeByte(3);
        out.write(new byte[] {9, 3, 7, 7, 7});                 // unknown tag, one-byte length
        out.write(new byte[] {(byte) 0x90, 0, 2, 7, 7});       // unknown tag, two-byte length
        out.write(new byte[] {3, 2, 8, 8});                    // grid size 8x8
        out.write(new byte[] {3, 4, 1, 4, 2, 6, 5});           // offset 3,4; one frame rect 6x5
        out.writeInt(size);
        out.write(png);
        Sprite sprite = new Sprite(new ByteArrayInputStream(bytes.toByteArray()));
        short[] rect = sprite.frameRects[0];
        assertEquals(3, rect[0]);
        assertEquals(4, rect[1]);
        assertEquals(6, rect[2]);
        assertEquals(5, rect[3]);
        assertEquals(8, sprite.gridSize[0]);
        assertEquals(8, sprite.images[0].getWidth());
    }
}
