/*
 * Three int components with 16.16 fixed-point helpers. length is the plain integer magnitude,
 * normalize turns each component into a 16.16 fraction of it, and scale and addScaled multiply by
 * a 16.16 factor.
 */
package unnamed;

public final class Vec3 {
	public int x, y, z;

	public Vec3() {
	}

	public Vec3(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public final void copyFrom(Vec3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	public final void zero() {
		x = y = z = 0;
	}

	public final int length() {
		return FixedMath.isqrt((long) x * x + (long) y * y + (long) z * z);
	}

	public final void normalize() {
		int len = length();
		if (len == 0)
			return;
		// (3,4,0) has length 5 and becomes (39321, 52428, 0), that is 0.6 and 0.8; a zero vector
		// is left as it is.
		x = (int) (((long) x << 16) / len);
		y = (int) (((long) y << 16) / len);
		z = (int) (((long) z << 16) / len);
	}

	public final void scale(int f) {
		x = (int) ((long) x * f >> 16);
		y = (int) ((long) y * f >> 16);
		z = (int) ((long) z * f >> 16);
	}

	public final void add(Vec3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public final void addScaled(Vec3 v, int f) {
		x += (int) ((long) v.x * f >> 16);
		y += (int) ((long) v.y * f >> 16);
		z += (int) ((long) v.z * f >> 16);
	}
}
