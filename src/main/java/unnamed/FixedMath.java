/*
 * Shared helpers for 16.16 fixed-point arithmetic and trigonometry, for loading resources and
 * images with a keyed cache and palette swap, and for record-store access. Small pools for Rect
 * and Vec3 are kept here too. init must run before the random, cache and pool methods, since it
 * creates their storage. Angles are 16.16 radians, with PI being pi times 65536, and sin and cos
 * return 16.16 values. Cached images are dropped by releaseMemory when free memory falls below the
 * reserve.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class FixedMath {
	private static final int PI = 205887;
	private static final int HALF_PI = 102944;

	private static Random random;
	private static Hashtable images;
	private static int memoryReserve;
	private static Rect[] rects;
	private static int rectCount;
	private static Vec3[] vecs;
	private static int vecCount;
	/**
	 * Vectors handed out in turn by allocVector until freeVectors starts over; unlike vecs, they
	 * are not returned one by one.
	 */
	private static Vec3[] scratch;
	private static int scratchCount;

	public static void init() {
		random = new Random();
		images = new Hashtable();
		rects = new Rect[16];
		vecs = new Vec3[8];
		scratch = new Vec3[8];
	}

	public static void setMemoryReserve(int bytes) {
		memoryReserve = bytes;
	}

	public static void setRandomSeed(int seed) {
		random.setSeed(seed);
	}

	public static void onFrame() {
	}

	public static void advanceLoading() {
		Thread.yield();
	}

	public static void releaseMemory() {
		System.gc();
		// The cache is cleared only if a collection alone leaves less free memory than the
		// reserve.
		if (Runtime.getRuntime().freeMemory() < memoryReserve) {
			images.clear();
			System.gc();
		}
	}

	public static byte[] loadResource(int id) throws IOException {
		// Resources are named by number at the jar root, such as /12.
		InputStream in = FixedMath.class.getResourceAsStream("/" + id);
		if (in == null) {
			throw new IOException("/" + id);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static DataInputStream openResource(int id) throws IOException {
		return new DataInputStream(new ByteArrayInputStream(loadResource(id)));
	}

	public static int readInt(DataInputStream in) throws IOException {
		return in.readInt();
	}

	public static short readShort(DataInputStream in) throws IOException {
		return in.readShort();
	}

	public static Image2 loadImage(int id, boolean keep) throws IOException {
		return loadImage(id, -1, keep);
	}

	public static Image2 loadImage(int id, int palette, boolean keep) throws IOException {
		// The cache key puts the palette in the high 16 bits and the id in the low bits; with no
		// palette, -1 sets every high bit.
		Integer key = new Integer(palette << 16 | id);
		Image2 img = (Image2) images.get(key);
		if (img != null) {
			return img;
		}
		byte[] data = loadResource(id);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(data, 0, data.length);
		if (palette != -1) {
			DataInputStream in = openResource(palette);
			// The palette resource holds int pairs, from-colour then to-colour. Only whole 8-byte
			// pairs are read, and their top bytes are dropped.
			int[] pairs = new int[in.available() / 8 * 2];
			for (int i = 0; i < pairs.length; i++) {
				pairs[i] = in.readInt() & 0xffffff;
			}
			int w = image.getWidth();
			int h = image.getHeight();
			int[] rgb = new int[w * h];
			image.getRGB(rgb, 0, w, 0, 0, w, h);
			// Each pixel takes the target of the first pair matching its RGB and keeps its own
			// alpha; pixels with no match stay as they are.
			for (int j = 0; j < rgb.length; j++) {
				for (int i = 0; i < pairs.length; i += 2) {
					if ((rgb[j] & 0xffffff) == pairs[i]) {
						rgb[j] = rgb[j] & 0xff000000 | pairs[i + 1];
						break;
					}
				}
			}
			image = javax.microedition.lcdui.Image.createRGBImage(rgb, w, h, true);
		}
		img = new Image2(image);
		// Only kept images enter the cache; others are loaded again on every call.
		if (keep) {
			images.put(key, img);
		}
		return img;
	}

	public static Image2 loadImage(String path) {
		try {
			return new Image2(javax.microedition.lcdui.Image.createImage(path));
		} catch (IOException e) {
			return null;
		}
	}

	public static Sprite loadGauge(int imgId, int palette, int animId, boolean keep) throws IOException {
		return new Sprite(loadImage(imgId, palette, keep), loadResource(animId));
	}

	public static byte[] readRecord(String store, int rec) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, false);
			return rs.getRecord(rec);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	public static void writeRecord(String store, int rec, byte[] data) throws IOException {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(store, true);
			// Record ids start at 1, so empty records are added until rec exists. For rec 3 in a
			// new store, records 1, 2 and 3 are added, then 3 is overwritten.
			while (rs.getNextRecordID() <= rec) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(rec, data, 0, data.length);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}

	public static void closeInput(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static void closeOutput(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Pops a pooled Rect, which still holds its old values, or makes a new one.
	 */
	public static Rect obtainRect() {
		if (rectCount > 0) {
			return rects[--rectCount];
		}
		return new Rect();
	}

	public static Rect obtainRect(int x, int y, int w, int h) {
		Rect r = obtainRect();
		r.set(x, y, w, h);
		return r;
	}

	public static void recycleRect(Rect r) {
		// When the pool is full, the Rect is left to the collector.
		if (rectCount < rects.length) {
			rects[rectCount++] = r;
		}
	}

	public static Vec3 obtainVec() {
		if (vecCount > 0) {
			return vecs[--vecCount];
		}
		return new Vec3();
	}

	public static void releaseVec(Vec3 v) {
		if (vecCount < vecs.length) {
			vecs[vecCount++] = v;
		}
	}

	/**
	 * A scratch vector stays valid only until freeVectors, after which the same objects are handed
	 * out again. Past 8 in one round, new ones are made.
	 */
	public static Vec3 allocVector(int x, int y, int z) {
		Vec3 v;
		if (scratchCount < scratch.length) {
			if (scratch[scratchCount] == null) {
				scratch[scratchCount] = new Vec3();
			}
			v = scratch[scratchCount++];
		} else {
			v = new Vec3();
		}
		v.set(x, y, z);
		return v;
	}

	public static void freeVectors() {
		scratchCount = 0;
	}

	public static int mul(int a, int b) {
		// 16.16 product, so mul(2<<16, 3<<16) = 6<<16; the long keeps the intermediate from
		// overflowing 32 bits.
		return (int) ((long) a * b >> 16);
	}

	public static int scaleBy(int a, int b) {
		// 16.16 quotient a/b; b = 0 throws ArithmeticException.
		return (int) (((long) a << 16) / b);
	}

	public static int inv(int a) {
		// 16.16 reciprocal: inv(2<<16) = 32768, that is 0.5.
		return (int) ((1L << 32) / a);
	}

	public static int sqrt(int a) {
		if (a <= 0) {
			return 0;
		}
		// The extra 16-bit shift makes the integer root come out in 16.16: sqrt(4<<16) =
		// isqrt(2^34) = 2^17, that is 2.0.
		return isqrt((long) a << 16);
	}

	/**
	 * Bit-by-bit integer square root, rounded down; bit starts at the highest power of four not
	 * above n.
	 */
	static int isqrt(long n) {
		long r = 0;
		long bit = 1L << 62;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= r + bit) {
				n -= r + bit;
				r = (r >> 1) + bit;
			} else {
				r >>= 1;
			}
			bit >>= 2;
		}
		return (int) r;
	}

	public static int sin(int angle) {
		// Folds the angle into 0..pi/2 using sin(x+pi) = -sin(x) and sin(pi-x) = sin(x). It then
		// evaluates the Taylor series up to the x^7 term in nested form; sin(HALF_PI) comes out at
		// about 65526, just under 65536.
		int x = wrap(angle, PI << 1);
		boolean negative = x >= PI;
		if (negative) {
			x -= PI;
		}
		if (x > HALF_PI) {
			x = PI - x;
		}
		int x2 = mul(x, x);
		int t = 65536 - x2 / 42;
		t = 65536 - mul(x2, t) / 20;
		t = 65536 - mul(x2, t) / 6;
		t = mul(x, t);
		return negative ? -t : t;
	}

	public static int cos(int angle) {
		return sin(angle + HALF_PI);
	}

	public static int clamp(int v, int min, int max) {
		if (v > max) {
			v = max;
		}
		if (v < min) {
			v = min;
		}
		return v;
	}

	public static int wrap(int v, int n) {
		// For positive n the result lies in 0..n-1, so wrap(-1, 10) = 9.
		v %= n;
		if (v < 0) {
			v += n;
		}
		return v;
	}

	public static int random(int n) {
		return random.nextInt(n);
	}

	public static int toDisplayValue(int ms) {
		return ms / 1000;
	}

	public static boolean withinRange2(int dx, int dy, int r) {
		// Strictly inside the radius; longs keep the squares from overflowing.
		return (long) dx * dx + (long) dy * dy < (long) r * r;
	}

	public static boolean withinRange3(int dx, int dy, int dz, int r) {
		return (long) dx * dx + (long) dy * dy + (long) dz * dz < (long) r * r;
	}

	/**
	 * A one-element long array serves as a mutable timestamp: clearHold stamps the current time,
	 * and toMillis gives the milliseconds since then.
	 */
	public static int toMillis(long[] t) {
		return (int) (System.currentTimeMillis() - t[0]);
	}

	public static void clearHold(long[] t) {
		t[0] = System.currentTimeMillis();
	}
}
