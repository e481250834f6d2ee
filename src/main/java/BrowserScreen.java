/*
 * Canvas that shows the current page, moves the focus and handles the page commands. show pushes
 * the old page for Back and calls open. open sets the commands for the page type, collects the
 * focusable records with their nodes, and focuses one. focus lays out the page and scrolls the
 * focused record into view, and paint draws the page with an outline around that record. FIRE
 * opens a TextBox for an input, whose ok writes the value back through the page's context.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shows the current page, laid out to the screen width and scrolled. The arrow keys move the focus
 * among the page's inputs and list lines, FIRE acts on the focused one; the commands are the
 * page's (home page Edit, Delete, Exit; forms Save; Back).
 */
public class BrowserScreen extends javax.microedition.lcdui.Canvas implements CommandListener {
	/** The records the focus moves among: inputs, picked-entry lines and quick-access cells. */
	private static final long FOCUSABLE = 1L << 7 | 1L << 53 | 1L << 54;
	private final Command edit = new Command(WebClient.menuLabels[78], Command.SCREEN, 1);
	private final Command delete = new Command(WebClient.menuLabels[79], Command.SCREEN, 2);
	private final Command exit = new Command(WebClient.menuLabels[5], Command.EXIT, 3);
	private final Command save = new Command(WebClient.commandLabels[2], Command.OK, 1);
	private final Command back = new Command(WebClient.commandLabels[4], Command.BACK, 2);
	private final Command ok = new Command(WebClient.commandLabels[5], Command.OK, 1);
	private final WebClient midlet;
	public int state = 0;
	public boolean autoUpdate = false;
	Renderer page;
	/** The pages before this one, for Back. */
	private final Vector pages = new Vector();
	/** {LayoutNode, record} of each focusable record in page order. */
	private final Vector focusables = new Vector();
	/**
	 * The control being edited: [0] its name, used when ok stores the new text, and [1] its value,
	 * shown in the TextBox.
	 */
	private String[] editing;

	public BrowserScreen(WebClient midlet) {
		this.midlet = midlet;
		setCommandListener(this);
	}

	public void setState(int state) {
		this.state = state;
	}

	/** Makes page current; the home page (type 1) forgets the pages before it. */
	public void show(Renderer page) {
		// A home page clears the stack, so Back never goes past it; any other page pushes the one
		// it replaces.
		if (page.type == 1) {
			pages.removeAllElements();
		} else if (this.page != null) {
			pages.addElement(this.page);
		}
		// open, not show, so returning through Back pushes nothing.
		open(page);
	}

	private void open(Renderer page) {
		this.page = page;
		// All five commands are removed first so only those for the new page type remain: type 1
		// gets Edit, Delete and Exit, type 10 and up gets Save and Back, and every other type gets
		// Back.
		Command[] commands = {edit, delete, exit, save, back};
		for (int i = 0; i < commands.length; i++) {
			removeCommand(commands[i]);
		}
		if (page.type == 1) {
			addCommand(edit);
			addCommand(delete);
			addCommand(exit);
		} else {
			if (page.type >= 10) {
				addCommand(save);
			}
			addCommand(back);
		}
		LayoutContext ctx = page.context;
		focusables.removeAllElements();
		// One-element holders handed to every nextRecord call; each record is stored with node[0]
		// as it stands after the call.
		LayoutNode[] node = {ctx.root};
		int[] index = {-1};
		for (byte[] record; (record = ctx.decoder.nextRecord(ctx.root, null, FOCUSABLE, null, node, index, 1)) != null; ) {
			focusables.addElement(new Object[]{node[0], record});
		}
		midlet.display.setCurrent(this);
		// A fresh context has focusIndex -1, so this starts at 0; a page reopened by Back keeps
		// its earlier focus.
		focus(Math.max(ctx.focusIndex, 0));
	}

	private void focus(int index) {
		LayoutContext ctx = page.context;
		layout(ctx);
		if (index >= 0 && index < focusables.size()) {
			Object[] target = (Object[]) focusables.elementAt(ctx.focusIndex = index);
			ctx.focused = target[1];
			int[] position = place(target);
			int bottom = position[1] + LayoutNode.getHeightOf((byte[]) target[1]);
			// Scrolls only when the record is not fully visible, putting its bottom at the view's
			// bottom, clamped at 0. Example: top 300, height 20, screen 200 gives min(300, 120) =
			// 120, so the view spans 120 to 320.
			if (position[1] < ctx.originY || bottom > ctx.originY + getHeight()) {
				ctx.setPosition(0, Math.max(0, Math.min(position[1], bottom - getHeight())));
			}
		}
		repaint();
	}

	/** Where the focusable {node, record} stands on the page. */
	private static int[] place(Object[] target) {
		int[] position = new int[2];
		LayoutContext.resolvePosition(null, (LayoutNode) target[0], (byte[]) target[1], position);
		return position;
	}

	private void layout(LayoutContext ctx) {
		// Earlier layout is discarded only when the width changed.
		if (ctx.containerWidth != getWidth()) {
			ctx.containerWidth = getWidth();
			ctx.root.resetChildren(0, null);
		}
		ctx.root.layout(-1, 0, ctx);
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (page == null) {
			return;
		}
		LayoutContext ctx = page.context;
		layout(ctx);
		Canvas canvas = new Canvas(g);
		// Canvas shares g, so this translation also places the focus outline below in page
		// coordinates.
		canvas.translate(-ctx.originX, -ctx.originY);
		ctx.root.paint(canvas, ctx, ctx.originX, ctx.originY, getWidth(), getHeight(), 0);
		if (ctx.focusIndex >= 0 && ctx.focusIndex < focusables.size()) {
			Object[] target = (Object[]) focusables.elementAt(ctx.focusIndex);
			int[] position = place(target);
			g.setColor(0xFF6600);
			// Width and height less 1, so the outline covers exactly the record's box.
			g.drawRect(position[0], position[1], LayoutNode.getWidthOf((byte[]) target[1]) - 1, LayoutNode.getHeightOf((byte[]) target[1]) - 1);
		}
	}

	protected void keyPressed(int keyCode) {
		LayoutContext ctx = page.context;
		int action = getGameAction(keyCode);
		int step = action == UP || action == LEFT ? -1 : action == DOWN || action == RIGHT ? 1 : 0;
		if (step != 0 && focusables.isEmpty()) {
			// With nothing to focus, the arrows scroll half a screen, clamped to the range 0
			// through page height minus screen. Example: page 1000, screen 300, origin 600, DOWN
			// gives min(700, 750) = 700.
			int end = Math.max(0, LayoutNode.getHeightOf(ctx.root.data) - getHeight());
			ctx.setPosition(0, Math.max(0, Math.min(end, ctx.originY + step * getHeight() / 2)));
			repaint();
		} else if (step != 0) {
			// Clamped, so the focus stops at either end rather than wrapping.
			focus(Math.max(0, Math.min(focusables.size() - 1, ctx.focusIndex + step)));
		} else if (action == FIRE && ctx.focused != null) {
			byte[] record = (byte[]) ctx.focused;
			// An input: field 0 indexes strings, field 2 is the input mode (3 for a password) and
			// field 3 is the maximum length.
			if (record[0] == 7) {
				editing = (String[]) ctx.strings.elementAt(LayoutNode.findFieldOffset(record, LayoutContext.SCHEMA_STYLE, 0));
				int inputMode = LayoutNode.findFieldOffset(record, LayoutContext.SCHEMA_STYLE, 2);
				TextBox box = new TextBox(null, editing[1], LayoutNode.findFieldOffset(record, LayoutContext.SCHEMA_STYLE, 3), inputMode == 3 ? TextField.PASSWORD : TextField.ANY);
				box.addCommand(ok);
				box.addCommand(back);
				box.setCommandListener(this);
				midlet.display.setCurrent(box);
				return;
			}
			// Other focusable records hold field 0 as an index into items; a type 54 cell opens
			// its slot, and any other record writes its item and then refocuses to repaint.
			Object item = ctx.items.elementAt(LayoutNode.findFieldOffset(record, Renderer.selectedIndexKey, 0));
			if (record[0] == 54) {
				NavigationCache.getInstance().openSlot(item);
			} else {
				NavigationCache.writeItem(ctx, item);
				focus(ctx.focusIndex);
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		NavigationCache nav = NavigationCache.getInstance();
		LayoutContext ctx = page.context;
		if (d instanceof TextBox) {
			if (c == ok) {
				// Applies the text to the control with the same name, with no relayout and no
				// focus change.
				ctx.store.put(ctx.store.newRecord(0), editing[0], ((TextBox) d).getString());
				ctx.finishRecord(false, -1);
			}
			midlet.display.setCurrent(this);
		} else if (c == exit) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		} else if (c == back && !pages.isEmpty()) {
			Renderer previous = (Renderer) pages.lastElement();
			pages.removeElementAt(pages.size() - 1);
			open(previous);
		} else if (c == edit || c == delete) {
			int index = NavigationCache.readSelectedIndex(ctx);
			// Edit is skipped for slots of type 2; Delete saves and rebuilds the home page, and
			// shows an alert only if the save failed.
			if (index >= 0 && nav.getType(index) != 2 && c == edit) {
				nav.exportNavigation(index, (byte) 1);
			} else if (index >= 0 && c == delete) {
				nav.removeSlot(index);
				boolean saved = nav.save();
				ImageCache.getInstance().start();
				if (!saved) {
					midlet.display.setCurrent(new Alert(null, WebClient.addressDialogTexts[4], null, AlertType.ERROR), this);
				}
			}
		} else if (c == save) {
			// The page type minus 10 is passed on; 0 rebuilds the home page, -1 shows text 5, and
			// any other result shows text 4.
			int result = nav.importNavigation(ctx, page.type - 10);
			if (result == 0) {
				ImageCache.getInstance().start();
			} else {
				midlet.display.setCurrent(new Alert(null, WebClient.addressDialogTexts[result == -1 ? 5 : 4], null, AlertType.ERROR), this);
			}
		}
	}
}
