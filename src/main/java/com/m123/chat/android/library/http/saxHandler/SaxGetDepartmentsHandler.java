/*
 * Collects the departments list from a response. Each departments element creates a Department,
 * each child tag opens a buffer, and every closing tag while a department is open goes to
 * setDepartmentAttributes. The closing departments tag appends the department and clears it.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Department;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class is the parser of the xml departments response
 */
public class SaxGetDepartmentsHandler extends SaxHandler {
	private final ArrayList<Department> departments = new ArrayList<Department>();
	private Department department = null;

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (department != null) {
			setDepartmentAttributes(department, localName);
		}
		if (localName.equalsIgnoreCase("departments")) {
			// The department's own closing tag has already passed through setDepartmentAttributes
			// above before the department is appended.
			departments.add(department);
			department = null;
		}
		buffer = null;
	}

	/**
	 * @return the departments
	 */
	public ArrayList<Department> getDepartments() {
		return departments;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("departments")) {
			department = new Department();
		} else {
			buffer = new StringBuffer();
		}
	}

}
