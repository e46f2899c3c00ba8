/*
 * Describes a named setting with default text, a description, a required flag and validation.
 */
package com.galrotia.pcftc.gui.config.fieldtype;

public interface FieldType {
	public String getDefaultStringValue();
	public String getDescription();
	public String getName();
	public boolean isRequired();
	public boolean validate(String strValue);
}
