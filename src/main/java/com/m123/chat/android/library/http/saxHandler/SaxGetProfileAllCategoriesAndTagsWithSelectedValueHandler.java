/*
 * Builds a list of category tags, each holding its tags with selected values, from a SAX-parsed
 * XML response. startElement opens a CategoryTag on ctag or a TagWithSelectedValue on tag;
 * endElement passes every closing name to the setters of whatever is open, then files a closed tag
 * into the current tags list and a closed ctag, with that list, into ctags, which getCtags
 * returns.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.tag.CategoryTag;
import com.m123.chat.android.library.bean.tag.TagWithSelectedValue;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetProfileAllCategoriesAndTagsWithSelectedValueHandler extends SaxHandler {

	/**
	 * contains all category tag
	 */
	private ArrayList<CategoryTag> ctags = new ArrayList<CategoryTag>();

	/**
	 * current category tag
	 */
	private CategoryTag ctag = null;

	/**
	 * contains all tag
	 */
	private ArrayList<TagWithSelectedValue> tags = new ArrayList<TagWithSelectedValue>();

	/**
	 * current tag
	 */
	private TagWithSelectedValue tag = null;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m123.chat.android.library.http.saxHandler.SaxHandler#endElement(java
	 * .lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);

		// Both setters run before the closing branches below, so the final closing name reaches
		// each object before it is filed away.
		if (ctag != null) {
			setCategoryTagAttributes(ctag, localName);
		}

		if (tag != null) {
			setTagWithSelectedValueAttributes(tag, localName);
		}

		if (localName.equalsIgnoreCase("tag")) {
			if (tag != null) {
				tags.add(tag);
				tag = null;
			}
		} else if (localName.equalsIgnoreCase("ctag")) {
			if (ctag != null) {
				if (tags != null) {
					ctag.setTags(tags);
					// Nulling here makes startElement create a fresh list at the next tag, so each
					// ctag keeps its own list.
					tags = null;
				}
				ctags.add(ctag);
				ctag = null;
			}
		}

		buffer = null;
	}

	/**
	 * @return the ctags
	 */
	public ArrayList<CategoryTag> getCtags() {
		return ctags;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.m123.chat.android.library.http.saxHandler.SaxHandler#startElement
	 * (java.lang.String, java.lang.String, java.lang.String,
	 * org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("ctag")) {
			ctag = new CategoryTag();
			if (ctags == null) {
				ctags = new ArrayList<CategoryTag>();
			}
		} else if (localName.equalsIgnoreCase("tag")) {
			tag = new TagWithSelectedValue();
			if (tags == null) {
				tags = new ArrayList<TagWithSelectedValue>();
			}
		} else {
			buffer = new StringBuffer();
		}
	}
}
