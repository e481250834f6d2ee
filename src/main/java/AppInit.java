/*
 * Keeps on/off settings and the visit history in two record stores, Resources.configName and "H".
 * loadSettings reads a one-byte count, then that many UTF key and boolean pairs. loadState reads a
 * short count, then title, url and type for each NavItem. save writes both records in those same
 * formats. Read failures are caught and ignored, so whatever was read before the failure stays
 * loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The settings, on/off values by key, kept in the record store Resources.configName, and the
 * visit history (ImageCache.navItems), kept in the record store "H".
 */
public final class AppInit {
	public static final Hashtable settings = new Hashtable();
	private static boolean stored = false;
	private static boolean loaded = false;
	private static boolean firstRun = false;

	public static void loadDefaults() {
		settings.put(ImageCache.autoUpdateKey, Boolean.TRUE);
		settings.put(ImageCache.imageCacheKey, Boolean.TRUE);
	}

	public static void loadSettings() {
		try {
			byte[] data = Resources.readRecord(Resources.configName);
			// Set before parsing, so isFirstRun reports whether the record existed even when its
			// contents fail to parse or the record is missing.
			stored = data != null;
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			// The count is one signed byte, matching save; put replaces any value already under
			// the same key.
			for (int n = input.readByte(); n > 0; n--) {
				settings.put(input.readUTF(), new Boolean(input.readBoolean()));
			}
		} catch (Exception e) {
		}
	}

	public static void loadState() {
		try {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(Resources.readRecord("H")));
			for (int n = input.readShort(); n > 0; n--) {
				NavItem item = new NavItem();
				item.title = input.readUTF();
				item.url = input.readUTF();
				item.type = input.readByte();
				ImageCache.navItems.addElement(item);
			}
		} catch (Exception e) {
		}
	}

	/** Writes the settings and the visit history. */
	public static void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		output.writeByte(settings.size());
		for (Enumeration keys = settings.keys(); keys.hasMoreElements(); ) {
			String key = (String) keys.nextElement();
			output.writeUTF(key);
			// A key whose value is not Boolean.TRUE is written as false.
			output.writeBoolean(isEnabled(key));
		}
		Resources.writeRecord(Resources.configName, bytes.toByteArray(), true);
		// Empties the shared buffer so the "H" record holds only the history; output still writes
		// into bytes.
		bytes.reset();
		output.writeShort(ImageCache.navItems.size());
		for (int i = 0; i < ImageCache.navItems.size(); i++) {
			NavItem item = (NavItem) ImageCache.navItems.elementAt(i);
			output.writeUTF(item.title);
			output.writeUTF(item.url);
			output.writeByte(item.type);
		}
		Resources.writeRecord("H", bytes.toByteArray(), true);
	}

	public static void setLoaded(boolean value) {
		loaded = value;
	}

	public static void setFirstRun(boolean value) {
		firstRun = value;
	}

	/** True when no settings were stored before this start. */
	public static boolean isFirstRun(ImageCache app) {
		return !stored;
	}

	public static boolean isEnabled(String key) {
		return Boolean.TRUE.equals(settings.get(key));
	}
}
