/*
 * Stand-in for JSR 211's Invocation (javax.microedition.content), which no registry serves: the URL
 * of a file to hand to the phone's content handlers, as Registry.invoke takes it.
 */
package javax.microedition.content;

public class Invocation {
	private final String url;

	public Invocation(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
