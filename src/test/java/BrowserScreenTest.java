/*
 * Drives the browser screen as a user would, with game-action key presses and named commands,
 * against an HTTP server on loopback. Every test starts with home(), which boots the phone and
 * sets nav, the navigation cache that emptySlot and the assertions read. The tests check that the
 * add form (page type 10) and edit form (11) save into a slot and return to the home page (1), and
 * that opening a slot loads its page (2). They also check that a failed load or a refused save
 * puts an Alert on the display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class BrowserScreenTest {
	private NavigationCache nav;

	/**
	 * Must run before emptySlot or any use of nav, since nav is only set here.
	 */
	private BrowserScreen home() throws Exception {
		BrowserScreen screen = Phone.boot().browserScreen;
		nav = NavigationCache.getInstance();
		ImageCache.getInstance().start();
		return screen;
	}

	private static void press(BrowserScreen screen, int action, int times) {
		for (int i = 0; i < times; i++) {
			screen.keyPressed(screen.getKeyCode(action));
		}
	}

	/**
	 * Fires the Command held in the screen field of that name, with the screen as the source
	 * displayable.
	 */
	private static void command(BrowserScreen screen, String name) throws Exception {
		screen.commandAction((Command) Phone.get(screen, name), screen);
	}

	/**
	 * Counts up from 0 with no upper bound until a slot of type 2, an empty one, turns up.
	 */
	private int emptySlot() {
		for (int i = 0; ; i++) {
			if (nav.getType(i) == 2) {
				return i;
			}
		}
	}

	/** A server on loopback that answers every request with code and body. */
	private static HttpServer serve(int code, String body) throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The length sent is the character count, which equals the byte count only because
			// every body used here is ASCII.
			exchange.sendResponseHeaders(code, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void slotAddedThroughTheFormOpensItsPage() throws Exception {
		// The page's first text table is expected to hold only "Hello", so the line break splits
		// the body.
		HttpServer server = serve(200, "Hello\nloopback");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
		try {
			NavItem visit = new NavItem();
			visit.title = "Visited";
			visit.url = url;
			// Put at the front of the visit list before the screen is built, so that the add form
			// can offer it as a history line.
			ImageCache.navItems.insertElementAt(visit, 0);
			BrowserScreen screen = home();
			int slot = emptySlot();
			// DOWN slot times, then FIRE on the empty slot, opens the add form.
			press(screen, Canvas.DOWN, slot);
			press(screen, Canvas.FIRE, 1);
			assertEquals(10, screen.page.type);
			// title, address, then the history line of the visit
			press(screen, Canvas.DOWN, 2);
			press(screen, Canvas.FIRE, 1);
			// Choosing the history line filled the title, so back on the title field FIRE opens a
			// TextBox that already holds "Visited".
			press(screen, Canvas.UP, 2);
			press(screen, Canvas.FIRE, 1);
			Phone.settle();
			TextBox box = (TextBox) Phone.boot().display.getCurrent();
			assertEquals("Visited", box.getString());
			box.setString("Named");
			screen.commandAction((Command) Phone.get(screen, "ok"), box);
			command(screen, "save");
			assertEquals(1, screen.page.type);
			assertEquals("Named", nav.getTitle(slot));
			assertEquals(url, nav.getUrl(slot));

			press(screen, Canvas.DOWN, slot);
			press(screen, Canvas.FIRE, 1);
			// The load runs in the background; this polls for up to 100 x 50 ms = 5 s.
			for (int i = 0; i < 100 && screen.page.type != 2; i++) {
				Thread.sleep(50);
			}
			assertEquals(2, screen.page.type);
			assertEquals("Hello", new String((char[]) screen.page.context.textTables.elementAt(0)));
			// The visit to the slot's address is now first in the visit list.
			assertEquals(url, ((NavItem) ImageCache.navItems.elementAt(0)).url);
			// the visit counts a hit on the slot
			assertEquals(new Integer(1), ((Object[]) ((Vector) Phone.get(nav, "slots")).elementAt(slot))[3]);
			command(screen, "back");
			assertEquals(1, screen.page.type);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedLoadShowsTheErrorTextsOverTheScreen() throws Exception {
		HttpServer server = serve(404, "gone");
		try {
			BrowserScreen screen = home();
			ImageCache.getInstance().request(screen, "http://127.0.0.1:" + server.getAddress().getPort() + "/gone", (byte) 0, 6);
			for (int i = 0; i < 100 && !(Phone.boot().display.getCurrent() instanceof Alert); i++) {
				Thread.sleep(50);
			}
			String[] texts = WebClient.errorMessages;
			// The alert joins error text 2, the status code, error text 4 and error text 3, with
			// line breaks between.
			assertEquals(texts[2] + "404\n" + texts[4] + "\n" + texts[3], ((Alert) Phone.boot().display.getCurrent()).getString());
			assertEquals(1, screen.page.type);
		} finally {
			server.stop(0);
			// Puts the browser screen back so that no Alert stays current.
			Phone.boot().display.setCurrent(Phone.boot().browserScreen);
		}
	}

	@Test
	public void saveRefusesABlankNameAndAListedAddress() throws Exception {
		BrowserScreen screen = home();
		nav.addItem("Listed", "http://127.0.0.1/listed", (byte) 0);
		Renderer before = screen.page;
		nav.exportNavigation(emptySlot(), (byte) 0);
		LayoutContext form = screen.page.context;
		// A title of one space is refused as blank; an address that differs from a listed one only
		// in case is refused as listed.
		String[][] cases = {{" ", "http://127.0.0.1/new", WebClient.addressDialogTexts[5]},
				{"Listed again", "HTTP://127.0.0.1/listed", WebClient.addressDialogTexts[4]}};
		for (int i = 0; i < cases.length; i++) {
			// the alert before is dismissed
			Phone.boot().display.setCurrent(screen);
			Phone.settle();
			// Sets both form fields in one record, as typing would, before save is fired.
			Vector update = form.store.newRecord(0);
			form.store.put(update, "navTitle", cases[i][0]);
			form.store.put(update, "navUrl", cases[i][1]);
			form.finishRecord(false, -1);
			command(screen, "save");
			Phone.settle();
			assertEquals(cases[i][2], ((Alert) Phone.boot().display.getCurrent()).getString());
		}
		command(screen, "back");
		// Back returns to the very Renderer that was shown before the form.
		assertSame(before, screen.page);
	}

	@Test
	public void editChangesASlotAndDeleteEmptiesIt() throws Exception {
		home();
		nav.addItem("Old", "http://127.0.0.1/old", (byte) 0);
		// findIndexByUrl returns an array whose element 0 is the slot index as an Integer, or null
		// when no slot holds the address.
		int slot = ((Integer) nav.findIndexByUrl("http://127.0.0.1/old")[0]).intValue();
		BrowserScreen screen = home();
		press(screen, Canvas.DOWN, slot);
		command(screen, "edit");
		assertEquals(11, screen.page.type);
		LayoutContext form = screen.page.context;
		// Field row 1, column 0 of the edit form holds the slot's current title.
		assertEquals("Old", form.store.getFields()[1][0]);
		Vector update = form.store.newRecord(0);
		form.store.put(update, "navTitle", "New");
		form.store.put(update, "navUrl", "http://127.0.0.1/new");
		form.finishRecord(false, -1);
		command(screen, "save");
		assertEquals("New", nav.getTitle(slot));
		assertEquals("http://127.0.0.1/new", nav.getUrl(slot));
		// After a save the slot's type is 1, no longer the empty type 2.
		assertEquals(1, nav.getType(slot));

		press(screen, Canvas.DOWN, slot);
		command(screen, "delete");
		assertTrue(nav.findIndexByUrl("http://127.0.0.1/new") == null);
	}
}
