/*
 * Drives agility training and checks what the game does in response, reaching into the level
 * object from camera() and the game's static player array by reflection. Each test starts a fresh
 * run and waits for the turtle's first landing. It then moves actors or rewrites fields and waits
 * for the game thread to react. Player positions are kept in sixteenths of a pixel, so px and py
 * shift right by 4 and every write shifts left by 4. first reuses an actor the level already built
 * instead of creating one, so these tests need at least one enemy, mine and pickup in the level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AgilityTest extends GameDriver {

    /**
     * Starts agility training with the turtle and waits for it to land on the first tile.
     */
    private static Object agility(int turtle) {
        startToMenu();
        play(11, turtle);
        // grounded() returns a boxed Boolean, so this reads as "grounded is true". The landing
        // counts only once the level's state field is also 1.
        waitFor("the landing", () -> !grounded().equals(false) && get(camera(), "state").equals(1), 5000);
        return camera();
    }

    private static Object grounded() {
        // airborne is inverted, so this is true while the turtle stands on something.
        return !(Boolean) get(camera(), "airborne");
    }

    private static int px() {
        // Shifting the fixed-point x right by 4 gives pixels, e.g. 224 becomes 14.
        return (Integer) at("player", 0) >> 4;
    }

    private static int py() {
        return (Integer) at("player", 1) >> 4;
    }

    /**
     * The first actor of one of the camera's lists, moved to x, y.
     */
    private static Object first(String list, int x, int y) {
        // Null slots are passed over, so the first actor still in the list is the one that gets
        // moved and returned.
        for (Object a : (Object[]) get(camera(), list)) {
            if (a != null) {
                set(a, "x", x);
                set(a, "y", y);
                return a;
            }
        }
        // A list with no actor left fails the test here instead of handing back null.
        throw new AssertionError("no " + list);
    }

    private static int health() {
        return (Integer) at("player", 5);
    }

    @Test
    public void levelBuildsItsActorsFromTheSheets() {
        Object camera = agility(0);
        Object[] sheets = (Object[]) get("imagesToFlip");
        Object enemy = first("enemies", 0, 0);
        // Enemies take their width from sheet 12 of imagesToFlip, while their height is fixed at
        // 36.
        assertEquals(get(sheets[12], "width"), get(enemy, "width"));
        assertEquals(36, get(enemy, "height"));
        Object mine = first("mines", 0, 0);
        assertEquals(16, get(mine, "width"));
        assertEquals(16, get(mine, "height"));
        assertEquals(14, get(first("pickups", 0, 0), "width"));
        int tiles = ((Object[]) get(camera, "tiles")).length;
        assertTrue(tiles > 100);
    }

    @Test
    public void leftAndRightMoveTheTurtleUntilTheLevelEdge() {
        agility(0);
        int x = px();
        hold(RIGHT, 300);
        assertTrue(px() > x);
        assertTrue(((boolean[]) get("plrFlip"))[0]);
        x = px();
        hold(LEFT, 200);
        assertTrue(px() < x);
        assertFalse(((boolean[]) get("plrFlip"))[0]);
        // x is set to 14 pixels (224 in sixteenths), then held left for 400 ms; the turtle must
        // stop at pixel 10 rather than leave the level.
        put("player", 0, 14 << 4);
        hold(LEFT, 400);
        assertEquals(10, px());
    }

    @Test
    public void theTurtleFallsAndLandsShortFallsPauseLongFallsHurt() {
        Object camera = agility(0);
        waitFor("the turtle on a tile", () -> {
            for (Object tile : (Object[]) get(camera, "tiles")) {
                int[] c = (int[]) invoke(tile, "getCorners");
                // A tile carries the turtle when its corner value 1 is exactly 15 pixels below py
                // and the span from corner 0 to corner 2 comes within 10 pixels of px on either
                // side.
                if (c[1] == py() + 15 && c[0] <= px() + 10 && c[2] >= px() - 10) {
                    return true;
                }
            }
            return false;
        }, 2000);
        int shortPause = (Integer) get(camera, "landPause");
        assertTrue(shortPause > 0 && shortPause < 250);
        assertEquals(60, health());
        int landing = py();
        // Lifting the turtle 30 pixels above its landing row makes it fall again onto the same
        // tile.
        put("player", 1, (landing - 30) << 4);
        // a fall from above the view would lose the run, so this one is made long in time, from
        // its first frame until the stunned landing hurts
        waitFor("the stun to hurt", () -> {
            set(camera, "airTime", 1200);
            return health() < 60;
        }, 5000);
        int pause = (Integer) get(camera, "landPause");
        assertTrue(pause > 250);
        // Health drops one point per 30 ms of landing pause; a pause of 300 leaves 60 - 10 = 50.
        assertEquals(60 - pause / 30, health());
        assertEquals(landing, py());
    }

    @Test
    public void pickupsGiveHealthSpeedOrAShield() {
        Object camera = agility(0);
        // Health starts at 30, so the health pickup's effect is visible in the final 45.
        put("player", 5, 30);
        for (int kind = 1; kind <= 3; kind++) {
            // the kind is set while the pickup is still above the level
            Object pickup = first("pickups", px() - 7, -100);
            set(pickup, "kind", kind);
            set(pickup, "y", py());
            waitFor("the pickup to go", () -> java.util.Arrays.asList((Object[]) get(camera, "pickups")).indexOf(pickup) < 0, 2000);
            // Waiting one tick lets the score update that removed the pickup finish before it is
            // read.
            nextTick();
            // Each pickup adds 50, so the score runs 50, 100, 150 over the three kinds.
            assertEquals(50 * kind, i("levelScore"));
        }
        assertEquals(45, health());
        assertTrue((Boolean) get(camera, "speedBoosted"));
        assertTrue((Boolean) get(camera, "shielded"));
        assertTrue(((boolean[]) get("plrFlip"))[1]);
    }

    @Test
    public void enemiesHurtOnContactFromTheFirstLevelOn() {
        agility(0);
        first("enemies", px() - 21, py() - 20);
        // One contact costs 6 health, taking 60 to 54.
        waitFor("the hurt", () -> health() == 54, 2000);
    }

    @Test
    public void fireHitsTheEnemyInFront() {
        Object camera = agility(0);
        // Pickups are cleared so none is collected between the turtle and the enemy.
        java.util.Arrays.fill((Object[]) get(camera, "pickups"), null);
        ((boolean[]) get("plrFlip"))[0] = true;
        // The enemy is 20 pixels to the right, in front of a turtle facing right.
        Object enemy = first("enemies", px() + 20, py() - 20);
        tap(FIRE);
        waitFor("a hit", () -> get(enemy, "mode").equals(1), 2000);
        // The second FIRE is sent only once the turtle's action field is back to 0.
        waitFor("the turtle to stand", () -> at("player", 3).equals(0), 3000);
        tap(FIRE);
        waitFor("the knockout", () -> get(enemy, "mode").equals(0), 2000);
        waitFor("the enemy to go", () -> java.util.Arrays.asList((Object[]) get(camera, "enemies")).indexOf(enemy) < 0, 3000);
        // Knocking the enemy out scores 100 and costs no health.
        assertEquals(100, i("levelScore"));
        assertEquals(60, health());
    }

    @Test
    public void downSetsOffTheMinesInFrontAndTouchingOneHurts() {
        Object camera = agility(0);
        ((boolean[]) get("plrFlip"))[0] = true;
        // The mine is placed 15 pixels in front of the turtle, where DOWN sets it off.
        Object mine = first("mines", px() + 15, py());
        tap(DOWN);
        // only a blast takes a mine out
        waitFor("the mine to go", () -> java.util.Arrays.asList((Object[]) get(camera, "mines")).indexOf(mine) < 0, 3000);
        assertEquals(60, health());
        // A second mine 8 pixels to the left touches the turtle and costs 6 health.
        first("mines", px() - 8, py());
        waitFor("the hurt", () -> health() == 54, 2000);
    }

    @Test
    public void theRunIsLostWhenTheViewPassesTheTurtleOrHealthRunsOut() {
        Object camera = agility(0);
        set(camera, "cameraY", (py() + 100) << 4);
        // Putting the view 100 pixels below the turtle loses the run and opens screen 24.
        screen(24, 5000);
        assertEquals(0, get(camera, "difficulty"));
        tap(FIRE);
        screen(25);
        // Playing again builds a new level object, so camera() is read afresh.
        play(11, 0);
        Object next = camera();
        assertEquals(1, get(next, "difficulty"));
        // Zero health is the other way the run is lost.
        put("player", 5, 0);
        screen(24, 5000);
    }

    /**
     * Type 1 tiles at the x, y pairs, set as the level's tiles; returns them in that order.
     */
    private static Object[] tiles(Object camera, int... xy) throws Exception {
        // The array is created with the game's Sprite element type so the level's tiles field
        // accepts it.
        Object[] tiles = (Object[]) java.lang.reflect.Array.newInstance(type("Sprite"), xy.length / 2);
        for (int t = 0; t < tiles.length; t++) {
            tiles[t] = type("Sprite").getConstructor(int.class, int.class, int.class, type("Game"))
                    .newInstance(xy[2 * t], xy[2 * t + 1], 1, midlet);
        }
        set(camera, "tiles", tiles.clone());
        // The level gets a clone while the caller keeps this array, so the test can compare the
        // order the game holds against the order given.
        return tiles;
    }

    private static void fall(Object tile) {
        // Falling for 200 ms must bring the tile down to its baseY.
        invoke(tile, "startFalling");
        invoke(tile, "update", 200);
        assertEquals(get(tile, "baseY"), get(tile, "y"));
    }

    @Test
    public void aFallingTileKeepsTheTileOrderAndATileBouncesAtEachLanding() throws Exception {
        Object camera = agility(0);
        // once the run is lost the game leaves the level's tiles alone
        set(camera, "cameraY", (py() + 100) << 4);
        screen(24, 5000);
        // the next tile already lies below the falling tile's new row
        Object[] t = tiles(camera, 0, 0, 312, 0, 0, 96, 24, 96);
        fall(t[1]);
        assertArrayEquals(t, (Object[]) get(camera, "tiles"));
        // A 400 ms bounce is over after 500 ms of updates, but after 16 ms it is still running
        // with y at 1.
        invoke(t[0], "startBounce", 400);
        invoke(t[0], "update", 500);
        assertFalse((Boolean) get(t[0], "bouncing"));
        invoke(t[0], "startBounce", 400);
        invoke(t[0], "update", 16);
        assertTrue((Boolean) get(t[0], "bouncing"));
        assertEquals(1, get(t[0], "y"));
    }

    /**
     * A pixel of the background, whose colour is the night palette's on even levels.
     */
    private static int background() {
        // Pixel (0,0) of frame 0 of sheet 0 is read as one ARGB int.
        int[] rgb = new int[1];
        ((Image[]) get(((Object[]) get("imagesToFlip"))[0], "frames"))[0].getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    @Test
    public void sixtySecondsOnTheGroundClearTheLevelAndTheNextUsesTheNextLayout() {
        Object camera = agility(0);
        assertEquals(1, get(camera, "difficulty"));
        assertEquals(2, get(((Object[]) get(camera, "tiles"))[0], "type"));
        assertEquals(0xFF3C506E, background());
        set(camera, "elapsedMillis", 60199);
        // With elapsedMillis moved just past 60 seconds, the level's end screen 33 follows.
        screen(33, 5000);
        // The bonus grows with difficulty, 1000 at level 1 and 2000 at level 2.
        assertEquals("LEVEL BONUS  1000", ((String[]) get("text"))[3]);
        tap(FIRE);
        screen(11);
        Object next = camera();
        assertNotSame(camera, next);
        assertEquals(2, get(next, "difficulty"));
        // The second level's first tile is type 6 instead of 2, and its background colour differs.
        assertEquals(6, get(((Object[]) get(next, "tiles"))[0], "type"));
        assertEquals(0xFF1E2846, background());
        set(next, "elapsedMillis", 60199);
        screen(33, 5000);
        assertEquals("LEVEL BONUS  2000", ((String[]) get("text"))[3]);
    }
}
