package com.galrotia.common.saxsoap;

/**
 * Spaced name, ie. namespace URI and short name, for XML namespace-enabled xml
 */
public class SpacedName {

	private String uri;
	private String name;

	/**
	 * Constructs a new SpacedName from a namespace URI and a short name
	 * @param uri
	 * @param name
	 */
	public SpacedName(String uri, String name) {
		// Nulls are rejected here so equals and hashCode can use both fields without checks.
		if (uri == null)
			throw new IllegalArgumentException("URI must be non-null");
		if (name == null)
			throw new IllegalArgumentException("Name must be non-null");
		this.uri = uri;
		this.name = name;
	}

	/**
	 * Returns this SpacedName's namespace URI
	 * @return
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Returns this SpacedName's short name
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * Test for equality
	 */
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof SpacedName))
			return false;
		SpacedName space = (SpacedName)obj;
		return (uri.equals(space.uri) && name.equals(space.name));
	}

	/**
	 * Does not violate contracts of equals
	 */
	public int hashCode() {
		// Equal uri and name give equal hashes, as equals requires.
		return uri.hashCode() ^ name.hashCode();
	}
}
