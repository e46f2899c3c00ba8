/*
 * Field type that passes its four constructor values to FieldTypeBase, but its validate returns
 * false for every input.
 */
package com.galrotia.pcftc.gui.config.fieldtype;

public class BooleanFieldType extends FieldTypeBase {

	public BooleanFieldType(String strName, String strDefaultStringValue, String strDescription,
			boolean blnIsRequired) {
		super(strName, strDefaultStringValue, strDescription, blnIsRequired);
	}

	@Override
	public boolean validate(String strValue) {
		boolean blnRetVal = false;
		
		return blnRetVal;
	}
	
}
