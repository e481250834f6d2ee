/*
 * Stand-in for the phone's JSR 211 content-handler registry (javax.microedition.content), which no
 * registry serves: only the members the MIDlet calls. invoke checks that the file behind the
 * invocation's URL exists and records the invocation; nothing is handed to another application.
 */
package javax.microedition.content;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class Registry {
	/** The invocations handed to invoke, oldest first. */
	public static final Vector invoked = new Vector();
	private final String className;

	private Registry(String className) {
		this.className = className;
	}

	public static Registry getRegistry(String className) {
		return new Registry(className);
	}

	public boolean invoke(Invocation invocation) throws IOException {
		String url = invocation.getURL();
		String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
		if (!new File(path).isFile()) {
			throw new IOException("no file for " + url + " (" + className + ")");
		}
		invoked.addElement(invocation);
		// Always false; JSR 211 returns true when the caller must exit.
		return false;
	}
}
