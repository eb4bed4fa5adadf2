/*
 * Draws onto a Brush's Graphics with an accumulated offset and a stack of clip rectangles. Every
 * drawing method first re-applies the top clip to the Graphics, so a clip set directly on that
 * Graphics lasts only until the next call. clipRect pushes an entry and intersects it, restoreClip
 * pops it, and the two must be called in pairs. Coordinates passed in are shifted by translateX
 * and translateY, while the stack itself holds screen coordinates. Colours are ARGB with the alpha
 * byte dropped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Canvas2 {
	public Brush graphics;
	public int width, height;
	public int translateX, translateY;
	// clip stack in screen coordinates, 4 ints (x, y, w, h) per entry
	private int clips[] = new int[4 * 16];
	/**
	 * Index in clips of the current entry's x; it moves in steps of 4.
	 */
	private int top;

	public Canvas2(Brush target, int w, int h) {
		setTarget(target, w, h);
	}

	public final void setTarget(Brush p, int w, int h) {
		graphics = p;
		width = w;
		height = h;
		top = 0;
		// The stack restarts with one entry covering the whole target.
		clips[0] = 0;
		clips[1] = 0;
		clips[2] = w;
		clips[3] = h;
	}

	public final void translate(int dx, int dy) {
		translateX += dx;
		translateY += dy;
	}

	public final void save() {
		// Duplicates the current entry, so a later clip narrows the copy and restoreClip can
		// return to the original.
		System.arraycopy(clips, top, clips, top + 4, 4);
		top += 4;
	}

	/**
	 * Intersects the top entry with the translated r in place. An empty result gets width or
	 * height 0 rather than a negative value, and the method returns false. Example: top
	 * (0,0,100,100) and r (80,90,40,40) give (80,90,20,10).
	 */
	public final boolean clip(Rect r) {
		int x1 = Math.max(clips[top], r.x + translateX);
		int y1 = Math.max(clips[top + 1], r.y + translateY);
		int x2 = Math.min(clips[top] + clips[top + 2], r.x + translateX + r.width);
		int y2 = Math.min(clips[top + 1] + clips[top + 3], r.y + translateY + r.height);
		clips[top] = x1;
		clips[top + 1] = y1;
		clips[top + 2] = Math.max(0, x2 - x1);
		clips[top + 3] = Math.max(0, y2 - y1);
		apply();
		return x2 > x1 && y2 > y1;
	}

	public final void clipRect(Rect r) {
		save();
		clip(r);
	}

	public final void restoreClip() {
		top -= 4;
		apply();
	}

	private Graphics apply() {
		Graphics g = graphics.graphics;
		g.setClip(clips[top], clips[top + 1], clips[top + 2], clips[top + 3]);
		return g;
	}

	final Graphics begin(int argb) {
		Graphics g = apply();
		g.setColor(argb & 0xffffff);
		return g;
	}

	public final void fillRect(Rect r, int argb) {
		Graphics g = begin(argb);
		if (r == null)
			g.fillRect(0, 0, width, height);
		else
			g.fillRect(r.x + translateX, r.y + translateY, r.width, r.height);
	}

	public final void drawRect(Rect r, int argb) {
		begin(argb).drawRect(r.x + translateX, r.y + translateY, r.width - 1, r.height - 1);
	}

	public final void drawFrame(Rect r, int argbBorder, int argbFill, int thickness) {
		int x = r.x + translateX, y = r.y + translateY;
		Graphics g = begin(argbBorder);
		g.fillRect(x, y, r.width, r.height);
		g.setColor(argbFill & 0xffffff);
		g.fillRect(x + thickness, y + thickness, r.width - (thickness << 1), r.height - (thickness << 1));
	}

	/**
	 * Each row mixes the three colour bytes linearly from argbFrom toward argbTo. The last row
	 * gets (height-1)/height of the way, and no alpha is carried.
	 */
	public final void drawGradient(Rect r, int argbFrom, int argbTo, int mode) {
		Graphics g = apply();
		int x = r.x + translateX, y = r.y + translateY;
		for (int i = 0; i < r.height; i++) {
			int c = 0;
			for (int s = 0; s < 24; s += 8) {
				int a = argbFrom >> s & 0xff;
				int b = argbTo >> s & 0xff;
				c |= (a + (b - a) * i / r.height) << s;
			}
			g.setColor(c);
			g.drawLine(x, y + i, x + r.width - 1, y + i);
		}
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int argb) {
		begin(argb).drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
	}

	public final void drawImage(Image2 img, int x, int y) {
		drawImage(img, x, y, 0);
	}

	public final void drawImage(Image2 img, int x, int y, int flags) {
		drawRegion(img, x, y, img.width, img.height, 0, 0, flags);
	}

	public final void drawRegion(Image2 img, int x, int y, int w, int h, int srcX, int srcY) {
		drawRegion(img, x, y, w, h, srcX, srcY, 0);
	}

	// the area is clipped to the image: only its part inside the image is drawn
	public final void drawRegion(Image2 img, int x, int y, int w, int h, int srcX, int srcY, int flags) {
		Graphics g = apply();
		x += translateX;
		y += translateY;
		// With bit 31 set, the area is drawn mirrored in one lcdui drawRegion call; no other flag
		// bit is read.
		if ((flags & Integer.MIN_VALUE) != 0) {
			g.drawRegion(img.image, srcX, srcY, w, h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		// Otherwise the clip is narrowed to the destination area and the whole image is drawn
		// shifted so that srcX, srcY lands at x, y. apply then puts the stack's clip back.
		g.clipRect(x, y, w, h);
		g.drawImage(img.image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		apply();
	}
}
