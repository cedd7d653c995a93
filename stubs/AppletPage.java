/*
 * Stand-in for the web page that embeds BkImageInput and for its browser's Java plug-in.
 * Usage: AppletPage DATAFILE. The file holds the value of the applet parameter DATA. Each line of
 * standard input is one call of the page's script on the applet: a public method's name, then its
 * String arguments separated by single spaces, the last taking the rest of the line. What the
 * method returns is printed on a line of its own.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

public class AppletPage implements AppletStub, AppletContext
{
	private final String data;

	private AppletPage(String data)
	{
		this.data = data;
	}

	/** Embeds a BkImageInput with this DATA in a shown frame and starts it, as the page does. */
	public static BkImageInput open(String data)
	{
		BkImageInput applet = new BkImageInput();
		applet.setStub(new AppletPage(data));
		Frame frame = new Frame("BkImageInput");
		// the applet keeps the size that it sets itself, as on the page
		frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		frame.add(applet);
		frame.setVisible(true);
		applet.init();
		applet.start();
		frame.pack();
		return applet;
	}

	public static void main(String[] args) throws Exception
	{
		BkImageInput applet = open(new String(Files.readAllBytes(new File(args[0]).toPath())).trim());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			String[] words = line.split(" ", 2);
			Method call = null;
			for (Method m : BkImageInput.class.getMethods()) {
				if (m.getName().equals(words[0]) && Arrays.stream(m.getParameterTypes()).allMatch(String.class::equals))
					call = m;
			}
			if (call == null) {
				System.err.println("no such call: " + words[0]);
				continue;
			}
			int n = call.getParameterCount();
			Object[] callArgs = n == 0 ? new Object[0] : (words.length > 1 ? words[1] : "").split(" ", n);
			Object ret = call.invoke(applet, callArgs);
			if (call.getReturnType() != void.class)
				System.out.println(ret);
		}
		System.exit(0);
	}

	/**
	 * This is always true, even before start(), unlike Applet, which is active only from start()
	 * to stop().
	 */
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return getCodeBase(); }
	public URL getCodeBase()
	{
		try {
			return new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
	public String getParameter(String name) { return name.equals("DATA") ? data : null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * A real context loads the clip, and its getApplets lists at least this applet.
	 */
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
