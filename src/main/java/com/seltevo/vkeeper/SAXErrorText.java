/*
 * A SAX handler that fills one ErrorText per item. startElement opens an item or starts buffering
 * a code or text child, characters appends to that buffer, and endElement stores the trimmed
 * buffer or adds the finished item to the list. Code and text tags outside an item are ignored.
 */
package com.seltevo.vkeeper;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects one ErrorText per itemTag element, taking its code and text from the codeTag and
 * textTag child elements.
 */
public class SAXErrorText extends DefaultHandler {

	private final String itemTag;
	private final String codeTag;
	private final String textTag;
	private final List<ErrorText> list_errors = new ArrayList<ErrorText>();
	private ErrorText current;
	private StringBuilder chars;

	public SAXErrorText(String itemTag, String codeTag, String textTag) {
		this.itemTag = itemTag;
		this.codeTag = codeTag;
		this.textTag = textTag;
	}

	public List<ErrorText> getList_errors() {
		return list_errors;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Parsers that aren't namespace-aware leave localName empty, so the qualified name is used
		// instead.
		String name = localName.isEmpty() ? qName : localName;
		if (name.equals(itemTag)) {
			current = new ErrorText();
		} else if (current != null && (name.equals(codeTag) || name.equals(textTag))) {
			chars = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (chars != null) {
			chars.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName.isEmpty() ? qName : localName;
		if (current == null) {
			return;
		}
		if (name.equals(itemTag)) {
			list_errors.add(current);
			current = null;
		} else if (chars != null && name.equals(codeTag)) {
			current.setCode(chars.toString().trim());
		} else if (chars != null && name.equals(textTag)) {
			current.setText(chars.toString().trim());
		}
		// The buffer is dropped after any closing tag, so text of later siblings isn't appended to
		// a value that is already stored.
		chars = null;
	}

}
