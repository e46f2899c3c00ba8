package com.galrotia.pcftc;

/**
 * Unchecked exception for conditions severe enough to abandon normal processing.
 */
public class Bailout extends RuntimeException {

	/**
	 * Creates a bailout without a message
	 */
	public Bailout() {
		// Unchecked, so it passes through methods without throws clauses.
		super();
	}

	/**
	 * Creates a bailout with a message
	 * @param message
	 */
	public Bailout(String message) {
		super(message);
	}

}
