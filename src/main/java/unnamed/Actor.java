package unnamed;

public final class Actor {
	public int id, kind;
	// route: 2 bytes per point, cell x then cell y
	public byte data[];
	public int pointX, pointY;

	public final int wrapIndex(int i) {
		return FixedMath.wrap(i, data.length >> 1);
	}

	public final int routeAt(int i) {
		pointX = data[i << 1] & 0xff;
		pointY = data[(i << 1) + 1] & 0xff;
		return (pointY << 16) | pointX;
	}
}
