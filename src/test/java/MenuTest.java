/*
 * Walks the menus of a freshly started game: splash and sound prompt, main menu, mode select,
 * briefing, turtle select, hiscores, help, credits and exit. Each test taps keys through the
 * driver and waits for each screen number. It then checks the static fields the game draws from,
 * such as cursor, text and the hiscore arrays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameDriver {

    @Test
    public void launchShowsSplashWritesDefaultTablesAndAsksForSound() throws Exception {
        long started = System.currentTimeMillis();
        start(true);
        // The splash is recognised by the first image being 176 pixels wide.
        waitFor("a splash", () -> ((Image[]) get("images"))[0].getWidth() == 176, 5000);
        screen(7, 20000);
        // The splash screens keep the prompt back for more than 8 seconds.
        assertTrue(System.currentTimeMillis() - started > 8000);
        assertEquals("24000 MIKEY|20000 MIKEY|16000 MIKEY|12000 MIKEY|8000 MIKEY", table(10));
        assertEquals("10000 MIKEY|7500 MIKEY|5000 MIKEY|2500 MIKEY|1000 MIKEY", table(11));
        assertEquals("ENABLE SOUND ?", ((String[]) get("text"))[0]);
        tap(SOFT_LEFT);
        screen(25);
    }

    @Test
    public void soundPromptSetsSound() {
        startToSoundPrompt();
        tap(SOFT_LEFT);
        screen(25);
        assertTrue(b("musicEnabled"));
        assertEquals("Sound On", ((String[]) get("text"))[3]);
        startToMenu();
        assertFalse(b("musicEnabled"));
        assertEquals("Sound Off", ((String[]) get("text"))[3]);
    }

    @Test
    public void mainMenuCyclesItemsAndFlipsSound() {
        startToMenu();
        tap(LEFT);
        // LEFT from the first item wraps to item 5, and two RIGHT taps go 5, 0, 1.
        assertEquals(5, i("cursor"));
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(1, i("cursor"));
        tap(RIGHT);
        tap(RIGHT);
        // Item 3 toggles sound, and its label sits in text[3].
        tap(FIRE);
        assertTrue(b("musicEnabled"));
        assertEquals("Sound On", ((String[]) get("text"))[3]);
        tap(FIRE);
        assertFalse(b("musicEnabled"));
        assertEquals("Sound Off", ((String[]) get("text"))[3]);
        assertEquals(25, i("activeScreen"));
    }

    @Test
    public void modeSelectOpensTheModesBriefingAndGoesBack() {
        startToMenu();
        tap(FIRE);
        screen(1);
        tap(DOWN);
        tap(FIRE);
        screen(42);
        // DOWN on mode select picks mode 11, agility.
        assertEquals(11, i("gameMode"));
        assertEquals("AGILITY TRAINING", ((String[]) get("text"))[0]);
        tap(SOFT_RIGHT);
        screen(1);
        tap(UP);
        tap(FIRE);
        screen(42);
        assertEquals(10, i("gameMode"));
        assertEquals("COMBAT TRAINING", ((String[]) get("text"))[0]);
        tap(SOFT_RIGHT);
        screen(1);
        tap(SOFT_RIGHT);
        screen(25);
    }

    @Test
    public void briefingScrollsWhileHeldAndGoesOn() {
        startToMenu();
        tap(FIRE);
        screen(1);
        tap(FIRE);
        screen(42);
        hold(DOWN, 400);
        int scrolled = i("cursor");
        assertTrue(scrolled > 0);
        hold(UP, 300);
        assertTrue(i("cursor") < scrolled);
        press(DOWN);
        // Holding DOWN scrolls until cursor reaches cursorSecond, the end of the text.
        waitFor("the end of the text", () -> i("cursor") == i("cursorSecond"), 10000);
        release(DOWN);
        tap(FIRE);
        screen(12);
    }

    @Test
    public void turtleSelectShowsEachTurtleAndStartsWithIt() {
        startToMenu();
        tap(FIRE);
        screen(1);
        tap(DOWN);
        tap(FIRE);
        screen(42);
        tap(FIRE);
        screen(12);
        String[] text = (String[]) get("text");
        tap(LEFT);
        // The shown turtle's name is at cursor + 1 in text and its weapon at cursor + 5.
        assertEquals("RAPHAEL", text[i("cursor") + 1]);
        assertEquals("weapon: sai", text[i("cursor") + 5]);
        tap(RIGHT);
        tap(RIGHT);
        assertEquals("LEONARDO", text[i("cursor") + 1]);
        assertEquals("weapon: katana", text[i("cursor") + 5]);
        tap(FIRE);
        screen(11);
        assertEquals(1, i("turtle"));
        assertEquals(11, i("gameMode"));
    }

    @Test
    public void hiscoresShowEachSavedTable() throws Exception {
        startToMenu();
        tap(RIGHT);
        tap(FIRE);
        screen(2);
        tap(DOWN);
        tap(FIRE);
        screen(4);
        assertEquals(table(11), rows());
        tap(FIRE);
        screen(2);
        tap(UP);
        tap(FIRE);
        screen(3);
        assertEquals(table(10), rows());
        tap(FIRE);
        screen(2);
        tap(SOFT_RIGHT);
        screen(25);
    }

    /**
     * The shown table is rebuilt in the same "score name|..." form as table, so screen and store
     * compare directly.
     */
    private static String rows() {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            rows.append(i == 0 ? "" : "|").append(at("hiscores", i)).append(' ').append(at("hiscores_txt", i));
        }
        return rows.toString();
    }

    @Test
    public void helpOpensEachModesHelpAndScrolls() {
        startToMenu();
        tap(RIGHT);
        tap(RIGHT);
        tap(FIRE);
        screen(138);
        tap(DOWN);
        tap(FIRE);
        screen(176);
        hold(DOWN, 400);
        assertTrue(i("cursor") > 0);
        tap(FIRE);
        screen(138);
        tap(UP);
        tap(FIRE);
        screen(139);
        tap(FIRE);
        screen(138);
        tap(SOFT_RIGHT);
        screen(25);
    }

    @Test
    public void creditsShowTheManifestVersion() throws Exception {
        startToMenu();
        tap(LEFT);
        tap(LEFT);
        tap(FIRE);
        screen(82);
        String line = "Version: " + midlet.getAppProperty("MIDlet-Version");
        assertEquals("Version: 1.0.0", line);
        // the game centres each credits row by its kerned width; row 7 sits at y 152
        int width = line.length() * 6;
        for (byte c : line.getBytes()) {
            width = (Integer) type("LibGame").getMethod("advanceBigText", int.class, int.class).invoke(null, width, c);
        }
        waitFor("the credits rows", () -> b("inputReady"), 5000);
        int[] rgb = frame();
        int left = 0;
        // Row 153 of a 176-wide frame is scanned from the left until the first white pixel.
        while ((rgb[153 * 176 + left] & 0xFFFFFF) != 0xFFFFFF) {
            left++;
        }
        // Subtraction binds before the shift, so a width of 100 expects the row to start at (176 -
        // 100) >> 1 = 38.
        assertEquals(176 - width >> 1, left);
        hold(DOWN, 400);
        assertTrue(i("cursor") > 0);
        tap(FIRE);
        screen(25);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        startToMenu();
        tap(LEFT);
        tap(FIRE);
        screen(9);
        tap(SOFT_RIGHT);
        screen(25);
        tap(LEFT);
        tap(FIRE);
        screen(9);
        Object game = midlet;
        ready();
        // Only a press is sent, since the MIDlet ends on it and no release is needed.
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> !b("running") && MIDletBridge.getCurrentMIDlet() != game, 5000);
        assertNotEquals("Game", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
