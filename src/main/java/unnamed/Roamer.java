package unnamed;

import com.siemens.mp.color_game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Roamer extends Sprite {
	private byte mode;
	private long posX; // fixed point, converted with FixedPoint.toInt
	private long posY; // fixed point, converted with FixedPoint.toInt
	private int dirX;
	private int dirY;
	public Roamer(Image img, Graphics g, int x, int y, byte mode) {
		super(img, 8, 8);
		this.mode=mode;
		this.posX=FixedPoint.fromParts(1,x,0);
		this.posY=FixedPoint.fromParts(1,y,0);
		// start in a random direction
		this.randomizeDirection();
		// The sprite is drawn 5 pixels above the logical position; each move keeps the same
		// offset.
		super.setPosition(x,y-5);
	}	
	
	private void randomizeDirection(){
		try {
			int ix=FixedPoint.toInt(this.posX);
			int iy=FixedPoint.toInt(this.posY);
			Random r = new Random();
			// Columns 0 and 81 only allow vertical movement.
			if (ix==0 || ix==81 || (Math.abs(r.nextInt()%2)!=1 && iy!=0 && iy!=81) ) { // ver
				this.dirX=0;
				if (this.dirY==Math.abs(r.nextInt()%2)) {
					this.dirY=-1;
				} else {
					this.dirY=1;
				}
			} else { // hor
				this.dirY=0;
				if (this.dirX==r.nextInt()%2) {
					this.dirX=-1;
				} else {
					this.dirX=1;
				}
			}
		} catch (Exception e) {
			// don't do anything;
		}
	}
	/**
	 * @param free 82*82 board, row by row; the roamer only moves onto cells equal to 1
	 */
	public void move (byte[] free) {
		try {
			int xPos=FixedPoint.toInt(this.posX);
			int yPos=FixedPoint.toInt(this.posY);
			// original direction, restored when turning does not work
			int dX = this.dirX;
			int dY = this.dirY;
			// Cells are indexed x + y*82; for example, x=3, y=2 moving right gives 4 + 2*82 = 168.
			int nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
			// When surrounded, the roamer tries one turn, moves without the random search below,
			// and returns early.
			if (BoardUtil.isSurrounded(free, xPos, yPos)) {
				if (this.dirX != 0) { // moving horizontally, try to turn down or up
					this.dirX = 0; this.dirY = 1;
					nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					// At row 80 a downward turn would leave the 1..80 range, so it turns up
					// instead.
					if (free[nextPos] != 1 || yPos==80) {
						this.dirY = -1;
						nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					}
				} else { // moving vertically, try right or left
					this.dirY = 0; this.dirX = 1;
					nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					if (free[nextPos] != 1 || xPos==80) {
						this.dirX = -1;
						nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					}
				}
				// If the turn target is not 1 or lies below index 1, the saved original direction
				// is kept.
				if (free[nextPos] != 1 || (xPos+this.dirX<1) || (yPos+this.dirY<1) ) { //turning also doesn't work (or borders), so use original direction
					this.dirX = dX;
					this.dirY = dY;
				}
				switch (this.dirX) {
				// Each call moves half a cell, so crossing one cell takes two calls.
				case -1: this.posX += FixedPoint.MINUS_ONE/2; break;
				case 1:	 this.posX += FixedPoint.ONE/2; break;
				case 0:  this.posX += FixedPoint.ZERO/2; break;
				}
				switch (this.dirY) {
				case -1: this.posY += FixedPoint.MINUS_ONE/2; break;
				case 1:	 this.posY += FixedPoint.ONE/2; break;
				case 0:  this.posY += FixedPoint.ZERO/2; break;
				}
		        super.setPosition(FixedPoint.toInt(this.posX), FixedPoint.toInt(this.posY) - 5);
				return;
			}
			
			boolean border;
			// The next cell is a border when either coordinate would leave 1..80.
			border = xPos+this.dirX<1 || xPos+this.dirX>80 || yPos+this.dirY<1 || yPos+this.dirY>80;
			if (border || (free[nextPos] != 1) || BoardUtil.isSurrounded(free, xPos + this.dirX, yPos + this.dirY)) {
				if (this.dirX != 0) { // moving horizontally, try to turn down or up
					this.dirX = 0; this.dirY = 1;
					nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					if (free[nextPos] != 1 || BoardUtil.isSurrounded(free, xPos + this.dirX, yPos + this.dirY)) {
						this.dirY = -this.dirY;
						nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					}
				} else { // moving vertically, try right or left
					this.dirY = 0; this.dirX = 1;
					nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					if (free[nextPos] !=1 || BoardUtil.isSurrounded(free, xPos + this.dirX, yPos + this.dirY)) {
						this.dirX = -this.dirX;
						nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
					}
				}
				// At a border the turned direction is kept even if its target is surrounded.
				if (!border && BoardUtil.isSurrounded(free, xPos + this.dirX, yPos + this.dirY)) {
					//turning also doesn't work (or borders), so use original direction
					this.dirX = dX;
					this.dirY = dY;
					nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
				}
			}

			// The loop only ends once a neighbouring cell holds 1, so the current cell needs at
			// least one such neighbour.
			while(free[nextPos] != 1) {
				// pick a new random direction until the next cell is 1
				this.randomizeDirection();
				nextPos = xPos+this.dirX + (yPos+this.dirY)*GameCanvas.gridWidth;
			}
			//move to next
			switch (this.dirX) {
			case -1: this.posX += FixedPoint.MINUS_ONE/2; break;
			case 1:	 this.posX += FixedPoint.ONE/2; break;
			case 0:  this.posX += FixedPoint.ZERO; break;
			}
			switch (this.dirY) {
			case -1: this.posY += FixedPoint.MINUS_ONE/2; break;
			case 1:	 this.posY += FixedPoint.ONE/2; break;
			case 0:  this.posY += FixedPoint.ZERO; break;
			}
		} catch (Exception e) { // not as desired, still runs
			System.out.println("============= move: "+e.toString()+" at "+this.posX+","+this.posY+" and dir "+this.dirX+","+this.dirY);
		}
        super.setPosition(FixedPoint.toInt(this.posX), FixedPoint.toInt(this.posY) - 5);
	}
	
	public byte getMode () {
		return this.mode;
	}
	public int getGridX () {
		return FixedPoint.toInt(this.posX);
	}
	public int getGridY () {
		return FixedPoint.toInt(this.posY);
	}
	public void collectGarbage(){
        System.gc();
	}
}
