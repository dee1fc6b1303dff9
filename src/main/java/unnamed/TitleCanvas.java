/*
 * Draws the title image at the top-left corner and opens the menu on any key press through the
 * shared Game's MIDlet; a failed image load is silently ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleCanvas extends Canvas {

	private Image titleImage;

	public TitleCanvas() {
		super();
		try {
			titleImage = Image.createImage(Game.RESOURCE_DIR + "title.png");
		} catch (Exception e) {
		}
	}

	public void paint(Graphics g) {
		g.drawImage(titleImage, 0, 0, 0);
	}

	public void hideNotify() {
		super.hideNotify();
		repaint();
	}

	public void releaseImage() {
		titleImage = null;
	}

	public void keyPressed(int keyCode) {
		Game.getInstance().chix.showMenu();
	}

}
