/*
 * Mutable text built on a StringBuffer. append changes this object and returns it for chaining,
 * while concat and format build new ones. format substitutes numbered placeholders, and replace
 * and withNumber fill only %0.
 */
package unnamed;

public final class Image {
	private StringBuffer buffer;

	public Image() {
		buffer = new StringBuffer();
	}

	public Image(String s) {
		buffer = new StringBuffer(s);
	}

	public Image(int capacity) {
		buffer = new StringBuffer(capacity);
	}

	public final Image append(Image t) {
		buffer.append(t.toString());
		return this;
	}

	public final Image append(String s) {
		buffer.append(s);
		return this;
	}

	public final Image append(int v) {
		buffer.append(v);
		return this;
	}

	public final void setLength(int n) {
		buffer.setLength(n);
	}

	public final int length() {
		return buffer.length();
	}

	public final int capacity() {
		return buffer.capacity();
	}

	public final char charAt(int i) {
		return buffer.charAt(i);
	}

	public final void setCharAt(int i, char c) {
		buffer.setCharAt(i, c);
	}

	public final Image concat(Image t) {
		return new Image(toString()).append(t);
	}

	public final Image concat(String s) {
		return new Image(toString()).append(s);
	}

	public final Image concat(int v) {
		return new Image(toString()).append(v);
	}

	// %0, %1, ... are replaced by args[0], args[1], ...
	public final Image format(Image[] args) {
		Image out = new Image();
		int n = buffer.length();
		for (int i = 0; i < n; i++) {
			char c = buffer.charAt(i);
			// Only one digit after '%' is read, so placeholders run from %0 to %9. "Lv %0/%1" with
			// args 3 and 5 gives "Lv 3/5"; a '%' before a non-digit, or an index past args, stays
			// as written.
			int k = i + 1 < n ? buffer.charAt(i + 1) - '0' : -1;
			if (c == '%' && k >= 0 && k < args.length) {
				out.append(args[k]);
				i++;
			} else {
				out.buffer.append(c);
			}
		}
		return out;
	}

	public final Image replace(String s) {
		return format(new Image[] { new Image(s) });
	}

	public final Image withNumber(int n) {
		return replace(String.valueOf(n));
	}

	public final String toString() {
		return buffer.toString();
	}
}
