import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a NavItem tree depth-first: per node its kind byte, id short and value type byte, then
 * the value: for a node with children their count as a short and each child; for type 1 an int,
 * 12 a UTF string, 13 an int length and bytes; nothing for other types.
 */
public final class Serializer {
	public static void write(DataOutputStream out, NavItem item) throws IOException {
		out.writeByte(item.type);
		out.writeShort(item.id);
		// Children take precedence: the node is written as type 14 and its value is dropped.
		out.writeByte(item.children != null ? 14 : item.valueType);
		if (item.children != null) {
			out.writeShort(item.children.length);
			for (int i = 0; i < item.children.length; i++) {
				// Every child must be a NavItem, or the cast throws.
				write(out, (NavItem) item.children[i]);
			}
		} else if (item.valueType == 1) {
			out.writeInt(item.value == null ? 0 : ((Integer) item.value).intValue());
		} else if (item.valueType == 12) {
			// A null value is written as 0, "" or no bytes; writeUTF throws above 65535 encoded
			// bytes.
			out.writeUTF(item.value == null ? "" : item.value.toString());
		} else if (item.valueType == 13) {
			byte[] bytes = item.value == null ? new byte[0] : (byte[]) item.value;
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}
}
