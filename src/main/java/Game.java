/*
 * Runs a four-character fighting game with two modes, a combat mode on screen 10 and an agility
 * mode on screen 11, plus the numbered menu, help, credits, score and name-entry screens around
 * them. Combat is handled entirely here through static arrays: player is the fighter,
 * enemyActionTimers and enemyActivity hold up to 20 enemy slots, one shuriken is kept in plrState,
 * shurikenX and shurikenY, and there are three bonus slots. Agility mode hands its update and
 * paint to a Camera object. onScreenChange prepares text, cursor bounds and sprite sheets for
 * LibGame.pendingScreen, onTick advances timers by the real elapsed milliseconds, onPaint draws
 * LibGame.activeScreen and also moves some state machines forward, and onKey changes state and
 * picks the next screen through LibGame.requestScreen. serializeState reads or writes five high
 * scores for store 10 or store 11.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Game
extends LibGame
{

    /**
     * Color constants passed to LibGame.setColor by the panel, bar, enemy shadow and super-beam
     * drawing below. Each one is built from three components in the range 0 to 255.
     */
    public static final int colorYellow = LibGame.packRgb(255, 255, 0);
    public static final int colorGold = LibGame.packRgb(230, 190, 0);
    public static final int colorPurple = LibGame.packRgb(206, 51, 255);
    public static final int colorDarkPurple = LibGame.packRgb(123, 33, 148);
    public static final int colorCyan = LibGame.packRgb(4, 174, 244);
    public static final int colorDarkCyan = LibGame.packRgb(4, 106, 160);
    public static final int colorOrange = LibGame.packRgb(255, 150, 0);
    public static final int colorDarkOrange = LibGame.packRgb(196, 94, 0);
    public static final int colorRed = LibGame.packRgb(241, 24, 0);
    public static final int colorDarkRed = LibGame.packRgb(155, 16, 0);
    public static final int colorLightPurple = LibGame.packRgb(206, 92, 255);
    public static final int colorBrightCyan = LibGame.packRgb(4, 254, 252);
    public static final int colorPeach = LibGame.packRgb(255, 146, 92);
    public static final int colorPink = LibGame.packRgb(255, 102, 122);
    public static final int colorGrayBrown = LibGame.packRgb(106, 96, 86);
    public static final int colorBrown = LibGame.packRgb(84, 62, 38);
    public static final int colorSlateBlue = LibGame.packRgb(71, 106, 167);
    public static final int colorNavy = LibGame.packRgb(50, 70, 127);
    public static final int colorTan = LibGame.packRgb(155, 126, 97);
    public static final int colorDarkSlate = LibGame.packRgb(49, 61, 100);
    public static final int colorTeal = LibGame.packRgb(61, 167, 136);
    public static final int colorMint = LibGame.packRgb(72, 203, 167);
    public static final int colorAqua = LibGame.packRgb(74, 218, 179);
    public static final int colorGreen = LibGame.packRgb(0, 139, 79);
    public static final int colorDarkGreen = LibGame.packRgb(0, 112, 64);
    public static final int colorMidGreen = LibGame.packRgb(20, 135, 89);
    public static final int colorSeaGreen = LibGame.packRgb(24, 162, 108);
    public static final int colorDeepTeal = LibGame.packRgb(43, 106, 91);
    public static final int colorSlate = LibGame.packRgb(52, 123, 106);
    public static final int colorGrayTeal = LibGame.packRgb(53, 127, 112);
    public static final int colorForest = LibGame.packRgb(0, 69, 40);
    public static final int colorDarkForest = LibGame.packRgb(0, 55, 31);
    public static final int colorFrost = LibGame.packRgb(200, 252, 240);
    public static final int colorIvory = LibGame.packRgb(212, 255, 245);
    public static final int colorWhiteMint = LibGame.packRgb(215, 255, 247);
    public static final int colorPaleGreen = LibGame.packRgb(177, 233, 208);
    public static final int colorSoftGreen = LibGame.packRgb(179, 223, 204);
    public static final int colorGray = LibGame.packRgb(50, 50, 50);
    /**
     * Y of the upper lane, where enemies that spawn at the screen centre walk until they leave the
     * screen. onScreenChange sets it to 27, or 15 when alignValue is nonzero. Enemy y values are
     * compared to it with ==, so it must not change while a wave is running.
     */
    public static int upperLaneY = 27;
    /**
     * Y of the lower lane, where the player stands and enemies close in to strike. It is 88, or 76
     * on short screens. Shuriken heights and the jump bonus position are offsets from it.
     */
    public static int leftTopPlrY = 88;
    /**
     * Set to 6 by onPaint when the screen is under 128 pixels tall, and 0 otherwise. A nonzero
     * value pulls layouts up by 12 pixels, shrinks the background image and limits high-score
     * lists to four rows.
     */
    private static int alignValue;
    /**
     * Number of 16-pixel text rows that fit between the 26-pixel header and the 28-pixel footer,
     * counting a part-visible last row. It is used by the scrolling text screens.
     */
    public static int visibleRows;
    public static long lastTickMillis = 0L;
    /**
     * True while the down key is held in either game mode. In combat it stops an enemy strike from
     * doing damage unless that enemy guards the middle, and drawPlayerHud holds action 4 at frame
     * 6 instead of ending it.
     */
    public static boolean blocking;
    /**
     * Cleared at every screen change and at the start of each drawPanel call, and set once a panel
     * animation reaches tick 14. onKey ignores menu keys while it is false, so presses during a
     * slide-in are dropped.
     */
    public static boolean inputReady;
    public static boolean paused = false;
    /**
     * Index 0 is the facing direction (true means facing right, toward bonus slot 2). Index 1 is
     * the power-up from bonus kind 2: reach becomes 55, new enemies need one hit fewer, and the
     * alternate effect sheets 30 and 31 are used. Any damage to the player clears index 1.
     */
    public static boolean[] plrFlip = new boolean[2];
    // per enemy: facing right, running, thrower, guards middle, in striking range, guards low, large
    public static boolean[][] enemyActivity = new boolean[20][7];
    // shuriken: 0 moving right, 1 active, 2 deflected, 3 spin frame
    public static boolean[] plrState = new boolean[4];
    public static boolean noBackIcon;
    /**
     * Set by onKey from the key just pressed on a menu. The loading frame in onPaint draws the
     * matching soft-key icon once and clears the flag.
     */
    public static boolean showLeftIcon = false;
    public static boolean showRightIcon = false;
    public static int frameMillis = 0;
    /**
     * Agility-mode attack selector. Each select press steps it 0, 1, 2, 0, and player[3] becomes 1
     * plus this value, so the three swing animations rotate.
     */
    public static int plrAttackPhase = 0;
    /**
     * Health value shown on the bar. After damage it stays above player[5] and drops by one per
     * player animation frame, which draws the lost part as an outline that shrinks away.
     */
    public static int healthDisp;
    /**
     * Super-power charge from 0 to 60. Kills add 3 (5 for turtle 2) and energy bonuses add 20.
     * Only a full 60 lets the select key start action 7.
     */
    public static int energyMeter;
    /**
     * Menu animation clock, stepped every 50 ms by onTick outside the game screens and reset to 0
     * on each screen change. Slide, panel and shine effects are written as functions of it. Past
     * 6000 it drops back to 600, which keeps all finished animations at rest.
     */
    public static int plrAnimTick;
    /**
     * Horizontal offset, in pixels, of the scrolling caption in the selected panel. It starts at
     * -34 so the text enters from the right, and it is reset to -34 whenever the selection
     * changes.
     */
    public static int tickerScroll;
    public static int frameTimer;
    /**
     * Menu selection index. On the scrolling text screens it is the scroll offset in pixels, and
     * on name entry it is the high-score row being edited. cursorSecond holds the matching bound:
     * the last menu index, the largest scroll offset, or the letter position on name entry. -1
     * means the screen has no movable cursor.
     */
    public static int cursor;
    public static int cursorSecond;
    /**
     * Screen that was active before the current one, used to play slide-out animations. The paint
     * code sets it to -1 or 0 once the animation finishes, and -1 also marks a main menu entered
     * from a splash, game or result screen.
     */
    public static int last_state;
    /**
     * killCount counts kills in the current wave, and every tenth kill drops an energy bonus.
     * killStreak counts kills since the player last took damage and sets the size of each kill
     * reward.
     */
    public static int killCount;
    public static int killStreak;
    /**
     * Kills still needed to clear the wave. It is 10 plus waveNumber at wave start and drops by
     * one when a beaten enemy enters its dying state. The HUD shows it at the top left.
     */
    public static int enemiesLeft;
    public static int enemiesToSpawn;
    public static int spawnTicks;
    /**
     * Spawn delay in 100 ms steps: 20 before wave 10, 15 before wave 20, then 10. With 20, a new
     * enemy appears about every 2.1 s, because spawnTicks must exceed the value.
     */
    public static int enemySpawnInterval;
    public static int spawnTimer;
    /**
     * Number of enemy slots in use, from index 0. Loops over enemies stop here. A slot whose
     * hits-left value is negative is free and is reused by the spawner before enemyCount grows
     * toward maxEnemies.
     */
    public static int enemyCount;
    public static int maxEnemies;
    /**
     * Selected character 0 to 3, in the order of menu entries 13 to 16. It picks palettes and
     * weapon sheets, and each has one perk: 0 has reach 55 instead of 45, 1 makes enemies need one
     * hit fewer, 2 gains more energy per kill, and 3 takes one point less damage.
     */
    public static int turtle;
    /**
     * 10 for combat or 11 for agility. The value doubles as the game screen number, the high-score
     * store number and the text index of the mode title.
     */
    public static int gameMode;
    /**
     * Combat progress counter. waveNumber / 3 is the stage shown as LEVEL, and waveNumber % 3 is
     * the wave inside it. Stage modulo 6 picks background, night palette and shadow color. For
     * example, waveNumber 7 is level 3, wave 2.
     */
    public static int waveNumber;
    /**
     * comboLevel (1 to 4) counts third-hit combos strung together. comboTimer is a millisecond
     * clock that onPaint moves through display phases: banner below 1500, flying points to 2300,
     * award below 4000, idle from 6000, and reset past 9000.
     */
    public static int comboLevel;
    public static int comboTimer;
    public static int attackKey;
    // player: 0 x, 1 y, 2 frame, 3 action, 4 frame timer, 5 health, 6 reach, 8 hit cooldown
    public static int[] player = new int[9];
    // per enemy: x (fixed point), y, frame, state, frame timer, hits left, entry delay
    public static int[][] enemyActionTimers = new int[20][7];
    /**
     * Shuriken x in sixteenths of a pixel, the same fixed point as enemy x. Its y is in plain
     * pixels and is leftTopPlrY plus 10 or 22, depending on the thrower.
     */
    public static int shurikenX;
    public static int shurikenY;
    /**
     * Milliseconds since the wave began. Stage banners show below 2500 and the wave banner below
     * 5000. Spawning starts past 6999, and the wave ends past 11000 once no kills remain. onPaint
     * holds it at 7000 while enemies are left.
     */
    public static int waveTimer;
    /**
     * Set to -2000 on a kill. onPaint adds frame time and shows the +killScore popup while it is
     * negative.
     */
    public static int scorePopupTimer;
    /**
     * levelScore is the points of the current stage and is capped at 999999 each tick. killScore
     * is the reward of the last kill, shown in the popup. totalScore collects levelScore plus
     * bonuses on the stage-clear and game-over screens.
     */
    public static int levelScore;
    public static int killScore;
    public static int totalScore;
    /**
     * Bonus item per slot: 0 sits above the player and is taken by jumping, 1 sits left, and 2
     * sits right. Kinds are 0 energy, 1 health and 2 power-up, and -1 means empty. Side slots are
     * taken by attacking or blocking toward that side.
     */
    public static int[] bonusKind = new int[3];
    /**
     * Remaining life of each bonus in ms. A fresh drop starts at 5000 and blinks below 2000.
     * collectBonus restarts it at 7000 to play the pick-up flash, which ends below 6300.
     */
    public static int[] bonusLeftTimer = new int[3];
    public static int[] hiscores = new int[5];
    /**
     * Sprite sheets for the game screens, filled by onScreenChange. Each even index holds a sheet
     * and the next odd index usually holds a copy made with the true flag. drawPlayerHud and the
     * enemy drawing add 1 to the index to pick the copy by facing.
     */
    public static SpriteSheet[] imagesToFlip = new SpriteSheet[32];
    /**
     * Per-screen strings filled by onScreenChange. On game screens, 0 to 2 are the pause entries,
     * 3 is the pause title, 4 to 6 are the LEVEL, WAVE and ready captions, and 7 and 8 are the
     * area name and time of day.
     */
    public static String[] text = new String[9];
    public static String[] hiscores_txt = new String[5];
    /**
     * Agility-mode engine. It is created when an agility game screen is prepared and set to null
     * when a game screen is entered again, just before the collection call that frees the old one.
     */
    public Camera agilityMode = null;

    /**
     * Looks up a display string by index in a table built on each call. Negative indices give a
     * single space, and indices past the end throw. Screen numbers index the same table, so
     * getText(screen) is that screen's title, and the multi-line screens read consecutive entries
     * from it.
     */
    public static final String getText(int textNum) {
        if (textNum < 0) {
            return " ";
        }
        String[] text = new String[]{"LOADING", "START", "HISCORES", "HISCORES COMBAT TRAINING",
                "HISCORES AGILITY TRAINING", "Sound Off", "Sound On", "ENABLE SOUND ?", "EXIT", "EXIT GAME ?",
                "COMBAT TRAINING", "AGILITY TRAINING", "SELECT TURTLE", "DONATELLO", "LEONARDO", "MICHELANGELO",
                "RAPHAEL", "weapon: bo staff", "weapon: katana", "weapon: nunchaku", "weapon: sai", "GAME PAUSED",
                "Quit", "Continue", "GAME OVER", "LEVEL", "WAVE", "NYC Streets", "Cody Jones Labs", "Phantom Dojo",
                "Day", "Night", "Get Ready !", "LEVEL CLEARED", "LEVEL SCORE", "TOTAL SCORE", "LEVEL BONUS",
                "ENTER NAME", "COMBO!", "TURTLE COMBO!", "SPLINTER COMBO!", "COWABUNGA COMBO!", "Welcome, my student.",
                "With the help of", "Cody's virtual", "training simulator", "you can measure", "your ninja combat",
                "skill.", "Remember that", "enemies can block", "some of your attacks", "and you can deflect",
                "their shuriken.", "Use your super ninja", "technique to aid you", "in dealing with a",
                "large amount of", "enemies.", "Now go, sharpen", "your ninja combat", "skills.", "Time to train!",
                "And no excuses!", "With the virtual", "training simulator", "you can familiarize", "yourself with the",
                "city's terrain.", "In agility training", "you will move down", "through the city's",
                "aerial traffic as", "quickly as possible", "in a specified", "amount of time.", "Remember to avoid",
                "high falls, mines", "and enemies as much", "as possible.", "Now go, hone your", "ninja agility.",
                "CREDITS", "Teenage Mutant", "Ninja Turtles", "Fast Forward", "\u00a92006 Licensor Co.",
                "All Rights Reserved.", " ", "Ninja Training NYC", "Version", "Developed By:", "Devworks",
                "www.devworks.example", "For Comicsite,", "Pubhouse Inc.", " ", "Get TMNT wallpapers,",
                "comics, video, games", "and more !", "Visit comicsite.example or", "text TMNT to 00000", " ",
                "For support:", "send email to", "helpdesk@", "pubhouse.example", "be sure to include",
                "' TMNT FF game '", "as the subject.", " ", "Devworks", "Game Team:", " ", "Game Design",
                "Paul Brandt", "Sam Ortega", " ", "Graphics:", "Paul Brandt", "Lee Carver", " ",
                "Programming:", "Nico Varga", "Tom Reyes", " ", "Sound FX:", "Dan Holt", " ", "TMNT",
                "Title Theme Music", "Ray Quinn,", "Ed Lanford,", "Kim Sato,",
                "Tune House (ASCAP)", " ", "All Right Reserved.", "Used By Permission.", "HELP", "HELP COMBAT TRANING",
                "Use 4 key to attack", "middle left and", "6 key to attack", "middle right.", " ",
                "Use 8 key to attack", "low in the direction", "the turtle is facing.", " ", "Use 2 key for jump",
                "attack.", " ", "Shuriken can be", "deflected by", "attacking middle", "or low at the", "correct time.",
                " ", "When power bar", "is full, press", "5 key for super", "ninja power.", " ", "Leonardo's katana",
                "increase his", "attack power.", "Donatello's bo", "staff increases", "his attack range.",
                "Raphael's sai", "provide a better", "defense.", "Michelangelo's", "nunchaku allows him",
                "quicker use of his", "super ninja power.", "HELP AGILITY TRANING", "Use 4 key to move",
                "left and 6 key to", "move right.", " ", "Use 5 key to attack", "in the direction",
                "the turtle is facing.", " ", "Leonardo's katana", "increase his", "attack power.", "Donatello's bo",
                "staff increases", "his attack range.", "Raphael's sai", "provide a better", "defense.",
                "Michelangelo's", "nunchaku allows", "him to move quicker."};
        return text[textNum];
    }

    /**
     * Loads the combat high scores from store 10. If that throws, it writes default tables
     * instead: store 10 gets 24000 down to 8000 in steps of 4000, and store 11 gets 10000, 7500,
     * 5000, 2500 and then 1000, all under the same default name. Both paths end by requesting
     * screen 7.
     */
    public final void initGame() {
        try {
            this.restoreState(10);
        }
        catch (Exception e) {
            for (int i = 0; i < 5; ++i) {
                hiscores[i] = (6 - i) * 4000;
                hiscores_txt[i] = "MIKEY";
            }
            this.saveState(10);
            for (int i = 0; i < 5; ++i) {
                hiscores[i] = i == 4 ? 1000 : (4 - i) * 2500;
            }
            this.saveState(11);
        }
        LibGame.requestScreen(7);
    }

    /**
     * Leaving the app during either game screen sets paused, so play resumes on the pause menu
     * rather than running on.
     */
    public final void onHide() {
        if (LibGame.activeScreen == 10 || LibGame.activeScreen == 11) {
            paused = true;
        }
        LibGame.stopMusic();
    }

    /**
     * Restarts the screen's music when the app returns, except on the sound and exit prompts, 7
     * and 9. The 300 ms sleep puts a gap between stopping and starting the track.
     */
    public final void onShow() {
        if (LibGame.activeScreen == 10 || LibGame.activeScreen == 11) {
            paused = true;
        }
        if (LibGame.activeScreen != 7 && LibGame.activeScreen != 9) {
            LibGame.stopMusic();
            try {
                Thread.sleep(300L);
            }
            catch (Exception e) {
            }
            // Track by screen: 10 uses c, 11 uses a, 33 uses w, 24 uses g, 37 uses h, and all
            // other screens use m. The second argument is 1 for the stage-clear, game-over and
            // name-entry screens and -1 for the rest. The same choice is repeated in
            // onScreenChange.
            this.playMusic((LibGame.activeScreen == 10 ? "c" : (LibGame.activeScreen == 11 ? "a" : (LibGame.activeScreen == 33 ? "w" : (LibGame.activeScreen == 24 ? "g" : (LibGame.activeScreen == 37 ? "h" : "m"))))), LibGame.activeScreen != 33 && LibGame.activeScreen != 24 && LibGame.activeScreen != 37 ? -1 : 1);
        }
    }

    /**
     * Prepares state for LibGame.pendingScreen before it becomes active. It resets the shared
     * cursor and animation fields, fills text by screen, and then switches image sets. Menu
     * screens rebuild the menu background only if a game screen unloaded it. Game screens unload
     * menu art and build every sprite sheet the mode needs.
     */
    public final void onScreenChange() {
        last_state = LibGame.activeScreen;
        tickerScroll = -34;
        plrAnimTick = 0;
        frameTimer = 0;
        cursor = 0;
        cursorSecond = -1;
        noBackIcon = true;
        inputReady = false;
        // For example, a 208-pixel screen gives (208 - 54) / 16 + 1 = 10 rows.
        visibleRows = (LibGame.screenHeight - 26 - 28) / 16 + 1;
        // Default title is the table entry at the screen number. Cases below overwrite it when a
        // screen lists several entries.
        text[0] = Game.getText(LibGame.pendingScreen);
        switch (LibGame.pendingScreen) {
            case 1: {
                cursorSecond = 1;
                text[0] = Game.getText(10);
                text[1] = Game.getText(11);
                break;
            }
            case 2: {
                cursorSecond = 1;
                text[0] = Game.getText(3);
                text[1] = Game.getText(4);
                break;
            }
            case 3:
            case 4: {
                // High-score screens 3 and 4 show stores 10 and 11, the same numbers as the game
                // modes.
                this.loadState(LibGame.pendingScreen == 3 ? 10 : 11);
                noBackIcon = false;
                break;
            }
            case 10:
            case 11: {
                // Game screens (pause resume): drops the agility engine and resets the player
                // frame. The pause menu text uses the entries Continue, the current sound label,
                // Quit and the pause title.
                this.agilityMode = null;
                System.gc();
                player[2] = 0;
                text[0] = Game.getText(23);
                text[1] = Game.getText(LibGame.musicEnabled ? 6 : 5);
                text[2] = Game.getText(22);
                text[3] = Game.getText(21);
                text[4] = Game.getText(25);
                text[5] = Game.getText(26);
                text[6] = Game.getText(32);
                LibGame.stopMusic();
                break;
            }
            case 12: {
                cursorSecond = 3;
                for (int i = 0; i < 8; ++i) {
                    text[i + 1] = Game.getText(13 + i);
                }
                break;
            }
            case 24: {
                totalScore += levelScore;
                text[1] = Game.getText(34) + " " + levelScore;
                text[2] = Game.getText(35);
                LibGame.stopMusic();
                break;
            }
            case 25: {
                // Coming from the splash, the prompts, a game screen or game over, the main menu
                // plays its full slide-in. last_state -1 also makes onPaint slide the bottom bar
                // up.
                if (LibGame.activeScreen == -1 || LibGame.activeScreen == 7 || LibGame.activeScreen == 9 || LibGame.activeScreen == 24 || LibGame.activeScreen == 10 || LibGame.activeScreen == 11) {
                    last_state = -1;
                }
                cursorSecond = 5;
                text[0] = Game.getText(1);
                text[1] = Game.getText(2);
                text[2] = Game.getText(138);
                text[3] = Game.getText(LibGame.musicEnabled ? 6 : 5);
                text[4] = Game.getText(82);
                text[5] = Game.getText(8);
                noBackIcon = false;
                break;
            }
            case 33: {
                // Stage bonus is 1000 per finished combat stage (waveNumber / 3) or per agility
                // difficulty step past the first. For example, arriving with waveNumber 6 gives
                // 2000, because nextLevel has already advanced the counter. The bonus slots, the
                // enemy slots and the shuriken are cleared for the next stage.
                int bonusLevels = gameMode == 10 ? waveNumber / 3 : Camera.difficulty - 1;
                int bonus = bonusLevels * 1000;
                totalScore += levelScore + bonus;
                text[1] = Game.getText(34) + "  " + levelScore;
                text[2] = Game.getText(35);
                text[3] = Game.getText(36) + "  " + bonus;
                levelScore = 0;
                for (int i = 0; i < 20; ++i) {
                    enemyActionTimers[i][5] = -1;
                }
                plrState[1] = false;
                for (int i = 0; i < 3; ++i) {
                    bonusKind[i] = -1;
                }
                LibGame.stopMusic();
                break;
            }
            case 37: {
                cursorSecond = 0;
                // Finds the row whose score equals totalScore, which onKey has just inserted, so
                // name entry edits that row. The letter position starts at 0.
                int n = alignValue == 0 ? 5 : 4;
                for (int j = 0; j < n; ++j) {
                    if (totalScore == hiscores[j]) {
                        cursor = j;
                    }
                }
                noBackIcon = false;
                LibGame.stopMusic();
                break;
            }
            case 42:
            case 82:
            case 139:
            case 176: {
                if (LibGame.pendingScreen == 42) {
                    text[0] = Game.getText(gameMode);
                }
                // Largest scroll offset in pixels: 16 times the lines that do not fit. For
                // example, the credits have 55 lines, so with 10 visible rows cursorSecond is 16 *
                // 46 = 736. The intro screen hides the back icon, and its soft key returns to mode
                // select instead.
                cursorSecond = 16 * ((LibGame.pendingScreen == 42 ? gameMode == 10 ? 20 : 20 : LibGame.pendingScreen == 139 ? 36 : LibGame.pendingScreen == 176 ? 20 : 55) - visibleRows + 1);
                noBackIcon = LibGame.pendingScreen == 42;
                break;
            }
            case 138: {
                cursorSecond = 1;
                text[0] = Game.getText(139);
                text[1] = Game.getText(176);
                break;
            }
            default:
                break;
        }
        // Menu art is rebuilt only when images[3] is missing, which happens after a game screen
        // unloaded it. Moving between menus keeps the existing images.
        if (LibGame.pendingScreen != 10 && LibGame.pendingScreen != 11) {
            if (LibGame.images[3] == null) {
                LibGame.unloadImage(8);
                for (int i = 0; i < 32; ++i) {
                    imagesToFlip[i] = null;
                }
                System.gc();
                for (int i = 0; i < 4; ++i) {
                    LibGame.loadImage(4 + i, "i" + i);
                }
                LibGame.loadImage(3, "b");
                Image backgroundColumn = null;
                try {
                    backgroundColumn = Image.createImage("/c.png");
                }
                catch (Exception e) {
                }
                // Builds the menu backdrop into images[0]: the c.png column is drawn at every x,
                // then sprite 5 is tiled every 22 by 36 pixels. It is LibGame.graphics that is
                // redirected for this. Later paints draw the result with drawImage(0, 0, 0).
                LibGame.images[0] = Image.createImage(LibGame.screenWidth, LibGame.screenHeight - alignValue);
                LibGame.graphics = LibGame.images[0].getGraphics();
                for (int i = 0; i < LibGame.screenWidth; ++i) {
                    LibGame.graphics.drawImage(backgroundColumn, i, 0, 20);
                }
                for (int i = 0; i < LibGame.screenWidth; i += 22) {
                    for (int j = 0; j < LibGame.screenHeight; j += 36) {
                        Game.drawSprite(5, i, j);
                    }
                }
                System.gc();
                LibGame.unloadImage(1);
                // Builds images[1], an 8-pixel strip, screenWidth - 78 wide, with one shade per
                // row. The draw calls use a fixed 300-pixel line length, which the image width
                // clips.
                LibGame.images[1] = Image.createImage(LibGame.screenWidth - 78, 8);
                LibGame.graphics = LibGame.images[1].getGraphics();
                LibGame.graphics.setColor(65280);
                LibGame.graphics.setColor(16580348);
                LibGame.graphics.drawLine(0, 0, 300, 0);
                LibGame.graphics.setColor(14539996);
                LibGame.graphics.drawLine(0, 1, 300, 1);
                LibGame.graphics.setColor(14539996);
                LibGame.graphics.drawLine(0, 2, 300, 2);
                LibGame.graphics.setColor(16580348);
                LibGame.graphics.drawLine(0, 3, 300, 3);
                LibGame.graphics.setColor(12434877);
                LibGame.graphics.drawLine(0, 4, 300, 4);
                LibGame.graphics.setColor(12434877);
                LibGame.graphics.drawLine(0, 5, 300, 5);
                LibGame.graphics.setColor(12434877);
                LibGame.graphics.drawLine(0, 6, 300, 6);
                LibGame.graphics.setColor(13240616);
                LibGame.graphics.drawLine(0, 7, 300, 7);
            }
        } else {
            // Game screens free the menu images, then load the character icon and the sheets for
            // the chosen mode. Every even/odd pair of imagesToFlip is created here.
            LibGame.unloadImage(3);
            LibGame.unloadImage(0);
            for (int i = 0; i < 4; ++i) {
                LibGame.unloadImage(4 + i);
            }
            LibGame.loadImage(4, "i" + turtle);
            if (gameMode == 10) {
                LibGame.loadImage(1, "y");
                LibGame.loadImage(8, "p" + turtle);
                // Stage 0 to 5 selects the area, with two stages per area (0, 1 or 2). Odd stages
                // add the .pal variant of the backdrop, and text[8] picks Day or Night by the same
                // parity. For example, waveNumber 10 is stage 3, so area 1 at night.
                int stage = waveNumber / 3 % 6;
                int area = stage < 2 ? 0 : stage < 4 ? 1 : 2;
                imagesToFlip[0] = new SpriteSheet("/z" + area + ".bin", 4, stage % 2 != 0 ? SpriteSheet.readResource("/z" + area + ".pal", true) : null, null);
                imagesToFlip[1] = new SpriteSheet(imagesToFlip[0], true);
                if (area == 0) {
                    imagesToFlip[17] = new SpriteSheet("/z0a.bin", 4, stage == 1 ? SpriteSheet.readResource("/z0a.pal", true) : null, null);
                    imagesToFlip[18] = new SpriteSheet("/z0b.bin", 4, stage == 1 ? SpriteSheet.readResource("/z0b.pal", true) : null, null);
                    // Lane heights are reset in each branch so a previous short-screen shift of 12
                    // pixels is not applied twice.
                    upperLaneY = 27;
                    leftTopPlrY = 88;
                    if (alignValue != 0) {
                        upperLaneY -= 12;
                        leftTopPlrY -= 12;
                    }
                } else {
                    upperLaneY = 27;
                    leftTopPlrY = 88;
                    if (alignValue != 0) {
                        upperLaneY -= 12;
                        leftTopPlrY -= 12;
                    }
                }
                text[7] = Game.getText(27 + area);
                text[8] = Game.getText(30 + stage % 2);
                imagesToFlip[12] = new SpriteSheet("/n.bin", 0, null, null);
                imagesToFlip[13] = new SpriteSheet(imagesToFlip[12], true);
                imagesToFlip[14] = new SpriteSheet("/n.bin", 0, SpriteSheet.readResource("/n1.pal", true), null);
                imagesToFlip[15] = new SpriteSheet(imagesToFlip[14], true);
                imagesToFlip[28] = new SpriteSheet("/n.bin", 0, SpriteSheet.readResource("/n2.pal", true), null);
                imagesToFlip[29] = new SpriteSheet(imagesToFlip[28], true);
                imagesToFlip[26] = new SpriteSheet("/n2.bin", 0, null, null);
                imagesToFlip[27] = new SpriteSheet("/n2.bin", 1, null, null);
                imagesToFlip[16] = new SpriteSheet("/x.bin", 0, null, null);
            } else {
                upperLaneY = 27;
                leftTopPlrY = 88;
                if (alignValue != 0) {
                    upperLaneY -= 12;
                    leftTopPlrY -= 12;
                }
                // Agility uses enemy frames 0, 7, 8 and 11 to 15 only, and there is no mirrored
                // second backdrop.
                byte[] enemyFrames = new byte[]{0, 7, 8, 11, 12, 13, 14, 15};
                imagesToFlip[0] = new SpriteSheet("/z3.bin", 4, Camera.difficulty % 2 == 0 ? SpriteSheet.readResource("/z3.pal", true) : null, null);
                imagesToFlip[12] = new SpriteSheet("/n.bin", 0, null, enemyFrames);
                imagesToFlip[13] = new SpriteSheet(imagesToFlip[12], true);
                imagesToFlip[22] = new SpriteSheet("/d.bin", 0, null, null);
                imagesToFlip[23] = new SpriteSheet("/d.bin", 0, SpriteSheet.readResource("/d2.pal", true), null);
                imagesToFlip[24] = new SpriteSheet("/d.bin", 0, SpriteSheet.readResource("/d3.pal", true), null);
                imagesToFlip[25] = new SpriteSheet("/d1.bin", 0, null, null);
                imagesToFlip[19] = new SpriteSheet("/m.png", 0, null, null);
                imagesToFlip[20] = new SpriteSheet("/m.bin", 0, null, null);
                imagesToFlip[21] = new SpriteSheet("/e.bin", 0, null, null);
                // The Camera receives this Game and the character. From here on onTick and onPaint
                // hand screen 11 over to it.
                this.agilityMode = new Camera(this, turtle);
            }
            // Starts the game track only if music is enabled and nothing is already playing.
            if (LibGame.pendingScreen != 7 && LibGame.pendingScreen != 9 && LibGame.musicEnabled && LibGame.isMusicStopped()) {
                this.playMusic((LibGame.pendingScreen == 10 ? "c" : (LibGame.pendingScreen == 11 ? "a" : (LibGame.pendingScreen == 33 ? "w" : (LibGame.pendingScreen == 24 ? "g" : (LibGame.pendingScreen == 37 ? "h" : "m"))))), LibGame.pendingScreen != 33 && LibGame.pendingScreen != 24 && LibGame.pendingScreen != 37 ? -1 : 1);
            }
            byte[] combatLegFrames = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
            byte[] combatWeaponFramesLR = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
            byte[] combatWeaponFramesDM = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16};
            // The fourth SpriteSheet argument passes a frame list that differs by mode. Combat
            // weapons for characters 0 and 2 include one more frame than for 1 and 3, and agility
            // weapons for character 0 leave out more frames than the others.
            byte[] combatWeaponFrames = turtle != 0 && turtle != 2 ? combatWeaponFramesLR : combatWeaponFramesDM;
            byte[] agilityBodyFrames = new byte[]{0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12};
            byte[] agilityWeaponFramesLMR = new byte[]{0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
            byte[] agilityWeaponFramesD = new byte[]{0, 1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14, 15};
            byte[] agilityWeaponFrames = turtle == 0 ? agilityWeaponFramesD : agilityWeaponFramesLMR;
            // Player layers are arm (2 and 3), body (4 and 5), legs (6 and 7), weapon (8 and 9)
            // and effects (10 and 11, or 30 and 31 under the power-up). Characters other than 0
            // recolor them with their own .pal file.
            imagesToFlip[2] = new SpriteSheet("/b.bin", 0, turtle > 0 ? SpriteSheet.readResource("/b" + turtle + ".pal", true) : null, null);
            imagesToFlip[3] = new SpriteSheet(imagesToFlip[2], true);
            imagesToFlip[6] = new SpriteSheet("/l.bin", 0, turtle > 0 ? SpriteSheet.readResource("/l" + turtle + ".pal", true) : null, gameMode == 10 ? combatLegFrames : null);
            imagesToFlip[7] = new SpriteSheet(imagesToFlip[6], true);
            imagesToFlip[4] = new SpriteSheet("/c.bin", 0, turtle > 0 ? SpriteSheet.readResource("/c" + turtle + ".pal", true) : null, gameMode == 10 ? null : agilityBodyFrames);
            imagesToFlip[5] = new SpriteSheet(imagesToFlip[4], true);
            imagesToFlip[8] = new SpriteSheet("/w" + turtle + ".bin", 0, null, gameMode == 10 ? combatWeaponFrames : agilityWeaponFrames);
            imagesToFlip[9] = new SpriteSheet(imagesToFlip[8], true);
            imagesToFlip[10] = new SpriteSheet("/f.bin", 0, null, null);
            imagesToFlip[11] = new SpriteSheet(imagesToFlip[10], true);
            imagesToFlip[30] = new SpriteSheet("/f.bin", 0, SpriteSheet.readResource("/f.pal", true), null);
            imagesToFlip[31] = new SpriteSheet(imagesToFlip[30], true);
        }
        // Leaving name entry stops its track, so the next screen's track can start below.
        if (last_state == 37) {
            LibGame.stopMusic();
        }
        if (LibGame.pendingScreen != 10 && LibGame.pendingScreen != 11 && LibGame.pendingScreen != 7 && LibGame.pendingScreen != 9 && LibGame.musicEnabled && LibGame.isMusicStopped()) {
            this.playMusic((LibGame.pendingScreen == 10 ? "c" : (LibGame.pendingScreen == 11 ? "a" : (LibGame.pendingScreen == 33 ? "w" : (LibGame.pendingScreen == 24 ? "g" : (LibGame.pendingScreen == 37 ? "h" : "m"))))), LibGame.pendingScreen != 33 && LibGame.pendingScreen != 24 && LibGame.pendingScreen != 37 ? -1 : 1);
        }
    }

    /**
     * Handles only stores 10 and 11. With a load stream it reads five score and name pairs into
     * hiscores and hiscores_txt. Otherwise it writes the same pairs to the save stream. Any IO
     * failure is swallowed, so a short read leaves the arrays partly overwritten.
     */
    public final void serializeState(int storeID, DataInputStream load, DataOutputStream save) {
        try {
            if (storeID == 10 || storeID == 11) {
                if (load == null) {
                    if (save == null) {
                        return;
                    }
                    for (int i = 0; i < 5; ++i) {
                        save.writeInt(hiscores[i]);
                        save.writeUTF(hiscores_txt[i]);
                    }
                    return;
                }
                for (int i = 0; i < 5; ++i) {
                    hiscores[i] = load.readInt();
                    hiscores_txt[i] = load.readUTF();
                }
                return;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the active screen and also moves state forward: it ends enemy animations, fires enemy
     * shuriken, counts down bonuses, scores combos and moves the player frame. The combat view
     * therefore depends on paint calls continuing, not only on onTick.
     */
    public final void onPaint() {
        // Re-evaluated on every paint before anything is laid out.
        if (LibGame.screenHeight < 128) {
            alignValue = 6;
        }
        if (LibGame.activeScreen == -1) {
            LibGame.clearScreen(16777215);
            if (LibGame.images[0] != null) {
                LibGame.drawCentered(0);
            }
            return;
        }
        // While loading, only the caption and one soft-key icon are drawn, and the icon shows on a
        // single frame only.
        if (LibGame.loading) {
            LibGame.drawFancyText(Game.getText(0), 0, LibGame.screenHeight - 20, 2);
            int sprite;
            int posDisp;
            if (showLeftIcon) {
                showLeftIcon = false;
                sprite = 24;
                posDisp = 5;
            } else if (showRightIcon) {
                showRightIcon = false;
                sprite = 25;
                posDisp = LibGame.screenWidth - 15;
            } else {
                return;
            }
            Game.drawSprite(sprite, posDisp, LibGame.screenHeight - 12);
            return;
        }
        // Combat frame order: mirrored and normal backdrop halves, enemies with shadows, bonus
        // items, the player, the shuriken, the HUD bars, and then banners or the pause menu.
        if (LibGame.activeScreen == 10) {
            if (alignValue != 0) {
                imagesToFlip[1].draw(LibGame.graphics, 0, 0, -12);
                imagesToFlip[0].draw(LibGame.graphics, 0, LibGame.screenWidth >> 1, -12);
            } else {
                imagesToFlip[1].draw(LibGame.graphics, 0, 0, 0);
                imagesToFlip[0].draw(LibGame.graphics, 0, LibGame.screenWidth >> 1, 0);
            }
            int level = waveNumber / 3 % 6;
            for (int i2 = 0; i2 < enemyCount; ++i2) {
                if (enemyActionTimers[i2][5] <= -1) continue;
                // Sheet pair per enemy: 28 for large, 14 for throwers and 12 for the rest, plus 1
                // when facing left.
                int imageIndex = (enemyActivity[i2][6] ? 28 : (enemyActivity[i2][2] ? 14 : 12)) + (enemyActivity[i2][0] ? 0 : 1);
                // State 7 (beaten) and state 4 (player down) sink the enemy into smoke. Each 100
                // ms frame clips 6 more pixels from the top of the body, for example 24 pixels at
                // frame 3. Past frame 6 the slot is freed by setting hits left to -1.
                if (enemyActionTimers[i2][3] == 7 || enemyActionTimers[i2][3] == 4) {
                    int posDisp = 3;
                    int celly = enemyActionTimers[i2][3] == 7 ? 71 : 0;
                    int endy = enemyActionTimers[i2][2] * 6 + 6;
                    if (enemyActionTimers[i2][2] > 3) {
                        posDisp = 7 - enemyActionTimers[i2][2];
                    }
                    if (enemyActionTimers[i2][2] > 6) {
                        enemyActionTimers[i2][5] = -1;
                    }
                    imagesToFlip[16].draw(LibGame.graphics, posDisp, (enemyActionTimers[i2][0] >> 4) - 21, enemyActionTimers[i2][1] + 32);
                    imagesToFlip[imageIndex].drawClipped(LibGame.graphics, celly, (enemyActionTimers[i2][0] >> 4) - 21, enemyActionTimers[i2][1] + endy, 0, 0, 42, 36 - endy, LibGame.screenWidth, LibGame.screenHeight);
                    continue;
                }
                // State 5 is the drop-in entry. Smoke plays for frames 0 to 2, then the body rises
                // with 42 - 6 * frame rows hidden, for example 24 at frame 3. Past frame 6 the
                // enemy becomes active (state 0).
                if (enemyActionTimers[i2][3] == 5) {
                    int posDisp = -1;
                    int smokeFrame = 3;
                    if (enemyActionTimers[i2][2] < 3) {
                        smokeFrame = enemyActionTimers[i2][2];
                    } else {
                        posDisp = 42 - enemyActionTimers[i2][2] * 6;
                    }
                    if (enemyActionTimers[i2][2] > 6) {
                        enemyActionTimers[i2][3] = 0;
                    }
                    imagesToFlip[16].draw(LibGame.graphics, smokeFrame, (enemyActionTimers[i2][0] >> 4) - 21, enemyActionTimers[i2][1] + 32);
                    if (posDisp > -1) {
                        imagesToFlip[imageIndex].drawClipped(LibGame.graphics, 0, (enemyActionTimers[i2][0] >> 4) - 21, enemyActionTimers[i2][1] + posDisp, 0, 0, 42, 36 - posDisp, LibGame.screenWidth, LibGame.screenHeight);
                    }
                    continue;
                }
                int celly = 0;
                int offsetX = 0;
                // State 0 cell: cell 0 while the entry delay runs. At striking range it is the
                // guard pose (9) or 0. Runners cycle 4, 5, 6, 5 over their 4 frames. Walkers cycle
                // 0, 1, 2, 3, 2, 1 over 6 frames.
                if (enemyActionTimers[i2][3] == 0) {
                    celly = enemyActionTimers[i2][6] > 0 ? 0 : (enemyActivity[i2][4] ? (enemyActivity[i2][3] ? 9 : 0) : (enemyActivity[i2][1] ? (enemyActionTimers[i2][2] == 0 ? 4 : (enemyActionTimers[i2][2] == 1 ? 5 : (enemyActionTimers[i2][2] == 2 ? 6 : 5))) : (enemyActionTimers[i2][2] < 4 ? enemyActionTimers[i2][2] : (enemyActionTimers[i2][2] == 4 ? 2 : 1))));
                } else if (enemyActionTimers[i2][3] == 1) {
                    celly = enemyActionTimers[i2][2] < 2 ? (enemyActivity[i2][3] ? 10 : 7) : (enemyActionTimers[i2][2] < 3 ? (enemyActivity[i2][3] ? 9 : 0) : (enemyActionTimers[i2][2] < 5 ? (enemyActivity[i2][3] ? 10 : 8) : 0));
                    if (enemyActionTimers[i2][2] == 4) {
                        enemyActionTimers[i2][3] = 0;
                    }
                    if (enemyActionTimers[i2][2] != 2) {
                        offsetX = enemyActivity[i2][3] ? (enemyActivity[i2][0] ? 7 : -7) : (enemyActivity[i2][0] ? 6 : -6);
                    }
                } else if (enemyActionTimers[i2][3] == 2) {
                    celly = enemyActionTimers[i2][2] == 3 ? (enemyActivity[i2][3] ? 10 : 7) : (enemyActivity[i2][3] ? 9 : 0);
                    offsetX = enemyActivity[i2][3] ? (enemyActivity[i2][0] ? 7 : -7) : (enemyActivity[i2][0] ? 6 : -6);
                    if (enemyActionTimers[i2][2] == 3) {
                        Game.throwShuriken(enemyActivity[i2][0], enemyActionTimers[i2][0] + (enemyActivity[i2][0] ? 336 : -336), leftTopPlrY + (enemyActivity[i2][3] ? 22 : 10));
                    } else if (enemyActionTimers[i2][2] == 4) {
                        enemyActionTimers[i2][3] = 0;
                    }
                } else if (enemyActionTimers[i2][3] == 3) {
                    celly = enemyActivity[i2][3] ? 13 : 14;
                    if (enemyActionTimers[i2][2] == 2) {
                        enemyActionTimers[i2][3] = 0;
                    }
                } else if (enemyActionTimers[i2][3] == 6) {
                    celly = 12;
                    if (enemyActionTimers[i2][2] == 2) {
                        celly = 11;
                        if (enemyActionTimers[i2][5] == 0) {
                            enemyActionTimers[i2][2] = 0;
                            enemyActionTimers[i2][3] = 7;
                            enemiesLeft--;
                        } else {
                            enemyActionTimers[i2][3] = 0;
                        }
                    }
                }
                // Ground shadow is a flat ellipse under the enemy, colored for the current stage
                // out of six.
                LibGame.setColor(level == 0 ? colorGrayBrown : (level == 1 ? colorBrown : (level == 2 ? colorSlateBlue : (level == 3 ? colorNavy : (level == 4 ? colorTan : colorDarkSlate)))));
                LibGame.fillRoundRect((enemyActionTimers[i2][0] >> 4) - 15, enemyActionTimers[i2][1] + 34, 30, 5, 30, 30);
                imagesToFlip[imageIndex].draw(LibGame.graphics, celly, (enemyActionTimers[i2][0] >> 4) - 21 + offsetX, enemyActionTimers[i2][1]);
                // Large enemies get an overlay from sheets 26 and 27, with the body cell mapped to
                // the overlay cell and shifted to match. For example, the wind-up cell 7 uses
                // overlay 4, moved 15 pixels forward.
                if (enemyActivity[i2][6]) {
                    int extraX = 0;
                    int extraY = 0;
                    if (celly == 8) {
                        celly = 5;
                    } else if (celly == 7) {
                        extraX = enemyActivity[i2][0] ? 15 : -15;
                        celly = 4;
                    } else if (celly == 14) {
                        extraY -= 5;
                        celly = 1;
                    }
                    imagesToFlip[enemyActivity[i2][0] ? 26 : 27].draw(LibGame.graphics, celly, (enemyActionTimers[i2][0] >> 4) - 21 + offsetX + extraX, enemyActionTimers[i2][1] + extraY);
                }
            }
            // Slot 0 is centred above the player on the upper lane, slot 1 is 38 pixels left of
            // centre and slot 2 is 22 pixels right. Slots 1 and 2 sit on the lower lane.
            for (int i2 = 0; i2 < 3; ++i2) {
                if (bonusKind[i2] <= -1) continue;
                int pxLeft = (LibGame.screenWidth >> 1) - (i2 == 0 ? 8 : (i2 == 1 ? 38 : -22));
                int pyTop = (i2 == 0 ? upperLaneY : leftTopPlrY) + 22;
                int bounce = 0;
                // A fresh item drops in over its first 250 ms: it is drawn 10 pixels high and
                // settles by 2 pixels every 50 ms.
                if (bonusLeftTimer[i2] <= 5000 && bonusLeftTimer[i2] > 4950) {
                    bounce = 10;
                } else if (bonusLeftTimer[i2] <= 5000 && bonusLeftTimer[i2] > 4900) {
                    bounce = 8;
                } else if (bonusLeftTimer[i2] <= 5000 && bonusLeftTimer[i2] > 4850) {
                    bounce = 6;
                } else if (bonusLeftTimer[i2] <= 5000 && bonusLeftTimer[i2] > 4800) {
                    bounce = 4;
                } else if (bonusLeftTimer[i2] <= 5000 && bonusLeftTimer[i2] > 4750) {
                    bounce = 2;
                }
                // The countdown happens here, during paint, so a bonus only expires while frames
                // are drawn.
                bonusLeftTimer[i2] -= frameMillis;
                if (bonusLeftTimer[i2] < 0) {
                    bonusKind[i2] = -1;
                }
                if (bonusLeftTimer[i2] > 2000 || LibGame.blinkState) {
                    Game.drawSprite(bonusKind[i2] == 0 ? 21 : (bonusKind[i2] == 1 ? 22 : 8 + turtle), pxLeft, pyTop - bounce);
                }
                // Above 5000 the item was just collected. A white square flashes during 6900 to
                // 7000, 6600 to 6700 and 6300 to 6400, and the slot is emptied below 6300.
                if (bonusLeftTimer[i2] > 5000) {
                    if (bonusLeftTimer[i2] > 6900 || bonusLeftTimer[i2] < 6700 && bonusLeftTimer[i2] > 6600 || bonusLeftTimer[i2] < 6400 && bonusLeftTimer[i2] > 6300) {
                        LibGame.setColor(16777215);
                        LibGame.fillRect(pxLeft + 2, pyTop + 2, 12, 12);
                    }
                    if (bonusLeftTimer[i2] < 6300) {
                        bonusKind[i2] = -1;
                    }
                }
            }
            // The shuriken frame alternates between two 9-pixel cells according to plrState[3],
            // which onTick flips on each player animation frame.
            Game.drawPlayerHud();
            if (plrState[1]) {
                LibGame.drawImageClipped((shurikenX >> 4) - 4, shurikenY, plrState[3] ? 0 : 9, 0, 9, 9, 1);
            }
            LibGame.setColor(16777215);
            LibGame.drawRect(2, 2, 49, 9);
            LibGame.drawRect(2, 14, 49, 9);
            LibGame.setColor(0);
            LibGame.fillRect(3, 15, 48, 8);
            LibGame.fillRect(3, 3, 48, 8);
            LibGame.setColor(colorGold);
            // Bars are 3/4 of the value wide, so full health or energy (60) fills 45 pixels inside
            // the 48-pixel frame.
            LibGame.drawRect(4, 4, 3 * player[5] >> 2, 5);
            // When health has dropped, the displayed value shrinks by one per player animation
            // frame, and its larger width is drawn filled behind the current bar.
            if (healthDisp > player[5]) {
                if (player[4] == 0) {
                    --healthDisp;
                }
                LibGame.fillRect(4, 4, 3 * healthDisp >> 2, 6);
            } else {
                healthDisp = player[5];
            }
            // When the displayed health is 10 or less, the bar blinks by skipping the yellow color
            // on alternate frames.
            if (healthDisp > 10 || LibGame.blinkState) {
                LibGame.setColor(colorYellow);
            }
            LibGame.fillRect(5, 5, 3 * player[5] >> 2, 4);
            LibGame.setColor(turtle == 0 ? colorDarkPurple : (turtle == 1 ? colorDarkCyan : (turtle == 2 ? colorDarkOrange : colorDarkRed)));
            LibGame.drawRect(4, 16, 3 * energyMeter >> 2, 5);
            // A full energy bar blinks while the game runs, to show the super power is ready.
            if (energyMeter != 60 || LibGame.blinkState || player[5] < 1 || paused) {
                LibGame.setColor(turtle == 0 ? colorPurple : (turtle == 1 ? colorCyan : (turtle == 2 ? colorOrange : colorRed)));
            }
            LibGame.fillRect(5, 17, 3 * energyMeter >> 2, 4);
            LibGame.drawImage(0, 11, 4);
            LibGame.drawFancyText("" + enemiesLeft, 0, 1, 2);
            LibGame.drawBigText("" + levelScore, 1, 1, 1);
            // After the player falls, game over is requested once waveTimer passes 9000. onTick
            // keeps adding to waveTimer after death, so this always arrives.
            if (player[5] < 1) {
                if (waveTimer > 9000) {
                    LibGame.requestScreen(24);
                }
            } else if (paused) {
                Game.drawPauseMenu();
            } else {
                // These timers only run while the game is neither paused nor over, so popups and
                // combos freeze with the pause menu.
                comboTimer += frameMillis;
                scorePopupTimer += frameMillis;
                if (scorePopupTimer < 0) {
                    LibGame.drawBigText("+" + killScore, 1, 12, 1);
                } else {
                    scorePopupTimer = 0;
                }
                // A new stage starts with waveTimer 0 and shows the level, area and time of day,
                // then the wave caption. Later waves start at 2500 and show only the wave caption.
                if (waveTimer < 2500) {
                    LibGame.drawFancyText(text[4] + " " + (waveNumber / 3 + 1), 0, (LibGame.screenHeight >> 1) - 15, 2);
                    LibGame.drawFancyText(text[7], 0, LibGame.screenHeight >> 1, 2);
                    LibGame.drawFancyText(text[8], 0, (LibGame.screenHeight >> 1) + 15, 2);
                } else if (waveTimer < 5000) {
                    LibGame.drawFancyText(text[5] + " " + (waveNumber % 3 + 1), 0, (LibGame.screenHeight >> 1) - 15, 2);
                    LibGame.drawFancyText(text[6], 0, LibGame.screenHeight >> 1, 2);
                } else {
                    // While kills remain, the timer is held at 7000. After the last kill it climbs
                    // again, so the wave ends about 4 s later, at 11000.
                    if (enemiesLeft > 0 && waveTimer > 7000) {
                        waveTimer = 7000;
                    }
                    // Combo display: first the combo name blinks (index 38 plus level minus 1).
                    // Then the points move from the centre toward the top-left corner in eight 100
                    // ms steps. Then 5, 25, 50 or 100 is added once and the timer parks at 6000.
                    // Past 9000 a pending combo is shown from 0 again.
                    if (comboTimer < 1500) {
                        if (LibGame.blinkState) {
                            LibGame.drawFancyText(Game.getText(38 + comboLevel - 1), 0, LibGame.screenHeight >> 1, 2);
                        }
                    } else if (comboTimer < 2300) {
                        int centerX = LibGame.screenWidth >> 1;
                        int centerY = LibGame.screenHeight >> 1;
                        int stepX = LibGame.screenWidth / 16;
                        int stepY = LibGame.screenHeight / 16;
                        int step = (comboTimer - 1500) / 100;
                        String string = "+" + (comboLevel == 1 ? "5" : (comboLevel == 2 ? "25" : (comboLevel == 3 ? "50" : "100")));
                        LibGame.drawBigText(string, centerX - step * stepX, centerY - step * stepY, 1);
                    } else if (comboTimer < 4000) {
                        levelScore += (comboLevel == 1 ? 5 : (comboLevel == 2 ? 25 : (comboLevel == 3 ? 50 : 100)));
                        comboTimer = 6000;
                        comboLevel = 0;
                    } else if (comboTimer > 9000) {
                        comboTimer = comboLevel > 0 ? 0 : 9000;
                    }
                }
            }
        } else if (LibGame.activeScreen == 11) {
            this.agilityMode.paint(LibGame.graphics);
            if (paused) {
                Game.drawPauseMenu();
            }
        } else {
            // Menu screens share the backdrop (plain gray on the sound and exit prompts), the
            // bottom bar and its two soft-key sprites.
            if (LibGame.activeScreen != 33 && LibGame.activeScreen != 24) {
                if (LibGame.activeScreen != 7 && LibGame.activeScreen != 9) {
                    LibGame.drawImage(0, 0, 0);
                } else {
                    LibGame.clearScreen(colorGray);
                }
                // On a fresh main menu the bottom bar starts 22 pixels low. From tick 10 it rises
                // 4 pixels per tick, and it is in place from tick 16.
                int slideIn = LibGame.activeScreen == 25 && last_state < 0 ? (plrAnimTick < 10 ? 22 : (plrAnimTick < 16 ? 22 - 4 * (plrAnimTick - 10) : 0)) : 0;
                LibGame.drawImage(39, LibGame.screenHeight - 8 + slideIn, 1);
                Game.drawSprite(0, 0, LibGame.screenHeight - 22 + slideIn);
                Game.drawSprite(1, LibGame.screenWidth - 39, LibGame.screenHeight - 22 + slideIn);
                if (!noBackIcon) {
                    Game.drawSprite(14, LibGame.screenWidth - 15, LibGame.screenHeight - 12 + slideIn);
                }
                // After the main menu, its panel, logo and caps slide away at 3 pixels per tick
                // (the logo and banner move four times as fast) until past 41, then the new
                // screen's animation starts from tick 0.
                if (last_state == 25 && LibGame.activeScreen != 9) {
                    int slideOut;
                    if ((slideOut = 3 * plrAnimTick) > 41) {
                        last_state = -1;
                        plrAnimTick = 0;
                    }
                    Game.drawSprite(12, (LibGame.screenWidth >> 1) - 57, -6 - (slideOut << 2));
                    if (alignValue == 0) {
                        Game.drawSprite(13, 4 + (slideOut << 2), 59);
                    }
                    int fontDrawY = 74 + (LibGame.screenHeight - 28 - 74 - 26) / 2 - alignValue;
                    Game.drawSprite(3, -10 - slideOut, fontDrawY);
                    Game.drawSprite(4, LibGame.screenWidth - 28 + slideOut, fontDrawY);
                } else if ((LibGame.activeScreen == 25 || LibGame.activeScreen == 1 || LibGame.activeScreen == 12) && last_state > 0) {
                    int fastSlideOut = 6 * plrAnimTick;
                    int slideOut;
                    if ((slideOut = 3 * plrAnimTick) > 41) {
                        last_state = 0;
                        plrAnimTick = 0;
                        if (LibGame.activeScreen == 42) {
                            inputReady = true;
                        }
                    }
                    if (last_state != 82 && last_state != 37 && last_state != 12 && last_state != 42) {
                        // Space left for two 30-pixel panels. If their centres would end up closer
                        // than 32 pixels, they are spaced exactly 32 apart.
                        int freeSpaceForPanel = LibGame.screenHeight - 28 - 30 - 26;
                        int fontDrawY = 25 + freeSpaceForPanel / 2;
                        int fontDrawY2 = fontDrawY + freeSpaceForPanel / 2 - 30;
                        if (Math.abs(fontDrawY - fontDrawY2) < 32) {
                            fontDrawY -= 12;
                            fontDrawY2 = fontDrawY + 32;
                        }
                        fontDrawY -= 15;
                        Game.drawSprite(3, -10 - fastSlideOut, fontDrawY);
                        Game.drawSprite(4, LibGame.screenWidth - 28 + fastSlideOut, fontDrawY);
                        Game.drawSprite(3, -10 - slideOut, fontDrawY2);
                        Game.drawSprite(4, LibGame.screenWidth - 28 + slideOut, fontDrawY2);
                    } else {
                        Game.drawSprite(3, -10 - slideOut, 1);
                        Game.drawSprite(4, LibGame.screenWidth - 28 + slideOut, 1);
                    }
                } else if ((LibGame.activeScreen == 3 || LibGame.activeScreen == 4 || LibGame.activeScreen == 139 || LibGame.activeScreen == 176 || LibGame.activeScreen == 42) && last_state > -1) {
                    int freeSpaceForPanel = LibGame.screenHeight - 28 - 30 - 26;
                    int fontDrawY;
                    int fontDrawY2;
                    int slideOut;
                    int panelY;
                    if (LibGame.activeScreen != 3 && LibGame.activeScreen != 139 && (LibGame.activeScreen != 42 || gameMode != 10)) {
                        fontDrawY = 25 + freeSpaceForPanel / 2 + 40;
                        fontDrawY2 = 25 + freeSpaceForPanel / 2 + freeSpaceForPanel / 2 - 30;
                        slideOut = (fontDrawY == 25 ? 3 : 6) * plrAnimTick;
                        panelY = fontDrawY - slideOut - 40;
                        fontDrawY2 -= 15;
                    } else {
                        fontDrawY = 25 + freeSpaceForPanel / 2;
                        fontDrawY2 = fontDrawY + freeSpaceForPanel / 2 - 30;
                        slideOut = (fontDrawY == 25 ? 3 : 6) * plrAnimTick;
                        panelY = fontDrawY - slideOut;
                        panelY -= 15;
                    }
                    if (Math.abs(fontDrawY - fontDrawY2) < 32) {
                        fontDrawY -= 12;
                        fontDrawY2 = fontDrawY + 32;
                    }
                    // On ticks 1 and 3 the pale flash colors are drawn.
                    int bgColor = plrAnimTick != 1 && plrAnimTick != 3 ? 0 : 1;
                    if (panelY < 1) {
                        panelY = 1;
                        if (slideOut > 41) {
                            last_state = -1;
                            plrAnimTick = 10;
                        }
                    }
                    int valuesWidth = LibGame.screenWidth - 27 - 28;
                    Game.drawSprite(3, -10, panelY);
                    Game.drawSprite(4, LibGame.screenWidth - 28, panelY);
                    LibGame.setColor(bgColor != 0 ? colorFrost : colorTeal);
                    LibGame.drawRect(28, panelY, valuesWidth - 2, 30);
                    LibGame.setColor(bgColor != 0 ? colorIvory : colorMint);
                    LibGame.drawRect(29, panelY + 1, valuesWidth - 4, 28);
                    LibGame.setColor(bgColor != 0 ? colorWhiteMint : colorAqua);
                    LibGame.fillRect(30, panelY + 2, valuesWidth - 5, 27);
                    LibGame.setColor(bgColor != 0 ? colorPaleGreen : (LibGame.blinkState ? colorGreen : colorMidGreen));
                    LibGame.fillRect(32, panelY + 4, valuesWidth - 9, 23);
                    for (int i2 = 0; i2 < 22; i2 += 2) {
                        LibGame.drawLine(32, panelY + 5 + i2, 28 + valuesWidth - 9 - 3 + 6, panelY + 5 + i2);
                    }
                    Game.drawSprite(3, -10 - slideOut, fontDrawY2);
                    Game.drawSprite(4, LibGame.screenWidth - 28 + slideOut, fontDrawY2);
                } else {
                    // Steady-state layout for each menu screen, drawn once the slide-out
                    // animations are done.
                    switch (LibGame.activeScreen) {
                        case 1:
                        case 2:
                        case 138: {
                            int freeSpaceForPanel = LibGame.screenHeight - 28 - 30 - 26;
                            int fontDrawY = 25 + freeSpaceForPanel / 2;
                            int fontDrawY2 = fontDrawY + freeSpaceForPanel / 2 - 30;
                            if (Math.abs(fontDrawY - fontDrawY2) < 32) {
                                fontDrawY -= 12;
                                fontDrawY2 = fontDrawY + 32;
                            }
                            fontDrawY -= 15;
                            Game.drawPanel(0, cursor == 0, false, fontDrawY, plrAnimTick);
                            Game.drawPanel(1, cursor == 1, false, fontDrawY2, plrAnimTick - 5);
                            break;
                        }
                        case 3:
                        case 4:
                        case 37: {
                            Game.drawPanel(0, true, false, 1, plrAnimTick);
                            // Names are padded to 6 characters so the letter cursor can blank any
                            // position.
                            String[] highScoreNames = new String[5];
                            for (int i = 0; i < 5; ++i) {
                                highScoreNames[i] = hiscores_txt[i];
                                while (highScoreNames[i].length() < 6) {
                                    highScoreNames[i] = highScoreNames[i] + " ";
                                }
                            }
                            // During name entry the edited letter blinks, because it is replaced
                            // by a space on alternate frames.
                            if (LibGame.activeScreen == 37 && LibGame.blinkState) {
                                char[] charray = highScoreNames[cursor].toCharArray();
                                charray[cursorSecond] = ' ';
                                highScoreNames[cursor] = String.valueOf(charray);
                            }
                            // Five score rows at 14-pixel steps, or four at 15 on short screens,
                            // centred in the space below the title panel.
                            int fontDrawY = 35 + (LibGame.screenHeight - 26 - 35 - 70) / 2 + alignValue;
                            int scoreLinesToDraw = alignValue == 0 ? 5 : 4;
                            int lineInc = 14 + (alignValue == 0 ? 0 : 1);
                            for (int i4 = 0; i4 < scoreLinesToDraw; ++i4) {
                                LibGame.drawText((i4 + 1) + ".", 5, fontDrawY + i4 * lineInc);
                                LibGame.drawText(highScoreNames[i4], 20, fontDrawY + i4 * lineInc);
                                LibGame.drawFancyText("" + hiscores[i4], 5, fontDrawY + i4 * lineInc, 1);
                            }
                            break;
                        }
                        case 7:
                        case 9: {
                            Game.drawPanel(0, true, false, LibGame.screenHeight - 68, plrAnimTick);
                            break;
                        }
                        case 12: {
                            int panelY = 34 + (LibGame.screenHeight - 26 - 30 - 56) / 2;
                            Game.drawPanel(0, true, true, 1, plrAnimTick);
                            panelY -= 4;
                            LibGame.drawImageClipped((LibGame.screenWidth >> 1) - 10, panelY, 0, 0, 20, 12, 4 + cursor);
                            LibGame.drawFancyText(text[cursor + 1], 0, panelY + 16, 2);
                            LibGame.drawFancyText(text[cursor + 5], 0, panelY + 31, 2);
                            Game.drawSprite(6, (LibGame.screenWidth >> 1) - 49, panelY + 46);
                            Game.drawSprite(gameMode == 10 ? 21 : 23, (LibGame.screenWidth >> 1) - 24, panelY + 46);
                            Game.drawSprite(7, (LibGame.screenWidth >> 1) + 1, panelY + 46);
                            Game.drawSprite(8 + cursor, (LibGame.screenWidth >> 1) + 26, panelY + 46);
                            Game.drawSprite(15, 25 * (cursor == 0 ? 2 : cursor == 1 ? 3 : cursor == 2 ? 1 : 0) + (LibGame.screenWidth >> 1) - 40, panelY + 56);
                            break;
                        }
                        case 25: {
                            Game.drawSprite(12, (LibGame.screenWidth >> 1) - 57, Math.min(-7, -100 + (plrAnimTick << 4)));
                            if (alignValue == 0 && plrAnimTick > 5) {
                                Game.drawSprite(13, Math.max(4, 14 - plrAnimTick) * (LibGame.screenWidth / 8) - 60, 59);
                            }
                            int fontDrawY = 74 + (LibGame.screenHeight - 28 - 74 - 26) / 2 - alignValue;
                            Game.drawPanel(cursor, true, true, fontDrawY, plrAnimTick - 15);
                            break;
                        }
                        case 42:
                        case 82:
                        case 139:
                        case 176: {
                            // First string of the body: the screen title index plus 1, or 42 for
                            // the combat intro and 62 for the agility intro. cursor is a pixel
                            // offset: cursor / 16 selects the first line and cursor % 16 shifts
                            // the rows up. When fully scrolled, one row fewer is drawn.
                            int stringIndex = LibGame.activeScreen == 42 ? (gameMode == 10 ? 42 : 62) : LibGame.activeScreen + 1;
                            Game.drawPanel(0, true, false, 1, plrAnimTick);
                            for (int i3 = 0; i3 < visibleRows - (cursor == cursorSecond ? 1 : 0); ++i3) {
                                String string = Game.getText(stringIndex + cursor / 16 + i3);
                                if (LibGame.activeScreen == 82 && cursor / 16 + i3 == 7) {
                                    string = string + ": " + this.getAppProperty("MIDlet-Version");
                                }
                                int fontDrawY3 = 40 + i3 * 16 - cursor % 16;
                                int strlen = string.length();
                                // Line width starts at 6 pixels per character and
                                // LibGame.advanceBigText adds each character's advance. The line
                                // is then centred.
                                int measuredWidth = strlen * 6;
                                byte[] buf = string.getBytes();
                                for (int j = 0; j < strlen; ++j) {
                                    measuredWidth = LibGame.advanceBigText(measuredWidth, buf[j]);
                                }
                                int fontDrawX2 = LibGame.screenWidth - measuredWidth >> 1;
                                for (int j = 0; j < strlen; ++j) {
                                    byte chr = buf[j];
                                    int charIndex = chr - (chr < 58 ? 22 : (chr < 96 ? 65 : 97));
                                    if (chr == 58) {
                                        charIndex = 26;
                                    } else if (chr == 44) {
                                        charIndex = 27;
                                    } else if (chr == 45) {
                                        charIndex = 28;
                                    } else if (chr == 46) {
                                        charIndex = 29;
                                    } else if (chr == 39) {
                                        charIndex = 30;
                                    } else if (chr == 33) {
                                        charIndex = 31;
                                    } else if (chr == -87 || chr == 64) {
                                        charIndex = 36;
                                    }
                                    if (chr != 32) {
                                        // Each glyph is clipped first to the text area and then to
                                        // its own cell, so the shifted font image shows one
                                        // character. The full-screen clip is restored after each
                                        // glyph.
                                        LibGame.graphics.setClip(0, 40, LibGame.screenWidth, (visibleRows - 1) * 16 + 2 + alignValue);
                                        LibGame.graphics.clipRect(fontDrawX2, fontDrawY3, 12, chr != 44 && chr < 96 ? 12 : 14);
                                        LibGame.graphics.drawImage(LibGame.images[2], fontDrawX2 - charIndex * 12, fontDrawY3 - (chr != -87 && chr != 58 && chr != 44 && chr != 45 && chr != 46 && chr != 39 && chr != 33 && chr < 96 ? 0 : 12), 20);
                                        LibGame.graphics.setClip(0, 0, LibGame.screenWidth, LibGame.screenHeight);
                                    }
                                    fontDrawX2 = LibGame.advanceBigText(fontDrawX2, chr);
                                    fontDrawX2 += 6;
                                }
                            }
                            // Up and down arrows appear only when more text lies in that
                            // direction.
                            if (cursor > 0) {
                                Game.drawSprite(18, (LibGame.screenWidth >> 1) - 7, 32);
                            }
                            if (cursor < cursorSecond) {
                                Game.drawSprite(19, (LibGame.screenWidth >> 1) - 7, LibGame.screenHeight - 20);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                // Stage-clear (33) and game-over (24) screens: level score, bonus on 33 only, a
                // divider, then the total. While the bottom bar slides in over the first 6 ticks,
                // inputReady is forced off so the confirm key waits for it.
                LibGame.clearScreen(colorGray);
                Game.drawPanel(0, true, false, 1, plrAnimTick);
                LibGame.drawFancyText(text[1], 0, 40, 2);
                if (LibGame.activeScreen == 33) {
                    LibGame.drawFancyText(text[3], 0, 55, 2);
                }
                LibGame.drawFancyText(text[2], 0, 80, 2);
                LibGame.drawFancyText("" + totalScore, 0, 95, 2);
                LibGame.setColor(16777215);
                LibGame.fillRect(20, 72, LibGame.screenWidth - 40, 3);
                int slideIn;
                if ((slideIn = plrAnimTick < 6 ? 22 - 4 * plrAnimTick : 0) != 0) {
                    inputReady = false;
                }
                LibGame.drawImage(39, LibGame.screenHeight - 8 + slideIn, 1);
                Game.drawSprite(0, 0, LibGame.screenHeight - 22 + slideIn);
                Game.drawSprite(1, LibGame.screenWidth - 39, LibGame.screenHeight - 22 + slideIn);
                Game.drawSprite(14, LibGame.screenWidth - 15, LibGame.screenHeight - 12 + slideIn);
            }
        }
        // A collection is requested after every paint.
        System.gc();
    }

    public final void onTick() {
        // frameMillis is the real elapsed milliseconds since the last tick. It is clamped to
        // 0..200 so a stall or a clock jump moves nothing more than 200 ms worth. Every timer and
        // movement below scales by it.
        frameMillis = (int)(System.currentTimeMillis() - lastTickMillis);
        if (frameMillis > 200 || frameMillis < 0) {
            frameMillis = 200;
        }
        lastTickMillis = System.currentTimeMillis();
        if (paused) {
            return;
        }
        // Combat tick: the player's attack lands, the shuriken moves, each enemy advances, and
        // then the wave end and spawning are checked.
        if (LibGame.activeScreen == 10) {
            if (levelScore > 999999) {
                levelScore = 999999;
            }
            // Hits are checked only on ticks where player[4] is 0, which happens right after
            // drawPlayerHud steps the player frame. Side and low attacks hit on frames 2 and 3,
            // and the jump attack hits on frames 4 to 7.
            if (player[4] == 0) {
                if ((player[3] == 4 || player[3] == 1 || player[3] == 2 || player[3] == 3) && (player[2] == 2 || player[2] == 3) || player[3] == 5 && player[2] > 3 && player[2] < 8) {
                    Game.attackEnemies(attackKey);
                } else if (player[3] == 7 && player[2] > 13) {
                    for (int i = 0; i < enemyCount; ++i) {
                        if (enemyActionTimers[i][5] <= -1) continue;
                        enemyActionTimers[i][5] = 0;
                        enemyActionTimers[i][2] = 0;
                        enemyActionTimers[i][3] = 6;
                    }
                    plrState[2] = true;
                }
            }
            // One shuriken at a time. plrState[0] is its direction of travel and plrState[2] marks
            // it as deflected.
            if (plrState[1]) {
                if (plrState[2]) {
                    // A deflected shuriken moves 3/16 pixel per ms outward and climbs 3/16 pixel
                    // per ms. It is removed once it leaves the screen.
                    shurikenY -= 3 * frameMillis >> 4;
                    shurikenX += (plrState[0] ? -3 : 3) * frameMillis;
                    if (shurikenX < 0 || shurikenX > LibGame.screenWidth << 4) {
                        plrState[1] = false;
                    }
                } else {
                    // An incoming shuriken moves 1/8 pixel per ms. For example, a 50 ms tick moves
                    // it 100 units, about 6 pixels.
                    shurikenX += (plrState[0] ? 1 : -1) * frameMillis << 1;
                    if (player[4] == 0) {
                        plrState[3] = !plrState[3];
                    }
                    // It hits on reaching the screen centre, where the player stands. The player
                    // is hurt unless the super power is running: 2 health (1 for character 3). The
                    // power-up and streak are lost, the player goes into action 6, and a 30-frame
                    // guard of about 2.7 s starts.
                    if (plrState[0] && shurikenX > LibGame.screenWidth << 3 || !plrState[0] && shurikenX < LibGame.screenWidth << 3) {
                        plrState[1] = false;
                        if (player[3] != 7) {
                            player[5] -= turtle == 3 ? 1 : 2;
                            if (player[5] < 0) {
                                player[5] = 0;
                            }
                            plrFlip[1] = false;
                            player[6] = turtle == 0 ? 55 : 45;
                            killStreak = 0;
                            if (enemiesLeft > 2 && comboLevel > 0) {
                                comboTimer = 0;
                            }
                            player[2] = 0;
                            player[3] = 6;
                            player[8] = 30;
                        }
                    }
                }
            }
            // Per-enemy update for live slots only. An entry delay counts down first, with no
            // animation or movement until it ends.
            for (int i5 = 0; i5 < enemyCount; ++i5) {
                if (enemyActionTimers[i5][5] <= -1) continue;
                if (enemyActionTimers[i5][6] > 0) {
                    enemyActionTimers[i5][6] -= frameMillis;
                    continue;
                }
                // Animation frames step every 100 ms and wrap at 4 for runners, 6 for walkers and
                // 8 in every other state. Only idle enemies (state 0) go on to the movement and
                // attack logic.
                enemyActionTimers[i5][4] += frameMillis;
                if (enemyActionTimers[i5][4] > 100) {
                    enemyActionTimers[i5][4] = 0;
                    ++enemyActionTimers[i5][2];
                }
                enemyActionTimers[i5][2] = enemyActionTimers[i5][2] % (enemyActionTimers[i5][3] == 0 ? (enemyActivity[i5][1] ? 4 : 6) : 8);
                if (enemyActionTimers[i5][3] != 0) continue;
                // Once the player falls, each idle enemy switches to the sinking state.
                if (player[5] < 1) {
                    enemyActionTimers[i5][3] = 4;
                    enemyActionTimers[i5][2] = 0;
                    continue;
                }
                // An enemy at striking range attacks with a 1-in-5 chance on frame-reset ticks. It
                // holds back while the player is hurt, in the super power, in the guard period, or
                // attacking in its direction. It does attack while the player is idle, blocking,
                // or attacking the other way.
                if (enemyActivity[i5][4]) {
                    if (player[3] != 0 && player[3] != 4 && (player[3] == 6 || player[3] == 7 || plrFlip[0] != enemyActivity[i5][0]) || player[8] >= 1 || enemyActionTimers[i5][4] != 0 || LibGame.randomInt(5) >= 1) continue;
                    enemyActionTimers[i5][3] = 1;
                    enemyActionTimers[i5][2] = 0;
                    // Blocking stops strikes from enemies without a middle guard. An enemy with a
                    // middle guard hits through it for 5 health, or 4 against character 3, with
                    // the same hurt reaction as a shuriken.
                    if (blocking && !enemyActivity[i5][3]) continue;
                    player[5] -= turtle == 3 ? 4 : 5;
                    if (player[5] < 0) {
                        player[5] = 0;
                    }
                    plrFlip[1] = false;
                    player[6] = turtle == 0 ? 55 : 45;
                    killStreak = 0;
                    if (enemiesLeft > 2 && comboLevel > 0) {
                        comboTimer = 0;
                    }
                    player[2] = 0;
                    player[3] = 6;
                    player[8] = 30;
                    continue;
                }
                // Walkers move 1/16 pixel per ms (62.5 pixels per second) and runners move twice
                // as fast, in their facing direction.
                enemyActionTimers[i5][0] += (enemyActivity[i5][0] ? 1 : -1) * (enemyActivity[i5][1] ? frameMillis << 1 : frameMillis);
                // Upper-lane walkers keep going until fully off either edge. They then drop to the
                // lower lane at that edge, and one in five becomes a runner unless it is large.
                if (enemyActionTimers[i5][1] == upperLaneY) {
                    if (enemyActionTimers[i5][0] >= -336 && enemyActionTimers[i5][0] <= LibGame.screenWidth + 21 << 4) continue;
                    enemyActionTimers[i5][1] = leftTopPlrY;
                    if (LibGame.randomInt(5) < 1 && !enemyActivity[i5][6]) {
                        enemyActivity[i5][1] = true;
                    }
                    continue;
                }
                // On the lower lane an enemy faces the centre. One on the left half that crosses
                // maxVal stops there, give or take up to 4 pixels, and is marked at striking
                // range. For example, on a 176-pixel screen maxVal is 1408 - 480 = 928, or 58
                // pixels, 30 short of the centre (40 for large enemies).
                if (enemyActionTimers[i5][0] < LibGame.screenWidth << 3) {
                    int maxVal = (LibGame.screenWidth << 3) - 480;
                    if (enemyActivity[i5][6]) {
                        maxVal -= 160;
                    }
                    enemyActivity[i5][0] = true;
                    if (enemyActionTimers[i5][0] > maxVal) {
                        enemyActionTimers[i5][0] = maxVal + ((LibGame.randomInt(2) < 1 ? 1 : -1) * LibGame.randomInt(5) << 4);
                        enemyActionTimers[i5][2] = 0;
                        enemyActivity[i5][1] = false;
                        enemyActivity[i5][4] = true;
                        continue;
                    }
                    // A left-side thrower still in the first sixth of the screen may start a throw
                    // with a 1-in-10 chance per frame-reset tick, if no shuriken is in flight and
                    // the player is not in the guard period.
                    if (player[4] == 0 && enemyActivity[i5][2] && enemyActionTimers[i5][0] < (LibGame.screenWidth << 4) / 6 && !plrState[1] && player[8] < 1 && LibGame.randomInt(10) < 1) {
                        enemyActionTimers[i5][2] = 0;
                        enemyActionTimers[i5][3] = 2;
                    }
                    continue;
                }
                // Mirror of the left-side rule: the right-half stop point is 30 pixels past the
                // centre (40 for large), and throws start from the last sixth of the screen.
                int maxVal = (LibGame.screenWidth << 3) + 480;
                if (enemyActivity[i5][6]) {
                    maxVal += 160;
                }
                enemyActivity[i5][0] = false;
                if (enemyActionTimers[i5][0] < maxVal) {
                    enemyActionTimers[i5][0] = maxVal + ((LibGame.randomInt(2) < 1 ? 1 : -1) * LibGame.randomInt(5) << 4);
                    enemyActionTimers[i5][2] = 0;
                    enemyActivity[i5][1] = false;
                    enemyActivity[i5][4] = true;
                    continue;
                }
                if (player[4] != 0 || !enemyActivity[i5][2] || enemyActionTimers[i5][0] <= (5 * LibGame.screenWidth << 4) / 6 || plrState[1] || player[8] >= 1 || LibGame.randomInt(10) >= 1) continue;
                enemyActionTimers[i5][2] = 0;
                enemyActionTimers[i5][3] = 2;
            }
            // The timer still runs after death, and onPaint uses it to time the game-over screen.
            waveTimer += frameMillis;
            if (player[5] < 1) {
                return;
            }
            // The wave ends 11 s in once enemiesLeft reaches zero.
            if (enemiesLeft < 1 && waveTimer > 11000) {
                Game.nextLevel();
                return;
            }
            // Enemies start spawning 7 s into the wave, one every enemySpawnInterval steps of 100
            // ms. A free slot is reused first. Otherwise the active count grows, up to
            // maxEnemies.
            if (waveTimer > 6999 && enemiesToSpawn > 0) {
                spawnTimer += frameMillis;
                if (spawnTimer > 100) {
                    spawnTimer = 0;
                    ++spawnTicks;
                }
                if (spawnTicks > enemySpawnInterval) {
                    spawnTicks = 0;
                    int i6;
                    for (i6 = 0; i6 < enemyCount; ++i6) {
                        if (enemyActionTimers[i6][5] < 0) {
                            Game.spawnEnemy(i6);
                            break;
                        }
                    }
                    if (i6 == enemyCount) {
                        if (++enemyCount > maxEnemies) {
                            enemyCount = maxEnemies;
                            return;
                        }
                        Game.spawnEnemy(enemyCount - 1);
                    }
                    return;
                }
            }
        } else if (LibGame.activeScreen == 11) {
            if (levelScore > 999999) {
                levelScore = 999999;
            }
            // The agility engine updates itself. Only the score cap is applied here.
            this.agilityMode.update();
        } else {
            // Menu screens step plrAnimTick every 50 ms, which drives every panel and slide
            // animation.
            frameTimer += frameMillis;
            if (frameTimer > 50) {
                frameTimer = 0;
                if (++plrAnimTick > 6000) {
                    plrAnimTick = 600;
                }
            }
            // Scrolling text moves 2 pixels per tick while up or down is held, limited to 0 and
            // cursorSecond.
            if (LibGame.activeScreen == 82 || LibGame.activeScreen == 139 || LibGame.activeScreen == 176 || LibGame.activeScreen == 42) {
                if (LibGame.lastKey != LibGame.KEY_UP && LibGame.lastKey != Canvas.KEY_NUM2) {
                    if (LibGame.lastKey != LibGame.KEY_DOWN && LibGame.lastKey != Canvas.KEY_NUM8) {
                        return;
                    }
                    cursor += 2;
                    if (cursor > cursorSecond) {
                        cursor = cursorSecond;
                    }
                } else {
                    cursor -= 2;
                    if (cursor < 0) {
                        cursor = 0;
                    }
                }
            }
        }
    }

    /**
     * Applies one landed hit to the enemy in slot which. Blocked hits only play the block pose.
     * Otherwise the enemy recoils, is pushed 3 pixels back, may drop a bonus, and on its last hit
     * scores, adds energy and counts toward the every-tenth-kill energy drop.
     */
    private static void hitEnemy(int key, int which) {
        // The hit is blocked when the enemy guards middle against a side attack, or guards low
        // against the 8-key attack. A jump attack (KEY_UP) and the follow-up attacks (actions 2 and
        // 3) always get through.
        if (key != LibGame.KEY_UP && (key != LibGame.KEY_DOWN && enemyActivity[which][3] || key == LibGame.KEY_DOWN && enemyActivity[which][5]) && player[3] != 2 && player[3] != 3) {
            enemyActionTimers[which][2] = 0;
            enemyActionTimers[which][3] = 3;
            return;
        }
        // Only a landed third chained hit (action 3), more than 6000 ms into comboTimer and with
        // more than two kills left, raises the combo. Levels 1 to 3 park the timer at 6000, so the
        // combo is shown 3 s later unless another combo arrives. Reaching a fourth shows it at
        // once.
        if (enemiesLeft > 2 && player[3] == 3 && comboTimer > 6000) {
            if (++comboLevel > 3) {
                comboLevel = 4;
                comboTimer = 0;
            } else {
                comboTimer = 6000;
            }
        }
        enemyActionTimers[which][2] = 0;
        enemyActionTimers[which][3] = 6;
        // Knockback is 3 pixels (48 units) away from the direction the enemy faces.
        enemyActionTimers[which][0] += (enemyActivity[which][0] ? -3 : 3) << 4;
        // Any landed jump hit has a 1-in-10 chance to drop a random bonus above the player. Drops
        // are skipped near the end of a stage's third wave, when two or fewer kills remain.
        if (key == LibGame.KEY_UP && (enemiesLeft > 2 || waveNumber % 3 != 2) && bonusKind[0] < 0 && LibGame.randomInt(10) < 1) {
            bonusKind[0] = LibGame.randomInt(3);
            bonusLeftTimer[0] = 5000;
        }
        // The kill score grows with each kill in a row: 5, 10, 15 and so on, via killStreak.
        // Taking damage resets that streak to 0.
        if (--enemyActionTimers[which][5] < 1) {
            killScore = 5 + killStreak * 5;
            levelScore += killScore;
            scorePopupTimer = -2000;
            killStreak++;
            killCount++;
            // A kill drops its bonus on the side it was made: above for jump kills, otherwise the
            // facing side. For example, the 20th kill of a wave made facing left puts an energy
            // bonus in slot 1, if that slot is empty.
            int slot = key == LibGame.KEY_UP ? 0 : plrFlip[0] ? 2 : 1;
            if ((enemiesLeft > 2 || waveNumber % 3 != 2) && bonusKind[slot] < 0) {
                if (killCount % 10 == 0) {
                    bonusKind[slot] = 0;
                    bonusLeftTimer[slot] = 5000;
                } else if (LibGame.randomInt(10) < 1) {
                    bonusKind[slot] = LibGame.randomInt(3);
                    bonusLeftTimer[slot] = 5000;
                }
            }
            // 3 energy per kill fills the 60 meter in 20 kills, and 5 per kill for character 2
            // fills it in 12.
            energyMeter += turtle == 2 ? 5 : 3;
            if (energyMeter > 60) {
                energyMeter = 60;
            }
        }
    }

    /**
     * Finds which enemies the current attack frame reaches and applies hitEnemy to each, so one
     * swing can hit several enemies. It then checks whether the same swing deflects the shuriken.
     */
    private static void attackEnemies(int key) {
        // The jump attack reaches only idle enemies on the upper lane within player[6] pixels of
        // the centre, on either side.
        if (key == LibGame.KEY_UP) {
            for (int i = 0; i < enemyCount; ++i) {
                if (enemyActionTimers[i][5] > 0 && enemyActionTimers[i][3] == 0 && enemyActionTimers[i][1] == upperLaneY
                        && enemyActionTimers[i][0] >> 4 < (LibGame.screenWidth >> 1) + player[6]
                        && enemyActionTimers[i][0] >> 4 > (LibGame.screenWidth >> 1) - player[6]) {
                    Game.hitEnemy(key, i);
                }
            }
            return;
        }
        // Facing right, it hits idle lower-lane enemies on the right half that are at striking
        // range or within reach of the centre. Reach is 45 pixels, or 55 for character 0 and under
        // the power-up.
        if (plrFlip[0]) {
            for (int i = 0; i < enemyCount; ++i) {
                if (enemyActionTimers[i][5] > 0 && enemyActionTimers[i][3] == 0 && enemyActionTimers[i][1] == leftTopPlrY && enemyActionTimers[i][0] > LibGame.screenWidth << 3
                        && (enemyActivity[i][4] || enemyActionTimers[i][0] >> 4 < (LibGame.screenWidth >> 1) + player[6])) {
                    Game.hitEnemy(key, i);
                }
            }
            // A shuriken is deflected only while it is coming in from the facing side and is
            // within reach. It must also be at the mid height, unless the attack is low (KEY_DOWN).
            if (!plrState[1] || plrState[0] || shurikenX >> 4 >= (LibGame.screenWidth >> 1) + player[6] || shurikenY != leftTopPlrY + 10 && key != LibGame.KEY_DOWN) {
                return;
            }
        } else {
            for (int i = 0; i < enemyCount; ++i) {
                if (enemyActionTimers[i][5] > 0 && enemyActionTimers[i][3] == 0 && enemyActionTimers[i][1] == leftTopPlrY && enemyActionTimers[i][0] < LibGame.screenWidth << 3
                        && (enemyActivity[i][4] || enemyActionTimers[i][0] >> 4 > (LibGame.screenWidth >> 1) - player[6])) {
                    Game.hitEnemy(key, i);
                }
            }
            if (!plrState[1] || !plrState[0] || shurikenX >> 4 <= (LibGame.screenWidth >> 1) - player[6] || shurikenY != leftTopPlrY + 10 && key != LibGame.KEY_DOWN) {
                return;
            }
        }
        // Reached only when the deflect test passed. onTick then sends the shuriken back up and
        // away.
        plrState[2] = true;
    }

    /**
     * Starts a shuriken at x (fixed point) and y moving in the given direction, only when none is
     * in flight. It returns whether it launched.
     */
    private static boolean throwShuriken(boolean right, int x, int y) {
        if (!plrState[1]) {
            plrState[1] = true;
            plrState[2] = false;
            plrState[0] = right;
            plrState[3] = true;
            shurikenX = x;
            shurikenY = y;
            return true;
        }
        return false;
    }

    /**
     * Fills enemy slot which with a new enemy whose mix depends on waveNumber. It picks a type,
     * then guard, runner and size flags, a hit count, and an entry: dropping in near an edge,
     * walking in along the lower lane, or appearing at the centre of the upper lane. It also takes
     * one from enemiesToSpawn.
     */
    private static void spawnEnemy(int which) {
        int roll = LibGame.randomInt(100);
        int sum = -1;
        int type = -1;
        int basicChance = 100;
        int blockerChance = 0;
        int throwerChance = 0;
        int guardThrowerChance = 0;
        int dropChance = 0;
        int runChance = 0;
        // Odds out of 100 for the four types (plain, middle guard, thrower, guarding thrower),
        // plus 1-in-N chances for runners and drop-ins. Waves 0 and 1 spawn only plain walkers.
        if (waveNumber == 2) {
            basicChance = 95;
            blockerChance = 5;
        } else if (waveNumber == 3) {
            basicChance = 90;
            blockerChance = 10;
        } else if (waveNumber == 4) {
            basicChance = 80;
            blockerChance = 10;
            throwerChance = 10;
        } else if (waveNumber == 5) {
            basicChance = 70;
            blockerChance = 15;
            throwerChance = 15;
            runChance = 5;
        } else if (waveNumber == 6) {
            basicChance = 50;
            blockerChance = 30;
            throwerChance = 15;
            guardThrowerChance = 5;
            runChance = 5;
        } else if (waveNumber == 7) {
            basicChance = 40;
            blockerChance = 30;
            throwerChance = 15;
            guardThrowerChance = 15;
            runChance = 4;
            dropChance = 6;
        } else if (waveNumber == 8) {
            basicChance = 30;
            blockerChance = 30;
            throwerChance = 20;
            guardThrowerChance = 20;
            runChance = 4;
            dropChance = 6;
        } else if (waveNumber > 8) {
            basicChance = 25;
            blockerChance = 25;
            throwerChance = 25;
            guardThrowerChance = 25;
            runChance = 3;
            dropChance = 5;
        }
        if (waveNumber > 10) {
            runChance = 2;
            dropChance = 4;
        }
        int[] chances = {basicChance, blockerChance, throwerChance, guardThrowerChance};
        // Weighted pick: the running sum starts at -1 and type advances while the sum is below the
        // roll. For example, at wave 4 (80, 10, 10, 0) a roll of 85 passes type 0 (sum 79) and
        // stops at type 1 (sum 89), giving a middle guard. A roll of 79 gives type 0.
        for (; sum < roll; sum += chances[type]) {
            type++;
        }
        enemiesToSpawn--;
        // Types 2 and 3 throw, and types 1 and 3 guard the middle. One in four enemies without a
        // middle guard guards low instead.
        enemyActivity[which][2] = type > 1;
        enemyActivity[which][3] = type == 1 || type == 3;
        enemyActivity[which][5] = !enemyActivity[which][3] && LibGame.randomInt(4) < 1;
        // From wave 12, half of plain enemies are large and never run.
        if (type == 0 && waveNumber > 11 && LibGame.randomInt(2) < 1) {
            enemyActivity[which][6] = true;
            enemyActivity[which][1] = false;
        } else {
            enemyActivity[which][6] = false;
            enemyActivity[which][1] = runChance > 0 && LibGame.randomInt(runChance) < 1;
        }
        enemyActivity[which][0] = LibGame.randomInt(2) < 1;
        enemyActivity[which][4] = false;
        enemyActionTimers[which][2] = 0;
        enemyActionTimers[which][6] = 0;
        enemyActionTimers[which][4] = 0;
        // Hits needed: 3, or 2 for character 1 or under the power-up, plus 1 for throwers.
        enemyActionTimers[which][5] = (turtle != 1 && !plrFlip[1] ? 3 : 2) + (enemyActivity[which][2] ? 1 : 0);
        // A drop-in appears 10.5 pixels in from the edge behind its facing, already on the lower
        // lane, and plays the rise animation of state 5.
        if (dropChance > 0 && LibGame.randomInt(dropChance) < 1) {
            enemyActionTimers[which][0] = enemyActivity[which][0] ? 168 : (LibGame.screenWidth << 4) - 168;
            enemyActionTimers[which][1] = leftTopPlrY;
            enemyActionTimers[which][3] = 5;
        } else {
            // Otherwise a roll of 0 or 1 enters from off the left or right edge on the lower lane.
            // A roll of 2 to 4, and every spawn at wave 0, appears at the centre of the upper lane
            // after a 500 ms delay and walks off to one side first.
            int[] spawnX = {-336, LibGame.screenWidth + 21 << 4, LibGame.screenWidth << 3};
            int side = LibGame.randomInt(5);
            if (waveNumber == 0 || side > 1) {
                side = 2;
                enemyActionTimers[which][6] = 500;
            }
            enemyActionTimers[which][0] = spawnX[side];
            enemyActionTimers[which][1] = side < 2 ? leftTopPlrY : upperLaneY;
            enemyActionTimers[which][3] = 0;
        }
    }

    /**
     * Pause menu: a blinking title, three entries 20 pixels apart (continue, sound, quit) and a
     * marker at the cursor row. Everything moves up 12 pixels on short screens.
     */
    private static void drawPauseMenu() {
        if (alignValue != 0) {
            if (LibGame.blinkState) {
                LibGame.drawFancyText(text[3], 0, 28, 2);
            }
            for (int i = 0; i < 3; ++i) {
                LibGame.drawText(text[i], LibGame.screenWidth / 2 - 24, i * 20 + 65 - 12);
            }
            Game.drawSprite(20, LibGame.screenWidth / 2 - 40, cursor * 20 + 64 - 12);
        } else {
            if (LibGame.blinkState) {
                LibGame.drawFancyText(text[3], 0, 40, 2);
            }
            for (int i = 0; i < 3; ++i) {
                LibGame.drawText(text[i], LibGame.screenWidth / 2 - 24, i * 20 + 65);
            }
            Game.drawSprite(20, LibGame.screenWidth / 2 - 40, cursor * 20 + 64);
        }
    }

    /**
     * Draws one menu panel at height y. flipped marks the selected panel, which gets brighter
     * colors, scrolling caption text and a periodic shine. flash adds side arrows. ticker is the
     * panel's own animation clock, and callers pass plrAnimTick minus a delay to stagger panels.
     */
    private static void drawPanel(int panelType, boolean flipped, boolean flash, int y, int ticker) {
        // drawPanel animation: the end caps slide in over ticks 0-9, and the body appears from
        // tick 10 and flashes on ticks 11 and 13. The text and input (inputReady) are enabled from
        // tick 14.
        boolean finalAnimFrame = ticker == 11 || ticker == 13;
        int slide = 0;
        inputReady = false;
        if (ticker < 0) {
            return;
        }
        // End caps start 28 pixels outside their rest spot and close in by 6 per tick. At tick 5
        // they are 2 pixels inside, at tick 6 they overshoot 10 pixels inward, and they ease back
        // 3 per tick to rest at tick 10.
        if (ticker < 6) {
            slide = 28 - 6 * ticker;
        } else if (ticker < 10) {
            slide = -10 + 3 * (ticker - 6);
        }
        Game.drawSprite(3, -10 - slide, y);
        Game.drawSprite(4, LibGame.screenWidth - 28 + slide, y);
        if (ticker < 10) {
            return;
        }
        // Body spans between the inner edges of the two caps, so it grows or shrinks with slide.
        int leftPartPos = -10 - slide + 38;
        int width = LibGame.screenWidth - 27 + slide - leftPartPos;
        LibGame.setColor(finalAnimFrame ? colorFrost : (flipped ? colorTeal : colorDeepTeal));
        LibGame.drawRect(leftPartPos, y, width - 2, 30);
        LibGame.setColor(finalAnimFrame ? colorIvory : (flipped ? colorMint : colorSlate));
        LibGame.drawRect(leftPartPos + 1, y + 1, width - 4, 28);
        LibGame.setColor(finalAnimFrame ? colorWhiteMint : (flipped ? colorAqua : colorGrayTeal));
        LibGame.fillRect(leftPartPos + 2, y + 2, width - 5, 27);
        LibGame.setColor(finalAnimFrame ? colorPaleGreen : (flipped ? (LibGame.blinkState ? colorGreen : colorMidGreen) : colorForest));
        LibGame.fillRect(leftPartPos + 4, y + 4, width - 9, 23);
        // Unselected panels show their caption fixed, from tick 14.
        if (ticker > 13 && !flipped && panelType > -1) {
            LibGame.drawSmallText(text[panelType], leftPartPos + 4 + 6, y + 9, leftPartPos + 4 + 6, leftPartPos + width - 9 - 3 - (leftPartPos + 4 + 6));
        }
        LibGame.setColor(finalAnimFrame ? colorSoftGreen : (flipped ? (plrAnimTick % 3 == 0 ? colorDarkGreen : colorSeaGreen) : colorDarkForest));
        for (int i = 0; i < 22; i += 2) {
            LibGame.drawLine(leftPartPos + 4, y + 5 + i, leftPartPos + width - 9 - 3 + 6, y + 5 + i);
        }
        if (ticker < 14) {
            return;
        }
        inputReady = true;
        if (flash) {
            Game.drawSprite(16, leftPartPos + 5, y + 11);
            Game.drawSprite(17, leftPartPos + width - 9 - 3, y + 11);
        }
        // The selected caption scrolls left 4 pixels each time onTick resets frameTimer. Once it
        // has fully passed, it restarts from one screen width to the right.
        if (flipped) {
            LibGame.drawSmallText(text[panelType], leftPartPos + 4 + 6 - tickerScroll, y + 9, leftPartPos + 4 + 6, leftPartPos + width - 9 - 3 - (leftPartPos + 4 + 6));
            if (frameTimer == 0) {
                tickerScroll += 4;
            }
            if (tickerScroll > LibGame.getSmallTextWidth(text[panelType])) {
                tickerScroll = -LibGame.screenWidth;
            }
            // Every 60 ticks (3 s) a white band sweeps down the panel 2 pixels per tick over the
            // first 11 ticks.
            int shine;
            if ((shine = plrAnimTick % 60) < 11) {
                LibGame.setColor(16777215);
                LibGame.fillRect(leftPartPos + 4, y + 3 + (shine << 1), width - 9 - 2 + 6 - 4, 5);
            }
        }
    }

    /**
     * Draws the player figure from up to six layered sprites. The frames come from the action in
     * player[3] and its frame in player[2]. It also advances that animation every 90 ms and counts
     * down the guard period. Combat places the figure at the screen centre on the lower lane, and
     * agility uses player[0] and player[1] minus the camera.
     */
    public static final void drawPlayerHud() {
        int sheet = plrFlip[0] ? 1 : 0;
        int effectSheet = sheet;
        int legFrame = 1;
        int bodyFrame = 2;
        int armFrame = -1;
        int weaponFrame = 2;
        int backWeaponFrame = -1;
        int effectFrame = -1;
        int baseX;
        int shift;
        // Combat x is the screen centre (screenWidth / 2). Agility x is player[0] in sixteenths of
        // a pixel. Either way the 84-pixel sprite box is centred by subtracting 42.
        if (gameMode == 10) {
            baseX = LibGame.screenWidth;
            shift = 1;
        } else {
            baseX = player[0];
            shift = 4;
        }
        int x = (baseX >> shift) - 42;
        int jump = 0;
        int effectX = 0;
        int effectY = 0;
        int bodyX = 0;
        int weaponX = 0;
        // A fallen player shows only the lying body cell, and the action is forced back to 0.
        if (player[5] < 1) {
            legFrame = -1;
            bodyFrame = 12;
            weaponFrame = -1;
            player[3] = 0;
        } else {
            // Actions: 0 idle, 1 to 3 a chain of side attacks, 4 low attack or block, 5 jump
            // attack, 6 hurt, 7 super power. Frames come in pairs, and attacks lean the figure 3
            // pixels toward its facing.
            switch (player[3]) {
                case 0:
                    if (player[2] < 2) {
                        legFrame = 0;
                        bodyFrame = 0;
                        armFrame = 0;
                        weaponFrame = 0;
                        break;
                    }
                    if (player[2] < 4) {
                        legFrame = 0;
                        bodyFrame = 1;
                        armFrame = 1;
                        weaponFrame = 1;
                        break;
                    }
                    legFrame = 0;
                    bodyFrame = 0;
                    armFrame = 2;
                    weaponFrame = 0;
                    break;
                case 1:
                    if (player[2] < 2) {
                        legFrame = turtle == 0 ? 5 : 3;
                        bodyFrame = turtle == 0 ? 7 : 5;
                        weaponFrame = turtle == 0 ? 8 : 6;
                        x += plrFlip[0] ? 3 : -3;
                        break;
                    }
                    if (player[2] < 4) {
                        legFrame = 4;
                        bodyFrame = turtle == 0 ? 0 : 6;
                        armFrame = turtle == 0 ? 2 : 4;
                        weaponFrame = 7;
                        x += plrFlip[0] ? 3 : -3;
                        if (turtle == 0) {
                            bodyX = (plrFlip[0] ? 1 : -1) * 2;
                            weaponX = (plrFlip[0] ? 1 : -1) * 7;
                        }
                        effectFrame = 4;
                        effectX = plrFlip[0] ? 15 : -15;
                        effectY = -9;
                        break;
                    }
                    legFrame = 5;
                    bodyFrame = 7;
                    weaponFrame = 8;
                    effectFrame = 5;
                    x += plrFlip[0] ? 3 : -3;
                    effectX = plrFlip[0] ? 15 : -15;
                    break;
                case 2:
                    if (player[2] < 2) {
                        legFrame = 5;
                        bodyFrame = 8;
                        armFrame = 5;
                        weaponFrame = 9;
                        effectFrame = 8;
                        x += plrFlip[0] ? 3 : -3;
                        break;
                    }
                    if (player[2] < 4) {
                        legFrame = 5;
                        bodyFrame = 8;
                        weaponFrame = 9;
                        effectFrame = 9;
                        x += plrFlip[0] ? 3 : -3;
                        break;
                    }
                    legFrame = 5;
                    bodyFrame = 7;
                    weaponFrame = 8;
                    x += plrFlip[0] ? 3 : -3;
                    break;
                case 3:
                    if (player[2] < 2) {
                        legFrame = 6;
                        bodyFrame = 9;
                        armFrame = 6;
                        weaponFrame = 10;
                        effectFrame = 0;
                        break;
                    }
                    if (player[2] < 4) {
                        legFrame = 6;
                        bodyFrame = 9;
                        weaponFrame = 10;
                        effectFrame = 1;
                        break;
                    }
                    legFrame = 5;
                    bodyFrame = 7;
                    weaponFrame = 8;
                    x += plrFlip[0] ? 3 : -3;
                    break;
                // Action 4 at frame 6 keeps the default standing cells, and a held block parks the
                // animation there.
                case 4:
                    if (player[2] != 6) {
                        legFrame = 7;
                        bodyFrame = 10;
                        weaponFrame = 11;
                        if (player[2] < 2) {
                            effectFrame = 2;
                            break;
                        }
                        if (player[2] < 4) {
                            effectFrame = 3;
                        }
                    }
                    break;
                // The jump rises 10, 30, 50, 80 and 70 pixels and falls back over frames 2 to 9.
                // It always draws from the unflipped sheets, and character 0's staff adds its own
                // effect cells.
                case 5:
                    if (player[2] == 2) {
                        legFrame = 2;
                        bodyFrame = 3;
                        weaponFrame = 3;
                        jump = 10;
                        sheet = 0;
                        break;
                    }
                    if (player[2] == 3) {
                        legFrame = 2;
                        bodyFrame = 4;
                        weaponFrame = 4;
                        if (turtle == 0) {
                            effectFrame = 8;
                            effectX = 14;
                            effectY = 20;
                            effectSheet = 0;
                        }
                        jump = 30;
                        sheet = 0;
                        break;
                    }
                    if (player[2] == 4 || player[2] == 5) {
                        legFrame = 2;
                        bodyFrame = turtle == 0 ? 4 : 3;
                        weaponFrame = turtle == 0 && player[2] == 5 ? 6 : 5;
                        jump = player[2] == 4 ? 50 : 80;
                        if (turtle == 0) {
                            if (player[2] == 4) {
                                effectFrame = 9;
                                effectX = 14;
                                effectY = 20;
                            } else {
                                effectFrame = 2;
                                effectX = 10;
                            }
                        } else {
                            effectFrame = 4;
                        }
                        sheet = 0;
                        effectSheet = 0;
                        break;
                    }
                    if (player[2] == 6 || player[2] == 7) {
                        legFrame = 2;
                        bodyFrame = turtle == 0 ? 4 : 3;
                        armFrame = 3;
                        weaponFrame = turtle == 0 ? (player[2] == 6 ? 16 : 4) : (turtle == 2 ? 16 : 5);
                        jump = player[2] == 6 ? 70 : 50;
                        if (turtle == 0) {
                            effectFrame = player[2] == 6 ? 3 : -1;
                            effectX = 10;
                        } else {
                            effectFrame = 5;
                        }
                        sheet = 0;
                        effectSheet = 0;
                        break;
                    }
                    if (player[2] == 8 || player[2] == 9) {
                        legFrame = 2;
                        bodyFrame = turtle == 0 ? 4 : 3;
                        armFrame = 3;
                        weaponFrame = turtle == 0 && player[2] == 9 ? 6 : 5;
                        jump = player[2] == 8 ? 30 : 10;
                        sheet = 0;
                        effectSheet = 0;
                        if (turtle == 0) {
                            effectFrame = player[2] == 8 ? 2 : 3;
                            effectX = -16;
                            effectY = -15;
                            effectSheet = 1;
                        }
                    }
                    break;
                case 6:
                    if (player[2] < 2) {
                        legFrame = -1;
                        bodyFrame = -1;
                        weaponFrame = 13;
                        break;
                    }
                    if (player[2] < 4) {
                        legFrame = 8;
                        bodyFrame = 11;
                        armFrame = 7;
                        weaponFrame = 12;
                        effectFrame = 6;
                        break;
                    }
                    legFrame = 8;
                    bodyFrame = 11;
                    armFrame = 8;
                    weaponFrame = 12;
                    effectFrame = 7;
                    break;
                // The super power is 21 frames: a pose before frame 10, a flash, a rising pose,
                // and then a light beam. The beam grows on frames 11 to 14, and from frame 15 it
                // splits into two columns moving 20 pixels further apart per frame.
                case 7: {
                    if (player[2] < 10) {
                        backWeaponFrame = player[2] != 2 && player[2] != 3 && player[2] != 6 && player[2] != 7 ? 14 : -1;
                    } else if (player[2] < 12) {
                        legFrame = -1;
                        bodyFrame = -1;
                        weaponFrame = 14;
                    } else if (player[2] == 12 || player[2] == 13) {
                        legFrame = 2;
                        bodyFrame = 3;
                        weaponFrame = 3;
                        sheet = 0;
                        jump = 10;
                    } else if (player[2] == 14 || player[2] == 15) {
                        legFrame = 2;
                        bodyFrame = 4;
                        weaponFrame = 4;
                        sheet = 0;
                        jump = 30;
                    } else if (player[2] == 16 || player[2] == 17) {
                        legFrame = 2;
                        bodyFrame = turtle == 0 ? 4 : 3;
                        weaponFrame = 5;
                        sheet = 0;
                        jump = 80;
                    } else if (player[2] == 18 || player[2] == 19) {
                        legFrame = 2;
                        bodyFrame = turtle == 0 ? 4 : 3;
                        weaponFrame = turtle == 0 ? 6 : 5;
                        armFrame = 3;
                        sheet = 0;
                        jump = 30;
                    }
                    // The beam reaches from the top of the screen to 35 pixels below the lower
                    // lane, in the character's color with a white core.
                    int beamHeight = leftTopPlrY + 35;
                    LibGame.setColor(turtle == 0 ? colorLightPurple : turtle == 1 ? colorBrightCyan : turtle == 2 ? colorPeach : colorPink);
                    int beamX;
                    int beamWidth;
                    if (player[2] == 11) {
                        beamX = (LibGame.screenWidth >> 1) - 2;
                        beamWidth = 4;
                    } else if (player[2] == 12) {
                        LibGame.fillRect((LibGame.screenWidth >> 1) - 7, 0, 14, beamHeight);
                        LibGame.setColor(16777215);
                        beamX = (LibGame.screenWidth >> 1) - 3;
                        beamWidth = 6;
                    } else if (player[2] == 13) {
                        LibGame.fillRect((LibGame.screenWidth >> 1) - 11, 0, 25, beamHeight);
                        LibGame.setColor(16777215);
                        beamX = (LibGame.screenWidth >> 1) - 7;
                        beamWidth = 14;
                    } else if (player[2] == 14) {
                        beamX = (LibGame.screenWidth >> 1) - 28;
                        beamWidth = 57;
                    } else {
                        if (player[2] <= 14) {
                            break;
                        }
                        // beams split apart towards both screen edges
                        int spread = (player[2] - 15) * 20;
                        int leftX = (LibGame.screenWidth >> 1) - 33 - spread;
                        LibGame.fillRect(leftX, 0, 33, beamHeight);
                        LibGame.setColor(16777215);
                        LibGame.fillRect(leftX + 10, 0, 14, beamHeight);
                        int rightX = (LibGame.screenWidth >> 1) + spread;
                        LibGame.setColor(turtle == 0 ? colorLightPurple : turtle == 1 ? colorBrightCyan : turtle == 2 ? colorPeach : colorPink);
                        LibGame.fillRect(rightX, 0, 33, beamHeight);
                        LibGame.setColor(16777215);
                        beamX = rightX + 10;
                        beamWidth = 14;
                    }
                    LibGame.fillRect(beamX, 0, beamWidth, beamHeight);
                    break;
                }
                default:
                    break;
            }
        }
        int baseY;
        int lift;
        // Combat lifts the figure by the jump height. Agility places it 48 pixels above player[1]
        // in pixels.
        if (gameMode == 10) {
            baseY = leftTopPlrY - 27;
            lift = jump;
        } else {
            baseY = player[1] >> 4;
            lift = 48;
        }
        int y = baseY - lift;
        // Every 90 ms of frame time steps the animation. Once it passes the action's last frame
        // (20 for the super, 10 for the jump, 6 for hurt, 5 for the rest) the player returns to
        // idle, unless a block is held.
        player[4] += frameMillis;
        if (player[4] > 90) {
            player[4] = 0;
            if (player[8] > 0) {
                player[8]--;
            }
            if (!paused && ++player[2] > (player[3] == 7 ? 20 : player[3] == 5 ? 10 : player[3] == 6 ? 6 : 5)) {
                if (player[3] == 4 && blocking) {
                    player[2] = 6;
                } else {
                    player[3] = 0;
                    player[2] = 0;
                }
            }
        }
        // Combat shadow narrows as the jump rises, from 11 pixels half-width near the ground to 5
        // above 70. Standing attacks use 16 and idle uses 13.
        if (gameMode == 10) {
            int stage = waveNumber / 3 % 6;
            LibGame.setColor(stage == 0 ? colorGrayBrown : stage == 1 ? colorBrown : stage == 2 ? colorSlateBlue : stage == 3 ? colorNavy : stage == 4 ? colorTan : colorDarkSlate);
            int idleShadow = player[3] != 1 && player[3] != 2 && player[3] != 3 && player[3] != 4 ? 13 : 16;
            int shadow = jump > 70 ? 5 : jump > 40 ? 7 : jump > 20 ? 9 : jump > 0 ? 11 : idleShadow;
            LibGame.fillRoundRect((LibGame.screenWidth >> 1) - shadow, leftTopPlrY + 32, shadow << 1, shadow < 11 ? 5 : shadow < 9 ? 4 : 6, 30, 30);
        } else {
            // Agility converts world position to screen position by removing the camera offset,
            // with cameraY in sixteenths of a pixel.
            x -= Camera.cameraX;
            y -= Camera.cameraY >> 4;
        }
        // Layers are drawn from back to front: back weapon, legs, body, arm, weapon, effect. The
        // arm and effect follow the body and weapon offsets.
        if (backWeaponFrame > -1) {
            imagesToFlip[8 + sheet].draw(LibGame.graphics, backWeaponFrame, x, y);
        }
        if (legFrame > -1) {
            imagesToFlip[6 + sheet].draw(LibGame.graphics, legFrame, x, y);
        }
        if (bodyFrame > -1) {
            imagesToFlip[4 + sheet].draw(LibGame.graphics, bodyFrame, x + bodyX, y);
        }
        if (armFrame > -1) {
            imagesToFlip[2 + sheet].draw(LibGame.graphics, armFrame, x + bodyX, y);
        }
        if (weaponFrame > -1) {
            imagesToFlip[8 + sheet].draw(LibGame.graphics, weaponFrame, x + weaponX, y);
        }
        if (effectFrame > -1) {
            imagesToFlip[(plrFlip[1] ? 30 : 10) + effectSheet].draw(LibGame.graphics, effectFrame, x + effectX + weaponX, y + effectY);
        }
        // During the super an icon crosses from the right edge to the centre over frames 0 to 4,
        // shakes by up to 5 pixels each way through frame 15, and leaves over frames 16 to 20.
        if (player[3] == 7) {
            int step = LibGame.screenWidth / 10;
            int pos;
            if (player[2] < 5) {
                pos = 10 - player[2];
            } else if (player[2] < 16) {
                pos = 5;
            } else {
                pos = 20 - player[2];
            }
            int shakeX = 0;
            int shakeY = 0;
            if (pos == 5) {
                shakeX = LibGame.randomInt(11) - 5;
                shakeY = LibGame.randomInt(11) - 5;
            }
            LibGame.drawImage(pos * step - 22 + shakeX, (LibGame.screenHeight >> 1) - 13 + shakeY, 8);
        }
    }

    /**
     * Takes the bonus in slot for 20 points. A bonus that would do nothing (full energy, full
     * health, or power-up already on) just disappears. Otherwise it applies its effect and
     * restarts the slot timer at 7000 for the pick-up flash.
     */
    private static void collectBonus(int slot) {
        levelScore += 20;
        // Full means 60, the cap of both meters.
        if (bonusKind[slot] == 0 && energyMeter == 60 || bonusKind[slot] == 1 && player[5] == 60 || bonusKind[slot] == 2 && plrFlip[1]) {
            bonusKind[slot] = -1;
            return;
        }
        bonusLeftTimer[slot] = 7000;
        if (bonusKind[slot] == 0) {
            energyMeter += 20;
            if (energyMeter > 60) {
                energyMeter = 60;
            }
        } else if (bonusKind[slot] == 1) {
            player[5] += 40;
            if (player[5] > 60) {
                player[5] = 60;
            }
        } else {
            plrFlip[1] = true;
            player[6] = 55;
        }
    }

    /**
     * Advances to the next wave or stage. In combat, every third wave is a new stage, which resets
     * the player and shows the stage-clear screen. The other waves keep going with a health bonus
     * above the player. In agility it resets the camera and player and raises the difficulty.
     */
    public static final void nextLevel() {
        if (gameMode == 10) {
            boolean newStage = ++waveNumber % 3 == 0;
            waveTimer = newStage ? 0 : 2500;
            scorePopupTimer = 0;
            spawnTicks = 0;
            spawnTimer = 0;
            comboLevel = 0;
            comboTimer = 6000;
            enemyCount = 0;
            // For example, moving to waveNumber 6 gives 3 enemies at once, 16 kills to make, and a
            // spawn delay of 20 steps.
            enemySpawnInterval = waveNumber < 10 ? 20 : waveNumber < 20 ? 15 : 10;
            maxEnemies = 2 + waveNumber / 6;
            enemiesLeft = 10 + waveNumber;
            enemiesToSpawn = enemiesLeft;
            killStreak = 0;
            killCount = 0;
            plrState[1] = false;
            // Within a stage, the next wave starts at 2500 ms, past the level banner, and a health
            // bonus is placed above the player.
            if (!newStage) {
                bonusKind[0] = 1;
                bonusLeftTimer[0] = 5000;
                return;
            }
            plrFlip[0] = true;
            player[3] = 0;
            player[2] = 0;
            player[4] = 0;
            player[8] = 0;
            plrFlip[1] = false;
            player[6] = turtle == 0 ? 55 : 45;
            player[5] = 60;
            healthDisp = 60;
            energyMeter = 0;
            LibGame.requestScreen(33);
        } else if (gameMode == 11) {
            Camera.cameraX = 0;
            Camera.cameraY = 0;
            player[0] = LibGame.screenWidth << 2;
            player[1] = 0;
            Camera.attacking = false;
            Camera.difficulty++;
        }
    }

    /**
     * Starts a fresh game. waveNumber -1 makes nextLevel land on wave 0, a new stage, which
     * refills health and clears energy. Combat also frees all enemy slots and bonus slots.
     */
    private static void resetGame() {
        levelScore = 0;
        totalScore = 0;
        waveNumber = -1;
        Game.nextLevel();
        plrFlip[1] = false;
        player[3] = 0;
        player[2] = 0;
        if (gameMode == 10) {
            player[0] = 0;
            player[1] = 0;
            for (int i = 0; i < 20; ++i) {
                enemyActionTimers[i][5] = -1;
            }
            for (int i = 0; i < 3; ++i) {
                bonusKind[i] = -1;
            }
        }
    }

    /**
     * Handles key presses and releases for every screen. Paused games and game screens change
     * state directly, and menu screens pick the next screen, which is requested at the end. Most
     * branches act on presses only, and releases matter only for ending a block with the down key.
     */
    public final void onKey(int keyCode, boolean pressed) {
        // The keypad digits 2, 8, 4 and 6 are mapped to up, down, left and right.
        int key = keyCode == Canvas.KEY_NUM2 ? LibGame.KEY_UP : keyCode == Canvas.KEY_NUM8 ? LibGame.KEY_DOWN : keyCode == Canvas.KEY_NUM4 ? LibGame.KEY_LEFT : keyCode == Canvas.KEY_NUM6 ? LibGame.KEY_RIGHT : keyCode;
        int nextScreen;
        // Paused: up and down move through three entries. Select or the right soft key continues,
        // toggles music (restarting the mode's track) or quits.
        if (paused) {
            if (!pressed) {
                return;
            }
            if (key == LibGame.KEY_UP) {
                if (--cursor < 0) {
                    cursor = 0;
                }
                return;
            }
            if (key == LibGame.KEY_DOWN) {
                if (++cursor > 2) {
                    cursor = 2;
                }
                return;
            }
            if (key != LibGame.KEY_SOFT_RIGHT && !LibGame.isSelectKey(key)) {
                return;
            }
            if (cursor == 0) {
                paused = false;
                return;
            }
            if (cursor == 1) {
                LibGame.musicEnabled = !LibGame.musicEnabled;
                this.playMusic(gameMode == 10 ? "c" : "a", -1);
                text[1] = Game.getText(LibGame.musicEnabled ? 6 : 5);
                return;
            }
            // Quitting resets the agility difficulty and returns to the main menu without saving
            // the score.
            Camera.difficulty = 0;
            paused = false;
            LibGame.stopMusic();
            nextScreen = 25;
        } else if (LibGame.activeScreen == 10) {
            // Combat input while alive. Down blocks and low-attacks. Up jump-attacks. Left and
            // right turn and attack or extend a chain. Select starts the super power at full
            // energy. Soft keys pause. Each attack also takes any bonus on the side it is aimed
            // at.
            if (player[5] >= 1) {
                if (key == LibGame.KEY_DOWN) {
                    if (!pressed) {
                        blocking = false;
                        return;
                    }
                    if (player[3] == 0) {
                        blocking = true;
                        player[3] = 4;
                        player[2] = 0;
                        attackKey = LibGame.KEY_DOWN;
                        if (plrFlip[0]) {
                            if (bonusKind[2] > -1) {
                                Game.collectBonus(2);
                            }
                            return;
                        }
                        if (bonusKind[1] > -1) {
                            Game.collectBonus(1);
                        }
                    }
                    return;
                }
                if (!pressed) {
                    return;
                }
                if (key != LibGame.KEY_SOFT_LEFT && key != LibGame.KEY_SOFT_RIGHT) {
                    if (key != LibGame.KEY_RIGHT && key != LibGame.KEY_LEFT) {
                        if (player[3] != 0) {
                            return;
                        }
                        if (key == LibGame.KEY_UP) {
                            player[3] = 5;
                            player[2] = 0;
                            attackKey = LibGame.KEY_UP;
                            if (bonusKind[0] > -1) {
                                Game.collectBonus(0);
                            }
                            return;
                        }
                        // The super power costs the full 60 energy and gives 50 points at once.
                        if (LibGame.isSelectKey(key) && energyMeter == 60) {
                            energyMeter = 0;
                            player[3] = 7;
                            player[2] = 0;
                            levelScore += 50;
                        }
                        return;
                    }
                    // Pressing toward the current facing late in attack 1 or 2 (past frame 3)
                    // chains into attack 2 or 3. The third chained hit is what builds combos in
                    // hitEnemy.
                    if (plrFlip[0] == (key == LibGame.KEY_RIGHT) && (player[3] == 1 || player[3] == 2) && player[2] > 3) {
                        player[3] = player[3] == 1 ? 2 : 3;
                        player[2] = 0;
                        attackKey = key;
                        if (plrFlip[0]) {
                            if (bonusKind[2] > -1) {
                                Game.collectBonus(2);
                            }
                            return;
                        }
                        if (bonusKind[1] > -1) {
                            Game.collectBonus(1);
                        }
                        return;
                    }
                    // From idle, a side key turns the player that way and starts attack 1.
                    if (player[3] == 0) {
                        plrFlip[0] = key == LibGame.KEY_RIGHT;
                        player[3] = 1;
                        player[2] = 0;
                        attackKey = key;
                        if (plrFlip[0]) {
                            if (bonusKind[2] > -1) {
                                Game.collectBonus(2);
                            }
                            return;
                        }
                        if (bonusKind[1] > -1) {
                            Game.collectBonus(1);
                        }
                    }
                    return;
                }
                paused = true;
                return;
            }
            // Once the player has fallen, only a soft key does anything, and it goes to game over.
            if (!pressed || key != LibGame.KEY_SOFT_LEFT && key != LibGame.KEY_SOFT_RIGHT) {
                return;
            }
            nextScreen = 24;
        } else {
            // Agility input is ignored while the Camera state is 7 or 8. Down starts a stomp
            // attack and select cycles the three swings. Camera reads the attacking and stomping
            // flags.
            if (LibGame.activeScreen == 11) {
                if (this.agilityMode.state != 8 && this.agilityMode.state != 7) {
                    if (key == LibGame.KEY_DOWN) {
                        if (!pressed) {
                            blocking = false;
                        } else if (player[3] == 0) {
                            blocking = true;
                            player[3] = 4;
                            player[2] = 0;
                            attackKey = LibGame.KEY_DOWN;
                            Camera.attacking = true;
                            Camera.stomping = true;
                        }
                    }
                    if (!pressed) {
                        return;
                    }
                    if (key != LibGame.KEY_SOFT_LEFT && key != LibGame.KEY_SOFT_RIGHT) {
                        if (LibGame.isSelectKey(key) && player[3] == 0) {
                            if (++plrAttackPhase > 2) {
                                plrAttackPhase = 0;
                            }
                            player[3] = 1 + plrAttackPhase;
                            player[2] = 0;
                            Camera.attacking = true;
                        }
                        return;
                    }
                    paused = true;
                }
                return;
            }
            // Menu keys wait for inputReady. The soft-key icon flags are set so the next loading
            // frame shows which soft key was used.
            if (!pressed || !inputReady) {
                return;
            }
            showLeftIcon = key != LibGame.KEY_SOFT_RIGHT;
            showRightIcon = key == LibGame.KEY_SOFT_RIGHT;
            // Name entry: left and right choose one of letters 0 to 4. Up and down cycle the
            // letter through space and A to Z, with up from space giving A and down from space
            // giving Z. Select saves the table and returns to the main menu.
            if (LibGame.activeScreen == 37) {
                if (key == LibGame.KEY_LEFT) {
                    if (--cursorSecond < 0) {
                        cursorSecond = 0;
                    }
                } else if (key == LibGame.KEY_RIGHT) {
                    if (++cursorSecond > 4) {
                        cursorSecond = 4;
                    }
                } else {
                    if (key == LibGame.KEY_UP || key == LibGame.KEY_DOWN) {
                        while (hiscores_txt[cursor].length() < 6) {
                            hiscores_txt[cursor] = hiscores_txt[cursor] + " ";
                        }
                        char[] chars = hiscores_txt[cursor].toCharArray();
                        if (chars[cursorSecond] == ' ') {
                            chars[cursorSecond] = key == LibGame.KEY_UP ? 'A' : 'Z';
                        } else if (key == LibGame.KEY_UP) {
                            // The character after Z is '[' and the one before A is '@', so either
                            // step past the alphabet wraps to a space.
                            if (++chars[cursorSecond] == '[') {
                                chars[cursorSecond] = ' ';
                            }
                        } else if (key == LibGame.KEY_DOWN && --chars[cursorSecond] == '@') {
                            chars[cursorSecond] = ' ';
                        }
                        hiscores_txt[cursor] = String.valueOf(chars);
                        return;
                    }
                    if (LibGame.isSelectKey(key)) {
                        this.saveState(gameMode);
                        LibGame.requestScreen(25);
                    }
                }
                return;
            }
            // Text screens: select continues (intro to character select, credits to the main menu,
            // help pages to the help menu). The right soft key on the intro goes back to mode
            // select.
            if (LibGame.activeScreen == 139 || LibGame.activeScreen == 176 || LibGame.activeScreen == 82 || LibGame.activeScreen == 42) {
                int target;
                if (key == LibGame.KEY_SOFT_RIGHT && LibGame.activeScreen == 42) {
                    target = 1;
                } else {
                    if (!LibGame.isSelectKey(key)) {
                        return;
                    }
                    target = LibGame.activeScreen == 42 ? 12 : LibGame.activeScreen == 82 ? 25 : 138;
                }
                LibGame.requestScreen(target);
                return;
            }
            // Screens with a cursor: the two-panel menus use up and down, and the others use left
            // and right, which wrap between 0 and cursorSecond. The scrolling caption restarts
            // whenever the panel changes, except on character select.
            if (cursorSecond > -1) {
                boolean twoPanels = LibGame.activeScreen == 1 || LibGame.activeScreen == 138 || LibGame.activeScreen == 2;
                if (twoPanels && key == LibGame.KEY_UP) {
                    if (cursor == 1) {
                        tickerScroll = -34;
                    }
                    cursor = 0;
                    return;
                }
                if (twoPanels && key == LibGame.KEY_DOWN) {
                    if (cursor == 0) {
                        tickerScroll = -34;
                    }
                    cursor = 1;
                    return;
                }
                if (!twoPanels && key == LibGame.KEY_LEFT) {
                    if (--cursor < 0) {
                        cursor = cursorSecond;
                    }
                    if (LibGame.activeScreen != 12) {
                        tickerScroll = -34;
                    }
                    return;
                }
                if (!twoPanels && key == LibGame.KEY_RIGHT) {
                    if (++cursor > cursorSecond) {
                        cursor = 0;
                    }
                    if (LibGame.activeScreen != 12) {
                        tickerScroll = -34;
                    }
                    return;
                }
            }
            switch (LibGame.activeScreen) {
                case 1:
                    if (key == LibGame.KEY_SOFT_RIGHT) {
                        nextScreen = 25;
                        break;
                    }
                    if (LibGame.isSelectKey(key)) {
                        // Mode menu index 0 or 1 becomes gameMode 10 or 11, then the intro text is
                        // shown.
                        gameMode = 10 + cursor;
                        nextScreen = 42;
                        break;
                    }
                    return;
                case 2:
                    if (key == LibGame.KEY_SOFT_RIGHT) {
                        nextScreen = 25;
                        break;
                    }
                    if (LibGame.isSelectKey(key)) {
                        LibGame.requestScreen(cursor == 0 ? 3 : 4);
                        return;
                    }
                    return;
                case 3:
                case 4:
                    if (LibGame.isSelectKey(key)) {
                        nextScreen = 2;
                        break;
                    }
                    return;
                case 7:
                    if (key != LibGame.KEY_SOFT_LEFT && key != LibGame.KEY_SOFT_RIGHT) {
                        return;
                    }
                    // Left soft key turns music on, right turns it off, and both continue to the
                    // main menu.
                    LibGame.musicEnabled = key == LibGame.KEY_SOFT_LEFT;
                    this.playMusic("m", -1);
                    nextScreen = 25;
                    break;
                case 9:
                    if (key == LibGame.KEY_SOFT_LEFT) {
                        this.shutdown();
                        return;
                    }
                    if (key == LibGame.KEY_SOFT_RIGHT) {
                        nextScreen = 25;
                        break;
                    }
                    return;
                case 12:
                    if (key == LibGame.KEY_SOFT_RIGHT) {
                        nextScreen = 1;
                        break;
                    }
                    if (LibGame.isSelectKey(key)) {
                        turtle = cursor;
                        Game.resetGame();
                        nextScreen = gameMode;
                        break;
                    }
                    return;
                case 24:
                    // Game over: reloads the mode's table and walks down it to the first score
                    // below totalScore. Lower rows shift down one place, the last drops off, and
                    // the new row gets the character's default name before saving. For example,
                    // 13000 against 24000, 20000, 16000, 12000 and 8000 lands at row 3, and 8000
                    // is dropped.
                    if (LibGame.isSelectKey(key)) {
                        int target = 25;
                        this.loadState(gameMode);
                        int count = alignValue == 0 ? 5 : 4;
                        int rank = 0;
                        while (rank < count) {
                            if (totalScore <= hiscores[rank]) {
                                rank++;
                                continue;
                            }
                            for (int i = 4; i > rank; i--) {
                                hiscores[i] = hiscores[i - 1];
                                hiscores_txt[i] = hiscores_txt[i - 1];
                            }
                            hiscores[rank] = totalScore;
                            hiscores_txt[rank] = turtle == 0 ? "DON" : turtle == 1 ? "LEO" : turtle == 2 ? "MIKEY" : "RAPH";
                            this.saveState(gameMode);
                            target = 37;
                            break;
                        }
                        LibGame.stopMusic();
                        nextScreen = target;
                        break;
                    }
                    return;
                case 25:
                    if (LibGame.isSelectKey(key)) {
                        if (cursor == 0) {
                            nextScreen = 1;
                            break;
                        }
                        if (cursor == 1) {
                            nextScreen = 2;
                            break;
                        }
                        if (cursor == 2) {
                            nextScreen = 138;
                            break;
                        }
                        if (cursor == 3) {
                            LibGame.musicEnabled = !LibGame.musicEnabled;
                            this.playMusic("m", -1);
                            text[3] = Game.getText(LibGame.musicEnabled ? 6 : 5);
                            return;
                        }
                        if (cursor == 4) {
                            nextScreen = 82;
                            break;
                        }
                        LibGame.stopMusic();
                        nextScreen = 9;
                        break;
                    }
                    return;
                case 33:
                    if (LibGame.isSelectKey(key)) {
                        nextScreen = gameMode;
                        break;
                    }
                    return;
                case 138:
                    if (key == LibGame.KEY_SOFT_RIGHT) {
                        nextScreen = 25;
                        break;
                    }
                    if (LibGame.isSelectKey(key)) {
                        LibGame.requestScreen(cursor == 0 ? 139 : 176);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        LibGame.requestScreen(nextScreen);
    }

    /**
     * Copies one UI sprite by number from image 3 (the menu atlas) or image 2, at (x, y). Each
     * case gives its source rectangle, with width and height one less than drawn. Unlisted numbers
     * draw the 16 by 16 cell at (0, 26) of image 3. Sprites 8 to 11 follow the character order and
     * are picked as 8 + turtle.
     */
    public static final void drawSprite(int sprite, int x, int y) {
        int srcX = 0;
        int srcY = 26;
        int width = 15;
        int height = 15;
        int image = 3;
        switch (sprite) {
            case 0:
                srcY = 0;
                width = 38;
                height = 21;
                break;
            case 1:
                srcX = 39;
                srcY = 0;
                width = 38;
                height = 21;
                break;
            case 2:
                srcY = 0;
                width = 1;
                height = 7;
                break;
            case 3:
                srcY = 22;
                width = 37;
                height = 30;
                break;
            case 4:
                srcY = 53;
                width = 37;
                height = 30;
                break;
            case 5:
                srcX = 38;
                srcY = 22;
                width = 21;
                height = 35;
                break;
            case 6:
                srcX = 60;
                srcY = 38;
                break;
            case 7:
                srcX = 60;
                srcY = 22;
                break;
            case 8:
                srcX = 136;
                image = 2;
                break;
            case 9:
                srcX = 152;
                image = 2;
                break;
            case 10:
                srcX = 168;
                image = 2;
                break;
            case 11:
                srcX = 184;
                image = 2;
                break;
            case 12:
                srcX = 78;
                srcY = 0;
                width = 114;
                height = 69;
                break;
            case 13:
                srcX = 70;
                srcY = 70;
                width = 119;
                height = 13;
                break;
            case 14:
                srcX = 38;
                srcY = 58;
                width = 8;
                height = 8;
                break;
            case 15:
                srcX = 68;
                srcY = 58;
                width = 7;
                height = 7;
                break;
            case 16:
                srcX = 80;
                srcY = 97;
                width = 5;
                height = 9;
                break;
            case 17:
                srcX = 86;
                srcY = 97;
                width = 5;
                height = 9;
                break;
            case 18:
                srcX = 38;
                srcY = 68;
                width = 15;
                height = 6;
                break;
            case 19:
                srcX = 54;
                srcY = 68;
                width = 15;
                height = 6;
                break;
            case 20:
                srcX = 200;
                width = 6;
                height = 15;
                image = 2;
                break;
            case 21:
                srcX = 88;
                image = 2;
                break;
            case 22:
                srcX = 104;
                image = 2;
                break;
            case 23:
                srcX = 120;
                image = 2;
                break;
            case 24:
                srcX = 47;
                srcY = 58;
                width = 11;
                height = 9;
                break;
            case 25:
                srcX = 59;
                srcY = 58;
                width = 8;
                height = 8;
                break;
            default:
                break;
        }
        // The rectangle is widened by 1 in both directions, so the table values are inclusive
        // sizes.
        LibGame.drawImageClipped(x, y, srcX, srcY, width + 1, height + 1, image);
    }
}
