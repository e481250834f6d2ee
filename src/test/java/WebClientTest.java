/*
 * Drives the booted WebClient through start, pause, resume and exit, checking which screen the
 * display shows and what exit writes to the record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class WebClientTest {
	@Test
	public void startShowsTheHomePageOnTheBrowserScreen() throws Exception {
		WebClient midlet = Phone.boot();
		Phone.settle();
		assertSame(midlet.browserScreen, midlet.display.getCurrent());
		assertEquals(1, midlet.browserScreen.state);
		Renderer home = midlet.browserScreen.page;
		assertEquals(1, home.type);
		// The home page lays out four items.
		assertEquals(4, home.context.items.size());
		// auto-update is on at a first start, so slot 0 holds the default entry
		assertEquals("Phone Required", NavigationCache.getInstance().getTitle(0));
	}

	@Test
	public void resumeComesBackToTheBrowserScreenOrKeepsADialog() throws Exception {
		WebClient midlet = Phone.boot();
		Display display = midlet.display;
		try {
			// With resumeToScreen on, a resume from the settings screen comes back to the browser
			// screen.
			midlet.resumeToScreen = true;
			display.setCurrent(WebClient.settings);
			Phone.settle();
			midlet.pauseApp();
			midlet.startApp();
			Phone.settle();
			assertSame(midlet.browserScreen, display.getCurrent());

			// With the browser screen in state 0, a displayed dialog survives pause and resume.
			midlet.browserScreen.setState(0);
			TextBox dialog = new TextBox(null, "", 10, TextField.ANY);
			display.setCurrent(dialog);
			Phone.settle();
			midlet.pauseApp();
			midlet.startApp();
			Phone.settle();
			assertSame(dialog, display.getCurrent());

			display.setCurrent(midlet.browserScreen);
			Phone.settle();
			midlet.pauseApp();
			midlet.startApp();
			Phone.settle();
			// From the browser screen in state 0, a resume goes to the settings screen.
			assertSame(WebClient.settings, display.getCurrent());

			// With resumeToScreen off, a resume shows the browser screen.
			midlet.resumeToScreen = false;
			midlet.pauseApp();
			midlet.startApp();
			Phone.settle();
			assertSame(midlet.browserScreen, display.getCurrent());

			// startApp again with no pause falls back to the main canvas
			midlet.startApp();
			Phone.settle();
			assertSame(WebClient.settings, display.getCurrent());
		} finally {
			// Puts back the flag, the browser state and screen that later tests expect.
			midlet.resumeToScreen = false;
			midlet.browserScreen.setState(1);
			display.setCurrent(midlet.browserScreen);
		}
	}

	@Test
	public void exitSavesTheSlotsAndSettings() throws Exception {
		WebClient midlet = Phone.boot();
		// The record is emptied first so a non-empty one proves destroyApp wrote the slots.
		Resources.writeRecord("N", new byte[0], true);
		midlet.destroyApp(true);
		assertTrue(Resources.readRecord("N").length > 0);
		assertNotNull(Resources.readRecord(Resources.configName));
	}
}
