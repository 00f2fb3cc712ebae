/*
 * A screen region sized from an image it draws at its top-left corner; if the image fails to load,
 * the bounds keep the zero extents passed to the superclass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends RegionTable {
	private Image image;
	 /**
	  * PointerCanvas ignores taps on a sprite in state 3; state 2 leaves it active.
	  */
	 byte state =2;

	public ImageSprite(int left, int top, String imageName) {
		super(left, top, 0, 0);

		try {
			image = Image.createImage(imageName);

			right = this.left +image.getWidth();
			bottom = this.top +image.getHeight();
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the sprite image on a graphics.
	 */
	public final void drawSprite(Graphics g) {
		try
		{
			g.drawImage(image, left, top, Graphics.LEFT | Graphics.TOP);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
