/*
 * Drives the game with key taps and reads its fields to check pausing. In play(10, 0) and play(11,
 * 0), a pause freezes the game's clock, a menu pick toggles sound, and FIRE resumes. The second
 * test hides and then shows the canvas through the MIDP Display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SessionTest extends GameDriver {

    @Test
    public void pauseStopsEitherGameAndOffersContinueSoundAndQuit() {
        startToMenu();
        play(10, 0);
        tap(SOFT_LEFT);
        assertTrue(b("paused"));
        // The timer is read once and must match after 300 ms; if it moved, the pause did not stop
        // the wave.
        int wave = i("waveTimer");
        sleep(300);
        assertEquals(wave, i("waveTimer"));
        // DOWN then FIRE picks the second entry, whose label in text[1] turns to "Sound On" once
        // musicEnabled is true.
        tap(DOWN);
        tap(FIRE);
        assertTrue(b("musicEnabled"));
        assertEquals("Sound On", ((String[]) get("text"))[1]);
        tap(UP);
        tap(FIRE);
        assertFalse(b("paused"));
        waitFor("the wave to go on", () -> i("waveTimer") > wave, 2000);
        // SOFT_RIGHT, two DOWNs and FIRE leave this game for screen 25, and the game starts the
        // next one unpaused.
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        screen(25);
        assertFalse(b("paused"));
        play(11, 0);
        tap(SOFT_RIGHT);
        Object camera = camera();
        int elapsed = (Integer) get(camera, "elapsedMillis");
        sleep(300);
        assertEquals(elapsed, get(camera, "elapsedMillis"));
        tap(FIRE);
        waitFor("the level to go on", () -> (Integer) get(camera, "elapsedMillis") > elapsed, 2000);
    }

    @Test
    public void hidingPausesTheLoopAndShowingResumesIt() {
        startToSoundPrompt();
        tap(SOFT_LEFT);
        screen(25);
        Display display = Display.getDisplay(midlet);
        Displayable canvas = (Displayable) get("canvas");
        display.setCurrent(new Form("call"));
        // On hide, LibGame must pause and drop its music; both are polled, because the change does
        // not land at once.
        waitFor("the hide", () -> (Boolean) get(type("LibGame"), "paused") && get("music") == null, 2000);
        display.setCurrent(canvas);
        waitFor("the show", () -> !(Boolean) get(type("LibGame"), "paused"), 2000);
        waitFor("the menu music", () -> get("music") != null, 3000);
        play(11, 0);
        display.setCurrent(new Form("call"));
        waitFor("the hide", () -> (Boolean) get(type("LibGame"), "paused"), 2000);
        Object camera = camera();
        int elapsed = (Integer) get(camera, "elapsedMillis");
        sleep(300);
        assertEquals(elapsed, get(camera, "elapsedMillis"));
        assertTrue(b("paused"));
        display.setCurrent(canvas);
        waitFor("the show", () -> !(Boolean) get(type("LibGame"), "paused"), 2000);
        // Showing clears LibGame's flag but leaves the game's own paused flag set, so the level
        // waits for FIRE before its clock moves on.
        assertTrue(b("paused"));
        tap(FIRE);
        waitFor("the level to go on", () -> (Integer) get(camera, "elapsedMillis") > elapsed, 2000);
    }
}
