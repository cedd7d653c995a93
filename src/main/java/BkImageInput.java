/*
 * Builds an AWT form from an XML description passed hex-encoded in the DATA applet parameter,
 * placing absolutely positioned controls over a scaled background image. init decodes and parses
 * the XML, reads size and image source, then hands each INPUT element to AddControl. AddControl
 * appends to objList, typeList and idList in lockstep, so one index names the same control in all
 * three, and getValueById/setValueById look up that index by id. getImageData redraws the
 * background and controls into an offscreen image and returns it as a hex string of JPEG bytes.
 */
import java.applet.Applet;
import java.awt.AWTException;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BkImageInput extends Applet
{
	private static final long serialVersionUID = 1L;
	private static final int isHttps = 0;
	String xmlRecords;
	int width, height;
	String ImgSrc;
	Image background;
	/**
	 * Holds the control for each entry; group header entries hold null for a checkbox group and
	 * the CheckboxGroup for a radio group.
	 */
	ArrayList<Object> objList = new ArrayList<Object>();
	/**
	 * Type codes: 0 to 2 text field, 3 checkbox, 4 radio button, 5 choice, 6 scrollbar, 7 label, 9
	 * group header followed directly by its member entries.
	 */
	ArrayList<Integer> typeList = new ArrayList<Integer>();
	public ArrayList<String> idList = new ArrayList<String>();
	Panel canvasPanel;

	/**
	 * Decodes two hex digits per byte; only digits and uppercase A to F are recognized as hex.
	 * Example "4A": 4 shifted left 4 gives 64, OR 0 gives 64, plus 10 gives 74. Adding 10 after
	 * the OR works because the shift leaves the low nibble zero. Input shorter than two characters
	 * yields "". The bytes are turned into text with the platform default charset.
	 */
	public String ToAscii(String x) 
    {
		int len = x.length();
		if(len < 2) {
			return "";
		}
		byte[] byteArray = new byte[len / 2];
		for(int i = 0; i < len; i += 2) {
			byte ch = (byte)x.charAt(i);
			if(ch >= 'A' && ch <= 'F') {
				byteArray[i / 2] = (byte) (ch - 'A');
				byteArray[i / 2] += 10;
			} 
			else {
				byteArray[i / 2] = (byte) (ch - '0');
			}
			byteArray[i / 2] <<= 4;
			ch = (byte)x.charAt(i + 1);
			if(ch >= 'A' && ch <= 'F') {
				byteArray[i / 2] |= (byte) (ch - 'A');
				byteArray[i / 2] += 10;
			} 
			else {
				byteArray[i / 2] |= (byte) (ch - '0');
			}
		}
		
		return new String(byteArray);		
	}
	
	/**
	 * Creates one control from an INPUT element, adds it to the applet and records it in the three
	 * parallel lists. A missing or non-numeric type, position or size attribute makes parseInt
	 * throw, which propagates to init. Unknown types add nothing.
	 */
	public void AddControl(Element el)
	{
		TextField tf;

		Choice ch;
		Scrollbar sb;			// scroll bar
		Label lb;

		int x, y, tw, th;
		String typeAttr, caption;		
		typeAttr = el.getAttribute("type");
		if (typeAttr == null)
			return;
		int type = Integer.parseInt(typeAttr);
		switch (type)
		{
		case 0: // entry
		case 1: // numeric
		case 2: // comma numeric
			tf = new TextField(20);
			x = Integer.parseInt(el.getAttribute("x"));
			y = Integer.parseInt(el.getAttribute("y"));
			tw = Integer.parseInt(el.getAttribute("width"));
			th = Integer.parseInt(el.getAttribute("height"));
			String dval = el.getAttribute("default");
			tf.setLocation(x, y);
			tf.setSize(tw, th);
			tf.setText(dval);

			this.add(tf);
			objList.add(tf);
			typeList.add(type);
			idList.add(el.getAttribute("id"));
			break;

		case 3: // checkbox group
		case 4: // radio group
		{
			// For a checkbox group, the header entry (type 9) is added before its members, so
			// getValueById and setValueById can walk forward from the header until an entry is not
			// type 3 or 4.
			CheckboxGroup chb = new CheckboxGroup();			
			NodeList nl = el.getElementsByTagName("SUBVALUE");
			int len = nl.getLength();
			if (type == 3)
				objList.add(null);
			else
				objList.add(chb);
			typeList.add(9);	// group header entry
			idList.add(el.getAttribute("id"));

			dval = el.getAttribute("default");
			String[] dvals;
			int dlen;
			if (type == 3) {		// multi select
				// Multi-select defaults list several values joined by carets, e.g. "a^c" checks
				// the boxes whose value attribute is "a" or "c".
				dvals = dval.split("\\^");				
				dlen = dvals.length;				
			}
			else {
				dlen = 0;
				dvals = null;
			}
			
			for(int i = 0; i < len; i ++) {	
				Element sel = (Element)nl.item(i);
				// sub value create!
				String value = sel.getAttribute("value");
				Checkbox cb;
				if (type == 3)
					cb = new Checkbox(sel.getAttribute("caption"));
				else
					cb = new Checkbox(sel.getAttribute("caption"), chb, false);
				x = Integer.parseInt(sel.getAttribute("x"));
				y = Integer.parseInt(sel.getAttribute("y"));
				tw = Integer.parseInt(sel.getAttribute("width"));
				th = Integer.parseInt(sel.getAttribute("height"));
				int j;
				if (type == 3) {
					for(j = 0; j < dlen; j ++) {
						if (value.compareTo(dvals[j]) == 0) {
							cb.setState(true);
							break;							
						}		
					}		
					// j reaches dlen only when the inner loop found no match, so the box starts
					// unchecked.
					if (j >= dlen)
						cb.setState(false);
				}
				else {		// radio
					if (value.compareTo(dval) == 0)
						cb.setState(true);
					else
						cb.setState(false);
				}
				cb.setLocation(x, y);
				cb.setSize(tw, th);					
				this.add(cb);
				
				objList.add(cb);
				typeList.add(type);
				idList.add(sel.getAttribute("id"));
			}
			break;
		}

		case 5: // combo box		
			ch = new Choice();
			x = Integer.parseInt(el.getAttribute("x"));
			y = Integer.parseInt(el.getAttribute("y"));
			tw = Integer.parseInt(el.getAttribute("width"));
			th = Integer.parseInt(el.getAttribute("height"));
			dval = el.getAttribute("default");

			ch.setLocation(x, y);
			ch.setSize(tw, th);
					
			NodeList nl = el.getElementsByTagName("SUBVALUE");
			int len = nl.getLength();
			for(int i = 0; i < len; i ++) {	
				Element sel = (Element)nl.item(i);
				// sub value create!
				ch.addItem(sel.getAttribute("caption"));
			}
			this.add(ch);
			// select matches by item text, so the default must equal a SUBVALUE caption rather
			// than its value attribute.
			ch.select(dval);
			objList.add(ch);
			typeList.add(type);
			idList.add(el.getAttribute("id"));
			break;

		case 6: // scrollbar
			int initVal = Integer.parseInt(el.getAttribute("initVal"));
			int min = Integer.parseInt(el.getAttribute("min"));
			int max = Integer.parseInt(el.getAttribute("max"));
			x = Integer.parseInt(el.getAttribute("x"));
			y = Integer.parseInt(el.getAttribute("y"));
			tw = Integer.parseInt(el.getAttribute("width"));
			th = Integer.parseInt(el.getAttribute("height"));

			// The visible amount is 0, so the value can range over the full span from min to max.
			sb = new Scrollbar(Scrollbar.HORIZONTAL,
					initVal, 0, min, max);
			sb.setLocation(x, y);
			sb.setSize(tw, th);

			this.add(sb);
			objList.add(sb);
			typeList.add(type);
			idList.add(el.getAttribute("id"));
			break;

		case 7: // text
			caption = el.getAttribute("caption");
			lb = new Label(caption);
			x = Integer.parseInt(el.getAttribute("x"));
			y = Integer.parseInt(el.getAttribute("y"));
			tw = Integer.parseInt(el.getAttribute("width"));
			th = Integer.parseInt(el.getAttribute("height"));
			
			lb.setLocation(x, y);
			lb.setSize(tw, th);

			this.add(lb);
			objList.add(lb);
			typeList.add(type);
			idList.add(el.getAttribute("id"));
			break;

		default :
			return;
		}		
	}
	
	final static public char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	/**
	 * Writes each byte as two uppercase hex digits, high nibble first. Sign extension of the byte
	 * does no harm because each nibble is masked with 0xf. For example, byte -1 gives k = -1, and
	 * both nibbles are 15, so the output is "FF". An empty array returns null.
	 */
	static public String BIN2HEX(byte[] data, int offset, int length)
	{
		char[] buf = new char[length * 2];
		int j = 0;
		if(data.length == 0) return null;
		for (int i=offset; i < offset+length; ) {
				int k = data[i];
				buf[j++] = hexDigits[(k >>> 4) & 0xf];
				buf[j++] = hexDigits[(k ) & 0xf];
				i++;
		}
		return new String(buf);
	}
	
	static public String BIN2HEX(byte[] data)
	{
		if(data.length == 0) return null;
		return BIN2HEX(data,0,data.length);
	}
	
	static public String BIN2HEX(String text)
	{
		if(text.length() == 0) return null;

		// getBytes uses the platform default charset, so the hex output depends on that encoding.
		return BIN2HEX(text.getBytes());
	}
	
	/**
	 * doPrivileged runs the capture with the applet's own permissions rather than those of its
	 * caller. It returns null if an AWT exception occurs.
	 */
	public String getImageData()throws java.awt.HeadlessException, java.awt.AWTException{
		
		return (String) AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				try {
					return getImageData2();
				} catch (java.awt.HeadlessException e) {
					e.printStackTrace();
				} catch (java.awt.AWTException e) {
					e.printStackTrace();
				}
				return null;
			}
		});
		
	}
	
	/**
	 * Draws into an offscreen image of the form's width and height. paint supplies the background
	 * and child components, and each control is then drawn again as plain shapes and text. Group
	 * header entries (type 9) match no case and are skipped. An IOException from the JPEG writer
	 * yields "".
	 */
	public String getImageData2()throws java.awt.HeadlessException, java.awt.AWTException{		
		
		repaint();
		ByteArrayOutputStream bas = new ByteArrayOutputStream();

		try {			
			Image bi =  createImage(this.width, this.height);
			Graphics ig2 = bi.getGraphics();
			paint(ig2);

			int s = objList.size();
			for (int i = 0; i < s; i++) {
				switch (typeList.get(i).intValue()) {
				case 0: // entry
				case 1: // numeric
				case 2: // comma numeric
					TextField con = (TextField) objList.get(i);					
					ig2.drawRect(con.getX(),con.getY(),con.getWidth(),con.getHeight());
					ig2.drawString(con.getText(), con.getX()+3, con.getY()+10);
					break;
				case 3: // checkbox
					Checkbox con2 =  (Checkbox)objList.get(i);
					if(con2.getState()){
						ig2.drawRect(con2.getX(), con2.getY(), 10, 10);
						ig2.fillRect(con2.getX()+2, con2.getY()+2, 7, 7);
					}else{
						ig2.drawRect(con2.getX(), con2.getY(), 10, 10);
					}
					ig2.drawString(con2.getLabel(),con2.getX()+15,con2.getY()+10);
					break;
				case 4: // radio					
					Checkbox con4 =  (Checkbox)objList.get(i);
					if(con4.getState()){
						ig2.drawOval(con4.getX(), con4.getY(), 10, 10);
						ig2.fillOval(con4.getX()+3, con4.getY()+3, 4, 4);
					}else{
						ig2.drawOval(con4.getX(), con4.getY(), 10, 10);
					}
					ig2.drawString(con4.getLabel(),con4.getX()+15,con4.getY()+10);
					break;
				case 5: // combo box
					Choice con5 = (Choice) objList.get(i);
					ig2.drawRect(con5.getX(),con5.getY(),con5.getWidth(),con5.getHeight());
					if(con5.getSelectedItem() != null){
						ig2.drawString(con5.getSelectedItem(), con5.getX()+3, con5.getY()+(con5.getHeight()/2)+3);
					}
					break;
				case 6: // scrollbar
					Scrollbar con6 = (Scrollbar) objList.get(i);
					int value = con6.getValue();
					ig2.drawRect(con6.getX(), con6.getY(), con6.getWidth(), con6.getHeight());
					// The filled width is proportional to the value's position in the range. For
					// example, width 100, min 0, max 50 and value 20 give 100*20/50 = 40 pixels.
					ig2.fillRect(con6.getX(), con6.getY(), con6.getWidth()*(value-con6.getMinimum())/(con6.getMaximum()-con6.getMinimum()), con6.getHeight());
					break;
				case 7: // text
					Label con7 = (Label) objList.get(i);
					ig2.drawString(con7.getText(), con7.getX(), con7.getY()+10);
					break;
				}
			}



			ImageIO.write((RenderedImage) bi, "jpg", bas);

			return BIN2HEX(bas.toByteArray());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";		
	}
	
	/**
	 * Finds the first entry whose id matches exactly and returns its value as text. An unknown id
	 * or a label returns "". A checkbox or radio button returns "1" or "0". A scrollbar returns
	 * its integer value.
	 */
	public String getValueById(String idStr)
	{
		int len = idList.size();
		int i;
		for(i = 0; i < len; i ++) {
			if (idList.get(i).compareTo(idStr) == 0)
				break;
		}
		if (i >= len)
			return "";
		
		switch (typeList.get(i).intValue()) {
		case 0: //entry
		case 1: //numeric
		case 2: //comma numeric
			TextField tf = (TextField) objList.get(i);
			return tf.getText();
		case 3: // checkbox
		case 4: // radio
			{
			Checkbox cb = (Checkbox)objList.get(i);
			if (cb.getState())
				return "1";
			return "0";
			}
		case 5: // combo box
			Choice ch = (Choice) objList.get(i);
			return ch.getSelectedItem();
		case 6: //scroll bar
			Scrollbar sb = (Scrollbar) objList.get(i);
			return Integer.toString(sb.getValue());			
		case 7: //label
			return "";
		case 8:
		// Joins the labels of checked members that directly follow the header. For example,
		// members "A" (checked), "B" and "C" (checked) give "A, C". The walk stops at the next
		// header, because header entries are type 9.
		case 9: // group header
			{
			Checkbox cb;

			String ret = "";
			int count = 0;
			for(int k = i + 1; k < len; k ++) {
				if (typeList.get(k).intValue() == 3 || typeList.get(k).intValue() == 4) { // CheckBox or radio
					cb = (Checkbox)objList.get(k);								
					if (cb.getState()) {	
						if (count > 0) 
							ret += ", ";
						ret += cb.getLabel();
						count ++;
					}						
				}
				else
					break;
			}
			return ret;
			}
		}
		return "";
	}
	
	/**
	 * Sets the value of the first entry with the given id. An unknown id does nothing, and a label
	 * (type 7) matches no case. A checkbox or radio button is checked only for the exact string
	 * "1". A scrollbar value must parse as an integer.
	 */
	public void setValueById(String idStr, String value)
	{
		int len = idList.size();
		int i;
		for(i = 0; i < len; i ++) {
			if (idList.get(i).compareTo(idStr) == 0)
				break;
		}
		if (i >= len)
			return;
		System.out.println("typeList.get(i) : " + typeList.get(i));
		switch (typeList.get(i).intValue()) {
		case 0: //entry
		case 1: //numeric
		case 2: //comma numeric
			TextField tf = (TextField) objList.get(i);
			tf.setText(value);
			break;
		case 3: // checkbox
			
		case 4: // radio
			System.out.println("====================== 요기타니 value : " + value);
			Checkbox cb = (Checkbox)objList.get(i);		
			if (value.compareTo("1") == 0)
				cb.setState(true);
			else
				cb.setState(false);
			break;
		case 5: // combo box
			Choice ch = (Choice) objList.get(i);
			if (ch != null)
				ch.select(value);
			break;
		case 6:	// scroll bar
			Scrollbar sb = (Scrollbar) objList.get(i);
			sb.setValue(Integer.parseInt(value));
			break;
		case 8:
		case 9: // group header
		{
			String[] dvals;			
			// The value is caret-separated, e.g. "A^C". Unlike AddControl, which matches defaults
			// against the value attribute, this matches against each member's label. Every
			// following member is checked or unchecked, so members not named are cleared.
			dvals = value.split("\\^");				
			int dlen = dvals.length;			
			for(int k = i + 1; k < len; k ++) {
				if (typeList.get(k).intValue() == 3 || typeList.get(k).intValue() == 4) { // CheckBox or radio
					cb = (Checkbox)objList.get(k);		
					String caption = cb.getLabel();
					int j;
					
					for(j = 0; j < dlen; j ++) {
						System.out.println("$$$$$ check box group & radio dvals[j] : " + dvals[j] + " / caption : " + caption );
						if (caption.compareTo(dvals[j]) == 0){
							System.out.println("$$$$$ TRUE $$$$$ check box group & radio dvals[j] : " + dvals[j] + " / caption : " + caption );
							cb.setState(true);
							break;

						}
					}
					if (j >= dlen)
						cb.setState(false);
				}
				else
					break;
			}
			} // case
		
		}
	}
	
    /**
     * Decodes four hex digits per character, e.g. "0041" becomes "A". The length must be a
     * multiple of four, or substring throws.
     */
    public static String hexToASCII(String hex){
        StringBuilder sb = new StringBuilder();
 
        // each character is encoded as four hex digits
        for( int i=0; i<hex.length(); i+=4 ){
	    String output     = hex.substring(i, (i + 4));
	    int decimal   = Integer.parseInt(output, 16);
	    sb.append((char)decimal);

        }
 
        return sb.toString();
    }
    
    /**
     * Decodes two hex digits per character, e.g. "4869" becomes "Hi", and prints the decimal codes
     * it read. A trailing odd digit is ignored because the loop stops at length minus 1.
     */
    public String convertHexToString(String hex){

	    StringBuilder sb = new StringBuilder();
	    StringBuilder temp = new StringBuilder();

	    //49204c6f7665204a617661 split into two characters 49, 20, 4c...
	    for( int i=0; i<hex.length()-1; i+=2 ){

	        //grab the hex in pairs
	        String output = hex.substring(i, (i + 2));
	        //convert hex to decimal
	        int decimal = Integer.parseInt(output, 16);
	        //convert the decimal to character
	        sb.append((char)decimal);
	        
	        temp.append(decimal);
	    }
	    System.out.println("Decimal : " + temp.toString());

	    return sb.toString();
	}
	
	/**
	 * Sets up the applet from the DATA parameter and then loads the background image. Any failure
	 * while decoding or parsing is swallowed by the empty catch, which leaves the default 300 by
	 * 300 size and whatever controls were already added.
	 */
	public void init() 
    {	
		width = 300;
		height = 300;
		ImgSrc = "";	
	
		setLayout(null);
		setSize(width, height);
		try {
			System.out.println("$$$$$");
			// A DATA value containing "NEW" is caret-separated, and its second field is decoded at
			// four hex digits per character. Any other value is decoded at two digits per byte.
			if (getParameter("DATA").indexOf("NEW") != -1) {
				System.out.println("######## HTML " + getParameter("DATA"));
				String[] tempData = getParameter("DATA").split("\\^");	
				System.out.println("######## HTML tempData[1] : " + tempData [1]);
				xmlRecords = hexToASCII(tempData[1]);
			} else {
				System.out.println("######## APPLET " + getParameter("DATA"));
				xmlRecords = ToAscii(getParameter("DATA"));
			}
			System.out.println("$$$$$ xmlRecords : " + xmlRecords);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the supplied data
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xmlRecords));
	
			Document doc = db.parse(is); 
			
			// Only the first PROPERTY and BKIMAGE elements are read; later ones are ignored.
			NodeList nodes = doc.getElementsByTagName("PROPERTY");
			if(nodes.getLength() > 0){
				Element element = (Element)nodes.item(0);
				width = Integer.parseInt(element.getAttribute("width"));
				height = Integer.parseInt(element.getAttribute("height"));
			}
			this.setSize(width, height);
			this.setLayout(null);
			
			nodes = doc.getElementsByTagName("BKIMAGE");
			if(nodes.getLength() > 0){
				Element element = (Element)nodes.item(0);
				ImgSrc = element.getAttribute("src");
			}	
			nodes = doc.getElementsByTagName("INPUT");
			int length = nodes.getLength();

			for(int i=0; i < length ; i++){
				Element element = (Element)nodes.item(i);
				AddControl(element);
			}
		} catch(Exception ex) {}
		try {
			System.out.print(getImageData());
		} catch (HeadlessException e) {
			e.printStackTrace();
		} catch (AWTException e) {          
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		
		System.out.println("start");
		// isHttps is the constant 0, so this branch always runs.
		if (isHttps == 0) {
			if (ImgSrc.length() < 7 || (ImgSrc.substring(0, 7).toLowerCase().compareTo("http://") != 0 && ImgSrc.substring(0, 7).toLowerCase().compareTo("https:/") != 0)) {
				JSObject window = JSObject.getWindow(this);
				String serverIp = "" + window.getMember("SERVERIP");
				System.out.println("serverIp:"+serverIp);
				if (window != null) {
					if (serverIp.equals("203.0.113.10")) { // this server serves images on a separate port
					ImgSrc = "http://" + window.getMember("SERVERIP") + ":" + "58082" + ImgSrc;
					} else {
						ImgSrc = "http://" + window.getMember("SERVERIP") + ImgSrc;
					}
				}
			}
		}
		System.out.println("ImgScr:"+ImgSrc);
		System.out.println("");
		// getImage resolves ImgSrc against the page's address, and loading completes
		// asynchronously. paint passes the applet as observer so the image is drawn once it
		// arrives.
		background = getImage(getDocumentBase(), ImgSrc);	
		repaint();
		
		try{
			System.out.println(getImageData());
		} catch(Exception ex) {}
	}

	/**
	 * Unpacks a 0xRRGGBB integer, e.g. 0x336699 becomes red 51, green 102 and blue 153.
	 */
	public Color GetColor(int colorval) 
    {
		return new Color ( ((colorval>>16) & 0xff), ((colorval>>8) & 0xff), (colorval & 0xff) );
	}
		
	public void draw_graph_panel(Graphics g) 
    {			
	}

	/**
	 * Draws the background stretched to the form size first, then lets the container draw its
	 * child controls on top.
	 */
	public void paint(Graphics g) 
    {
		g.drawImage(background, 0, 0, this.width, this.height, this);
		super.paint(g);
	}


	/**
	 * Returning false reports the event as unhandled, so AWT passes it on for further handling.
	 */
	public boolean action(Event e, Object ob) 
    {
		return false;
	}	
	
}
