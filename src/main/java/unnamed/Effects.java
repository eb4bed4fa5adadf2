/*
 * Keeps up to 300 short-lived effects packed into one int array, eleven slots per effect, and
 * draws them each frame as animated sprites or small coloured squares. Callers append effects
 * through add or its interpolating wrappers, and draw reads the position, colour, flags, duration
 * and remaining slots. Effects flagged as world positions go through the map's projection and are
 * split into two passes by screen depth, while all other effects use fixed-point screen
 * coordinates.
 */
package unnamed;

import java.io.IOException;

public final class Effects {
	// 11 ints per effect: type, x, y, z, vx, vy, vz, color, flags, duration, remaining
	int data[], count;
	private Vec3 p, q;
	private Sprite sprite;
	MapScene map;

	/**
	 * The sprite is loaded once here, and a load failure is ignored.
	 */
	public Effects(MapScene map) {
		data = new int[11 * 300];
		count = 0;
		p = new Vec3();
		q = new Vec3();
		this.map = map;
		try {
			sprite = FixedMath
					.loadGauge(0xa30, 0xffffffff, 0xa31, true);
		} catch (IOException ex) {
		}
	}

	// side 0 draws world effects with x + y >= sx1, side 1 those below it
	public final void draw(Canvas2 g, int sx1, int side) {
		int dx = g.translateX, dy = g.translateY;
		// Translation is cleared so that screen-space effects land at absolute pixels, and the
		// saved offset is added back only to projected world effects.
		g.translate(-dx, -dy);
		int i = 0;
		for (int j = 0; j < count; ++j) {
			p.set(data[i + 1], data[i + 2], data[i + 3]);
			int flags = data[i + 8];
			if ((flags & 1) != 0) {
				int sx = p.x + p.y;
				if ((sx < sx1 && side == 0)
						|| (sx >= sx1 && side == 1)) {
					i += 11;
					continue;
				}
				map.worldToScreen(p, q);
				q.x += dx;
				q.y += dy;
			} else {
				q.x = p.x >> 16;
				q.y = p.y >> 16;
			}

			if ((flags & 4) != 0) {
				sprite.setAnimation(data[i + 7]);
				// The value is elapsed time, duration minus remaining, so a new effect starts at
				// 0.
				sprite.setValue(data[i + 10] - data[i + 9]);
				sprite.draw(g, q.x - (sprite.image.width >> 1), q.y - (sprite.image.height >> 1));
			}
			else if ((flags & 0x10) == 0) {
				Rect r =  FixedMath.obtainRect();
				r.set(q.x, q.y, 2, 2);
				g.fillRect(r, data[i + 7]);
				FixedMath.recycleRect(r);
			}
			i += 11;
		}
		g.translate(dx, dy);
	}

	public final void add(int type, int px, int py, int pz, int vx, int vy, int vz, int color, int flags, int duration) {
		// Once 300 effects are stored, new ones are dropped silently.
		if (count >= 300)
			return;
		int i = count * 11;
		data[i++] = type;
		data[i++] = px;
		data[i++] = py;
		data[i++] = pz;
		data[i++] = vx;
		data[i++] = vy;
		data[i++] = vz;
		data[i++] = color;
		data[i++] = flags;
		data[i++] = duration;
		data[i++] = duration;
		count++;
	}

	public final void addInterpolated(int type, int src_x, int src_y, int src_z, int dst_x, int dst_y, int dst_z, int color, int flags, int duration) {
		// Velocity is the per-step delta, truncated by integer division; a zero duration throws
		// ArithmeticException.
		add(type, src_x, src_y, src_z, (dst_x - src_x) / duration, (dst_y - src_y) / duration, (dst_z - src_z) / duration, color, flags, duration);
	}

	public final void addPoint(int x, int y, int z) {
		int ang = FixedMath.random(411775);
		int dx = x + FixedMath.mul(FixedMath.cos(ang), 131072);
		int dy = y + FixedMath.mul(FixedMath.sin(ang), 131072);
		int dz = z + 786432;
		// A world-space effect drifts from a random horizontal offset and rises; for example, the
		// vertical velocity is 786432 / 1000 = 786 per step.
		add(1, x, y, z, (dx - x) / 1000, (dy - y) / 1000, (dz - z) / 1000, -1, 1, 1000);
	}

	public Effects() {
	}
}
