/*
 * Config entry whose field type name gets "." plus the business string appended after the normal
 * XML loading. The cast requires the chosen field type to extend FieldTypeBase.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.gui.config.fieldtype.FieldTypeBase;

import org.w3c.dom.Element;

public class CryptoConfigEntry extends ConfigEntry {
    String m_business = null;

    // Constructor
    public CryptoConfigEntry(String strValue, String strBusiness, Element xmlFieldType) {
        super(strValue, xmlFieldType);
        m_business = strBusiness;
    }

	@Override
	protected void loadFieldType(Element xmlFieldType) {
		super.loadFieldType(xmlFieldType);
    	FieldTypeBase base = (FieldTypeBase) m_fieldType;
    	base.setName(m_fieldType.getName() + "." + m_business);
	}
}
