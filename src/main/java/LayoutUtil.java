import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Helpers shared by layout and paint. A font handle is a small int: bits 0-2 are the lcdui style
 * bits (bold, italic, underlined) and bits 3-4 the size, 0 medium, 1 small, 2 large.
 */
public final class LayoutUtil {
	/**
	 * Indexed by the size bits of a handle, so the order must stay medium, small, large.
	 */
	private static final int[] SIZES = {Font.SIZE_MEDIUM, Font.SIZE_SMALL, Font.SIZE_LARGE};
	/** The image handed out for one that is not ready yet. */
	public static final Image PLACEHOLDER = Image.createImage(1, 1);
	/** Image sharing setting; -1 lets paint take images from the cache while scrolling. */
	public static int sharedMode = 0;

	public static boolean hasFlag(int value, int flag) {
		return (value & flag) != 0;
	}

	public static int setFlag(int value, int flag) {
		return value | flag;
	}

	/** A negative handle, as an absent font attribute reads, is the default font. */
	public static Font resolveFont(int handle) {
		// The size bits are taken modulo 3, so size 3 falls back to medium; handle 9 is bold
		// (style 1) at small size (1).
		return handle < 0 ? Font.getDefaultFont() : Font.getFont(Font.FACE_SYSTEM, handle & 7, SIZES[(handle >> 3) % 3]);
	}

	public static int charWidth(int font, char c) {
		return resolveFont(font).charWidth(c);
	}

	public static int lineHeight(int font) {
		return resolveFont(font).getHeight();
	}

	public static int fontHeight(int font) {
		return lineHeight(font);
	}

	public static int measureText(int font, String text) {
		return resolveFont(font).stringWidth(text);
	}

	public static int fitLength(String text, int width, int font) {
		return fitLength(text, width, null, font, false);
	}

	/**
	 * The number of leading characters of text that fit width. With atBreak, a cut inside a word
	 * moves back to just after the last of breaks (a space when null), if there is one.
	 */
	public static int fitLength(String text, int width, String breaks, int font, boolean atBreak) {
		Font f = resolveFont(font);
		int count = 0;
		// Stops at the first character that pushes the running width past width, and that
		// character is not counted. With 5-pixel characters and width 12 the count is 2.
		for (int used = 0; count < text.length(); count++) {
			if ((used += f.charWidth(text.charAt(count))) > width) {
				break;
			}
		}
		// Only a cut text moves back; text that fits whole is returned as it is.
		if (atBreak && count < text.length()) {
			for (int i = count; i > 0; i--) {
				// The returned length keeps the break character on the first part; with no break
				// found, or a count of 0, the hard cut stands.
				if ((breaks == null ? " " : breaks).indexOf(text.charAt(i - 1)) >= 0) {
					return i;
				}
			}
		}
		return count;
	}

	public static String truncate(String text, int width, int font, String ellipsis) {
		int count = fitLength(text, width, font);
		if (count == text.length()) {
			return text;
		}
		// The second fit leaves room for the ellipsis. When the ellipsis is wider than width,
		// nothing of text remains and the result is the ellipsis alone, wider than width.
		count = fitLength(text, width - measureText(font, ellipsis), font);
		return appendEllipsis(text.substring(0, count), ellipsis);
	}

	public static String appendEllipsis(String text, String ellipsis) {
		return text + ellipsis;
	}

	/** The string whose 2-byte length stands at offset. */
	public static String readStringAt(byte[] data, int offset) {
		StringBuffer sb = new StringBuffer();
		appendString(data, offset + 2, readLength(data, offset), sb);
		return sb.toString();
	}

	public static int readLength(byte[] data, int offset) {
		return LayoutContext.readShort(data, offset);
	}

	/** Appends length bytes of UTF-8 from offset. */
	public static void appendString(byte[] data, int offset, int length, StringBuffer sb) {
		try {
			sb.append(new String(data, offset, length, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default encoding where UTF-8 is not supported.
			sb.append(new String(data, offset, length));
		}
	}

	public static byte[] encodeString(String text) {
		if (text == null) {
			return null;
		}
		try {
			return text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}

	public static String readUrl(byte[] url) {
		StringBuffer sb = new StringBuffer();
		if (url != null) {
			appendString(url, 0, url.length, sb);
		}
		return sb.toString();
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	public static boolean hasText(String text) {
		return text != null && text.length() > 0;
	}

	/** Width and height from a PNG or GIF header; {0, 0} for anything else. */
	public static int[] parseSize(byte[] data) {
		// Byte 0 of the PNG signature is not checked. Width and height are the big-endian ints of
		// the IHDR chunk at 16 and 20.
		if (data.length >= 24 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
			return new int[]{LayoutContext.readInt(data, 16), LayoutContext.readInt(data, 20)};
		}
		if (data.length >= 10 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
			// A GIF keeps its screen width and height as little-endian shorts at 6 and 8.
			return new int[]{(data[6] & 0xFF) | (data[7] & 0xFF) << 8, (data[8] & 0xFF) | (data[9] & 0xFF) << 8};
		}
		return new int[2];
	}

	/** null when the bytes are not an image. */
	public static Image decodeImage(byte[] data, int length) {
		try {
			return Image.createImage(data, 0, length);
		} catch (Exception e) {
			return null;
		}
	}

	public static Long cacheKey(int hash, int width, int height) {
		// Hash, width and height fill bits 32-63, 16-31 and 0-15, so hash 1, width 2 and height 3
		// give 0x100020003. Keys stay distinct only while width and height lie in 0..65535.
		return new Long((long) hash << 32 | (long) width << 16 | height);
	}

	public static boolean overlaps(int x, int y, int width, int height, int x2, int y2, int width2, int height2) {
		// Edges are half-open, so boxes that only touch do not overlap, and a box of zero width or
		// height overlaps nothing.
		return x < x2 + width2 && x2 < x + width && y < y2 + height2 && y2 < y + height;
	}

	public static byte[] concat(byte[] first, byte[] second) {
		byte[] all = new byte[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}

	/** Drops the references of a NavItem tree once it has been written. */
	public static void recycle(NavItem item) {
		if (item.children != null) {
			for (int i = 0; i < item.children.length; i++) {
				if (item.children[i] instanceof NavItem) {
					recycle((NavItem) item.children[i]);
				}
			}
		}
		// Cleared only after the loop above has read the children.
		item.children = null;
		item.value = null;
	}
}
