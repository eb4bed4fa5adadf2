/*
 * Holds a text face and colour for drawing through a Canvas2. load reads an lcdui font and an ARGB
 * colour from a metrics resource. The draw methods set both on the canvas's Graphics, under its
 * current clip and with its offset added.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Font {
	javax.microedition.lcdui.Font font;
	int color;

	public Font(int id) {
	}

	// metricsRes: face, style, size (lcdui Font values), then the ARGB colour big-endian
	public final void load(int imageRes, int metricsRes) {
		// If the resource is missing, font and colour keep their previous values.
		try {
			byte[] d = FixedMath.loadResource(metricsRes);
			font = javax.microedition.lcdui.Font.getFont(d[0], d[1], d[2]);
			color = d[3] << 24 | (d[4] & 0xff) << 16 | (d[5] & 0xff) << 8 | d[6] & 0xff;
		} catch (IOException e) {
		}
	}

	public static void reset() {
	}

	public final Object duplicate() {
		Font f = new Font(0);
		// The copy shares the same lcdui Font object.
		f.font = font;
		f.color = color;
		return f;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(Image t) {
		return font.stringWidth(t.toString());
	}

	public final int prefixWidth(Image t, int chars) {
		return font.substringWidth(t.toString(), 0, chars);
	}

	public final void drawText(Canvas2 c, Image t, int x, int y) {
		draw(c, t, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawCentered(Canvas2 c, Image t, int cx, int y) {
		draw(c, t, cx, y, Graphics.TOP | Graphics.HCENTER);
	}

	public final void drawNumber(Canvas2 c, Image t, int cx, int cy) {
		// Moving up by half the font height puts the text's vertical middle at cy.
		draw(c, t, cx, cy - (font.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
	}

	private void draw(Canvas2 c, Image t, int x, int y, int anchor) {
		Graphics g = c.begin(color);
		g.setFont(font);
		// The Graphics itself is not translated, so the canvas offset is added here.
		g.drawString(t.toString(), x + c.translateX, y + c.translateY, anchor);
	}
}
