/*
 * Parses a binary sprite resource into frame images plus per-frame geometry, then draws frames by
 * index. The constructor reads a header (frame count, width, height) and a list of tagged global
 * layers. For each frame it reads an offset, tagged sub-layers and, when needed, a stored PNG
 * body. Each PNG is rebuilt in memory by adding the signature, inserting shared chunk bytes after
 * IHDR and appending a fixed IEND chunk. When both a grid and the frames-as-layers flag are
 * present, the one decoded sheet is cut into per-frame images and gridSize is cleared, so
 * drawFrame then treats each frame as its own image.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite loader.
 * Parses sprite resources to extract per-frame PNG images.
 */
public final class Sprite {

    /**
     * The first two entries stay 0 and the last two come from the header; frameRect falls back to
     * this array for frames without their own rect.
     */
    public short[]          size;           // [xPos, yPos, width, height]
    public short[][]        frameRects;     // SPRITE_FRAME_RECT: [x, y, w, h] per frame
    public short[][]        frameBounds;    // SPRITE_FRAME_BOUNDS: four values per frame
    public Image[]          images;
    public byte[][]         tileData;       // TILE_DATA: per-index byte arrays
    public byte[]           tileIds;        // TILE_DATA: ids in insertion order
    public short[][]        points;         // SPRITE_POINTS: [x, y] pairs
    public short[][][]      framePoints;    // SPRITE_FRAME_POINTS: per-frame [x, y] pairs
    public int              frameCount;
    public short[]          gridSize;       // GRID_SIZE: [tileW, tileH] or null

    // PNG signature and IEND chunk
    private static final byte[] PNG_HEADER = {
        (byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    /**
     * A complete zero-length IEND chunk, so the stored data needs no trailer of its own.
     */
    private static final byte[] PNG_TRAILER = {
        0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4E, 0x44, // IEND chunk
        (byte)0xAE, 0x42, 0x60, (byte)0x82              // CRC32
    };

    public Sprite(InputStream src) throws IOException {
        // readByte yields 0..255, or -1 at end of stream, so frameCount is unsigned.
        frameCount = ResourceLoader.readByte(src);
        size = new short[] {0, 0, (short) ResourceLoader.readUInt16(src), (short) ResourceLoader.readUInt16(src)};

        byte[] extraChunkData = null;
        int readLayerCount = ResourceLoader.readByte(src);

        short[] globalFrameBounds = null;
        boolean framesAsLayers = false;

        for (int i = 0; i < readLayerCount; i++) {
            // Read directly from the stream, so this tag byte does not advance loading progress. A
            // tag with the high bit set, such as 0xFE (-2 as a byte), is followed by a 16-bit
            // size; other tags use an 8-bit size.
            byte layerType = (byte)src.read();
            int layerDataSize;
            if (layerType < 0) {
                layerDataSize = ResourceLoader.readUInt16(src);
            } else {
                layerDataSize = ResourceLoader.readByte(src);
            }
            switch (layerType) {
                // This layer describes its own length through a count and per-entry lengths, so
                // layerDataSize is not used here.
                case (byte)0xFF:
                    int numIds = ResourceLoader.readByte(src);
                    tileIds = new byte[numIds];
                    tileData = new byte[numIds][];
                    for (int j = 0; j < numIds; j++) {
                        tileIds[j] = (byte) ResourceLoader.readByte(src);
                        int len = ResourceLoader.readByte(src);
                        if (len > 0) {
                            tileData[j] = new byte[len];
                            ResourceLoader.readFully(src, tileData[j], 0, tileData[j].length);
                        } else {
                            // A zero length stores a null entry while its id is still kept.
                            tileData[j] = null;
                        }
                    }
                    break;
                case (byte)0xFE:
                    // Extra chunk data inserted into every frame's PNG
                    extraChunkData = new byte[layerDataSize];
                    ResourceLoader.readFully(src, extraChunkData, 0, extraChunkData.length);
                    break;
                // Exactly four bytes are read, whatever the declared size.
                case 1: // SPRITE_FRAME_BOUNDS
                    globalFrameBounds = new short[4];
                    globalFrameBounds[0] = ResourceLoader.readByte(src);
                    globalFrameBounds[1] = ResourceLoader.readByte(src);
                    globalFrameBounds[2] = ResourceLoader.readByte(src);
                    globalFrameBounds[3] = ResourceLoader.readByte(src);
                    break;
                case 2: // SPRITE_POINTS
                    // The declared size is in bytes at one byte per coordinate, so size 6 gives
                    // three pairs.
                    points = new short[layerDataSize / 2][2];
                    for (int j = 0; j < points.length; j++) {
                        points[j][0] = ResourceLoader.readByte(src);
                        points[j][1] = ResourceLoader.readByte(src);
                    }
                    break;
                case 3: // GRID_SIZE
                    gridSize = new short[2];
                    gridSize[0] = ResourceLoader.readByte(src);
                    gridSize[1] = ResourceLoader.readByte(src);
                    break;
                case 5: // FRAMES_ARE_LAYERS
                    framesAsLayers = true;
                    break;
                default: // skip unknown tags
                    // Unknown tags are skipped by their declared size, so later layers stay
                    // aligned.
                    ResourceLoader.skipFully(src, layerDataSize);
                    break;
            }

        }

        // A grid without the flag keeps one shared sheet image; any other case gets one slot per
        // frame.
        int imageCount = (gridSize != null && !framesAsLayers) ? 1 : frameCount;
        images = new Image[imageCount];

        // Read per-frame data
        frameRects = new short[frameCount][];
        for (int j = 0; j < frameRects.length; j++) frameRects[j] = null;
        for (short frame = 0; frame < frameCount; frame++) {
            // Frame offset
            short[] pos = {ResourceLoader.readByte(src), ResourceLoader.readByte(src)};

            // An offset of (0,0) leaves the rect null, so the frame may fall back to the sprite
            // size.
            if ((pos[0] | pos[1]) != 0) {
                frameRects[frame] = new short[] {pos[0], pos[1], 0, 0};
            }

            short[] frameSpecificBounds = null;

            // Frame-specific sub-layers
            int subLayerCount = ResourceLoader.readByte(src);
            // Sub-layers use the same tag and size encoding as the global layers.
            for (int i = 0; i < subLayerCount; i++) {
                byte layerType2 = (byte)src.read();
                int layerSubSize;
                if (layerType2 < 0) {
                    layerSubSize = ResourceLoader.readUInt16(src);
                } else {
                    layerSubSize = ResourceLoader.readByte(src);
                }

                switch (layerType2) {
                    case 1: // SPRITE_FRAME_BOUNDS
                        frameSpecificBounds = new short[4];
                        frameSpecificBounds[0] = ResourceLoader.readByte(src); frameSpecificBounds[1] = ResourceLoader.readByte(src);
                        frameSpecificBounds[2] = ResourceLoader.readByte(src); frameSpecificBounds[3] = ResourceLoader.readByte(src);
                        break;
                    case 2: // SPRITE_POINTS
                        short[][] ptsData = new short[layerSubSize / 2][2];
                        for (int j = 0; j < ptsData.length; j++) {
                            ptsData[j][0] = ResourceLoader.readByte(src);
                            ptsData[j][1] = ResourceLoader.readByte(src);
                        }
                        if (framePoints == null) {
                            // Created on the first frame that has points; frames without points
                            // stay null.
                            framePoints = new short[this.frameCount][][];
                            for (int j = 0; j < framePoints.length; j++) framePoints[frame] = null;
                        }
                        framePoints[frame] = ptsData;
                        break;
                    case 4: // FRAME_RECT
                        short w = ResourceLoader.readByte(src);
                        short h = ResourceLoader.readByte(src);
                        // Keeps an offset set earlier for this frame and fills in only the size.
                        if (frameRects[frame] == null) {
                            frameRects[frame] = new short[] {0, 0, w, h};
                        } else {
                            frameRects[frame][2] = w;
                            frameRects[frame][3] = h;
                        }
                        break;
                    default:
                        ResourceLoader.skipFully(src, layerSubSize);
                        break;
                }
            }

            // Assign frame bounds
            if (frameSpecificBounds != null || globalFrameBounds != null) {
                if (frameBounds == null) {
                    frameBounds = new short[this.frameCount][];
                    for (int j = 0; j < this.frameCount; j++) frameBounds[j] = null;
                }
                // Bounds set on the frame win over the global bounds.
                frameBounds[frame] = (frameSpecificBounds != null) ? frameSpecificBounds : globalFrameBounds;
            }

            // Load PNG image data
            if (gridSize == null || frame == 0) {
                // pngSize counts the stored bytes: the 25-byte IHDR plus everything after it. With
                // pngSize 300 and 40 shared bytes the buffer is 300 + 8 + 12 + 40 = 360.
                int pngSize = ResourceLoader.readInt(src);
                // Reconstruct PNG: signature + first 25 bytes from file + shared extra chunks + rest of file data + IEND trailer
                byte[] pngTemp = new byte[pngSize + PNG_HEADER.length + PNG_TRAILER.length
                    + (extraChunkData != null ? extraChunkData.length : 0)];
                int pos2 = 0;

                // PNG signature
                System.arraycopy(PNG_HEADER, 0, pngTemp, pos2, PNG_HEADER.length);
                pos2 += PNG_HEADER.length;

                // IHDR chunk (25 bytes)
                ResourceLoader.readFully(src, pngTemp, pos2, 25);
                pos2 += 25;

                // Shared extra chunk data
                if (extraChunkData != null) {
                    System.arraycopy(extraChunkData, 0, pngTemp, pos2, extraChunkData.length);
                    pos2 += extraChunkData.length;
                }

                // Remaining chunk data
                ResourceLoader.readFully(src, pngTemp, pos2, pngSize - 25);
                pos2 += pngSize - 25;

                // PNG trailer (IEND chunk)
                System.arraycopy(PNG_TRAILER, 0, pngTemp, pos2, PNG_TRAILER.length);

                images[frame] = Image.createImage(pngTemp, 0, pngTemp.length);

                // Use the decoded image size as the frame size when it differs from the sprite size
                if (gridSize == null && (frameRects[frame] != null
                    || images[frame].getWidth() != size[2] || images[frame].getHeight() != size[3])) {
                    if (frameRects[frame] == null) {
                        frameRects[frame] = new short[] {0, 0,
                            (short) images[frame].getWidth(),
                            (short) images[frame].getHeight()};
                    } else {
                        frameRects[frame][2] = (short) images[frame].getWidth();
                        frameRects[frame][3] = (short) images[frame].getHeight();
                    }
                }
            }
        }

        // Cut each frame out of the sheet into its own image
        if (gridSize != null && framesAsLayers) {
            int framesPerRow;
            int nx, ny;
            Image fullImage = images[0];
            for (int frame = 0; frame < frameCount; frame++) {
                // A frame with no size entry is cut at the grid cell size.
                if (frameRects[frame] == null) frameRects[frame] = new short[4];
                if (frameRects[frame][2] == 0) { frameRects[frame][2] = gridSize[0]; frameRects[frame][3] = gridSize[1]; }
                // Sheet 64 wide with 16-wide cells gives 4 per row, so frame 5 starts at (16,16).
                framesPerRow = fullImage.getWidth() / gridSize[0];
                nx = (frame % framesPerRow) * gridSize[0];
                ny = (frame / framesPerRow) * gridSize[1];
                images[frame] = Image.createImage(
                    fullImage, nx, ny, frameRects[frame][2], frameRects[frame][3], 0);
            }
            // images now holds one image per frame, which drawFrame's single-image path expects.
            gridSize = null; // no longer a sprite sheet since each frame is now a unique sprite
        }
    }

    /** Get the bounding rectangle of a frame. Returns [x, y, w, h]. */
    private short[] frameRect(int frame) {
        // Frame 0 means no frame, and the sign only selects mirroring, so index 3 and -3 both map
        // to slot 2.
        if (frame == 0) return null;
        if (frame < 0) frame = -frame;
        frame--; // 1-based → 0-based
        if (frameRects != null && frameRects[frame] != null) {
            return frameRects[frame];
        }
        // Sprite size has x and y of 0, so a frame without its own rect is placed at the draw
        // position.
        return size;
    }

    /**
     * Draw a frame of this sprite.
     *
     * @param g     the graphics context
     * @param x     draw X position
     * @param y     draw Y position
     * @param frame 1-based frame index (negative = mirrored, 0 = no-op)
     * @param flip  whether to flip horizontally (XOR'd with frame negation)
     */
    public final void drawFrame(Graphics g, int x, int y, int frame, boolean flip) {
        if (frame == 0) return;

        short[] rect = frameRect(frame);
        int imgIndex;
        if (frame < 0) {
            // A negative frame inverts the flip argument, so a negative frame with flip true draws
            // unmirrored.
            flip = !flip;
            imgIndex = -frame - 1;
        } else {
            imgIndex = frame - 1;
        }

        int srcX = 0, transform = 0;

        if (gridSize == null) {
            // Single image per frame
            if (flip) {
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                // Mirroring swaps the margins: width 32, rect x 4 and w 20 gives 32 - 24 = 8 from
                // the left.
                x += size[2] - (rect[0] + rect[2]);
                y += rect[1];
                g.drawRegion(images[imgIndex], 0, 0, rect[2], rect[3], transform, x, y, 0);
            } else {
                x += rect[0];
                y += rect[1];
                // Anchor 0 is treated as top-left, so the rect offset is applied as-is.
                g.drawImage(images[imgIndex], x, y, 0);
            }
        } else {
            // Sprite sheet — use drawRegion
            int framesPerRow = images[0].getWidth() / gridSize[0];
            // Cell position comes from the frame index and the sheet width, as in the
            // constructor's cutting step; the region size comes from the frame rect, or the sprite
            // size if it has none.
            srcX = (imgIndex % framesPerRow) * gridSize[0];
            int srcY = (imgIndex / framesPerRow) * gridSize[1];
            if (flip) {
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                x += size[2] - (rect[0] + rect[2]);
                y += rect[1];
            } else {
                x += rect[0];
                y += rect[1];
            }
            g.drawRegion(images[0], srcX, srcY, rect[2], rect[3], transform, x, y, 0);
        }
    }

}
