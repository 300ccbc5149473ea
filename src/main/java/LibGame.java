/*
 * Provides a MIDlet base for a game: a full-screen canvas forwards paint, key and show/hide events
 * to abstract hooks that a subclass implements, while a separate game thread shows a splash
 * sequence and then loops, calling onTick and repainting. Nearly all state is static and shared
 * between the UI event thread and the game thread. paused and pauseLock suspend the loop, and
 * loading and pendingScreen hold back ticks and keys during screen switches and saves. graphics is
 * set only inside paint, so the drawing helpers work only while onPaint runs. Save slots are
 * RecordStores written and read through the single serializeState hook.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the hooks below; the base class calls them from the canvas callbacks and from
 * run().
 */
public abstract class LibGame extends MIDlet implements Runnable {

    /**
     * The game loop keeps going only while this is true and its thread is still gameThread;
     * shutdown clears it.
     */
    public static boolean running = true;
    /**
     * Set by hideNotify and pauseApp; while true the loop waits on pauseLock until showNotify
     * clears it and notifies.
     */
    public static boolean paused = true;

    /**
     * Called once from run() while the last splash image is showing, before keys are unlocked.
     */
    public abstract void initGame();

    /**
     * Called from paint with graphics set and the canvas lock held, so it never overlaps onKey.
     */
    public abstract void onPaint();

    /**
     * Called from run() at most once per tickInterval ms, and only while loading is false.
     */
    public abstract void onTick();

    /**
     * Receives the translated key code; pressed is true on press and false on release. It is
     * skipped while loading or while another key callback is running.
     */
    public abstract void onKey(int key, boolean pressed);

    /**
     * Called from hideNotify after paused is set and before the music is stopped.
     */
    public abstract void onHide();

    /**
     * Called on every showNotify except the first, which starts the game thread instead.
     */
    public abstract void onShow();

    /**
     * Called while activeScreen still holds the old screen and pendingScreen the new one, so both
     * can be read here.
     */
    public abstract void onScreenChange();

    /**
     * Exactly one stream is non-null: dos when saving, dis when loading or restoring.
     */
    public abstract void serializeState(int slot, DataInputStream dis, DataOutputStream dos);

    /**
     * Холст игры, через который поток игры запрашивает перерисовку
     */
    public static abstract class GameCanvas extends Canvas {
        /**
         * Repaints and waits for the paint to finish; used by the static repaintCanvas() below.
         */
        public abstract void repaintCanvas();
    }

    /**
     * The canvas, the locks and the random generator are static, so constructing another instance
     * replaces them.
     */
    public LibGame() {
        pauseLock = new Object();
        canvas = new GameCanvas() {

            {
                // Created in the canvas initializer so it exists before any repaintCanvas call.
                repaintLock = new Object();

                random = new Random();
                // Seeded from the clock so each run gives a different random sequence.
                random.setSeed(System.currentTimeMillis());

                setFullScreenMode(true);
            }

            // Keeps the shared screen size current; it is used by clipping, clearScreen and text
            // alignment.
            public final void sizeChanged(int w, int h) {
                screenWidth = canvas.getWidth();
                screenHeight = canvas.getHeight();
            }
            /**
             * Возвращает игровой код клавиши на основе кода виртуальной клавиши телефона
             */

            private int translateKey(int keyCode) {

                // Коды левого и правого SoftKey'я считаются от кода клавиши FIRE
                int fire = Math.abs(getKeyCode(Canvas.FIRE)) == 53 ? 5 : Math.abs(getKeyCode(Canvas.FIRE));
                int left = fire + 1;
                int right = left + 1;
                if (fire == 14) {
                    left = 20;
                    right = 21;
                }

                // Absolute values are compared, so both negative and positive soft-key codes
                // match.
                if (Math.abs(keyCode) == left) {
                    return KEY_SOFT_LEFT;
                }

                if (Math.abs(keyCode) == right) {
                    return KEY_SOFT_RIGHT;
                }

                // Цифровые клавиши возвращаются как есть
                switch (keyCode) {
                    case KEY_NUM0:
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9:
                        return keyCode;
                }

                // Получаем код игровой клавиши
                switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        return KEY_UP;
                    case Canvas.DOWN:
                        return KEY_DOWN;
                    case Canvas.LEFT:
                        return KEY_LEFT;
                    case Canvas.RIGHT:
                        return KEY_RIGHT;
                    case Canvas.FIRE:
                        return KEY_FIRE;
                    default:
                        return keyCode;
                }
            }

            // paused is set first, so the loop stops ticking before the subclass and the music
            // react.
            public final void hideNotify() {
                paused = true;
                onHide();
                stopMusic();
                super.hideNotify();
            }

            // The first show starts the game thread; later shows resume it and wake the loop that
            // waits on pauseLock.
            public final void showNotify() {
                if (gameThread == null) {
                    startThread();
                } else {
                    paused = false;
                    onShow();
                    try {
                        synchronized (pauseLock) {
                            pauseLock.notifyAll();
                        }
                    } catch (Exception ex) {}
                }
            }

            public final void keyPressed(int keyCode) {
                // lastKey is updated even when the event itself is dropped, so it can still be
                // polled during loading.
                lastKey = translateKey(keyCode);
                // keyLocked starts true and stays so until the splash ends; it also drops keys
                // that arrive while a previous key callback is running.
                if (keyLocked || loading) {
                    return;
                }
                keyLocked = true;
                // Locking the canvas keeps onKey from running at the same time as onPaint.
                synchronized (this) {
                    onKey(translateKey(keyCode), true);
                }
                keyLocked = false;

            }

            public final void keyReleased(int keyCode) {
                // Any release clears lastKey, even while another key is still held.
                lastKey = 0;
                if (keyLocked || loading) {
                    return;
                }
                keyLocked = true;
                synchronized (this) {
                    onKey(translateKey(keyCode), false);
                }
                keyLocked = false;
            }

            public final void keyRepeated(int keyCode) {
            }

            // serviceRepaints blocks until paint has run, so the game thread does not go on until
            // the frame is drawn.
            public final void repaintCanvas() {
                synchronized (repaintLock) {
                    repaint();
                    serviceRepaints();
                }

            }

            public final void paint(Graphics g) {
                synchronized (this) {
                    // The animation counter advances once per painted frame.
                    nextFrame();
                    graphics = g;
                    graphics.setFont(font);
                    onPaint();
                    // graphics is cleared so the drawing helpers cannot be used outside paint.
                    graphics = null;
                }
            }
        };

        // Default size, used until sizeChanged reports the real one.
        screenWidth = 128;
        screenHeight = 128;

        resetState();
    }

    public static final void repaintCanvas() {
        canvas.repaintCanvas();
    }

    public static Object pauseLock = null;

    public static Object repaintLock = null;

    public static Random random = null;

    public static Graphics graphics = null;

    /**
     * Translated code of the last key pressed, or 0 after a release.
     */
    public static int lastKey = 0;

    public static GameCanvas canvas = null;

    public static Thread gameThread = null;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * -1 means no screen. requestScreen fills pendingScreen, and the loop moves it into
     * activeScreen after onScreenChange.
     */
    public static int activeScreen = -1;

    public static int pendingScreen = -1;

    public static int blinkPeriod = 300; // мигание в мс

    public static int tickInterval = 30;

    /**
     * -1 makes the first check in the loop fire at once.
     */
    public static long nextTickTime = -1;

    public static long nextBlinkTime = -1;

    /**
     * While true, onTick and key callbacks are skipped; it is set by requestScreen and during
     * save/load, and cleared by the loop after a screen switch.
     */
    public static boolean loading = true;

    public static boolean blinkState = true;

    public static boolean keyLocked = true;

    public static boolean musicEnabled = true;

    public final static int KEY_UP = -100;

    public final static int KEY_DOWN = -101;

    public final static int KEY_LEFT = -102;

    public final static int KEY_RIGHT = -103;

    public final static int KEY_FIRE = -104;

    public final static int KEY_SOFT_LEFT = -105;

    public final static int KEY_SOFT_RIGHT = -106;

    /**
     * Treats FIRE, the 5 digit and the left soft key as select.
     */
    public final static boolean isSelectKey(int keyCode) {
        if (keyCode != KEY_FIRE && keyCode != Canvas.KEY_NUM5 && keyCode != KEY_SOFT_LEFT) {
            return false;
        }
        return true;
    }
    /**
     * Returns null if the resource is missing or cannot be decoded; callers store that null as is.
     */
    public static final Image loadPng(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {

        }
        return null;
    }
    /**
     * Components are added without masking, so each must be in 0..255; for example (255,128,0)
     * gives 0xFF8000.
     */
    public final static int packRgb(int r, int g, int b) {
        return b + (g << 8) + (r << 16);
    }
    /**
     * The remainder keeps the sign of nextInt(), and abs makes it non-negative; range 3 gives 0, 1
     * or 2. range must not be 0.
     */
    public final static int randomInt(int range) {
        return Math.abs(random.nextInt() % range);
    }
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);

    /**
     * Draws from a bitmap font in image slot 3, clipped horizontally to [clipX, clipX+clipWidth).
     * Letters map to 0..25 and '?' to 26. Letters 0..18 sit in the row at y 84 and later ones in
     * the row at y 97, in 10-px cells. For example, 't' is letter 19, so column 0 of the second
     * row.
     */
    public final static void drawSmallText(String text, int x, int y, int clipX,
            int clipWidth) {
        final int len = text.length();
        byte[] buf = text.getBytes();
        int xx = x;
        int letter = 0;
        for (int i = 0; i < len; i++) {
            int c = buf[i];
            letter = (c != '?') ? (c - (c < 
                    96 ? 'A' : 'a')) : 26;
            // Буквы после 18-й лежат во второй строке шрифта
            int column = letter > 18 ? letter - 19 : letter;
            // The clip is narrowed first to the text window and then to the 10x13 cell, so only
            // this glyph shows.
            graphics.setClip(clipX, y, clipWidth, 13);
            graphics.clipRect(xx, y, 10, 13);
            if (xx + 7 > clipX && xx < clipX + clipWidth) {
                // The whole image is offset so the chosen cell lands at (xx, y); for 'c' (letter
                // 2) it is drawn at xx-20, y-84.
                drawImage(xx - column * 10, y - (letter > 18 ? 97 : 84), 3);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            xx = advanceSmallText(xx, letter);
            // Drawing stops once the next glyph would pass the right edge of the window.
            if (xx + 7 > clipX + clipWidth) {
                break;
            }
            xx += 7;
        }
    }

    /**
     * Uses the same 7-px step and kerning as drawSmallText, but ignores its clipping cutoff.
     */
    public final static int getSmallTextWidth(String text) {
        final int len = text.length();
        int width = len * 7;
        byte[] buf = text.getBytes();
        for (int i = 0; i < len; i++) {
            int c = buf[i];
            width = advanceSmallText(width, c == '?' ? 26 : c - (c < 96 ? 'A' : 'a'));
        }
        return width;
    }

    /**
     * Per-letter kerning by letter index: 'i' (8) pulls the next glyph 4 px left and 'w' (22)
     * pushes it 2 px right.
     */
    public final static int advanceSmallText(int xx, int letter) {
        if (letter == 4 || letter == 5 || letter == 9 || letter == 11 || letter == 23
                || letter == 25) {
            xx -= 1;
        } else if (letter == 8) {
            xx -= 4;
        } else if (letter == 12 || letter == 16) {
            xx += 1;
        } else if (letter == 22) {
            xx += 2;
        }
        return xx;
    }

    /**
     * Kerning for the large font, keyed by raw byte value: for example 'W' adds 5, 'm' adds 3, 'i'
     * takes 3 away and the apostrophe takes 4 away.
     */
    public final static int advanceBigText(int xx, int chr) {
        if (chr == -87 || chr == 64 || chr == 77) {
            xx += 2;
        } else if (chr == 58 || chr == 44 || chr == 46 || chr == 33 || chr == 73 || chr == 105 || chr
                == 108) {
            xx -= 3;
        } else if (chr == 45 || chr == 69 || chr == 70 || chr == 76 || chr == 106 || chr == 49) {
            xx -= 2;
        } else if (chr == 39) {
            xx -= 4;
        } else if (chr == 65 || chr == 71 || chr == 75 || chr == 78 || chr == 81 || chr == 84 || chr
                == 86 || chr == 89 || chr == 118 || chr == 121 || chr == 52) {
            xx += 1;
        } else if (chr == 87) {
            xx += 5;
        } else if (chr == 102 || chr == 116 || chr == 122) {
            xx -= 1;
        } else if (chr == 109 || chr == 119) {
            xx += 3;
        }
        return xx;
    }

    /**
     * Alignment 0 draws from x, 1 right-aligns with x as the margin from the right edge, and 2 or
     * more centres with x as an offset. Glyphs are 12x12 cells in image slot 2.
     */
    public final static void drawFancyText(String text, int x, int y,
            int alignment) {
        final int len = text.length();
        byte[] buf = text.getBytes();
        int xx = x;
        int index;
        int chr;
        if (alignment > 0) {
            // Width is 6 px per character plus kerning. For "AB", 12 plus 1 for 'A' gives 13;
            // centred on a 128-px screen, that starts at x+57.
            xx = len * 6;
            for (int cw = 0; cw < len; cw++) {
                chr = buf[cw];
                xx = advanceBigText(xx, chr);
            }
            if (alignment > 1) {
                x = x + ((screenWidth - xx) >> 1);
            } else {
                x = screenWidth - xx - x;
            }
            xx = x;
        }
        for (int i = 0; i < len; i++) {
            chr = buf[i];
            // Uppercase takes columns 0..25 and digits 26..35 of row 0. Lowercase takes columns
            // 0..25 of row 12, and punctuation, set below, takes 26..31 of row 12. '@' is column
            // 36 of row 0, and © is column 36 of row 12.
            index = chr < 58 ? chr - 22 : chr < 96 ? chr - 'A' : chr - 'a';
            switch (chr) {
                case ':':
                    index = 26;
                    break;
                case ',':
                    index = 27;
                    break;
                case '-':
                    index = 28;
                    break;
                case '.':
                    index = 29;
                    break;
                case '\'':
                    index = 30;
                    break;
                case '!':
                    index = 31;
                    break;
                case -87: // байт символа '©'
                case '@':
                    index = 36;
                    break;
            }
            // Spaces draw nothing but still advance 6 px.
            if (chr != ' ') {
                int w = 12;
                // Commas and lowercase letters get 14 px so their descenders are not clipped.
                int h = chr == 44 || chr >= 96 ? 14 : 12;
                drawImageClipped(xx, y, index * 12, chr == -87 || chr == 58 || chr == 44
                        || chr == 45 || chr == 46 || chr == 39 || chr == 33 || chr >= 96 ? 12 : 0, w, h, 2);
            }
            xx = advanceBigText(xx, chr);
            xx += 6;
        }
    }

    public final static void drawText(String text, int x, int y) {
        drawFancyText(text, x, y, 0);
    }

    /**
     * Draws digits from 8x9 cells at y 26 of image slot 2, with 8 px per character. Alignment
     * follows drawFancyText, and "12" is 16 px wide.
     */
    public final static void drawBigText(String text, int x, int y, int alignment) {
        final int len = text.length();
        int width = len << 3;
        byte[] buf = text.getBytes();
        if (alignment > 1) {
            x = x + ((screenWidth - width) >> 1);
        } else if (alignment > 0) {
            x = screenWidth - width - x;
        }
        int xx = x;
        int ch;
        for (int i = 0; i < len; i++) {
            ch = buf[i];
            if (ch == '+') {
                // '+' is drawn with the glyph that follows '9', column 10 (x 80).
                ch = ':';
            }
            drawImageClipped(xx, y, (ch - '0') << 3, 26, 8, 9, 2);
            xx += 8;
        }
    }

    public final static void clearScreen(int color) {
        setColor(color);
        fillRect(0, 0, screenWidth, screenHeight);
    }

    public final static void fillRoundRect(int x, int y, int width, int height,
            int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    public final static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public final static void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final static void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);

    }

    /**
     * Reports stopped when there is no player or its state is anything other than STARTED.
     */
    public static final boolean isMusicStopped() {
        if (music == null) {
            return true;
        }
        if (music.getState() != Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    public final static void stopMusic() {
        // Each step has its own try, so a failure in stop still lets deallocate and close run.
        if (music != null) {
            try {
                music.stop();
            } catch (Exception ex) {}
            try {
                music.deallocate();
            } catch (Exception ex) {}
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            try {
                music.close();
            } catch (Exception ex) {}
            // The player is dropped so isMusicStopped reports true and playMusic can make a new
            // one.
            music = null;
            System.gc();
        }
    }

    /**
     * name - имя мелодии без расширения ( будет загружать МИДИ из ресурсов
     * например /name.mid ) looped - число повторов
     */
    public final void playMusic(String name, int looped) {
        // The old tune is stopped before musicEnabled is checked, so a call with music disabled
        // still silences what is playing.
        stopMusic();
        if (!musicEnabled) {
            return;
        }
        try {
            InputStream is = getClass().getResourceAsStream("/" + name + ".mid");
            music = Manager.createPlayer(is, "audio/midi");//set content
            try {
                // Each setup step is caught separately, so a device that rejects one step can
                // still play; a loop count of -1 repeats forever in MMAPI.
                music.setLoopCount(looped);
            } catch (Exception ex) {
            }//set number of re-repeats
            try {
                music.realize();
            } catch (Exception ex) {
            }//realize
            try {
                music.prefetch();
            } catch (Exception ex) {
            }
            try {
                music.start();
            } catch (Exception ex) {
            }//start melody
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the w x h region at (ax, ay) of images[index] at (x, y) by offsetting the image and
     * clipping to the cell. Calls that are fully off screen return early.
     */
    public final static void drawImageClipped(int x, int y, int ax, int ay, int w,
            int h, int index) {
        if (x >= screenWidth || y >= screenHeight || x + w < 0 || y + h < 0) {
            return;
        }
        graphics.setClip(x, y, w, h);
        // 0x14 is TOP|LEFT anchoring.
        graphics.drawImage(images[index], x - ax, y - ay, 0x14);
        // The clip is reset to the full screen, which also discards any clip set before the call.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public final static void drawImage(int x, int y, int index) {
        graphics.drawImage(images[index], x, y, 0x14);
    }

    public final static void drawCentered(int index) {
        graphics.drawImage(images[index], screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    public final static void loadImage(int index, String name) {
        // The old image is released first so it can be collected before the new one is decoded.
        unloadImage(index);
        images[index] = loadPng(name);
    }

    public final static void unloadImage(int index) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }

    }

    /**
     * Cycles through 0..10, advanced once per paint.
     */
    public static int animFrame = 0;

    public static final void nextFrame() {
        if (++animFrame > 10) {
            animFrame = 0;
        }
    }

    public static Player music = null;

    /**
     * Slot 0 holds the splash screens, slot 2 the large font and digits, and slot 3 the small
     * font.
     */
    public static Image[] images = new Image[9];

    public static final void resetState() {
        activeScreen = -1;
        pendingScreen = -1;

        blinkPeriod = 300; // мигание в мс
        tickInterval = 30; // интервал между циклами игры в мс
        nextTickTime = -1;
        nextBlinkTime = -1;

        loading = true;
        blinkState = true;
        keyLocked = true;
    }

    public final void startApp() {
        // The game thread is started later, by the canvas's first showNotify.
        Display.getDisplay(this).setCurrent(canvas);
        paused = false;
    }

    public final void pauseApp() {
        paused = true;
    }

    public final void destroyApp(boolean unconditional) {
        shutdown();
    }

    public final void startThread() {
        gameThread = new Thread(this);
        running = true;
        paused = false;
        gameThread.start();
    }

    /**
     * Guarded by running, so only the first call releases resources and calls notifyDestroyed.
     */
    public final void shutdown() {
        try {
            if (running) {
                paused = true;
                loading = true;
                stopMusic();
                running = false;

                if (images != null) {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = null;
                    }
                }
                images = null;
                repaintLock = null;
                pauseLock = null;
                random = null;
                graphics = null;
                gameThread = null;
                canvas = null;
                notifyDestroyed();
            }
        } catch (Exception ex) {
            running = true;
            shutdown();
        }
    }

    /**
     * Slots are stores named "over" + MIDlet-Name + slot, created on first save. loading is raised
     * during the save so ticks and keys are held, and its old value is put back afterwards.
     */
    public final void saveState(int slot) {
        boolean prevLoading = loading;
        loading = true;
        try {
            RecordStore rs = RecordStore.openRecordStore("over" +
                    getAppProperty("MIDlet-Name") + slot, true);

            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(byteOut);

                serializeState(slot, null, dos);

                byte[] buf = byteOut.toByteArray();
                // A slot made before has its record written over in place, so a failed write
                // keeps the previous save.
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), buf, 0, byteOut.size());
                } else {
                    rs.addRecord(buf, 0, byteOut.size());
                }

                dos.close();
                byteOut.close();
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        loading = prevLoading;
        // Game.lastTickMillis is set to the current time after the save, as the loop also does
        // after a screen switch.
        Game.lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Unlike loadState, a slot that does not exist makes openRecordStore throw, and the exception
     * reaches the caller.
     */
    public final void restoreState(int slot) throws Exception {
        boolean prevLoading = loading;
        loading = true;

        RecordStore rs = RecordStore.openRecordStore("over" +
                getAppProperty("MIDlet-Name") + slot, false);

        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                byte[] buf = re.nextRecord();
                ByteArrayInputStream byteIn = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(byteIn);

                serializeState(slot, dis, null);
                dis.close();
                byteIn.close();
            }
        } catch (Exception ex) {
        }
        rs.closeRecordStore();

        loading = prevLoading;
        Game.lastTickMillis = System.currentTimeMillis();
    }

    /**
     * Reads the first record of the slot; a missing slot and all read errors are swallowed.
     */
    public final void loadState(int slot) {
        boolean prevLoading = loading;
        loading = true;
        try {

            // Если слот ранее не был создан, то выходим
            RecordStore rs = RecordStore.openRecordStore("over" +
                    getAppProperty("MIDlet-Name") + slot, false);

            try {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                if (re.hasNextElement()) {
                    byte[] buf = re.nextRecord();
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(buf);
                    DataInputStream dis = new DataInputStream(byteIn);

                    serializeState(slot, dis, null);
                    dis.close();
                    byteIn.close();
                }
            } catch (Exception ex) {
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        loading = prevLoading;
        Game.lastTickMillis = System.currentTimeMillis();
    }

    public static final void requestScreen(int screen) {
        // loading is set first, so ticks and keys stop until the loop finishes the switch.
        loading = true;
        pendingScreen = screen;
    }

    /**
     * Loads the font into slot 2, then shows three splash images in slot 0 for 3 s each, calling
     * initGame during the last. Only then are keys unlocked and the main loop entered.
     */
    public final void run() {
        try {
            Thread thisThread = Thread.currentThread();
            repaintCanvas();

            loadImage(2, "a");
            loadImage(0, "s0");
            repaintCanvas();
            try {
                Thread.sleep(3000);
            } catch (Exception ex) {
            }
            loadImage(0, "s1");
            repaintCanvas();
            try {
                Thread.sleep(3000);
            } catch (Exception ex) {
            }
            loadImage(0, "s2");
            repaintCanvas();
            initGame();
            try {
                Thread.sleep(3000);
            } catch (Exception ex) {
            }

            keyLocked = false;
            // Comparing with gameThread makes an older thread exit once startThread has replaced
            // it.
            while (running && thisThread == gameThread) {

                // The flag is read again under the lock, so a wake-up sent before wait() is
                // reached is not missed.
                if (paused) {
                    synchronized (pauseLock) {
                        if (paused) {
                            pauseLock.wait();
                        }
                    }
                    // After waking, the loop starts over so running is checked again.
                    continue;
                }

                try {
                    if (pendingScreen != -1) {
                        // The repaint happens while loading is still true, before onScreenChange
                        // and before activeScreen changes.
                        repaintCanvas();
                        onScreenChange();
                        activeScreen = pendingScreen;
                        pendingScreen = -1;
                        loading = false;
                        Game.lastTickMillis = System.currentTimeMillis();
                    } // if

                    // blinkState flips once every blinkPeriod ms.
                    if (nextBlinkTime < System.currentTimeMillis()) {
                        nextBlinkTime = System.currentTimeMillis() + blinkPeriod;
                        blinkState = !blinkState;
                    } // if

                    if (!loading) {
                        if (nextTickTime < System.currentTimeMillis()) {
                            // The next tick is scheduled from now, so a late tick does not cause a
                            // burst of catch-up ticks. With tickInterval 30, a tick at t=1000 sets
                            // 1030, and a check at 1010 sleeps 20 ms.
                            nextTickTime = System.currentTimeMillis() + tickInterval;
                            onTick();
                            repaintCanvas();
                        } else {
                            try {
                                Thread.sleep(nextTickTime - System.currentTimeMillis());
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        // Reached when the loop ends or an error escapes it.
        shutdown();
    }

}
