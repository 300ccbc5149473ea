import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless launcher, sends keys the way the host sends them
 * and reads the game's static state. The game's classes come from the MIDlet class loader, so
 * their fields are reached by name.
 */
public class GameDriver {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3,
            RIGHT = -4;

    public static MIDlet midlet;

    /**
     * Starts the built jar, as a phone installs it; fresh clears its record stores first.
     */
    public static void start(boolean fresh) {
        if (fresh) {
            delete(new File(System.getProperty("user.home"), ".microemulator/suite-Training"));
        }
        launch(new String[] {"--quiet", "--rms", "file", System.getProperty("midlet.jar")});
    }

    /**
     * Starts MicroEmulator's Headless launcher with the arguments and waits for the Game MIDlet.
     */
    public static void launch(String[] args) {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(args);
        waitFor("the Game MIDlet", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != before && m != null && m.getClass().getName().equals("Game");
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts fresh and waits for the sound prompt.
     */
    public static void startToSoundPrompt() {
        start(true);
        screen(7, 20000);
    }

    /**
     * Starts fresh, turns sound off and waits for the main menu.
     */
    public static void startToMenu() {
        startToSoundPrompt();
        tap(SOFT_RIGHT);
        screen(25);
    }

    /**
     * From the main menu through mode select, briefing and turtle select into a game.
     */
    public static void play(int mode, int turtle) {
        tap(FIRE);
        screen(1);
        if (mode == 11) {
            tap(DOWN);
        }
        tap(FIRE);
        screen(42);
        tap(FIRE);
        screen(12);
        for (int t = 0; t < turtle; t++) {
            tap(RIGHT);
        }
        tap(FIRE);
        screen(mode);
    }

    /**
     * A saved hiscore table as "score name|score name|...".
     */
    public static String table(int slot) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("overTraining" + slot, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
        rs.closeRecordStore();
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            rows.append(i == 0 ? "" : "|").append(in.readInt()).append(' ').append(in.readUTF());
        }
        return rows.toString();
    }

    /**
     * What the game draws for its current screen, as RGB pixels.
     */
    public static int[] frame() throws Exception {
        int w = i("screenWidth"), h = i("screenHeight");
        Image img = Image.createImage(w, h);
        synchronized (get("canvas")) {
            set("graphics", img.getGraphics());
            midlet.getClass().getMethod("onPaint").invoke(midlet);
            set("graphics", null);
        }
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        return rgb;
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if ((c = c.getSuperclass()) == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * A field of an object, or a static field of Game (or LibGame) when owner is null.
     */
    public static Object get(Object owner, String name) {
        try {
            Object o = owner == null ? midlet.getClass() : owner;
            return field(o, name).get(o instanceof Class ? null : o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Object o = owner == null ? midlet.getClass() : owner;
            field(o, name).set(o instanceof Class ? null : o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object invoke(Object owner, String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Object get(String name) {
        return get(null, name);
    }

    public static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean b(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    public static void set(String name, Object value) {
        set(null, name, value);
    }

    /**
     * An element of a static array of Game, such as at("player", 5).
     */
    public static Object at(String name, int index) {
        return Array.get(get(name), index);
    }

    public static void put(String name, int index, Object value) {
        Array.set(get(name), index, value);
    }

    public static Object camera() {
        return get(midlet, "agilityMode");
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /**
     * Presses and releases a key once the game takes keys: not while a screen loads and, on the
     * menus, once the panel has opened.
     */
    public static void tap(int key) {
        ready();
        press(key);
        sleep(60);
        release(key);
        handled();
    }

    public static void ready() {
        waitFor("the game to take keys", () -> onHost(() -> !b("loading") && !b("keyLocked")
                && (i("activeScreen") == 10 || i("activeScreen") == 11 || b("paused") || b("inputReady"))), 10000);
    }

    /**
     * Checks a condition on the host's event thread, between the game's paints and keys, once it
     * has handed the game every key sent so far.
     */
    public static boolean onHost(Condition condition) {
        final Boolean[] result = new Boolean[1];
        display().getDisplay().callSerially(() -> {
            try {
                result[0] = condition.holds();
            } catch (Exception e) {
                result[0] = false;
            }
        });
        waitFor("the host", () -> result[0] != null, 5000);
        return result[0];
    }

    /**
     * Taps a key on the host's event thread as soon as the condition holds there: it is checked
     * after every paint, and no paint comes between the check and the key.
     */
    public static void tapWhen(String what, Condition condition, int key) {
        final long end = System.currentTimeMillis() + 5000;
        final boolean[] done = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    if (condition.holds()) {
                        Object canvas = get("canvas");
                        for (String event : new String[] {"keyPressed", "keyReleased"}) {
                            java.lang.reflect.Method m = canvas.getClass().getMethod(event, int.class);
                            m.setAccessible(true);
                            m.invoke(canvas, key);
                        }
                        done[0] = true;
                        return;
                    }
                } catch (Exception e) {
                    // not there yet
                }
                if (System.currentTimeMillis() < end) {
                    display().getDisplay().callSerially(this);
                }
            }
        });
        waitFor(what, () -> done[0], 6000);
    }

    /**
     * Waits until the game thread starts its next tick, so the tick and the frame it drew before
     * have ended and none of their changes is half done.
     */
    public static void nextTick() {
        long tick = ((Number) get("nextTickTime")).longValue();
        waitFor("the next tick", () -> ((Number) get("nextTickTime")).longValue() != tick, 2000);
    }

    public static void handled() {
        onHost(() -> true);
    }

    /**
     * Holds a key down for the given time.
     */
    public static void hold(int key, long millis) {
        press(key);
        sleep(millis);
        release(key);
        handled();
    }

    public static void screen(int screen) {
        screen(screen, 15000);
    }

    public static void screen(int screen, long millis) {
        try {
            waitFor("screen " + screen, () -> i("activeScreen") == screen && !b("loading"), millis);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", on screen " + i("activeScreen"));
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
