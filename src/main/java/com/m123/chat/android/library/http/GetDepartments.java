/*
 * Requests the departments of one country from country/departments. The SAX handler installed in
 * beforeParsing collects them, and afterParsing swaps them into the list that getDepartments
 * returns.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.http.core.ChatRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetDepartmentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetDepartments extends ChatRequest {

	private static final String HTTP_FUNCTION = "country/departments";
	private final SaxGetDepartmentsHandler saxHandler;
	private ArrayList<Department> departments;
	
	public GetDepartments(String configurationId, String country) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxGetDepartmentsHandler();
		// Stays empty until afterParsing, so a caller reading early gets an empty list, not null.
		departments = new ArrayList<>();
		addArguments("country", country);
	}

	@Override
	public void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(this.saxHandler);
	}

	@Override
	public void afterParsing() {
		this.departments = saxHandler.getDepartments();
	}

	public ArrayList<Department> getDepartments() {
		return this.departments;
	}

	@Override
	public SaxHandler getSaxHandler() {
		return this.saxHandler;
	}
}
