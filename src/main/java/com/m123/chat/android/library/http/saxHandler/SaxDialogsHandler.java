/*
 * Builds the list of dialogs from a response in which each dialogs element holds messages and one
 * otheruser. Messages hold contents, and otheruser holds contents and datingInformations.
 * startElement creates the object for each of these tags and a text buffer for any leaf tag.
 * endElement first passes the closing tag to the setter of every open object, then finishes the
 * container that just closed and attaches it to its parent.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.DatingInformations;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.Message;
import com.m123.chat.android.library.bean.User;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is the parser of the xml dialogs response. It set
 * dialogsList object with the response value
 */
public class SaxDialogsHandler extends SaxHandler {
	private final ArrayList<Dialog> dialogs = new ArrayList<>();
	private User user = null;
	private Content content = null;
	/**
	 * Shared by messages and otheruser: whichever of them closes next takes the collected items,
	 * and the list is then replaced with a new one.
	 */
	private List<Content> contents = new ArrayList<>();
	private Message message = null;
	private List<Message> messages = new ArrayList<>();
	private Dialog dialog = null;
	/**
	 * Non-null only inside a datingInformations element; while it is open, user fields are not set
	 * from child tags.
	 */
	private DatingInformations datingInformations = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// While a content or dating element is open its child tags go only to it, so tags shared by
		// name do not overwrite user or message fields.
		if (user != null && content == null && datingInformations == null) {
			setUserAttributes(user, localName);
		}

		if (content != null) {
			setContentAttributes(content, localName);
		}
		if (message != null && content == null) {
			setMessageAttributes(message, localName);
		}

		if (datingInformations != null) {
			setDatingAttributes(datingInformations, localName);
		}

		if (localName.equalsIgnoreCase("dialogs")) {
			// Relies on a dialogs start tag having opened this dialog. The messages and user
			// gathered since then are attached, and both are reset for the next dialog.
			dialog.setMessages(messages);
			dialog.setOtherUser(user);
			dialogs.add(dialog);
			dialog = null;
			messages = new ArrayList<>();
			user = null;
		}

		if (localName.equalsIgnoreCase("messages")) {
			// If no message is open, nothing is added and the shared contents list is left as it
			// is.
			if (message != null) {
				message.setContents(contents);
				messages.add(message);
				message = null;
				contents = new ArrayList<>();
			}
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			if (user != null) {
				// Dating data outside an open otheruser is dropped, since it is stored only on the
				// user.
				user.setDatingInformations(datingInformations);
			}
			datingInformations = null;
		} else if (localName.equalsIgnoreCase("contents")) {
			contents.add(content);
			content = null;
		} else if (localName.equalsIgnoreCase("otheruser")) {
			// Only the first collected content becomes the user's content, so an otheruser with
			// two contents keeps the first and drops the second.
			if (contents != null && !contents.isEmpty() && user != null) {
				user.setContent(contents.get(0));
			}
			contents = new ArrayList<>();
		}

		buffer = null;
	}

	/**
	 * @return the dialogs
	 */
	public ArrayList<Dialog> getDialogs() {
		return dialogs;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("dialogs")) {
			dialog = new Dialog();
		} else if (localName.equalsIgnoreCase("messages")) {
			message = new Message();
		} else if (localName.equalsIgnoreCase("otheruser")) {
			user = new User();
		} else if (localName.equalsIgnoreCase("contents")) {
			content = new Content();
		} else if (localName.equalsIgnoreCase("datingInformations")) {
			datingInformations = new DatingInformations();
		} else {
			buffer = new StringBuffer();
		}
	}

}
