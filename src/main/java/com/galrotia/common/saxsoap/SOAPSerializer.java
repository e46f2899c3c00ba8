package com.galrotia.common.saxsoap;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Properties;
import java.util.Stack;

import javax.xml.transform.OutputKeys;

import org.apache.xml.serializer.DOMSerializer;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Utility class for serializing SOAP objects
 */
public class SOAPSerializer implements ContentHandler, DOMSerializer {

	private Serializer out;
	private ContentHandler cout;
	private SOAPRegistry registry = SOAPRegistry.getDefaultRegistry();

	/**
	 * level counts the open document plus open elements: 1 after startDocument, 2 inside the first
	 * element. topmark is the level at which the innermost manual serializer began; marks holds
	 * the outer ones.
	 */
	private int level = 0;
	private int topmark = 0;
	private Stack marks = new Stack();

	/**
	 * Sets the registy that this serializer should use
	 * @param registry
	 */
	public void setRegistry(SOAPRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Returns this serializer's registry
	 * @return
	 */
	public SOAPRegistry getRegistry() {
		return registry;
	}

	/**
	 * Sets the output serializer
	 * @param out
	 */
	public void setOutput(Serializer out) {
		this.out = out;
		// Taken here, so events may come before the first serialize call and a new output
		// replaces the old one; if it can't be had, serialize asks again and throws.
		try {
			cout = out.asContentHandler();
		} catch (IOException e) {
			cout = null;
		}
	}

	/**
	 * Sets the output serializer to a new serializer for the given output stream
	 * @param out
	 */
	public void setOutput(OutputStream out) {
		Properties props = OutputPropertiesFactory.getDefaultMethodProperties("xml");

		//set tab width
		props.setProperty("{http://xml.apache.org/xalan}indent-amount", "4");
		props.setProperty(OutputKeys.INDENT, "yes");
		props.setProperty(OutputKeys.ENCODING, "UTF-8");
		props.setProperty(OutputKeys.STANDALONE, "yes");

		// Get a serializer for our stream
		Serializer ser = SerializerFactory.getSerializer(props);
		ser.setOutputStream(out);
		setOutput(ser);
	}

	/**
	 * Serializes an object under the name registered for its class
	 * @param obj
	 * @throws IOException
	 * @throws SAXException
	 */
	public void serialize(Object obj) throws IOException, SAXException {
		// A null object writes nothing.
		if (obj == null)
			return;
		// Manual objects get null uri and name and choose their own element names.
		if (obj instanceof SOAPManualSerialize) {
			serialize(null, null, obj);
			return;
		}
		Class clazz = obj.getClass();
		SpacedName space = registry.lookup(clazz);
		if (space == null)
			throw new IllegalArgumentException("Unregistered SOAP object encountered.");
		serialize(space.getURI(), space.getName(), obj);
	}

	/**
	 * Serializes an object
	 * @param uri
	 * @param name
	 * @param obj
	 * @throws IOException
	 * @throws SAXException
	 */
	public void serialize(String uri, String name, Object obj) throws IOException, SAXException {
		if (obj == null)
			return;
		// Null only when setOutput failed to take it; setOutput must come first.
		if (cout == null)
			cout = out.asContentHandler();

		if (obj instanceof SOAPManualSerialize) {
			SOAPManualSerialize ms = (SOAPManualSerialize)obj;
			// The mark keeps a manual serializer from closing its caller's elements and makes it
			// close everything it opened; either case ends in SAXException.
			markLevel();
			ms.serialize(this, uri, name);
			if (!unmarkLevel())
				throw new SAXException("Didn't close all elements for object: " + obj);
			return;
		}
		Class clazz = obj.getClass();
		// With no name given, the registered name is used. An unregistered object gets no wrapping
		// element and its content is written bare.
		if (name == null) {
			SpacedName space = registry.lookup(clazz);
			if (space != null) {
				uri = space.getURI();
				name = space.getName();
			}
		}
		// For a SOAP 1.1 Envelope this gives prefix "env:" and qName "env:Envelope".
		String prefix = registry.getPreferredPrefix(uri);
		String qName = name;
		if ((prefix != null) && (name != null))
			qName = prefix + name;

		if (name != null) {
			startElement(uri, name, qName, null);
		}

		if ((obj instanceof String) || (obj instanceof Number) || (obj instanceof Boolean) || (obj instanceof Character)) {
			String str = obj.toString();
			characters(str.toCharArray(), 0, str.length());
		} else {
			Iterator iter = null;
			// Each item is written under its own registered name in the parent's namespace. An
			// unregistered item that is neither text, a number nor iterable throws.
			if (obj instanceof Iterator) {
				iter = (Iterator)obj;
			} else {
				try {
					Method m = clazz.getMethod("iterator");
					if (Iterator.class.isAssignableFrom(m.getReturnType())) {
						iter = (Iterator)m.invoke(obj);
					}
				} catch (NoSuchMethodException e) {
					// do nothing
				} catch (IllegalAccessException e) {
					// should be public, but do nothing
				} catch (InvocationTargetException e) {
					// I guess it ain't what we need
				}
			}
			if (iter != null) {
				while (iter.hasNext()) {
					Object sub = iter.next();
					serialize(uri, null, sub);
				}
			} else {
				if (name == null) {
					throw new SAXException("Don't know how to serialize a " + clazz.getName());
				}
				Field[] fields = clazz.getFields();
				for (int j = 0; j < fields.length; j++) {
					// Of the listed flags only PUBLIC may be set, so transient public fields are
					// skipped. Static and final are outside the mask and do not exclude a field.
					if ((fields[j].getModifiers() & (Modifier.ABSTRACT | Modifier.INTERFACE | Modifier.NATIVE | Modifier.TRANSIENT | Modifier.PROTECTED | Modifier.PRIVATE | Modifier.PUBLIC)) == Modifier.PUBLIC) {
						try {
							// Each field becomes a child element named after the field. A null
							// value writes no element.
							serialize(uri, fields[j].getName(), fields[j].get(obj));
						} catch (IllegalAccessException e) {
							// shouldn't happen, but whatever, just don't serialize it
						}
					}
				}
			}
		}

		if (name != null) {
			endElement(uri, name, qName);
		}
	}

	private void markLevel() {
		marks.push(new Integer(topmark));
		topmark = level;
	}

	private boolean unmarkLevel() {
		boolean result = (level == topmark);
		// The mark is popped even when the check fails, so the stack stays balanced.
		Integer top = (Integer)marks.pop();
		topmark = top.intValue();
		return result;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
		cout.setDocumentLocator(locator);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		// A document can start only at level 0.
		if (level > 0)
			throw new SAXException("Tried to restart started document.");
		cout.startDocument();
		level++;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {
		// Only the document level may remain, and it must lie above any mark, so a manual
		// serializer cannot end the document.
		if (level <= topmark)
			throw new SAXException("Tried to close below mark.");
		if (level > 1)
			throw new SAXException("Tried to end document with open elements.");
		cout.endDocument();
		level--;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		cout.startPrefixMapping(prefix, uri);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
		cout.endPrefixMapping(prefix);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String lName, String qName, Attributes attrs) throws SAXException {
		cout.startElement(uri, lName, qName, attrs);
		level++;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String lName, String qName) throws SAXException {
		if (level <= topmark)
			throw new SAXException("Tried to close " + qName + " below mark.");
		cout.endElement(uri, lName, qName);
		level--;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		cout.characters(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		cout.ignorableWhitespace(ch, start, length);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data) throws SAXException {
		cout.processingInstruction(target, data);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
		cout.skippedEntity(name);
	}

	/* (non-Javadoc)
	 * @see org.apache.xml.serializer.DOMSerializer#serialize(org.w3c.dom.Node)
	 */
	public void serialize(Node node) throws IOException {
		// DOM nodes go straight to the output serializer and bypass the level tracking.
		out.asDOMSerializer().serialize(node);
	}

}
