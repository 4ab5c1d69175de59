package com.m123.chat.android.library.http.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.parsers.SAXParserFactory;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Base request to the chat server. The URL is the base URL of the HTTP_BASE_URL string resource
 * followed by the function. The XML reply is parsed with the subclass's handler; errorCode then
 * holds the reply's error code, and afterParsing() runs. When the server cannot be reached, answers
 * with a non-2xx status or sends a reply that does not parse, errorCode is
 * Constants.HTTP_RESPONSE_CODE_FAILURE and afterParsing() does not run.
 */
public abstract class ChatRequest {
	/**
	 * Receives the messages sent with sendMessage; may be null.
	 */
	private final Handler mainHandler;

	/**
	 * HTTP path relative to the base URL, e.g. "dialog/messages/send".
	 */
	private final String function;

	/**
	 * The configuration id. It is kept here but not sent: requests needing it add it as an
	 * argument.
	 */
	private final String service;

	/**
	 * Name and value pairs in the order they were added. Names may repeat.
	 */
	private final List<String[]> arguments = new ArrayList<>();

	protected int errorCode = 0;

	public ChatRequest(Handler mainHandler, String function, String service) {
		this.mainHandler = mainHandler;
		this.function = function;
		this.service = service;
	}

	public ChatRequest(String function, String service) {
		this(null, function, service);
	}

	/**
	 * A null value is not sent.
	 */
	protected void addArguments(String name, String value) {
		if (value != null)
			arguments.add(new String[] { name, value });
	}

	/**
	 * Each value is sent under the same name, in array order.
	 */
	protected void addArguments(String name, String[] values) {
		if (values == null)
			return;
		for (String value : values)
			addArguments(name, value);
	}

	/**
	 * Runs synchronousSend() on a new thread and returns at once.
	 */
	public void asynchronousSend() {
		new Thread(this::synchronousSend).start();
	}

	public abstract void afterParsing();

	public abstract void beforeParsing(XMLReader reader);

	public int getErrorCode() {
		return errorCode;
	}

	public abstract SaxHandler getSaxHandler();

	public boolean isCodeOk() {
		return errorCode == Constants.HTTP_RESPONSE_CODE_OK;
	}

	/**
	 * Sends the arguments as a form POST.
	 */
	public void postSynchronousSend() {
		send(() -> {
			FormBody.Builder form = new FormBody.Builder();
			for (String[] argument : arguments)
				form.add(argument[0], argument[1]);
			return new Request.Builder().url(getFunctionUrl()).post(form.build()).build();
		});
	}

	/**
	 * Sends the arguments as a GET query string.
	 */
	public void synchronousSend() {
		send(() -> {
			HttpUrl.Builder url = HttpUrl.get(getFunctionUrl()).newBuilder();
			for (String[] argument : arguments)
				url.addQueryParameter(argument[0], argument[1]);
			return new Request.Builder().url(url.build()).get().build();
		});
	}

	/**
	 * Sends the arguments and the bitmap as a multipart POST. The bitmap is a JPEG in the "file"
	 * part.
	 */
	public void uploadContent(Bitmap bitmap) {
		send(() -> {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
			MultipartBody.Builder body = newMultipartBuilder();
			body.addFormDataPart("file", "content" + Constants.PICTURE_EXTENSION,
					RequestBody.create(jpeg.toByteArray(), MediaType.get("image/jpeg")));
			return new Request.Builder().url(getFunctionUrl()).post(body.build()).build();
		});
	}

	/**
	 * Sends the arguments and the recorded sound file as a multipart POST, in the "file" part.
	 */
	public void uploadSoundContent(String fileName, File file) {
		send(() -> {
			MultipartBody.Builder body = newMultipartBuilder();
			body.addFormDataPart("file", fileName, RequestBody.create(file, MediaType.get("audio/mp4")));
			return new Request.Builder().url(getFunctionUrl()).post(body.build()).build();
		});
	}

	/**
	 * Posts a message with this code to the main handler, if there is one.
	 */
	protected void sendMessage(int what) {
		sendMessage(what, null);
	}

	protected void sendMessage(int what, Bundle data) {
		if (mainHandler != null) {
			Message message = mainHandler.obtainMessage(what);
			message.setData(data);
			mainHandler.sendMessage(message);
		}
	}

	private String getFunctionUrl() {
		return ChatApplication.getInstance().getString(R.string.HTTP_BASE_URL) + function;
	}

	/**
	 * A multipart form holding the arguments as text parts.
	 */
	private MultipartBody.Builder newMultipartBuilder() {
		MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
		for (String[] argument : arguments)
			body.addFormDataPart(argument[0], argument[1]);
		return body;
	}

	/**
	 * Builds and executes the request, then parses the reply. Any exception on the way, including
	 * a NumberFormatException thrown by the handler, counts as a failure.
	 */
	private void send(Callable<Request> requestBuilder) {
		try {
			Request request = requestBuilder.call();
			try (Response response = ChatApplication.getInstance().getOkHttpClientInstance().newCall(request).execute()) {
				ResponseBody body = response.body();
				if (!response.isSuccessful() || body == null)
					throw new IOException("HTTP " + response.code());
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XMLReader reader = factory.newSAXParser().getXMLReader();
				beforeParsing(reader);
				reader.parse(new InputSource(body.byteStream()));
			}
			errorCode = getSaxHandler().getErrorCode();
		} catch (Exception e) {
			errorCode = Constants.HTTP_RESPONSE_CODE_FAILURE;
			return;
		}
		afterParsing();
	}
}
