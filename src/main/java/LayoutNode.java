/*
 * Lays out and paints a tree of nodes whose children are either nested LayoutNode objects or raw
 * byte[] records, and every record, including each node's own data, keeps a packed position in
 * slot 1 and a packed size in slot 5. layout flows text runs and inline records into lines,
 * wrapping on the available width, and stacks block containers vertically after laying them out
 * recursively. Pending line items go into the shared context.lineItems vector, and layoutLine
 * places and removes them. layoutRows first measures table columns, then lays the cells out again
 * at the shared widths. The cursor field marks nodes that need layout, and paint walks the tree
 * translating into each node's coordinates and dispatching each record by its type byte.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutNode {

	/**
	 * Holds either LayoutNode or byte[] entries; every loop in this class reads only the first
	 * childCount slots.
	 */
	Object[] children = null;
	short childCount = 0;
	LayoutNode parent = null;
	/**
	 * The node's own record: byte 0 is its type, slots 1 and 5 hold packed position and size, and
	 * the short at offset 9 gives the length of the attribute block that starts at offset 11.
	 */
	byte[] data = null;
	/**
	 * 0x7FFF means clean, and layout then returns at once. Any smaller value marks the node for
	 * layout; propagateCursor stores the lowest changed child index here.
	 */
	short cursor = 0x7FFF;

	/**
	 * Starts with room for sixteen children, and childCount stays zero until children are added.
	 */
	public LayoutNode() {
		this.children = new Object[16];
	}

	/**
	 * Marks this node and its ancestors for layout, storing in each ancestor the index of the
	 * child it came through. Example: child 3 changes in node N whose cursor is 0x7FFF, so N gets
	 * 3; if N sits at index 1 of its parent, the parent gets 1, and so on up to the root.
	 */
	public final void propagateCursor(int i) {
		LayoutNode node = this;
		while (true) {
			// An ancestor already marked at or below this index has been marked further up as
			// well, so the walk can stop here.
			if (i >= node.cursor) {
				return;
			}
			node.cursor = (short) i;
			if (node.parent == null) {
				return;
			}
			// The next round uses this node's position within its parent, found by identity.
			i = node.parent.indexOfChild(node);
			node = node.parent;
		}
	}

	/**
	 * Marks this node and every nested node below it with cursor 0, so the next layout pass lays
	 * out the whole subtree again.
	 */
	public final void resetChildren(int i, Object obj) {
		// A cursor that is already zero or negative is left as it is.
		if (this.cursor > 0) {
			this.cursor = 0;
		}
		int i2 = 0;
		while (i2 < this.childCount) {
			if (this.children[i2] instanceof LayoutNode) {
				((LayoutNode) this.children[i2]).cursor = 0;
				((LayoutNode) this.children[i2]).resetChildren(0, obj);
			}
			i2++;
		}
	}

	/**
	 * Compares by identity and searches from the end, so the last matching slot wins. Returns -1
	 * when the object is not a child.
	 */
	public final int indexOfChild(Object obj) {
		for (int i = this.childCount - 1; i >= 0; i--) {
			if (this.children[i] == obj) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Lays out the children from the dirty cursor and writes each child record's position (slot 1)
	 * and this node's size (slot 5). `forcedWidth` sets the width when it is not -1, as table cells use.
	 * Flags bit 1 means table mode, bit 2 allows shrink-to-fit, and bit 4 is an inline-container
	 * marker that is passed down.
	 */
	public final void layout(int forcedWidth, int flags, LayoutContext context) {
		if (this.cursor == 0x7FFF) { // nothing left to lay out
			return;
		}

		// layout starts at child 0 in every case, except that a saved value of -32768 makes the
		// loop skip all children.
		short savedCursor = this.cursor;
		// The cursor is cleared before the children are laid out. A propagateCursor call made
		// during this pass (the image placeholder below) then marks the node dirty again for the
		// next pass instead of being lost.
		this.cursor = 0x7FFF;
		int percentWidth = 0;
		int maxWidth;
		// A forced width is used as given; percentWidth stays 0, so the shrink tracking below is
		// not switched off by the percentage test.
		if (forcedWidth != -1) {
			maxWidth = forcedWidth;
		} else {
			int available;
			// Only the root takes its width from the context; every other node derives it from its
			// parent's current width.
			if (this.parent == null) {
				available = context.containerWidth;
			} else {
				byte[] parentData = this.parent.data;
				// Parent width minus the parent's left and right tag-10 and tag-11 insets, minus
				// this node's left and right tag-9 margins. Example: width 240, tag-10 insets of
				// 4, tag-11 insets of 1, and margins of 5 give 240 - 8 - 2 - 10 = 220.
				available = (getWidth(parentData, 5) - getAttribute(parentData, 0x6A) - getAttribute(parentData, 0x6B) - getAttribute(parentData, 0x6E) - getAttribute(parentData, 0x6F)) - getAttribute(this.data, 0x66) - getAttribute(this.data, 0x67);
				if (available <= 0) {
					available = 0;
				}
			}
			maxWidth = available;
			// Attribute 14 is the width request; getAttribute returns 0 when it is absent, so no
			// limit applies then.
			short widthAttr = (short) getAttribute(this.data, 14);
			// negative width is a percentage of the available width
			percentWidth = widthAttr < 0 ? (maxWidth * -widthAttr) / 100 : widthAttr;
			// A requested width only narrows the node; a request of 0 or one at least as wide as
			// the available space is ignored.
			if (percentWidth > 0 && percentWidth < maxWidth) {
				maxWidth = percentWidth;
			}
		}
		// Stores the width before the children are laid out, because each nested node reads its
		// parent's slot-5 width when it computes its own available space.
		setPacked(this.data, 5, maxWidth, getHeight(this.data, 5));

		int index = savedCursor == -32768 ? 0x7FFF : 0;
		int lineHeight = 0; // current line height
		int charPos = -1;
		// The first line begins below the node's top tag-10 and tag-11 insets.
		int cursorY = getAttribute(this.data, 0x69) + getAttribute(this.data, 0x6D);
		int leftEdge = getAttribute(this.data, 0x6A) + getAttribute(this.data, 0x6E); // left edge
		// Example: maxWidth 220, left insets 5, and right insets 5 give a line width of 210, with
		// the first item placed at x 5.
		int lineWidth = maxWidth - leftEdge - getAttribute(this.data, 0x6B) - getAttribute(this.data, 0x6F); // line width
		// Attribute 25 (0 when absent) becomes the minimum height of every line that holds at
		// least one item; empty lines keep height 0.
		int verticalGap = getAttribute(this.data, 25); // minimum line height
		// A type-19 node whose schema field 0 is 1, laid out outside table mode, may shrink to its
		// content.
		if (this.data[0] == 19 && findFieldOffset(this.data, LayoutContext.SCHEMA_19, 0) == 1 && !LayoutUtil.hasFlag(flags, 0x00000001)) {
			flags = LayoutUtil.setFlag(flags, 0x00000002);
		}
		// widest content, or -1 when the node keeps its full width
		int usedWidth = this.data[0] != 21 && !LayoutUtil.hasFlag(flags, 0x00000004) || !LayoutUtil.hasFlag(flags, 0x00000002) || forcedWidth != -1 || percentWidth == maxWidth ? -1 : 0;
		// chars holds the text of the run now being placed and is null between runs. charPos keeps
		// the next character position across wraps.
		char[] chars = null;
		int font = 0;
		// Entries already in the shared vector belong to enclosing nodes. This node only queues
		// items above this index, so a nested layout never flushes its parent's pending line.
		int lineStart = context.lineItems.size();
		int remaining = lineWidth; // remaining width
		// index only advances once a record is fully placed; a text run that wraps is visited
		// again with the same index.
		items: while (index < this.childCount) {
			byte[] record;
			// Records whose type is not a layout type get no position here.
			if (!LayoutContext.isLayoutType((record = LayoutContext.childRecord(this, index))[0])) {
				index++;
				continue;
			}
			switch (record[0]) // record type
			{
				case 0: { // text run
					// On the first visit of a run the text and font are fetched. A revisit after a
					// wrap keeps chars and continues at charPos.
					if (chars == null) { // start of text
						chars = getTextChars(record, context);
						charPos = 0;
						if ((font = getAttribute(record, 1)) == -1) {
							font = context.defaultFont;
						}
					}
					int charWidth;
					// At the end of the text the width counts as 0, so an empty run never wraps.
					// Otherwise, if the next character does not fit, the current line is flushed
					// before this segment starts.
					if ((charWidth = charPos == chars.length ? 0 : LayoutUtil.charWidth(font, chars[charPos])) > remaining) { // does not fit on current line
						if (lineHeight > 0) {
							lineHeight = Math.max(lineHeight, verticalGap);
						}
						if (usedWidth >= 0) {
							// A wrap means the line was filled, so the full line width counts
							// toward the content width.
							usedWidth = Math.max(usedWidth, lineWidth);
						}
						cursorY = layoutLine(context, cursorY, leftEdge, lineWidth, lineHeight, remaining, lineStart);
						remaining = lineWidth;
						lineHeight = 0;
					}
					int segmentWidth = 0;
					// The run's font height sets the line height even when the segment turns out
					// empty.
					lineHeight = Math.max(lineHeight, LayoutUtil.lineHeight(font));
					while (true) {
						// Finishes the run: the last segment records the end character position
						// and its width, and the record is queued as one item.
						if (charPos == chars.length) { // end of text
							context.pendingParts.addElement(makeRecord(charPos, segmentWidth, LayoutUtil.lineHeight(font)));
							index++;
							chars = null;
							// storeSegments returns true when the run was split. Earlier segments
							// were queued at each wrap, so only the last one is added here. For an
							// unsplit run, the record itself takes the segment size and is queued,
							// so layoutLine positions it directly.
							if (storeSegments(context, record)) {
								context.lineItems.addElement(context.pendingParts.lastElement());
								if (usedWidth >= 0) {
									usedWidth = Math.max(usedWidth, lineWidth);
								}
							} else {
								context.lineItems.addElement(record);
								if (usedWidth >= 0) {
									// Only the part of the line actually filled counts toward the
									// content width.
									usedWidth = Math.max(usedWidth, lineWidth - remaining);
								}
							}
							// Cleared so the next text run starts with no segments carried over.
							context.pendingParts.removeAllElements();
							// The inter-item gap follows the finished run, as it does after other
							// inline items.
							remaining -= context.lineGap;
							continue items;
						}
						if (charWidth > remaining && remaining < lineWidth) {
							// The character does not fit. Control leaves to emit a partial
							// segment, and the outer loop wraps on the next pass without advancing
							// `index`. On an empty line it is placed anyway, so a line narrower
							// than one character still takes one.
							break;
						}
						// Characters are consumed one at a time, and the width of the next one is
						// looked up ahead for the fit test.
						remaining -= charWidth;
						segmentWidth += charWidth;
						charPos++;
						if (charPos != chars.length) {
							charWidth = LayoutUtil.charWidth(font, chars[charPos]);
						}
					}
					// the rest of the text continues on the next line
					context.pendingParts.addElement(makeRecord(charPos, segmentWidth, LayoutUtil.lineHeight(font)));
					// The partial segment is queued for this line. Its end position lets the
					// painter draw characters from the previous segment's end up to it.
					context.lineItems.addElement(context.pendingParts.lastElement());
					// The index is not advanced; the next pass sees the same record with chars
					// set, finds the next character too wide, and wraps.
					continue;
				}

				case 2: // line break
					// A line break on an empty line calls layoutLine with height 0, which returns
					// the same y. Consecutive breaks on empty lines therefore add no space.
					if (lineHeight > 0) {
						lineHeight = Math.max(lineHeight, verticalGap);
					}
					if (usedWidth >= 0) {
						usedWidth = Math.max(usedWidth, lineWidth - remaining);
					}
					cursorY = layoutLine(context, cursorY, leftEdge, lineWidth, lineHeight, remaining, lineStart);
					remaining = lineWidth;
					lineHeight = 0;
					index++;
					continue;

				default: {
					// A type-25 record whose schema field 1 is exactly 1 takes no place in the
					// flow.
					if (record[0] == 25 && findFieldOffset(record, LayoutContext.SCHEMA_25, 1) == 1) {
						index++;
						continue;
					}
					// Containers are laid out first so their size in slot 5 is known when they are
					// placed below.
					if (LayoutContext.isContainerType(record[0])) // container, e.g. table
					{
						// In table mode (flag 1), a type-19 child whose field 0 is 1 is measured
						// by layoutRows instead of by ordinary layout.
						if ((flags & 0x01) == 1 && record[0] == 19 && findFieldOffset(record, LayoutContext.SCHEMA_19, 0) == 1) // table
						{
							((LayoutNode) this.children[index]).layoutRows(context);
						} else {
							// Inside a shrinkable type-21 node, flag 4 is added to flags. It then
							// applies to this child and to every later child of this pass.
							if (this.data[0] == 21 && LayoutUtil.hasFlag(flags, 0x00000002)) {
								flags |= 0x00000004;
							}
							((LayoutNode) this.children[index]).layout(-1, flags, context);
						}
					}
					// Block containers end the current line and are stacked on their own. A
					// type-21 child, or any container while flag 4 is set, falls through to be
					// placed inline like other records.
					if (record[0] != 21 && (flags & 0x04) == 0 && LayoutContext.isContainerType(record[0])) // block container
					{
						if (lineHeight > 0) {
							lineHeight = Math.max(lineHeight, verticalGap);
						}
						if (usedWidth >= 0) {
							usedWidth = Math.max(usedWidth, getWidth(record, 5));
						}
						// Flushes the inline items before the block, and the block starts at the y
						// this returns.
						int blockTop = layoutLine(context, cursorY, leftEdge, lineWidth, lineHeight, remaining, lineStart);
						remaining = lineWidth;
						// The top margin is applied only when the previous sibling is not a node.
						// Between two nodes, the larger of the two margins is used once, as the
						// bottom margin below, so the margins collapse instead of adding up.
						if (index == 0 || !(this.children[index - 1] instanceof LayoutNode)) {
							// Example: after a text line ending at y 40, a block with top margin 8
							// starts at 48.
							blockTop += getAttribute(record, 0x65);
						}
						// The block's x is the line's left edge plus its own left margin; its y is
						// blockTop.
						setPacked(record, 1, leftEdge + getAttribute(record, 0x66), blockTop);
						int blockBottom = blockTop + getHeight(record, 5);
						int bottomMargin = getAttribute(record, 0x68);
						if (index != this.childCount - 1 && (this.children[index + 1] instanceof LayoutNode)) {
							// Example: bottom margin 10 and a next node with top margin 6 give 10,
							// so the gap is 10 rather than 16.
							bottomMargin = Math.max(bottomMargin, getAttribute(((LayoutNode) this.children[index + 1]).data, 0x65));
						}
						cursorY = blockBottom + bottomMargin;
						lineHeight = 0;
						index++;
						continue;
					}
					if (LayoutContext.isImageRefType(record[0])) // image reference
					{
						int imageIndex = 0;
						String altText = null;
						// Field 0 of the type's schema is the image index and field 1 is the alt
						// text. A failure reading the text leaves altText null.
						if (record[0] == 3) {
							imageIndex = findFieldOffset(record, LayoutContext.SCHEMA_3, 0);
							try {
								altText = LayoutUtil.readStringAt(record, findFieldOffset(record, LayoutContext.SCHEMA_3, 1));
							} catch (Exception e) {
							}
						} else if (record[0] == 17) {
							imageIndex = findFieldOffset(record, LayoutContext.SCHEMA_17, 0);
							try {
								altText = LayoutUtil.readStringAt(record, findFieldOffset(record, LayoutContext.SCHEMA_17, 1));
							} catch (Exception e) {
							}
						}
						// Any exception here, such as an index outside the vectors, leaves the
						// record's size as it was.
						try {
							// URLs with this prefix are not sized here and keep whatever size the
							// record already has.
							if (!(LayoutUtil.readUrl((byte[]) context.urls.elementAt(imageIndex))).startsWith("ext:li:")) {
								byte[] image;
								int size[];
								// A loaded image gives its own dimensions; otherwise a placeholder
								// size is used.
								if ((image = (byte[]) context.images.elementAt(imageIndex)) != null) {
									size = LayoutUtil.parseSize(image);
								} else {
									// With option 0x20, this node is marked for layout again at
									// this index. Because the cursor was cleared at the start of
									// the pass, the mark survives to the next pass.
									if (LayoutUtil.hasFlag(context.options, 0x00000020)) {
										propagateCursor(index);
									}
									// Without alt text the placeholder is 18 by 14. With alt text
									// it is the text width plus 18, capped at the line width, and
									// at least 14 high. Example: text 60 wide on a 50-wide line
									// gives 50.
									size = new int[2]; // placeholder size
									if (LayoutUtil.isBlank(altText)) {
										size[0] = 18;
										size[1] = 14;
									} else {
										size[0] = Math.min(LayoutUtil.measureText(context.defaultFont, altText) + 18, lineWidth);
										size[1] = Math.max(14, LayoutUtil.lineHeight(context.defaultFont));
									}
								}
								setPacked(record, 5, size[0], size[1]);
							}
						} catch (Exception e) {
						}
					}
					if (LayoutContext.isFixedType(record[0])) {
						// Fixed-type records always span the full line width and keep their
						// height.
						setPacked(record, 5, lineWidth, getHeight(record, 5));
					}
					if (LayoutContext.isAlignType(record[0])) {
						// Align-type records wider than the line are narrowed to the line width,
						// except types 61 and 52, which take only the width left on the current
						// line.
						if (getWidth(record, 5) > lineWidth) {
							if (record[0] != 61 && record[0] != 52) {
								setPacked(record, 5, lineWidth, getHeight(record, 5));
							} else {
								setPacked(record, 5, remaining, getHeight(record, 5));
							}
						}
					}
					int itemWidth = getWidth(record, 5);
					// Inline records wrap as a whole; one wider than an empty line is still placed
					// alone on that line.
					if (itemWidth > remaining) { // does not fit on current line
						if (lineHeight > 0) {
							lineHeight = Math.max(lineHeight, verticalGap);
						}
						if (usedWidth >= 0) {
							usedWidth = Math.max(usedWidth, lineWidth);
						}
						cursorY = layoutLine(context, cursorY, leftEdge, lineWidth, lineHeight, remaining, lineStart);
						remaining = lineWidth;
						lineHeight = 0;
					}
					lineHeight = Math.max(lineHeight, getHeight(record, 5));
					context.lineItems.addElement(record);
					if (usedWidth >= 0) {
						usedWidth = Math.max(usedWidth, itemWidth);
					}
					// Zero-width items take no gap, so they do not push later items right.
					if (itemWidth > 0) {
						remaining = (remaining - itemWidth) - context.lineGap;
					}
					index++;
					continue;
				}
			}
		}

		// The last line gets the same minimum height as earlier lines before it is flushed.
		if (lineHeight > 0) {
			lineHeight = Math.max(lineHeight, verticalGap);
		}

		// Height is the y after the last line plus the bottom tag-10 and tag-11 insets, but at
		// least attribute 15, which counts as 0 when absent.
		int totalHeight = Math.max(layoutLine(context, cursorY, leftEdge, lineWidth, lineHeight, remaining, lineStart) + getAttribute(this.data, 0x6C) + getAttribute(this.data, 0x70), getAttribute(this.data, 15));

		// A shrinking node takes the widest line measured, never more than maxWidth; other nodes
		// keep maxWidth.
		setPacked(this.data, 5, usedWidth >= 0 ? Math.min(maxWidth, usedWidth) : maxWidth, totalHeight);
	}

	/**
	 * Sizes a table: type-20 children are rows and their type-21 children are cells. The
	 * one-element arrays hold the current row and cell and are passed to the decoder as cursor
	 * holders. Each column entry is {width, content area}.
	 */
	private void layoutRows(LayoutContext context) {
		LayoutNode[] row = new LayoutNode[1];
		LayoutNode[] cell = new LayoutNode[1];
		int[] recordIndex = new int[1];
		int totalWidth = 0;
		Vector columns = new Vector(2);
		boolean overflow = false;
		// First pass: each column gets the widest current width among its cells.
		for (int rowIndex = 0; rowIndex < this.childCount; rowIndex++) {
			if (!(this.children[rowIndex] instanceof LayoutNode) || ((LayoutNode) this.children[rowIndex]).data[0] != 20) {
				continue;
			}
			row[0] = (LayoutNode) this.children[rowIndex];
			int columnIndex = 0;
			for (int cellIndex = 0; cellIndex < row[0].childCount; cellIndex++) {
				if (!(row[0].children[cellIndex] instanceof LayoutNode) || ((LayoutNode) row[0].children[cellIndex]).data[0] != 21) {
					continue;
				}
				cell[0] = (LayoutNode) row[0].children[cellIndex];
				int width = getWidth(cell[0].data, 5);
				if (columnIndex == columns.size()) {
					columns.addElement(new int[]{width, 0});
				} else {
					int[] column = (int[]) columns.elementAt(columnIndex);
					column[0] = Math.max(column[0], width);
				}
				columnIndex++;
			}

			// Any row with fewer cells than an earlier row ends the method with nothing changed. A
			// row with more cells adds columns.
			if (columnIndex != columns.size()) {
				return;
			}
		}

		// A table with no cells is left unchanged.
		if (columns.size() <= 0) {
			return;
		}
		for (int k = 0; k < columns.size(); k++) {
			totalWidth += ((int[]) columns.elementAt(k))[0];
		}
		// The summed widths are compared with the width stored on the parent of the last row
		// visited.
		if (totalWidth > getWidth(row[0].parent.data, 5)) {
			overflow = true;
		}

		// Only on overflow are widths measured again from the cells' contents and the spare width
		// shared out. Otherwise the first-pass widths are applied directly.
		if (overflow) {
			// recompute column widths from the cell contents
			for (int rowIndex = 0; rowIndex < this.childCount; rowIndex++) {
				// Second pass over the same rows and cells, gathering each cell's minimum width
				// and content area from its leaf records.
				if (!(this.children[rowIndex] instanceof LayoutNode) || ((LayoutNode) this.children[rowIndex]).data[0] != 20) {
					continue;
				}
				row[0] = (LayoutNode) this.children[rowIndex];
				int columnIndex = 0;
				for (int cellIndex = 0; cellIndex < row[0].childCount; cellIndex++) {
					if (!(row[0].children[cellIndex] instanceof LayoutNode) || ((LayoutNode) row[0].children[cellIndex]).data[0] != 21) {
						continue;
					}
					cell[0] = (LayoutNode) row[0].children[cellIndex];
					int minWidth = 0;
					int area = 0;
					recordIndex[0] = -1;
					byte[] leaf;
					// Iterates the leaf records inside the cell. `recordIndex` and `cell` act as cursor
					// holders for the decoder.
					while ((leaf = context.decoder.nextRecord(cell[0], null, 268579833L, null, cell, recordIndex, 1)) != null) {
						// Leaves come from the decoder one at a time until it returns null.
						int leafHeight = getHeight(leaf, 5);
						if (leaf[0] == 0) {
							int font = getAttribute(leaf, 1);
							int handle = findFieldOffset(leaf, LayoutContext.SCHEMA_SEGMENTS, 1);
							// An unsplit text leaf adds its own width times height; a split one
							// adds the area of every stored segment.
							if (handle == -1) {
								area += getWidth(leaf, 5) * leafHeight;
							} else {
								byte[][] groups = (byte[][]) context.segmentGroups.elementAt(handle);
								for (int k = 0; k < groups.length; k++) {
									area += getWidth(groups[k], 5) * getHeight(groups[k], 5);
								}
							}
							// A text leaf needs at least four times the width of the text "Now" in
							// its font.
							minWidth = Math.max(minWidth, LayoutUtil.measureText(font, "Now") << 2);
							continue;
						}
						// Other leaves need their full width, and their area adds the running
						// minimum width times their height.
						minWidth = Math.max(minWidth, getWidth(leaf, 5));
						area += minWidth * leafHeight;
					}
					// overflow is still true for the first row, so its minimums replace the
					// first-pass widths. It is cleared after that row, so later rows can only
					// widen a column.
					if (!overflow) {
						((int[]) columns.elementAt(columnIndex))[0] = Math.max(((int[]) columns.elementAt(columnIndex))[0], minWidth);
					} else {
						((int[]) columns.elementAt(columnIndex))[0] = minWidth;
					}
					((int[]) columns.elementAt(columnIndex))[1] += area;
					columnIndex++;
				}
				overflow = false;
			}
			int usedWidth = 0;
			// The target width leaves one lineGap between each pair of columns.
			int targetWidth = getWidth(this.data, 5) - context.lineGap * (columns.size() - 1);
			for (int k = 0; k < columns.size(); k++) {
				usedWidth += ((int[]) columns.elementAt(k))[0];
			}
			// If the minimum widths exceed the table's width, the method returns and the cells
			// stay as they were.
			if (usedWidth > getWidth(this.data, 5)) {
				return;
			}
			// Example: target 200, minimums summing to 120, and areas 300 and 100 give a spare of
			// 80, so the columns grow by 80×300/400 = 60 and 80×100/400 = 20.
			int totalArea = 0;
			for (int k = 0; k < columns.size(); k++) {
				totalArea += ((int[]) columns.elementAt(k))[1];
			}
			// share the spare width in proportion to the content area
			for (int k = 0; k < columns.size(); k++) {
				((int[]) columns.elementAt(k))[0] += ((int[]) columns.elementAt(k))[1] * (targetWidth - usedWidth) / totalArea;
			}
		}
		// Third pass: each cell is laid out at its column width, then every cell of the row gets
		// the row's top and height.
		for (int rowIndex = 0; rowIndex < this.childCount; rowIndex++) {
			int rowHeight = 0;
			int rowTop = 0x7FFFFFFF;
			if (!(this.children[rowIndex] instanceof LayoutNode) || ((LayoutNode) this.children[rowIndex]).data[0] != 20) {
				continue;
			}
			row[0] = (LayoutNode) this.children[rowIndex];
			int columnIndex = 0;
			int cellIndex;
			for (cellIndex = 0; cellIndex < row[0].childCount; cellIndex++) {
				if (!(row[0].children[cellIndex] instanceof LayoutNode) || ((LayoutNode) row[0].children[cellIndex]).data[0] != 21) {
					continue;
				}
				cell[0] = (LayoutNode) row[0].children[cellIndex];
				if (getWidth(cell[0].data, 5) != ((int[]) columns.elementAt(columnIndex))[0]) {
					// Cursor 0 makes layout run even if the cell was clean. Flags 3 mean table
					// mode plus shrink.
					cell[0].cursor = 0;
					cell[0].layout(((int[]) columns.elementAt(columnIndex))[0], 0x03, context);
				} else {
					// Marking the cell clean lets the row layout below skip it, since layout
					// returns at once on 0x7FFF.
					cell[0].cursor = 0x7FFF;
				}
				columnIndex++;
				rowHeight = Math.max(rowHeight, getHeight(cell[0].data, 5));
				rowTop = Math.min(rowTop, getHeight(cell[0].data, 1));
			}
			// Steps back from one past the last cell and revisits the same cells in reverse order.
			cellIndex--;
			for (; cellIndex >= 0; cellIndex--) {
				if (!(row[0].children[cellIndex] instanceof LayoutNode) || ((LayoutNode) row[0].children[cellIndex]).data[0] != 21) {
					continue;
				}
				cell[0] = (LayoutNode) row[0].children[cellIndex];
				// Every cell ends up as tall as the tallest cell and aligned to the highest cell's
				// top; x and width are kept.
				if (rowHeight != getHeight(cell[0].data, 5) || rowTop != getHeight(cell[0].data, 1)) {
					setBounds(cell[0].data, getWidth(cell[0].data, 1), rowTop, getWidth(cell[0].data, 5), rowHeight);
				}
			}
			// The row and then the table are laid out again so they pick up the new cell sizes.
			row[0].layout(-1, 0x00, context);
		}
		this.layout(-1, 0x00, context);
	}

	/**
	 * Places the pending line items from index lineStart at y, starting at the left x. remaining is
	 * the unused width of the line. Returns the y of the next line.
	 */
	private int layoutLine(LayoutContext ctx, int y, int x, int lineWidth, int lineHeight, int remaining, int lineStart) {
		// Attribute 8 sets horizontal alignment: 1 shifts the line by all the spare width and 2 by
		// half. Attribute 7 sets vertical alignment: 3 aligns to the bottom, 1 to the top, and any
		// other value centers.
		int itemCount = ctx.lineItems.size();
		int align = findAttrOffset(this.data, 0x08);
		int verticalAlign = findAttrOffset(this.data, 0x07);
		// Alignment applies only to a partly filled line; a full or empty line stays at the left.
		if (remaining > 0 && remaining < lineWidth) {
			if (align == 1) {
				x += remaining;
			} else if (align == 2) {
				x += remaining >> 1;
			}
		}
		for (int i = lineStart; i < itemCount; i++) {
			byte[] item = (byte[]) ctx.lineItems.elementAt(i);
			int itemY = y;
			// Example: line height 20 and item height 13 give a bottom offset of 7 and a centered
			// offset of (20 - 13 + 1) >> 1 = 4.
			if (verticalAlign == 3) {
				itemY = y + (lineHeight - getHeight(item, 5));
			} else if (verticalAlign != 1) {
				itemY = y + ((lineHeight - getHeight(item, 5) + 1) >> 1);
			}
			setPacked(item, 1, x, itemY);
			// Items follow each other left to right, with the gap added only after items of
			// nonzero width.
			x += getWidth(item, 5);
			if (getWidth(item, 5) != 0) {
				x += ctx.lineGap;
			}
		}
		// Removes only this line's items, from the end backward, so items queued by enclosing
		// nodes stay in place.
		for (int i = itemCount - 1; i >= lineStart; i--) {
			ctx.lineItems.removeElementAt(i);
		}
		// The node's height slot is set to the top of this line as a running value until layout
		// writes the final size.
		setPacked(this.data, 5, getWidth(this.data, 5), y);
		// The block gap follows only non-empty lines, so an empty line advances y by nothing.
		return y + lineHeight + (lineHeight > 0 ? ctx.blockGap : 0);
	}

	public static void setBounds(byte[] d, int x, int y, int width, int height) {
		setPacked(d, 1, x, y);
		setPacked(d, 5, width, height);
	}

	/**
	 * n fills the top 12 bits and lowBits the low 20. Example: setPacked(d, 5, 100, 30) writes
	 * 0x0640001E. Readers mask n to 0 to 4095, and low values wrap, so -1 reads back as 0xFFFFF.
	 */
	public static void setPacked(byte[] d, int slot, int n, int lowBits) {
		LayoutContext.writeInt(d, slot, (n << 20) | (lowBits & 0xFFFFF));
	}

	/**
	 * The mask removes sign extension, so the result always lies in 0 to 4095.
	 */
	public static int getWidth(byte[] d, int i) {
		return (LayoutContext.readInt(d, i) >> 20) & 0xFFF;
	}

	/**
	 * Returns the low 20 bits, in the range 0 to 1048575.
	 */
	public static int getHeight(byte[] d, int i) {
		return LayoutContext.readInt(d, i) & 0xFFFFF;
	}

	private static int getX(byte[] d) {
		return getWidth(d, 1);
	}

	/**
	 * In scaled mode, coordinates pass through the context's scale function; otherwise the stored
	 * value is returned.
	 */
	private static int getScaledX(byte[] d, LayoutContext ctx) {
		if (ctx.isScaled()) {
			return ctx.scale(getWidth(d, 1));
		}
		return getWidth(d, 1);
	}

	private static int getY(byte[] d) {
		return getHeight(d, 1);
	}

	private static int getScaledY(byte[] d, LayoutContext ctx) {
		if (ctx.isScaled()) {
			return ctx.scale(getHeight(d, 1));
		}
		return getHeight(d, 1);
	}

	public static int getWidthOf(byte[] d) {
		return getWidth(d, 5);
	}

	/**
	 * Scaled sizes are kept at least 1 so a small record never vanishes when scaled down.
	 */
	static int getScaledWidth(byte[] d, LayoutContext ctx) {
		if (ctx.isScaled()) {
			return Math.max(1, ctx.scale(getWidth(d, 5)));
		}
		return getWidth(d, 5);
	}

	public static int getHeightOf(byte[] d) {
		return getHeight(d, 5);
	}

	static int getScaledHeight(byte[] d, LayoutContext ctx) {
		if (ctx.isScaled()) {
			return Math.max(1, ctx.scale(getHeight(d, 5)));
		}
		return getHeight(d, 5);
	}

	/**
	 * Field 0 of the segments schema indexes ctx.textTables; when the field is absent, this
	 * returns null.
	 */
	private static char[] getTextChars(byte[] d, LayoutContext ctx) {
		int i = findFieldOffset(d, LayoutContext.SCHEMA_SEGMENTS, 0);
		if (i == -1) {
			return null;
		}
		return (char[]) ctx.textTables.elementAt(i);
	}

	/**
	 * Builds an 11-byte segment record of type 120 whose short at offset 9 holds the end character
	 * position, the value paintBitmap reads back for each segment.
	 */
	private static byte[] makeRecord(int charsInSegment, int width, int height) {
		byte[] d = new byte[11];
		d[0] = 120; // text segment
		LayoutContext.writeShort(d, 9, (short) charsInSegment);

		setPacked(d, 5, width, height); // size
		return d;
	}

	public static final String readString(byte[] data, byte[] schema, int fieldIndex) {
		StringBuffer tmp = new StringBuffer();
		LayoutNode.readStringTo(data, schema, fieldIndex, tmp);
		return tmp.toString();
	}

	public static final void readStringTo(byte[] data, byte[] schema, int fieldIndex, StringBuffer sb) {
		int offset;
		// findFieldOffset returns the position of a string's 2-byte length, so the characters
		// start two bytes later.
		offset = findFieldOffset(data, schema, fieldIndex) + 2; // skip length
		LayoutUtil.appendString(data, offset, LayoutUtil.readLength(data, offset - 2), sb);
	}

	/**
	 * Stores the segments of a finished text run. The record's field 1 keeps a handle into
	 * ctx.segmentGroups when the run was split.
	 */
	private static boolean storeSegments(LayoutContext ctx, byte[] d) {
		int i = findFieldOffset(d, LayoutContext.SCHEMA_SEGMENTS, 1);
		int k;
		// For a single segment, bytes 1 to 8 (slots 1 and 5) are copied into the record. An old
		// group at the handle is set to null, so paintBitmap treats the record as one segment.
		if ((k = ctx.pendingParts.size()) == 1) { // one chunk
			System.arraycopy((byte[]) ctx.pendingParts.elementAt(0), 1, d, 1, 8); // grab rect
			if (i != -1) {
				ctx.segmentGroups.setElementAt(null, i); // discard old array
			}
		} else { // broken text
			byte[][] segmentGroups = new byte[ctx.pendingParts.size()][];
			for (int k2 = 0; k2 < k; k2++) {
				segmentGroups[k2] = (byte[]) ctx.pendingParts.elementAt(k2);
			}
			// A first split appends a new group and writes its index into field 1; a later split
			// replaces the group at the same index.
			if (i == -1) { // store array
				i = ctx.segmentGroups.size(); // save array handle
				LayoutNode.writeField(d, LayoutContext.SCHEMA_SEGMENTS, 1, i);
				ctx.segmentGroups.addElement(segmentGroups);
			} else {
				ctx.segmentGroups.setElementAt(null, i); // discard old array
				ctx.segmentGroups.setElementAt(segmentGroups, i); // update existing
			}
		}
		return k > 1; // broken text
	}

	/**
	 * Fields start after the attribute block, whose length is the short at offset 9. Schema codes
	 * are 1 for a byte, 2 for a short, and 5 for a length-prefixed string. Byte and short fields
	 * return their value; string fields return their offset.
	 */
	public static int findFieldOffset(byte[] record, byte[] schema, int fieldIndex) {
		int offset = 9 + LayoutContext.readShort(record, 9) + 2; // skip the attribute block
		for (int i = 0; i < schema.length; i++) {
			switch (schema[i]) {
				case 1: {
					if (i == fieldIndex) {
						return record[offset];
					}
					offset += 1;
					break;
				}

				case 5: {
					if (i == fieldIndex) {
						return offset;
					}
					// A string field is skipped by its 2-byte length plus its content.
					int stringLength = LayoutContext.readShort(record, offset);
					offset += 2 + stringLength; // skip length and string
					break;
				}

				case 2: {
					if (i == fieldIndex) {
						return (short) LayoutContext.readShort(record, offset);
					}
					offset += 2;
					break;
				}
			}
		}
		// -1 means the index is past the schema, but a byte or short field holding -1 returns the
		// same value.
		return -1; // no such field
	}

	/**
	 * Walks the fields as findFieldOffset does but writes only byte or short fields; a string
	 * field index writes nothing.
	 */
	public static void writeField(byte[] record, byte[] schema, int fieldIndex, int value) {
		int offset = 9 + LayoutContext.readShort(record, 9) + 2; // skip the attribute block
		for (int i = 0; i < schema.length; i++) {
			switch (schema[i]) {
				case 1: {
					if (i == fieldIndex) {
						record[offset] = (byte) value;
						return;
					}
					offset += 1;
					break;
				}

				case 5: {
					int stringLength = LayoutUtil.readLength(record, offset);
					offset += 2 + stringLength; // skip length and string
					break;
				}

				case 2: {
					if (i == fieldIndex) {
						LayoutContext.writeShort(record, offset, (short) value);
						return;
					}
					offset += 2;
					break;
				}
			}
		}
	}

	/**
	 * Codes 0x65 to 0x70 pick one side's byte from the packed tags 9, 10, and 11 via extractByte;
	 * 0x71 to 0x74 pick one side's 2-bit field from tag 13. Other codes are read directly.
	 */
	public static int getAttribute(byte[] d, int i) {
		int tag = i;
		boolean boxSide = false;
		boolean borderSide = false;
		switch (i) {
			case 0x65:
			case 0x66:
			case 0x67:
			case 0x68: {
				tag = 9;
				boxSide = true;
				break;
			}
			case 0x69:
			case 0x6A:
			case 0x6B:
			case 0x6C: {
				tag = 10;
				boxSide = true;
				break;
			}
			case 0x6D:
			case 0x6E:
			case 0x6F:
			case 0x70: {
				tag = 11;
				boxSide = true;
				break;
			}
			case 0x71:
			case 0x72:
			case 0x73:
			case 0x74: {
				tag = 13;
				borderSide = true;
				break;
			}
		}
		int value = findAttrOffset(d, tag);
		// Missing side values and attributes 9, 10, 11, 14, and 15 read as 0; every other missing
		// attribute reads as -1.
		if (value == -1 && (boxSide || borderSide || i == 0x0B || i == 0x0A || i == 0x09 || i == 0x0E || i == 0x0F)) {
			value = 0;
		}
		// A packed value of 0 gives 0 for every side without extraction.
		if (boxSide && value != 0) {
			value = extractByte(value, i);
		}
		if (borderSide && value != 0) {
			value = extractBits(value, i);
		}
		return value;
	}

	/**
	 * The top byte is the top side, bits 16 to 23 the left, the low byte the right, and bits 8 to
	 * 15 the bottom. Example: 0x0A050308 gives top 10, left 5, right 8, and bottom 3.
	 */
	public static int extractByte(int c, int i) {
		int b = -1;
		switch (i) {
			case 0x65:
			case 0x69:
			case 0x6D: {
				// The arithmetic shift keeps the high byte's sign, so top values from 0x80 upward
				// come out negative.
				b = c >> 24;
				break;
			}
			case 0x66:
			case 0x6A:
			case 0x6E: {
				b = (c >> 16) & 255;
				break;
			}
			case 0x67:
			case 0x6B:
			case 0x6F: {
				b = c & 255;
				break;
			}
			case 0x68:
			case 0x6C:
			case 0x70: {
				b = (c >> 8) & 255;
				break;
			}
		}
		return b;
	}

	/**
	 * Bits 6-7 give code 0x71, bits 4-5 give 0x72, bits 2-3 give 0x74, and bits 0-1 give 0x73;
	 * paint uses them as top, left, bottom, and right.
	 */
	private static int extractBits(int c, int i) {
		int b = -1;
		switch (i) {
			case 0x71: {
				b = (c & 192) >> 6;
				break;
			}
			case 0x72: {
				b = (c & 48) >> 4;
				break;
			}
			case 0x73: {
				b = c & 3;
				break;
			}
			case 0x74: {
				b = (c & 12) >> 2;
				break;
			}
		}
		return b;
	}

	/**
	 * Scans the tag entries from offset 11. kindTable gives each tag's encoding, and the match
	 * stops the scan. Numeric kinds return the value (one byte signed, three bytes unsigned); the
	 * string kind returns the offset of its length.
	 */
	public static int findAttrOffset(byte[] record, int attribute) {
		int offset = 11;
		int limit = LayoutContext.readShort(record, 9) + 11;
		int value = -1;
		for (; offset < limit; ) {
			byte tag;
			// The string kind skips its tag, its 2-byte length, and its content; the other kinds
			// skip the tag plus 1, 2, 3, or 4 value bytes.
			switch (LayoutContext.kindTable[tag = record[offset]]) {
				case 5: // length and string
				{
					if (record[offset] == attribute) {
						value = offset + 1; // return position
					}
					offset += LayoutContext.readShort(record, offset + 1) + 3;
					break;
				}

				case 1: // one byte value
				{
					if (record[offset] == attribute) {
						value = record[offset + 1];
					}
					offset += 2;
					break;
				}

				case 4: // four byte value
				{
					if (record[offset] == attribute) {
						value = LayoutContext.readInt(record, offset + 1);
					}
					offset += 5;
					break;
				}

				case 2: // two byte value
				{
					if (record[offset] == attribute) {
						value = LayoutContext.readShort(record, offset + 1);
					}
					offset += 3;
					break;
				}

				case 3: // three byte value
				{
					if (record[offset] == attribute) {
						value = ((record[offset + 1] & 0xFF) << 16) + ((record[offset + 2] & 0xFF) << 8) + (record[offset + 3] & 0xFF);
					}
					offset += 4;
					break;
				}
			}
			if (tag == attribute) {
				break;
			}
		}
		return value;
	}

	/**
	 * Paints this node and its subtree. The clip is given in the parent's coordinates and narrowed
	 * to each child's coordinates as the tree is walked.
	 */
	public final void paint(Canvas g, LayoutContext ctx, int clipX, int clipY, int clipWidth, int clipHeight, int pageScrolled) {
		int absX = getX(this.data);
		int absY = getY(this.data);
		int width = getWidthOf(this.data);
		int height = getHeightOf(this.data);
		int deltaX = absX;
		int deltaY = absY;

		// A node of zero width or height draws nothing, not even its children.
		if (width != 0 && height != 0) {
			// A type-25 node whose schema field 1 has bit 0 set is not painted.
			if (this.data[0] == 25 && (findFieldOffset(this.data, LayoutContext.SCHEMA_25, 1) & 1) != 0) {
				return;
			}
			if (LayoutUtil.overlaps(absX, absY, width, height, clipX, clipY, clipWidth, clipHeight)) {
				// The shared-frame style draws inside a box that is inset by 1 on the sides and by
				// 6 at the top, leaving room for the pointer drawn below.
				boolean sharedFrame = getAttribute(this.data, 0x1A) == 1;
				g.save();
				int x = getX(this.data);
				int y = getY(this.data);
				int adjustedWidth = getWidthOf(this.data);
				int adjustedHeight = getHeightOf(this.data);
				if (sharedFrame) {
					y += 6;
					x++;
					adjustedWidth -= 2;
					adjustedHeight -= 8;
				}
				// Attribute 3 is the fill color; -1 means no fill, and simple mode replaces it
				// with the context's fallback color.
				int bgColor = getAttribute(this.data, 0x03);
				if (bgColor != -1) {
					g.setColor(Resources.isSimpleMode() ? ctx.getFallbackColor() : bgColor);
					g.fillRect(x, y, adjustedWidth, adjustedHeight);
				}
				paintBackground(g, this.data, ctx, x, y, adjustedWidth, adjustedHeight, pageScrolled);
				// Tag 13 packs a 2-bit stroke value per side, and tag 11 packs a byte width per
				// side; both read in top, left, bottom, right order.
				int borderStyles = getAttribute(this.data, 13);
				int borderWidths = getAttribute(this.data, 11);
				// [0] stroke per side, [1] color per side, [2] width per side
				int borderColors[][] = new int[3][4];
				if (borderStyles != -1) {
					borderColors[0][0] = extractBits(borderStyles, 0x71);
					borderColors[0][1] = extractBits(borderStyles, 0x72);
					borderColors[0][2] = extractBits(borderStyles, 0x74);
					borderColors[0][3] = extractBits(borderStyles, 0x73);
				}
				if (borderWidths != 0) {
					borderColors[2][0] = extractByte(borderWidths, 0x6D);
					borderColors[2][1] = extractByte(borderWidths, 0x6E);
					borderColors[2][2] = extractByte(borderWidths, 0x70);
					borderColors[2][3] = extractByte(borderWidths, 0x6F);
				}
				// Borders are drawn only when a style exists and the packed widths are nonzero.
				boolean hasBorder = borderStyles != -1 && borderWidths != 0;
				if (hasBorder) {
					borderColors[1][0] = getAttribute(this.data, 0x10);
					borderColors[1][1] = getAttribute(this.data, 0x11);
					borderColors[1][2] = getAttribute(this.data, 0x12);
					borderColors[1][3] = getAttribute(this.data, 0x13);
					int x2 = x;
					int y2 = y;
					// The shared-frame style draws one frame around the inset box in the top
					// side's color instead of per-side lines.
					if (sharedFrame) {
						g.setColor(borderColors[1][0]);
						g.drawFrame(x - 1, y - 1, adjustedWidth + 2, adjustedHeight + 2);
					} else {
						for (int side = 0; side < 4; side++) {
							// A side is skipped when its color is absent or its stroke value is 0;
							// stroke value s sets stroke s - 1.
							if (borderColors[1][side] == -1 || borderColors[0][side] <= 0) {
								continue;
							}
							g.setStroke(borderColors[0][side] - 1);
							g.setColor(borderColors[1][side]);
							// A side of width n is drawn as n one-pixel lines stepping inward.
							// Example: a left width of 3 draws at x, x+1, and x+2.
							for (int step = 0; step < borderColors[2][side]; step++) {
								switch (side) {
									case 0: { // top
										g.drawLine(x2, y2, (x2 + adjustedWidth) - 2, y2);
										y2++;
										break;
									}
									case 1: { // left
										g.drawLine(x2, y2, x2, (y2 + adjustedHeight) - 1);
										x2++;
										break;
									}
									case 2: { // bottom
										g.drawLine(x2, (y2 + adjustedHeight) - 1, (x2 + adjustedWidth) - 2, (y2 + adjustedHeight) - 1);
										y2--;
										break;
									}
									case 3: { // right
										g.drawLine((x2 + adjustedWidth) - 1, y2, (x2 + adjustedWidth) - 1, (y2 + adjustedHeight) - 1);
										x2--;
										break;
									}
								}
							}

							// Resets the start point so the next side begins at the box corner
							// again.
							x2 = x;
							y2 = y;
						}
					}
				}
				if (sharedFrame) {
					// small pointer above the frame
					int cx = x + 23;
					int cy = (y - 1);
					// Six lines in the fill color paint the pointer body over the frame, and two
					// lines in the top border color outline it.
					g.setColor(bgColor);
					for (int step = 0; step < 6; step++) {
						g.drawLine(cx + step, cy - step, (cx + 10) - step, y - step);
					}
					g.setColor(borderColors[1][0]);
					g.drawLine(cx, cy, cx + 5, cy - 5);
					g.drawLine(cx + 10, cy, cx + 5, cy - 5);
				}
				g.restore();
				// In scaled mode the translation comes from the context's resolved position; the
				// root translates by zero.
				if (ctx.isScaled()) {
					int position[] = new int[2];
					if (this.parent == null) {
						ctx.resolveOrigin(this, this.data, position);
						deltaX = 0;
						deltaY = 0;
					} else {
						LayoutContext.resolvePosition(this.parent.parent, this.parent, this.data, position);
						deltaX = ctx.originX + ctx.unscale(position[0] - ctx.originX);
						deltaY = ctx.originY + ctx.scale(position[1] - ctx.originY);
					}
				}
				// Children store positions relative to this node, so the translation must be
				// undone after them on every path that reaches it.
				g.translate(deltaX, deltaY);
				// Children hold positions relative to this node, so the clip is moved by the
				// stored position.
				int childClipX = clipX - absX;
				int childClipY = clipY - absY;
				for (int idx = 0; idx < this.childCount; idx++) {
					if (!(this.children[idx] instanceof byte[])) {
						((LayoutNode) this.children[idx]).paint(g, ctx, childClipX, childClipY, clipWidth, clipHeight, pageScrolled);
						continue;
					}
					byte[] record = (byte[]) this.children[idx];
					// A type-14 record sets the state from field 3 when present, shifts it left,
					// and sets bit 0. Type 15 clears it, so text records in between are painted
					// with the state colors.
					if (record[0] == 14) {
						byte state = (byte) findFieldOffset(record, LayoutContext.SCHEMA_14, 3);
						if (state != -1) {
							ctx.paintState = state;
						}
						ctx.paintState = (byte) LayoutUtil.setFlag(ctx.paintState << 1, 1);
					} else if (record[0] == 15) {
						ctx.paintState = 0;
					}
					if (LayoutContext.isPaintType(record[0])) {
						int recordX = getX(record);
						int recordY = getY(record);
						int recordWidth = getWidthOf(record);
						int recordHeight = getHeightOf(record);
						// 4095 in both coordinates is the largest packed x, and records there are
						// skipped as unplaced.
						if (recordX == 4095 && recordY == 4095) // not placed
						{
							continue;
						}
						// Text records always reach paintBitmap, which tests each segment against
						// the clip itself.
						if (record[0] == 0 || LayoutUtil.overlaps(recordX, recordY, recordWidth, recordHeight, childClipX, childClipY, clipWidth, clipHeight)) {
							switch (record[0]) // paint types
							{
								case 0:
									paintBitmap(g, record, ctx, childClipX, childClipY, clipWidth, clipHeight);
									break;

								case 3:
								case 17:
									paintImage(g, record, ctx, pageScrolled);
									break;

								case 4:
									paintIconA(g, record, ctx);
									break;

								case 5:
									paintIconB(g, record, ctx);
									break;

								case 9:
									paintFrame(g, record, ctx);
									break;

								case 28:
									paintSlot(g, record);
									break;

								case 22:
									paintBar(g, record, ctx);
									break;

								case 12:
									paintLine(g, record);
									break;

								case 13:
									paintControl(g, record, ctx, pageScrolled);
									break;

								case 6:
									paintTextBox(g, record, ctx);
									break;

								case 7: {
									// text input box
									g.save();
									// Draws a text input record clipped to its box, with the text
									// only when not scaled.
									int x3 = getScaledX(record, ctx);
									int y3 = getScaledY(record, ctx);
									int w3 = getScaledWidth(record, ctx);
									int h3 = getScaledHeight(record, ctx);
									g.pushClip();
									g.clipRect(x3, y3, w3, h3);
									boolean scaled = ctx.isScaled();
									int fontAttr;
									// Font attribute 1 falls back to the default font when absent.
									int labelFont = (fontAttr = findAttrOffset(record, 0x01)) == -1 ? ctx.defaultFont : fontAttr;
									int lineMode = findFieldOffset(record, LayoutContext.SCHEMA_STYLE, 1);
									int inputMode = findFieldOffset(record, LayoutContext.SCHEMA_STYLE, 2);
									String value = ctx.decoder.getValue(ctx.strings, record);
									g.setColor(Resources.colors[147]);
									g.fillRect(x3 + 1, y3 + 1, w3 - 2, h3 - 2);
									if (!scaled && value != null && value.length() > 0) {
										g.setColor(Resources.colors[146]);
										g.setFont(labelFont);
										// Input mode 3 shows a fixed run of asterisks whatever the
										// value's length.
										if (inputMode == 3) { // masked input
											g.drawString("*********", x3 + 5, y3, w3 - 10, h3, 0x01, 0x02);
										} else {
											// fitted is how many leading characters fit within the
											// box width minus 10.
											int fitted = LayoutUtil.fitLength(value, w3 - 10, labelFont);
											// Line mode 1 draws one line and cuts overflowing text
											// with "..".
											if (lineMode == 1) {
												String shown;
												if (fitted != value.length()) {
													shown = LayoutUtil.appendEllipsis(value.substring(0, fitted), "..");
												} else {
													shown = value;
												}
												g.drawString(shown, x3 + 5, y3, w3 - 10, h3, 0x01, 0x02);
											} else if (lineMode == 2) {
												// Line mode 2 draws successive lines that each fit
												// the width, starting 2 below the top, until the
												// text or the box height runs out.
												int lineY = y3 + 2;
												int lineStep = LayoutUtil.lineHeight(labelFont);
												while (true) {
													String line;
													boolean lastLine = fitted == value.length();
													if (!lastLine) {
														line = value.substring(0, fitted);
														value = value.substring(fitted, value.length());
													} else {
														line = value;
													}
													g.drawString(line, x3 + 5, lineY, w3 - 10, h3, 0x01, 0x01);
													// Stops once the next line would start at or below
													// the bottom of the box, or after the last piece.
													if ((lineY += lineStep) >= y3 + h3 || lastLine) {
														break;
													}
													fitted = LayoutUtil.fitLength(value, w3 - 10, null, labelFont, true);
												}
											}
										}
									}
									g.popClip();
									g.setColor(Resources.colors[148]);
									g.drawFrame(x3, y3, w3, h3);
									g.restore();
									break;
								}

								default:
									ElementPainter.paint(g, record, ctx);
									break;
							}
						}
					}
				}
				g.translate(-deltaX, -deltaY);
			}
			return;
		}
	}

	/**
	 * Draws a drop-down style box: a filled frame, a 20-wide button area on the right with a
	 * gradient and an arrow, and the chosen items' text fitted to the left part.
	 */
	private static void paintFrame(Canvas g, byte[] record, LayoutContext ctx) {
		g.save();
		g.setColor(0);
		boolean scaled = ctx.isScaled();
		int left = getWidth(record, 1);
		int top = getHeight(record, 1);
		int width = getWidth(record, 5);
		int height = getHeight(record, 5);
		int[] colors = Resources.colors;
		int padding = 5;
		int right = left + width;
		int bottom = top + height;
		int buttonX = right - 20;
		int innerX = buttonX + 1;
		int innerY = top + 1;
		int gradientWidth = 18;
		int gradientHeight = height - 2;
		int boxWidth = 17;
		int boxHeight = height - 3;
		// The arrow tip sits at the horizontal center of the button area, one pixel left and three
		// below the vertical center.
		int arrowX = buttonX + ((right - buttonX) >> 1);
		int arrowY = top + ((bottom - top) >> 1);
		arrowX--;
		arrowY += 3;
		// Scaled mode converts every coordinate and size, and the arrow and text are left out
		// below.
		if (scaled) {
			left = ctx.scale(left);
			top = ctx.scale(top);
			width = ctx.scale(width);
			height = ctx.scale(height);
			buttonX = ctx.scale(buttonX);
			padding = ctx.scale(5);
			innerX = ctx.scale(innerX);
			innerY = ctx.scale(innerY);
			gradientWidth = ctx.scale(18);
			gradientHeight = ctx.scale(gradientHeight);
			boxWidth = ctx.scale(17);
			boxHeight = ctx.scale(boxHeight);
			arrowX = ctx.scale(arrowX);
			arrowY = ctx.scale(arrowY);
		}

		g.setColor(colors[226]);
		g.fillRect(left + 1, top + 1, width - 2, height - 2);
		g.setColor(colors[227]);
		g.drawFrame(left, top, width, height);
		g.drawLine(buttonX, top, buttonX, top + height - 1);
		g.drawGradient(colors, innerX, innerY, gradientWidth, gradientHeight, true, 228, 4);
		g.setColor(colors[232]);
		g.drawRect(innerX, innerY, boxWidth, boxHeight);

		if (!scaled) {
			// drop-down arrow
			g.setColor(colors[235]);
			g.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
			g.drawLine((arrowX + 1) + 4, arrowY - 4, arrowX + 1, arrowY);
			g.setColor(colors[233]);
			g.drawLine(arrowX - 4, (arrowY - 4) - 1, arrowX, arrowY - 1);
			g.drawLine((arrowX + 1) + 4, (arrowY - 4) - 1, arrowX + 1, arrowY - 1);
			g.drawLine(arrowX - 3, (arrowY - 4) - 1, arrowX, arrowY - 2);
			g.drawLine((arrowX + 1) + 3, (arrowY - 4) - 1, arrowX + 1, arrowY - 2);
			g.drawLine(arrowX - 3, (arrowY - 4) - 2, arrowX, arrowY - 3);
			g.drawLine((arrowX + 1) + 3, (arrowY - 4) - 2, arrowX + 1, arrowY - 3);
		}

		// Chosen items are resolved to strings and joined with ";". Example: items "a" and "b"
		// show as "a;b".
		Vector chosen = ctx.decoder.getItems(record);
		Vector items = ctx.decoder.resolveItems(ctx.strings, chosen, record, 0, 2);

		int count = items.size();
		String highlight = null;
		if (count > 0) {
			StringBuffer buf = new StringBuffer();
			for (int item = 0; item < count; item++) {
				buf.append(items.elementAt(item));
				if (item < count - 1) {
					buf.append(";");
				}
			}
			highlight = buf.toString();
		}
		if (!scaled && highlight != null && highlight.length() > 0) {
			int font = findAttrOffset(record, 0x01);
			if (font == -1) {
				font = ctx.defaultFont;
			}
			int fitted;
			// The text gets the space between the left padding and the button minus both paddings,
			// and is cut with ".." when longer.
			if ((fitted = LayoutUtil.fitLength(highlight, buttonX - left - (padding << 1), font)) != highlight.length()) {
				highlight = LayoutUtil.appendEllipsis(highlight.substring(0, fitted), "..");
			}
			g.setColor(colors[234]);
			g.setFont(font);
			g.drawString(highlight, left + padding, top, buttonX - left - (padding << 1), height, 0x01, 0x02);
		}
		g.restore();
	}

	/**
	 * Draws a field whose value text sits on the left and whose button on the right is sized to a
	 * dialog label. Any exception stops painting, and the finally block still restores the
	 * graphics state.
	 */
	private static void paintTextBox(Canvas g, byte[] record, LayoutContext ctx) {
		int x = getScaledX(record, ctx);
		int y = getScaledY(record, ctx);
		int width = getScaledWidth(record, ctx);
		int height = getScaledHeight(record, ctx);
		byte font = ctx.defaultFont;

		String value = new String(RecordDecoder.readValue(ctx.strings, record, 1));
		boolean scaled = ctx.isScaled();
		g.save();
		try {
			String text = WebClient.dialogTexts[51];
			// The button width is the label width plus 4, scaled along with the box when needed.
			int textWidth = LayoutUtil.measureText(font, text) + 4;
			if (scaled) {
				textWidth = ctx.scaleCoord(textWidth);
			}
			int[] colors = Resources.colors;
			int buttonX = x + width - textWidth;
			int textRight = buttonX - 1;

			g.setColor(colors[133]);
			g.fillRect(x + 1, y + 1, width - 2, height - 2);

			g.setColor(colors[134]);
			g.drawFrame(x, y, width, height);
			g.drawLine(buttonX - 1, y, buttonX - 1, y + height - 1);
			if (!scaled) {
				g.setColor(colors[140]);

				// For values with this photo prefix, the number between the prefix and ".png"
				// indexes ctx.photos. A present photo shows the value without its first 8
				// characters; a missing one requests the resource in attribute 24 and shows no
				// text.
				if (value.startsWith("photo://UC_Photo_")) {
					int photoIndex = Integer.parseInt(value.substring("photo://UC_Photo_".length(), value.indexOf(".png")));

					if (ctx.photos != null && ctx.photos.elementAt(photoIndex) != null) {
						value = value.substring(8);
					} else {
						short resourceId = (short) getAttribute(record, 24);
						ctx.decoder.requestResource(resourceId, null, 1);
						value = null;
					}
				} else if (value.startsWith(Constants.URL_PREFIX)) {
					// Values with the URL prefix show schema field 2 instead of the raw value.
					value = readString(record, LayoutContext.SCHEMA_PHOTO, 2);
				}
				if (value != null) {
					g.drawString(value, x + 1, y, textRight - x - 1, height, 0x01, 0x02);
				}
			}
			int buttonFormat = findFieldOffset(record, LayoutContext.SCHEMA_PHOTO, 1);
			g.drawGradient(colors, buttonX, y + 1, textWidth - 2, height - 2, true, 135, 4);
			g.setColor(colors[139]);
			g.drawRect(buttonX, y + 1, textWidth - 2, height - 3);
			// Button format 1 shows the centered icon 19; any other format shows the label.
			if (buttonFormat == 1) {
				Image cameraIcon;
				if ((cameraIcon = Resources.loadIcon(19)) != null) {
					g.drawImage(cameraIcon, buttonX + (textWidth >> 1), y + (height >> 1), 0x03);
				}
			} else {
				g.setColor(colors[140]);
				g.drawString(text, buttonX, y, textWidth, height, 0x02, 0x02);
			}
		} catch (Exception e) {
			return;
		} finally {
			g.restore();
		}
	}

	/**
	 * Draws an image record: a tiled image in layout mode 1, an exact-size image otherwise, and a
	 * framed icon or plain box when no image is usable.
	 */
	private void paintImage(Canvas g, byte[] record, LayoutContext ctx, int pageScrolled) {
		g.save();

		int x = getScaledX(record, ctx);
		int y = getScaledY(record, ctx);
		int width = getScaledWidth(record, ctx);
		int height = getScaledHeight(record, ctx);
		boolean scaled = ctx.isScaled();
		Image image = null;
		String placeholder = null;
		// Filled in by the cache call; when it is set, the plain box is drawn instead of the
		// framed icon.
		boolean imageMissing[] = new boolean[1];
		int imageIndex = 0;
		boolean exactSize = false;
		if (record[0] == 3) {
			imageIndex = findFieldOffset(record, LayoutContext.SCHEMA_3, 0);
			try {
				placeholder = LayoutUtil.readStringAt(record, findFieldOffset(record, LayoutContext.SCHEMA_3, 1));
			} catch (Exception e) {
			}
		} else if (record[0] == 17) {
			imageIndex = findFieldOffset(record, LayoutContext.SCHEMA_17, 0);
			try {
				placeholder = LayoutUtil.readStringAt(record, findFieldOffset(record, LayoutContext.SCHEMA_17, 1));
			} catch (Exception e) {
			}
		}
		boolean displayScaled = false;
		int displayWidth = 0;
		int displayHeight = 0;
		// In layout mode 1, attributes 14 and 15, when both positive, give the size requested from
		// the cache.
		if (ctx.layoutMode == 1) {
			displayWidth = findAttrOffset(record, 14);
			displayHeight = findAttrOffset(record, 15);
			if (displayWidth > 0 && displayHeight > 0) {
				displayScaled = true;
				if (ctx.isScaled()) {
					displayWidth = Math.max(ctx.scaleCoord(displayWidth), 1);
					displayHeight = Math.max(ctx.scaleCoord(displayHeight), 1);
				}
			}
		}
		// Images are looked up only for an index inside ctx.images and only when image mode is 0.
		if (imageIndex >= 0 && ctx.images != null && imageIndex < ctx.images.size() && ctx.imageMode == 0) {
			try {
				String url = LayoutUtil.readUrl((byte[]) ctx.urls.elementAt(imageIndex));
				// Picks mode 0 or 1 when bit 2 of pageScrolled is set, depending on direct mode
				// and the cache settings, and mode 2 otherwise.
				int deferred = LayoutUtil.hasFlag(pageScrolled, 0x00000002) ? !ctx.isDirect() && (ImageCache.isEnabled() || LayoutUtil.sharedMode == -1) ? 0 : 1 : 2;
				int[] size = {displayScaled ? displayWidth : width, displayScaled ? displayHeight : height};
				Long key = (ctx.images.elementAt(imageIndex) != null) ? LayoutUtil.cacheKey(ctx.images.elementAt(imageIndex).hashCode(), size[0], size[1]) : null;
				// A size is requested only for a display size or scaled painting; otherwise the
				// cache gets null for the size.
				image = ImageCache.getInstance().getImage(ctx, this, indexOfChild(record), url, imageIndex, !displayScaled && !scaled ? null : size, key, deferred, imageMissing);
				// Only an exact size match allows the plain draw below outside layout mode 1.
				if (image != null && image.getHeight() == height && image.getWidth() == width) {
					exactSize = true;
				}
			} catch (Exception e) {
			}
		}
		if (image != null && width > 0 && height > 0 && image != LayoutUtil.PLACEHOLDER && ctx.layoutMode == 1) {
			Image tileImage = image;
			g.pushClip();
			g.clipRect(x, y, width, height);
			int imageWidth = tileImage.getWidth();
			int imageHeight = tileImage.getHeight();
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// Example: a 10 by 10 image in a 240 by 300 clip covers 72000 / 100 = 720 > 500, and
			// 240/10 is not above 300/10, so a 10 by 40 tile is built. A failure creating it keeps
			// the original image.
			if (clipW * clipH / (imageWidth * imageHeight) > 500 && imageWidth * imageHeight < 625) {
				// small image over a large area: build a bigger tile first
				int tileW = imageWidth;
				int tileH = imageHeight;
				if (clipW / imageWidth > clipH / imageHeight) {
					tileW = imageWidth << 2;
				} else {
					tileH = imageHeight << 2;
				}
				try {
					Image tile = Image.createImage(tileW, tileH);
					Graphics tileG = tile.getGraphics();
					for (int tx = 0; tx < tileW; tx += imageWidth) {
						for (int ty = 0; ty < tileH; ty += imageHeight) {
							tileG.drawImage(tileImage, tx, ty, 20);
						}
					}
					tileImage = tile;
					imageWidth = tileW;
					imageHeight = tileH;
				} catch (Throwable e) {
				}
			}

			// An image covering the whole box is drawn once; otherwise copies are tiled from the
			// box's corner, drawing only those that touch the clip.
			if (imageWidth >= width && imageHeight >= height) {
				g.drawImage(tileImage, x, y, 20);
			} else {
				for (int drawY = y; drawY < y + height; drawY += imageHeight) {
					for (int drawX = x; drawX < x + width; drawX += imageWidth) {
						if (LayoutUtil.overlaps(clipX, clipY, clipW, clipH, drawX, drawY, imageWidth, imageHeight)) {
							g.drawImage(tileImage, drawX, drawY, 20);
						}
					}
				}
			}

			g.popClip();
		} else if (image != null && width > 0 && height > 0 && image != LayoutUtil.PLACEHOLDER && exactSize) {
			// Outside layout mode 1, an image is drawn only when its size matches the record
			// exactly.
			g.drawImage(image, x, y, 20);
		} else if (width > 0 && height > 0) // placeholder
		{
			int frameColor = Resources.colors[299];
			int textColor = Resources.colors[300];
			// Unscaled, with the image not reported missing, shows a framed icon chosen by option
			// 32 and the alt text beside it.
			if (!scaled && !imageMissing[0]) { // broken picture icon
				Image img = Resources.loadIcon(LayoutUtil.hasFlag(ctx.options, 32) ? 20 : 21);
				g.setColor(frameColor);
				g.drawFrame(x, y, width, height);
				g.pushClip();
				g.clipRect(x + 1, y + 1, width - 1, height - 1);
				g.drawImage(img, x + 1, y + 1, 20);
				if (LayoutUtil.hasText(placeholder)) {
					g.setColor(textColor);
					g.setFont(0);
					g.drawString(placeholder, x + 2 + img.getWidth(), y + 1, width - 3, height - 2, 0x01, 0x01);
				}
				g.popClip();
			} else { // plain box
				g.setColor(Resources.colors[301]);
				g.fillRect(x, y, width, height);
			}
		}
		g.restore();
	}

	/**
	 * Draws a text record, either as one piece or as its stored segments, with colors set by paint
	 * state and attributes.
	 */
	private static void paintBitmap(Canvas g, byte[] record, LayoutContext ctx, int clipX, int clipY, int clipWidth, int clipHeight) {
		g.save();
		char[] textChars = getTextChars(record, ctx);
		int handle = findFieldOffset(record, LayoutContext.SCHEMA_SEGMENTS, 1);
		int textColor = getAttribute(record, 2);
		int highlightColor = getAttribute(record, 3);
		// With state bit 0 set, the remaining bits choose a color: 1 and 2 select fixed colors,
		// and others use the record color, or palette entry 142 when that is absent or simple mode
		// is on.
		if (LayoutUtil.hasFlag(ctx.paintState, 1)) {
			byte type;
			if ((type = (byte) (ctx.paintState >> 1)) == 1) {
				textColor = 13639824;
			} else if (type == 2) {
				textColor = 46594;
			} else if (textColor == -1 || Resources.isSimpleMode()) {
				textColor = Resources.colors[142];
			}
		} else if (textColor == -1 || Resources.isSimpleMode()) {
			textColor = Resources.colors[141];
		}
		int fontHandle = getAttribute(record, 1);
		if (fontHandle == -1) {
			fontHandle = ctx.defaultFont;
		}
		g.setFont(fontHandle);
		// Decoration value 3 adds a line through the middle of each drawn piece.
		int decoration = getAttribute(record, 0);
		byte segmentGroups[][] = handle == -1 ? null : (byte[][]) ctx.segmentGroups.elementAt(handle);
		boolean scaled = ctx.isScaled();

		// Single Segment
		if (segmentGroups == null) {
			// The unsplit path reads unscaled positions for the clip test and the draw; only the
			// scaled highlight converts them.
			int left = getWidth(record, 1);
			int top = getHeight(record, 1);
			int segmentWidth = getWidth(record, 5);
			int segmentHeight = getHeight(record, 5);
			if (LayoutUtil.overlaps(left, top, segmentWidth, segmentHeight, clipX, clipY, clipWidth, clipHeight)) {
				if (scaled) {
					paintHighlight(g, ctx.scale(left), ctx.scale(top), ctx.scale(segmentWidth), ctx.scale(segmentHeight), textColor);
				} else {
					if (highlightColor != -1) {
						g.setColor(highlightColor);
						g.fillRect(left, top, segmentWidth, segmentHeight);
					}
					g.setColor(textColor);
					g.drawChars(textChars, 0, textChars.length, left, top);
					if (decoration == 3) // strikethrough
					{
						g.drawLine(left, top + (segmentHeight >> 1), left + segmentWidth - 1, top + (segmentHeight >> 1));
					}
				}
			}
		}

		// Multiple Segments
		else {
			int start = 0;
			for (int k = 0; k < segmentGroups.length; k++) {
				// Each segment's short at offset 9 is its end character position, so it draws from
				// the previous end up to this one.
				int next = LayoutContext.readShort(segmentGroups[k], 9);
				int x = getScaledX(segmentGroups[k], ctx);
				int y = getScaledY(segmentGroups[k], ctx);
				int segmentWidth = getScaledWidth(segmentGroups[k], ctx);
				int segmentHeight = getScaledHeight(segmentGroups[k], ctx);
				if (LayoutUtil.overlaps(x, y, segmentWidth, segmentHeight, clipX, clipY, clipWidth, clipHeight)) {
					if (scaled) {
						paintHighlight(g, x, y, segmentWidth, segmentHeight, textColor);
					} else {
						if (highlightColor != -1) {
							g.setColor(highlightColor);
							g.fillRect(x, y, segmentWidth, segmentHeight);
						}
						g.setColor(textColor);
						g.drawChars(textChars, start, next - start, x, y);
						if (decoration == 3) // strikethrough
						{
							g.drawLine(x, y + (segmentHeight >> 1), x + segmentWidth - 1, y + (segmentHeight >> 1));
						}
					}
				}
				start = next;
			}
		}
		g.restore();
	}

	/**
	 * In scaled mode, text is replaced by a filled rounded shape in its color, clipped to the
	 * piece's rectangle.
	 */
	private static void paintHighlight(Canvas g, int x, int y, int width, int height, int color) {
		g.pushClip();
		g.clipRect(x, y, width, height);
		g.fillRoundRect(x, y, width, color);
		g.popClip();
	}

	/**
	 * Draws the image in attribute 4 behind the given box and returns true only when an image was
	 * drawn. paintControl relies on false to draw its own fill.
	 */
	private boolean paintBackground(Canvas g, byte[] record, LayoutContext ctx, int x, int y, int width, int height, int pageScrolled) {
		int imageIndex = getAttribute(record, 4);
		try {
			if (imageIndex != -1) {
				int deferred = LayoutUtil.hasFlag(pageScrolled, 0x00000002) ? !ctx.isDirect() && (ImageCache.isEnabled() || LayoutUtil.sharedMode == -1) ? 0 : 1 : 2;
				int[] size = LayoutUtil.parseSize((byte[]) ctx.images.elementAt(imageIndex));
				// imageScale is fixed point with 256 meaning 1. Example: 384 turns a 40-wide image
				// into 60.
				if (ctx.imageScale > 256) {
					size[0] = size[0] * ctx.imageScale >> 8;
					size[1] = size[1] * ctx.imageScale >> 8;
				}
				Long key = null;
				if (ctx.images.elementAt(imageIndex) != null) {
					key = LayoutUtil.cacheKey(ctx.images.elementAt(imageIndex).hashCode(), size[0], size[1]);
				}
				String url = LayoutUtil.readUrl((byte[]) ctx.urls.elementAt(imageIndex));
				Image img = ImageCache.getInstance().getImage(ctx, this.parent, this.parent == null ? -1 : this.parent.indexOfChild(this), url, imageIndex, ctx.imageScale > 256 ? size : null, key, deferred, new boolean[1]);
				if (img == LayoutUtil.PLACEHOLDER) {
					img = null;
				}
				// Attribute 5 sets repetition: 1 repeats across only, 2 down only, 3 not at all,
				// and any other value both ways.
				int repeat = getAttribute(record, 5);
				if (img != null) {
					g.pushClip();
					g.clipRect(x, y, width, height);
					int imgWidth = img.getWidth();
					int imgHeight = img.getHeight();
					int anchorX = x;
					int anchorY = y;
					// Small images over a large area are first copied into a bigger tile, 8 times
					// along the only repeat axis, otherwise 4 times along the direction with more
					// copies.
					if (repeat != 3 && imgWidth * imgHeight < 625 && ((width * height) / (imgWidth * imgHeight)) >= 200) {
						// small image over a large area: build a bigger tile first
						int tileW = imgWidth;
						int tileH = imgHeight;
						if (repeat == 1) {
							tileW = imgWidth << 3;
						} else if (repeat == 2) {
							tileH = imgHeight << 3;
						} else if (width / imgWidth > height / imgHeight) {
							tileW = imgWidth << 2;
						} else {
							tileH = imgHeight << 2;
						}
						try {
							Image tile = Image.createImage(tileW, tileH);
							Graphics tileG = tile.getGraphics();
							for (int tx = 0; tx < tileW; tx += imgWidth) {
								for (int ty = 0; ty < tileH; ty += imgHeight) {
									tileG.drawImage(img, tx, ty, 20);
								}
							}
							img = tile;
							imgWidth = tileW;
							imgHeight = tileH;
						} catch (Throwable e) {
						}
					}
					int offsetX = getAttribute(record, 6);
					int offsetY = getAttribute(record, 27);
					// Offset values -10 center and -11 align to the far edge; -1 and -9 keep the
					// box corner, and any other value is a pixel offset.
					if (offsetX != -1 && offsetX != -9) {
						if (offsetX == -10) {
							anchorX = x + (width - imgWidth >> 1);
						} else if (offsetX == -11) {
							anchorX = x + (width - imgWidth);
						} else {
							anchorX = x + offsetX;
						}
					}
					if (offsetY != -1 && offsetY != -9) {
						if (offsetY == -10) {
							anchorY = y + (height - imgHeight >> 1);
						} else if (offsetY == -11) {
							anchorY = y + (height - imgHeight);
						} else {
							anchorY = y + offsetY;
						}
					}
					// tiles right and down from the anchor
					int drawX = anchorX;
					// Draws columns from the anchor rightward, each going down from the anchor;
					// repeat 1 draws one image per column, 2 only one column, and 3 a single
					// image.
					columns: while (drawX < x + width) {
						int drawY = anchorY;
						while (true) {
							if (drawY < y + height) {
								g.drawImage(img, drawX, drawY, 20);
								if (repeat == 3) {
									break;
								}
								if (repeat != 1) {
									drawY += imgHeight;
									continue;
								}
							}
							if (repeat != 2) {
								drawX += imgWidth;
								continue columns;
							}
							break;
						}
						break;
					}
					// tiles left and up from the anchor
					if (repeat != 3) {
						// Draws columns left of the anchor, each going up from above the anchor;
						// repeat 2 keeps only the anchor's column and repeat 1 only its row.
						int colX = repeat == 2 ? anchorX : anchorX - imgWidth;
						backColumns: while (true) {
							if (colX < x - imgWidth) {
								break;
							}
							int rowY = repeat == 1 ? anchorY : anchorY - imgHeight;
							while (true) {
								if (rowY >= y - imgHeight) {
									g.drawImage(img, colX, rowY, 20);
									if (repeat != 1) {
										rowY -= imgHeight;
										continue;
									}
								}
								if (repeat != 2) {
									colX -= imgWidth;
									continue backColumns;
								}
								break;
							}
							break;
						}
					}
					g.popClip();
					return true;
				}
			}
			// No image index, an image not yet available, or any exception gives false.
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Draws a button record: a background image or gradient, a frame, and a centered label.
	 */
	private void paintControl(Canvas g, byte[] record, LayoutContext ctx, int pageScrolled) {
		g.save();
		int x = getScaledX(record, ctx);
		int y = getScaledY(record, ctx);
		int width = getScaledWidth(record, ctx);
		int height = getScaledHeight(record, ctx);
		boolean scaled = ctx.isScaled();
		int[] colors = Resources.colors;
		String label = ctx.decoder.readText(ctx.strings, record, 2);
		int controlType = findFieldOffset(record, LayoutContext.SCHEMA_13, 0);
		// A blank label outside read-only mode gets a default dialog text for control types 1 and
		// 2.
		if (LayoutUtil.isBlank(label) && !ctx.isReadOnly()) {
			if (controlType == 1) {
				label = WebClient.dialogTexts[0];
			} else if (controlType == 2) {
				label = WebClient.dialogTexts[1];
			}
		}
		boolean simple = Resources.isSimpleMode();
		// Attribute 2 overrides the label color unless simple mode is on.
		int textColor = colors[242];
		int customText;
		if (!simple && (customText = findAttrOffset(record, 2)) != -1) {
			textColor = customText;
		}
		if (!paintBackground(g, record, ctx, x, y, width, height, pageScrolled)) {
			int customFill = findAttrOffset(record, 3);
			if (!simple && customFill != -1) {
				// Attribute 3 replaces the palette gradient with a single color and selects fixed
				// frame colors and a plain rectangle outline.
				g.drawGradient(new int[]{customFill}, x + 1, y + 1, width - 3, height - 2, true, 0, 1);
			} else {
				g.drawGradient(colors, x + 1, y + 1, width - 3, height - 2, true, 236, 4);
			}
			g.setColor(simple ? colors[240] : customFill == -1 ? colors[240] : 16777215);
			g.drawRect(x + 1, y + 1, width - 3, height - 3);
			g.setColor(simple ? colors[241] : customFill == -1 ? colors[241] : 11382189);
			if (!simple && customFill != -1) {
				g.drawRect(x, y, width - 1, height - 1);
			} else {
				g.drawFrame(x, y, width, height);
			}
		}
		// Control type 3 shows no label in read-only mode.
		if (label != null && (!ctx.isReadOnly() || controlType != 3)) {
			if (scaled) {
				// In scaled mode the label is shown as a shape a quarter of the width, centered in
				// the box.
				paintHighlight(g, x + (width >> 3) * 3, y + (height >> 2), width >> 2, height >> 1, textColor);
			} else {
				int fontAttr = findAttrOffset(record, 1);
				g.setFont(fontAttr == -1 ? ctx.defaultFont : fontAttr);
				g.setColor(textColor);
				g.drawString(label, x, y, width, height, 0x02, 0x02);
			}
		}
		g.restore();
	}

	/**
	 * Chooses icon 18 when the record's value starts with '1' and icon 17 otherwise, drawing it
	 * only when not scaled.
	 */
	private static void paintIconA(Canvas g, byte[] record, LayoutContext ctx) {
		Image image = Resources.loadIcon(RecordDecoder.readValue(ctx.strings, record, 1)[0] == '1' ? 18 : 17);
		int x = getScaledX(record, ctx);
		int y = getScaledY(record, ctx);
		if (!ctx.isScaled()) {
			g.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Chooses icon 16 when the record's value starts with '1' and icon 15 otherwise, drawing it
	 * only when not scaled.
	 */
	private static void paintIconB(Canvas g, byte[] record, LayoutContext ctx) {
		Image image = Resources.loadIcon(RecordDecoder.readValue(ctx.strings, record, 1)[0] == '1' ? 16 : 15);
		int x = getScaledX(record, ctx);
		int y = getScaledY(record, ctx);
		if (!ctx.isScaled()) {
			g.drawImage(image, x, y, 0);
		}
	}

	/**
	 * Fills the record's box with its attribute-3 color; simple mode draws nothing.
	 */
	private static void paintBar(Canvas g, byte[] record, LayoutContext ctx) {
		if (Resources.isSimpleMode()) {
			return;
		}
		g.save();
		int x = getScaledX(record, ctx);
		int y = getScaledY(record, ctx);
		int width = getScaledWidth(record, ctx);
		int height = getScaledHeight(record, ctx);
		g.setColor(getAttribute(record, 0x03));
		g.fillRect(x, y, width, height);
		g.restore();
	}

	/**
	 * Draws a horizontal line along the record's top edge, using its unscaled position and width.
	 */
	private static void paintLine(Canvas g, byte[] record) {
		g.save();
		int left = getWidth(record, 1);
		int top = getHeight(record, 1);
		int width = getWidth(record, 5);
		g.setColor(Resources.colors[299]);
		g.setStroke(0);
		g.drawLine(left, top, left + width, top);
		g.restore();
	}

	/**
	 * Fills the box inside a one-pixel border, centers icon 25 in it, and outlines the box, all
	 * from unscaled values.
	 */
	private static void paintSlot(Canvas g, byte[] record) {
		int left = getWidth(record, 1);
		int top = getHeight(record, 1);
		int width = getWidth(record, 5);
		int height = getHeight(record, 5);
		Image icon = Resources.loadIcon(25);
		g.setColor(14606046);
		g.fillRect(left + 1, top + 1, width - 2, height - 2);
		g.drawImage(icon, left + ((width - icon.getWidth()) >> 1), top + ((height - icon.getHeight()) >> 1), 20);
		g.setColor(13027014);
		g.drawRect(left, top, width - 1, height - 1);
	}
}
