/*
 * Checks the two ways files are handed on: to the content registry, which accepts only files that
 * exist, and to the platform through platformRequest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

public class ZUCContentHandlerTest {
	@Test
	public void fileGoesToTheRegistryOnlyWhenItExists() throws Exception {
		File file = File.createTempFile("download", ".txt");
		file.deleteOnExit();
		// The size is taken first since Registry.invoked is shared and only grows.
		int invoked = Registry.invoked.size();
		assertTrue(ZUCContentHandler.invokeFileRegistry(file.getPath()));
		assertEquals("file://" + file.getPath(), ((Invocation) Registry.invoked.lastElement()).getURL());
		assertFalse(ZUCContentHandler.invokeFileRegistry(file.getPath() + ".missing"));
		// The missing file adds no invocation.
		assertEquals(invoked + 1, Registry.invoked.size());
	}

	@Test
	public void fileOpensThroughThePlatform() throws Exception {
		Phone.boot();
		assertTrue(ZUCContentHandler.openFileNative("/tmp/song.mp3"));
		assertEquals("file:///tmp/song.mp3", Phone.platformRequests.lastElement());
	}
}
