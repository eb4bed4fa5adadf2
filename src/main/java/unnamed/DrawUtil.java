/*
 * Static text services built on three things: a language table, per-language text packs read from
 * resources, and text drawing and wrapping with the current font on the shared painter's Graphics.
 * loadData must run before the other calls. load marks a pack as wanted and reads it for the
 * current language, and setLanguage rereads each marked pack that the new slot lists. Texts are
 * looked up by id and copied into a reusable Image. Drawing goes through the painter from
 * createPainter, whose Graphics must be set first.
 */
package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class DrawUtil {
	public static final int HCENTER = Graphics.HCENTER;
	public static final int VCENTER = Graphics.VCENTER;
	public static final int LEFT = Graphics.LEFT;
	public static final int RIGHT = Graphics.RIGHT;
	public static final int TOP = Graphics.TOP;
	public static final int BOTTOM = Graphics.BOTTOM;

	public static MIDlet midletInstance;

	private static Brush painter;
	private static Font font;
	// per language slot: its name, then the resource numbers of text packs 1, 2, ...
	private static String[][] languages;
	private static int language;
	// bit p set: text pack p is loaded
	private static int packs;
	private static String[] texts = new String[0];

	public static Brush createPainter() {
		painter = new Brush(null);
		return painter;
	}

	public static Image2 createImage(int w, int h) {
		return new Image2(javax.microedition.lcdui.Image.createImage(w, h));
	}

	public static int getLevel() {
		return 0;
	}

	/**
	 * Each non-empty line of data is one language slot, split at commas with empty fields dropped.
	 */
	public static void loadData(byte[] data) {
		String[] lines = lines(data);
		languages = new String[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			languages[i] = split(lines[i], ',');
		}
	}

	public static void load(int pack) {
		packs |= 1 << pack;
		read(pack);
	}

	public static int findIndex(int langCode) {
		// A code is accepted only when it is itself a valid slot index; anything else gives -1.
		return langCode >= 0 && langCode < languages.length ? langCode : -1;
	}

	public static void setLanguage(int slot) {
		language = slot;
		// Texts are discarded first so that no string of the previous language stays. Packs past
		// this slot's list are skipped.
		texts = new String[0];
		for (int p = 1; p < languages[slot].length; p++) {
			if ((packs & 1 << p) != 0) {
				read(p);
			}
		}
	}

	public static Image loadImage(int textId, Image reuse) {
		// An id outside the table, or one that no pack set, gives an empty text.
		return fill(textId >= 0 && textId < texts.length ? texts[textId] : null, reuse);
	}

	public static Image getSystemText(int id, Image reuse) {
		// Here id is a language slot, and the result is that slot's name.
		return fill(languages[id][0], reuse);
	}

	public static void setFont(Object f) {
		font = (Font) f;
	}

	public static int getFontHeight() {
		return font.getHeight();
	}

	public static int getFontOffset() {
		return 0;
	}

	public static int getTextWidth(Image text) {
		return font.stringWidth(text);
	}

	public static void drawText(Image text, int x, int y, int anchor) {
		begin().drawString(text.toString(), x, y, anchor);
	}

	// line table: [0] = line count, then per line its start and end offset in the text
	public static short[] wrapText(Image text, short[] reuse, int width, short breakChar) {
		String s = text.toString();
		int n = s.length();
		// 2n+3 shorts hold the count plus up to n+1 lines, the most this loop can make, since each
		// pass moves start forward by at least one.
		if (reuse == null || reuse.length < 2 * n + 3) {
			reuse = new short[2 * n + 3];
		}
		int count = 0;
		int start = 0;
		// Even start == n makes a line, so an empty text gives one empty line and a trailing break
		// character gives an empty last line.
		while (start <= n) {
			int end = n;
			int next = n + 1;
			int space = -1;
			for (int i = start; i < n; i++) {
				char c = s.charAt(i);
				if (c == breakChar) {
					end = i;
					next = i + 1;
					break;
				}
				if (c == ' ') {
					space = i;
				}
				// Once the prefix up to i is too wide, the line ends at the last space after start
				// and that space is dropped. With no such space, the cut falls before i, so
				// character i starts the next line. Example: in "ab cd ef", if "ab cd e" overflows
				// at i = 6, space is 5, so the line is 0..5 and the next starts at 6.
				if (i > start && font.font.substringWidth(s, start, i + 1 - start) > width) {
					if (space > start) {
						end = space;
						next = space + 1;
					} else {
						end = i;
						next = i;
					}
					break;
				}
			}
			reuse[1 + 2 * count] = (short) start;
			reuse[2 + 2 * count] = (short) end;
			count++;
			start = next;
		}
		reuse[0] = (short) count;
		return reuse;
	}

	/**
	 * first is the table index of the first line's start, so line k of a wrapText table starts at
	 * index 1 + 2k.
	 */
	public static void drawWrappedText(Image text, short[] lines, int first, short count, int x, int y, int anchor) {
		int h = font.getHeight();
		if ((anchor & VCENTER) != 0) {
			// drawString does not accept VCENTER, so the block is moved up by half its total
			// height and anchored at TOP instead.
			y -= count * h >> 1;
			anchor = anchor - VCENTER + TOP;
		}
		Graphics g = begin();
		String s = text.toString();
		for (int i = 0; i < count; i++) {
			int start = lines[first + 2 * i];
			g.drawSubstring(s, start, lines[first + 2 * i + 1] - start, x, y + i * h, anchor);
		}
	}

	public static short readShort(byte[] data, int off) {
		// Big-endian: the high byte keeps its sign and the low byte is masked, so bytes 0x01 0xFF
		// give 511.
		return (short) (data[off] << 8 | data[off + 1] & 0xff);
	}

	private static Graphics begin() {
		Graphics g = painter.graphics;
		g.setFont(font.font);
		g.setColor(font.color & 0xffffff);
		return g;
	}

	private static Image fill(String s, Image reuse) {
		if (s == null) {
			s = "";
		}
		if (reuse == null) {
			return new Image(s);
		}
		reuse.setLength(0);
		return reuse.append(s);
	}

	// a text pack: UTF-8, one "id=text" a line
	private static void read(int pack) {
		// If the pack resource is missing, the IOException is swallowed and texts stay unchanged.
		try {
			String[] lines = lines(FixedMath.loadResource(Integer.parseInt(languages[language][pack])));
			int[] ids = new int[lines.length];
			int n = texts.length;
			for (int i = 0; i < lines.length; i++) {
				// Ids may be sparse or out of order. The table grows to the largest id plus one,
				// earlier entries are kept, and this pack replaces any equal ids.
				ids[i] = Integer.parseInt(lines[i].substring(0, lines[i].indexOf('=')));
				n = Math.max(n, ids[i] + 1);
			}
			String[] t = new String[n];
			System.arraycopy(texts, 0, t, 0, texts.length);
			for (int i = 0; i < lines.length; i++) {
				t[ids[i]] = lines[i].substring(lines[i].indexOf('=') + 1);
			}
			texts = t;
		} catch (IOException e) {
		}
	}

	private static String[] lines(byte[] data) {
		String s = "";
		try {
			s = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return split(s, '\n');
	}

	// the non-empty pieces of s between the separators c
	private static String[] split(String s, char c) {
		Vector v = new Vector();
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf(c, start);
			if (end < 0) {
				end = s.length();
			}
			// Empty pieces are skipped, so "a,,b" split at commas gives a and b.
			if (end > start) {
				v.addElement(s.substring(start, end));
			}
			start = end + 1;
		}
		String[] out = new String[v.size()];
		v.copyInto(out);
		return out;
	}
}
