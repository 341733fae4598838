/*
 * Copies router settings from an XML config into the RouterInfo given to it. startElement records
 * the element's local name, characters stores that element's text through the matching setter, and
 * endElement clears the name, so text between elements is ignored.
 */
package com.ralbemex.share;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RouterConfigHandler extends DefaultHandler {
	private RouterInfo info;
	private String currentElement = null;
	public RouterConfigHandler(RouterInfo info){
		this.info = info;
	}
	@Override
	public void characters(char[] ch, int start, int length) {
		if (currentElement != null) {
			String text = new String(ch, start, length);
			if (currentElement.equals("ssid")) {
				info.setSsid(text);
			}
			else if(currentElement.equals("password")){								
				info.setAuth(text);
			}
			else if(currentElement.equals("auth")){								
				info.setPassword(text);
			}
			else if(currentElement.equals("chanel")){
				// chanel and repeater are parsed with Integer.valueOf, so non-numeric text throws
				// NumberFormatException out of the parse.
				info.setChannel(Integer.valueOf(text));
			} 
			else if(currentElement.equals("mac")){
				// Text that is just a newline is skipped, so it does not replace an address
				// already set.
				if(!text.equals("\n")){
					info.setMac(text);
				}
				
			}
			else if(currentElement.equals("repeater")){
				info.setRepeater(Integer.valueOf(text));
			} 
			else if(currentElement.equalsIgnoreCase("wanstat")){
				info.setWanStatus(text);
			}
			else if(currentElement.equals("repeater_ap1")){
				info.setRepeaterAp1(text);
			}
			else if(currentElement.equals("repeater_pwd1")){
				info.setRepeaterPwd1(text);
			}
			else if(currentElement.equals("repeater_ty1")){
				info.setRepeaterType1(text);
			}
			else if(currentElement.equals("repeater_ap2")){
				info.setRepeaterAp2(text);
			}
			else if(currentElement.equals("repeater_pwd2")){
				info.setRepeaterPwd2(text);
			}
			else if(currentElement.equals("repeater_ty2")){
				info.setRepeaterType2(text);
			}
			else if(currentElement.equals("repeater_ap3")){
				info.setRepeaterAp3(text);
			}
			else if(currentElement.equals("repeater_pwd3")){
				info.setRepeaterPwd3(text);
			}
			else if(currentElement.equals("repeater_ty3")){
				info.setRepeaterType3(text);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			 {
			currentElement = null;
	}

	@Override
	public void startDocument() {		
		// Creates a RouterInfo when the handler was constructed with null, so the setters have a
		// target.
		if(info == null){
			info = new RouterInfo();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		 // Prints each element's local and qualified name to standard output.
		 System.out.println(localName+"---"+qName);
	   if (localName.equals("device") && info == null){
		  info = new RouterInfo();		  
		}		
		currentElement = localName;
	}

}
