import java.util.Vector;

/**
 * The bookmarks, as NavItems. A bookmark's type holds flags: 1 a folder, 16 opened through the
 * second connection.
 */
public final class NavList {
	/**
	 * One list for the whole application; Vector synchronizes each call.
	 */
	public static final Vector entries = new Vector();
}
