/*
 * Loads sprite sheets through reflection on the game's SpriteSheet type and checks the frames,
 * offsets and pixels it builds. The host helper launches the game with the test classes on its
 * path, so test resources load like the game's own. The sheet helper calls the four-argument
 * constructor, and frame, shorts and pixels read back its fields and image data. The tests cover a
 * packed sheet, the mirror flag, palette swaps, a frame list and drawing at offsets. The last test
 * checks, for each turtle in play(10, ...) and play(11, ...), the frame count of every listed
 * sheet in imagesToFlip.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteSheetTest extends GameDriver {

    private static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00, YELLOW = 0xFFFFFF00,
            BLACK = 0xFF000000;

    /**
     * Starts the game from its class folders, so the tests' sheets load through the host as the
     * game's own do.
     */
    private static void host() {
        // The two --appclasspath entries put both the main and the test class folders on the
        // game's path.
        launch(new String[] {"--quiet", "--rms", "memory", "--appclasspath", "target/classes", "--appclasspath",
                "target/test-classes", "Game"});
    }

    private static Object sheet(String name, int flags, byte[] palette, byte[] indexes) throws Exception {
        // A null palette uses the sheet's stored colours and a null index list builds every frame,
        // as the packed test shows.
        return type("SpriteSheet").getConstructor(String.class, int.class, byte[].class, byte[].class)
                .newInstance(name, flags, palette, indexes);
    }

    private static Image frame(Object sheet, int index) {
        // The frames array can hold null for a frame that was not built, and the same Image at two
        // indexes.
        return ((Image[]) get(sheet, "frames"))[index];
    }

    private static int[] pixels(Image image) {
        // With a scan length equal to the width, getRGB fills rgb row by row, so pixel (x, y)
        // lands at y * width + x.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static short[] shorts(Object sheet, String name) {
        // Offsets come back as one short per frame, aligned by index with frames.
        return (short[]) get(sheet, name);
    }

    @Test
    public void packedSheetGivesFramesAtTheirOffsets() throws Exception {
        host();
        Object sheet = sheet("/t.bin", 0, null, null);
        assertEquals(20, get(sheet, "width"));
        assertEquals(10, get(sheet, "height"));
        assertEquals(4, get(sheet, "frameCount"));
        Image first = frame(sheet, 0);
        assertEquals(4, first.getWidth());
        assertEquals(2, first.getHeight());
        assertArrayEquals(new int[] {RED, RED, BLUE, BLUE, 0, 0, BLUE, BLUE}, mask(pixels(first)));
        // Frame 1 shares frame 0's Image but keeps its own offset (5, 1), while frame 2 is null
        // with offsets of 0.
        assertSame(first, frame(sheet, 1));
        assertNull(frame(sheet, 2));
        assertArrayEquals(new int[] {BLACK, BLUE}, pixels(frame(sheet, 3)));
        assertArrayEquals(new short[] {2, 5, 0, 7}, shorts(sheet, "offsetX"));
        assertArrayEquals(new short[] {3, 1, 0, 0}, shorts(sheet, "offsetY"));
        // Frame 0 is 4 by 2 at x 2, so its mirrored x is 20 - 2 - 4 = 14; frame 3 is 2 by 1 at x
        // 7, giving 20 - 7 - 2 = 11.
        assertEquals(14, shorts(sheet, "mirroredOffsetX")[0]);
        assertEquals(11, shorts(sheet, "mirroredOffsetX")[3]);
    }

    /**
     * Transparent pixels as 0, the others as they are.
     */
    private static int[] mask(int[] rgb) {
        for (int i = 0; i < rgb.length; i++) {
            // Only the alpha byte is tested, so a transparent pixel compares as 0 whatever its
            // colour bits; the array is changed in place.
            rgb[i] = (rgb[i] >>> 24) == 0 ? 0 : rgb[i];
        }
        return rgb;
    }

    @Test
    public void mirroredLoadPaletteSwapAndFrameListChangeTheFrames() throws Exception {
        host();
        Object mirrored = sheet("/t.bin", 1, null, null);
        // Flag 1 flips each row and swaps offsetX with mirroredOffsetX, so frame 0 now sits at 14
        // and its mirror at 2.
        assertArrayEquals(new int[] {BLUE, BLUE, RED, RED, BLUE, BLUE, 0, 0}, mask(pixels(frame(mirrored, 0))));
        assertArrayEquals(new int[] {BLUE, BLACK}, pixels(frame(mirrored, 3)));
        assertEquals(14, shorts(mirrored, "offsetX")[0]);
        assertEquals(2, shorts(mirrored, "mirroredOffsetX")[0]);
        byte[] palette = (byte[]) type("SpriteSheet").getMethod("readResource", String.class, boolean.class)
                .invoke(null, "/t.pal", true);
        // Nine bytes are three colours, as R, G, B triples in the order the game-sheet test builds
        // colour 0.
        assertEquals(9, palette.length);
        Object swapped = sheet("/t.bin", 0, palette, null);
        // The palette recolours red to green and blue to yellow, but leaves transparency and
        // offsets as they were.
        assertArrayEquals(new int[] {GREEN, GREEN, YELLOW, YELLOW, 0, 0, YELLOW, YELLOW},
                mask(pixels(frame(swapped, 0))));
        assertArrayEquals(new short[] {2, 5, 0, 7}, shorts(swapped, "offsetX"));
        // With the index list {3}, only frame 3 gets an Image, yet its offsets are still read.
        Object listed = sheet("/t.bin", 0, null, new byte[] {3});
        assertNull(frame(listed, 0));
        assertNotNull(frame(listed, 3));
        assertEquals(7, shorts(listed, "offsetX")[3]);
        // a stored palette of 256 colours (count byte 0) is skipped whole
        Object wide = sheet("/t256.bin", 0, palette, null);
        assertEquals(20, get(wide, "width"));
        assertArrayEquals(new int[] {GREEN, GREEN, YELLOW, YELLOW, 0, 0, YELLOW, YELLOW}, mask(pixels(frame(wide, 0))));
        // a sheet with no palette of its own keeps the last sheet's (the one loaded just before)
        sheet("/t.bin", 0, null, null);
        Object kept = sheet("/tprev.bin", 0, null, null);
        assertArrayEquals(new int[] {RED, RED, BLUE, BLUE, 0, 0, BLUE, BLUE}, mask(pixels(frame(kept, 0))));
    }

    @Test
    public void sheetsDrawAtTheirOffsetsAndCopiesDrawMirrored() throws Exception {
        host();
        Object sheet = sheet("/t.bin", 0, null, null);
        // The (SpriteSheet, boolean) constructor makes a copy that draws mirrored.
        Object copy = type("SpriteSheet").getConstructor(type("SpriteSheet"), boolean.class).newInstance(sheet, true);
        Image canvas = Image.createImage(40, 20);
        Graphics g = canvas.getGraphics();
        g.setColor(0);
        // The black background makes every untouched pixel read BLACK, which marks each frame's
        // edges.
        g.fillRect(0, 0, 40, 20);
        sheet.getClass().getMethod("draw", Graphics.class, int.class, int.class, int.class).invoke(sheet, g, 0, 10, 5);
        copy.getClass().getMethod("draw", Graphics.class, int.class, int.class, int.class).invoke(copy, g, 0, 10, 10);
        copy.getClass().getMethod("drawClipped", Graphics.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class, int.class, int.class).invoke(copy, g, 0, 0, 14, 0, 0, 40, 6, 40, 20);
        int[] rgb = pixels(canvas);
        // frame 0 at (10 + 2, 5 + 3), and mirrored at (10 + 14, 10 + 3) and, clipped, at (0 + 14, 14 + 3)
        assertArrayEquals(new int[] {BLACK, RED, RED, BLUE, BLUE, BLACK}, row(rgb, 11, 8));
        assertArrayEquals(new int[] {BLACK, BLUE, BLUE, RED, RED, BLACK}, row(rgb, 23, 13));
        assertArrayEquals(new int[] {BLACK, BLUE, BLUE, RED, RED, BLACK}, row(rgb, 13, 17));
    }

    private static int[] row(int[] rgb, int x, int y) {
        // The stride of 40 matches only the 40-pixel-wide canvas used above.
        int[] r = new int[6];
        System.arraycopy(rgb, y * 40 + x, r, 0, 6);
        return r;
    }

    @Test
    public void gameSheetsLoadWithTheirPalettesAndPngSheetsGiveOneFrame() throws Exception {
        host();
        byte[] palette = (byte[]) type("SpriteSheet").getMethod("readResource", String.class, boolean.class)
                .invoke(null, "/n1.pal", true);
        Object enemy = sheet("/n.bin", 0, palette, null);
        assertEquals(42, get(enemy, "width"));
        assertEquals(36, get(enemy, "height"));
        assertEquals(16, get(enemy, "frameCount"));
        Image first = frame(enemy, 0);
        // Frame 0 is 14 by 28 at offset (14, 8), centred across the 42-pixel width since 14 + 14 +
        // 14 = 42.
        assertEquals(14, first.getWidth());
        assertEquals(28, first.getHeight());
        assertEquals(14, shorts(enemy, "offsetX")[0]);
        assertEquals(8, shorts(enemy, "offsetY")[0]);
        // The first pixel must be palette colour 0 made opaque, with bytes 0, 1 and 2 as red,
        // green and blue under an 0xFF alpha.
        assertEquals(0xFF000000 | (palette[0] & 0xFF) << 16 | (palette[1] & 0xFF) << 8 | palette[2] & 0xFF,
                pixels(first)[0]);
        // A PNG resource gives a single frame, here 16 wide at an x offset of 0.
        Object mine = sheet("/m.png", 0, null, null);
        assertEquals(1, get(mine, "frameCount"));
        assertEquals(16, frame(mine, 0).getWidth());
        assertEquals(0, shorts(mine, "offsetX")[0]);
    }

    @Test
    public void eachModeLoadsEverySheetItDrawsForEachTurtle() {
        startToMenu();
        for (int turtle = 0; turtle < 4; turtle++) {
            // Each turtle is checked in both play(10, ...) and play(11, ...), with a quit between
            // runs.
            play(10, turtle);
            // Pairs read as sheet index then frame count: 2, 9 means imagesToFlip[2] has 9 frames,
            // and the last pair asks sheet 30 for 10.
            frames(new int[] {0, 1, 2, 9, 4, 13, 6, 15, 8, 17, 10, 10, 12, 16, 14, 16, 16, 8, 17, 1, 18, 1, 26, 15, 27,
                15, 28, 16, 30, 10});
            assertNotNull(((Image[]) get("images"))[8]);
            quit();
            play(11, turtle);
            frames(new int[] {0, 1, 2, 9, 4, 13, 6, 15, 8, 17, 10, 10, 12, 16, 19, 1, 20, 5, 21, 8, 22, 5, 23, 5, 24,
                5, 25, 3, 30, 10});
            assertNotNull(((Image[]) get("images"))[4]);
            quit();
        }
    }

    private static void quit() {
        // SOFT_LEFT, two DOWNs and FIRE return to screen 25, ready for the next play call.
        tap(SOFT_LEFT);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        screen(25);
    }

    /**
     * Pairs of sheet index and frame count: each sheet, and its mirrored copy beside it, has that
     * many frames and a first frame.
     */
    private static void frames(int[] counts) {
        Object[] sheets = (Object[]) get("imagesToFlip");
        // Stepping by two keeps counts[i] on a sheet index and counts[i + 1] on its frame count.
        for (int i = 0; i < counts.length; i += 2) {
            Object sheet = sheets[counts[i]];
            assertEquals("sheet " + counts[i], counts[i + 1], get(sheet, "frameCount"));
            assertNotNull("sheet " + counts[i], frame(sheet, 0));
            Object copy = sheets[counts[i] + 1];
            // A copy with no frames of its own must name this sheet as its source; a null copy, or
            // one holding frames, is not checked further.
            if (copy != null && get(copy, "frames") == null) {
                assertSame(sheet, get(copy, "source"));
            }
        }
    }
}
