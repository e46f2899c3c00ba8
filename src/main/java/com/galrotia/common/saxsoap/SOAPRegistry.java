package com.galrotia.common.saxsoap;

import java.util.HashMap;

/**
 * Registry for SOAP version data and prefixes for namespaces
 */
public class SOAPRegistry implements Cloneable {
	/** URI for SOAP 1.2 */
	public static final String SOAP12_URI = "http://www.w3.org/2003/05/soap-envelope";
	/** URI for SOAP 1.1 */
	public static final String SOAP11_URI = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Shared default registry, filled once by the static block below; every new SOAPSerializer
	 * starts with it until setRegistry is called.
	 */
	private static SOAPRegistry base;
	public static SOAPRegistry getDefaultRegistry() {
		return base;
	}

	static {
		// register11 runs last, so lookup(SOAPEnvelope.class) and lookup(SOAPFault.class) return
		// the SOAP 1.1 names.
		base = new SOAPRegistry();
		base.register12();
		base.register11();
	}

	private HashMap uriToPrefix = new HashMap();
	/**
	 * classToSpacedName keeps only the last name registered for a class, while spacedNameToClass
	 * keeps every name.
	 */
	private HashMap classToSpacedName = new HashMap();
	private HashMap spacedNameToClass = new HashMap();

	/**
	 * Constructs a blank registry
	 */
	public SOAPRegistry() {
		uriToPrefix = new HashMap();
		classToSpacedName = new HashMap();
		spacedNameToClass = new HashMap();
	}

	/**
	 * Constructs a copy of a registry
	 * @param template
	 */
	public SOAPRegistry(SOAPRegistry template) {
		// The maps are copied, so registering into the copy leaves the template unchanged; keys
		// and values themselves are shared.
		uriToPrefix = (HashMap)template.uriToPrefix.clone();
		classToSpacedName = (HashMap)template.classToSpacedName.clone();
		spacedNameToClass = (HashMap)template.spacedNameToClass.clone();
	}

	/**
	 * Constructs a copy of this registry
	 */
	public Object clone() {
		return new SOAPRegistry(this);
	}

	/**
	 * Registers a new preferred prefix for a URI
	 * @param uri
	 * @param prefix
	 */
	public void registerPrefix(String uri, String prefix) {
		// The colon is stored with the prefix so the serializer can build a qualified name by
		// plain concatenation; "env" and "env:" both store "env:".
		if (!prefix.endsWith(":"))
			prefix = prefix + ":";
		uri = uri.intern();
		prefix = prefix.intern();
		uriToPrefix.put(uri, prefix);
	}

	/**
	 * Returns the preferred prefix for a particular URI
	 * @param uri
	 * @return
	 */
	public String getPreferredPrefix(String uri) {
		// Returns null when no prefix is registered, and the serializer then writes the bare local
		// name.
		return (String)uriToPrefix.get(uri);
	}

	/**
	 * Registers a class with a URI and name
	 * @param clazz
	 * @param uri
	 * @param name
	 */
	public void register(Class clazz, String uri, String name) {
		uri = uri.intern();
		name = name.intern();
		SpacedName space = new SpacedName(uri, name);
		classToSpacedName.put(clazz, space);
		spacedNameToClass.put(space, clazz);
	}

	/**
	 * Returns the spaced name associated with a class
	 * @param clazz
	 * @return
	 */
	public SpacedName lookup(Class clazz) {
		return (SpacedName)classToSpacedName.get(clazz);
	}
	/**
	 * Returns the class associated with a namespace URI and name
	 * @param uri
	 * @param name
	 * @return
	 */
	public Class lookup(String uri, String name) {
		// A null uri or name throws IllegalArgumentException from SpacedName rather than returning
		// null.
		return lookup(new SpacedName(uri, name));
	}
	/**
	 * Returns the class associated with a spaced name
	 * @param space
	 * @return
	 */
	public Class lookup(SpacedName space) {
		return (Class)spacedNameToClass.get(space);
	}

	/**
	 * Registers the SOAP 1.1 spec namespace and classes, and sets the preferred prefix to 'env:'
	 */
	public void register11() {
		registerPrefix(SOAP11_URI, "env:");
		register(SOAPEnvelope.class, SOAP11_URI, "Envelope");
		register(SOAPFault.class, SOAP11_URI, "Fault");
	}

	/**
	 * Registers the SOAP 1.2 spec namespace and classes, and sets the preferred prefix to 'env:'
	 */
	public void register12() {
		registerPrefix(SOAP12_URI, "env:");
		register(SOAPEnvelope.class, SOAP12_URI, "Envelope");
		register(SOAPFault.class, SOAP12_URI, "Fault");
		register(SOAPCode.class, SOAP12_URI, "Subcode");
		// Registered after Subcode, so SOAPCode serializes as Code; both names still parse to
		// SOAPCode.
		register(SOAPCode.class, SOAP12_URI, "Code");
		register(SOAPReason.class, SOAP12_URI, "Reason");
	}

}
