/*
 * Simulates and draws one game object. update() and render() both switch on kind and then on
 * phase. update() adds owner.frameMillis to timer each frame and moves to a new phase once a limit
 * is passed. begin(), startSequence(), restart() and rearm() put the object into a new phase
 * directly, and begin() and restart() also set the owner's state to 2 and stateTimer to 0. Sizes
 * and frames come from the shared Game.imagesToFlip sheets, so those must be loaded before an
 * Actor is built or drawn.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game object whose behaviour is chosen by kind: 20 is an enemy that faces the player and cycles
 * through timed phases, 10 is a mine that can switch to a four-point sequence, and 1
 * to 3 are fixed 14x14 pickups.
 */
public final class Actor {
	public int phase = 0;
	/**
	 * Frames shown in phase 6, one per step of more than 100 ms; after the last entry, kind 20
	 * moves on to phase 7.
	 */
	private int[] frameSequence = {11,12,11,12,11,12};
	/**
	 * Four rows of x, y and step, filled by initPoints(). It stays null until restart() or rearm()
	 * runs, and kind 10 reads it whenever its phase is 6.
	 */
	private int[][] points = null;
	/**
	 * Phase left on the last timed return; begin() reads it to choose between phases 2 and 3.
	 */
	private int savedPhase; // phase that was left when timing out back to phase 0
	private int sequenceIndex = 0;
	public int timer = 0;
	private int frame = 0;
	public int x;
	public int y;
	public int width;
	public int height;
	public int facing;
	public int mode;
	public int kind;
	/**
	 * Set on each timed return to phase 0, and cleared after more than 1000 ms in phase 0.
	 */
	public boolean paused = false;
	public Camera owner;

	public Actor(Game engine, Camera camera, int x, int y, int type) {
		this.x = x;
		this.y = y;
		this.kind = type;
		this.owner = camera;
		if (isSimple()) {
			this.width = 14;
			this.height = 14;
		} else {
			switch (type) {
				case 10:
					this.width = Game.imagesToFlip[19].width;
					this.height = Game.imagesToFlip[19].height;
					break;
				case 20:
					this.mode = 2;
					this.width = Game.imagesToFlip[12].width;
					this.height = Game.imagesToFlip[12].height;
					break;
			}
		}

	}

	public final void update() {
		switch (this.kind) {
			case 20:
				int[] rc = this.getBounds();
				int[] ro = Camera.playerBounds();
				// Both boxes are left, top, right, bottom, and + binds tighter than >>, so this is
				// the horizontal midpoint: left 100 and right 140 give 120.
				int enemyCenter = rc[0] + rc[2] >> 1;
				int playerCenter = ro[0] + ro[2] >> 1;
				if (playerCenter > enemyCenter)
					this.facing = 2;
				else
					this.facing = 1;

				switch (this.phase) {
					case 0:
						this.timer += this.owner.frameMillis;
						if (this.paused && this.timer > 1000) {
							this.timer = 0;
							this.paused = false;
						}
						break;
					case 2:
					case 3:
						this.timer += this.owner.frameMillis;
						// after a while, fall back to phase 0
						if (this.timer > 300) {
							this.timer = 0;
							this.sequenceIndex = 0;
							// Phase 4 saves 4 here, which begin() treats as no preference.
							this.savedPhase = this.phase;
							this.phase = 0;
							this.paused = true;
						}
						break;
					case 8:
						// The timer is tested before it is increased, so the return happens one
						// update after 100 ms is passed, and savedPhase keeps its earlier value.
						if (this.timer > 100) {
							this.timer = 0;
							this.phase = 0;
							this.timer = 0;
							this.paused = true;
						}
						this.timer += this.owner.frameMillis;
						break;
					case 4:
						this.timer += this.owner.frameMillis;
						if (this.timer > 300) {
							this.timer = 0;
							this.sequenceIndex = 0;
							this.savedPhase = this.phase;
							this.phase = 0;
							this.paused = true;
						}
						break;
					case 6:
						this.timer += this.owner.frameMillis;
						if (this.timer > 100) {
							// With six entries, the step that would reach index 6 enters phase 7
							// instead, leaving frame on the last entry, 12.
							this.sequenceIndex++;
							if (this.sequenceIndex >= this.frameSequence.length) {
								this.sequenceIndex = 0;
								this.timer = 0;
								this.phase = 7;
							} else {
								this.frame = this.frameSequence[this.sequenceIndex];
								this.timer = 0;
							}
							break;
						}
				}
				break;
			case 10:
				if (this.phase != 6) {
					this.timer += this.owner.frameMillis;
					// Outside phase 6 the frame cycles from 0 to 5; render() draws only 0 to 4, so
					// frame 5 shows nothing.
					if (this.timer > 50) {
						this.frame++;
						this.frame %= 6;
						this.timer = 0;
					}
					break;
				}
				this.timer += this.owner.frameMillis;
				// A newly started point is advanced later in the same loop pass, so it effectively
				// starts at 2. Point 0 reaches 4 on the third step, point 1 on the fifth, point 2
				// on the seventh and point 3 on the ninth, which ends in phase 7.
				if (this.timer > 3) {
					// advance each active point; one reaching 4 starts the next
					for (int i = 0; i < this.points.length; i++) {
						if (this.points[i][2] != 0 && this.points[i][2] < 9)
							this.points[i][2] = this.points[i][2] + 1;
						if (this.points[i][2] == 4 && i < 3) {
							this.points[(i + 1)][2] = 1;
						}
					}

					if (this.points[3][2] == 4)
						this.phase = 7;
					this.timer = 0;
				}
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
		}
	}

	public final void render(Graphics g) {
		int posX = this.x - Camera.cameraX;
		// cameraY is kept scaled by 16, so it is shifted down before use, while cameraX is used as
		// is.
		int posY = this.y - (Camera.cameraY >> 4);

		switch (this.kind) {
			case 20:
				SpriteSheet spriteSheet;
				if (this.facing == 2) {
					spriteSheet = Game.imagesToFlip[12];
				} else {
					spriteSheet = Game.imagesToFlip[13];
				}
				// Phases 1 and 7 draw nothing; phase 6 shows the current sequence frame.
				switch (this.phase) {
					case 1:
						break;
					case 0:
					case 4:
						spriteSheet.draw(g, 0, posX, posY);
						break;
					case 8:
						spriteSheet.draw(g, 12, posX, posY);
						break;
					case 6:
						spriteSheet.draw(g, this.frame, posX, posY);
						break;
					case 2:
						spriteSheet.draw(g, 7, posX, posY);
						break;
					case 3:
						spriteSheet.draw(g, 8, posX, posY);
						break;
					case 5:
						spriteSheet.draw(g, 13, posX, posY);
						break;
				}
				break;
			case 10:
				if (this.phase == 6) {
					for (int i = 0; i < this.points.length; i++) {
						int idx;
						// Each point draws its step as a frame of sheet 21 at its own world
						// position, only for steps 1 to 7, so a point vanishes at 8.
						if ((idx = this.points[i][2]) > 0 && idx < 8)
							Game.imagesToFlip[21].draw(g, idx, this.points[i][0] - Camera.cameraX, this.points[i][1] - (Camera.cameraY >> 4));
					}
				} else if (this.phase != 7) {
					Game.imagesToFlip[19].draw(g, 0, posX, posY + 2);
					if (this.frame < 5)
						Game.imagesToFlip[20].draw(g, this.frame, posX + 2, posY + 6);
				}
				break;
			case 1:
				Game.drawSprite(22, posX, posY);
				break;
			case 2:
				Game.drawSprite(23, posX, posY);
				break;
			case 3:
				Game.drawSprite(8 + Game.turtle, posX, posY);
				break;
		}
	}

	public final void begin() {
		this.timer = 0;
		// With a saved value other than 2 or 3, including the initial 0, a random 0 picks phase 2
		// and any other value picks phase 3.
		if (this.savedPhase == 2)
			this.phase = 3;
		else if (this.savedPhase == 3)
			this.phase = 2;
		else if (LibGame.randomInt(2) == 0)
			this.phase = 2;
		else
			this.phase = 3;
		this.owner.state = 2;
		this.owner.stateTimer = 0;
	}

	public final void startSequence() {
		this.sequenceIndex = 0;
		this.timer = 0;
		this.frame = frameSequence[this.sequenceIndex];
		this.phase = 6;
	}

	/**
	 * Like rearm(), but also resets the owner's state and stateTimer.
	 */
	public final void restart() {
		this.sequenceIndex = 0;
		this.timer = 0;
		this.phase = 6;
		this.owner.state = 2;
		this.owner.stateTimer = 0;
		this.initPoints();
	}

	public final void rearm() {
		this.sequenceIndex = 0;
		this.timer = 0;
		this.phase = 6;
		this.initPoints();
	}

	private boolean isSimple() {
		if (this.kind == 1 || this.kind == 2 || this.kind == 3) return true;
		return false;
	}

	public final int[] getBounds() {
		int[] ret = new int[4];
		int offset = 0;

		if (this.kind == 20) {
			// For kind 20: x 100, offsetX 4 and frame width 20 give left 92 and right 136. Every
			// kind returns right and bottom edges, not width and height.
			offset = 12;
			ret[0] = this.x + Game.imagesToFlip[12].offsetX[0];
			ret[1] = this.y + Game.imagesToFlip[12].offsetY[0];
			ret[2] = ret[0] + Game.imagesToFlip[12].frames[0].getWidth();
			ret[3] = ret[1] + Game.imagesToFlip[12].frames[0].getHeight();
			// widen the box horizontally on both sides
			ret[0] -= offset;
			ret[2] += offset;
		} else {
			ret[0] = this.x;
			ret[1] = this.y;
			ret[2] = ret[0] + this.width;
			ret[3] = ret[1] + this.height;
		}

		return ret;
	}

	private void initPoints() {
		this.points = new int[4][3];
		int minX = this.x;
		int minY = this.y;
		int maxX = this.x + this.width;
		int maxY = this.y + this.height;
		int distance = 10;
		int halfWidth = Game.imagesToFlip[21].width >> 1;
		int centerX = minX + (maxX - minX >> 1);
		int centerY = minY + (maxY - minY >> 1);

		// The points sit on the diagonals 10 px from the centre, in the order top-left,
		// bottom-right, bottom-left, top-right, which is the order update() starts them.
		// Subtracting half of sheet 21's width centres each sprite: x 50 and width 20 give centre
		// 60, and with a half width of 8, point 0's x is 42.
		this.points[0][0] = centerX - distance - halfWidth;
		this.points[0][1] = centerY - distance - halfWidth;
		this.points[1][0] = centerX + distance - halfWidth;
		this.points[1][1] = centerY + distance - halfWidth;
		this.points[2][0] = centerX - distance - halfWidth;
		this.points[2][1] = centerY + distance - halfWidth;
		this.points[3][0] = centerX + distance - halfWidth;
		this.points[3][1] = centerY - distance - halfWidth;

		this.points[0][2] = 1;
	}
}
