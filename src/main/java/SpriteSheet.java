/*
 * Loads sprite frames and draws them at per-frame offsets. A .png resource becomes a single frame.
 * Any other resource is a packed sheet, and each of its frames is rebuilt into an in-memory PNG
 * that Image.createImage decodes. The constructor reads the header, palette and frame table in
 * stream order and calls buildImage() for each stored frame. buildImage() depends on the static
 * mirrorEnabled and packed4bit flags and the paletteChunk that the constructor has just set. The
 * static prevPalette carries a palette from one loaded sheet to the next, so load order matters.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
    /**
     * Set from each sheet header, so both flags describe the most recent load.
     */
    public static boolean mirrorEnabled = false;
    public static boolean packed4bit = false;
    // the palette chunk of the last sheet loaded, for a sheet that keeps the previous palette
    private static byte[] prevPalette = null;
    public int width;
    public int height;
    public byte[] paletteChunk;
    private boolean mirrored = false;
    private SpriteSheet source = null;

    public int frameCount;
    public Image[] frames;
    public short[] offsetX;
    public short[] mirroredOffsetX;
    public short[] offsetY;
    public short[] frameOrigin;

    /**
     * Reads len bytes, or the whole buffer when len is 0. It loops because one read may return
     * fewer bytes, stops at end of stream and swallows exceptions.
     */
    private static void readFully(InputStream is, byte[] buffer, int offset, int len) {
        try {
            if (len == 0) len = buffer.length;

            int remaining = len;
            while (true) {
                int bytesRead = is.read(buffer, offset, remaining);
                if (bytesRead == -1 || bytesRead == remaining) {
                    break;
                }
                remaining -= bytesRead;
                offset += bytesRead;
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Returns a colour-count byte times 3 bytes, so 16 colours give 48 bytes. Unless noHeader is
     * set, 4 bytes are skipped before the count and 8 after it. A failure before the array is
     * allocated returns null.
     */
    public static byte[] readResource(String name, boolean noHeader) {
        byte[] data = null;
        try {
            InputStream is = name.getClass().getResourceAsStream(name);
            if (!noHeader) {
                is.skip(4L);
            }
            int colorCount = is.read();
            colorCount *= 3;
            if (!noHeader) {
                is.skip(8L);
            }
            data = new byte[colorCount];
            readFully(is, data, 0, 0);
            is.close();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Shares another sheet's frames; with mirrored set, the frames are drawn mirrored.
     */
    public SpriteSheet(SpriteSheet source, boolean mirrored) {
        this.source = source;
        this.mirrored = mirrored;
    }

    public SpriteSheet(String resourcePath, int flags, byte[] palette, byte[] indexes) {
        InputStream is = null;
        try {
            // A .png resource gives one frame at offset 0 and returns early; if loading fails,
            // frames[0] stays null and draw() skips it.
            if (resourcePath.endsWith(".png")) {
                this.frameCount = 1;
                this.offsetX = new short[1];
                this.offsetX[0] = 0;
                this.offsetY = new short[1];
                this.offsetY[0] = 0;
                this.frames = new Image[1];
                try {
                    this.frames[0] = Image.createImage(resourcePath);
                    this.width = this.frames[0].getWidth();
                    this.height = this.frames[0].getHeight();
                } catch (Exception unused) {
                }
                return;
            }

            is = resourcePath.getClass().getResourceAsStream(resourcePath);
            byte[] header = new byte[4];
            readFully(is, header, 0, 0);

            if (header[0] != 'J' && header[1] != 'I' && header[2] != 'Z') {
                throw new Exception();
            }

            // The fourth header byte carries flags: 1 allows mirroring, 16 packs two pixels per
            // byte, and 4 reuses the previous sheet's palette, in which case the stream has no
            // palette chunk.
            mirrorEnabled = (header[3] & 1) != 0;
            packed4bit = (header[3] & 16) != 0;
            boolean usePrevPalette = (header[3] & 4) != 0;

            if (palette == null) {
                if (!usePrevPalette) {
                    // The stream holds a count byte (0 means 256) followed by the complete chunk:
                    // count times 3 bytes plus 12 for length, type and CRC.
                    int paletteSize = is.read();
                    if (paletteSize == 0) paletteSize = 256;

                    int chunkSize = paletteSize * 3 + 8 + 4;
                    this.paletteChunk = new byte[chunkSize];
                    readFully(is, this.paletteChunk, 0, 0);
                } else {
                    this.paletteChunk = prevPalette;
                }
            } else {
                // A caller's palette is wrapped in a chunk made of a big-endian length, the type
                // PLTE, the data and a CRC over type and data; 48 palette bytes give a 60-byte
                // chunk.
                this.paletteChunk = new byte[8 + palette.length + 4];

                writeInt(this.paletteChunk, 0, palette.length);
                this.paletteChunk[4] = 'P';
                this.paletteChunk[5] = 'L';
                this.paletteChunk[6] = 'T';
                this.paletteChunk[7] = 'E';

                System.arraycopy(palette, 0, this.paletteChunk, 8, palette.length);

                int crc = crc32(this.paletteChunk, 4, 8 + palette.length);
                writeInt(this.paletteChunk, 8 + palette.length, crc);

                if (!usePrevPalette) {
                    int lenLoc = is.read();
                    lenLoc = 8 + (lenLoc == 0 ? 256 : lenLoc) * 3 + 4;
                    is.skip(lenLoc);
                }
            }

            // This reference outlives the paletteChunk = null at the end, so a later sheet can
            // reuse it.
            prevPalette = this.paletteChunk;

            // Sizes and per-frame fields are 16-bit little-endian; the frame count is one byte, so
            // a sheet holds at most 255 frames.
            this.width = is.read() & 0xFF;
            this.width += (is.read() & 0xFF) << 8;
            this.height = is.read() & 0xFF;
            this.height += (is.read() & 0xFF) << 8;
            this.frameCount = is.read() & 0xFF;

            this.offsetX = new short[this.frameCount];
            this.mirroredOffsetX = new short[this.frameCount];
            this.offsetY = new short[this.frameCount];
            this.frameOrigin = new short[this.frameCount];
            this.frames = new Image[this.frameCount];

            for (int i = 0; i < this.frameCount; i++) {
                this.offsetX[i] = (short) (is.read() & 0xFF);
                this.offsetX[i] = (short) (this.offsetX[i] + ((is.read() & 0xFF) << 8));

                this.offsetY[i] = (short) (is.read() & 0xFF);
                this.offsetY[i] = (short) (this.offsetY[i] + ((is.read() & 0xFF) << 8));

                int frameW = is.read() & 0xFF;
                frameW += (is.read() & 0xFF) << 8;

                int frameH = is.read() & 0xFF;
                frameH += (is.read() & 0xFF) << 8;

                if (frameW > 0 && frameH > 0) {
                    this.frameOrigin[i] = (short) (is.read() & 0xFF);
                    this.frameOrigin[i] = (short) (this.frameOrigin[i] + ((is.read() & 0xFF) << 8));

                    int frameFlags = flags;
                    short type = (short) (is.read() & 0xFF);
                    type = (short) (type + ((is.read() & 0xFF) << 8));

                    // Type bit 1 adds flag 4, which makes buildImage() leave out its optional
                    // 13-byte chunk.
                    if (((type & 1)) != 0) {
                        frameFlags |= 4;
                    }

                    // Type bit 2 reuses another frame's image, chosen by a one-byte index, and no
                    // pixel data follows. An index not below i yields null, or ends the load
                    // through the catch.
                    if (((type & 2)) != 0) {
                        int refIndex = is.read() & 0xFF;
                        this.frames[i] = this.frames[refIndex];
                    } else {
                        boolean buildImage = false;
                        if (indexes != null) {
                            for (int j = 0; j < indexes.length; j++) {
                                if (indexes[j] == i) {
                                    buildImage = true;
                                    break;
                                }
                            }
                        } else {
                            buildImage = true;
                        }

                        // buildImage() runs even for frames left out of indexes, because it is
                        // what consumes the frame's bytes; only the image is dropped.
                        this.frames[i] = buildImage(is, frameW, frameH, frameFlags);

                        if (!buildImage) {
                            this.frames[i] = null;
                        }

                        // Pixels mirrored at load get a reflected offset: sheet width 40, offsetX
                        // 5 and frame width 10 give 25.
                        if (mirrorEnabled && (flags & 1) != 0) {
                            this.offsetX[i] = (short) (this.width - this.offsetX[i] - frameW);
                        }

                        // Used when drawing mirrored. For a frame mirrored at load, this gives
                        // back the stored offset, 5 in that example.
                        this.mirroredOffsetX[i] = (short) (this.width - this.offsetX[i] - frameW);
                    }
                }
            }
        } catch (Exception ex) {
        }
        // Also reached after any swallowed error, so frames read up to that point stay in place.
        try {
            is.close();
        } catch (Exception ex) {
        }
        this.paletteChunk = null;
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[++offset] = (byte) (value >> 16);
        buffer[++offset] = (byte) (value >> 8);
        buffer[++offset] = (byte) value;
    }

    /**
     * CRC-32 over buffer[start] to buffer[end - 1], rebuilding the table on every call.
     */
    private static int crc32(byte[] buffer, int start, int end) {
        long[] crcTable = new long[256];

        for (long n = 0L; n < 256L; n++) {
            long c = n;
            for (int k = 7; k >= 0; k--) {
                if ((c & 1L) == 0L) {
                    c = c >> 1;
                } else {
                    c = 0xEDB88320L ^ (c >> 1);
                }
            }
            crcTable[(int) n] = c;
        }

        long crcValue = 0xFFFFFFFFL;
        for (int i = start; i < end; i++) {
            crcValue = crcTable[(int) ((crcValue ^ buffer[i]) & 0xFF)] ^ (crcValue >> 8);
        }
        return (int) (crcValue ^ 0xFFFFFFFFL);
    }

    private Image buildImage(InputStream is, int width, int height, int flags) {
        Image img = null;
        try {
            // Sum of 8 fixed bytes, a 25-byte chunk holding 13 data bytes, the palette chunk, the
            // data chunk's length, type and 7 prefix bytes, (width + 1) * height row bytes, 8
            // trailer bytes taken from the stream, and a 12-byte closing chunk.
            int totalSize = 8 + 25 + this.paletteChunk.length + 4 + 4 + 7 + height * (width + 1) + 4 + 4 + 4 + 4 + 4;

            if ((flags & 4) == 0) {
                totalSize += 13;
            }

            byte[] p = new byte[totalSize];
            p[0] = -119;
            p[1] = 80;
            p[2] = 78;
            p[3] = 71;
            p[4] = 13;
            p[5] = 10;
            p[6] = 26;
            p[7] = 10;
            writeInt(p, 8, 13);

            p[12] = 73;
            p[13] = 72;
            p[14] = 68;
            p[15] = 82;
            writeInt(p, 16, width);
            writeInt(p, 20, height);
            p[24] = 8;
            p[25] = 3;
            p[26] = 0;
            p[27] = 0;
            p[28] = 0;
            // This CRC covers the chunk's type and data, bytes 12 to 28.
            writeInt(p, 29, crc32(p, 12, 29));
            System.arraycopy(this.paletteChunk, 0, p, 33, this.paletteChunk.length);

            int offset = 33 + this.paletteChunk.length;

            if ((flags & 4) == 0) {
                writeInt(p, offset, 1);
                offset += 4;
                p[offset++] = 116;
                p[offset++] = 82;
                p[offset++] = 78;
                p[offset++] = 83;
                p[offset++] = 0;
                writeInt(p, offset, 1088870502);
                offset += 4;
            }

            // The data chunk's length counts the 7 prefix bytes, the rows, and the first 4 trailer
            // bytes.
            writeInt(p, offset, 7 + height * (width + 1) + 4);
            offset += 4;
            p[offset++] = 73;
            p[offset++] = 68;
            p[offset++] = 65;
            p[offset++] = 84;
            p[offset++] = 120;
            p[offset++] = -38;
            p[offset++] = 1;

            // The row size goes in as two little-endian bytes followed by its 16-bit complement,
            // so only sizes up to 65535 survive intact. For 44 the bytes are 44, 0, 211, 255.
            int dataSize = (width + 1) * height;
            p[offset++] = (byte) (dataSize & 0xFF);
            p[offset++] = (byte) (dataSize >> 8 & 0xFF);
            p[offset++] = (byte) ((65535 - dataSize) & 0xFF);
            p[offset++] = (byte) (65535 - dataSize >> 8 & 0xFF);

            if (packed4bit) {
                // Half the size, rounded up, is read into the front of the area and then expanded
                // backwards, high nibble first, so no byte is overwritten before it is read. 45
                // row bytes read 23 and expand to 46; the extra byte lands where the trailer read
                // below writes.
                int packedSize = (((width + 1) * height + 1) / 2);
                readFully(is, p, offset, packedSize);

                int srcOffset = offset + packedSize - 1;
                int destOffset = offset + packedSize * 2 - 1;

                for (int i = packedSize - 1; i >= 0; i--) {
                    byte b = p[srcOffset--];
                    p[destOffset--] = (byte) (b & 15);
                    p[destOffset--] = (byte) (b >> 4 & 15);
                }
            } else {
                readFully(is, p, offset, (width + 1) * height);
            }

            int skipSize = 0;
            if (mirrorEnabled && (flags & 1) != 0) {
                // Rows are width + 1 bytes long; the first byte of each row stays put and the
                // width bytes after it are reversed.
                int row = offset + 1;

                for (int y = 0; y < height; y++) {
                    int leftIdx = row;
                    int rightIdx = row + width - 1;

                    for (int x = 0; x < width / 2; x++) {
                        byte temp = p[leftIdx];
                        p[leftIdx++] = p[rightIdx];
                        p[rightIdx--] = temp;
                    }
                    row += width + 1;
                }
                // With mirrorEnabled, the stream holds two 8-byte trailers per frame: the first is
                // copied for unmirrored pixels, the second for mirrored ones. The unused trailer
                // is read and dropped.
                skipSize += 8;
            }

            offset += (width + 1) * height;

            for (int i = 0; i < skipSize; i++) {
                is.read();
            }

            readFully(is, p, offset, 4);
            offset += 4;
            readFully(is, p, offset, 4);
            offset += 4;

            int remaining = (mirrorEnabled ? 8 : 0) - skipSize;
            for (int i = 0; i < remaining; i++) {
                is.read();
            }

            writeInt(p, offset, 0);
            offset += 4;
            p[offset++] = 73;
            p[offset++] = 69;
            p[offset++] = 78;
            p[offset++] = 68;
            writeInt(p, offset, -1371381630);
            // Any failure prints a stack trace and returns null.
            img = Image.createImage(p, 0, p.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return img;
    }

    public final void draw(Graphics g, int frameIdx, int x, int y) {
        Image frame = null;
        SpriteSheet sheet = this.source != null ? this.source : this;

        try {
            frame = sheet.frames[frameIdx];
            if (frame == null) return;

            short ox = sheet.offsetX[frameIdx];
            short oy = sheet.offsetY[frameIdx];

            if (!this.mirrored) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the position plus the frame offset
                // is the image's top-left corner.
                g.drawImage(frame, x + ox, y + oy, 20);
            } else {
                short ox2 = sheet.mirroredOffsetX[frameIdx];
                g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(),
                        Sprite.TRANS_MIRROR, x + ox2, y + oy, 20);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws through a clip window at clipX, clipY, with the sheet origin placed at clipX -
     * offsetX, clipY - offsetY. With clipX 50, offsetX 10 and a frame offset of 3, the image is
     * drawn at 43.
     */
    public final void drawClipped(Graphics g, int frameIdx, int clipX, int clipY,
                                  int offsetX, int offsetY, int clipW, int clipH,
                                  int fullWidth, int fullHeight) {
        try {
            Image frame = null;
            SpriteSheet sheet = this.source != null ? this.source : this;

            frame = sheet.frames[frameIdx];
            if (frame == null) return;

            short ox = sheet.offsetX[frameIdx];
            short oy = sheet.offsetY[frameIdx];

            if (!this.mirrored) {
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawImage(frame, (clipX - offsetX) + ox, (clipY - offsetY) + oy, 20);
                // The clip is reset to the area given by fullWidth and fullHeight.
                g.setClip(0, 0, fullWidth, fullHeight);
            } else {
                short ox2 = sheet.mirroredOffsetX[frameIdx];
                g.setClip(clipX, clipY, clipW, clipH);
                g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(),
                        Sprite.TRANS_MIRROR, (clipX - offsetX) + ox2, (clipY - offsetY) + oy, 20);
                g.setClip(0, 0, fullWidth, fullHeight);
            }
        } catch (Exception ex) {
        }
    }
}
