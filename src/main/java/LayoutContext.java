import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * The page being built, laid out and painted: the record tree under root, the tables its records
 * point into, and the builder that writes it. A record is [0] type, 1-4 packed x/y, 5-8 packed
 * width/height, 9-10 attribute block length, the attributes from 11 (tag, then a value sized by
 * kindTable), then the fields of the type's schema (1 byte, 2 short, 5 length and UTF-8).
 */
public final class LayoutContext {
	public static final byte[] SCHEMA_3 = {2, 5}; // image index, alt text
	public static final byte[] SCHEMA_17 = SCHEMA_3;
	public static final byte[] SCHEMA_19 = {1}; // 1: table
	public static final byte[] SCHEMA_25 = {1, 1}; // _, hidden
	public static final byte[] SCHEMA_SEGMENTS = {2, 2}; // text index, segment handle
	public static final byte[] SCHEMA_14 = {2, 1, 1, 1}; // url index, _, _, link state
	public static final byte[] SCHEMA_STYLE = {2, 1, 1, 2}; // control, line mode, input mode, max length
	public static final byte[] SCHEMA_PHOTO = {2, 1, 5}; // control, button format, file name
	public static final byte[] SCHEMA_13 = {1, 2}; // kind, control
	/** Value size of each attribute tag: 1, 2, 3 or 4 bytes, 5 a 2-byte length and bytes. */
	public static final byte[] kindTable = {1, 1, 3, 3, 2, 1, 4, 1, 1, 4, 4, 4, 1, 2, 2, 2, 3, 3, 3, 3, 1, 1, 1, 1, 2, 2, 1, 4};

	public LayoutNode root;
	/**
	 * Taken when the context is made; BrowserScreen.layout replaces it when the screen width
	 * differs.
	 */
	public int containerWidth = ImageCache.screenWidth;
	public byte defaultFont = Resources.fontType;
	public int lineGap = 0;
	public int blockGap = 0;
	public Vector lineItems = new Vector();
	public Vector pendingParts = new Vector();
	public Vector segmentGroups = new Vector();
	public Vector textTables = new Vector();
	public Vector urls = new Vector();
	public Vector images = new Vector();
	public Vector photos = new Vector();
	/** One String[] a form control: name, value, label, then its options. */
	public Vector strings = new Vector();
	public Vector items = new Vector();
	public int options = 0;
	public int layoutMode = 0;
	public int imageMode = 0;
	public int imageScale = 256;
	/** Zoom, 256 = 1.0. */
	public int zoom = 256;
	public byte paintState = 0;
	public int originX = 0;
	public int originY = 0;
	public boolean direct = false;
	public boolean readOnly = false;
	public RecordDecoder decoder = new RecordDecoder(this);
	/**
	 * commandAction builds updates through store, which here is the context itself.
	 */
	public LayoutContext store = this;
	public Object focused;
	public int focusIndex = -1;

	private LayoutNode current;
	private LayoutNode section;
	private final ByteArrayOutputStream attrs = new ByteArrayOutputStream();
	private Vector update;

	public static LayoutContext acquire() {
		return new LayoutContext();
	}

	public static int readInt(byte[] d, int offset) {
		// Big-endian, as writeInt and writeShort store them.
		return (d[offset] & 0xFF) << 24 | (d[offset + 1] & 0xFF) << 16 | (d[offset + 2] & 0xFF) << 8 | d[offset + 3] & 0xFF;
	}

	public static void writeInt(byte[] d, int offset, int value) {
		writeShort(d, offset, value >> 16);
		writeShort(d, offset + 2, value);
	}

	public static int readShort(byte[] d, int offset) {
		// Unsigned, 0 to 65535.
		return (d[offset] & 0xFF) << 8 | d[offset + 1] & 0xFF;
	}

	public static void writeShort(byte[] d, int offset, int value) {
		d[offset] = (byte) (value >> 8);
		// Only the low 16 bits are kept.
		d[offset + 1] = (byte) value;
	}

	public static boolean isLayoutType(byte type) {
		return type != 14 && type != 15;
	}

	public static boolean isContainerType(byte type) {
		return type == 19 || type == 20 || type == 21 || type == 25;
	}

	public static boolean isImageRefType(byte type) {
		return type == 3 || type == 17;
	}

	public static boolean isFixedType(byte type) {
		return type == 12 || type == 22;
	}

	public static boolean isAlignType(byte type) {
		return type == 3 || type == 6 || type == 7 || type == 9 || type == 13 || type == 17 || type == 28 || type == 53 || type == 54;
	}

	public static boolean isPaintType(byte type) {
		return !isContainerType(type) && type != 2 && isLayoutType(type);
	}

	public static byte[] childRecord(LayoutNode node, int i) {
		Object child = node.children[i];
		return child instanceof LayoutNode ? ((LayoutNode) child).data : (byte[]) child;
	}

	/** The position of data, placed inside node, on the page. */
	public static void resolvePosition(LayoutNode outer, LayoutNode node, byte[] data, int[] position) {
		// At offset 1 the packed pair is x and y, so these read the position, not the size. outer
		// is not read; every ancestor's offset is added.
		position[0] = LayoutNode.getWidth(data, 1);
		position[1] = LayoutNode.getHeight(data, 1);
		for (; node != null; node = node.parent) {
			position[0] += LayoutNode.getWidth(node.data, 1);
			position[1] += LayoutNode.getHeight(node.data, 1);
		}
	}

	public void resolveOrigin(LayoutNode node, byte[] data, int[] position) {
		// Starts from the parent, so node's own offset is left out.
		resolvePosition(null, node.parent, data, position);
	}

	/** Packs box sides in the byte order LayoutNode.extractByte reads. */
	public static int makeInsets(byte top, byte left, byte bottom, byte right) {
		// The lower three are masked so a negative byte does not fill the upper bits with ones.
		// top needs no mask because its sign bits fall past bit 31.
		return top << 24 | (left & 0xFF) << 16 | (bottom & 0xFF) << 8 | right & 0xFF;
	}

	/** Packs 2-bit side styles in the bit order LayoutNode.extractBits reads. */
	public static int makeBorder(byte top, byte left, byte bottom, byte right) {
		// Right comes before bottom in the bits, unlike the argument order: top 1, left 2, bottom
		// 3, right 0 packs to 0x63.
		return (top & 3) << 6 | (left & 3) << 4 | (right & 3) << 2 | bottom & 3;
	}

	public boolean isScaled() {
		return zoom != 256;
	}

	public int scale(int value) {
		// A zoom of 384 (1.5) turns 100 into 150.
		return value * zoom >> 8;
	}

	public int unscale(int value) {
		// Turns 150 back into 100 at zoom 384. A zoom of 0 divides by zero here.
		return (value << 8) / zoom;
	}

	public int scaleCoord(int value) {
		return scale(value);
	}

	public int getFallbackColor() {
		return Resources.colors[302];
	}

	public boolean isDirect() {
		return direct;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setMode(int mode) {
		layoutMode = mode;
	}

	public void begin() {
		current = null;
		// current is cleared so the root gets no parent and becomes current.
		root = openNode(19, new byte[1]);
	}

	/** An attribute for the next record the builder writes. */
	public void setAttr(byte tag, int value) {
		attrs.write(tag);
		// Writes the most significant byte first, with the size taken from kindTable. Tag 2 (3
		// bytes) with 0x123456 writes 12 34 56. The tag must index kindTable, and write keeps only
		// the low 8 bits.
		for (int size = kindTable[tag]; --size >= 0; ) {
			attrs.write(value >> (size << 3));
		}
	}

	public void newline() {
		openNode(19, new byte[1]);
	}

	public void openTag() {
		openNode(21, new byte[0]);
	}

	public void closeTag() {
		// Never moves above the root.
		if (current.parent != null) {
			current = current.parent;
		}
	}

	public void closeSection() {
		// Only the last section opened is remembered, so sections do not nest.
		current = section.parent;
	}

	public void end() {
		current = root;
	}

	public void addString(String text) {
		textTables.addElement(text.toCharArray());
		// The fields are the text index as a short and -1 for the segment handle, as
		// SCHEMA_SEGMENTS lays out. More than 65536 strings would wrap the index.
		add(record(0, 0, 0, new byte[]{(byte) (textTables.size() - 1 >> 8), (byte) (textTables.size() - 1), -1, -1}));
	}

	/** A type-7 input of that size; its value is kept in strings under name. */
	public void writeField(int form, byte[] name, byte[] id, byte[] value, int width, int height, int maxLength, byte lineMode, byte inputMode, int flags) {
		int control = addControl(LayoutUtil.readUrl(name), LayoutUtil.readUrl(value));
		// Field order matches SCHEMA_STYLE: control, line mode, input mode, max length.
		// BrowserScreen reads fields 0, 2 and 3.
		add(record(7, width, height, new byte[]{(byte) (control >> 8), (byte) control, lineMode, inputMode, (byte) (maxLength >> 8), (byte) maxLength}));
	}

	/** A hidden field: a value under name with no record. */
	public void writeStringField(int form, String name, String id, String value) {
		// With no record, it appears in getFields but is never focused.
		addControl(name, value);
	}

	/** {names[], values[]} of the form's fields with their current values. */
	public String[][] getFields() {
		String[][] fields = new String[2][strings.size()];
		for (int i = 0; i < strings.size(); i++) {
			fields[0][i] = ((String[]) strings.elementAt(i))[0];
			fields[1][i] = ((String[]) strings.elementAt(i))[1];
		}
		return fields;
	}

	public Vector newRecord(int form) {
		// A new update replaces any not yet applied; form is not read.
		return update = new Vector();
	}

	public void put(Vector record, String name, String value) {
		record.addElement(new String[]{name, value});
	}

	/** Applies the update from newRecord to the fields, which their inputs show. */
	public void finishRecord(boolean relayout, int focus) {
		for (int i = 0; i < update.size(); i++) {
			String[] pair = (String[]) update.elementAt(i);
			for (int k = 0; k < strings.size(); k++) {
				// Every control of that name gets the value; names with no control are ignored.
				if (((String[]) strings.elementAt(k))[0].equals(pair[0])) {
					((String[]) strings.elementAt(k))[1] = pair[1];
				}
			}
		}
		if (relayout) {
			// The laid-out children are reset only when relayout is true.
			root.resetChildren(0, null);
		}
		// A negative focus leaves the focus index as it is.
		if (focus >= 0) {
			focusIndex = focus;
		}
	}

	public void setPosition(int x, int y) {
		originX = x;
		originY = y;
	}

	public Object nextValue() {
		return focused;
	}

	/** Opens the section block that closeSection closes. */
	void openSection() {
		section = openNode(19, new byte[1]);
	}

	/** Adds a record whose field 0 is item's index in items. */
	void addItem(int type, int width, int height, Object item) {
		items.addElement(item);
		add(record(type, width, height, new byte[]{(byte) (items.size() - 1 >> 8), (byte) (items.size() - 1)}));
	}

	private int addControl(String name, String value) {
		// The label slot starts null.
		strings.addElement(new String[]{name, value, null});
		return strings.size() - 1;
	}

	private LayoutNode openNode(int type, byte[] fields) {
		LayoutNode node = new LayoutNode();
		node.data = record(type, 0, 0, fields);
		node.cursor = 0;
		// Only a node opened with no current one, the root, is left unattached.
		if (current != null) {
			node.parent = current;
			add(node);
		}
		return current = node;
	}

	private void add(Object child) {
		// Full arrays double in size.
		if (current.childCount == current.children.length) {
			Object[] grown = new Object[current.childCount * 2];
			System.arraycopy(current.children, 0, grown, 0, current.childCount);
			current.children = grown;
		}
		current.children[current.childCount++] = child;
	}

	private byte[] record(int type, int width, int height, byte[] fields) {
		// Takes every attribute set since the last record, including for nodes that openNode
		// makes, so setAttr must come just before the record it belongs to.
		byte[] attributes = attrs.toByteArray();
		attrs.reset();
		byte[] d = new byte[11 + attributes.length + fields.length];
		d[0] = (byte) type;
		// x/y at 1-4 stay zero here.
		LayoutNode.setPacked(d, 5, width, height);
		writeShort(d, 9, attributes.length);
		System.arraycopy(attributes, 0, d, 11, attributes.length);
		System.arraycopy(fields, 0, d, 11 + attributes.length, fields.length);
		return d;
	}
}
