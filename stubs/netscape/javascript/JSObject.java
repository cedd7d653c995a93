/*
 * Stand-in for the page's JavaScript window, which the browser's Java plug-in hands the applet.
 * A member is the page's global variable of that name, read from the Java system property of
 * that name (-DSERVERIP=127.0.0.1:8000).
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
	public static JSObject getWindow(Applet applet)
	{
		// The applet argument is ignored here.
		return new JSObject();
	}

	public Object getMember(String name)
	{
		return System.getProperty(name);
	}
}
