import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

public class ZUCContentHandler {

    public static boolean invokeFileRegistry(String url) {
        try {
            url = "file://" + url;
            Registry registry = Registry.getRegistry("WebClient");
            Invocation invocation = new Invocation(url);
            registry.invoke(invocation);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean openFileNative(String url) {
        url = "file://" + url;
        try {
            // Any exception, including a null instance before the MIDlet exists, yields false
            // rather than propagating.
            WebClient.instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
