import java.util.Vector;

/**
 * Shared builders: the prefix of local file URLs, form sections, and the nodes of the sync request
 * tree that Serializer writes.
 */
public final class Constants {
	public static final String URL_PREFIX = "file:///";

	/** A heading line in font kind, then an open block that closeSection closes. */
	public static void writeSection(LayoutContext context, String title, byte kind) {
		// The newline comes before setAttr because pending attributes go into the next record
		// written, which here is the title's.
		context.newline();
		context.setAttr((byte) 1, kind);
		context.addString(title);
		// Leaves the heading line, so the section opens beside it, not inside it.
		context.closeTag();
		context.openSection();
	}

	public static NavItem newItem(byte version) {
		return newField(0, (byte) 1, (byte) 1, new Integer(version));
	}

	public static NavItem newSpacer(byte count) {
		return newField(0, (byte) 2, (byte) 0, new Integer(count));
	}

	/** A node of kind with its value; a value type of 14 holds the nodes in value. */
	public static NavItem newField(int id, byte kind, byte valueType, Object value) {
		NavItem item = new NavItem();
		item.id = id;
		item.type = kind;
		item.valueType = valueType;
		// With value type 14, value must be an Object[].
		if (valueType == 14) {
			item.children = (Object[]) value;
		} else {
			item.value = value;
		}
		return item;
	}

	/** A list node of the recent URLs, each a text field. */
	public NavItem newRecentItem(Vector urls) {
		Object[] fields = new Object[urls.size()];
		for (int i = 0; i < fields.length; i++) {
			// Field ids count from 1 in list order.
			fields[i] = newField(i + 1, (byte) 1, (byte) 12, urls.elementAt(i));
		}
		return newField(6, (byte) 3, (byte) 14, fields);
	}
}
