package com.pelleren.samsung.af.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class XMLParser {

	private static String TAG = XMLParser.class.getName();

	public XMLParser() {
	}

	/**
	 * Parses the whole string as one XML document. Returns null when it is not well-formed.
	 */
	public Document getDomElement(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			LogUtil.LogE(TAG, "getDomElement|Exception := " + e.toString());
			return null;
		}
	}
}
