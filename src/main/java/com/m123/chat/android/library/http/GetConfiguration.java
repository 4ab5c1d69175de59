/*
 * Fetches a configuration from configuration/get, sending the id both to the base request and as
 * an explicit configurationId argument. The SAX handler set in beforeParsing builds a
 * Configuration, which afterParsing copies out.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxConfigurationHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class GetConfiguration extends ChatRequest {

	private static final String HTTP_FUNCTION = "configuration/get";
	private final SaxConfigurationHandler saxHandler;
	/**
	 * Null until afterParsing copies the handler's result, so getConfiguration returns null before
	 * parsing.
	 */
	private Configuration configuration;
	
	public GetConfiguration(String configurationId) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxConfigurationHandler();
		configuration = null;
		addArguments("configurationId", configurationId);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		this.configuration = saxHandler.getConfiguration();
	}

	public Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
