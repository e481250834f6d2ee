import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The palette, the numbered images shipped as /N.png, the display settings, and record stores
 * that hold one record each.
 */
public final class Resources {
	public static final String configName = "WebClientConfig";
	/** The font handle of page text (see LayoutUtil). */
	public static byte fontType = 0;
	/** Plain colours in place of the pages' own. */
	public static boolean simpleMode = false;
	/**
	 * Sized for colour numbers up to 309. Numbers left out of the palette below stay 0, which is
	 * black.
	 */
	public static final int[] colors = new int[310];
	private static final Hashtable images = new Hashtable();

	static {
		// index, colour: form controls 133-148, select 226-235, button 236-242, list text 245,
		// image placeholders 299-301, home page 302-303, quick-access list 305-309
		int[] palette = {133, 0xFFFFFF, 134, 0x7F9DB9, 135, 0xFFFFFF, 136, 0xF0F0F0, 137, 0xE0E0E0, 138, 0xD0D0D0,
				139, 0x909090, 140, 0x000000, 141, 0x000000, 142, 0x0000CC, 146, 0x000000, 147, 0xFFFFFF, 148, 0x7F9DB9,
				226, 0xFFFFFF, 227, 0x7F9DB9, 228, 0xFFFFFF, 229, 0xF0F0F0, 230, 0xE0E0E0, 231, 0xD0D0D0, 232, 0x909090,
				233, 0x606060, 234, 0x000000, 235, 0x303030, 236, 0xFFFFFF, 237, 0xF0F0F0, 238, 0xE0E0E0, 239, 0xD0D0D0,
				240, 0xFFFFFF, 241, 0x808080, 242, 0x000000, 245, 0x000000, 299, 0x999999, 300, 0x666666, 301, 0xDDDDDD,
				302, 0xF4F8FC, 303, 0xB0C4DE, 305, 0x000000, 306, 0xFFFFFF, 307, 0xEEF2F8, 308, 0xDDE6F2, 309, 0xB0C4DE};
		// The palette alternates index and colour, so its length must stay even.
		for (int i = 0; i < palette.length; i += 2) {
			colors[palette[i]] = palette[i + 1];
		}
	}

	public static boolean isSimpleMode() {
		return simpleMode;
	}

	/** Image number n, loaded once; null when there is none. */
	public static Image loadImage(int n) {
		Image image = (Image) images.get(new Integer(n));
		if (image == null) {
			try {
				// A failed load is not stored, so the next call tries again and may also return
				// null.
				images.put(new Integer(n), image = Image.createImage("/" + n + ".png"));
			} catch (Exception e) {
			}
		}
		return image;
	}

	public static Image loadIcon(int n) {
		return loadImage(n);
	}

	public static RecordStore openStore(String name) throws RecordStoreException {
		// Passing true creates the store when it does not exist yet.
		return RecordStore.openRecordStore(name, true);
	}

	public static void closeStore(RecordStore store) throws RecordStoreException {
		store.closeRecordStore();
	}

	/** The store's record, or null when there is none. */
	public static byte[] readRecord(String name) throws RecordStoreException {
		RecordStore store = openStore(name);
		try {
			// Reads the record with the highest id the store has issued, which is the newest one
			// added.
			return store.getNumRecords() == 0 ? null : store.getRecord(store.getNextRecordID() - 1);
		} finally {
			// Closed also when the read throws.
			closeStore(store);
		}
	}

	/** Replaces the store's record, or adds it when there is none or replace is false. */
	public static void writeRecord(String name, byte[] data, boolean replace) throws RecordStoreException {
		RecordStore store = openStore(name);
		try {
			// With replace false a further record is added, and readRecord then returns that
			// newest one.
			if (replace && store.getNumRecords() > 0) {
				store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} finally {
			closeStore(store);
		}
	}
}
