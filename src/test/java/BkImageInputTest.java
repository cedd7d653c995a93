/*
 * Checks that BkImageInput builds the controls a hex-encoded form describes, draws them over a
 * background image fetched over HTTP, and reads and sets their values by id. A one-time setup
 * serves a 16×12 solid-colour PNG on a free loopback port and puts that host and port in the
 * SERVERIP system property, which the JSObject stub returns as the page's global. It must run
 * before any test opens the applet. Most tests open the form through AppletPage, wait for the
 * background, and compare the controls' values, joined with "|" in IDS order, against an expected
 * string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Opens BkImageInput through AppletPage, as the page does, over a background served on 127.0.0.1. */
public class BkImageInputTest
{
	/**
	 * The fruit group's default "a^c" lists subvalues joined by "^", so apple and cherry start
	 * ticked and the group reads "Apple, Cherry".
	 */
	static final String FORM = "<FORM><PROPERTY width=\"320\" height=\"240\"/><BKIMAGE src=\"/bg.png\"/>"
		+ "<INPUT type=\"7\" id=\"title\" caption=\"Order\" x=\"10\" y=\"5\" width=\"100\" height=\"20\"/>"
		+ "<INPUT type=\"0\" id=\"name\" x=\"10\" y=\"30\" width=\"120\" height=\"20\" default=\"Kim\"/>"
		+ "<INPUT type=\"3\" id=\"fruit\" default=\"a^c\">"
		+ "<SUBVALUE id=\"apple\" value=\"a\" caption=\"Apple\" x=\"10\" y=\"60\" width=\"80\" height=\"20\"/>"
		+ "<SUBVALUE id=\"banana\" value=\"b\" caption=\"Banana\" x=\"10\" y=\"80\" width=\"80\" height=\"20\"/>"
		+ "<SUBVALUE id=\"cherry\" value=\"c\" caption=\"Cherry\" x=\"10\" y=\"100\" width=\"80\" height=\"20\"/></INPUT>"
		+ "<INPUT type=\"4\" id=\"size\" default=\"m\">"
		+ "<SUBVALUE id=\"small\" value=\"s\" caption=\"Small\" x=\"100\" y=\"60\" width=\"80\" height=\"20\"/>"
		+ "<SUBVALUE id=\"medium\" value=\"m\" caption=\"Medium\" x=\"100\" y=\"80\" width=\"80\" height=\"20\"/></INPUT>"
		+ "<INPUT type=\"5\" id=\"city\" x=\"10\" y=\"130\" width=\"120\" height=\"24\" default=\"Busan\">"
		+ "<SUBVALUE caption=\"Seoul\"/><SUBVALUE caption=\"Busan\"/></INPUT>"
		+ "<INPUT type=\"6\" id=\"level\" initVal=\"30\" min=\"0\" max=\"100\" x=\"10\" y=\"165\" width=\"150\" height=\"16\"/>"
		+ "</FORM>";
	/**
	 * The order here fixes the order of the fields in DEFAULTS and in every string that values()
	 * builds.
	 */
	static final String[] IDS = {"name", "apple", "banana", "cherry", "fruit", "small", "medium", "size", "city", "level"};
	static final String DEFAULTS = "Kim|1|0|1|Apple, Cherry|0|1|Medium|Busan|30";
	/**
	 * Later compared against pixels of the JPEG, so it must match the served PNG's fill.
	 */
	static final Color BACKGROUND = new Color(40, 120, 200);
	static HttpServer server;

	@BeforeClass
	public static void serveBackground() throws Exception
	{
		BufferedImage bg = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		Graphics g = bg.getGraphics();
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, 16, 12);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(bg, "png", png);
		// Port 0 lets the system choose a free port, which is read back for SERVERIP and for the
		// absolute URL test.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/bg.png", exchange -> {
			// The declared length equals png.size(), so the body is exactly the encoded image.
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		System.setProperty("SERVERIP", "127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/**
	 * Formats each char's code with the given pattern, so "K" becomes "004B" with "%04X" and "4B"
	 * with "%02X". FORM is plain ASCII, so two digits always suffice.
	 */
	static String hex(String text, String digits)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray())
			sb.append(String.format(digits, (int) c));
		return sb.toString();
	}

	static BkImageInput open() throws InterruptedException
	{
		BkImageInput applet = AppletPage.open("NEW^" + hex(FORM, "%04X"));
		// getWidth(null) gives -1 until the image has loaded, so this waits for the background
		// before its size is asserted.
		MediaTracker tracker = new MediaTracker(applet);
		tracker.addImage(applet.background, 0);
		tracker.waitForAll();
		assertFalse(tracker.isErrorAny());
		return applet;
	}

	static String values(BkImageInput applet)
	{
		StringBuilder sb = new StringBuilder();
		for (String id : IDS)
			sb.append(sb.length() > 0 ? "|" : "").append(applet.getValueById(id));
		return sb.toString();
	}

	@Test
	public void opensTheFormInEitherEncodingOverTheServedBackground() throws Exception
	{
		BkImageInput applet = open();
		assertEquals(320, applet.getWidth());
		assertEquals(240, applet.getHeight());
		assertEquals(16, applet.background.getWidth(null));
		assertEquals(12, applet.background.getHeight(null));
		assertEquals(DEFAULTS, values(applet));
		// idList and objList are read by the same index, so the id's position finds its control.
		assertEquals("Order", ((Label) applet.objList.get(applet.idList.indexOf("title"))).getText());
		// The two-digit encoding without the "NEW^" prefix must yield the same values.
		assertEquals(DEFAULTS, values(AppletPage.open(hex(FORM, "%02X"))));
	}

	@Test
	public void anAbsoluteBackgroundSrcIsKeptAsItIs() throws Exception
	{
		String src = "http://127.0.0.1:" + server.getAddress().getPort() + "/bg.png";
		BkImageInput applet = AppletPage.open(hex(FORM.replace("\"/bg.png\"", "\"" + src + "\""), "%02X"));
		assertEquals(src, applet.ImgSrc);
	}

	@Test
	public void getValueByIdAnswersEmptyForALabelAndAnUnknownId() throws Exception
	{
		BkImageInput applet = open();
		assertEquals("", applet.getValueById("title"));
		assertEquals("", applet.getValueById("nosuch"));
	}

	@Test
	public void setValueByIdSetsEachTypeAndAGroupByCaptions() throws Exception
	{
		BkImageInput applet = open();
		// An unknown id must change nothing.
		applet.setValueById("nosuch", "1");
		assertEquals(DEFAULTS, values(applet));
		applet.setValueById("name", "Kim Lee");
		applet.setValueById("apple", "0");
		// Ticking small unticks medium, so size then reads "Small".
		applet.setValueById("small", "1");
		applet.setValueById("city", "Seoul");
		applet.setValueById("level", "70");
		assertEquals("Kim Lee|0|0|1|Cherry|1|0|Small|Seoul|70", values(applet));
		// Captions joined by "^" set the whole group at once: banana and cherry ticked, apple
		// cleared.
		applet.setValueById("fruit", "Banana^Cherry");
		applet.setValueById("size", "Medium");
		assertEquals("Kim Lee|0|1|1|Banana, Cherry|0|1|Medium|Seoul|70", values(applet));
	}

	@Test
	public void getImageDataReturnsTheFormAsJpegHex() throws Exception
	{
		BkImageInput applet = open();
		applet.setValueById("name", "Kim Lee");
		applet.setValueById("banana", "1");
		String data = applet.getImageData();
		assertTrue(data.matches("[0-9A-F]+"));
		// Each byte is two hex digits, so the length halves.
		byte[] jpeg = new byte[data.length() / 2];
		for (int i = 0; i < jpeg.length; i++)
			jpeg[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		// These points lie away from every control. JPEG is lossy, so a summed channel difference
		// under 15 counts as the background colour.
		for (int[] p : new int[][] {{300, 220}, {250, 20}, {200, 200}}) {
			Color c = new Color(image.getRGB(p[0], p[1]));
			assertTrue(c.toString(), Math.abs(c.getRed() - 40) + Math.abs(c.getGreen() - 120) + Math.abs(c.getBlue() - 200) < 15);
		}
		// (14, 84) lies inside banana's box at x=10, y=80.
		assertTrue(new Color(image.getRGB(14, 84)).getBlue() < 100);	// banana's box is filled
	}

	@Test
	public void hexTextCallsDecodeAndEncode()
	{
		// Built without a stub or init, since these helpers need neither.
		BkImageInput applet = new BkImageInput();
		assertEquals("Kim", applet.ToAscii("4B696D"));
		assertEquals("Kim", applet.convertHexToString("4B696D"));
		assertEquals("Kim", BkImageInput.hexToASCII("004B0069006D"));
		assertEquals("4B696D", BkImageInput.BIN2HEX("Kim"));
	}
}
