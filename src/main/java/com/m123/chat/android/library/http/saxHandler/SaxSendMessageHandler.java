package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.User;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class will populate the recipient user and the message id of a sent message.
 * This class is a part of SaxHandler {@link SaxHandler}.
 */
public class SaxSendMessageHandler extends SaxHandler{

	/**
	 * This stays 0 when the response has no messageId.
	 */
	private long messageId = 0;
	private User user = null;

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		super.endElement(uri, localName, name);
		// After recipient opens, every closing element goes to the user and messageId is no longer
		// read. So messageId must come before recipient.
		if (user != null) {
			setUserAttributes(user, localName);
		} else {
			if (localName.equalsIgnoreCase("messageId")) {
				messageId = getLong(buffer);
			}
		}
		buffer = null;
	}

	/**
	 * Return the messageId
	 */
	public long getMessageId() {
		return messageId;
	}

	/**
	 * Return the user
	 */
	public User getUser() {
		return user;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		if(localName.equalsIgnoreCase("recipient")){
			user = new User();
		}
		else{
			buffer = new StringBuffer();
		}
	}
}
