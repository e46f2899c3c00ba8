/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.galrotia.pcftc.gui.config;

public class PasswordControl {
}
