/**
 * Paints the records that hold an object of LayoutContext.items: 53 a line of the add form's
 * lists, 54 a quick-access cell.
 */
public final class ElementPainter {
	public static void paint(Canvas g, byte[] record, LayoutContext ctx) {
		// Field 0 of both types is the items index that addItem wrote; other types draw nothing.
		Object item = ctx.items.elementAt(LayoutNode.findFieldOffset(record, Renderer.selectedIndexKey, 0));
		if (record[0] == 53) {
			NavigationCache.paintItem(g, record, ctx, item);
		} else if (record[0] == 54) {
			NavigationCache.getInstance().paintSlot(g, record, item);
		}
	}
}
