package com.ixvatro.common.xml.serializer;

import android.util.Xml;

import com.ixvatro.common.util.MDVLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlSerializer;

/**
 * Builds a tree of elements and serializes it with the platform XmlSerializer into a string.
 */
public class XmlElement {
	
	public static String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Serializes an xml element into a string
	 * @param xml the xml element to be serialized
	 * @param encoding should be "UTF-8" or "iso-8859-1"
	 * @return the xml string, or null if serialization failed
	 */
	public static String getXmlString(XmlElement xml, String encoding) {
		return getXmlString(xml, encoding, true);
	}
	/**
	 * Serializes an xml element into a string
	 * @param xml the xml element to be serialized
	 * @param encoding should be "UTF-8" or "iso-8859-1"
	 * @param writeXmlDeclation whether the xml declaration is written
	 * @return the xml string, or null if serialization failed
	 */
	public static String getXmlString(XmlElement xml, String encoding, boolean writeXmlDeclation) {
		
		XmlSerializer ser = Xml.newSerializer();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Stays null if any step throws. The caller then receives null and the failure is only
		// logged.
		String s = null;
		try {
			ser.setOutput(out,encoding);
			if (writeXmlDeclation)
				ser.startDocument(encoding, true);
			xml.writeToSerializer(ser);
			ser.endDocument();
			// The bytes are decoded with the same encoding passed to setOutput, so the text
			// matches what the serializer produced.
			s = out.toString(encoding);
			MDVLogger.d("XML", s);
		}
		catch (Exception e) {
			MDVLogger.e("XML", "Xml could not be serialized to a sting: "+e.toString());
			e.printStackTrace();
		}

		return s;
	}
	
	
	private final String name;
	private final HashMap<String,String> attributes = new HashMap<String,String>();
	private final ArrayList<XmlElement> children = new ArrayList<XmlElement>();
	private String content  = null;
	private final String nameSpace = null;
	private String encoding = "UTF-8";
	
	public XmlElement(String name) {
		this.name=name;
	}
	
	public XmlElement(String name, String encoding) {
		this.name=name;
		this.encoding = encoding;
	}
	
	
	
	public XmlElement addChild(XmlElement child) { 
		children.add(child); 
		return this;
	}
	
	protected String getContent() {
		return content;
	}
	
	protected String getEncoding() {
		return this.encoding;
	}
	
	
	public XmlElement setAttribute(String key, String value) {
		attributes.put(key, value); 
		return this;
	}
	
	public void setContent(String content) {
		this.content=content;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	@Override
	public String toString() {
		// Uses this element's own encoding field and always writes the XML declaration.
		return XmlElement.getXmlString(this, encoding);
	}
	
	protected void writeToSerializer(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
		
		// nameSpace is always null, so tags and attributes are written without a namespace.
		serializer.startTag(nameSpace, name);
		// add attributes
		if (attributes!=null) {
			// Attributes come out in HashMap iteration order, not in the order they were set.
			// Setting the same key twice keeps only the last value.
			Iterator<String> attr = attributes.keySet().iterator();
			while (attr.hasNext()) {
				String attrName=attr.next();
				String attrValue=attributes.get(attrName);
				serializer.attribute(nameSpace, attrName, attrValue);
			}
		}
		
		// add children 
		if ((children!=null)&&(children.size()>0)){
			for (XmlElement child:children) {
				child.writeToSerializer(serializer);
			}
		} 
		// add string content, if no children
		else if (content!=null) {
			serializer.text(content);
		}
		serializer.endTag(nameSpace, name);
	}
}
