import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The graphics the painters draw with: an lcdui Graphics with a stack of saved colour, font and
 * stroke, a stack of clips, aligned text in a box, gradients and frames.
 */
public final class Canvas {
	private final Graphics g;
	private final Vector saved = new Vector();
	private final Vector clips = new Vector();

	public Canvas(Graphics g) {
		this.g = g;
	}

	/**
	 * Saves colour, font and stroke only; clips have their own stack. Each restore must follow a
	 * save, or lastElement throws.
	 */
	public void save() {
		saved.addElement(new Object[]{new Integer(g.getColor()), g.getFont(), new Integer(g.getStrokeStyle())});
	}

	public void restore() {
		Object[] state = (Object[]) saved.lastElement();
		saved.removeElementAt(saved.size() - 1);
		g.setColor(((Integer) state[0]).intValue());
		g.setFont((Font) state[1]);
		g.setStrokeStyle(((Integer) state[2]).intValue());
	}

	public void pushClip() {
		clips.addElement(new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
	}

	public void popClip() {
		int[] clip = (int[]) clips.lastElement();
		clips.removeElementAt(clips.size() - 1);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public int getClipX() {
		return g.getClipX();
	}

	public int getClipY() {
		return g.getClipY();
	}

	public int getClipWidth() {
		return g.getClipWidth();
	}

	public int getClipHeight() {
		return g.getClipHeight();
	}

	public void translate(int x, int y) {
		g.translate(x, y);
	}

	public void setColor(int color) {
		// Drops the top byte, so an ARGB value draws as its RGB.
		g.setColor(color & 0xFFFFFF);
	}

	/** 0 solid, 1 dotted; lcdui has no other. */
	public void setStroke(int stroke) {
		// Any value other than DOTTED draws solid.
		g.setStrokeStyle(stroke == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
	}

	public void setFont(int font) {
		g.setFont(LayoutUtil.resolveFont(font));
	}

	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	/** An outline exactly width by height. */
	public void drawFrame(int x, int y, int width, int height) {
		g.drawRect(x, y, width - 1, height - 1);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawImage(Image image, int x, int y, int anchor) {
		g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public void drawChars(char[] chars, int offset, int length, int x, int y) {
		g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawString(String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Text aligned in the box: 1 start, 2 centre, 3 end, across and down. */
	public void drawString(String text, int x, int y, int width, int height, int hAlign, int vAlign) {
		// free goes negative for text wider than the box, so centred or end-aligned text then
		// starts left of x. A box 100 wide with text 60 wide, centred, draws at x + 20.
		int free = width - g.getFont().stringWidth(text);
		int freeDown = height - g.getFont().getHeight();
		g.drawString(text, x + (hAlign == 2 ? free / 2 : hAlign == 3 ? free : 0), y + (vAlign == 2 ? freeDown / 2 : vAlign == 3 ? freeDown : 0), Graphics.TOP | Graphics.LEFT);
	}

	/** Fills the box blending colors[first] to colors[first + count - 1], down or across. */
	public void drawGradient(int[] colors, int x, int y, int width, int height, boolean vertical, int first, int count) {
		int steps = vertical ? height : width;
		for (int i = 0; i < steps; i++) {
			// count must be at least 1. band picks the pair of colours and part/steps the share of
			// the way between them. With 100 steps and 3 colours, i = 75 gives band 1 and part 50,
			// halfway from colors[first+1] to colors[first+2].
			int band = count == 1 ? 0 : i * (count - 1) / steps;
			int from = colors[first + band];
			int to = colors[first + Math.min(band + 1, count - 1)];
			int part = count == 1 ? 0 : i * (count - 1) % steps;
			int color = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = from >> shift & 0xFF;
				// Each 8-bit channel is blended on its own, and the result stays within 0-255.
				color |= a + ((to >> shift & 0xFF) - a) * part / steps << shift;
			}
			setColor(color);
			if (vertical) {
				g.fillRect(x, y + i, width, 1);
			} else {
				g.fillRect(x + i, y, 1, height);
			}
		}
	}

	/** A bar with rounded ends from y down to the bottom of the clip. */
	public void fillRoundRect(int x, int y, int width, int color) {
		setColor(color);
		int height = g.getClipY() + g.getClipHeight() - y;
		// Arcs as large as the height make both ends half circles.
		g.fillRoundRect(x, y, width, height, height, height);
	}
}
