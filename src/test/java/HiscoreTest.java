/*
 * Checks the hiscore tables saved per mode. Each test plays from the main menu and forces an
 * instant game over with a chosen score, then steps through the screens that follow. It reads the
 * record store with the driver's table, which lists five rows as "score name". startToMenu clears
 * the stores, so every table starts from its defaults.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HiscoreTest extends GameDriver {

    /**
     * Plays the mode from the main menu and ends it at once with the given score.
     */
    private static void gameOver(int mode, int turtle, int score) {
        // No spawns, a ripe wave timer and zero health together make the game end at once, with
        // levelScore as the result.
        play(mode, turtle);
        set("enemiesToSpawn", 0);
        set("waveTimer", 9001);
        set("levelScore", score);
        put("player", 5, 0);
        screen(24, 10000);
    }

    @Test
    public void gameOverInsertsABeatingTotalAndOpensNameEntryElseGoesToTheMenu() throws Exception {
        startToMenu();
        // 20001 beats the second row's 20000, so it is inserted at row 1 and the name cursor
        // starts at 1.
        gameOver(10, 0, 20001);
        assertEquals("LEVEL SCORE 20001", ((String[]) get("text"))[1]);
        tap(FIRE);
        screen(37);
        assertEquals("24000 MIKEY|20001 DON|20000 MIKEY|16000 MIKEY|12000 MIKEY", table(10));
        assertEquals(1, i("cursor"));
        tap(FIRE);
        screen(25);
        // 12000 only ties the last row, so nothing is inserted and FIRE goes straight back to the
        // menu.
        gameOver(10, 3, 12000);
        tap(FIRE);
        screen(25);
        assertEquals("24000 MIKEY|20001 DON|20000 MIKEY|16000 MIKEY|12000 MIKEY", table(10));
    }

    @Test
    public void nameEntryCyclesLettersThroughBlankAndSaves() throws Exception {
        startToMenu();
        gameOver(10, 0, 30000);
        tap(FIRE);
        screen(37);
        assertEquals(0, i("cursor"));
        // The taps cycle letters up and down, passing through a blank, and move right between
        // positions; the name ends as "ENN A ".
        tap(UP);
        tap(RIGHT);
        tap(DOWN);
        tap(RIGHT);
        tap(RIGHT);
        tap(UP);
        tap(DOWN);
        tap(RIGHT);
        tap(DOWN);
        tap(UP);
        tap(UP);
        tap(RIGHT);
        assertEquals(4, i("cursorSecond"));
        assertEquals("ENN A ", at("hiscores_txt", 0));
        tap(FIRE);
        screen(25);
        assertEquals("30000 ENN A |24000 MIKEY|20000 MIKEY|16000 MIKEY|12000 MIKEY", table(10));
    }

    @Test
    public void savedTablesSurviveARestart() throws Exception {
        startToMenu();
        play(11, 1);
        set("levelScore", 6000);
        put("player", 5, 0);
        screen(24, 10000);
        tap(FIRE);
        screen(37);
        tap(FIRE);
        screen(25);
        // Restarting without fresh keeps the record stores, so the saved row must survive the
        // restart.
        start(false);
        screen(7, 20000);
        tap(SOFT_RIGHT);
        screen(25);
        tap(RIGHT);
        tap(FIRE);
        screen(2);
        tap(DOWN);
        tap(FIRE);
        screen(4);
        assertEquals(6000, at("hiscores", 2));
        // 6000 lands at row 2 under turtle 1's name.
        assertEquals("LEO", at("hiscores_txt", 2));
        assertEquals("10000 MIKEY|7500 MIKEY|6000 LEO|5000 MIKEY|2500 MIKEY", table(11));
    }
}
