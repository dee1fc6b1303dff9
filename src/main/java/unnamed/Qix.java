/*
 * Moves a 16-by-16 sprite around the board grid in random steps of one or two cells per axis. It
 * stays inside the grid and, when a board is given, off non-zero cells. spawn places it on a
 * random empty cell and draws new steps, and move advances it unless tracking is on. hitsTrail
 * reports whether a trail cell lies in a diamond nearby. The sprite is drawn 8 pixels up and left
 * of its grid position.
 */
package unnamed;

import com.siemens.mp.color_game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Qix extends Sprite {

	private static final int STEP = 2;

	private static final int SIZE = 70;

	private static final byte LIMIT = 45;

	private int deltaX;

	private int deltaY;

	public int posX;

	public int posY = 24;

	private Random random;

	public Qix(final Image image) {
		super(image, 16, 16);
		posX = 24;
		random = new Random();
	}

	public void update() {
	}

	private int randomStep(final Random random) {
		// Sign and size come from separate draws. The size draw gives 0, 1 or 2, and a size of 0
		// becomes +1 whatever the sign, so the result is always -2, -1, 1 or 2.
		final int direction = (Math.abs(random.nextInt() % 2) == 0 ? 1 : -1);
		int delta = Math.abs(random.nextInt() % 2 + 1) * direction;
		if (delta == 0)
			delta++;
		return delta;
	}

	public void spawn(final byte[] board) {
		try {
			int x = 0, y = 0;
			// Starts at cell (0,0) and keeps drawing random cells until the index lies inside the
			// board and the cell is 0.
			while ((x + y * GameCanvas.gridWidth) >= GameCanvas.gridWidth * GameCanvas.gridHeight
					|| board[x + y * GameCanvas.gridWidth] != 0) {
				x = posX = Math.abs(random.nextInt() % GameCanvas.gridWidth);
				y = posY = Math.abs(random.nextInt() % GameCanvas.gridHeight);
			}
			setPosition(posX - 8, posY - 8);

			deltaX = randomStep(random);
			deltaY = randomStep(random);
		} catch (Exception e) {
			System.out.println("qix position error: " + e.toString());
		}
	}

	public void move(final byte[] fixed, final boolean posTracking) {
		try {
			// With tracking on, the position is kept and only the sprite is placed again.
			if (!posTracking) {
				if (fixed == null) {
					while (posX + deltaX < 0 || posX + deltaX >= GameCanvas.gridWidth
							|| posY + deltaY < 0 || posY + deltaY >= GameCanvas.gridHeight) {
						deltaX = randomStep(random);
						deltaY = randomStep(random);
					}
					posX += deltaX;
					posY += deltaY;
				} else {
					// After 10000 rejected step pairs, the qix is respawned on a free cell, which
					// also draws fresh steps.
					int retry = 10000;
					while (posX + deltaX < 0
							|| posX + deltaX >= GameCanvas.gridWidth
							|| posY + deltaY < 0
							|| posY + deltaY >= GameCanvas.gridHeight
							|| ((posX + deltaX + (posY + deltaY) * GameCanvas.gridWidth) < GameCanvas.gridWidth
									* GameCanvas.gridHeight && fixed[posX + deltaX
									+ (posY + deltaY) * GameCanvas.gridWidth] != 0)) {
						deltaX = randomStep(random);
						deltaY = randomStep(random);
						if (--retry < 0) {
							spawn(fixed);
						}
					}
					posX += deltaX;
					posY += deltaY;
				}
			}
			setPosition(posX - 8, posY - 8);
		} catch (Exception e) {
			System.out.println("qix move error: " + e.toString());
		}
	}

	public boolean hitsTrail(final byte[] fixed) {
		int x, y, i, j, size, offset;
		try {
			// scan a diamond-shaped area around the qix for trail cells (value 2)
			for (i = 0; i < 15; i++) {
				// Row widths: i < 7 gives 2i+1 (1..13), i == 7 gives 15, i > 7 gives 29-2i (13..1).
				if (i < 7) {
					size = i * 2 + 1;
					offset = 7 - i;
				} else if (i > 7) {
					size = 29 - 2 * i;
					offset = i - 7;
				} else {
					size = 15;
					offset = 0;
				}
				// Rows run from posY-7 to posY+7, and the widest row (i = 7) spans posX-12 to
				// posX+2, so the diamond centers on column posX-5, not on posX.
				y = (posY - 8) + i + 1;
				x = (posX - 8) + offset - 1 - 3;
				for (j = 0; j < size; j++, x++) {
					if (x + y * GameCanvas.gridWidth > 0
							&& x + y * GameCanvas.gridWidth < GameCanvas.gridWidth * GameCanvas.gridHeight
							&& fixed[x + y * GameCanvas.gridWidth] == 2) {
						System.out.println(" x,y =");
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			System.out.println("qix hit error: " + e.toString());
		}
		return false;
	}

	public int getGridX() {
		return posX;
	}

	public int getGridY() {
		return posY;
	}
}
