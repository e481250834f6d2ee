/*
 * Builds page trees by hand, with records packed by rec and nodes linked by node and add, or
 * through the LayoutContext builder calls, and lays them out. Boxes are then read back: position
 * at record offset 1 and size at offset 5. Painted pages come back from Phone.paint as pixel
 * arrays; count tallies pixels of one colour in a rectangle. Other tests read record fields and
 * attributes straight from byte arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutNodeTest {
	private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, WHITE = 0xFFFFFF;
	/**
	 * Empty field bytes for records that need none.
	 */
	private static final byte[] NONE = new byte[0];

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
	}

	/**
	 * Padding (10) is top 2, left 4, bottom 3, right 5, and the border width (11) is 1 all round.
	 * The text therefore sits at x 4+1 = 5 and y 2+1 = 3, and the block's height is the line plus
	 * 2+1+3+1 = 7.
	 */
	@Test
	public void builtPageLaysOutABlockWithPaddingAndBorderAndTextBelowIt() throws Exception {
		LayoutContext ctx = Phone.page(100);
		attr(ctx, 10, ins(2, 4, 3, 5));
		attr(ctx, 11, ins(1, 1, 1, 1));
		ctx.newline();
		ctx.addString("Hi");
		ctx.closeTag();
		ctx.addString("Yo");
		lay(ctx);
		LayoutNode block = (LayoutNode) ctx.root.children[0];
		int lh = LayoutUtil.lineHeight(0), bh = lh + 7;
		assertArrayEquals(new int[]{0, 0, 100, bh}, box(block.data));
		assertArrayEquals(new int[]{5, 3, tw("Hi"), lh}, box((byte[]) block.children[0]));
		assertArrayEquals(new int[]{0, bh, tw("Yo"), lh}, box((byte[]) ctx.root.children[1]));
		assertEquals(bh + lh, LayoutNode.getHeight(ctx.root.data, 5));
	}

	/**
	 * Ten 'm's in a 4m-wide page make three segments whose ends, read as a short at offset 9, run
	 * 4, 8, 10. The last segment is 2m wide. The timeout ends the test if layout makes no
	 * progress.
	 */
	@Test(timeout = 10000)
	public void textWrapsIntoSegmentsWithCumulativeEndsAndKeepsItsHandle() throws Exception {
		int m = LayoutUtil.charWidth(0, 'm'), lh = LayoutUtil.lineHeight(0);
		LayoutContext ctx = Phone.page(4 * m);
		ctx.addString("mmmmmmmmmm");
		lay(ctx);
		byte[] text = (byte[]) ctx.root.children[0];
		assertEquals(0, LayoutNode.findFieldOffset(text, LayoutContext.SCHEMA_SEGMENTS, 1));
		byte[][] segments = (byte[][]) ctx.segmentGroups.elementAt(0);
		assertEquals(3, segments.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(new int[]{4, 8, 10}[i], LayoutContext.readShort(segments[i], 9));
			assertArrayEquals(new int[]{0, i * lh, i < 2 ? 4 * m : 2 * m, lh}, box(segments[i]));
		}
		// Laid out again at 5m after a reset, the text keeps a single segment group, rebuilt as
		// two segments with the first ending at 5.
		ctx.containerWidth = 5 * m;
		ctx.root.resetChildren(0, null);
		ctx.root.layout(-1, 0, ctx);
		assertEquals(1, ctx.segmentGroups.size());
		segments = (byte[][]) ctx.segmentGroups.elementAt(0);
		assertEquals(2, segments.length);
		assertEquals(5, LayoutContext.readShort(segments[0], 9));
		// padding wider than the box: a character a line
		ctx = Phone.page(m);
		// Left and right padding of m each leave no room in an m-wide page, yet each line still
		// takes one character.
		attr(ctx, 10, ins(0, m, 0, m));
		ctx.newline();
		ctx.addString("mm");
		ctx.closeTag();
		lay(ctx);
		segments = (byte[][]) ctx.segmentGroups.elementAt(0);
		assertEquals(2, segments.length);
		assertEquals(lh, LayoutNode.getHeight(segments[1], 1));
	}

	/**
	 * lineGap is added after each item: "b" starts at tw("a") + 2. blockGap is added after each
	 * line that holds something. The first break closes a line of lh + 3. The second break, on an
	 * empty line, adds nothing, so "c" sits at y lh + 3 and the page is 2 * (lh + 3) tall.
	 */
	@Test
	public void breaksCloseLinesAndGapsFollowItemsAndNonEmptyLines() throws Exception {
		LayoutContext ctx = Phone.page(100);
		ctx.lineGap = 2;
		ctx.blockGap = 3;
		ctx.addString("a");
		ctx.addString("b");
		add(ctx.root, rec(2, NONE));
		add(ctx.root, rec(2, NONE));
		ctx.addString("c");
		lay(ctx);
		int lh = LayoutUtil.lineHeight(0);
		assertEquals(tw("a") + 2, LayoutNode.getWidth((byte[]) ctx.root.children[1], 1));
		assertArrayEquals(new int[]{0, lh + 3}, pos((byte[]) ctx.root.children[4]));
		assertEquals(2 * (lh + 3), LayoutNode.getHeight(ctx.root.data, 5));
	}

	/**
	 * The margin is top 4, left 5, bottom 6, right 7. After the text line the block starts at lh +
	 * 4 and is 100 - 5 - 7 = 88 wide. The next block's top margin of 10 swallows the previous
	 * bottom margin of 6, so it starts at lh + 4 + 10, not lh + 4 + 6 + 10.
	 */
	@Test
	public void blockMarginsCollapseBetweenNodesButNotAfterText() throws Exception {
		LayoutContext ctx = Phone.page(100);
		ctx.addString("x");
		attr(ctx, 9, ins(4, 5, 6, 7));
		ctx.newline();
		ctx.closeTag();
		attr(ctx, 9, ins(10, 0, 0, 0));
		ctx.newline();
		ctx.closeTag();
		lay(ctx);
		int lh = LayoutUtil.lineHeight(0);
		assertArrayEquals(new int[]{5, lh + 4, 88, 0}, box(((LayoutNode) ctx.root.children[1]).data));
		assertArrayEquals(new int[]{0, lh + 4 + 10}, pos(((LayoutNode) ctx.root.children[2]).data));
	}

	@Test
	public void percentWidthAndAlignmentShiftTheLine() throws Exception {
		LayoutContext ctx = Phone.page(200);
		// A negative width is a percentage: -50 of 200 gives the 100 asserted below.
		attr(ctx, 14, -50);
		attr(ctx, 8, 2);
		ctx.newline();
		ctx.addString("ab");
		ctx.closeTag();
		attr(ctx, 8, 1);
		ctx.newline();
		ctx.addString("ab");
		ctx.closeTag();
		lay(ctx);
		LayoutNode half = (LayoutNode) ctx.root.children[0], end = (LayoutNode) ctx.root.children[1];
		assertEquals(100, LayoutNode.getWidth(half.data, 5));
		// Alignment 2 centres: (100 - tw("ab")) >> 1. Alignment 1 puts the text at the right edge,
		// 200 - tw("ab").
		assertEquals((100 - tw("ab")) >> 1, LayoutNode.getWidth((byte[]) half.children[0], 1));
		assertEquals(200 - tw("ab"), LayoutNode.getWidth((byte[]) end.children[0], 1));
	}

	/**
	 * With no image loaded, an alt of only a space gives 18x14. "Alt" gives its text width plus
	 * 18, at least 14 high. The long alt is cut to the page's 80.
	 */
	@Test
	public void missingImageIs18x14OrAltTextWidthPlus18CappedAtTheLine() throws Exception {
		LayoutContext ctx = Phone.page(80);
		ctx.urls.addElement("http://h/i.png".getBytes());
		ctx.images.addElement(null);
		byte[] blank = add(ctx.root, image(" ")), alt = add(ctx.root, image("Alt")), longAlt = add(ctx.root, image("A very long alternative"));
		lay(ctx);
		int h = Math.max(14, LayoutUtil.lineHeight(0));
		assertArrayEquals(new int[]{18, 14}, size(blank));
		assertArrayEquals(new int[]{tw("Alt") + 18, h}, size(alt));
		assertArrayEquals(new int[]{80, h}, size(longAlt));
	}

	@Test
	public void tableColumnsTakeTheWidestCellAndShareSpareWidthByContentArea() throws Exception {
		LayoutContext ctx = Phone.page(240);
		// Cells come back row-major: a, bbbb, cccccc, d. Column 0 is therefore tw("cccccc") wide
		// and column 1 tw("bbbb").
		LayoutNode[] grid = table(ctx, new String[][]{{"a", "bbbb"}, {"cccccc", "d"}});
		LayoutNode[] wide = table(ctx, new String[][]{{"mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm", "ab"}});
		lay(ctx);
		ctx.root.resetChildren(0, null);
		// The widths are checked after a reset and a second layout with 1 as the second argument.
		ctx.root.layout(-1, 1, ctx);
		assertEquals(tw("cccccc"), LayoutNode.getWidth(grid[0].data, 5));
		assertEquals(tw("cccccc"), LayoutNode.getWidth(grid[1].data, 1));
		assertEquals(tw("bbbb"), LayoutNode.getWidth(grid[3].data, 5));
		// an overflowing row: each column starts at four times "Now", the rest goes by width x height
		int lh = LayoutUtil.lineHeight(0), least = tw("Now") << 2, spare = 240 - 2 * least;
		int areaA = 30 * LayoutUtil.charWidth(0, 'm') * lh, areaB = tw("ab") * lh;
		// Each column first gets least; the spare width is split in proportion to each cell's
		// width x line-height area, rounded down.
		int first = least + areaA * spare / (areaA + areaB);
		assertEquals(first, LayoutNode.getWidth(wide[0].data, 5));
		assertArrayEquals(new int[]{first, 0, least + areaB * spare / (areaA + areaB), LayoutNode.getHeight(wide[0].data, 5)}, box(wide[1].data));
	}

	@Test
	public void blockInAPaddedCellStaysInsideItAtTheColumnWidth() throws Exception {
		LayoutContext ctx = Phone.page(240);
		LayoutNode row = node(node(ctx.root, rec(19, new byte[]{1})), rec(20, NONE));
		// Cell padding of 5 on the left and right puts the inner block at x 5 and makes it 10
		// narrower than the cell.
		LayoutNode cell = node(row, rec(21, NONE, 10, ins(0, 5, 0, 5)));
		LayoutNode inner = node(cell, rec(19, new byte[1]));
		text(ctx, inner, "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm");
		text(ctx, node(row, rec(21, NONE)), "ab");
		lay(ctx);
		ctx.root.resetChildren(0, null);
		ctx.root.layout(-1, 1, ctx);
		assertEquals(5, LayoutNode.getWidth(inner.data, 1));
		assertEquals(LayoutNode.getWidth(cell.data, 5) - 10, LayoutNode.getWidth(inner.data, 5));
	}

	@Test
	public void onlyCellsUnderTheTableFlagShrinkToTheirWidestLine() throws Exception {
		LayoutContext ctx = Phone.page(200);
		ctx.openTag();
		ctx.addString("ab");
		ctx.closeTag();
		// A plain block keeps the full 200; a table cell shrinks to its widest line, "abcd", even
		// with a shorter line after a break.
		LayoutNode cell = table(ctx, new String[][]{{"abcd"}})[0];
		add(cell, rec(2, NONE));
		text(ctx, cell, "ab");
		lay(ctx);
		assertEquals(200, LayoutNode.getWidth(((LayoutNode) ctx.root.children[0]).data, 5));
		assertEquals(tw("abcd"), LayoutNode.getWidth(cell.data, 5));
	}

	@Test
	public void hiddenBlockTakesNoSpace() throws Exception {
		LayoutContext ctx = Phone.page(100);
		// Type 25 with field bytes {0, 1} takes no room: "y" still sits at 0,0. The {0, 0} block
		// below takes a line.
		text(ctx, node(ctx.root, rec(25, new byte[]{0, 1})), "x");
		byte[] after = text(ctx, ctx.root, "y");
		LayoutNode shown = node(ctx.root, rec(25, new byte[]{0, 0}));
		text(ctx, shown, "z");
		byte[] last = text(ctx, ctx.root, "w");
		lay(ctx);
		int lh = LayoutUtil.lineHeight(0);
		assertArrayEquals(new int[]{0, 0}, pos(after));
		assertArrayEquals(new int[]{0, lh}, pos(shown.data));
		assertArrayEquals(new int[]{0, 2 * lh}, pos(last));
	}

	@Test
	public void fieldsGiveBytesAndShortsAsValuesAndStringsAsOffsetsAndAreWrittenInPlace() {
		byte[] schema = {1, 5, 2};
		// Fields start after the 11-byte header and the 4 attribute bytes (tag 2 plus 3 value
		// bytes), so at 15. The string's length short is at 16, which is what field 1 gives. The
		// short -1, -2 reads back signed as -2, and index 3, past the schema, gives -1.
		byte[] d = rec(7, new byte[]{-3, 0, 2, 'h', 'i', -1, -2}, 2, 0x123456);
		assertEquals(-3, LayoutNode.findFieldOffset(d, schema, 0));
		assertEquals(16, LayoutNode.findFieldOffset(d, schema, 1));
		assertEquals(-2, LayoutNode.findFieldOffset(d, schema, 2));
		assertEquals(-1, LayoutNode.findFieldOffset(d, schema, 3));
		LayoutNode.writeField(d, schema, 2, 300);
		LayoutNode.writeField(d, schema, 0, 9);
		byte[] written = d.clone();
		// Writing the string field or a field past the schema leaves the bytes as they were.
		LayoutNode.writeField(d, schema, 1, 7);
		LayoutNode.writeField(d, schema, 3, 7);
		assertArrayEquals(written, d);
		assertEquals(9, LayoutNode.findFieldOffset(d, schema, 0));
		assertEquals(300, LayoutNode.findFieldOffset(d, schema, 2));
		assertEquals("hi", LayoutNode.readString(d, schema, 1));
	}

	@Test
	public void attributesAreReadBySizeAndAStringGivesTheOffsetOfItsLength() {
		byte[] kinds = LayoutContext.kindTable;
		byte kind = kinds[23];
		// Tag 23 is made a string kind for this test only; finally puts the table entry back.
		kinds[23] = 5;
		try {
			// 23 string "ok", 0 one byte, 4 two bytes, 2 three bytes, 9 four bytes
			byte[] d = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19, 23, 0, 2, 'o', 'k', 0, -3, 4, -1, -2, 2, -85, -51, -17, 9, -128, 0, 0, 1};
			assertEquals(12, LayoutNode.findAttrOffset(d, 23));
			assertEquals(-3, LayoutNode.findAttrOffset(d, 0));
			// Attribute values of two bytes read unsigned, 0xFFFE, unlike the signed field short
			// above. An absent tag gives -1.
			assertEquals(0xFFFE, LayoutNode.findAttrOffset(d, 4));
			assertEquals(0xABCDEF, LayoutNode.findAttrOffset(d, 2));
			assertEquals(0x80000001, LayoutNode.findAttrOffset(d, 9));
			assertEquals(-1, LayoutNode.findAttrOffset(d, 3));
		} finally {
			kinds[23] = kind;
		}
	}

	@Test
	public void absentBoxAndSizeAttributesReadZeroAndPackedSidesComeOutInOrder() {
		byte[] empty = rec(19, new byte[1]);
		for (int code = 0x65; code <= 0x74; code++) {
			assertEquals(0, LayoutNode.getAttribute(empty, code));
		}
		for (int tag : new int[]{9, 10, 11, 14, 15}) {
			assertEquals(0, LayoutNode.getAttribute(empty, tag));
		}
		for (int tag : new int[]{1, 3, 8, 13, 25}) {
			assertEquals(-1, LayoutNode.getAttribute(empty, tag));
		}
		// The border (13) is packed by makeBorder and comes out of codes 0x71-0x74 in its own
		// order 1, 2, 3, 0, without the swap the insets show.
		byte[] d = rec(19, new byte[1], 9, ins(-4, 1, 2, 3), 10, ins(5, 6, 7, 8), 11, ins(9, 10, 11, 12),
				13, LayoutContext.makeBorder((byte) 1, (byte) 2, (byte) 3, (byte) 0));
		int[] sides = new int[16];
		for (int code = 0x65; code <= 0x74; code++) {
			sides[code - 0x65] = LayoutNode.getAttribute(d, code);
		}
		// codes read top, left, right, bottom
		assertArrayEquals(new int[]{-4, 1, 3, 2, 5, 6, 8, 7, 9, 10, 12, 11, 1, 2, 3, 0}, sides);
	}

	@Test
	public void paintedPageShowsItsTextInsideItsBorder() throws Exception {
		LayoutContext ctx = Phone.page(60);
		attr(ctx, 11, ins(1, 1, 1, 1));
		attr(ctx, 13, LayoutContext.makeBorder((byte) 1, (byte) 1, (byte) 1, (byte) 1));
		for (int tag = 16; tag <= 19; tag++) {
			attr(ctx, tag, RED);
		}
		ctx.newline();
		ctx.addString("Hi");
		ctx.closeTag();
		int[] px = Phone.paint(ctx, 60, 30);
		int lh = LayoutUtil.lineHeight(0);
		assertTrue(count(px, 60, 1, 1, tw("Hi"), lh, 0) > 0);
		assertEquals(0, count(px, 60, 1 + tw("Hi"), 1, 58 - tw("Hi"), lh, 0));
		// The border is 1 pixel on each side of a box lh + 2 high: two full 60-pixel rows plus two
		// columns lh tall between them.
		assertEquals(60 + 60 + 2 * lh, count(px, 60, 0, 0, 60, lh + 2, RED));
		assertEquals(0, count(px, 60, 0, lh + 2, 60, 30 - lh - 2, RED));
	}

	@Test
	public void bordersDrawOnlySidesWithStyleAndColourOneLinePerPixelOfWidth() throws Exception {
		LayoutContext ctx = Phone.page(40);
		attr(ctx, 3, GREEN);
		attr(ctx, 15, 20);
		attr(ctx, 11, ins(2, 1, 1, 3));
		// Top: style, red, 2 pixels thick. Left: red but style 0. Bottom: style but no colour set
		// (tag 18). Right: blue, 3 pixels thick. The probes show only the top and the right drawn,
		// with green background elsewhere.
		attr(ctx, 13, LayoutContext.makeBorder((byte) 1, (byte) 0, (byte) 1, (byte) 1));
		attr(ctx, 16, RED);
		attr(ctx, 17, RED);
		attr(ctx, 19, BLUE);
		ctx.newline();
		ctx.closeTag();
		int[] px = Phone.paint(ctx, 40, 20);
		int[][] probes = {{10, 0, RED}, {10, 1, RED}, {10, 2, GREEN}, {0, 10, GREEN}, {10, 19, GREEN}, {37, 10, BLUE}, {39, 10, BLUE}, {36, 10, GREEN}};
		for (int[] p : probes) {
			assertEquals(p[0] + "," + p[1], p[2], px[p[1] * 40 + p[0]]);
		}
	}

	@Test
	public void backgroundImageOfThePageIsPainted() throws Exception {
		// Built without Phone.page, so the width, the image and the attributes are set before
		// begin.
		LayoutContext ctx = LayoutContext.acquire();
		ctx.containerWidth = 20;
		ctx.urls.addElement("http://h/bg.png".getBytes());
		ctx.images.addElement(NavigationCacheTest.red());
		attr(ctx, 4, 0);
		attr(ctx, 15, 10);
		ctx.begin();
		// The red image under attribute 4 covers all 20 x 10 = 200 pixels.
		assertEquals(200, count(Phone.paint(ctx, 20, 10), 20, 0, 0, 20, 10, RED));
	}

	@Test
	public void strikeDrawsALineThroughTheMiddleOfTheText() throws Exception {
		LayoutContext ctx = Phone.page(60);
		attr(ctx, 0, 3);
		ctx.addString("    ");
		add(ctx.root, rec(2, NONE));
		ctx.addString("    ");
		int[] px = Phone.paint(ctx, 60, 40);
		int lh = LayoutUtil.lineHeight(0);
		// Spaces draw nothing, so the black pixels on row lh >> 1 come only from the line, exactly
		// as wide as the first text. The line after the break shows none.
		assertEquals(tw("    "), count(px, 60, 0, lh >> 1, 60, 1, 0));
		assertEquals(0, count(px, 60, 0, lh, 60, lh, 0));
	}

	@Test
	public void maskedInputShowsAsterisksInsteadOfItsValue() throws Exception {
		int[] masked = input("secret", 3);
		// Mode 3 paints the same pixels as nine asterisks in mode 0, though the value has six
		// characters.
		assertArrayEquals(input("*********", 0), masked);
		assertFalse(Arrays.equals(input("secret", 0), masked));
	}

	@Test
	public void missingImagePaintsTheIconInAFrameOrAPlainBoxWhenScaled() throws Exception {
		int[] px = placeholder(256), icon = new int[1];
		Resources.loadIcon(21).getRGB(icon, 0, 1, 4, 4, 1, 1);
		// Icon 21's pixel at (4, 4) shows at (5, 5), with alpha masked off. Colour 299 frames the
		// 18x14 box at (0,0), (17,0) and (0,13).
		assertEquals(icon[0] & WHITE, px[5 * 40 + 5]);
		for (int at : new int[]{0, 17, 13 * 40}) {
			assertEquals(Resources.colors[299], px[at]);
		}
		px = placeholder(512);
		assertEquals(36 * 28, count(px, 40, 0, 0, 36, 28, Resources.colors[301]));
		// At zoom 512 the box is twice 18x14, 36x28, filled only with colour 301, and that colour
		// appears nowhere else in the 40x30 frame.
		assertEquals(36 * 28, count(px, 40, 0, 0, 40, 30, Resources.colors[301]));
	}

	@Test
	public void hiddenBlockWithBitZeroSetIsNotPainted() throws Exception {
		LayoutContext ctx = Phone.page(20);
		for (int hidden = 3; hidden >= 2; hidden--) {
			// Block {0, 3} is added first and block {0, 2} second, each red and 10 tall.
			node(ctx.root, rec(25, new byte[]{0, (byte) hidden}, 3, RED, 15, 10));
		}
		int[] px = Phone.paint(ctx, 20, 20);
		// Rows 0-9 stay free of red, yet the second block is painted in rows 10-19: the first
		// still takes its room.
		assertEquals(0, count(px, 20, 0, 0, 20, 10, RED));
		assertEquals(200, count(px, 20, 0, 10, 20, 10, RED));
	}

	/**
	 * Paints a 120x24 page holding one input field with the given value and mode.
	 */
	private static int[] input(String value, int mode) throws Exception {
		LayoutContext ctx = Phone.page(120);
		ctx.writeField(0, "p".getBytes(), null, value.getBytes(), 100, 20, 20, (byte) 1, (byte) mode, 0);
		return Phone.paint(ctx, 120, 24);
	}

	/**
	 * Paints a 40x30 page holding one image with no alt whose only image slot is null, at the
	 * given zoom.
	 */
	private static int[] placeholder(int zoom) throws Exception {
		LayoutContext ctx = Phone.page(40);
		ctx.urls.addElement("http://h/i.png".getBytes());
		ctx.images.addElement(null);
		ctx.zoom = zoom;
		add(ctx.root, image(""));
		return Phone.paint(ctx, 40, 30);
	}

	/**
	 * Makes a table (type 19 with field byte 1) of rows (20) and text cells (21); returns the
	 * cells row-major.
	 */
	private static LayoutNode[] table(LayoutContext ctx, String[][] rows) {
		LayoutNode table = node(ctx.root, rec(19, new byte[]{1}));
		LayoutNode[] cells = new LayoutNode[rows.length * rows[0].length];
		for (int r = 0, k = 0; r < rows.length; r++) {
			LayoutNode row = node(table, rec(20, NONE));
			for (int c = 0; c < rows[r].length; c++) {
				text(ctx, cells[k++] = node(row, rec(21, NONE)), rows[r][c]);
			}
		}
		return cells;
	}

	/**
	 * Field byte 3 holds the alt length and the alt bytes follow; bytes 0-2 stay 0.
	 */
	private static byte[] image(String alt) {
		byte[] fields = new byte[4 + alt.length()];
		fields[3] = (byte) alt.length();
		System.arraycopy(alt.getBytes(), 0, fields, 4, alt.length());
		return rec(3, fields);
	}

	/**
	 * Stores the text in textTables and adds a type-0 record whose first field is its index, high
	 * byte first, followed by -1, -1.
	 */
	private static byte[] text(LayoutContext ctx, LayoutNode parent, String s) {
		ctx.textTables.addElement(s.toCharArray());
		int i = ctx.textTables.size() - 1;
		return add(parent, rec(0, new byte[]{(byte) (i >> 8), (byte) i, -1, -1}));
	}

	/**
	 * Packs a record: type at byte 0, bytes 1-8 left 0 for layout to fill, the attribute length as
	 * a short at 9, the attributes from 11, then the fields.
	 */
	private static byte[] rec(int type, byte[] fields, int... attrs) {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		for (int i = 0; i < attrs.length; i += 2) {
			a.write(attrs[i]);
			// Each value is written in kindTable[tag] bytes, high byte first: 0x123456 under a
			// 3-byte tag becomes 12 34 56.
			for (int size = LayoutContext.kindTable[attrs[i]]; --size >= 0; ) {
				a.write(attrs[i + 1] >> (size << 3));
			}
		}
		byte[] d = new byte[11 + a.size() + fields.length];
		d[0] = (byte) type;
		LayoutContext.writeShort(d, 9, a.size());
		System.arraycopy(a.toByteArray(), 0, d, 11, a.size());
		System.arraycopy(fields, 0, d, 11 + a.size(), fields.length);
		return d;
	}

	/**
	 * Links the node into the next free place of the parent's children array, which must already
	 * have room.
	 */
	private static LayoutNode node(LayoutNode parent, byte[] data) {
		LayoutNode node = new LayoutNode();
		node.data = data;
		node.cursor = 0;
		node.parent = parent;
		parent.children[parent.childCount++] = node;
		return node;
	}

	private static byte[] add(LayoutNode parent, byte[] record) {
		parent.children[parent.childCount++] = record;
		return record;
	}

	/**
	 * Sets the attribute for the next element the builder opens or adds.
	 */
	private static void attr(LayoutContext ctx, int tag, int value) {
		ctx.setAttr((byte) tag, value);
	}

	/**
	 * Arguments are in the order top, left, bottom, right.
	 */
	private static int ins(int top, int left, int bottom, int right) {
		return LayoutContext.makeInsets((byte) top, (byte) left, (byte) bottom, (byte) right);
	}

	/**
	 * Closes the build, then lays out from the root.
	 */
	private static void lay(LayoutContext ctx) {
		ctx.end();
		ctx.root.layout(-1, 0, ctx);
	}

	private static int tw(String s) {
		return LayoutUtil.measureText(0, s);
	}

	/**
	 * Offset 1 holds the position: x, then y.
	 */
	private static int[] pos(byte[] d) {
		return new int[]{LayoutNode.getWidth(d, 1), LayoutNode.getHeight(d, 1)};
	}

	/**
	 * Offset 5 holds the size: width, then height.
	 */
	private static int[] size(byte[] d) {
		return new int[]{LayoutNode.getWidth(d, 5), LayoutNode.getHeight(d, 5)};
	}

	private static int[] box(byte[] d) {
		return new int[]{LayoutNode.getWidth(d, 1), LayoutNode.getHeight(d, 1), LayoutNode.getWidth(d, 5), LayoutNode.getHeight(d, 5)};
	}

	/**
	 * Pixels are row-major with stride pixels per row; only exact colour matches are counted.
	 */
	private static int count(int[] px, int stride, int x, int y, int w, int h, int colour) {
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				n += px[j * stride + i] == colour ? 1 : 0;
			}
		}
		return n;
	}
}
