package unnamed;

import java.util.Vector;

public final class Animator {
	// at the area's x, y; as wide as the text (mode 0, lines left-aligned) or the area (mode 1, lines centred); as high as the visible lines
	public Rect bounds = new Rect();
	private Rect area = new Rect();
	private Font font;
	private Sprite arrows;
	private int mode;
	private Image[] lines;
	private int widest;
	// first shown line, lines shown, room kept above and below the lines for the arrows (frames 3 up, 4 down)
	private int top;
	private int rows;
	private int margin;

	public Animator() {
	}

	public Animator(Font f, Image text, Rect r) {
		init(f, text, r, 0);
	}

	public Animator(Font f, Image text, Rect r, Sprite arrows, int mode) {
		this.arrows = arrows;
		init(f, text, r, mode);
	}

	public final void init(Font f, Image text, Rect r, int mode) {
		font = f;
		area.set(r);
		this.mode = mode;
		setText(text);
	}

	public final void setText(Image text) {
		margin = 0;
		if (arrows != null) {
			arrows.setFrame(3);
			margin = arrows.bounds.height;
		}
		wrap(text.toString(), area.width);
		top = 0;
		rows = Math.min(lines.length, (area.height - (margin << 1)) / font.getHeight());
		bounds.set(area.x, area.y, mode == 1 ? area.width : widest, rows * font.getHeight() + (margin << 1));
	}

	// breaks at spaces to fit width, and at '|'
	private void wrap(String s, int width) {
		Vector v = new Vector();
		widest = 0;
		int n = s.length();
		int start = 0;
		while (start < n) {
			int end = start;
			for (int i = start; ; i = end + 1) {
				int j = i;
				while (j < n && s.charAt(j) != ' ' && s.charAt(j) != '|') {
					j++;
				}
				if (end > start && font.stringWidth(new Image(s.substring(start, j))) > width) {
					break;
				}
				end = j;
				if (j == n || s.charAt(j) == '|') {
					break;
				}
			}
			Image line = new Image(s.substring(start, end));
			widest = Math.max(widest, font.stringWidth(line));
			v.addElement(line);
			start = end + 1;
		}
		lines = new Image[v.size()];
		v.copyInto(lines);
	}

	public final void paint(Canvas2 c) {
		int h = font.getHeight();
		c.clipRect(bounds);
		for (int i = 0; i < rows; i++) {
			Image line = lines[top + i];
			int x = bounds.x;
			if (mode == 1) {
				x += bounds.width - font.stringWidth(line) >> 1;
			}
			font.drawText(c, line, x, bounds.y + margin + i * h);
		}
		c.restoreClip();
		if (margin > 0 && top > 0) {
			arrows.setFrame(3);
			arrows.draw(c, bounds.x + (bounds.width - arrows.bounds.width >> 1), bounds.y);
		}
		if (margin > 0 && top + rows < lines.length) {
			arrows.setFrame(4);
			arrows.draw(c, bounds.x + (bounds.width - arrows.bounds.width >> 1), bounds.y + bounds.height - arrows.bounds.height);
		}
	}

	public final void scrollUp() {
		if (top > 0) {
			top--;
		}
	}

	public final void scrollDown() {
		if (top + rows < lines.length) {
			top++;
		}
	}

	public final void next() {
		top = Math.max(0, Math.min(top + rows, lines.length - rows));
	}

	public final void previous() {
		top = Math.max(0, top - rows);
	}

	// the next page, and the first again after the last
	public final void onSoftKey() {
		if (top + rows < lines.length) {
			next();
		} else {
			top = 0;
		}
	}
}
