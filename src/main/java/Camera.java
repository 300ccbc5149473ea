/*
 * Runs one level of a vertically scrolling descent: it builds a tile column from a fixed layout,
 * places pickups, enemies and mines on chosen tiles, and moves and draws the player against
 * them. Each update measures the frame time and then runs the player, the actors, collisions and
 * the camera, in that order. After construction `tiles` stays sorted top to bottom and left to
 * right, and most loops lean on that order to stop early. Player position and health live in
 * `Game.player`, with positions in 1/16 pixel units. `cameraY` uses the same 1/16 units,
 * while `cameraX` is in whole pixels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance covers one level. The static fields (`difficulty`, `barValue`, camera offsets, the
 * action flags) outlive it and carry over to the next instance.
 */
public final class Camera {
  /**
   * Set to `Game.imagesToFlip` in the constructor. Index 0 is the scrolling background, and indexes 2
   * to 9 are the layered player frames.
   */
  public SpriteSheet[] sprites;

  // health bar: drained value shown behind the current value, and its drain timer
  public static int barValue = 0, blinkTimer = 0;
  /**
   * Static, so the first delta after a new instance starts from the time the constructor ran.
   */
  public static long lastTickMillis = 0L;
  /**
   * Milliseconds since the last update, capped at 200.
   */
  public int frameMillis = 0;
  /**
   * Indexed as [column][row], 14 columns by 120 rows of 24 px cells.
   */
  private byte[][] grid = null;
  /**
   * Codes: 1 idle, 2 hurt, 3 walking right, 4 walking left, 5 landing pause, 6 long-fall stun, 7
   * level cleared, 8 run lost. `stateTimer` is a shared counter that each state reuses, and it is
   * zeroed on every change.
   */
  public int state = 1, stateTimer = 0, animFrame = 0;
  private boolean airborne = false;
  /**
   * In milliseconds, a quarter of the fall time. In state 6 it also sets the damage, at
   * landPause/30.
   */
  private int landPause = 0;
  /**
   * Picks the starting loadout in the constructor and the jump frame in paintPlayer.
   */
  private int variant = 0;

  // timed buffs
  private boolean speedBoosted = false;
  /**
   * Counts up to 3000 ms, after which the boost ends.
   */
  private int speedBoostTimer = 0;
  private boolean shielded = false;
  /**
   * Counts up to 5000 ms, after which the shield and `Game.plrFlip[1]` are cleared.
   */
  private int shieldTimer = 0;
  private boolean introDone = false;
  /**
   * Reaching 4000 ms ends the intro. The intro text only shows below 2500 ms.
   */
  private int introTimer = 0;
  // the attached tile the player currently stands on
  public Sprite standingTile = null;

  /**
   * Each array is parallel to `tiles` and has the same length. Slot s holds the actor spawned on
   * `tiles[s]`, or null.
   */
  private Actor[] pickups = new Actor[0], enemies = new Actor[0],
      mines = new Actor[0];
  /**
   * Built in row-major order, so y never decreases with the index. `removeTile` reinserts tiles in
   * a way that keeps that order.
   */
  private Sprite[] tiles = null;

  // current scroll offset
  public static int cameraX, cameraY;

  // per-variant tunables
  private int moveSpeed = 5, maxBar = 60, hitboxPad = 15, attackPower = 1;

  /**
   * Counts only while playing. It drives the 60 s countdown, the clear check and the scroll
   * acceleration.
   */
  private int elapsedMillis = 0;

  /**
   * Time since the player last stood on a tile. It decides between a short landing pause and a
   * long stun.
   */
  private int airTime = 0;
  /**
   * Read by updatePlayer on the next grounded frame and then cleared. It is also cleared when a
   * new level starts.
   */
  public static boolean attacking = false;
  // request to hit the mines in front of the player
  public static boolean stomping = false;
  // current level number; reset to 0 when the run is lost
  public static int difficulty = 0;

  // HUD strings, fetched once per level
  private static String centerText = null, labelText = null;
  private static String hintA = null, hintB = null;
  private static String winText = null, loseText = null;

  /**
   * Depth units already scored, so depth points are only paid once.
   */
  private int distanceScored = 0;

  // level layouts, chosen by difficulty % 4
  private byte[][] layoutA = new byte[][] { { 2, 0, 2, 0, 2, 0, 1, 0, 0, 3, 0, 2, 0, 0 },
    { 2, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 2, 0 },
    { 2, 0, 0, 0, 0, 2, 0, 2, 0, 3, 0, 0, 1, 0 },
    { 2, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 1, 0 },
    { 2, 0, 2, 0, 0, 0, 0, 1, 0, 0, 3, 0, 0, 0 },
    { 0, 5, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0 },
    { 2, 0, 2, 0, 0, 0, 0, 2, 0, 2, 0, 4, 0, 0 },
    { 2, 0, 0, 0, 0, 2, 0, 2, 0, 2, 0, 0, 0, 0 },
    { 2, 0, 0, 0, 0, 0, 6, 0, 0, 0, 4, 0, 1, 0 },
    { 2, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 2, 0 },
    { 8, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 7, 0, 0 },
    { 8, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 7 },
    { 8, 0, 0, 0, 0, 8, 0, 0, 0, 0, 7, 0, 0, 0 },
    { 2, 0, 3, 0, 0, 1, 0, 0, 4, 0, 2, 0, 2, 0 },
    { 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0 },
    { 1, 0, 0, 4, 0, 0, 0, 0, 3, 0, 0, 1, 0, 0 },
    { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0 },
    { 0, 2, 0, 4, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0 },
    { 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0 },
    { 1, 0, 0, 1, 0, 0, 3, 0, 0, 2, 0, 2, 0, 0 },
    { 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0 } };

  /**
   * Same format as the other layouts: 14 columns per line, 0 is empty, and any other value becomes
   * the type of the tile made there.
   */
  private byte[][] layoutB = new byte[][] { { 6, 0, 0, 0, 2, 0, 2, 0, 2, 0, 0, 0, 6, 0 },
    { 0, 8, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0 },
    { 0, 0, 8, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0 },
    { 2, 0, 1, 0, 0, 3, 0, 0, 1, 0, 0, 1, 0, 0 },
    { 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0 },
    { 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0, 2, 0, 0 },
    { 0, 6, 0, 0, 0, 1, 0, 0, 0, 0, 6, 0, 0, 0 },
    { 8, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0 },
    { 0, 0, 8, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 0, 3, 0, 0, 2, 0, 1, 0, 0, 0 },
    { 0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0 },
    { 0, 8, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0 },
    { 0, 0, 8, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0, 0 },
    { 6, 0, 0, 0, 2, 0, 4, 0, 1, 0, 0, 4, 0, 0 },
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 2, 0, 3, 0, 0, 2, 0, 1, 0, 0, 1, 0, 0, 0 },
    { 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

  /**
   * Chosen when difficulty % 4 == 3.
   */
  private byte[][] layoutC = new byte[][] { { 0, 0, 1, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0 },
    { 1, 0, 0, 1, 0, 3, 0, 0, 2, 0, 1, 0, 0, 0 },
    { 3, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 4, 0 },
    { 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0 },
    { 4, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 4, 0, 0 },
    { 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 },
    { 4, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 },
    { 0, 0, 1, 0, 0, 3, 0, 0, 2, 0, 1, 0, 0, 0 },
    { 4, 0, 1, 0, 0, 0, 0, 0, 2, 0, 4, 0, 0, 0 },
    { 0, 0, 1, 0, 0, 2, 0, 3, 0, 0, 0, 0, 0, 0 },
    { 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
    { 0, 1, 0, 0, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0 },
    { 3, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0 },
    { 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 1, 0, 0 },
    { 5, 0, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0 },
    { 4, 0, 1, 0, 0, 1, 0, 0, 0, 0, 6, 0, 0, 0 },
    { 0, 0, 2, 0, 0, 0, 6, 0, 0, 0, 0, 1, 0, 0 },
    { 4, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 4, 0, 0 },
    { 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 },
    { 2, 0, 3, 0, 0, 1, 0, 0, 2, 0, 1, 0, 0, 0 },
    { 2, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 4, 0, 0 },
    { 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0 } };

  /**
   * Chosen when difficulty % 4 == 0, which includes the first level.
   */
  private byte[][] layoutD = new byte[][] { { 1, 0, 0, 1, 0, 0, 2, 0, 2, 0, 3, 0, 0, 0 },
    { 2, 0, 4, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 },
    { 2, 0, 0, 0, 2, 0, 2, 0, 1, 0, 0, 4, 0, 0 },
    { 3, 0, 0, 1, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0 },
    { 0, 0, 0, 1, 0, 0, 2, 0, 2, 0, 3, 0, 0, 0 },
    { 3, 0, 0, 2, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0 },
    { 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 6, 0, 0, 0 },
    { 0, 6, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0 },
    { 0, 0, 2, 0, 2, 0, 4, 0, 1, 0, 0, 1, 0, 0 },
    { 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0 },
    { 0, 0, 0, 1, 0, 0, 1, 0, 0, 2, 0, 4, 0, 0 },
    { 0, 0, 0, 1, 0, 0, 2, 0, 1, 0, 0, 0, 0, 0 },
    { 0, 0, 7, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0 },
    { 2, 0, 2, 0, 2, 0, 2, 0, 4, 0, 1, 0, 0, 0 },
    { 0, 0, 0, 4, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0 },
    { 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0 },
    { 1, 0, 0, 1, 0, 0, 2, 0, 2, 0, 3, 0, 0, 0 },
    { 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0 },
    { 2, 0, 1, 0, 0, 2, 0, 2, 0, 4, 0, 1, 0, 0 },
    { 0, 6, 0, 0, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0 },
    { 6, 0, 0, 0, 0, 1, 0, 0, 2, 0, 2, 0, 0, 0 },
    { 1, 0, 0, 1, 0, 0, 2, 0, 0, 0, 0, 0, 1, 0 } };

  /**
   * The order matters: `game` must be set before buildLevel because tiles receive it, and the
   * three create methods size their arrays from `tiles`. `Game.imagesToFlip` must already be loaded.
   */
  public Camera(final Game midlet, final int vari) {
    game = midlet;
    variant = vari;
    sprites = Game.imagesToFlip;

    // Resets the clock so the first frame does not count the time spent building the level.
    lastTickMillis = System.currentTimeMillis();

    buildLevel();

    createPickups();
    createEnemies();
    createMines();

    // spawn at the top, horizontally centred
    Game.player[0] = (LibGame.screenWidth >> 1) << 4;
    // x is half the screen width shifted into 1/16 px, and y 0 is the top of the level.
    Game.player[1] = 0;

    // each variant starts with a different loadout
    switch (vari) {
    case 0:
      hitboxPad = 25;
      break;
    case 1:
      attackPower = 2;
      break;
    case 2:
      moveSpeed = 6;
      break;
    case 3:
      maxBar = 70;
      break;
    default:
      break;
    }
    // `player[5]` is health. It is set after the switch so that variant 3 starts at its
    // raised maximum of 70.
    Game.player[5] = maxBar;

    // resolve the UI text once here
    centerText = Game.getText(27);
    labelText = Game.getText(25);
    hintA = Game.getText(30);
    hintB = Game.getText(31);
    winText = Game.getText(33);
    loseText = Game.getText(24);
  }

  /**
   * Once a level ends, states 7 and 8 only count down and return, so nothing else moves.
   */
  public final void update() {

    // The cap stops a stall from teleporting the player. A 500 ms pause is treated as 200 ms.
    frameMillis = (int) (System.currentTimeMillis() - lastTickMillis);
    if (frameMillis > 200){
      frameMillis = 200;
    }

    lastTickMillis = System.currentTimeMillis();

    // The camera does not scroll until the intro ends. See updateCamera.
    if (!introDone) {
      introTimer += frameMillis;
      if (introTimer > 4000){
        introDone = true;
      }
    }

    // level cleared
    if (state == 7) {
      // stateTimer is reused post-level as a "start next wave" countdown
      stateTimer += frameMillis;
      // Two seconds after clearing, the view and player are reset and the next wave starts.
      if (stateTimer > 2000) {
        // reset the view and the player for the next level
        cameraY = 0;
        cameraX = 0;
        // `screenWidth << 2` in 1/16 units is a quarter of the screen width in pixels. A 240 px
        // screen gives 960, which is 60 px.
        Game.player[0] = LibGame.screenWidth << 2;
        Game.player[1] = 0;
        attacking = false;
        Game.nextLevel();
        stateTimer = 0;
        LibGame.requestScreen(33);
      }
      return;
    }
    // lost run: brief pause, then switch screen
    if (state == 8) {
      // The lost run waits the same 2 s before switching screens.
      stateTimer += frameMillis;
      if (stateTimer > 2000) {
        stateTimer = 0;
        LibGame.requestScreen(24);
      }
      return;
    }

    // 60 second run per level
    elapsedMillis += frameMillis;

    // The player moves first, so collisions test the new position. The camera runs last, so it
    // follows where the player finally ended up.
    updatePlayer();
    updateActors();
    updateCollisions();
    updateCamera();
  }

  /**
   * The end text is drawn alone, because the level is not painted in states 7 and 8.
   */
  public final void paint(final Graphics g) {

    if (state == 7 || state == 8) {
      LibGame.drawFancyText(state == 7 ? winText : loseText, 1, LibGame.screenHeight >> 1, 2);
    }
    // the level itself is only painted while playing
    if (state != 7 && state != 8) {
      paintTiles(g);
      paintActors(g);
      paintPlayer(g);

      paintHud(g);
    }
  }

  /**
   * The layout is chosen by difficulty % 4: 0 gives D, 1 gives A, 2 gives B and 3 gives C. Only
   * even rows from 2 to 118 get a layout line, wrapping through the layout's 22 lines, so filled
   * rows sit 48 px apart.
   */
  private void buildLevel() {
    byte[][] data = null;

    if (difficulty % 4 == 1) {
      data = layoutA;
    }
    if (difficulty % 4 == 2) {
      data = layoutB;
    }
    if (difficulty % 4 == 3) {
      data = layoutC;
    }
    if (difficulty % 4 == 0) {
      data = layoutD;
    }

    // Everything else is left at 0, which means no tile.
    grid = new byte[14][120];
    int cur = 0;

    for (int row = 0; row < 120; row++) {
      // every second row from row 2 on takes the next layout line
      if (row % 2 == 0 && row >= 2) {
        for (int col = 0; col < 14; col++)
          grid[col][row] = data[cur][col];
        cur++;
        cur %= data.length;
      }
    }

    // The first pass only counts non-empty cells so that `tiles` can be sized exactly.
    int tally = 0;
    for (int r = 0; r < 120; r++) {
      for (int c = 0; c < 14; c++) {
        if (grid[c][r] > 0)
          tally++;
      }
    }

    tiles = new Sprite[tally];
    int idx = 0;

    // Scanning row by row gives the top-to-bottom tile order that the early-exit loops rely on.
    for (int r = 0; r < 120; r++) {
      for (int c = 0; c < 14; c++) {
        if (grid[c][r] != 0) {
          // A cell at column c and row r sits at pixel (24c, 24r). For example, column 3 and row 4
          // gives (72, 96).
          tiles[idx] = new Sprite(24 * c, 24 * r, grid[c][r], game);
          try {
            // A tile is marked alive when there is a tile two rows above in the same column or the
            // next one. For column 13 those first checks must fail before column 14 is read; the
            // index exception is then caught and `alive` is left unchanged. Only alive tiles can
            // carry enemies or mines.
            if (r == 0 || grid[c][r - 2] != 0 || grid[c + 1][r - 2] != 0) {
              tiles[idx].alive = true;
            }
          } catch (Exception e) {
          }
          idx++;
        }
      }
    }
  }

  /**
   * The background scrolls in proportion to `cameraX` over the camera's range of 326 minus the
   * screen width. With a 400 px background on a 240 px screen, bgScroll is 160 and the range is
   * 86, so `cameraX` 43 draws the background at -80.
   */
  private void paintTiles(final Graphics g) {
    final int bgScroll = sprites[0].width - LibGame.screenWidth;
    final int cameraRange = 326 - LibGame.screenWidth;
    final int parallaxX = -((cameraX * bgScroll) / cameraRange);

    sprites[0].draw(g, 0, parallaxX, 0);

    // Walking from the last tile upward lets the loop stop at the first tile that ends above the
    // view. Every earlier tile lies higher still.
    for (int se = tiles.length - 1; se >= 0; se--) {
      if (tiles[se].y + tiles[se].height < cameraY >> 4)
        break;
      if (tiles[se].y <= (cameraY >> 4) + LibGame.screenHeight)
        tiles[se].draw(g);
    }

  }

  /**
   * The bar is 40 px at full health. Health 30 of 60 gives w = 20.
   */
  private void paintHud(Graphics g) {

    final int w = (Game.player[5] * 40) / maxBar;
    // blinkTimer wraps to 0 after passing 90 ms, so the drained part shrinks by 1 px roughly every
    // tenth of a second.
    blinkTimer += frameMillis;
    if (blinkTimer > 90)
      blinkTimer = 0;

    // health bar frame
    g.setColor(255, 255, 255);
    g.drawRect(2, 2, 44, 11);
    g.setColor(0);
    g.fillRect(3, 3, 43, 10);
    g.setColor(Game.colorGold);
    g.drawRect(4, 4, w, 7);
    // When health drops, `barValue` keeps the old width and drains toward w. On a rise it jumps
    // straight to w.
    if (barValue > w) {
      if (blinkTimer == 0)
        barValue--;
      g.fillRect(4, 4, barValue, 8);
    } else {
      barValue = w;
    }

    // fill colour switches while the bar is above 10 or while blinking
    if (barValue > 10 || LibGame.blinkState) {
      g.setColor(Game.colorYellow);
    }
    g.fillRect(5, 5, w, 6);

    LibGame.drawImage(0, 10, 4);

    // Counts down from 60 s, clamped at 0 because play continues past 60 s until the level clears.
    // An elapsed time of 47500 ms shows 0:13, and 55000 ms shows 0:05.
    int t = 60 - elapsedMillis / 1000;
    if (t < 0)
      t = 0;
    final int mins = t / 60;
    final int secs = t % 60;
    final String cl = mins + "";
    final String cr = "" + (secs < 10 ? "0" + secs : "" + secs);

    LibGame.drawBigText("" + Game.levelScore, 3, 1, 1);
    LibGame.drawFancyText(cl + ":" + cr, 1, 1, 2);

    // level intro text while the intro is running
    if (!introDone && !Game.paused && introTimer < 2500) {
      // Three lines are placed at 15 px spacing around mid-screen. The third line is hintB on even
      // levels and hintA on odd ones.
      LibGame.drawFancyText(labelText + " " + difficulty, 0, (LibGame.screenHeight >> 1) - 15, 2);
      LibGame.drawFancyText(centerText, 0, LibGame.screenHeight >> 1, 2);

      LibGame.drawFancyText(difficulty % 2 == 0 ? hintB : hintA, 0, (LibGame.screenHeight >> 1) + 15, 2);
    }
  }

  /**
   * Pickups are drawn first and mines last, so mines cover anything beneath them.
   */
  private void paintActors(Graphics g) {
    for (int m = 0; m < pickups.length; m++) {
      if (pickups[m] != null) {
        pickups[m].render(g);
      }
    }

    for (int mi = 0; mi < enemies.length; mi++) {
      if (enemies[mi] != null) {
        enemies[mi].render(g);
      }
    }

    for (int mo = 0; mo < mines.length; mo++) {
      if (mines[mo] != null) {
        mines[mo].render(g);
      }
    }
  }

  /**
   * The slot arrays follow tile order, so each loop skips slots above the view and stops at the
   * first slot below it.
   */
  private void updateCollisions() {
    int slot;
    final int[] pb = playerBounds();

    for (int s = 0; s < pickups.length; s++) {
      if (pickups[s] != null) {
        // skip pickups above the view, stop at the first one below it
        if (pickups[s].y < (cameraY >> 4) - pickups[s].height)
          continue;
        if (pickups[s].y > (cameraY >> 4) + LibGame.screenHeight)
          break;

        // Pickup kinds 1 to 3 come from createPickups. Kind 1 adds a quarter of maxBar, clamped:
        // health 50 of 60 plus 15 gives 65, which becomes 60. Kinds 2 and 3 restart their timers,
        // so a repeat pickup extends the buff.
        if (intersects(pb, pickups[s].getBounds())) {
          if (pickups[s].kind == 1) {
            Game.levelScore += 50;
            Game.player[5] += (maxBar >> 2);
            if (Game.player[5] > maxBar)
              Game.player[5] = maxBar;
          }
          if (pickups[s].kind == 2) {
            speedBoosted = true;
            speedBoostTimer = 0;
            Game.levelScore += 50;
          }
          if (pickups[s].kind == 3) {
            shielded = true;
            Game.plrFlip[1] = true;
            shieldTimer = 0;
            Game.levelScore += 50;
          }

          // The pickup is removed after any contact, whatever its kind.
          pickups[s] = null;
        }
      }
    }

    for (slot = 0; slot < enemies.length; slot++) {
      // Enemies only react while in phase 0 and while the player is grounded.
      if (enemies[slot] != null && enemies[slot].phase == 0 && !airborne) {
        if (enemies[slot].y < (cameraY >> 4) - enemies[slot].height)
          continue;
        if (enemies[slot].y > (cameraY >> 4) + LibGame.screenHeight)
          break;

        if (intersects(pb, enemies[slot].getBounds())) {

          // On level 0 contact sets phase 5 directly. Later levels call `begin()` only when the
          // enemy has no contact yet and is not in phase 8.
          if (difficulty > 0) {
            if (!enemies[slot].paused && enemies[slot].phase != 8) {
              enemies[slot].begin();
            }
          } else {
            enemies[slot].phase = 5;
          }
        }
      }
    }

    for (slot = 0; slot < mines.length; slot++) {
      // Mines in phase 6 or 7 are ignored. This is the last loop, so `return` here just ends
      // the method.
      if (mines[slot] != null && mines[slot].phase != 6 && mines[slot].phase != 7) {
        if (mines[slot].y < (cameraY >> 4) - mines[slot].height)
          continue;
        if (mines[slot].y > (cameraY >> 4) + LibGame.screenHeight)
          return;

        if (intersects(pb, mines[slot].getBounds())) {
          mines[slot].restart();
        }
      }
    }
  }

  /**
   * Tiles update only while on screen, but every remaining actor updates each frame wherever it
   * is.
   */
  private void updateActors() {
    // walk the tiles from the end and stop once they lie above the view
    for (int t = tiles.length - 1; t >= 0; t--) {
      if (tiles[t].y + tiles[t].height < cameraY >> 4)
        break;
      if (tiles[t].y <= (cameraY >> 4) + LibGame.screenHeight)
        tiles[t].update(frameMillis);
    }

    for (int m = 0; m < pickups.length; m++) {
      if (pickups[m] != null) {
        pickups[m].update();
      }
    }

    for (int mi = 0; mi < enemies.length; mi++) {
      if (enemies[mi] != null) {
        // An actor in phase 7 has its slot cleared instead of being updated, so it is never drawn
        // again.
        if (enemies[mi].phase == 7)
          enemies[mi] = null;
        else
          enemies[mi].update();
      }
    }

    for (int mo = 0; mo < mines.length; mo++) {
      if (mines[mo] != null) {
        if (mines[mo].phase == 7)
          mines[mo] = null;
        else
          mines[mo].update();
      }
    }
  }

  /**
   * `cameraX` follows the player in pixels, clamped to between 0 and 326 minus the screen width.
   */
  private void updateCamera() {
    cameraX = (Game.player[0] >> 4) - (LibGame.screenWidth >> 1);
    if (cameraX < 0)
      cameraX = 0;
    if (cameraX > 326 - LibGame.screenWidth)
      cameraX = 326 - LibGame.screenWidth;
    if ((cameraY >> 4) < 0)
      cameraY = 0;

    // scroll speed grows with elapsed run time and with every fourth level
    final int accel = (elapsedMillis * frameMillis) >> 20;
    final int step = frameMillis / 5 + accel + ((frameMillis * (difficulty >> 2)) >> 4);
    // frozen during the level-start intro
    if (introDone)
      cameraY += step;

    // `playerTop` is the top of the player in pixels. The player box is 14 px tall.
    final int playerTop = (Game.player[1] >> 4);

    // the view has passed the player: run lost
    if (playerTop + 14 < cameraY >> 4) {
      // The run is lost when the player's bottom edge is above the top of the view. Resetting
      // difficulty starts the next run at the first layout.
      state = 8;
      stateTimer = 0;
      difficulty = 0;
    }

    // survived the 60 seconds -> cleared
    if (elapsedMillis > 60200 && !airborne && state != 8) {
      // Clearing needs 200 ms past the 60 s mark and the player on the ground. A run lost in this
      // call stays lost.
      state = 7;
      stateTimer = 0;
    }

    // scroll down whenever the player would sit past the bottom edge
    final int sensor = playerTop + 14 + 14;
    final int camBot = (cameraY >> 4) + LibGame.screenHeight;
    if (sensor > camBot)
      cameraY = (sensor - LibGame.screenHeight) << 4;

    // 50 points for every 48 px of depth reached
    final int row = playerTop - distanceScored;
    // For example, at playerTop 100 with nothing scored, gained is 2, paying 100 points and
    // setting `distanceScored` to 2. Then at playerTop 150, gained is (150 - 96)/48 = 1, paying 50
    // points.
    if (row > 48) {
      final int gained = (playerTop - distanceScored * 48) / 48;
      distanceScored += gained;
      Game.levelScore += (gained * 50);
    }
  }

  /**
   * At zero health, input is cleared each frame and the run is lost after 1000 ms. `stateTimer` is
   * shared with the other states.
   */
  private void updatePlayer() {
    if (Game.player[5] <= 0) {
      stateTimer += frameMillis;
      if (stateTimer > 1000) {
        // all dead
        state = 8;
        stateTimer = 0;
        difficulty = 0;
        return;
      }
      LibGame.lastKey = 0;
    }

    // hurt and stunned: use stateTimer as the stun counter
    if (state == 2 || state == 6) {
      // Stun lasts 200 ms, and the early return also skips movement and gravity. Either way the
      // buffs are cleared, and state 6 moves into the landing pause rather than idle.
      stateTimer += frameMillis;
      if (stateTimer > 200) {
        if (state == 2) {
          state = 1;
          stateTimer = 0;
          // damage grows after level 4
          final int dmg = (difficulty <= 4 ? 6 : 8);
          Game.player[5] -= dmg;
          speedBoosted = false;
          shielded = false;
          Game.plrFlip[1] = false;
        }
        if (state == 6) {
          state = 5;
          stateTimer = 0;
          // For example, airTime 1600 gives landPause 400, so this hit costs 13 health and the
          // landing pause then lasts 400 ms.
          Game.player[5] -= landPause / 30;
          speedBoosted = false;
          shielded = false;
          Game.plrFlip[1] = false;
        }
      }
      return;
    }

    // landing pause: its length is set from the fall time
    if (state == 5) {
      // Movement stays frozen until `landPause` ms have passed.
      stateTimer += frameMillis;
      if (stateTimer > landPause) {
        state = 1;
        stateTimer = 0;
      }
      return;
    }

    // advance the walking animation every 50 ms while on the ground
    if (!airborne && (state == 4 || state == 3)) {
      // animFrame cycles through 0 to 5, one step every 50 ms.
      stateTimer += frameMillis;
      if (stateTimer > 50) {
        animFrame++;
        animFrame %= 6;
        stateTimer = 0;
      }
    }

    if (speedBoosted) {
      speedBoostTimer += frameMillis;
      if (speedBoostTimer >= 3000) {
        speedBoosted = false;
        speedBoostTimer = 0;
      }
    }

    if (shielded) {
      shieldTimer += frameMillis;
      if (shieldTimer >= 5000) {
        shielded = false;
        shieldTimer = 0;
        Game.plrFlip[1] = false;
      }
    }

    // Kept so a horizontal move into a tile can be undone.
    final int oldx = Game.player[0];
    if (LibGame.lastKey == LibGame.KEY_RIGHT || LibGame.lastKey == '6') {
      // marching right
      int d = moveSpeed * (frameMillis >> 2);
      // The distance is moveSpeed × (frameMillis/4) in 1/16 px. Speed 5 at 40 ms gives 50, about 3
      // px; a boost adds half, making 75. Frames under 4 ms move nothing.
      if (speedBoosted)
        d += d >> 1;
      Game.player[0] += d;
      // `plrFlip[0]` records facing right. Attacks and the stun frames read it.
      Game.plrFlip[0] = true;
      // The animation restarts only when the direction changes.
      if (state != 3) {
        state = 3;
        animFrame = 0;
        stateTimer = 0;
      }
    } else if (LibGame.lastKey == LibGame.KEY_LEFT || LibGame.lastKey == '4') {
      // and back again
      int d = moveSpeed * (frameMillis >> 2);
      if (speedBoosted)
        d += d >> 1;
      Game.player[0] -= d;
      Game.plrFlip[0] = false;
      if (state != 4) {
        state = 4;
        animFrame = 0;
        stateTimer = 0;
      }
    } else {
      // Without a direction key the state falls back to idle.
      state = 1;
    }

    // Only the horizontal step is tested here. Gravity is applied and tested separately below.
    if (overlapsTile(playerBounds())) {
      Game.player[0] = oldx; // undo horizontal move (tile collision)
    } else {
      // keep the player inside the level horizontally
      if (Game.player[0] >> 4 > 316)
        Game.player[0] = 316 << 4;
      // The left limit snaps to 160 units, which is 10 px. The right limit is 316 px.
      if (Game.player[0] >> 4 < 10)
        Game.player[0] = 160;
    }

    // Falls frameMillis/10 px per frame, at least 1 px. A 40 ms frame falls 4 px.
    int gravity = (frameMillis / 10) << 4; // frame-rate independent falling
    if (gravity == 0)
      gravity = 16;
    Game.player[1] += gravity;

    int[] fb = playerBounds();
    if (overlapsTile(fb)) {
      // The player is placed with its bottom edge 1 px above the tile top, because touching edges
      // already count as overlap. A tile top of 480 puts the player's top at 465.
      final int surfaceY = landOn(fb);
      Game.player[1] = (surfaceY - 1 - 14) << 4;
      if (airborne) {
        // state 5 = little fall (brief pause). state 6 = long fall (heavy stun + more damage).
        state = airTime > 1000 ? 6 : 5;
        // A 600 ms fall gives state 5 with a 150 ms pause.
        stateTimer = 0;
        // how long we can't move depends on the time we were falling
        landPause = airTime >> 2;
      }
      airborne = false;
      airTime = 0;
    } else {
      airTime += frameMillis;
      airborne = true;
      // Leaving the ground drops any attached tile the player was standing on.
      standingTile = null;
    }

    // Pending stomp and attack requests stay set until a frame where the player is grounded and
    // alive.
    if (airborne || Game.player[5] <= 0) {
      return;
    }

    // Every mine the attack box touches is rearmed, even off screen, and the request is used
    // up.
    if (stomping) {
      int[] ab = attackBounds();
      for (int se = 0; se < mines.length; se++) {
        if (mines[se] != null) {
          int[] bounds = mines[se].getBounds();
          if (intersects(bounds, ab)) {
            mines[se].rearm();
          }
        }
      }
      stomping = false;
    }

    // The player lunges toward the facing side before the attack box is built, so the box starts
    // from the new position.
    if (attacking) {
      int reach = (shielded ? 15 : 10);
      if (Game.plrFlip[0])
        Game.player[0] += (reach << 4);
      else
        Game.player[0] -= (reach << 4);
      int[] ab = attackBounds();
      for (int s = 0; s < enemies.length; s++) {
        if (enemies[s] != null) {
          if (enemies[s].phase != 6 && intersects(enemies[s].getBounds(), ab)) {
            // `mode` acts as hit points. At mode 3, an attack power of 2 leaves 1 and sends the
            // enemy to phase 8; the next hit defeats it and scores 100.
            enemies[s].mode -= attackPower;
            if (enemies[s].mode > 0) {
              enemies[s].timer = 0;
              enemies[s].phase = 8;
            } else {
              enemies[s].startSequence();
              Game.levelScore += 100;
            }
          }
        }
      }
      attacking = false;
    }
  }

  /**
   * Returns {left, top, right, bottom} in pixels: 20 px wide centred on x and 14 px tall from y.
   * An x of 1600 units gives 90 to 110.
   */
  public static int[] playerBounds() {
    int[] r = new int[4];
    r[0] = (Game.player[0] >> 4) - 10;
    r[1] = Game.player[1] >> 4;
    r[2] = r[0] + 20;
    r[3] = r[1] + 14;
    return r;
  }

  /**
   * The player box, widened toward the facing side. With pad 15 and a box from 90 to 110, facing
   * right gives 97 to 125 (128 when shielded), and facing left gives 75 to 103 (72 when shielded).
   */
  private int[] attackBounds() {
    int[] r = new int[4];
    r[0] = (Game.player[0] >> 4) - 10;
    r[1] = Game.player[1] >> 4;
    r[2] = r[0] + 20;
    r[3] = r[1] + 14;

    if (Game.plrFlip[0]) {
      r[0] += hitboxPad >> 1;
      r[2] += hitboxPad;
      if (shielded)
        r[2] += hitboxPad >> 2;
    } else {
      r[2] -= hitboxPad >> 1;
      r[0] -= hitboxPad;
      if (shielded)
        r[0] -= hitboxPad >> 2;
    }
    return r;
  }

  /**
   * A mine stands on every alive tile of type 1 or 2 whose index is 6 mod 8. It is centred half
   * a sprite width in from the tile's left and sits 1 px above the top.
   */
  private void createMines() {
    final SpriteSheet ss = Game.imagesToFlip[19];
    mines = new Actor[tiles.length];
    int px, py;
    int[] bb;

    final int mineWidth = ss.width;
    final int mineHeight = ss.height;
    Sprite sp = null;

    for (int s = 0; s < tiles.length; s++) {
      sp = tiles[s];
      if (s % 8 == 6) {
        if (sp.alive) {
          if (sp.type == 2 || sp.type == 1) {
            bb = sp.getCorners();
            py = bb[1] - 1 - mineHeight;
            px = bb[0] + (mineWidth >> 1);
            mines[s] = new Actor(game, this, px, py, 10);
          }
        }
      }
    }
  }

  /**
   * Pickups use index 2 mod 8, so they never share a tile with enemies (0 mod 4) or mines. They
   * skip the alive check and sit 14 px tall, 7 px in from the tile's left.
   */
  private void createPickups() {
    pickups = new Actor[tiles.length];
    int px, py;
    int[] bb;
    Sprite sp = null;

    for (int s = 0; s < tiles.length; s++) {
      sp = tiles[s];
      if (s % 8 == 2) {
        if (sp.type == 2 || sp.type == 1) {
          bb = sp.getCorners();
          py = bb[1] - 1 - 14;
          px = bb[0] + 7;
          pickups[s] = new Actor(game, this, px, py, LibGame.randomInt(3) + 1);
        }
      }
    }
  }

  /**
   * Enemies use every fourth tile, placed 28 px in from the left and one sprite height above the
   * top.
   */
  private void createEnemies() {
    final int enemyHeight = Game.imagesToFlip[12].height;
    enemies = new Actor[tiles.length];
    Sprite sp = null;
    int px, py;
    int[] bb;

    for (int s = 0; s < tiles.length; s++) {
      sp = tiles[s];
      if (s % 4 == 0) {
        if (sp.alive) {
          if (sp.type == 2 || sp.type == 1) {
            bb = sp.getCorners();
            py = bb[1] - 1 - enemyHeight;
            px = bb[0] + 28;
            enemies[s] = new Actor(game, this, px, py, 20);
          }
        }
      }
    }
  }

  /**
   * Edges are inclusive: a box ending at x 110 overlaps one starting at 110.
   */
  private static boolean intersects(final int[] a, final int[] b) {
    if (((a[0] <= b[2]) && (a[1] <= b[3]) && (a[2] >= b[0]) && (a[3] >= b[1])))
      return true;
    else
      return false;
  }

  /**
   * Scans from the top, skipping tiles that end above the view, and stops at the first tile past
   * its lower bound, relying on tile order.
   */
  private boolean overlapsTile(final int[] playerB) {
    int np = 0;
    int[] bb;
    for (; np < tiles.length; np++) {
      bb = tiles[np].getCorners();
      if (bb[3] < cameraY >> 4)
        continue;
      if (bb[1] > cameraY + LibGame.screenHeight)
        return false;
      if (intersects(playerB, bb))
        return true;
    }
    return false;
  }

  /**
   * Returns the top of the first tile the box touches, or 0 if none. Standing on an attached tile
   * records it as `standingTile`, and touching an unattached one clears it. Settled tiles start
   * falling, and an airborne arrival on an unsettled tile bounces it by half the fall time.
   */
  private int landOn(final int[] playerB) {
    int np = 0;

    while (np < tiles.length) {
      int[] bb = tiles[np].getCorners();
      if (intersects(playerB, bb)) {
        if (tiles[np].attached && standingTile == null) {
          standingTile = tiles[np];
        } else if (!tiles[np].attached && standingTile != null) {
          standingTile = null;
        }
        if (tiles[np].settled && !tiles[np].falling) {
          tiles[np].startFalling();
        }

        if (airborne && !tiles[np].settled) {
          tiles[np].startBounce(airTime >> 1);
        }
        return bb[1];
      }
      np++;
    }
    return 0;
  }

  /**
   * Screen position is the world position in pixels minus the camera, drawn from a frame origin 44
   * px left and 48 px above the player.
   */
  private void paintPlayer(final Graphics g) {
    int px, py;
    int jumpSprite;

    if (airborne) {
      final int jumpOffset = 44;
      px = (Game.player[0] >> 4) - jumpOffset - cameraX;
      py = (Game.player[1] >> 4) - (48) - (cameraY >> 4);

      // Variants 0 and 2 use jump frame 3, and the others use frame 5.
      jumpSprite = (variant != 0 && variant != 2) ? 5 : 3;

      sprites[4].draw(g, 3, px, py);
      sprites[6].draw(g, 2, px, py);

      // The extra layer appears once the fall passes 200 ms.
      if (airTime > 199) {
        sprites[2].draw(g, 3, px, py);
      }

      sprites[8].draw(g, jumpSprite, px, py);
    } else {
      final int walkOffset = 44;
      SpriteSheet ss;
      byte frame = 0;

      switch (state) {
      default:
        return;

      // Facing right uses sheets 3, 5, 7 and 9, and facing left uses 2, 4, 6 and 8. The legs step
      // through frames 9 to 14 and the arms through 0 to 2.
      case 3 /* walking right */:
        px = (Game.player[0] >> 4) - (walkOffset) - cameraX;
        py = (Game.player[1] >> 4) - (48) - (cameraY >> 4);
        ss = sprites[9];
        frame = 15;
        py += 3;
        sprites[5].draw(g, 6, px, py);
        sprites[7].draw(g, 9 + animFrame, px, py);
        sprites[3].draw(g, animFrame >> 1, px + 5, py + 2);
        break;
      case 4 /* walking left */:
        px = (Game.player[0] >> 4) - (walkOffset) - cameraX;
        py = (Game.player[1] >> 4) - (48) - (cameraY >> 4);
        ss = sprites[8];
        frame = 15;
        py += 3;
        sprites[4].draw(g, 6, px, py);
        sprites[6].draw(g, 9 + animFrame, px, py);
        sprites[2].draw(g, animFrame >> 1, px - 5, py + 2);
        break;

      case 5 /* little fall (impact pause) */:
        px = (Game.player[0] >> 4) - (walkOffset) - cameraX;
        py = (Game.player[1] >> 4) - (48) - (cameraY >> 4);
        if (Game.plrFlip[0]) {
          sprites[5].draw(g, 2, px, py);
          sprites[7].draw(g, 1, px - 4, py);
          sprites[9].draw(g, 2, px, py);
        } else {
          sprites[4].draw(g, 2, px, py);
          sprites[6].draw(g, 1, px + 4, py);
          sprites[8].draw(g, 2, px, py);
        }
        return;

      case 2: // got hurt
        px = (Game.player[0] >> 4) - (walkOffset) - cameraX;
        py = (Game.player[1] >> 4) - (48) - (cameraY >> 4);
        ss = Game.plrFlip[0] ? Game.imagesToFlip[9] : Game.imagesToFlip[8];
        frame = 13;
        break;

      case 6 /* long fall: heavy stun */:
        px = (Game.player[0] >> 4) - (walkOffset) - cameraX;
        py = (Game.player[1] >> 4) - (48) - (cameraY >> 4);
        ss = Game.plrFlip[0] ? Game.imagesToFlip[9] : Game.imagesToFlip[8];
        frame = 14;
        break;

      // Idle drawing goes to `Game.drawPlayerHud` instead of the sheets here.
      case 1:
        Game.drawPlayerHud();
        return;
      }

      // Shared draw for the cases that only choose a sheet and a frame.
      ss.draw(g, frame, px, py);
    }
  }

  /**
   * Rebuilds the array with the tile moved later. With tiles [A,B,C,D,E], moving B, and C the
   * first tile that qualifies, the result stays [A,B,C,D,E]; with E the first, it is [A,C,D,B,E].
   * After the found slot, k runs one ahead of i to close the gap. If no later tile qualifies, the
   * tile goes last.
   */
  public final void removeTile(final Sprite tile) {
    try {
      // take the tile out of its slot and put it back in front of the first tile that lies below its new row (48 px under its base)
      final Sprite[] resized = new Sprite[tiles.length];
      boolean found = false, filled = false;
      int k = 0;
      for (int i = 0; i < tiles.length; i++) {
        if (!found && tile.equals(tiles[i])) {
          found = true;
          k++;
        }
        if (found && !filled && k < tiles.length && !(tile.baseY + 48 == tiles[k].y && tile.x < tiles[k].x || tile.baseY + 48 < tiles[k].y)) {
          resized[i] = tiles[k];
        } else if (found && !filled) {
          resized[i] = tile;
          filled = true;
          continue;
        } else {
          resized[i] = tiles[k];
        }
        k++;
      }
      tiles = resized;
    } catch (Exception e) {
      // on failure the old order is kept
    }
  }

  /**
   * Attaches every type 7 or 8 tile on the same base row as `tile` and stops its movement. The scan
   * ends at the first lower row, relying on tile order.
   */
  public final void activateSwitch(final Sprite tile) {
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i].type == 7 || tiles[i].type == 8) {
        if (tiles[i].baseY == tile.baseY) {
          tiles[i].attached = true;
          tiles[i].velocity = 0;
        }
      }
      if (tiles[i].baseY > tile.baseY)
        return;
    }
  }

  /**
   * Set first in the constructor and handed to every Sprite and Actor made here.
   */
  public Game game;
}
