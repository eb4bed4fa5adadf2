/*
 * Pairs an lcdui Image with its size, read once, and a Brush on its Graphics made on first
 * request.
 */
package unnamed;

public final class Image2 {
	public javax.microedition.lcdui.Image image;
	public int width, height;
	private Brush brush;

	public Image2(javax.microedition.lcdui.Image img) {
		image = img;
		width = img.getWidth();
		height = img.getHeight();
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final Brush getBrush() {
		if (brush == null)
			brush = new Brush(image.getGraphics());
		return brush;
	}
}
