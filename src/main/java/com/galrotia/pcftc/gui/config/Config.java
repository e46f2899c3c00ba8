package com.galrotia.pcftc.gui.config;

import com.galrotia.pcftc.PasswordUtil;
import com.galrotia.pcftc.gui.security.ConfigPasswordDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds onto configuration properties.  This is an in-memory repository that gets persisted
 * to a file in some secure manner.  The persisted repository always contains the current
 * set of fields only. For example, if we deleted businesses, then the extra crypto fields associated
 * with them will no longer be persisted.
 *
 * In the fields definitions list, a description of the field is found
 */
public class Config
{
   /**
    * Key prefix for crypto settings on the send side.
    */
   public final static String ENCRYPT_INIT_KEY = "send_encrypt_";
   public final static String DECRYPT_INIT_KEY = "receive_decrypt_";

   // links to our Displayer
   protected Display m_display = null;

   //current password
   protected String m_password = null;

   //if password has been changed, this holds the new one
   protected String m_newPassword = null;

   //true if we have initialized successfully
   protected boolean m_initialized = false;

   //Path to the configuration file
   protected String m_configFilePath = null;

   //The configuration file
   protected ConfigFile m_configFile = null;

   //Holds on to configuration entries, including the original parse based on field definitions, as well
   //as overridden settings from persisted config parameters
   protected Map<String,ConfigEntry> m_config = null;

   //Holds on to field definitions for crypto fields (requires creation of a field for each business)
   protected Map<String,Element> m_cryptoFieldDefs = null;
   
   //Holds on to list of businesses configured
   protected ArrayList<String> m_businesses = null;
   
   //Holds on to all distribution list names
   protected ArrayList<String> m_distributionLists = null;

   /**
    * Nothing is read here. A null configPath keeps the ConfigFile's own default path once load()
    * runs.
    */
   public Config(Display display, String configPath)
   {
      m_display = display;
      m_configFilePath = configPath;
   }

   public void setBusinesses(ArrayList<String> businesses)
   {
      m_businesses = businesses;
   }

   public void setDistributionLists(ArrayList<String> distLists)
   {
      m_distributionLists = distLists;
   }

   /**
    * Prompts with a dialog only while no password is held. If the dialog yields null, the next
    * call prompts again.
    */
   public String getPassword()
   {
       if ( m_password == null)
       {
          Shell shell = new Shell(m_display);
          ConfigPasswordDialog dialog = new ConfigPasswordDialog(shell);
          dialog.open();
          shell.dispose();
          m_password = dialog.getPassword();
       }
       return m_password;
   }

   //returns the password without stalling for a call
   //for a user
   public String getPasswordValue()
   {
      return m_password;
   }

   /**
    * A null password clears the held value without stamping a new expiration date. The stamp only
    * takes effect if "expirationDate4Password" is a field defined in PCConfig.xml, because
    * setValue ignores unknown keys.
    */
   public void setPassword(String password)
   {
      if ( password != null )
      {
    	  // If an attempt to set the password to null, we don't want to reset
    	  // the expiration date to today -- when it has not been set yet.
    	  String expirationDate = PasswordUtil.generateExpirationDateString();
    	  setValue("expirationDate4Password", expirationDate);
      }

      m_password = password;
   }

   /**
    * Unlike setPassword, this always stamps the expiration date and passes the password to the
    * config file. It needs load() to have run, so that m_configFile exists.
    */
   public void changePassword(String password)
   {
	      String expirationDate = PasswordUtil.generateExpirationDateString();
	      setValue("expirationDate4Password", expirationDate);

	      m_password = password;

	      m_configFile.setNewPassword(password);   
   }

   //returns true once load() has completed successfully
   public boolean isInitialized()
   {
      return m_initialized;
   }

   public boolean isSecure()
   {
      return m_configFile.isSecure();
   }

   public void secure(boolean secure)
   {
      m_configFile.secure(secure);
   }

   /**
    * Returns null both for an unknown key and for a known entry with no value.
    */
   public String getValue(String key)
   {
      String value = null;
      ConfigEntry entry = m_config.get(key);

      if ( entry != null )
      {
    	 value = entry.getValue();
      }

      return value;
   }
   
   /**
    * Keys not already in m_config are dropped silently. Use the three-argument overload to add
    * one.
    */
   public void setValue(String key, String value)
   {
	   ConfigEntry entry = m_config.get(key);
	   
	   if(entry != null)
	   {
		   entry.setValue(value);
	   }
   }

   //Sets the value on an existing entry, or stores the given entry
   //when the key is not known yet (e.g. keys not defined in PCConfig.xml)
   protected void setValue(String key, String value, ConfigEntry entry)
   {
	   ConfigEntry oldEntry = m_config.get(key);
	   
	   if(oldEntry != null)
	   {
		   oldEntry.setValue(value);
	   }
	   else
	   {
		   // The given entry is stored as is. The value argument is not applied to it, so the
		   // entry must already carry it.
		   m_config.put(key, entry);  
	   }  
   }

   public ConfigEntry get( String key )
   {
      return m_config.get(key);
   }

   //Gives access to all configuration entries
   public Map<String,ConfigEntry> getConfig()
   {
	   // This is the live map, so changes made through it are written by persist().
	   return m_config;
   }
   
   /**
    * Only valid after loadCryptoFields(); before that m_cryptoFieldDefs is null.
    */
   public Element getCryptoFieldDef( String key )
   {
		return m_cryptoFieldDefs.get(key);
   }
   
   /**
    * Writes every entry in m_config to the config file, then saves. A null value is written as an
    * empty string. The result is whatever save() reports.
    */
   public boolean persist()
   {
	   boolean success = false;
	   
	   //put all current config values to persisted properties
	   Set<String> keys = m_config.keySet();
	   
	   Iterator<String> i = keys.iterator();
	   while(i.hasNext())
	   {
		   String key = i.next();
		   ConfigEntry temp = m_config.get(key);
		   String value = temp.getValue();
		   //Handle null values before calling setValue
		   if(value == null)
		   {
			   value = "";
		   }
		   
		   m_configFile.setValue(key, value);
	   }
	   
	   success = m_configFile.save();
	   
	   return success;
   }

   public void load() throws ParserConfigurationException, SAXException, IOException
   {
         //this is the secure file handler
         m_configFile = new ConfigFile(this);
         // Order matters: the file must be opened before loadGeneralFields() reads its persisted
         // properties. m_initialized stays false if any step throws.
         if ( m_configFilePath != null )
            m_configFile.setFilePath(m_configFilePath);
         m_configFile.open();
         loadGeneralFields();
         m_initialized = true;
   }

   protected void loadGeneralFields() throws ParserConfigurationException, SAXException, IOException
   {
      // m_config is replaced, not cleared. Crypto entries added by loadCryptoFields() are lost if
      // this runs again, so that call must follow it.
      m_config = new HashMap<String,ConfigEntry>();
      String strName = null;
      String strPersistedValue = null;

      //get our persisted config file
      Properties currentPersistedConfig = m_configFile.getConfig();

      // Resolved against the process working directory.
      File configXMLFile = new File( "../system/uiResources/PCConfig.xml" );
      
      // A missing file is only logged; the parse below then throws.
      if(! configXMLFile.exists())
      {
    	  System.out.println("PCCONFIG.XML does not exist");
      }
      
      //Load PCConfig.xml
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true); // never forget this!
      // Turning off external general and parameter entities keeps the parser from pulling in other
      // files or URLs named in the XML.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse( configXMLFile );

      Element configElement = document.getDocumentElement();

      //Retrieve all general fields in PCConfig.xml
      NodeList generalFields = configElement.getElementsByTagName("field");
      
      for(int i = 0; i < generalFields.getLength(); i++)
      {
         Element temp = (Element)generalFields.item(i);
         strName = temp.getAttribute("name");
         // Null when the property was never persisted. The entry is still created from its
         // definition.
         strPersistedValue = currentPersistedConfig.getProperty(strName);
         
         ConfigEntry entry = new ConfigEntry(strPersistedValue, temp );
         // If a field name appears twice, the later definition replaces the earlier one.
         m_config.put(strName, entry);
      }
   }

   /**
    * Needs load() and a non-null business list from setBusinesses(). Each crypto field gets one
    * entry per business, keyed as name.business; for example, field "pubKey" and business "B1"
    * give "pubKey.B1".
    */
   public void loadCryptoFields() throws ParserConfigurationException, SAXException, IOException
   {
      m_cryptoFieldDefs = new HashMap<String,Element>();
      String strPersistedValue = null;

      //get our persisted config file
      Properties currentPersistedConfig = m_configFile.getConfig();

      File configXMLFile = new File( "../system/uiResources/PCCryptoConfigFields.xml" );
      
      //Load PCCryptoConfigFields.xml
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true); // never forget this!
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document document = builder.parse( configXMLFile );

      Element configElement = document.getDocumentElement();

      //Retrieve all crypto field in PCCryptoConfigFields.xml
      NodeList cryptoFields = configElement.getElementsByTagName("field");
      for(int i = 0; i < cryptoFields.getLength(); i++)
      {
         Element temp = (Element)cryptoFields.item(i);
         String strNameRoot = temp.getAttribute("name");
         // Definitions are kept by root name even when no business has a value, so
         // getCryptoFieldDef can still supply them.
         m_cryptoFieldDefs.put(strNameRoot, temp);

         //assume a dependency on business list, for each business, load a field for each of the configuration properties
         //
         //foreach business, extract field values - distinction is in fact that the field exists in PCCryptoConfigFields.xml
         //and has a value in the properties file.  The presence of crypto settings for a business is
         //done by storing either the pub key or private key for a business, so check this in the properties file.
         //Find all defined fields with the right key present.  We now have to look up every crypto
         //field in config list for each business, and do it by (name.business)
         for(int j = 0; j < m_businesses.size(); j++)
         {
            String strName = strNameRoot + "." + m_businesses.get(j);

            strPersistedValue = currentPersistedConfig.getProperty(strName);
            // Missing, empty or whitespace-only values create no entry. That is how a business
            // without crypto settings is recognised.
            if ( strPersistedValue != null && !strPersistedValue.trim().equalsIgnoreCase("") )
            {
               ConfigEntry entry = new ConfigEntry(strPersistedValue, temp );
               m_config.put(strName, entry);
            }
         }
      }
   }
}
