/*
 * Holds one configuration value together with a field type built from an XML field description.
 * The constructor stores the value and then reads the element's name, type, required flag, default
 * and description to choose a boolean, integer or string field type. isValid asks that type to
 * validate the current value. A null or empty value is replaced by the XML default during
 * construction.
 */
package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.gui.config.fieldtype.BooleanFieldType;
import com.galrotia.pcftc.gui.config.fieldtype.FieldType;
import com.galrotia.pcftc.gui.config.fieldtype.IntegerFieldType;
import com.galrotia.pcftc.gui.config.fieldtype.StringFieldType;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigEntry {

	protected String m_strValue = null;
	protected FieldType m_fieldType = null;

	// Constructor
	public ConfigEntry(String strValue, Element xmlFieldType) {
		m_strValue = strValue;
		// loadFieldType must run after m_strValue is set, because it reads that value to decide
		// whether the default replaces it.
		loadFieldType(xmlFieldType);
	}

	public String getValue() {
		return m_strValue;
	}

	public void setValue(String strValue) {
		m_strValue = strValue;
	}

	public FieldType getFieldType() {
		return m_fieldType;
	}

	public boolean isValid() {
		return m_fieldType.validate(m_strValue);
	}

	protected void loadFieldType(Element xmlFieldType) {
		String strName = xmlFieldType.getAttribute("name");
		String strType = xmlFieldType.getAttribute("type");
		String strIsRequired = xmlFieldType.getAttribute("required");
		// Boolean.valueOf gives true only for "true" in any letter case, so a missing attribute,
		// which getAttribute returns as an empty string, makes the field not required.
		boolean isRequired = Boolean.valueOf(strIsRequired);

		// Get the default value from XML
		String strDefaultValue = "";
		NodeList defaultNodes = xmlFieldType.getElementsByTagName("default");
		// Only the first default element is read, and at least one must exist because item(0) is
		// used without a check; only its first child node supplies the text.
		Node defaultNode = defaultNodes.item(0);
		if (defaultNode.hasChildNodes()) {
			strDefaultValue = defaultNode.getFirstChild().getNodeValue();
		}
		// Example: an entry built with "" and an XML default of "25" ends up holding "25", while a
		// value of "7" is kept as is.
		if (m_strValue == null || m_strValue.equals("")) {
			m_strValue = strDefaultValue;
		}

		// Get the description from XML
		String strDescription = "";
		NodeList descriptionNodes = xmlFieldType.getElementsByTagName("description");
		Node descriptionNode = descriptionNodes.item(0);
		if (descriptionNode.hasChildNodes()) {
			strDescription = descriptionNode.getFirstChild().getNodeValue();
		}

		// The type attribute is compared with fully qualified class names such as
		// java.lang.Boolean, so any other or missing type falls back to a string field.
		if (Boolean.class.getName().equals(strType)) {
			m_fieldType = new BooleanFieldType(strName, strDefaultValue, strDescription, isRequired);
		} else if (Integer.class.getName().equals(strType)) {
			m_fieldType = new IntegerFieldType(strName, strDefaultValue, strDescription, isRequired);
		} else {
			m_fieldType = new StringFieldType(strName, strDefaultValue, strDescription, isRequired);
		}

	}

}
