/**
 * A page shown on the browser screen: 1 the home page, 2 a loaded page, 10 the add form, 11 the
 * edit form. write takes the LayoutContext that was built for it.
 */
public final class Renderer {
	/** The schema whose field 0 is a record's index in LayoutContext.items. */
	public static final byte[] selectedIndexKey = {2};
	public final ImageCache app;
	public final byte type;
	/**
	 * Null until write, or a direct assignment, sets it.
	 */
	public LayoutContext context;

	public Renderer(ImageCache app, byte type) {
		this.app = app;
		this.type = type;
	}

	public void write(LayoutContext context) {
		// Replaces any context written before; nothing else changes with it.
		this.context = context;
	}

	/** Adds a record of type tag and that size for item, which paint hands to ElementPainter. */
	public static void emit(LayoutContext context, int tag, int width, int height, Object item) {
		context.addItem(tag, width, height, item);
	}
}
