/*
 * Turns a card's XML file listing into FileInfo objects added to the caller's list. startElement
 * opens a FileInfo for each photo or file element and records the current tag; characters adds the
 * text of known child tags to it; endElement adds the finished FileInfo to the list and clears the
 * tag, so text between elements is ignored.
 */
package com.ralbemex.share;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FileListHandler extends DefaultHandler {
	private List<FileInfo> files = null;
	private String currentTag = null;
	private FileInfo currentFile;
	/**
	 * Holds only the latest chunk, because each characters call clears it first.
	 */
	StringBuffer text = new StringBuffer();
	/**
	 * Chooses UTF-8 over GB2312 when re-decoding text for card type 1.
	 */
	boolean utf8 = false;
	CardConnection owner;

	public FileListHandler(List<FileInfo> files, CardConnection owner,boolean utf8) {
		this.files = files;
		this.owner = owner;
		this.utf8 = utf8;				
	}

	@Override
	public void characters(char[] ch, int start, int length) {

		text.delete(0, text.length());
		text.append(ch, start, length);

		if (currentTag != null) {
			
			String str = text.toString();
			if (currentTag.equals("name")) {
				try {
					// For card type 1 the chars are turned back into ISO-8859-1 bytes and decoded
					// again; other card types keep the text as the parser gave it.
					if (owner.getCardType() == 1) {
						if(utf8){
							str = new String(text.toString().getBytes("ISO-8859-1"), "UTF-8");
						}
						else{
							str = new String(text.toString().getBytes("ISO-8859-1"), "GB2312");
						}						
					}
				} catch (UnsupportedEncodingException e) {

				}
				// getName is never null here, since FileInfo starts it as "", so chunks of one
				// name are joined.
				if (currentFile.getName() == null) {
					currentFile.setName(str);
				} else {
					currentFile.setName(currentFile.getName()
							+ str);
				}
			} else if (currentTag.equals("fileSize")) {			
				
				try {
					if (owner.getCardType() == 1) {
						if(utf8){
							str = new String(text.toString().getBytes("ISO-8859-1"), "UTF-8");
						}
						else{
							str = new String(text.toString().getBytes("ISO-8859-1"), "GB2312");
						}					
					}
				} catch (UnsupportedEncodingException e) {

				}

				// The parser may split the digits across calls: chunks "12" then "34" store 12,
				// then parse "12" + "34" as 1234.
				if (currentFile.getFileSize() == 0) {
					currentFile.setFileSize(Long.parseLong(str));
				} else {
					currentFile.setFileSize(Long.parseLong(currentFile
							.getFileSize() + str));
				}
			} else if (currentTag.equals("createTime")) {				
				try {
					if (owner.getCardType() == 1) {
						if(utf8){
							str = new String(text.toString().getBytes("ISO-8859-1"), "UTF-8");
						}
						else{
							str = new String(text.toString().getBytes("ISO-8859-1"), "GB2312");
						}					
						
					}
				} catch (UnsupportedEncodingException e) {

				}

				if (currentFile.getCreateTime() == null) {
					currentFile.setCreateTime(str);
				} else {
					currentFile.setCreateTime(currentFile.getCreateTime()
							+ str);
				}
			} else if (currentTag.equals("thumbURL")) {
				if (currentFile.getThumbUrl() == null) {
					currentFile.setThumbUrl(str);
				} else {
					currentFile.setThumbUrl(currentFile.getThumbUrl()
							+ str);
				}
			} else if (currentTag.equals("imgURL")) {
				if (currentFile.getImgUrl() == null) {
					currentFile.setImgUrl(str);
				} else {
					currentFile.setImgUrl(currentFile.getImgUrl()
							+ str);
				}

			}

		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Elements are matched by localName, which SAX fills only when the parser is namespace
		// aware.
		if (localName.equals("photo") || localName.equals("file")) {
			files.add(currentFile);
			currentFile = null;
		}

		currentTag = null;
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startDocument() {
		if (files == null) {
			files = new ArrayList<FileInfo>();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		text.delete(0, text.length());
		if (localName.equals("photo") || localName.equals("file")) {
			currentFile = new FileInfo();
			// The type attribute must hold an integer; a missing or non-numeric value throws
			// NumberFormatException out of the parse.
			currentFile.setType(Integer.parseInt(attributes.getValue("type")));
		}
		currentTag = localName;
		super.startElement(uri, localName, qName, attributes);
	}

}
