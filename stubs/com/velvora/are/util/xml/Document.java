/*
 * Stand-in for the ARE platform's XML document (the code maker's runtime, not served anywhere):
 * hands the parsing on to the JDK's XML parser.
 */
package com.velvora.are.util.xml;

import com.velvora.are.AREException;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class Document {
	private Element root;

	public Document(File file) throws AREException {
		try {
			root = new Element(builder().parse(file).getDocumentElement());
		} catch (Exception e) {
			throw new AREException("Parse " + file + " failed!", e);
		}
	}

	public Document(InputStream in) throws AREException {
		try {
			root = new Element(builder().parse(in).getDocumentElement());
		} catch (Exception e) {
			throw new AREException("Parse XML failed!", e);
		}
	}

	private static DocumentBuilder builder() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public Element getRootElement() {
		return root;
	}
}
