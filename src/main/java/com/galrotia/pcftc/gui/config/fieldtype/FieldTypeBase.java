/*
 * Stores the name, default text, description and required flag shared by field types and returns
 * them for FieldType. The name alone can be changed later.
 */
package com.galrotia.pcftc.gui.config.fieldtype;

public abstract class FieldTypeBase implements FieldType {
	protected String m_strName = null;
	protected String m_strDefaultStringValue = null;
	protected String m_strDescription = null;
	protected boolean m_blnIsRequired = false;
	
	public FieldTypeBase(String strName, String strDefaultStringValue, String strDescription,
						 boolean blnIsRequired){
		m_strName = strName;
		m_strDefaultStringValue = strDefaultStringValue;
		m_strDescription = strDescription;
		m_blnIsRequired = blnIsRequired;
	}
	
	public String getDefaultStringValue(){
		return m_strDefaultStringValue;
	}

	public String getDescription(){
		return m_strDescription;
	}
	
	public String getName(){
		return m_strName;
	}
	
	public void setName(String name) {
		m_strName = name;
	}
	
	public boolean isRequired(){
		return m_blnIsRequired;
	}
	
	public boolean validate(String strValue){
		boolean blnRetVal = false;
		// Only a required field with non-null, non-empty text passes. For example, validate("5")
		// on a field not required returns false.
		if (m_blnIsRequired && strValue != null && !strValue.equals("")){
			blnRetVal = true;
		}
		
		return blnRetVal;
	}
}
