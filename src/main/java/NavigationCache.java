/*
 * Keeps a short list of navigation shortcuts ("slots") on a MIDP phone and ranks the automatic
 * ones by hit count. For the first slots it also caches image bytes, and it persists everything to
 * record store "N". addItem, moveSlot, removeSlot and importNavigation reorder the shared slots
 * vector through findSlot and placeSlot, and relocateEntry then keeps each slot's cache index and
 * state in step with the cachedEntries and recentEntries vectors. load fills the slots only once,
 * and save writes the same layout back. layoutGrid, paintSlot and openSlot lay out, draw and open
 * the slots, while exportNavigation and importNavigation build and read the add/edit form whose
 * pick lists writeItem and paintItem render.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A single shared instance, INSTANCE, holds all of the state below; getInstance hands out that one
 * object.
 */
public final class NavigationCache {
	public static final String[] IMAGE_TYPES = {"png", "gif"};
	/**
	 * Upper bound on slots and on queued recent URLs; addItem adds nothing new once this many
	 * slots of a type other than 2 exist.
	 */
	private static final int MAX_ITEM_COUNT = 25;

	private static final NavigationCache INSTANCE = new NavigationCache();
	private Image[] icons;
	private boolean persistent;
	private boolean loaded = false;
	/**
	 * addRecent records nothing while this is 0; the -1 default lets it record.
	 */
	public byte currentIndex = -1;
	public String currentUrl;
	/**
	 * Base number of visible slots; capacity is twice this (8), and updateSlotCount and load
	 * compare type 1 counts against it.
	 */
	private int slotCount;
	/**
	 * Width and height in pixels of one slot cell; encodeNavTree sends both values out.
	 */
	private int[] slotSize;
	/**
	 * 1 is the list layout chosen for screens under 240 px tall and 2 is the 40x40 grid; loadIcon,
	 * paintSlot and layoutGrid branch on it.
	 */
	private byte layoutMode = 1;
	/**
	 * Source of the recent-URL item in encodeNavTree.
	 */
	private Constants navFactory = ImageCache.getInstance().getConstants();
	public byte defaultConnectType = 0;
	public long totalHits = 0;
	public long failCount = 0;
	/**
	 * Time of the last day roll-over seen by load; hit decay is measured from it, and save writes
	 * the current time while it is still 0.
	 */
	private long lastSyncTime;
	public long cacheTimeout = 300000L;
	/**
	 * Cache records are Object[3] arrays: element 0 holds image bytes or null and element 2 holds
	 * the URL. A slot's element 0 indexes this vector. The vector is created only when persistent.
	 */
	private Vector cachedEntries;
	/**
	 * Holds up to four cache records pushed out of cachedEntries, so relocateEntry can reuse their
	 * bytes when a URL returns; the oldest goes first.
	 */
	private Vector recentEntries;
	/**
	 * Slots below this index own cache records, so a shift across index capacity is where records
	 * change hands.
	 */
	private int capacity;
	/**
	 * Number of cells layoutGrid emits: 4, or capacity once enough grid slots are type 1.
	 */
	private int visibleCount;
	// Each slot holds {cacheIndex, cacheState, type, hits, title, url, connectType}
	private Vector slots;
	/**
	 * URLs queued by addRecent, at most MAX_ITEM_COUNT of them; encodeNavTree serialises them.
	 */
	private Vector recentUrls = new Vector(MAX_ITEM_COUNT);
	/**
	 * Offset that centres the slot icon inside the grid frame image; layoutGrid computes it and
	 * paintSlot reads it.
	 */
	private static byte iconPadding = 0;
	/**
	 * Row insets passed to makeInsets by layoutGrid: 4 in list mode, 7 in grid mode.
	 */
	private static byte cellWidth = 0;
	private static byte cellHeight = 0;

	/**
	 * Persistence stays on only when store "N" has more than 46080 bytes free and the grid layout
	 * is in use.
	 */
	private NavigationCache() {
		icons = new Image[3];
		persistent = true;

		NavigationCache nav = this;
		int screenHeight = ImageCache.screenHeight;
		nav.slotSize = new int[2];
		int rowHeight;
		// On small screens the row height is the taller of image 50 and the font, plus 4 px, and
		// each of two columns gets half the screen width minus 4; a 176 px wide screen gives 84 px
		// slots.
		if (screenHeight < 240) {
			int fontHeight = LayoutUtil.fontHeight(ImageCache.font);
			nav.icons[0] = Resources.loadImage(50);
			rowHeight = nav.icons[0].getHeight();
			if (fontHeight > rowHeight) {
				rowHeight = fontHeight;
			}

			rowHeight += 4;
			nav.layoutMode = 1;
			nav.slotSize[0] = ImageCache.screenWidth / 2 - 2 - 2;
			nav.slotSize[1] = rowHeight;
		} else {
			nav.slotSize[0] = 40;
			nav.slotSize[1] = 40;
			nav.layoutMode = 2;
		}

		nav.slotCount = 4;
		nav.visibleCount = nav.slotCount;
		nav.capacity = nav.slotCount << 1;
		NavigationCache self = this;
		RecordStore store = null;

		try {
			store = Resources.openStore("N");
			self.persistent = store.getSizeAvailable() > 46080
					&& self.layoutMode == 2;
		} catch (Exception e) {
		} finally {
			if (store != null) {
				try {
					Resources.closeStore(store);
				} catch (Exception e) {
				}
			}

		}

		// The cache vectors are created only with persistence enabled.
		if (persistent) {
			cachedEntries = new Vector(capacity);
			recentEntries = new Vector(4);
		}

		slots = new Vector(MAX_ITEM_COUNT);

		// Pre-filling capacity nulls lets load and placeSlot use setElementAt on indices 0 to 7.
		for (int i = 0; i < capacity; ++i) {
			slots.addElement(null);
		}

	}

	/**
	 * A request for a missing icon loads the whole set. Grid mode fills all three, with index 2
	 * sharing image 48 with index 1; list mode loads only 1 and 2, because the constructor already
	 * loaded index 0.
	 */
	private Image loadIcon(int index) {
		if (icons[index] == null) {
			if (layoutMode == 2) {
				icons[0] = Resources.loadImage(47);
				icons[1] = Resources.loadImage(48);
				icons[2] = icons[1];
			} else {
				icons[1] = Resources.loadImage(51);
				icons[2] = Resources.loadImage(52);
			}
		}

		return icons[index];
	}

	private Object[] findEntry(String url) {
		for (int i = 0; i < slots.size(); ++i) {
			Object[] entry;
			if (
					(entry = (Object[]) slots.elementAt(i)) != null
							&& stripScheme(url).equals(stripScheme((String) entry[5]))
					) {
				return entry;
			}
		}

		return null;
	}

	private Object getField(int index, int field) {
		Object[] entry;
		if ((entry = getSlot(index)) != null) {
			return entry[field];
		}
		return null;
	}

	/**
	 * Scans from index 0 for the first slot that is empty or holds a type 0 entry with no more
	 * hits than entry. It returns -1 when entry itself is met first or nothing qualifies. Example:
	 * hits 5 and 3 at indices 0 and 1 with a 4-hit entry further down returns 1. Slots of types 1
	 * and 2 never match.
	 */
	private int findSlot(Object[] entry) {
		for (int i = 0; i < slots.size(); ++i) {
			Object[] current;
			if (
					entry == (current = (Object[]) slots.elementAt(i))
							|| current == null
							|| ((Byte) current[2]).byteValue() == 0 && ((Integer) entry[3]).intValue() >= ((Integer) current[3]).intValue()
					) {
				return entry == current ? -1 : i;
			}
		}

		return -1;
	}

	/**
	 * Writes entry at index, appending when index equals the size, and pushes the displaced entry
	 * to the next empty or type 0 slot; each type 0 entry it lands on is carried further down.
	 * Type 1 and 2 slots are skipped and keep their positions. The chain stops at an empty slot,
	 * at entry's old position, or at the end, where it appends once while fewer than
	 * MAX_ITEM_COUNT slots exist. relocateEntry then refreshes entry's cache fields.
	 */
	private void placeSlot(Object[] entry, int index) {
		Object[] displaced = null;
		if (index == slots.size()) {
			slots.addElement(entry);
		} else {
			displaced = (Object[]) slots.elementAt(index);
			slots.setElementAt(entry, index);
		}

		// the entry that was moved into the first slot past the capacity, if any
		Object[] evicted = null;
		if (displaced != null) {
			int next = ++index;
			int size = slots.size();
			// The displaced entry falls just past the end, so it is appended while there is room.
			if (next == size && size < MAX_ITEM_COUNT) {
				slots.addElement(displaced);
			} else {
				while (true) {
					// The end was reached without a free slot.
					if (next >= size) {
						relocateEntry(entry, evicted);
						return;
					}

					Object[] current;
					if ((current = (Object[]) slots.elementAt(next)) == null) {
						slots.setElementAt(displaced, next);
						relocateEntry(entry, evicted);
						return;
					}

					if (((Byte) current[2]).byteValue() == 0) {
						Object[] moved = displaced;
						displaced = current;
						// The entry pushed into index capacity leaves the cached range;
						// relocateEntry may give its cache record to entry.
						if (next == capacity) {
							evicted = moved;
						}

						slots.setElementAt(moved, next);
						// entry sat further down, so its old copy has just been overwritten and
						// the chain is complete.
						if (current == entry) {
							relocateEntry(entry, evicted);
							return;
						}

						// The last slot was just used, so the new displaced entry is appended; the
						// next pass then reaches the bound and ends.
						if (next == size - 1 && size < MAX_ITEM_COUNT) {
							slots.addElement(displaced);
						}
					}

					++next;
				}
			}
		}

		relocateEntry(entry, evicted);
	}

	/**
	 * Sets entry[0] to a cache index and entry[1] to a state. Without persistence the index is -2
	 * and the state 3; a persistent entry already in state 2 keeps state 2 with index -2.
	 * Otherwise an existing record for the URL is reused, giving state 1 if it holds bytes and 3
	 * if not. A record found in recentEntries is moved back with state 1, and failing both a new
	 * empty record is made.
	 */
	private void relocateEntry(Object[] entry, Object[] evicted) {
		int cacheIndex = -2;
		int state = 3;
		byte currentState = 1;
		String url = entry[5].toString();
		if (!persistent || entry[1] != null && (currentState = ((Byte) entry[1]).byteValue()) == 2) {
			if (currentState == 2) {
				state = 2;
			}
		} else if ((cacheIndex = indexInVector(cachedEntries, url)) < 0) {
			Object[] cached;
			int recentIndex;
			if ((recentIndex = indexInVector(recentEntries, url)) < 0) {
				cached = new Object[3];
				cached[2] = url;
				// The URL of a new type 1 entry is queued in recentUrls; the state is 3 either
				// way.
				if (((Byte) entry[2]).byteValue() == 1) {
					state = 3;
					addRecent(url);
				}
			} else {
				state = 1;
				cached = (Object[]) recentEntries.elementAt(recentIndex);
				recentEntries.removeElementAt(recentIndex);
			}

			// The cache is full and a slot has just left the cached range, so its record index is
			// reused.
			if (evicted != null && cachedEntries.size() >= capacity) {
				cacheIndex = ((Integer) evicted[0]).intValue();
				// An evicted entry in state 3 has its URL taken out of recentUrls.
				if (((Byte) evicted[1]).byteValue() == 3) {
					removeRecent(evicted[5].toString());
				}

				Object[] previous;
				// A record that still holds bytes is parked in recentEntries (four at most, oldest
				// removed first) before its index is overwritten.
				if ((previous = (Object[]) cachedEntries.elementAt(cacheIndex))[0] != null) {
					if (recentEntries.size() >= 4) {
						recentEntries.removeElementAt(0);
					}

					recentEntries.addElement(previous);
				}

				cachedEntries.setElementAt(cached, cacheIndex);
			} else {
				cacheIndex = cachedEntries.size();
				cachedEntries.addElement(cached);
			}
		} else if (((Object[]) cachedEntries.elementAt(cacheIndex))[0] != null) {
			state = 1;
		}

		entry[0] = new Integer(cacheIndex);
		entry[1] = new Byte((byte) state);
	}

	/**
	 * Lookup ignores case and scheme and compares element 2 of each record; it returns -1 when the
	 * URL is absent.
	 */
	private static int indexInVector(Vector vector, String url) {
		for (int i = 0; i < vector.size(); ++i) {
			if (stripScheme(url).equals(stripScheme(((Object[]) vector.elementAt(i))[2].toString()))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Grid mode only. Once the visible type 1 slots reach slotCount - 1 (3), every capacity slot
	 * becomes visible and ImageCache.fullMode is set to 1; for example, 4 visible slots with 3 of
	 * type 1 become 8. visibleCount never shrinks here.
	 */
	private void updateSlotCount() {
		if (layoutMode == 2) {
			if (visibleCount < capacity) {
				int userCount = 0;

				for (int i = 0; i < visibleCount; ++i) {
					if (getType(i) == 1 && ++userCount >= slotCount - 1) {
						visibleCount = capacity;
						ImageCache.getInstance().fullMode = 1;
					}
				}

			}
		}
	}

	private static String stripScheme(String url) {
		int index;
		String lower;
		if ((index = (lower = url.toLowerCase())
				.indexOf("http://")) >= 0) {
			return lower.substring(index + "http://".length());
		} else {
			return (index = lower.toLowerCase()
					.indexOf("https://")) >= 0 ? lower.substring(index + "https://".length()) : lower;
		}
	}

	public static NavigationCache getInstance() {
		return INSTANCE;
	}

	public final void load() {
		if (loaded) {
			return;
		}
		DataInputStream input = null;
		ByteArrayInputStream byteInput = null;

		try {
			// Record layout: a byte record count; per record a UTF URL, an int length and the
			// bytes; then a byte slot count and a long sync time. Each slot follows as an int
			// cache index (-100 when empty), byte state, byte type, int hits, UTF title, UTF URL
			// and byte connect type.
			byte[] data = Resources.readRecord("N");
			if (data != null && data.length > 0) {
				byteInput = new ByteArrayInputStream(data);
				byte cachedCount = (input = new DataInputStream(byteInput)).readByte();

				Object[] entry;
				for (int i = 0; i < cachedCount; ++i) {
					(entry = new Object[3])[2] = input.readUTF();
					int length;
					// Length 0 marks a record without bytes, which leaves element 0 null.
					if ((length = input.readInt()) > 0) {
						byte[] bytes = new byte[length];
						input.read(bytes);
						entry[0] = bytes;
					}

					// Without persistence (a record saved in grid mode, read in list mode) the
					// cache records are read past and dropped.
					if (persistent) {
						cachedEntries.addElement(entry);
					}
				}

				byte slotTotal = input.readByte();
				lastSyncTime = input.readLong();
				// Counts whole days since lastSyncTime; if at least one has passed, hits decay
				// below and the time moves to now, so the next load counts from here.
				int days = (int) ((System.currentTimeMillis() - lastSyncTime) / 86400000L);
				lastSyncTime = days > 0 ? System.currentTimeMillis() : lastSyncTime;

				int userCount = 0;

				for (int slot = 0; slot < slotTotal; ++slot) {
					entry = null;
					int cacheIndex;
					if ((cacheIndex = input.readInt()) != -100) {
						// Without persistence a slot has no cache record, -2 as relocateEntry gives.
						cacheIndex = persistent ? cacheIndex : -2;
						(entry = new Object[7])[0] = new Integer(cacheIndex);
						byte state = input.readByte();
						// A slot whose cache record holds no data falls back to state 0; one with no record (a
						// negative index) keeps its state.
						if (cacheIndex >= 0 && ((Object[]) cachedEntries.elementAt(cacheIndex))[0] == null) {
							state = 0;
						}

						entry[1] = new Byte(state);
						byte type;
						// A type 1 slot beyond the first four adds slotCount as well, which alone
						// lifts userCount to slotCount; one such slot at index 5 gives 1 + 4 = 5.
						if ((type = input.readByte()) == 1) {
							++userCount;
							if (slot >= 4) {
								userCount += slotCount;
							}
						}

						entry[2] = new Byte(type);
						int hits = input.readInt();
						// Slots 0 to 19 decay; for example, 100 hits over 2 days become 99, then
						// 98, under integer division.
						if (slot < 20) {
							// hit counts lose one percent per elapsed day
							for (int day = 0; day < days; ++day) {
								hits = hits * 99 / 100;
							}
						} else {
							// Slots from 20 on are capped instead: slot 20 at 5, 21 at 3, 22 at 2,
							// 23 at 1 and 24 at 0.
							int limit = slot == 20 ? 5 : 24 - slot;
							hits = hits < limit ? hits : limit;
						}

						entry[3] = new Integer(hits);
						entry[4] = input.readUTF();
						entry[5] = input.readUTF();
						entry[6] = new Byte(input.readByte());
					} else {
						// Empty slots carry placeholder fields, and reading past them keeps the
						// stream aligned.
						input.readByte();
						input.readByte();
						input.readInt();
						input.readUTF();
						input.readUTF();
						input.readByte();
					}

					// The first capacity indices already exist as nulls, so later slots are
					// appended.
					if (slot < capacity) {
						slots.setElementAt(entry, slot);
					} else {
						slots.addElement(entry);
					}
				}

				// List mode always shows 4; grid mode shows all capacity slots once userCount
				// reaches slotCount.
				visibleCount = layoutMode == 1 ? 4 : (userCount >= slotCount ? capacity : slotCount);
			}

			// With no saved record and auto update on, slot 0 gets a built-in type 0 entry with
			// one hit. It is backed by empty cache record 0 when persistent, or by cache index -1
			// otherwise.
			if (WebClient.instance.autoUpdateEnabled && (data == null || data.length == 0)) {
				String defaultUrl = "http://nav.example/e?id=888";
				Object[] entry = {new Integer(0), new Byte((byte) 0), new Byte((byte) 0), new Integer(1), "Phone Required", defaultUrl, new Byte((byte) 0)};
				slots.setElementAt(entry, 0);
				if (persistent) {
					try {
						Object[] cached = new Object[]{null, null, defaultUrl};
						cachedEntries.addElement(cached);
					} catch (Exception e) {
					}
				} else {
					entry[0] = new Integer(-1);
				}
			}
		} catch (Exception e) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}

			if (byteInput != null) {
				try {
					byteInput.close();
				} catch (Exception e) {
				}
			}

		}

		// A read failure keeps whatever was read so far and still marks the cache loaded, so later
		// calls do not retry.
		loaded = true;
	}

	/**
	 * Writes the layout that load reads, with both counts as single bytes. Cache records are
	 * written only when persistent. Returns false when the record could not be written.
	 */
	public final boolean save() {
		DataOutputStream output = null;
		ByteArrayOutputStream byteOutput = null;

		try {
			byteOutput = new ByteArrayOutputStream();
			output = new DataOutputStream(byteOutput);
			// Without persistence the record count is written as 0 and no records follow, which
			// load reads back as an empty cache.
			int cachedCount = cachedEntries == null ? 0 : cachedEntries.size();
			cachedCount = !persistent ? 0 : cachedCount;
			output.writeByte(cachedCount);
			if (persistent) {
				for (int i = 0; i < cachedCount; ++i) {
					Object[] cached = (Object[]) cachedEntries.elementAt(i);
					output.writeUTF(cached[2].toString());
					byte[] bytes = (byte[]) cached[0];
					output.writeInt(bytes == null ? 0 : bytes.length);
					if (bytes != null) {
						output.write(bytes);
					}
				}
			}

			// writeByte keeps only the low 8 bits of the slot count.
			output.writeByte(slots.size());
			output.writeLong(lastSyncTime == 0L ? System.currentTimeMillis() : lastSyncTime);

			for (int i = 0; i < slots.size(); ++i) {
				Object[] entry;
				if (
						(entry = (Object[]) slots.elementAt(
								i)) != null
								) {
					output.writeInt(((Integer) entry[0]).intValue());
					output.writeByte(((Byte) entry[1]).byteValue());
					output.writeByte(((Byte) entry[2]).byteValue());
					output.writeInt(((Integer) entry[3]).intValue());
					output.writeUTF(entry[4].toString());
					output.writeUTF(entry[5].toString());
					output.writeByte(((Byte) entry[6]).byteValue());
				} else {
					// An empty slot is written as cache index -100 plus placeholder fields of the
					// same widths, which load reads past.
					output.writeInt(-100);
					output.writeByte(0);
					output.writeByte(2);
					output.writeInt(0);
					output.writeUTF(" ");
					output.writeUTF(" ");
					output.writeByte(0);
				}
			}

			Resources.writeRecord("N", byteOutput.toByteArray(), true);
			return true;
		} catch (Exception e) {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e2) {
				}
			}

			if (byteOutput != null) {
				try {
					byteOutput.close();
				} catch (Exception e2) {
				}
			}

			// Any failure while writing or storing yields false.
			return false;
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}

			if (byteOutput != null) {
				try {
					byteOutput.close();
				} catch (Exception e) {
				}
			}

		}

	}

	private Object[] getSlot(int index) {
		return (Object[]) slots.elementAt(index);
	}

	public final String getTitle(int index) {
		return (String) getField(index, 4);
	}

	/**
	 * An empty slot reads as type 2, which openSlot treats as a request to open the add form.
	 */
	public final byte getType(int index) {
		Object value;
		if (
				(value = getField(index, 2)) == null
						) {
			return 2;
		}
		return ((Byte) value).byteValue();
	}

	public final String getUrl(int index) {
		return (String) getField(index, 5);
	}

	/**
	 * An empty slot reads as connect type 0.
	 */
	public final byte getConnectType(int index) {
		Object value;
		if (
				(value = getField(index, 6)) == null
						) {
			return 0;
		}
		return ((Byte) value).byteValue();
	}

	/**
	 * Counts a visit to url. A known URL, matched regardless of scheme, gets one more hit and, if
	 * it is type 0, moves above lower-hit entries. An unknown URL becomes a type 0 entry with one
	 * hit, unless MAX_ITEM_COUNT slots of types other than 2 already exist.
	 */
	public final void addItem(String title, String url, byte connectType) {
		Object[] existing = findEntry(url);
		if (title == null) {
			title = "";
		}

		if (existing == null) {
			NavigationCache self = this;
			int used = 0;

			for (int i = 0; i < self.slots.size(); ++i) {
				Object[] entry;
				if (
						(entry = self.getSlot(i)) != null && ((Byte) entry[2]).byteValue() != 2
								) {
					++used;
				}
			}

			if (used < MAX_ITEM_COUNT) {
				Object[] entry = {null, null, new Byte((byte) 0), new Integer(1), title, url, new Byte(connectType)};
				int target;
				// When findSlot finds no place the new entry goes at the end, since placeSlot
				// appends when the index equals the size.
				placeSlot(entry, (target = findSlot(entry)) >= 0 ? target : slots.size());
			}
		} else {
			existing[3] =
					new Integer(((Integer) existing[3]).intValue() + 1);
			int target;
			if (
					((Byte) existing[2]).byteValue() == 0 && (target = findSlot(existing)) >= 0
					) {
				placeSlot(existing, target);
			}
		}

	}

	/**
	 * A new URL turns the entry into a type 1 entry in state 0 with no hits, at the same index.
	 * Returns false before any change when another slot already has that URL. Otherwise title and
	 * connect type are set and saved, and false is returned when saving fails.
	 */
	private boolean updateItem(int index, String title, String url, byte connectType) {
		Object[] entry = getSlot(index);
		if (LayoutUtil.isNotBlank(url)) {
			String trimmed = url.trim();
			if (!entry[5].equals(trimmed)) {
				Object[] other;
				if (
						(other = findEntry(trimmed)) != null
								&& other != entry
						) {
					return false;
				}

				entry[2] = new Byte((byte) 1);
				entry[5] = trimmed;
				entry[1] = new Byte((byte) 0);
				entry[3] = new Integer(0);
				// With the slot cleared first, placeSlot displaces nothing: the entry stays at
				// index and only relocateEntry runs, binding it to a cache record for the new URL.
				// The state 0 set above keeps it out of the state 2 branch.
				slots.setElementAt(null, index);
				placeSlot(entry, index);
			}
		}

		entry[6] = new Byte(connectType);
		entry[4] = title;
		return save();
	}

	/**
	 * Empties index and closes the gap by moving each later type 0 entry into the last freed
	 * position. It skips type 1 and 2 slots and stops at the first empty one. Example: [A0, B1,
	 * C0, D0, empty] at index 0 gives [C0, B1, D0, empty, empty]. The entry moved down from index
	 * capacity enters the cached range and may take over the removed entry's cache record.
	 */
	public final void removeSlot(int index) {
		Object[] removed = (Object[]) slots.elementAt(index);
		slots.setElementAt(null, index);
		int free = index;
		Object[] current;
		for (int i = index + 1; i < slots.size(); ++i) {
			if ((current = (Object[]) slots.elementAt(i)) == null) {
				break;
			}

			if (((Byte) current[2]).byteValue() == 0) {
				slots.setElementAt(current, free);
				free = i;
				if (i == capacity) {
					relocateEntry(current, removed);
				}
			}
		}

		if (free != index) {
			slots.setElementAt(null, free);
		}

	}

	/**
	 * updateSlotCount runs before the type change, so the count sees the slot's old type;
	 * afterwards the slot is type 1, which the shifting in placeSlot and removeSlot leaves in
	 * place.
	 */
	public final void markVisited(int index) {
		updateSlotCount();
		((Object[]) slots.elementAt(index))[2] = new Byte((byte) 1);
	}

	/**
	 * Turns the slot back into type 0 and re-ranks it by hits. If findSlot finds a place above,
	 * placeSlot moves it there. Otherwise later type 0 entries with more hits move up one by one
	 * and the entry takes the last freed position. Example: [E 2 hits, X 5, Y 1] becomes [X, E,
	 * Y].
	 */
	public final void moveSlot(int index) {
		Object[] entry;
		(entry = (Object[]) slots.elementAt(index))[2] = new Byte((byte) 0);
		int target;
		if ((target = findSlot(entry)) < 0) {
			int hits = ((Integer) entry[3]).intValue();
			int free = index;
			boolean moved = false;
			Object[] current;
			for (int i = index + 1; i < slots.size(); ++i) {
				if ((current = (Object[]) slots.elementAt(i)) == null) {
					break;
				}

				if (((Byte) current[2]).byteValue() == 0) {
					if (((Integer) current[3]).intValue() <= hits) {
						break;
					}

					slots.setElementAt(current, free);
					free = i;
					moved = true;
					if (i == capacity) {
						// An entry moving down from index capacity into the cached range takes
						// over this entry's cache record.
						relocateEntry(current, entry);
					}
				}
			}

			if (moved) {
				slots.setElementAt(entry, free);
			}

		} else {
			placeSlot(entry, target);
			// If the shift chain did not overwrite the old position, it still holds the entry and
			// is cleared.
			if (getSlot(index) == entry) {
				slots.setElementAt(null, index);
			}

		}
	}

	/**
	 * The bytes are stored only for state 1, and the slot with that URL gets the new state;
	 * nothing changes when no cache record matches.
	 */
	public final void setCachedData(String url, byte[] data, byte state) {
		int index;
		if ((index = indexInVector(cachedEntries, url)) >= 0) {
			if (state == 1) {
				((Object[]) cachedEntries.elementAt(index))[0] = data;
			}

			findEntry(url)[1] = new Byte(state);
		}

	}

	/**
	 * Mode 0 builds the add form with renderer 10 and empty fields; mode 1 builds the edit form
	 * with renderer 11, filled from the slot. The form has title and URL inputs, a section linking
	 * NavList entries without flag 1 and a section linking every ImageCache.navItems entry. Hidden
	 * navConnectType and navIndex fields follow for importNavigation. With index -1 the form body
	 * is left empty.
	 */
	public final void exportNavigation(int index, byte mode) {
		ImageCache app = ImageCache.getInstance();
		Renderer renderer = null;
		if (mode == 0) {
			renderer = new Renderer(app, (byte) 10);
		} else if (mode == 1) {
			renderer = new Renderer(app, (byte) 11);
		}

		LayoutContext context;
		(context = LayoutContext.acquire()).setMode(1);
		context.begin();

		int itemIndex = index;
		LayoutContext form = context;
		NavigationCache self = this;
		int fieldHeight = LayoutUtil.fontHeight(form.defaultFont);
		fieldHeight += 4;
		int fieldWidth = form.containerWidth - 6;
		form.newline();
		if (itemIndex != -1) {
			byte[] value = null;
			byte connectType = 0;
			form.newline();
			form.addString(WebClient.addressDialogTexts[0]);
			form.openTag();
			byte[] titleKey = "navTitle".getBytes();
			if (mode == 1) {
				value = LayoutUtil.encodeString(self.getTitle(itemIndex));
			}

			form.writeField(0, titleKey, titleKey, value, fieldWidth, fieldHeight, 1024, (byte) 1, (byte) 1, 0);
			form.closeTag();
			form.newline();
			form.addString(WebClient.addressDialogTexts[1]);
			form.openTag();
			byte[] urlKey = "navUrl".getBytes();
			if (mode == 1) {
				value = LayoutUtil.encodeString(self.getUrl(itemIndex));
			}

			form.writeField(0, urlKey, urlKey, value, fieldWidth, fieldHeight, 1024, (byte) 1, (byte) 1, 0);
			form.closeTag();
			LayoutContext listSection = form;
			Vector entries;
			int entryCount = (entries = NavList.entries).size();
			Constants.writeSection(listSection, WebClient.addressDialogTexts[2], (byte) 1);

			for (int i = 0; i < entryCount; ++i) {
				if (
						!LayoutUtil.hasFlag(((NavItem) entries.elementAt(i)).type, 1)
								) {
					writeItemRef(listSection, 1, i);
				}
			}

			listSection.closeSection();
			LayoutContext itemSection = form;
			Constants.writeSection(itemSection, WebClient.addressDialogTexts[3], (byte) 1);
			int itemCount = ImageCache.navItems.size();

			for (int i = 0; i < itemCount; ++i) {
				writeItemRef(itemSection, 0, i);
			}

			itemSection.closeSection();
			if (
					mode == 1
							) {
				connectType = self.getConnectType(itemIndex);
			}

			// The hidden fields carry the connect type (0 in mode 0) and the slot index back to
			// importNavigation.
			form.writeStringField(0, "navConnectType", "navConnectType", String.valueOf(connectType));
			form.writeStringField(0, "navIndex", "navIndex", String.valueOf(itemIndex));
			form.closeTag();
		}

		context.end();
		renderer.write(context);
		app.submit(renderer);
		app.flush();
	}

	/**
	 * Returns -1 for a blank title or URL, -2 when the URL already exists, the update is refused
	 * or the slots could not be saved, else 0. Mode 0 adds a type 1 entry at navIndex; mode 1
	 * edits that slot.
	 */
	public final int importNavigation(LayoutContext context, int mode) {
		String[][] fields = context.store.getFields();
		int index = -1;
		String title = null;
		String url = null;
		byte connectType = 0;

		// A later field with the same key overwrites an earlier one, and a blank title or URL
		// returns -1 at once; a malformed number makes parseByte or parseInt throw
		// NumberFormatException to the caller.
		for (int i = 0; i < fields[0].length; ++i) {
			if (fields[0][i].equals("navTitle")) {
				if (fields[1][i].trim().equals("")) {
					return -1;
				}

				title = fields[1][i];
			}

			if (fields[0][i].equals("navUrl")) {
				if (fields[1][i].trim().equals("")) {
					return -1;
				}

				url = fields[1][i];
			}

			if (fields[0][i].equals("navConnectType")) {
				connectType = Byte.parseByte(fields[1][i]);
			}

			if (fields[0][i].equals("navIndex")) {
				index = Integer.parseInt(fields[1][i]);
			}
		}

		switch (mode) {
		case 0:
			boolean added;
			if (findEntry(url) != null) {
				added = false;
			} else {
				// A form-added entry is type 1 with 0 hits, placed at the slot the form was opened
				// for.
				Object[] entry = {null, null, new Byte((byte) 1), new Integer(0), title, url, new Byte(connectType)};
				placeSlot(entry, index);
				// Another type 1 slot may now widen the grid.
				updateSlotCount();
				added = save();
			}

			if (added) {
				break;
			}

			return -2;
		case 1:
			// On success case 1 falls through to default and returns 0.
			if (!updateItem(index, title, url, connectType)) {
				return -2;
			}
		default:
			break;
		}

		return 0;
	}

	/**
	 * Draws the slot whose Integer index is item and always returns true. The base image is the
	 * decoded cached bytes when the slot has a non-negative cache index with bytes; otherwise it
	 * is loadIcon(1) for type 0 and loadIcon(2) for other types, or loadIcon(0) when no cache
	 * index is set. Grid mode draws that image with the frame on touch screens and the badge for
	 * type 1. List mode instead draws a bordered gradient box with a type icon and the fitted
	 * title.
	 */
	public final boolean paintSlot(Canvas canvas, byte[] bounds, Object item) {
		canvas.save();
		int x = LayoutNode.getWidth(bounds, 1);
		int y = LayoutNode.getHeight(bounds, 1);
		int width = LayoutNode.getWidth(bounds, 5);
		int height = LayoutNode.getHeight(bounds, 5);
		int index = ((Integer) item).intValue();
		byte mode = layoutMode;
		byte type = getType(index);
		NavigationCache self = this;
		Object cacheRef;
		Image image;
		if ((cacheRef = getField(index, 0)) != null) {
			int cacheIndex = ((Integer) cacheRef).intValue();
			byte slotType = self.getType(index);
			byte[] cachedImage;
			if (
					cacheIndex >= 0 && (cachedImage = self.persistent ? (byte[]) ((Object[]) self.cachedEntries.elementAt(cacheIndex))[0] : null) != null
							) {
				image = LayoutUtil.decodeImage(cachedImage, cachedImage.length);
			} else {
				image = self.loadIcon(slotType == 0 ? 1 : 2);
			}
		} else {
			image = self.loadIcon(0);
		}

		Image icon = image;
		Image badge = null;
		Image frame = null;

		try {
			badge = Resources.loadImage(49);
			frame = Resources.loadImage(46);
		} catch (Exception e) {
		}

		if (mode == 2) {
			canvas.drawImage(icon, x + iconPadding, y + iconPadding, 20);
			if (ImageCache.isTouchEnabled()) {
				canvas.drawImage(frame, x, y, 20);
			}

			if (type == 1) {
				canvas.drawImage(badge, x + iconPadding + icon.getWidth() - badge.getWidth(),
						y + iconPadding, 20);
			}
		} else if (mode == 1) {
			String title;
			if (
					LayoutUtil.isBlank(title = getTitle(index))
							) {
				title = "";
			}

			switch (type) {
			case 0:
				icon = Resources.loadImage(51);
				break;
			case 1:
				icon = Resources.loadImage(52);
				break;
			case 2:
				icon = Resources.loadImage(50);
				break;
			default:
				break;
			}

			byte font = Resources.fontType;
			Canvas target = canvas;
			canvas.save();
			int boxX = x;
			int boxY = y;
			int boxWidth = width;
			int boxHeight = height;
			target.setColor(Resources.colors[309]);
			// The border colour fills the box, then the gradient is drawn one pixel inside it.
			target.fillRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
			boxX++;
			boxY++;
			boxWidth -= 2;
			boxHeight -= 2;
			target.drawGradient(Resources.colors, boxX, boxY, boxWidth, boxHeight, true, 306, 3);
			int iconOffset = (boxHeight - icon.getHeight()) / 2;
			boxX += 2;
			target.drawImage(icon, boxX, boxY + iconOffset, 20);
			// The title is cut to what fits beside the icon with 6 px to spare.
			String text = title.substring(0, LayoutUtil.fitLength(title, boxWidth - icon.getWidth() - 6, font));
			int textOffsetX = icon.getWidth() + 2;
			int textOffsetY = (boxHeight - LayoutUtil.fontHeight(font) + 1) / 2;
			target.setFont(font);
			target.setColor(Resources.colors[305]);
			target.drawString(text, boxX + textOffsetX, y + textOffsetY + 1);
			target.restore();
		}

		canvas.restore();
		return true;
	}

	/**
	 * Opening a persistent slot in state 0 moves it to state 3 and queues its URL. An empty or
	 * type 2 slot opens the add form; any other requests its URL with its connect type. The return
	 * value is always 0.
	 */
	public final int openSlot(Object item) {
		int index = ((Integer) item).intValue();
		NavigationCache self = this;
		Object[] entry = (Object[]) slots.elementAt(index);
		if (
				self.persistent && entry != null && ((Byte) entry[2]).byteValue() != 2 && ((Byte) entry[1]).byteValue() == 0
						) {
			entry[1] = new Byte((byte) 3);
			self.addRecent(entry[5].toString());
		}
		if (
				getType(index) == 2
						) {
			INSTANCE.exportNavigation(index, (byte) 0);
		} else {
			ImageCache.getInstance().request(ImageCache.getInstance().getCurrentScreen(), INSTANCE.getUrl(index), getConnectType(index),
					6);
		}

		return 0;
	}

	/**
	 * item is the {source, position} pair from writeItemRef. Source 0 reads ImageCache.navItems
	 * and uses the item's type as the connect type; source 1 reads NavList.entries, with connect
	 * type 1 when flag 16 is set. Title, URL and connect type go into a new form record under the
	 * keys importNavigation reads, and the method returns 2.
	 */
	public static int writeItem(LayoutContext context, Object item) {
		int source = ((Integer) ((Object[]) item)[0]).intValue();
		int position = ((Integer) ((Object[]) item)[1]).intValue();
		NavItem navItem = null;
		byte connectType = 0;
		switch (source) {
		case 0:
			connectType = (navItem = (NavItem) ImageCache.navItems.elementAt(position)).type;
			break;
		case 1:
			connectType = LayoutUtil.hasFlag((navItem = (NavItem) NavList.entries.elementAt(position)).type, 16) ? (byte) 1 : (byte) 0;
			break;
		default:
			break;
		}

		Vector record = context.store.newRecord(0);
		context.store.put(record, "navTitle", navItem.title);
		context.store.put(record, "navUrl", navItem.url);
		context.store.put(record, "navConnectType", String.valueOf(connectType));
		context.setPosition(0, 0);
		context.finishRecord(true, -1);
		return 2;
	}

	/**
	 * Emits a type 53 node as wide as the screen and one text line plus 6 px high, carrying the
	 * pair that writeItem and paintItem decode.
	 */
	private static void writeItemRef(LayoutContext context, int source, int position) {
		Renderer.emit(context, 53, ImageCache.screenWidth, LayoutUtil.fontHeight(context.defaultFont) + 6,
				new Object[]{new Integer(source), new Integer(position)});
	}

	/**
	 * Emits visibleCount cells of node type 54, each carrying its slot index for paintSlot and
	 * readSelectedIndex. List mode uses 2 columns of slotSize plus 2 px. Grid mode uses 4 columns
	 * sized to frame image 46, with iconPadding centring the 40 px icon; a 48 px frame gives 4.
	 */
	public final void layoutGrid(LayoutContext context) {
		int[] size = slotSize;
		int[] cell = new int[2];
		int columns = -1;
		switch (layoutMode) {
		case 1:
			columns = 2;
			cell[0] = size[0] + 2;
			cell[1] = size[1] + 2;
			cellWidth = 4;
			cellHeight = 4;
			break;
		case 2:
			columns = 4;
			cellWidth = 7;
			cellHeight = 7;
			Image frame = Resources.loadImage(46);
			cell[0] = frame.getWidth();
			cell[1] = frame.getHeight();
			iconPadding = (byte) ((frame.getWidth() - size[0]) / 2);
			break;
		default:
			break;
		}

		int count = visibleCount;
		context.setAttr((byte) 3, Resources.colors[302]);
		context.setAttr((byte) 11, LayoutContext.makeInsets((byte) 0, (byte) 0, (byte) 1, (byte) 0));
		context.setAttr((byte) 13, LayoutContext.makeBorder((byte) 0, (byte) 0, (byte) 1, (byte) 0));
		context.setAttr((byte) 18, Resources.colors[303]);
		context.setAttr((byte) 10, LayoutContext.makeInsets(cellWidth, (byte) 0, cellHeight, (byte) 0));
		context.newline();
		context.setAttr((byte) 8, (byte) 2);
		context.newline();

		for (int i = 0; i < count; ++i) {
			Renderer.emit(context, 54, cell[0], cell[1], new Integer(i));
			// A space separates the cells within a row.
			if ((i + 1) % columns != 0) {
				context.addString(" ");
			}

			// Only the first row is closed here, and the next starts with a top inset of 3;
			// visibleCount is at most twice columns in either mode, so this yields two rows.
			if (i + 1 == columns && count > columns) {
				context.closeTag();
				context.setAttr((byte) 10, LayoutContext.makeInsets((byte) 3, (byte) 0, (byte) 0, (byte) 0));
				context.setAttr((byte) 8, (byte) 2);
				context.newline();
			}
		}

		context.closeTag();
		context.closeTag();
	}

	/**
	 * Unlike findEntry, the URL must match exactly, case and scheme included; the result is {slot
	 * index, type byte} or null.
	 */
	public final Object[] findIndexByUrl(String url) {
		for (int i = 0; i < slots.size(); ++i) {
			Object[] entry;
			if ((entry = (Object[]) slots.elementAt(i)) != null && url.equals(entry[5])) {
				return new Object[]{new Integer(i), entry[2]};
			}
		}

		return null;
	}

	/**
	 * Draws one form list row from its {source, position} pair. Source 0 draws ">" plus the title,
	 * shortened with ".." to fit. Source 1 draws image 28 centred for a 15 px height, then the
	 * title cut to the width minus 15 px with "..". Returns false when bounds or the item is
	 * missing, otherwise true.
	 */
	public static boolean paintItem(Canvas canvas, byte[] bounds, LayoutContext context, Object item) {
		int source = ((Integer) ((Object[]) item)[0]).intValue();
		int position = ((Integer) ((Object[]) item)[1]).intValue();
		switch (source) {
		case 0: {
			canvas.save();
			NavItem navItem = (NavItem) ImageCache.navItems.elementAt(position);
			if (bounds != null && navItem != null) {
				int x = LayoutNode.getWidth(bounds, 1);
				int y = LayoutNode.getHeight(bounds, 1);
				int height = LayoutNode.getHeight(bounds, 5);
				int width = LayoutNode.getWidth(bounds, 5);
				int charWidth = LayoutUtil.resolveFont(context.defaultFont).charWidth('>');
				int maxWidth = context.containerWidth - charWidth;
				String title = LayoutUtil.truncate(navItem.title, maxWidth, context.defaultFont, "..");
				String text = new StringBuffer().append(">").append(title).toString();
				canvas.setColor(Resources.colors[245]);
				canvas.setFont(context.defaultFont);
				canvas.drawString(text, x + 2, y, width - 2, height, 1, 2);
				canvas.restore();
				break;
			}
			return false;
		}
		case 1: {
			canvas.save();
			NavItem navItem = (NavItem) NavList.entries.elementAt(position);
			if (bounds != null && navItem != null) {
				int x = LayoutNode.getWidth(bounds, 1);
				int y = LayoutNode.getHeight(bounds, 1);
				int height = LayoutNode.getHeight(bounds, 5);
				int width = LayoutNode.getWidth(bounds, 5);
				int iconY = y + (height - 15 >> 1);
				Image icon;
				if ((icon = Resources.loadImage(28)) != null) {
					canvas.drawImage(icon, x, iconY, 20);
				}

				canvas.setColor(Resources.colors[245]);
				int fitted;
				String title;
				if ((fitted = LayoutUtil.fitLength(navItem.title, width - 13 - 2, context.defaultFont)) != navItem.title.length()) {
					title = LayoutUtil.appendEllipsis(navItem.title.substring(0, fitted), "..");
				} else {
					title = navItem.title;
				}

				canvas.setFont(context.defaultFont);
				canvas.drawString(title, x + 13 + 2, y, width - 13 - 2, height, 1, 2);
				canvas.restore();
				break;
			}
			return false;
		}
		default:
			break;
		}

		return true;
	}

	/**
	 * Reads the next value from context; a type 54 node (a layoutGrid cell) yields the slot index
	 * stored at its selected-index offset in context.items, and anything else yields -1.
	 */
	public static int readSelectedIndex(LayoutContext context) {
		Object value;
		byte[] node;
		if (
				(value = context.nextValue()) != null && value instanceof byte[] && (node = (byte[]) value)[0] == 54
						) {
			int offset = LayoutNode.findFieldOffset(node, Renderer.selectedIndexKey, 0);
			return ((Integer) context.items.elementAt(offset)).intValue();
		}
		return -1;
	}

	/**
	 * Returns the header followed by the tree; any Throwable yields null.
	 */
	public final byte[] toBytes() {
		try {
			return LayoutUtil.concat(encodeHeader(), encodeNavTree());
		} catch (Throwable e) {
		}

		return null;
	}

	/**
	 * Serialises a type 14 root holding an item, a spacer, the slot width and height, "png" and an
	 * item built from recentUrls; the tree is recycled in finally even when writing fails.
	 */
	private byte[] encodeNavTree() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		NavigationCache self = this;
		NavItem root = new NavItem();
		NavItem item = Constants.newItem((byte) 1);
		NavItem spacer = Constants.newSpacer((byte) 1);
		NavItem widthField = Constants.newField(3, (byte) 1, (byte) 1, new Integer(self.slotSize[0]));
		NavItem heightField = Constants.newField(4, (byte) 1, (byte) 1, new Integer(self.slotSize[1]));
		NavItem imageTypeField = Constants.newField(5, (byte) 1, (byte) 12, IMAGE_TYPES[0]);
		NavItem recentItem = self.navFactory.newRecentItem(self.recentUrls);
		root.type = 14;
		root.children = new Object[]{item, spacer, widthField, heightField, imageTypeField, recentItem};

		NavItem tree = root;

		try {
			Serializer.write(output, tree);
			return buffer.toByteArray();
		} finally {
			LayoutUtil.recycle(tree);
			buffer.close();
			output.close();
		}
	}

	/**
	 * Writes 16 bytes: 97 followed by 15 zero bytes.
	 */
	private static byte[] encodeHeader() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);

		try {
			output.writeByte(97);
			output.writeByte(0);
			output.writeByte(0);
			output.writeByte(0);
			output.write(new byte[12]);
			return buffer.toByteArray();
		} finally {
			buffer.close();
			output.close();
		}
	}

	/**
	 * Returns a type 14 root whose only child is a field holding five fields, with ids 1 to 5 and
	 * no values.
	 */
	public static NavItem buildDefaultNav() {
		NavItem root = new NavItem();
		NavItem field1 = Constants.newField(1, (byte) 1, (byte) 1, null);
		NavItem field2 = Constants.newField(2, (byte) 1, (byte) 1, null);
		NavItem field3 = Constants.newField(3, (byte) 1, (byte) 12, null);
		NavItem field4 = Constants.newField(4, (byte) 2, (byte) 12, null);
		NavItem field5 = Constants.newField(5, (byte) 2, (byte) 13, null);
		NavItem group = Constants.newField(1, (byte) 3, (byte) 14, new Object[]{field1, field2, field3, field4, field5});
		root.type = 14;
		root.children = new Object[]{group};
		return root;
	}

	/**
	 * Returns 2 when url is already queued (exact string match) and 1 when it is added. It returns
	 * 0 when currentIndex is 0, url is null or blank, or the queue already holds MAX_ITEM_COUNT.
	 */
	private synchronized byte addRecent(String url) {
		if (
				0 != INSTANCE.currentIndex && url != null
						&& url.trim().length() != 0
						) {
			if (recentUrls.indexOf(url) != -1) {
				return 2;
			}

			if (recentUrls.size() < MAX_ITEM_COUNT) {
				recentUrls.addElement(url);
				return 1;
			}
		}

		return 0;
	}

	/**
	 * Returns the same vector that addRecent and removeRecent change.
	 */
	public final Vector getRecentUrls() {
		return recentUrls;
	}

	/**
	 * A blank URL gives false; otherwise the first equal string is removed and the result tells
	 * whether one was found.
	 */
	public final boolean removeRecent(String url) {
		return LayoutUtil.isBlank(url) ? false : recentUrls.removeElement(url);
	}
}
