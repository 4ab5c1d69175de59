package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.tag.CategoryTypeTag;
import com.m123.chat.android.library.bean.tag.Tag;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Builds one User with its albums, category type tags and first user-level content, and reads the
 * showPrivateAlbums flag.
 */
public class SaxGetProfileHandler extends SaxHandler {

	/**
	 * indicate if private albums are returned
	 */
	private boolean showPrivateAlbums = false;

	/**
	 * the Current User
	 */
	private User user;

	/**
	 * the current Content
	 */
	private Content content;

	/**
	 * contains current Contents
	 */
	private ArrayList<Content> contents = new ArrayList<Content>();

	/**
	 * contains the current album contents
	 */
	private ArrayList<Content> albumContents = new ArrayList<Content>();

	/**
	 * contains all albums
	 */
	private final List<Album> albums = new ArrayList<Album>();

	/**
	 * the current album
	 */
	private Album album = null;

	/**
	 * contains current cttags
	 */
	private ArrayList<CategoryTypeTag> cttags = new ArrayList<CategoryTypeTag>();

	/**
	 * the current cttag
	 */
	private CategoryTypeTag cttag = null;

	/**
	 * contains current tags
	 */
	private ArrayList<Tag> tags = new ArrayList<Tag>();

	/**
	 * the current tag
	 */
	private Tag tag = null;

	/**
	 * the current dating
	 */
	private DatingInformations datingInformations;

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

		// Each open object gets every closing tag here, except the user while a content, album or
		// dating block is open. This happens before the container branches below detach or null
		// it, so its last value is not lost.
		if (datingInformations != null) {
			setDatingAttributes(datingInformations, localName);
		}

		if (user != null && content == null && album == null && datingInformations == null) {
			setUserAttributes(user, localName);
		}

		if (album != null) {
			setAlbumAttributes(album, localName);
		}

		if (content != null) {
			setContentAttributes(content, localName);
		}

		if (cttag != null) {
			setCategoryTypeTagAttributes(cttag, localName);
		}

		if (tag != null) {
			setTagAttributes(tag, localName);
		}

		// Read at the element's close from the buffer its opening tag started.
		if (localName.equalsIgnoreCase("showPrivateAlbums")) {
			showPrivateAlbums = getBool(buffer);
		} else if (localName.equalsIgnoreCase("contents")) {
			// A "contents" inside an open album belongs to that album. Otherwise it is a
			// user-level content.
			if (album != null) {
				albumContents.add(content);
			} else {
				contents.add(content);
			}
			content = null;
		} else if (localName.equalsIgnoreCase("contentsAlbums")) {
			// albumContents is nulled so the next "contentsAlbums" start allocates a new list and
			// albums do not share contents.
			if (album != null) {
				album.setContents(albumContents);
				albums.add(album);
				album = null;
				albumContents = null;
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			// Dating informations are attached only while a user is open. Otherwise the object is
			// kept and still gets later closing tags.
			if (user != null) {
				user.setDatingInformations(datingInformations);
				datingInformations = null;
			}
		} else if (localName.equalsIgnoreCase("tag")) {
			if (tag != null) {
				tags.add(tag);
				tag = null;
			}
		} else if (localName.equalsIgnoreCase("cttag")) {
			if (cttag != null) {
				// Same hand-over as for albums. The first cttag gets the initial empty list if it
				// has no tags. Later cttags with no tags get no setTags call.
				if (tags != null) {
					cttag.setTags(tags);
					tags = null;
				}
				cttags.add(cttag);
				cttag = null;
			}
		} else if (localName.equalsIgnoreCase("user")) {
			if (user != null) {
				user.setAlbums(albums);
				if (cttags != null) {
					user.setCttags(cttags);
					cttags = null;
				}
				// Only the first user-level content is kept on the user.
				if (contents != null && !contents.isEmpty()) {
					user.setContent(contents.get(0));
					contents = null;
				}
			}
		}
		buffer = null;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @return the showPrivateAlbums
	 */
	public boolean isShowPrivateAlbums() {
		return showPrivateAlbums;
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
		// Container tags create their object and get no text buffer. Any other tag starts a fresh
		// buffer.
		if (localName.equalsIgnoreCase("user")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contentsAlbums")) {
			album = new Album();
			if (albumContents == null) {
				albumContents = new ArrayList<Content>();
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
			if (contents == null) {
				contents = new ArrayList<Content>();
			}
		} else if (localName.equalsIgnoreCase("cttag")) {
			cttag = new CategoryTypeTag();
			if (cttags == null) {
				cttags = new ArrayList<CategoryTypeTag>();
			}
		} else if (localName.equalsIgnoreCase("tag")) {
			tag = new Tag();
			if (tags == null) {
				tags = new ArrayList<Tag>();
			}
		} else {
			buffer = new StringBuffer();
		}
	}
}
