/*
 * Thin wrapper that forwards drawing calls to the lcdui Graphics it holds. paint only retargets it
 * to another Graphics. DrawUtil.createPainter makes one with no Graphics, so paint must run before
 * any drawing call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Brush {
	public Graphics graphics;

	public Brush(Graphics g) {
		graphics = g;
	}

	public final void paint(Graphics g) {
		graphics = g;
	}

	public final void setColor(int argb) {
		// Graphics.setColor takes RGB only, so the alpha byte is dropped.
		graphics.setColor(argb & 0xffffff);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void drawImage(Image2 img, int x, int y, int anchor) {
		graphics.drawImage(img.image, x, y, anchor);
	}

	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void fillArc(int x, int y, int w, int h, int start, int arc) {
		graphics.fillArc(x, y, w, h, start, arc);
	}
}
