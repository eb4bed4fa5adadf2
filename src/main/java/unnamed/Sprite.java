package unnamed;

public final class Sprite {
	public Image2 image;
	// current frame: size in bounds (== clip), source position in coords.xs[0], coords.ys[0]
	public Rect bounds = new Rect();
	public Rect clip = bounds;
	public Coords coords = new Coords();
	// bit 31: draw mirrored
	public int flags;
	// length in ms of the current animation
	public int frameCount;
	private short data[];
	private int animStart[];
	private int anim = -1;

	public static final class Coords {
		public int xs[] = new int[1];
		public int ys[] = new int[1];
	}

	// anim: big-endian shorts: frameCount, per frame x, y, w, h; animCount, per animation n, then n pairs (frame, ms)
	public Sprite(Image2 image, byte[] anim) {
		this.image = image;
		data = new short[anim.length >> 1];
		for (int i = 0; i < data.length; i++)
			data[i] = (short) ((anim[i << 1] << 8) | (anim[(i << 1) + 1] & 0xff));
		int p = 1 + (data[0] << 2);
		animStart = new int[data[p++]];
		for (int i = 0; i < animStart.length; i++) {
			animStart[i] = p;
			p += 1 + (data[p] << 1);
		}
		setFrame(0);
	}

	public final void setFrame(int f) {
		int p = 1 + (f << 2);
		coords.xs[0] = data[p];
		coords.ys[0] = data[p + 1];
		bounds.set(0, 0, data[p + 2], data[p + 3]);
	}

	public final void setAnimation(int a) {
		anim = a;
		frameCount = getCharge(a);
		setValue(0);
	}

	public final void setValue(int ms) {
		if (frameCount <= 0)
			return;
		ms %= frameCount;
		if (ms < 0)
			ms += frameCount;
		int p = animStart[anim] + 1;
		while (ms >= data[p + 1]) {
			ms -= data[p + 1];
			p += 2;
		}
		setFrame(data[p]);
	}

	public final int getCharge(int a) {
		if (a < 0 || a >= animStart.length)
			return 0;
		int p = animStart[a];
		int ms = 0;
		for (int i = 0; i < data[p]; i++)
			ms += data[p + 2 + (i << 1)];
		return ms;
	}

	public final void draw(Canvas2 c, int x, int y) {
		c.drawRegion(image, x, y, bounds.width, bounds.height, coords.xs[0], coords.ys[0], flags);
	}
}
