/*
 * Runs a Qix-style game level by level on a Siemens color game canvas. The player steers a cursor
 * along the border and draws trails into open space, and closing a trail claims the side without
 * the Qix. The grid array is the game model, and paint both advances the game one tick and draws
 * it, painting claims into the off-screen background and pristine images. run queues itself
 * through callSerially to pace repaints by frame rate, the key handlers change direction and
 * state, and startLevel rebuilds each level. When the state reaches 8 (won) or 9 (game over), run
 * frees resources, records the level and score and switches screens.
 */
package unnamed;

import chix.Chix;

import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Vibrator;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Besides the named modes, state also takes 6 (right soft key released), 7 (level cleared), 8
 * (won) and 9 (game over); paint does nothing for 7 and above.
 */
public class GameCanvas extends com.siemens.mp.color_game.GameCanvas implements Runnable {

	/**
	 * modeStart and modeReady share the value 0, so either name tests the same state.
	 */
	public static final byte modeStart = 0;

	public static final byte modeReady = 0;

	public static final byte modePaused = 1;

	public static final byte modeLoading = 2;

	public static final byte modePlaying = 3;

	public static final byte modeDying = 4;

	public static final byte modeNone = -1;

	public static final byte modeCaught = 5;

	private static final int colorEdge = 4095;

	private static final int colorTrail = 867;

	private static final int colorWhite = 0x00FFFFFF;

	private static final int colorGray = 0xA3A3A3;

	/**
	 * The playable area is 78 x 78 cells. Two border rings on each side make the grid 82 x 82, and
	 * the 6084 inner cells are the base for the percentage.
	 */
	public static final int innerWidth = 78;

	public static final int innerHeight = 78;

	public static final int gridWidth = innerWidth + 4;

	public static final int gridHeight = innerHeight + 4;

	private static final byte frame0 = 0;

	private static final byte frame1 = 1;

	private static final byte frame2 = 2;

	private static final byte frame3 = 3;

	private static final byte frame4 = 4;

	private static final byte frame5 = 5;

	private static final byte frame6 = 6;

	private static final byte frame7 = 7;

	private static final byte frame8 = 8;

	private static final byte frame9 = 9;

	public static final int keyNone = 0;

	/**
	 * Raw key codes, compared with keyPressed's key directly rather than through getGameAction.
	 */
	private static final int keySoftRight = -4;

	public static final int keyFire = -5;

	private static final int keySoftLeft = -1;

	/**
	 * Reaching level 40 ends the game as won, and startLevel steps level back to 39, so the
	 * recorded level is the last one played.
	 */
	private static final byte lastLevel = 40;

	/**
	 * Percent needed to clear a level, picked by level % 4: levels 0, 4, 8 and so on need 70, and
	 * levels 3, 7 and so on need 85.
	 */
	private byte[] clearThresholds = new byte[] { 70, 75, 80, 85, };

	/**
	 * One row per level, 41 rows for levels 0 to 40. Each nonzero entry is an enemy type whose
	 * image is enemyImages[type - 1], and in every row the nonzero entries come first.
	 */
	private byte[][] levelEnemies = new byte[][] {

			{ 1, 0, 0, 0 }, { 1, 0, 0, 0 }, { 2, 0, 0, 0 },

			{ 1, 1, 0, 0 }, { 2, 1, 0, 0 }, { 2, 2, 0, 0 },

			{ 2, 2, 0, 0 }, { 2, 2, 0, 0 }, { 2, 2, 0, 0 },

			{ 3, 1, 0, 0 }, { 3, 1, 0, 0 }, { 3, 1, 0, 0 }, { 3, 1, 0, 0 },

			{ 3, 2, 0, 0 }, { 3, 2, 0, 0 }, { 3, 2, 0, 0 }, { 3, 2, 0, 0 },

			{ 3, 3, 0, 0 }, { 3, 3, 0, 0 }, { 3, 3, 0, 0 }, { 3, 3, 0, 0 },

			{ 2, 2, 1, 0 }, { 2, 2, 1, 0 }, { 2, 2, 1, 0 }, { 2, 2, 1, 0 },

			{ 2, 2, 2, 0 }, { 2, 2, 2, 0 }, { 2, 2, 2, 0 }, { 2, 2, 2, 0 },

			{ 3, 2, 2, 0 }, { 3, 2, 2, 0 }, { 3, 2, 2, 0 }, { 3, 2, 2, 0 },

			{ 3, 2, 1, 1 }, { 3, 2, 1, 1 }, { 3, 2, 1, 1 }, { 3, 2, 1, 1 },

			{ 3, 3, 2, 2 }, { 3, 3, 2, 2 }, { 3, 3, 2, 2 }, { 3, 3, 2, 2 }, };

	private Graphics screenGraphics;

	/**
	 * Off-screen board with the claimed picture and lines drawn in; paint copies it to the screen,
	 * either whole or only under each sprite.
	 */
	private Image background;

	private Image levelImage;

	/**
	 * Copy of background taken after each claim. Restoring it after a Qix hit erases the
	 * unfinished trail's lines, and the HUD uses its right strip as a backdrop.
	 */
	private Image pristineBackground;

	private ExtendedImage extendedImage;

	private Graphics backGraphics;

	private Graphics pristineGraphics;

	/**
	 * Canvas direction the cursor steps in while moving is set. Other codes stored here, such as
	 * the right soft key or FIRE, match no direction and leave the cursor where it is.
	 */
	private int moveDir;

	/**
	 * Set by a key press and cleared by any key release; while it is set, keyPressed ignores
	 * further keys.
	 */
	private boolean moving;

	/**
	 * Current game state, such as paused or playing
	 */
	private byte state;

	private int cursorX;

	private int cursorY;

	private byte lives;

	private byte tick;

	private int score;

	private int bonus;

	private byte percent;

	private byte phase;

	/**
	 * Levels cleared in this game; every fourth one adds a life.
	 */
	private byte clearCount;

	/**
	 * Set on level start, on deaths and on respawns, and cleared once more than 3000 ms have
	 * passed since stateTime. While it is true, neither the Qix nor the enemies can kill the
	 * cursor.
	 */
	private boolean flashing;

	private byte level;

	private Image lifeIcon;

	private Image digits;

	private Image letters;

	/**
	 * Row-major cells at index x + y * gridWidth: 0 open, 1 edge, 2 trail being drawn, 3 marks a
	 * flood fill in progress, 5 claimed.
	 */
	private byte[] grid;

	private Roamer[] enemies;

	private byte enemyCount;

    /**
     * Last edge cell the cursor stepped onto that BoardUtil.isSurrounded did not reject; the
     * cursor returns here after a Qix hit.
     */
    private int restartX;

    private int restartY;

	/**
	 * Asks the next paint to copy the whole background to the screen, instead of erasing only
	 * under the sprites.
	 */
	private boolean needsRedraw;

	/**
	 * Time of the last state change, used for the 3000 ms delays in paint and the 1500 ms wait
	 * before a cleared level accepts a key.
	 */
	private long stateTime;

	/**
	 * Created once and kept across levels; startLevel only respawns it.
	 */
	private Qix qix;

	public Game game;

	private boolean running;

	private short[] tempShorts;

	private short[] tempShortsB;

	private final int[] idleFrames = { frame0, frame1, frame2, frame3, frame4,
			frame5, frame6, frame7, };

	private final int[] flyFrames = { 8, 9, 10, 11, 12, 13, 14, 15, };

	/**
	 * Has 14 entries; paint stops drawing the cursor at index 13, the last one.
	 */
	private final int[] deathFrames = { 16, 17, 18, 19, 20, 21, 22, 23, 24,
			25, 26, 27, 28, 29, };

	private Sprite cursor;

	/**
	 * Each frame repeats three times, so the Qix, which uses this sequence, animates at a third of
	 * the tick rate.
	 */
	private final int[] walkFrames = { frame0, frame0, frame0, frame1, frame1,
			frame1, frame2, frame2, frame2, frame3, frame3, frame3, };

	/**
	 * An 18-pixel-wide strip drawn at x 88 that holds the percent, the threshold and the level; it
	 * is rebuilt only when hudDirty is set.
	 */
	private Image hudImage;

	private Graphics hudGraphics;

	private boolean hudDirty;

	/**
	 * Asks paint to copy hudImage to the screen and redraw the life icons.
	 */
	private boolean lifeDirty;

	/**
	 * Starts a new game at the given level with 3 lives and 0 score, builds that level and queues
	 * the first run call.
	 */
	public GameCanvas(byte levelNumber) {
		super(false);
		screenGraphics = getGraphics();
		game = Game.getInstance();
		try {
			lifeIcon = game.livesImage;
			digits = game.cifImage;
			letters = game.lettersImage;
			hudImage = Image.createImage(18, Game.SCREEN_HEIGHT);
			hudGraphics = hudImage.getGraphics();
		} catch (Exception e) {
		}
		level = levelNumber;
		lives = 3;
		score = 0;
		tick = 0;
		bonus = 0;
		phase = 0;
		clearCount = 0;
		cursor = game.playerSprite;
		startLevel();
		// One game loop serves every level, so a game end is handled once.
		Display.getDisplay(game.chix).callSerially(this);
	}

	/**
	 * Rebuilds the board for the current level and sets state to ready, with running false while
	 * it builds and true at the end. At lastLevel it instead sets state 8 and leaves running
	 * false, so run ends the game as won.
	 */
	private void startLevel() {
		running = false;
		if (level == lastLevel) {
			level--;
			state = 8;
			running = false;
			return;
		}
		percent = 0;
		Graphics g = null;
		tempShorts = null;
		tempShortsB = null;
		grid = null;
		extendedImage = null;
		levelImage = null;
		pristineBackground = null;
		background = null;
		// Dropping the old level's references before allocating the new ones lets System.gc
		// reclaim them first, so two levels are never held at once.
		for (int a = 0; a < enemyCount; a++) {
			enemies[a].collectGarbage();
			enemies[a] = null;
		}
		enemies = null;
		enemyCount = 0;
		System.gc();
		try {
			background = Image.createImage(Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
			// background and pristineBackground both start as copies of gs.png; levelImage, chosen
			// by level % game.levelCount, is the picture that claims reveal.
			Image img = Image.createImage(Game.RESOURCE_DIR + "gs.png");
			backGraphics = background.getGraphics();
			backGraphics.drawImage(img, 0, 0, 0);
			pristineBackground = Image.createImage(Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
			pristineGraphics = pristineBackground.getGraphics();
			pristineGraphics.drawImage(background, 0, 0, 0);
			levelImage = Image.createImage(Game.RESOURCE_DIR + level
					% game.levelCount + ".png");
		} catch (Exception e) {
			System.out.println("error loading background: " + e.toString());
		}
		System.gc();
		grid = new byte[gridWidth * gridHeight];
		for (int a = 0; a < gridWidth * gridHeight; a++) {
			grid[a] = 0;
		}
		// The two nested outlines mark columns and rows 0, 1, 80 and 81 as edge, leaving cells 2
		// to 79 open.
		fillRect(0, 0, gridWidth - 1, gridHeight - 1, (byte) 1);
		fillRect(1, 1, gridWidth - 2, gridHeight - 2, (byte) 1);
		if (qix == null) {
			qix = new Qix(game.qixImage);
		}
		qix.spawn(grid);
		qix.setFrameSequence(walkFrames);

		// The cursor starts mid-bottom at (41, 80), on the inner edge ring.
		setCursor(gridWidth / 2, innerHeight + 2);
		cursor.setFrameSequence(flyFrames);
		// Only nonzero types are counted, and each row lists them first, so slots 0 to enemyCount
		// - 1 each get an enemy.
		for (int a = 0; a < 4; a++) {
			if (levelEnemies[level][a] != 0) {
				enemyCount++;
			}
		}
		enemies = new Roamer[4];
		byte type = 0;
		int xStart = 0;
		int yStart = 0;
		Random r = new Random();
		for (int a = 0; a < enemyCount; a++) {
			type = levelEnemies[level][a];
			if (type == 0) {
				continue;
			}
			// enemies enter from the left, right or top edge
			switch (Math.abs(r.nextInt() % 3)) {
			case 0:
				xStart = 0;
				yStart = Math.abs(r.nextInt() % (gridHeight - 2));
				break;
			case 1:
				xStart = gridWidth - 2;
				yStart = Math.abs(r.nextInt() % (gridHeight - 2));
				break;
			case 2:
				xStart = Math.abs(r.nextInt() % (gridWidth - 2));
				yStart = 0;
				break;
			}
			// A start of 0 is nudged to 1, so each enemy starts on the inner ring at column 1,
			// column 80 or row 1. The random ranges stop at 80, so the value 81 tested here does
			// not occur.
			if (xStart == 0) {
				xStart += 1;
			} else if (xStart == gridWidth - 1) {
				xStart -= 1;
			}
			if (yStart == 0) {
				yStart += 1;
			} else if (yStart == gridHeight - 1) {
				yStart -= 1;
			}
			enemies[a] = new Roamer(game.enemyImages[type - 1], g,
					xStart, yStart, type);
		}
		System.gc();
        // The restart point starts at the top-left corner of the inner ring and moves only when
        // the cursor steps onto an edge cell.
        restartX = 1;
        restartY = 1;
		state = modeReady;
		needsRedraw = true;
		System.gc();
		stateTime = System.currentTimeMillis();
		flashing = true;
		moveDir = 0;
		moving = false;
		lifeDirty = true;
		hudDirty = true;
		needsRedraw = true;
		resetTimers();
		running = true;
		repaint();
	}

	/**
	 * Takes grid cells; the sprite is placed at the cell's column, with its top 5 pixels above the
	 * cell's row.
	 */
	public void setCursor(int x, int y) {
		cursorX = x;
		cursorY = y;
		cursor.setPosition(cursorX, cursorY - 5);
	}

	/**
	 * Draws the claimed percent, then one row lower the glyph 33 pixels into the digit strip, then
	 * the clear threshold followed by the glyph at offset 30. Each glyph is a 3 x 5 cell.
	 */
	public void drawStatus(Graphics g, int xPos, int yPos) {
		// percent
		drawNumber(g, percent, xPos + 3 - 1, yPos);
		yPos += 6;
		g.setClip(xPos + 4, yPos, 3, 5);
		g.drawImage(digits, xPos + 4 - 33, yPos, 0);
		yPos += 6;
		// threshold
		drawNumber(g, clearThresholds[level % clearThresholds.length], xPos,
				yPos);
		xPos += 9 - 1;
		g.setClip(xPos, yPos, 3, 5);
		g.drawImage(digits, xPos - 30, yPos, 0);
		g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
	}

	/**
	 * Shows one glyph by drawing the digit strip shifted left by digit * 3 under a 3 x 5 clip. A
	 * zero tens digit is skipped but its space is kept, so 7 lands at xPos + 4 like the 5 of 75.
	 */
	public void drawNumber(Graphics g, int number, int xPos, int yPos) {
		int tens = number / 10;
		int ones = number % 10;
		if (tens > 0) {
			g.setClip(xPos, yPos, 3, 5);
			g.drawImage(digits, xPos - tens * 3, yPos, 0);
		}
		xPos += 4;
		g.setClip(xPos, yPos, 3, 5);
		g.drawImage(digits, xPos - ones * 3, yPos, 0);
		g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
	}

	/**
	 * Only lowercase letters map to glyphs: the char minus 'a' picks the cell, so 'l' gives 11 and
	 * a shift of 33 pixels. Letters are spaced 4 pixels apart.
	 */
	public void drawLabel(Graphics g, String text, int xPos, int yPos) {
		int l = text.length();
		for (int a = 0; a < l; a++) {
			int c = text.charAt(a) - 97;
			g.setClip(xPos, yPos, 3, 5);
			g.drawImage(letters, xPos - c * 3, yPos, 0);
			xPos += 4;
		}
		g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
	}

	/**
	 * Runs one game tick and draws it, through repaint from run. The order is timed state changes,
	 * cursor movement and claiming, collisions, then the HUD and sprites. Claims are painted into
	 * background rather than onto g, so a full redraw follows each claim.
	 */
	public void paint(Graphics g) {
		if (state >= 7) {
			return;
		}
		// Drawn once through serviceRepaints in keyPressed, while the next level is being built.
		if (state == modeLoading) {
			g.drawImage(background, 0, 0, 0);
			g.drawImage(levelImage, 6, 1, 0);
			g.setFont(game.boldFont);
			g.setColor(0, 0, 0);
			g.drawString("Loading...", 90 / 2, 130 / 2,
					Graphics.HCENTER | Graphics.TOP);
			return;
		}
		if (!needsRedraw) {
			// erase only the areas under the sprites
			g.setClip(cursor.getX(), cursor.getY(), cursor.getWidth(),
					cursor.getHeight());
			g.drawImage(background, 0, 0, 0);
			for (int a = 0; a < enemyCount; a++) {
				g.setClip(enemies[a].getX(), enemies[a].getY(),
						enemies[a].getWidth(), enemies[a].getHeight());
				g.drawImage(background, 0, 0, 0);
			}
			try {
				g.setClip(qix.getX(), qix.getY(), 16, 16);
				g.drawImage(background, 0, 0, 0);
				g.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
				// The HUD strip begins at x 88, so a Qix whose 16-pixel box reaches past x 86 may
				// have been erased into it, and the HUD must be redrawn.
				if (qix.getX() + 16 > 86) {
					hudDirty = true;
				}
			} catch (Exception ex) {
				System.out.println("qix erase error: " + ex.toString());
			}
		} else {
			g.drawImage(background, 0, 0, 0);
			needsRedraw = false;
			hudDirty = true;
		}
		if (state == modeReady) {
			// stateTime is not reset here, so the flashing set below also ends in this same tick.
			if (System.currentTimeMillis() - stateTime > 3000) {
				flashing = true;
				cursor.setFrameSequence(flyFrames);
				state = modePlaying;
				needsRedraw = true;
			}
		}
		if (state == modeDying) {
			// After 3000 ms of the death animation a life is taken. At zero lives, state 9 with
			// running false lets run end the game.
			if (System.currentTimeMillis() - stateTime > 3000) {
				lives--;
				if (lives == 0) {
					state = 9;
					running = false;
					return;
				}
				flashing = true;
				// remove the unfinished trail
				for (int a = 0; a < innerWidth; a++) {
					for (int b = 0; b < innerHeight; b++) {
						int index = (a + 2) * gridWidth + b + 2;
						if (grid[index] == 2) {
							grid[index] = 0;
						}
					}
				}
				// Restoring from the snapshot erases the trail lines drawn since the last claim.
				backGraphics.drawImage(pristineBackground, 0, 0, 0);
				needsRedraw = true;
				hudDirty = true;
				state = modePlaying;
				// The cursor reappears on the recorded edge cell, and the fresh stateTime gives
				// 3000 ms of protection.
				setCursor(restartX, restartY);
				cursor.setFrameSequence(flyFrames);
				cursor.setVisible(true);
				stateTime = System.currentTimeMillis();
			}
		}
		// A catch by an enemy (5) or a release of the right soft key (6) takes a life after 3000
		// ms; the trail and the cursor position are kept.
		if (state == modeCaught || state == 6) {
			if (System.currentTimeMillis() - stateTime > 3000) {
				flashing = true;
				cursor.setFrameSequence(flyFrames);
				cursor.setVisible(true);
				stateTime = System.currentTimeMillis();
				lives--;
				// State 6 ends the game here, whatever lives remain.
				if (lives == 0 || state == 6) {
					state = 9;
					running = false;
					return;
				} else {
					state = modePlaying;
				}
				hudDirty = true;
			}
		}
		if (flashing) {
			if (System.currentTimeMillis() - stateTime > 3000) {
				flashing = false;
				cursor.setFrameSequence(idleFrames);
			}
		}
		// put the cursor back on the border when it is off the contour
		if (grid[cursorX + cursorY * gridWidth] == 2
				|| grid[cursorX + cursorY * gridWidth] == 1) {
			;
		} else {
			setCursor(gridWidth / 2, innerHeight + 2);
		}
		int tx = 0;
		int ty = 0;
		// Each tick moves 2 cells in the held direction, and the target is then clamped to 1..80,
		// the inner ring.
		if (moving) {
			switch (moveDir) {
			case Canvas.UP:
				ty = -2;
				break;
			case Canvas.DOWN:
				ty = 2;
				break;
			case Canvas.LEFT:
				tx = -2;
				break;
			case Canvas.RIGHT:
				tx = 2;
				break;
			}
		}
		int tCursorX = cursorX + tx;
		int tCursorY = cursorY + ty;
		if (tCursorX < 1) {
			tCursorX = 1;
		} else if (tCursorX > gridWidth - 2) {
			tCursorX = gridWidth - 2;
		}
		if (tCursorY < 1) {
			tCursorY = 1;
		} else if (tCursorY > gridHeight - 2) {
			tCursorY = gridHeight - 2;
		}
		if (state == modePlaying) {
			boolean movable = true;
			int lineColor = colorEdge;
			byte type = 1;
			byte cell = grid[cursorX + cursorY * gridWidth];
			byte targetCell = grid[tCursorX + tCursorY * gridWidth];
			// A claimed cell two steps away shortens the step to one cell, so the cursor can still
			// reach the edge cell between. If that cell is claimed too, the 5 branch below blocks
			// the move.
			if (targetCell == 5) {
				if (tx > 0) {
					tCursorX--;
				} else if (tx < 0) {
					tCursorX++;
				} else if (ty > 0) {
					tCursorY--;
				} else if (ty < 0) {
					tCursorY++;
				}
				targetCell = grid[tCursorX + tCursorY * gridWidth];
			}
			if (targetCell == 0) {
				lineColor = colorTrail;
				type = 2;
			} else if (targetCell == 1 && cell == 2) {
				int openCells = 0;
				fillSegment(cursorX, cursorY, tCursorX, tCursorY, (byte) 2);
				type = 1;
				lineColor = colorEdge;
				// find an open cell beside the trail to start the fill from
				int sx = -1;
				int sy = -1;
				// The seed lies across the direction of travel: above or below for a horizontal
				// step, left or right for a vertical one.
				if (tx != 0) {
					sx = cursorX;
					if (grid[cursorX + (cursorY - 1) * gridWidth] == 0) {
						sy = cursorY - 1;
					} else if (grid[cursorX + (cursorY + 1) * gridWidth] == 0) {
						sy = cursorY + 1;
					}
				} else {
					sy = cursorY;
					if (grid[cursorX - 1 + cursorY * gridWidth] == 0) {
						sx = cursorX - 1;
					} else if (grid[cursorX + 1 + cursorY * gridWidth] == 0) {
						sx = cursorX + 1;
					}
				}
				// Without an open cell beside the trail nothing is flooded, but the loop below still
				// turns the trail into edge and counts the open cells.
				{
					// Check if the Qix is in the area being claimed
					int targetCellIndex = -4 + (qix.posY + 1) * gridWidth;
					// The Qix probe cell is 4 columns left of and 1 row below the Qix's grid
					// position, with values under 2 raised to 2 and values past the grid pulled
					// back to 79. Which side of the trail it lands on decides what gets claimed.
					int targetX = qix.getGridX() - 4;
					if (targetX < 2) {
						targetX = 2;
					} else if (targetX >= gridWidth) {
						targetX = gridWidth - 3;
					}
					int targetY = qix.getGridY() + 1;
					if (targetY < 2) {
						targetCellIndex = targetX + gridWidth * 2;
					} else if (targetY >= gridHeight) {
						targetCellIndex = targetX + gridWidth
								* (gridHeight - 3);
					} else {
						targetCellIndex = targetX + gridWidth * targetY;
					}
					if (sx > 0 && sy > 0) {
						floodFill(sx, sy, (byte) 3);
					}
					int claimType;
					int openType;
					// If the fill reached the probe, the flooded region is the Qix's side: the
					// other open cells (0) are claimed and the flooded ones (3) stay open.
					// Otherwise the flooded region itself is claimed.
					if (grid[targetCellIndex] == 3) {
						claimType = 0;
						openType = 3;
					} else {
						claimType = 3;
						openType = 0;
					}
					int blockHeight = 0;
					int blockTop = 0;
					int blockWidth = 0;
					// White stays the drawing colour for the whole loop, so trail cells that turn
					// into edge are plotted as white points.
					backGraphics.setColor(255, 255, 255);
					// Walks each column a top to bottom. Each run of claimed cells to the right is
					// set to 5, so later columns skip it. Consecutive rows of equal width are stacked
					// into one rectangle and copied from levelImage in a single clipped draw.
					for (int a = 0; a < innerWidth; a++) {
						// index starts one row above row 2 and moves down before each test, so it
						// visits rows 2 to 79 of column a + 2.
						int index = a + 2 + gridWidth;
						for (int b = 0; b < innerHeight; b++) {
							index += gridWidth;
							if (grid[index] == claimType) {
								// cells on the player's side are claimed and
								// drawn in blocks of equal width
								grid[index] = 5;
								if (blockHeight == 0) {
									blockTop = b;
									blockWidth = 1;
									blockHeight = 1;
									// A run stops at the first cell that is not claimType, at the
									// latest at the edge ring, whose cells are never 0 or 3.
									for (int i = index + 1; grid[i] == claimType; i++) {
										grid[i] = 5;
										blockWidth++;
									}
								} else {
									int rowWidth = 1;
									for (int i = index + 1; grid[i] == claimType; i++) {
										grid[i] = 5;
										rowWidth++;
									}
									// For example, a width-4 block over rows 10 to 12 grows with a
									// width-4 run at row 13. A width-5 run, or a run at row 15,
									// first flushes the block.
									if (rowWidth == blockWidth && b == blockTop + blockHeight) {
										blockHeight++;
									} else {
										// Grid cell (x, y) maps to screen pixel (x + 4, y - 1),
										// matching levelImage drawn at (6, 1) for cell (2, 2).
										backGraphics.setClip(a + 2 + 4,
												blockTop + 2 - 1, blockWidth, blockHeight);
										backGraphics.drawImage(levelImage,
												6, 1, 0);
										blockTop = b;
										blockHeight = 1;
										blockWidth = rowWidth;
									}
								}
							} else if (grid[index] == openType) {
								// cells on the Qix's side stay open and are
								// counted
								grid[index] = 0;
								openCells++;
							} else if (grid[index] == 2) {
								grid[index] = 1;
								backGraphics.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
								backGraphics.drawLine(a + 2 + 4, b + 2 - 1,
										a + 2 + 4, b + 2 - 1);
							}
						}
						// An open block is flushed at the end of each column, because a block only
						// stacks runs that start in one column.
						if (blockHeight == 0) {
							;
						} else {
							backGraphics.setClip(a + 2 + 4, blockTop + 2 - 1,
									blockWidth, blockHeight);
							backGraphics.drawImage(levelImage, 6, 1, 0);
							blockHeight = 0;
						}
					}
					backGraphics.setClip(0, 0, Game.SCREEN_WIDTH, Game.SCREEN_HEIGHT);
					// The snapshot now includes this claim, so a later death restores to it and
					// not to an older board.
					pristineGraphics.drawImage(background, 0, 0, 0);
				}
				// claimed percentage of the inner area
				int newPercent = 100 - openCells * 100 / (innerWidth * innerHeight);
				// difference is the gain since the last claim. Going from 20 to 45 percent scores
				// 25 * 10 + 2 * 500 = 1250.
				int difference = newPercent - percent;
				percent = (byte) newPercent;
				// every full ten percent gained earns a bonus
				score += difference * 10 + difference / 10 * 500;
				// Reaching the threshold draws the whole level picture straight to the screen and
				// sets state 7, and paint then draws nothing until keyPressed starts the next
				// level. Every fourth clear adds a life, up to 10.
				if (percent >= clearThresholds[level
						% clearThresholds.length]) {
					game.playSound(SoundPlayer.COMPLETE);
					state = 7;
					clearCount++;
					if (clearCount % 4 == 0) {
						if (lives < 10) {
							lives++;
						}
					}
					g.drawImage(background, 0, 0, 0);
					g.drawImage(levelImage, 6, 1, 0);
					stateTime = System.currentTimeMillis();
					return;
				}
				needsRedraw = true;
				game.playSound(SoundPlayer.SHAPE);
			} else if (targetCell == 1) {
				// A step along the edge is refused when BoardUtil.isSurrounded reports the target
				// cell; otherwise the target becomes the restart point.
				if (BoardUtil.isSurrounded(grid, tCursorX, tCursorY)) {
					movable = false;
				} else {
					restartX = tCursorX;
					restartY = tCursorY;
				}
			} else if (targetCell == 5) {
				movable = false;
			} else if (cell == 2 && targetCell == 2) {
				movable = true;
			}
			// This check runs after the chain above, so any step onto trail is refused, including
			// a step along the trail itself.
			if (targetCell == 2) {
				movable = false;
			}
			if (movable) {
				if (!(cursorX == tCursorX && cursorY == tCursorY)) {
					if (state != 7) {
						// Cells are written with type but never over an edge cell, so the edge
						// cell a trail leaves from keeps its value.
						fillSegmentExcept(cursorX, cursorY, tCursorX,
								tCursorY, type, (byte) 1);
						if (targetCell == 1) {
							;
						} else {
							// Lines start one cell past the cursor, whose own cell is already
							// drawn, with the same (x + 4, y - 1) offset; a step onto an edge
							// draws nothing.
							if (tx == 0) {
								if (ty > 0) {
									drawColoredLine(4 + cursorX,
											-1 + (cursorY + 1), 4 + tCursorX,
											-1 + tCursorY, (short) lineColor);
								} else if (ty < 0) {
									drawColoredLine(4 + cursorX,
											-1 + (cursorY - 1), 4 + tCursorX,
											-1 + tCursorY, (short) lineColor);
								}
							} else if (tx > 0) {
								drawColoredLine(4 + (cursorX + 1),
										-1 + cursorY, 4 + tCursorX,
										-1 + tCursorY, (short) lineColor);
							} else if (tx < 0) {
								drawColoredLine(4 + (cursorX - 1),
										-1 + cursorY, 4 + tCursorX,
										-1 + tCursorY, (short) lineColor);
							}
						}
					}
				}
				setCursor(tCursorX, tCursorY);
			}
			// Detection for the Qix touching the trail
			if (!flashing) {
				if (qix.hitsTrail(grid)) {
					if (game.paused) {
						Vibrator.triggerVibrator(500);
					}
					state = modeDying;
					game.playSound(SoundPlayer.EXPLOSION);
					cursor.setFrameSequence(deathFrames);
					flashing = true;
					stateTime = System.currentTimeMillis();
				}
			}
		}
		// Enemies move in every state except ready and paused. getMode gives the steps per tick,
		// and each step is tested for a hit.
		if (state != modePaused && state != modeReady) {
			boolean allCollide = false;
			for (int a = 0; a < enemyCount; a++) {
				for (int n = enemies[a].getMode(); n > 0; n--) {
					enemies[a].move(grid);
					// Coordinates are compared with their lowest bit cleared, so a hit means
					// sharing a 2 x 2 block. For example, the cursor at (41, 80) and an enemy at
					// (40, 81) both reduce to (40, 80).
					allCollide |= (cursorX & ~1) == (enemies[a].getGridX() & ~1)
							&& (cursorY & ~1) == (enemies[a].getGridY() & ~1);
				}
			}
			if (allCollide) {
				if (!flashing) {
					state = modeCaught;
					game.playSound(SoundPlayer.EXPLOSION);
					cursor.setFrameSequence(deathFrames);
					flashing = true;
					if (game.paused) {
						Vibrator.triggerVibrator(500);
					}
					stateTime = System.currentTimeMillis();
				}
			}
		}
		if (hudDirty) {
			// Drawing pristineBackground at -88 shows its strip from x 88 as the HUD's backdrop.
			hudGraphics.drawImage(pristineBackground, -(87 - 5 + 6), 0, 0);
			drawStatus(hudGraphics, 0, 5);
			drawLabel(hudGraphics, "lvl", 0, 25 + 7);
			drawNumber(hudGraphics, level, 1, 32 + 7);
			hudDirty = false;
			lifeDirty = true;
		}
		if (lifeDirty) {
			g.drawImage(hudImage, (87 - 5 + 6), 0, 0);
			lifeDirty = false;
			// At most five life icons are drawn, stacked upward from y 73 in 6-pixel steps, even
			// though lives can reach 10.
			for (int a = 0; a < lives; a++) {
				if (a >= 5) {
					break;
				}
				g.drawImage(lifeIcon, 2 + 86 + 6, 78 - 5 - a * 6, 0);
			}
		}
		// Index 13 is only reached in the death sequence. From then on the cursor stops animating
		// and is not drawn until a new sequence is set.
		if (cursor.getFrame() != 13) {
			cursor.nextFrame();
			cursor.paint(g);
		}
		for (int a = 0; a < enemyCount; a++) {
			enemies[a].nextFrame();
			enemies[a].paint(g);
		}
		if (state > modePaused) {
			// qix.move gets true only in the ready and paused states, 0 and 1.
			qix.move(grid, false);
		} else {
			qix.move(grid, true);
		}
		qix.paint(g);
		qix.nextFrame();
		if (state == modePaused) {
			g.setColor(0, 0, 0);
			g.setFont(game.boldFont);
			g.drawString("Pause", 45, 37, Graphics.HCENTER | Graphics.TOP);
		}
		if (state == modePaused || state == modeReady) {
			g.setColor(0, 0, 0);
			g.setFont(game.boldFont);
			g.drawString("Level " + level, 45, 10,
					Graphics.HCENTER | Graphics.TOP);
			g.drawString("Score " + score, 45, 63,
					Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Drops the game's references before the result screen, calling qix.update first. A later
	 * paint does no harm, since it returns at once for state 8 and above.
	 */
	private void releaseResources() {
		grid = null;
		if (qix != null) {
			qix.update();
			qix = null;
		}
		for (int a = 0; a < enemyCount; a++) {
			enemies[a].collectGarbage();
			enemies[a] = null;
		}
		enemies = null;
		if (cursor != null) {
			cursor = null;
		}
		tempShorts = null;
		tempShortsB = null;
		clearThresholds = null;
		levelEnemies = null;
		digits = null;
		letters = null;
		hudImage = null;
		System.gc();
	}

	/**
	 * In play, keys 2, 4, 6 and 8 and the game actions steer, 1 and 3 lower and raise
	 * game.frameRate, and the left soft key pauses. The right soft key starts a move that matches
	 * no direction.
	 */
	public void keyPressed(int key) {
		int action = getGameAction(key);
		if (moving) {
			return;
		}
		moveDir = 0;
		if (state == modePlaying) {
			switch (key) {
			case keySoftRight:
				moveDir = keySoftRight;
				moving = true;
				break;
			case keySoftLeft:
				moveDir = keySoftLeft;
				state = modePaused;
				break;
			case KEY_NUM1:
				// Key 1 never takes frameRate below 1, which keeps 1000 / frameRate in run
				// defined.
				if (game.frameRate > 1) {
					game.frameRate--;
				}
				moveDir = 0;
				moving = false;
				break;
			case KEY_NUM2:
				moveDir = Canvas.UP;
				moving = true;
				break;
			case KEY_NUM3:
				game.frameRate++;
				moveDir = 0;
				moving = false;
				break;
			case KEY_NUM4:
				moveDir = Canvas.LEFT;
				moving = true;
				break;
			case KEY_NUM5:
				break;
			case KEY_NUM6:
				moveDir = Canvas.RIGHT;
				moving = true;
				break;
			case KEY_NUM8:
				moveDir = Canvas.DOWN;
				moving = true;
				break;
			default:
				// FIRE is stored as moveDir but moves nothing, and GAME_A steers up.
				switch (action) {
				case Canvas.DOWN:
				case FIRE:
				case RIGHT:
				case UP:
				case LEFT:
					moveDir = action;
					moving = true;
					break;
				case GAME_A:
					moveDir = UP;
					moving = true;
					break;
				default:
				}
			}
		} else if (state == modePaused) {
			// Resuming forces a full redraw, which also removes the pause text.
			if (key == keySoftLeft) {
				state = modePlaying;
				needsRedraw = true;
			}
		} else if (state == 7) {
			// After 1500 ms any key shows the loading screen at once through repaint and
			// serviceRepaints, before the slower startLevel runs; startLevel handles the step past
			// the last level.
			if (System.currentTimeMillis() - stateTime > 1500) {
				state = modeLoading;
				repaint();
				serviceRepaints();
				level++;
				startLevel();
				needsRedraw = true;
				return;
			}
		}
	}

	public void keyReleased(int key) {
		// releasing this key makes the player give up a life
		moving = false;
		// Releasing the right soft key sets state 6 in any state, and paint turns that into game
		// over after 3000 ms.
		if (key == keySoftRight) {
			state = 6;
			game.playSound(SoundPlayer.EXPLOSION);
			cursor.setFrameSequence(deathFrames);
			flashing = true;
			needsRedraw = true;
			stateTime = System.currentTimeMillis();
		}
	}

	private void drawColoredLine(int x1, int y1, int x2, int y2, short color) {
		// Draws into background and not onto the screen, so the line shows at the next copy of
		// background.
		backGraphics.setColor(color);
		backGraphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fills the cells pix1 to pix2 of the given row, both inclusive
	 */
	private void fillRow(int row, int pix1, int pix2, byte type) {
		int a = row * gridWidth;
		int i = pix1;
		// The ends may come in either order; they are swapped so the loop runs left to right.
		if (pix1 > pix2) {
			pix1 = pix2;
			pix2 = i;
		}
		for (i = pix1; i <= pix2; i++) {
			grid[a + i] = type;
		}
	}

	/**
	 * Fills the cells pix1 to pix2 of the given row, both inclusive, leaving
	 * cells of exceptType alone
	 */
	private void fillRowExcept(int row, int pix1, int pix2, byte type,
			byte exceptType) {
		int a = row * gridWidth;
		int i = pix1;
		if (pix1 > pix2) {
			pix1 = pix2;
			pix2 = i;
		}
		for (i = pix1; i <= pix2; i++) {
			if (grid[a + i] != exceptType) {
				grid[a + i] = type;
			}
		}
	}

	/**
	 * Fills the rows pix1 to pix2 of the given column, both inclusive
	 */
	private void fillColumn(int column, int pix1, int pix2, byte type) {
		int i = pix1;
		if (pix1 > pix2) {
			pix1 = pix2;
			pix2 = i;
		}
		int a = pix1 * gridWidth;
		for (i = pix1; i <= pix2; i++) {
			grid[a + column] = type;
			a += gridWidth;
		}
	}

	/**
	 * Fills the rows pix1 to pix2 of the given column, both inclusive, leaving
	 * cells of exceptType alone
	 */
	private void fillColumnExcept(int column, int pix1, int pix2, byte type,
			byte exceptType) {
		int i = pix1;
		if (pix1 > pix2) {
			pix1 = pix2;
			pix2 = i;
		}
		int a = pix1 * gridWidth;
		for (i = pix1; i <= pix2; i++) {
			if (grid[a + column] != exceptType) {
				grid[a + column] = type;
			}
			a += gridWidth;
		}
	}

	/**
	 * Marks the outline of the rectangle, corners included, and leaves its inside untouched.
	 */
	private void fillRect(int left, int top, int right, int bottom, byte type) {
		fillRow(top, left, right, type);
		fillRow(bottom, left, right, type);
		fillColumn(left, top, bottom, type);
		fillColumn(right, top, bottom, type);
	}

	/**
	 * Fill a line between cell pixels determined by the starting vertex
	 * locations, start and end
	 */
	private void fillSegment(int startX, int startY, int endX, int endY,
			byte type) {
		// The pair counts as a row when the x values differ and as a column otherwise, so a
		// diagonal pair is filled along row startY.
		if (startX != endX) {
			fillRow(startY, startX, endX, type);
		} else {
			fillColumn(startX, startY, endY, type);
		}
	}

	/**
	 * Fill a line between cell pixels determined by the starting vertex
	 * locations, start and end
	 */
	private void fillSegmentExcept(int startX, int startY, int endX, int endY,
			byte type, byte exceptionType) {
		if (startX != endX) {
			fillRowExcept(startY, startX, endX, type, exceptionType);
		} else {
			fillColumnExcept(startX, startY, endY, type, exceptionType);
		}
	}

	/**
	 * Scanline fill of the start cell's region with newType. It stretches the start row left and
	 * right to the first differing cells, then passes each matching cell of the rows above and
	 * below to floodFillScan. Nothing checks bounds, so the region must be enclosed by other
	 * values, and newType must differ from the region's value.
	 */
	private void floodFill(int startX, int startY, byte newType) {
		int count = 0;
		// find contiguous pixels
		int i = startX + startY * gridWidth;
		byte type = grid[i];
		// move to left ..
		while (grid[i - 1] == type) {
			i--;
			startX--;
		}
		// fill first row .. to right
		int end = i;
		while (grid[end] == type) {
			grid[end] = newType;
			end++;
			count++;
		}
		// move up ..
		i -= gridWidth;
		// A cell filled by an earlier call in this loop no longer matches type, so each run above
		// is entered only once.
		for (int x = 0; x < count; x++) {
			if (grid[i + x] == type) {
				floodFillScan(startX + x, startY - 1, newType, startX, count,
						true);
			}
		}
		// move down ..
		i += gridWidth * 2;
		for (int x = 0; x < count; x++) {
			if (grid[i + x] == type) {
				floodFillScan(startX + x, startY + 1, newType, startX, count,
						false);
			}
		}
	}

	/**
	 * 
	 * @param startX
	 *            x-location to start at
	 * @param y
	 *            y-location to start at
	 * @param newType
	 *            type to draw with
	 * @param lastStart
	 *            start of the row this scan came from
	 * @param lastRowLength
	 *            length of the row this scan came from
	 * @param goUp
	 *            whether the scan goes upwards
	 */
	private void floodFillScan(int startX, int y, byte newType, int lastStart,
			int lastRowLength, boolean goUp) {
		int count = 0;
		// find contiguous pixels
		int i = startX + y * gridWidth;
		byte type = grid[i];
		// move to left ..
		while (grid[i - 1] == type) {
			i--;
			startX--;
		}
		// fill first row .. to right
		int end = i;
		while (grid[end] == type) {
			grid[end] = newType;
			end++;
			count++;
		}
		// The row ahead is scanned across the whole run. The row back toward the parent is scanned
		// only where this run reaches past the parent's span; for example, with parent span 10..14
		// and this run 8..16, only cells 8, 9, 15 and 16 are checked.
		if (goUp) {
			// keep going up ..
			i -= gridWidth;
			for (int x = 0; x < count; x++) {
				if (grid[i + x] == type) {
					floodFillScan(startX + x, y - 1, newType, startX, count,
							true);
				}
			}
			// .. and down at the ends of the row
			i += gridWidth * 2;
			for (int x = 0; x < lastStart - startX; x++) {
				if (grid[i + x] == type) {
					floodFillScan(startX + x, y + 1, newType, startX, count,
							false);
				}
			}
			for (int x = lastStart + lastRowLength - startX; x < count; x++) {
				if (grid[i + x] == type) {
					floodFillScan(startX + x, y + 1, newType, startX, count,
							false);
				}
			}
			return;
		}
		// up at the ends of the row ..
		i -= gridWidth;
		for (int x = 0; x < lastStart - startX; x++) {
			if (grid[i + x] == type) {
				floodFillScan(startX + x, y - 1, newType, startX, count, true);
			}
		}
		for (int x = lastStart + lastRowLength - startX; x < count; x++) {
			if (grid[i + x] == type) {
				floodFillScan(startX + x, y - 1, newType, startX, count, true);
			}
		}
		// .. and keep going down
		i += gridWidth * 2;
		for (int x = 0; x < count; x++) {
			if (grid[i + x] == type) {
				floodFillScan(startX + x, y + 1, newType, startX, count,
						false);
			}
		}
	}

	/**
	 * Pauses or resumes the game.
	 * 
	 * @param paused
	 *            whether the game is paused
	 */
	public void setPaused(boolean paused) {
		if (paused) {
			// Only a level in play or about to start is paused; a death, a cleared level or the
			// game's end goes on when the canvas is shown again.
			if (state == modeReady || state == modePlaying) {
				state = modePaused;
			}
		} else {
			// Unpausing sets play whatever the current state is.
			state = modePlaying;
		}
	}

	public void showNotify() {
	}

	public void hideNotify() {
		// Leaving the screen pauses the game; showNotify does not resume it, so play resumes only
		// through the left soft key.
		setPaused(true);
	}

	public void resetTimers() {
	}

	/**
	 * One step of the game loop, run on the event thread through callSerially. While running, it
	 * requests a repaint, sleeps the rest of the 1000 / frameRate ms period (100 ms at a frameRate
	 * of 10, less the time the call took) and queues itself again. With running false it ends the
	 * game once for state 8 or 9, and otherwise stops queueing.
	 */
	public void run() {
		if (running) {
			int delay = 1000 / game.frameRate;
			long a = System.currentTimeMillis();
			repaint();
			int wait = (int) (System.currentTimeMillis() - a);
			if (wait < delay) {
				try {
					Thread.sleep(delay - wait);
				} catch (Exception ex) {
					System.out.println("ex");
				}
			}
			// callSerially runs this after pending repaints are serviced, so a tick's paint
			// finishes before the next tick is queued.
			Display.getDisplay(game.chix).callSerially(this);
		} else if (state >= 8) {
			// The level is stored as both the maximum reached and the selected level, the score
			// goes to chix, and the next screen is chosen by state: 8 won, 9 game over.
			releaseResources();
			ScoreStore scores = new ScoreStore();
			scores.updateMaxLevel(level);
			scores.setSelectedLevel(level);
			scores.close();
			scores = null;
			game.chix.score = score;
			game.chix.loadProgress();
			if (state == 8) {
				game.chix.showScreen(Chix.SCREEN_WON);
			} else {
				game.chix.showScreen(Chix.SCREEN_GAME_OVER);
			}
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				System.out.println("ex");
			}
		}
	}
}
