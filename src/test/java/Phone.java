/*
 * Boots MicroEmulator's default device once in the test JVM, with no display window and record
 * stores kept in memory, and starts WebClient so the tests drive the real MIDlet. Every helper
 * calls boot first; boot runs at most once, since midlet keeps the started instance. newCache
 * briefly changes ImageCache.screenHeight so a cache is built for a chosen device, and page and
 * paint build and lay out a LayoutContext. settle lets a test wait for the display thread.
 */
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: MicroEmulator's default device booted in-process once, running WebClient. */
final class Phone {
	/** The URLs handed to the platform by platformRequest. */
	static final Vector platformRequests = new Vector();
	/**
	 * Null until the started MIDlet is found; later calls return it.
	 */
	private static WebClient midlet;

	/**
	 * Synchronized so tests running together still boot the emulator only once.
	 */
	static synchronized WebClient boot() throws Exception {
		if (midlet == null) {
			EmulatorContext context = new EmulatorContext() {
				private final DisplayComponent component = new NoUiDisplayComponent();
				private final InputMethod input = new J2SEInputMethod();
				private final DeviceDisplay display = new J2SEDeviceDisplay(this);
				private final FontManager fonts = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() {
					return component;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return display;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return Phone.class.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					platformRequests.addElement(url);
					// Returning false tells the MIDlet it need not exit for the request.
					return false;
				}
			};
			Common common = new Common(context);
			// memory keeps every record store for this JVM only, so all test classes share them.
			common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", "WebClient")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
			common.initMIDlet(true);
			// Polls up to 100 times at 50 ms, about five seconds; if no MIDlet shows up, midlet
			// stays null and the next call retries.
			for (int i = 0; i < 100 && (midlet = (WebClient) MIDletBridge.getCurrentMIDlet()) == null; i++) {
				Thread.sleep(50);
			}
		}
		return midlet;
	}

	/** Waits until the display has handled the screens and repaints asked of it so far. */
	static void settle() throws Exception {
		// A one-element array is the flag the display thread sets; it also serves as the lock.
		final boolean[] ran = {false};
		boot().display.callSerially(new Runnable() {
			public void run() {
				synchronized (ran) {
					ran[0] = true;
					ran.notifyAll();
				}
			}
		});
		synchronized (ran) {
			if (!ran[0]) {
				// The flag is checked first so a callback that already ran is not waited for;
				// after five seconds settle returns anyway.
				ran.wait(5000);
			}
		}
	}

	/** A NavigationCache of its own, as the program builds it for a screen that high. */
	static NavigationCache newCache(int screenHeight) throws Exception {
		boot();
		int height = ImageCache.screenHeight;
		// The constructor reads the static height, so it is swapped for the call and restored in
		// finally even when building fails.
		ImageCache.screenHeight = screenHeight;
		try {
			Constructor constructor = NavigationCache.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			return (NavigationCache) constructor.newInstance();
		} finally {
			ImageCache.screenHeight = height;
		}
	}

	static Object get(Object owner, String name) throws Exception {
		// Only fields declared on the owner's own class are found, not inherited ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** A page of width begun with the builder. */
	static LayoutContext page(int width) throws Exception {
		boot();
		LayoutContext ctx = LayoutContext.acquire();
		// The width is set before begin so the page starts at that width.
		ctx.containerWidth = width;
		ctx.begin();
		return ctx;
	}

	/** Lays out ctx's page and paints it on a white image: its pixels as 0xRRGGBB, row by row. */
	static int[] paint(LayoutContext ctx, int width, int height) {
		// Ends and lays out the page, so ctx is finished after this call.
		ctx.end();
		ctx.root.layout(-1, 0, ctx);
		Image image = Image.createImage(width, height);
		ctx.root.paint(new Canvas(image.getGraphics()), ctx, 0, 0, width, height, 0);
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// Masking drops the alpha byte so pixels compare as 0xRRGGBB.
			pixels[i] &= 0xFFFFFF;
		}
		return pixels;
	}
}
