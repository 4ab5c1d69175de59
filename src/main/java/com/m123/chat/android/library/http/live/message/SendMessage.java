package com.m123.chat.android.library.http.live.message;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxSendMessageHandler;

import org.xml.sax.XMLReader;

/**
 * Declaration of the request to fill up dialogues
 */
public class SendMessage extends LoggedRequest {
    private final static String HTTP_FUNCTION = "dialog/messages/send";
    private final static String HTTP_FUNCTION_AUTO = "dialog/messages/send/auto";

    private final String messageReceiverPseudo;
    private final String text;
    private final Content content;
    private final SaxSendMessageHandler saxHandler;
    /**
     * Set only by the support-user constructor. afterParsing uses it to flag automatic messages.
     */
    private String senderPersistentId;

    /**
     * Message sended
     *
     * @param service  {@link String} webapp url
     * @param handler  receiver message
     * @param recipientVolatileId      {@link Long} destinator Id
     * @param recipientPersistentId {@link String} user persistent Id
     * @param text     to send
     * @param contents to send
     * @param priority the priority to advice to the android phone in order to communicate the Message
     *                 if the destinator is offline
     */
    public SendMessage(
            String service, Handler handler, String sessionIdentifier, Long recipientVolatileId,
            String recipientPersistentId, String text, long originalMessageId, Content contents,
            String pseudo, short priority) {
        // recipientVolatileId is a Long here, so null leaves the argument out.
        super(handler, HTTP_FUNCTION, sessionIdentifier, service);
        this.text = text;
        this.content = contents;
        this.messageReceiverPseudo = pseudo;

        // The fields keep the caller's raw text. The CDATA wrapping below applies only to the
        // argument, so the success bundle carries the unwrapped text.
        addArguments(recipientVolatileId, recipientPersistentId, text, originalMessageId, contents, priority);
        saxHandler = new SaxSendMessageHandler();
    }

    private void addArguments(
            Long recipientVolatileId, String recipientPersistentId, String text, long originalMessageId,
            Content contents, short priority) {
        // In the second constructor the primitive long is boxed, so it is never null there and is
        // always sent, even as 0.
        if (recipientVolatileId != null) {
            addArguments("recipientVolatileId", Long.toString(recipientVolatileId));
        }
        // Sent even when null.
        addArguments("recipientPersistentId", recipientPersistentId);
        // Empty text is replaced by 8 spaces.
        if (TextUtils.isEmpty(text)) {
            // isEmpty is also true for null, so null text gets the same eight spaces.
            text = "        ";
        }
        // add <![CDATA] tag for special characters
        text = "<![CDATA[" + text + "]]>";
        // Eight spaces go out as "<![CDATA[        ]]>".
        addArguments("text", text);
        // Only positive ids are sent.
        if (originalMessageId > 0) {
            addArguments("originalMessageId", Long.toString(originalMessageId));
        }

        if (contents != null) {
            // Sent as one string of three elements in the order base, id, type, built by plain
            // concatenation.
            addArguments("contents", "<base>" + contents.getBase() + "</base>"
                    + "<id>" + contents.getId() + "</id>"
                    + "<type>" + contents.getType() + "</type>");
        }
        addArguments("priority", Short.toString(priority));
    }

    /**
     * Message sended. For support user.
     *
     * @param service      {@link String} webapp url
     * @param handler      receiver message
     * @param recipientPersistentId      {@link String} user persistent Id
     * @param text         to send
     * @param contents     to send
     * @param priority     the priority to advice to the android phone in order to communicate the Message
     *                     if the destinator is offline
     * @param senderPersistentId {@link String} user persistent Id
     */
    public SendMessage(
            String service, Handler handler, String sessionIdentifier, long recipientVolatileId,
            String recipientPersistentId, String text, long originalMessageId, Content contents,
            String pseudo, short priority, String senderPersistentId) {
        // Same arguments as the first constructor, plus senderIdentification, on the auto
        // endpoint.
        super(handler, HTTP_FUNCTION_AUTO, sessionIdentifier, service);
        this.text = text;
        this.content = contents;
        this.messageReceiverPseudo = pseudo;
        this.senderPersistentId = senderPersistentId;
        // Added before the shared arguments, so it comes first in the argument order.
        addArguments("senderIdentification", senderPersistentId);
        addArguments(recipientVolatileId, recipientPersistentId, text, originalMessageId, contents, priority);
        saxHandler = new SaxSendMessageHandler();
    }

    /**
     * Return the parser used with the current request.
     *
     * @return saxhandler
     */
    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }

    @Override
    public void beforeParsing(XMLReader reader) {
        reader.setContentHandler(saxHandler);
    }

    @Override
    public void afterParsing() {
        // On success the fixed code 999008 is sent instead of errorCode, with the new message id,
        // the text and the user from the response.
        if (errorCode == 0) {
            Bundle data = new Bundle();

            data.putLong("messageId", saxHandler.getMessageId());
            data.putString("messageText", text);
            data.putParcelable("USER", saxHandler.getUser());
            if (content != null)
                data.putParcelable("messageContents", content);
            // Set only for requests built by the support-user constructor with a non-empty sender
            // id.
            if (!TextUtils.isEmpty(this.senderPersistentId)) {
                data.putBoolean("messageAutomatic", true);
            }

            sendMessage(999008, data);
        } else {
            // On failure the receiver's pseudo is attached when known. Otherwise only the error
            // code is sent.
            if (!TextUtils.isEmpty(this.messageReceiverPseudo)) {
                Bundle data = new Bundle();
                data.putString("messageReceiverPseudo", messageReceiverPseudo);
                sendMessage(errorCode, data);
            } else {
                sendMessage(errorCode);
            }
        }
    }
}
