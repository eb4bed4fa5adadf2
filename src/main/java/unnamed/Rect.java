/*
 * Position and size with setters; inflate grows src by dx and dy on each side, and inset shrinks
 * it.
 */
package unnamed;

public final class Rect {
	public int x, y, width, height;

	public Rect() {
	}

	public Rect(int w, int h) {
		width = w;
		height = h;
	}

	public final void set(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		width = w;
		height = h;
	}

	public final void set(Rect r) {
		set(r.x, r.y, r.width, r.height);
	}

	/**
	 * (10,10,20,20) grown by 2 and 3 gives (8,7,24,26); src may be this Rect.
	 */
	public final void inflate(Rect src, int dx, int dy) {
		set(src.x - dx, src.y - dy, src.width + (dx << 1), src.height + (dy << 1));
	}

	public final void inset(Rect src, int dx, int dy) {
		inflate(src, -dx, -dy);
	}
}
