/*
 * Sends a captcha token to captcha/tokenverification and reads back a single boolean through the
 * SAX handler that beforeParsing installs. afterParsing copies that value into success.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class CaptchaValidation extends ChatRequest{
    private static final String HTTP_FUNCTION = "captcha/tokenverification";
    private final SaxBooleanHandler saxHandler = new SaxBooleanHandler();
    /**
     * Stays false until afterParsing runs, so isSuccess reports false before parsing.
     */
    private boolean success;

    public CaptchaValidation(String configurationId, String token) {
        super(null, HTTP_FUNCTION, configurationId);
        addArguments("token", token);
    }

    @Override
    public void beforeParsing(XMLReader xmlReader) {
        xmlReader.setContentHandler(this.saxHandler);
    }

    @Override
    public void afterParsing() {
        this.success = saxHandler.isValue();
    }

    @Override
    public SaxHandler getSaxHandler() {
        return saxHandler;
    }

    public boolean isSuccess() {
        return success;
    }
}
