import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The application object: the screen size and font every page is built for, the settings, the
 * visit history, loading pages and decoding their images. As a canvas it is the screen left
 * showing when startup fails.
 */
public class ImageCache extends javax.microedition.lcdui.Canvas {
	public static final String autoUpdateKey = "autoUpdate";
	public static final String imageCacheKey = "imageCache";
	public static int screenWidth;
	public static int screenHeight;
	public static byte font;
	/** Visited pages as NavItems, the newest first. */
	public static final Vector navItems = new Vector();
	private static ImageCache instance;
	public int fullMode = 0;
	private final WebClient midlet;
	private final Constants constants = new Constants();
	private final Hashtable images = new Hashtable();

	public ImageCache(WebClient midlet) {
		// The last one constructed; getInstance and isTouchEnabled need it to exist.
		instance = this;
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = Resources.fontType;
	}

	public static ImageCache getInstance() {
		return instance;
	}

	public Constants getConstants() {
		return constants;
	}

	/** The image cache setting. */
	public static boolean isEnabled() {
		return AppInit.isEnabled(imageCacheKey);
	}

	public static boolean isTouchEnabled() {
		return instance.hasPointerEvents();
	}

	/** Opens the config store: its free space in KB, or -1 when it cannot be opened or has less than minimumKb. */
	public int openConfig(String name, int minimumKb) {
		try {
			RecordStore store = Resources.openStore(name);
			// Converts bytes to whole KB, rounding down: 5000 bytes gives 4.
			int free = store.getSizeAvailable() >> 10;
			Resources.closeStore(store);
			return free >= minimumKb ? free : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Builds the home page from the quick-access slots and shows it. */
	public void start() {
		NavigationCache nav = NavigationCache.getInstance();
		// Loaded before the grid is laid out so the page shows the stored slots.
		nav.load();
		LayoutContext context = LayoutContext.acquire();
		context.begin();
		nav.layoutGrid(context);
		context.end();
		Renderer home = new Renderer(this, (byte) 1);
		home.write(context);
		submit(home);
	}

	public void setAutoUpdate(boolean on) {
		AppInit.settings.put(autoUpdateKey, new Boolean(on));
	}

	public void finishInit() {
		AppInit.setLoaded(true);
		repaint();
	}

	/** Saves the quick-access slots, the settings and the history. */
	public void shutdown() {
		NavigationCache.getInstance().save();
		try {
			// The slots are saved first and stay saved if this fails; errors from this save are
			// dropped.
			AppInit.save();
		} catch (Exception e) {
		}
	}

	/** Shows page on the browser screen; the page before it is kept for Back. */
	public void submit(Renderer page) {
		midlet.browserScreen.show(page);
	}

	public void flush() {
		midlet.browserScreen.repaint();
	}

	public Displayable getCurrentScreen() {
		return midlet.display.getCurrent();
	}

	/**
	 * Loads url in its own thread and shows the response body as a text page, the visit added to
	 * the history and the quick-access slots; a failure shows an alert over screen.
	 */
	public void request(final Displayable screen, final String url, final byte connectType, int source) {
		// Network work runs off the UI thread; the page is shown from this thread when done.
		new Thread() {
			public void run() {
				HttpConnection connection = null;
				// Stays empty for failures other than a bad status, so the alert then holds only
				// the general text.
				String reason = "";
				try {
					connection = (HttpConnection) Connector.open(url);
					if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
						reason = WebClient.errorMessages[2] + connection.getResponseCode() + "\n";
						throw new IOException(reason);
					}
					InputStream input = connection.openInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					for (int b; (b = input.read()) != -1; ) {
						body.write(b);
					}
					input.close();
					LayoutContext page = LayoutContext.acquire();
					page.begin();
					String text = new String(body.toByteArray(), "UTF-8");
					// One line block per line; a trailing newline adds no empty line, and an empty
					// body adds none.
					for (int start = 0, end; start < text.length(); start = end + 1) {
						if ((end = text.indexOf('\n', start)) < 0) {
							end = text.length();
						}
						page.newline();
						// Replacing \r keeps CRLF line ends from leaving a stray character.
						page.addString(text.substring(start, end).replace('\r', ' '));
						page.closeTag();
					}
					page.end();
					NavItem visit = new NavItem();
					visit.title = url;
					visit.url = url;
					visit.type = connectType;
					// Inserting at index 0 keeps the history newest first.
					navItems.insertElementAt(visit, 0);
					NavigationCache.getInstance().addItem(url, url, connectType);
					Renderer renderer = new Renderer(ImageCache.this, (byte) 2);
					renderer.write(page);
					submit(renderer);
				} catch (Exception e) {
					midlet.display.setCurrent(new Alert(null, reason + WebClient.errorMessages[4] + "\n" + WebClient.errorMessages[3], null, AlertType.ERROR), screen);
				} finally {
					try {
						// connection is null when open failed; the exception that raises is caught
						// here.
						connection.close();
					} catch (Exception e) {
					}
				}
			}
		}.start();
	}

	/**
	 * The image of the bytes ctx.images holds at index, scaled to size when given and kept under
	 * key; null when there are none, and missing[0] set when they do not decode.
	 */
	public Image getImage(LayoutContext ctx, LayoutNode node, int childIndex, String url, int index, int[] size, Long key, int deferred, boolean[] missing) {
		byte[] data = (byte[]) ctx.images.elementAt(index);
		// The cache is looked up only when a key is given.
		Image image = key == null ? null : (Image) images.get(key);
		if (data != null && image == null) {
			if ((image = LayoutUtil.decodeImage(data, data.length)) == null) {
				missing[0] = true;
				return null;
			}
			if (size != null && (size[0] != image.getWidth() || size[1] != image.getHeight())) {
				int[] pixels = new int[image.getWidth() * image.getHeight()];
				int[] scaled = new int[size[0] * size[1]];
				image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				for (int i = 0; i < scaled.length; i++) {
					// Nearest-neighbour: target pixel (x, y) takes source (x * W / w, y * H / h).
					// Scaling 100x50 to 50x25 maps (10, 5) to (20, 10).
					scaled[i] = pixels[i / size[0] * image.getHeight() / size[1] * image.getWidth() + i % size[0] * image.getWidth() / size[0]];
				}
				image = Image.createRGBImage(scaled, size[0], size[1], true);
			}
			// Kept only with the image cache setting on; otherwise the bytes are decoded on every
			// call.
			if (key != null && isEnabled()) {
				images.put(key, image);
			}
		}
		// With no bytes at index, the result is null even if an image is cached under key.
		return data == null ? null : image;
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.drawString(WebClient.startupMessages[0], 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(WebClient.startupMessages[1], 2, 2 + g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
	}
}
