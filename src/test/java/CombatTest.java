/*
 * Drives combat training by writing the game's static arrays to place an enemy, a shuriken or a
 * bonus beside the turtle, then waits for the game thread to resolve the encounter. Enemy 0 is row
 * 0 of enemyActionTimers and enemyActivity, and setting enemyCount to 1 makes the game run just
 * that row. Keys go through the driver's tap, which waits until the game takes keys. tapWhen is
 * used where a key must land in a short window between paints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest extends GameDriver {

    /**
     * Starts combat training with the turtle and keeps further enemies from spawning.
     */
    private static void combat(int turtle) {
        startToMenu();
        play(10, turtle);
        set("enemiesToSpawn", 0);
    }

    /**
     * Puts enemy 0 in the player's lane, in striking range on one side.
     */
    private static void enemy(boolean right, int hits) {
        // In the timer row, e[0] is x in sixteenths of a pixel, e[1] is y and e[5] is the hits
        // left.
        int[] e = ((int[][]) get("enemyActionTimers"))[0];
        boolean[] a = ((boolean[][]) get("enemyActivity"))[0];
        java.util.Arrays.fill(a, false);
        a[0] = !right;
        a[4] = true;
        // screenWidth << 3 is half the width in sixteenths, and 480 is 30 pixels; a 176-wide
        // screen gives 1408 ± 480.
        e[0] = (i("screenWidth") << 3) + (right ? 480 : -480);
        e[1] = i("leftTopPlrY");
        // Clearing the other timers starts the enemy with no action under way.
        e[2] = e[3] = e[4] = e[6] = 0;
        e[5] = hits;
        set("enemyCount", 1);
    }

    private static int[] enemy() {
        return ((int[][]) get("enemyActionTimers"))[0];
    }

    @Test
    public void waveSpawnsEnemiesOnTheUpperLane() {
        startToMenu();
        play(10, 0);
        // No enemy exists until the wave timer runs out.
        assertEquals(0, i("enemyCount"));
        set("waveTimer", 6999);
        waitFor("an enemy", () -> i("enemyCount") == 1, 5000);
        nextTick();
        // One spawn leaves 9 of the wave's enemies to come, each with 3 hits.
        assertEquals(9, i("enemiesToSpawn"));
        assertEquals(3, enemy()[5]);
        assertEquals(i("upperLaneY"), enemy()[1]);
    }

    @Test
    public void attacksTakeAnEnemysHitsThenScoreAndFillTheBar() {
        combat(1);
        // a hit cooldown on the turtle keeps the enemy from striking back
        put("player", 8, 1000);
        enemy(true, 3);
        for (int hits = 3; hits > 0; hits--) {
            // The tap lands only when both the turtle and the enemy are standing, so every attack
            // can connect.
            tapWhen("the turtle and the enemy to stand", () -> at("player", 3).equals(0) && enemy()[3] == 0, RIGHT);
            // A final copy of the loop counter lets the lambda read it.
            int left = hits - 1;
            waitFor("a hit", () -> enemy()[5] <= left, 2000);
        }
        // The value -1 in e[5] marks the enemy as gone.
        waitFor("the enemy to sink out and leave", () -> enemy()[5] == -1, 3000);
        // The kill scores 5, adds 3 to the energy bar and leaves 9 enemies.
        assertEquals(5, i("levelScore"));
        assertEquals(3, i("energyMeter"));
        assertEquals(9, i("enemiesLeft"));
    }

    @Test
    public void blockStopsEnemyHitsAndAHitCostsHealth() {
        combat(0);
        ready();
        // DOWN is held through the enemy's strike so it meets a block.
        press(DOWN);
        handled();
        enemy(false, 99);
        waitFor("the enemy to strike", () -> enemy()[3] == 1, 8000);
        assertEquals(60, at("player", 5));
        release(DOWN);
        // Once DOWN is released, the next strike costs 5 health, taking 60 to 55.
        waitFor("a hit on the turtle", () -> at("player", 5).equals(55), 8000);
    }

    @Test
    public void superPowerNeedsAFullBar() {
        combat(0);
        set("energyMeter", 59);
        tap(FIRE);
        // At 59 the bar is not full, so FIRE does nothing.
        assertEquals(0, at("player", 3));
        assertEquals(59, i("energyMeter"));
        set("energyMeter", 60);
        tap(FIRE);
        // A full bar of 60 starts action 7, empties the bar and scores 50.
        assertEquals(7, at("player", 3));
        assertEquals(0, i("energyMeter"));
        assertEquals(50, i("levelScore"));
        enemy(true, 3);
        waitFor("the super power to strike", () -> enemy()[5] < 1, 5000);
    }

    @Test
    public void shurikenHitsTheTurtleUnlessDeflected() {
        combat(0);
        throwShuriken(100);
        waitFor("the shuriken to land", () -> !((boolean[]) get("plrState"))[1], 3000);
        nextTick();
        // A shuriken that lands costs 2 health.
        assertEquals(58, at("player", 5));
        waitFor("the turtle to stand", () -> at("player", 3).equals(0), 3000);
        // a thrower on the right, out of reach, throws at the turtle's middle
        int[] e = enemy();
        boolean[] a = ((boolean[][]) get("enemyActivity"))[0];
        java.util.Arrays.fill(a, false);
        a[2] = true;
        // The thrower stands 75 pixels right of the screen's middle, shifted to sixteenths.
        e[0] = ((i("screenWidth") >> 1) + 75) << 4;
        e[1] = i("leftTopPlrY");
        e[4] = e[6] = 0;
        e[5] = 3;
        e[2] = 3;
        e[3] = 2;
        set("enemyCount", 1);
        waitFor("the throw", () -> ((boolean[]) get("plrState"))[1], 2000);
        set("enemyCount", 0);
        // Tapping RIGHT while the shuriken is in flight deflects it, so health stays 58.
        tap(RIGHT);
        waitFor("the deflection", () -> ((boolean[]) get("plrState"))[2], 2000);
        waitFor("the shuriken to fly off", () -> !((boolean[]) get("plrState"))[1], 3000);
        assertEquals(58, at("player", 5));
    }

    private static void throwShuriken(int x) {
        set("shurikenX", x << 4);
        set("shurikenY", i("leftTopPlrY") + 10);
        // plrState[1] marks a shuriken in flight; entries 0 and 2 are cleared so it starts as a
        // fresh, undeflected throw.
        boolean[] s = (boolean[]) get("plrState");
        s[0] = s[2] = false;
        s[1] = true;
    }

    @Test
    public void bonusesAreTakenByAttackingTheirSlot() {
        combat(0);
        put("player", 5, 30);
        // Bonus slot 2 is taken with RIGHT: kind 1 restores health from 30 to 60 and scores 20.
        put("bonusLeftTimer", 2, 5000);
        put("bonusKind", 2, 1);
        tap(RIGHT);
        assertEquals(60, at("player", 5));
        assertEquals(20, i("levelScore"));
        waitFor("the turtle to stand", () -> at("player", 3).equals(0), 3000);
        put("bonusLeftTimer", 1, 5000);
        // Slot 1 is taken with LEFT, and kind 2 sets plrFlip[1].
        put("bonusKind", 1, 2);
        tap(LEFT);
        assertTrue(((boolean[]) get("plrFlip"))[1]);
        waitFor("the turtle to stand", () -> at("player", 3).equals(0), 3000);
        put("bonusLeftTimer", 0, 5000);
        // Slot 0 is taken with UP; kind 0 adds 20 to the bar and 40 to the score, bringing it from
        // 20 to 60.
        put("bonusKind", 0, 0);
        tap(UP);
        assertEquals(20, i("energyMeter"));
        assertEquals(60, i("levelScore"));
    }

    @Test
    public void aThirdStageHitScoresACombo() {
        combat(0);
        set("waveTimer", 5000);
        put("player", 8, 1000);
        enemy(true, 99);
        tap(RIGHT);
        // Each stage is chained only after its counter in player[2] passes 3, moving action 1 to 2
        // and then 2 to 3.
        tapWhen("the first stage to end", () -> at("player", 3).equals(1) && (Integer) at("player", 2) > 3, RIGHT);
        assertEquals(2, at("player", 3));
        tapWhen("the second stage to end", () -> at("player", 3).equals(2) && (Integer) at("player", 2) > 3, RIGHT);
        assertEquals(3, at("player", 3));
        waitFor("the combo", () -> i("comboLevel") == 1, 2000);
        // The combo scores 5, then comboLevel goes back to 0 on the next tick.
        waitFor("the combo points", () -> i("levelScore") == 5, 8000);
        nextTick();
        assertEquals(0, i("comboLevel"));
    }

    @Test
    public void threeClearedWavesClearTheStageAndSelectGoesOn() {
        combat(0);
        for (int wave = 1; wave <= 3; wave++) {
            set("levelScore", 100 * wave);
            set("enemiesLeft", 0);
            set("waveTimer", 11001);
            // A final copy of the wave counter lets the lambda read it.
            int next = wave;
            waitFor("wave " + wave, () -> i("waveNumber") == next, 3000);
            nextTick();
        }
        screen(33);
        String[] text = (String[]) get("text");
        // The last wave's score is 300, and the 1000 bonus brings the total to 1300.
        assertEquals("LEVEL SCORE  300", text[1]);
        assertEquals("LEVEL BONUS  1000", text[3]);
        assertEquals(1300, i("totalScore"));
        tap(FIRE);
        screen(10);
        // The text array read earlier now holds the next stage's content, so the game refills the
        // same array.
        assertEquals("Night", text[8]);
        assertEquals(60, at("player", 5));
    }

    @Test
    public void healthZeroEndsTheGame() {
        combat(0);
        set("waveTimer", 9001);
        // At 5 health, one enemy hit is enough to end the game.
        put("player", 5, 5);
        enemy(true, 99);
        screen(24, 20000);
        assertEquals(0, at("player", 5));
        assertEquals("GAME OVER", ((String[]) get("text"))[0]);
    }
}
