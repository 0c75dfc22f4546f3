/*
 * Builds the text a request sends: a standalone UTF-8 XML document whose root element is named by
 * bean and holds one child per name, in order, carrying the value at the same index.
 */
package com.dalratix.policetracker.rest;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class WriteXML {

	/** The bean as an XML document: one element a field, empty where the value is null. */
	public String get(String bean, String[] names, String[] values) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", bean);
			// names drives the loop, so values needs at least as many entries.
			for (int i = 0; i < names.length; i++) {
				serializer.startTag("", names[i]);
				if (values[i] != null) {
					serializer.text(values[i]);
				}
				serializer.endTag("", names[i]);
			}
			serializer.endTag("", bean);
			serializer.endDocument();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}
}
