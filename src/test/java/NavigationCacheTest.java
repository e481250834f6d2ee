/*
 * Tests NavigationCache through private instances built by Phone.newCache at a given screen
 * height; 200 gives the four-slot list device and 320 the grid device. The helpers reach the
 * private slots Vector by reflection, fill it with seven-element entry arrays and print it back
 * with order or st, so each test checks ranking, placement, cache records, recent URLs and layout
 * as short strings. The tests share the booted singleton and the in-memory record store "N", which
 * save and load read and write, so a test that changes either puts it back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class NavigationCacheTest {
	/** Never answers, so the requests openSlot starts neither load nor fail. */
	static ServerSocket hold;

	static String u(String name) {
		return "http://x.test/" + name;
	}

	static Object[] e(int type, int hits, String name) {
		// Entry layout as order and st read it: cacheIndex -1, cacheState 0, the given type, hits,
		// title name, URL u(name), then a final byte 0.
		return new Object[]{new Integer(-1), new Byte((byte) 0), new Byte((byte) type), new Integer(hits), name, u(name), new Byte((byte) 0)};
	}

	static Vector slots(NavigationCache c) throws Exception {
		return (Vector) Phone.get(c, "slots");
	}

	static NavigationCache cache(int height, Object[]... entries) throws Exception {
		NavigationCache c = Phone.newCache(height);
		// Padding to at least eight slots gives room for the grid's eight cells; the padding slots
		// stay null.
		slots(c).setSize(Math.max(8, entries.length));
		for (int i = 0; i < entries.length; i++) {
			slots(c).setElementAt(entries[i], i);
		}
		return c;
	}

	static void add(NavigationCache c, String name) {
		c.addItem(name, u(name), (byte) 0);
	}

	/** title:hits, /type when not 0, - for an empty slot */
	static String order(NavigationCache c) throws Exception {
		String s = "";
		for (Object o : slots(c)) {
			Object[] x = (Object[]) o;
			// Type 0 prints no suffix, so "p:0/1" is title p, 0 hits, type 1.
			s += x == null ? " -" : " " + x[4] + ":" + x[3] + (x[2].toString().equals("0") ? "" : "/" + x[2]);
		}
		// Only the trailing run of empty slots is trimmed, so gaps inside stay visible, as in "b:2
		// p:0/1 c:1 - - d:1".
		return s.replaceAll("( -)+$", "").trim();
	}

	/** cacheIndex/cacheState */
	static String st(NavigationCache c, int i) throws Exception {
		Object[] x = (Object[]) slots(c).elementAt(i);
		return x[0] + "/" + x[1];
	}

	static int at(NavigationCache c, String name) {
		// The first element of findIndexByUrl's result is the slot index; a URL that is not held
		// gives null, so the name must be present.
		return ((Integer) c.findIndexByUrl(u(name))[0]).intValue();
	}

	static int count(NavigationCache c) throws Exception {
		return ((Integer) Phone.get(c, "visibleCount")).intValue();
	}

	static NavigationCache loaded(int height) throws Exception {
		NavigationCache c = Phone.newCache(height);
		c.load();
		return c;
	}

	static void imp(NavigationCache c, String name) {
		LayoutContext f = LayoutContext.acquire();
		f.writeStringField(0, "navTitle", null, name);
		f.writeStringField(0, "navUrl", null, u(name));
		f.writeStringField(0, "navIndex", null, "0");
		// navIndex 0 puts the import at slot 0; importNavigation must return 0 here.
		assertEquals(0, c.importNavigation(f, 0));
	}

	static byte[] red() throws Exception {
		BufferedImage b = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		// 1600 pixels are 40 columns by 40 rows: i % 40 is x and i / 40 is y.
		for (int i = 0; i < 1600; i++) {
			b.setRGB(i % 40, i / 40, 0xFF0000);
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(b, "png", o);
		return o.toByteArray();
	}

	/** A grid with a and b, a holding png as its cached icon. */
	static NavigationCache gridWithIcon(byte[] png) throws Exception {
		NavigationCache c = Phone.newCache(320);
		add(c, "b");
		add(c, "a");
		// b is added first and a second, so a ranks first at slot 0 and is the only entry given
		// cached data, with state 1.
		c.setCachedData(u("a"), png, (byte) 1);
		return c;
	}

	@Test
	public void addItemRanksEntriesByHits() throws Exception {
		NavigationCache c = Phone.newCache(200);
		add(c, "a");
		add(c, "b");
		// With equal hits the newer entry goes first; re-adding a raises it to 2 hits and moves it
		// ahead of b.
		assertEquals("b:1 a:1", order(c));
		add(c, "a");
		assertEquals("a:2 b:1", order(c));
	}

	@Test
	public void placeSlotPushesTypeZeroDownAndDropsTheLastPast25() throws Exception {
		NavigationCache c = cache(200, e(1, 0, "p"), e(0, 1, "a"), e(1, 0, "q"), e(0, 1, "b"));
		add(c, "n");
		// p and q, type 1, keep their slots while n and the type 0 entries flow round them: p a q
		// b becomes p n q a b.
		assertEquals("p:0/1 n:1 q:0/1 a:1 b:1", order(c));
		Object[][] full = new Object[25][];
		full[0] = e(2, 0, "z");
		for (int i = 1; i < 25; i++) {
			full[i] = e(0, 1, "e" + i);
		}
		c = cache(200, full);
		add(c, "n");
		// With 25 entries already held, n goes in after the fixed z and e24, the last one, is
		// dropped.
		assertTrue(order(c), order(c).matches("z:0/2 n:1 e1:1 .* e23:1"));
	}

	@Test
	public void removeSlotAndMoveSlotRerankTypeZeroEntries() throws Exception {
		NavigationCache c = cache(200, e(0, 3, "a"), e(1, 0, "p"), e(0, 2, "b"), e(0, 1, "c"), null, e(0, 1, "d"));
		c.removeSlot(0);
		// a is removed; b and c move up past the fixed p, and d, behind an empty slot, stays where
		// it was.
		assertEquals("b:2 p:0/1 c:1 - - d:1", order(c));
		c = cache(200, e(1, 0, "p"), e(0, 2, "a"), e(1, 0, "q"), e(0, 1, "b"), e(0, 0, "c"));
		c.moveSlot(0);
		// Moving p turns it into type 0 and ranks it by its 0 hits, after b but ahead of c, which
		// also has 0; q keeps slot 2.
		assertEquals("a:2 b:1 q:0/1 p:0 c:0", order(c));
		c = cache(200, e(0, 1, "a"), null, e(1, 3, "p"));
		c.moveSlot(2);
		// p, now type 0 with 3 hits, goes to the top and the gap at slot 1 closes.
		assertEquals("p:3 a:1", order(c));
	}

	@Test
	public void findIndexByUrlIsExactWhileAddItemIgnoresCaseAndScheme() throws Exception {
		NavigationCache c = cache(200, e(1, 0, "p"));
		c.addItem("a", "http://example.com", (byte) 0);
		c.addItem("b", "HTTPS://Example.com", (byte) 0);
		// The two URLs differ only in case and scheme, so addItem counts them as one entry: a
		// reaches 2 hits and keeps its first title.
		assertEquals("p:0/1 a:2", order(c));
		assertEquals("[1, 0]", Arrays.toString(c.findIndexByUrl("http://example.com")));
		assertEquals(null, c.findIndexByUrl("HTTP://Example.com"));
	}

	@Test
	public void openSlotMarksAnUnopenedEntryAndRecordsItsUrlOnce() throws Exception {
		// Port 0 binds any free port; connections are queued but never read, so a request stays
		// pending.
		hold = new ServerSocket(0);
		Object[] p = e(1, 0, "p");
		p[5] = "http://127.0.0.1:" + hold.getLocalPort() + "/";
		// openSlot requests the URL the singleton holds at that index
		Vector shared = slots(NavigationCache.getInstance());
		// The singleton's slot 7 is swapped for p and put back in finally, so later tests see the
		// old entry.
		Object old = shared.elementAt(7);
		shared.setElementAt(p, 7);
		try {
			NavigationCache l = cache(200, null, null, null, null, null, null, null, p);
			l.openSlot(new Integer(7));
			assertEquals("0", p[1].toString());
			NavigationCache g = cache(320, null, null, null, null, null, null, null, p);
			g.openSlot(new Integer(7));
			// The list cache leaves state 0 and the grid cache sets 3; state is reset to 0 so the
			// third open runs again, and the URL is still recorded only once.
			assertEquals("3", p[1].toString());
			p[1] = new Byte((byte) 0);
			g.openSlot(new Integer(7));
			assertEquals("[" + p[5] + "]", g.getRecentUrls().toString());
		} finally {
			shared.setElementAt(old, 7);
		}
	}

	@Test
	public void relocateEntryAssignsCacheRecordsAndStates() throws Exception {
		NavigationCache c = Phone.newCache(320);
		Vector recent = (Vector) Phone.get(c, "recentEntries");
		add(c, "1");
		// The first entry gets cache record 0 with state 3.
		assertEquals("0/3", st(c, 0));
		for (int i = 2; i < 10; i++) {
			add(c, "" + i);
		}
		byte[] png = red();
		for (int i = 3; i < 10; i++) {
			c.setCachedData(u("" + i), png, (byte) 1);
		}
		add(c, "5");
		// Entries 1 to 9 took records 0 to 8 in order, so 5 holds record 4, with state 1 from its
		// data.
		assertEquals("4/1", st(c, 0));
		// 10 takes the index of 2, pushed to position 8; 2's record had no data, so it is not kept
		add(c, "10");
		assertEquals("1/3 0", st(c, at(c, "10")) + " " + recent.size());
		for (int i = 11; i < 16; i++) {
			add(c, "" + i);
		}
		// Of the entries pushed out while 11 to 15 were added, four are kept in recentEntries,
		// oldest first with 4.
		assertEquals(4, recent.size());
		assertEquals(u("4"), ((Object[]) recent.elementAt(0))[2]);
		Object evicted = ((Object[]) slots(c).elementAt(7))[0];
		add(c, "4");
		// Re-adding 4 takes the record of the entry at slot 7 and gets back state 1, so its data
		// came back from recentEntries.
		assertEquals(evicted + "/1", st(c, at(c, "4")));
		c.setCachedData(u("15"), null, (byte) 2);
		add(c, "15");
		// 15 was given state 2 with null data; after re-adding, its record is -2.
		assertEquals("-2/2", st(c, 0));
	}

	@Test
	public void saveThenLoadRestoresSlots() throws Exception {
		NavigationCache c = cache(200, e(1, 0, "p"));
		add(c, "a");
		c.addItem("b", u("b"), (byte) 1);
		add(c, "a");
		c.save();
		NavigationCache d = loaded(200);
		assertEquals("p:0/1 a:2 b:1", order(d));
		assertEquals(u("b"), d.getUrl(2));
		// The third addItem argument is kept as the connect type and survives save and load.
		assertEquals(1, d.getConnectType(2));
	}

	@Test
	public void loadKeepsCachedDataAndResetsStatesWithout() throws Exception {
		byte[] png = red();
		NavigationCache c = gridWithIcon(png);
		c.save();
		NavigationCache d = loaded(320);
		// a keeps record 1 and state 1; b had no data and its state is reset to 0.
		assertEquals("1/1 0/0", st(d, 0) + " " + st(d, 1));
		assertArrayEquals(png, (byte[]) ((Object[]) ((Vector) Phone.get(d, "cachedEntries")).elementAt(1))[0]);
		// the list device keeps no cache records: the slots come back without them
		NavigationCache l = loaded(200);
		assertEquals("a:1 b:1", order(l));
		// The list cache reads the same record with cache index -2 on both slots but keeps their
		// states.
		assertEquals("-2/1 -2/3", st(l, 0) + " " + st(l, 1));
	}

	@Test
	public void loadDecaysHitsDailyAndCapsTheLastFive() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Record "N" written by hand: a leading 0, the count 25 and a sync time three days and a
		// minute back, then per slot an int -1, a short 0, 100000 hits, title, URL and a byte 0.
		o.writeByte(0);
		o.writeByte(25);
		long now = System.currentTimeMillis();
		o.writeLong(now - 3 * 86400000L - 60000);
		for (int i = 0; i < 25; i++) {
			o.writeInt(-1);
			o.writeShort(0);
			o.writeInt(100000);
			o.writeUTF("t");
			o.writeUTF(u("" + i));
			o.writeByte(0);
		}
		Resources.writeRecord("N", b.toByteArray(), true);
		NavigationCache c = loaded(200);
		String hits = "";
		for (int i = 0; i < 25; i++) {
			hits += ((Object[]) slots(c).elementAt(i))[3] + " ";
		}
		// 100000 -> 99000 -> 98010 -> 97029
		assertEquals(new String(new char[20]).replace("\0", "97029 ") + "5 3 2 1 0 ", hits);
		// load stores the time of loading as the sync time.
		assertTrue(((Long) Phone.get(c, "lastSyncTime")).longValue() >= now);
	}

	@Test
	public void loadWithoutRecordAddsTheDefaultSlotOnlyWithAutoUpdate() throws Exception {
		boolean was = WebClient.instance.autoUpdateEnabled;
		try {
			// A missing store is fine: load must start without a record.
			RecordStore.deleteRecordStore("N");
		} catch (RecordStoreNotFoundException x) {
		}
		try {
			WebClient.instance.autoUpdateEnabled = false;
			assertEquals("", order(loaded(320)));
			WebClient.instance.autoUpdateEnabled = true;
			NavigationCache g = loaded(320), l = loaded(200);
			assertEquals("Phone Required:1", order(g));
			// The default slot gets cache record 0 on the grid device and -1 on the list device,
			// and only the grid stores one cached entry.
			assertEquals("0/0 -1/0", st(g, 0) + " " + st(l, 0));
			assertEquals(1, ((Vector) Phone.get(g, "cachedEntries")).size());
		} finally {
			WebClient.instance.autoUpdateEnabled = was;
		}
	}

	@Test
	public void gridShowsAllSlotsOnceThreeVisibleAreType1() throws Exception {
		// h runs 200 then 320, one list and one grid device.
		for (int h = 200; h <= 320; h += 120) {
			NavigationCache c = cache(h, e(1, 0, "p"), e(1, 0, "q"), e(0, 1, "a"), e(0, 1, "b"));
			c.markVisited(2);
			assertEquals(4, count(c));
			assertEquals(1, c.getType(2));
			c.markVisited(3);
			// Only the grid grows to eight once three type 1 slots are visible; the list stays at
			// four.
			assertEquals(h < 240 ? 4 : 8, count(c));
			cache(h, null, null, null, null, e(1, 0, "p")).save();
			// A type 1 entry saved at slot 4 is enough for load to show the grid's eight slots.
			assertEquals(h < 240 ? 4 : 8, count(loaded(h)));
		}
	}

	static String grid(NavigationCache c) throws Exception {
		LayoutContext ctx = Phone.page(600);
		c.layoutGrid(ctx);
		ctx.end();
		ctx.root.layout(-1, 0, ctx);
		Vector cells = new Vector();
		collect(ctx.root, 0, cells);
		int[] first = (int[]) cells.elementAt(0);
		// The result is the items list, the first cell's size, then each cell's row number with !
		// where a cell's size differs from the first.
		String s = ctx.items + " " + first[1] + "x" + first[2];
		for (int i = 0, row = 0; i < cells.size(); i++) {
			int[] cell = (int[]) cells.elementAt(i);
			// A new row starts when a cell's y differs from the previous one.
			row += i > 0 && cell[0] != ((int[]) cells.elementAt(i - 1))[0] ? 1 : 0;
			s += " " + row + (cell[1] == first[1] && cell[2] == first[2] ? "" : "!");
		}
		return s;
	}

	static void collect(LayoutNode n, int y, Vector out) {
		// y collects each enclosing node's packed height at offset 1, so leaf cells get their page
		// position.
		y += LayoutNode.getHeight(n.data, 1);
		for (int i = 0; i < n.childCount; i++) {
			Object o = n.children[i];
			if (o instanceof LayoutNode) {
				collect((LayoutNode) o, y, out);
			} else if (((byte[]) o)[0] == 54) {
				byte[] r = (byte[]) o;
				// Each cell is kept as its y, then its width and height packed at offset 5.
				out.addElement(new int[]{y + LayoutNode.getHeight(r, 1), LayoutNode.getWidth(r, 5), LayoutNode.getHeight(r, 5)});
			}
		}
	}

	@Test
	public void layoutGridEmitsTheVisibleCellsTwoOrFourARow() throws Exception {
		NavigationCache c = Phone.newCache(200);
		int[] size = (int[]) Phone.get(c, "slotSize");
		// The list gives four cells, two a row, each two larger than slotSize.
		assertEquals("[0, 1, 2, 3] " + (size[0] + 2) + "x" + (size[1] + 2) + " 0 0 1 1", grid(c));
		c = cache(320, e(1, 0, "p"), e(1, 0, "q"), e(1, 0, "r"), e(0, 1, "a"));
		c.markVisited(3);
		// The grid gives eight 48 by 48 cells, four a row.
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7] 48x48 0 0 0 0 1 1 1 1", grid(c));
	}

	@Test
	public void paintSlotDrawsTheCachedIconElseTheNumberedImage() throws Exception {
		byte[] png = red();
		NavigationCache c = gridWithIcon(png);
		c.setCachedData(u("b"), png, (byte) 2);
		c.setCachedData(u("none"), png, (byte) 1);
		// Data for a URL that is not held changes no slot; b gets state 2.
		assertEquals("1/1 0/2", st(c, 0) + " " + st(c, 1));
		Image image = Image.createImage(144, 48);
		String centres = "";
		for (int i = 0; i < 3; i++) {
			byte[] r = new byte[9];
			LayoutNode.setPacked(r, 1, 48 * i, 0);
			LayoutNode.setPacked(r, 5, 48, 48);
			c.paintSlot(new Canvas(image.getGraphics()), r, new Integer(i));
			int[] px = new int[1];
			// The sample is each cell's centre, 24 pixels in from its left edge and top.
			image.getRGB(px, 0, 1, 48 * i + 24, 24, 1, 1);
			centres += Integer.toHexString(px[0] & 0xFFFFFF) + " ";
		}
		// Only a, with state 1 and data, draws its red icon; b with state 2 and the empty slot 2
		// both draw the image whose centre is eeeeee.
		assertEquals("ff0000 eeeeee eeeeee ", centres);
	}

	@Test
	public void recentUrlsHoldAtMost25AndNoneAtIndexZero() throws Exception {
		NavigationCache c = Phone.newCache(320);
		for (int i = 0; i < 26; i++) {
			imp(c, "r" + i);
			c.removeSlot(0);
		}
		assertEquals(25, c.getRecentUrls().size());
		// Twenty-six imports leave 25 URLs, the last r24.
		assertEquals(u("r24"), c.getRecentUrls().lastElement());
		byte was = NavigationCache.getInstance().currentIndex;
		// With the singleton's currentIndex at 0, an import records no recent URL.
		NavigationCache.getInstance().currentIndex = 0;
		try {
			c = Phone.newCache(320);
			imp(c, "s");
			assertEquals(0, c.getRecentUrls().size());
		} finally {
			NavigationCache.getInstance().currentIndex = was;
		}
	}
}
