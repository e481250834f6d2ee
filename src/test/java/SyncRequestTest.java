/*
 * Checks the bytes NavigationCache sends to sync: a 16-byte header and then a serialized tree,
 * read back by read as text. Each node is a kind byte, a short id and a type byte, where 14 holds
 * a short count of children, 1 an int, 12 a UTF string, 13 an int-length byte array, and any other
 * type no value. Recent URLs from importNavigation appear in the tree and removeRecent clears
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class SyncRequestTest {
	/** A written NavItem tree read back as kind:id=value or kind:id[children]. */
	private static String read(DataInputStream in) throws IOException {
		String node = in.readByte() + ":" + in.readShort();
		switch (in.readByte()) {
		case 14:
			StringBuffer children = new StringBuffer();
			for (int n = in.readShort(); n > 0; n--) {
				// The comma is left off after the last child, when n is 1.
				children.append(read(in)).append(n > 1 ? "," : "");
			}
			return node + "[" + children + "]";
		case 1:
			return node + "=" + in.readInt();
		case 12:
			return node + "=" + in.readUTF();
		case 13:
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return node + "=" + bytes.length + " bytes";
		default:
			return node;
		}
	}

	@Test
	public void requestCarriesHeaderSlotSizeAndRecentUrls() throws Exception {
		NavigationCache nav = Phone.newCache(266);
		LayoutContext form = Phone.page(240);
		form.writeStringField(0, "navTitle", "navTitle", "Added");
		form.writeStringField(0, "navUrl", "navUrl", "http://127.0.0.1/added");
		form.writeStringField(0, "navConnectType", "navConnectType", "0");
		form.writeStringField(0, "navIndex", "navIndex", "1");
		assertEquals(0, nav.importNavigation(form, 0));
		assertEquals("http://127.0.0.1/added", nav.getRecentUrls().elementAt(0));

		byte[] request = nav.toBytes();
		// Byte 0 must be 97 and the next fifteen bytes zero; the tree follows at offset 16.
		assertEquals(97, request[0]);
		for (int i = 1; i < 16; i++) {
			assertEquals(0, request[i]);
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request, 16, request.length - 16));
		// The tree carries a 40 by 40 slot size for a 266-high screen, "png" and the one recent
		// URL.
		assertEquals("14:0[1:0=1,2:0,1:3=40,1:4=40,1:5=png,3:6[1:1=http://127.0.0.1/added]]", read(in));
		// Nothing may follow the tree.
		assertEquals(0, in.available());

		assertTrue(nav.removeRecent("http://127.0.0.1/added"));
		// A URL that is not held gives false.
		assertFalse(nav.removeRecent(" "));
		assertTrue(nav.getRecentUrls().isEmpty());
	}

	@Test
	public void defaultTreeReadsBack() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Serializer.write(new DataOutputStream(bytes), NavigationCache.buildDefaultNav());
		assertEquals("14:0[3:1[1:1=0,1:2=0,1:3=,2:4=,2:5=0 bytes]]", read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
	}
}
