import java.util.Vector;

/**
 * Reads form controls and walks records. A control's texts are a String[] in the page's strings
 * table: [0] name, [1] value, [2] label, then a select's options, each as text and value. Its
 * index is field 0 of the record, field 1 for a button (type 13).
 */
public final class RecordDecoder {
	/** Resource ids asked for by requestResource and not served yet. */
	public final Vector requests = new Vector();
	private final LayoutContext page;

	public RecordDecoder(LayoutContext page) {
		this.page = page;
	}

	private static String[] control(Vector strings, byte[] record) {
		// A button keeps its index in field 1 of SCHEMA_13; every other control keeps it in field
		// 0 of SCHEMA_STYLE.
		byte[] schema = record[0] == 13 ? LayoutContext.SCHEMA_13 : LayoutContext.SCHEMA_STYLE;
		return (String[]) strings.elementAt(LayoutNode.findFieldOffset(record, schema, record[0] == 13 ? 1 : 0));
	}

	/** Text k of the record's control, empty when it has none. */
	public static char[] readValue(Vector strings, byte[] record, int k) {
		String text = control(strings, record)[k];
		// Never null: a missing text reads as an empty array.
		return text == null ? new char[0] : text.toCharArray();
	}

	public String readText(Vector strings, byte[] record, int k) {
		return control(strings, record)[k];
	}

	/** The current value of an input. */
	public String getValue(Vector strings, byte[] record) {
		return control(strings, record)[1];
	}

	/** A select's chosen options, as Integers: its value holds their numbers separated by ';'. */
	public Vector getItems(byte[] record) {
		Vector chosen = new Vector();
		String value = control(page.strings, record)[1];
		// A null or empty value gives no items, and "1; 3" gives 1 and 3. A part that is not a
		// number, such as the empty one in "1;;3", throws NumberFormatException.
		for (int start = 0, end; value != null && start < value.length(); start = end + 1) {
			if ((end = value.indexOf(';', start)) < 0) {
				end = value.length();
			}
			chosen.addElement(Integer.valueOf(value.substring(start, end).trim()));
		}
		return chosen;
	}

	/** Text from of each item's option, whose texts come k to an option after the label. */
	public Vector resolveItems(Vector strings, Vector items, byte[] record, int from, int k) {
		String[] texts = control(strings, record);
		Vector resolved = new Vector();
		for (int i = 0; i < items.size(); i++) {
			// Text from of option n stands at 3 + n * k + from; with k 2, option 1 and from 1 that
			// is index 6.
			resolved.addElement(texts[3 + ((Integer) items.elementAt(i)).intValue() * k + from]);
		}
		return resolved;
	}

	public void requestResource(short id, Object listener, int kind) {
		requests.addElement(new Short(id));
	}

	/**
	 * The next leaf record below node, depth-first, whose type bit is in typeMask, or null at the
	 * end. nodeHolder[0] and indexHolder[0] keep the cursor (index -1 to start at nodeHolder[0]);
	 * nested nodes are entered when descend is not 0, else their own records are tested.
	 */
	public byte[] nextRecord(LayoutNode node, Object unused, long typeMask, Object unused2, LayoutNode[] nodeHolder, int[] indexHolder, int descend) {
		LayoutNode at = nodeHolder[0];
		int i = indexHolder[0] + 1;
		while (true) {
			if (i >= at.childCount) {
				// At the end the cursor node goes back to node, while indexHolder keeps its last
				// value.
				if (at == node || at.parent == null) {
					nodeHolder[0] = node;
					return null;
				}
				// Resume just after the child whose records are done.
				i = at.parent.indexOfChild(at) + 1;
				at = at.parent;
				continue;
			}
			Object child = at.children[i];
			if (child instanceof LayoutNode && descend != 0) {
				at = (LayoutNode) child;
				i = 0;
				continue;
			}
			byte[] record = LayoutContext.childRecord(at, i);
			// The shift distance uses only the low 6 bits, so types must lie in 0..63 for each to
			// have its own mask bit.
			if ((typeMask >> record[0] & 1) != 0) {
				nodeHolder[0] = at;
				indexHolder[0] = i;
				return record;
			}
			i++;
		}
	}
}
