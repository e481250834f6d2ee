/**
 * A visited page or bookmark (title, url, type: the connect type, or a bookmark's flags), and a
 * node of the sync request tree (type is the node kind, id, valueType and value; children when it
 * holds other nodes).
 */
public final class NavItem {
	public String title;
	public String url;
	public byte type;
	/**
	 * When set, Serializer writes these in place of value, under value type 14.
	 */
	public Object[] children;
	public int id;
	public byte valueType;
	public Object value;
}
