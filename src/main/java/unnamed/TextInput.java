/*
 * State for editing text with a keypad: the text, cursor and box, timestamps for caret blink and
 * key presses, and the characters for each digit key. insert shifts later characters right to make
 * room. The cursor starts at the end, and moveCursor adds its delta without clamping.
 */
package unnamed;

public final class TextInput {
	public Image text;
	public Font font;
	public Rect bounds = new Rect();
	public Rect clipRect = new Rect();
	public int align = 1;
	public int cursor;
	public int lastKey = -1;
	public int repeatCount;
	public boolean showCaret = true;
	/**
	 * Row k lists the characters for key k, ending with the digit itself.
	 */
	public String[] charTable = { " 0", ".,-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
	public long[] blinkTime = new long[1];
	public long[] pressTime = new long[1];

	public TextInput(Font f, Image initial, Rect box) {
		font = f;
		text = new Image(8).append(initial);
		cursor = text.length();
		bounds.set(box);
		clipRect.set(box);
		FixedMath.clearHold(blinkTime);
	}

	public final void moveCursor(int delta) {
		cursor += delta;
	}

	public final void insert(int pos, char c) {
		int n = text.length();
		text.setLength(n + 1);
		for (int i = n; i > pos; i--) {
			text.setCharAt(i, text.charAt(i - 1));
		}
		text.setCharAt(pos, c);
	}

	public final int length() {
		return text.length();
	}

	public final int height() {
		return bounds.height;
	}
}
