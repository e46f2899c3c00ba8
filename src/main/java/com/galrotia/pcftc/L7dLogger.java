/*
 * Wraps a log4j Logger so that callers log by message key. The key is looked up in an optional
 * ResourceBundle set after construction, and its parameters are filled in with MessageFormat. With
 * no bundle, or no entry for the key, the key itself is logged as the message. A missing entry
 * also logs an error naming the key.
 */
package com.galrotia.pcftc;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class L7dLogger {
    private final Logger logger;
    private ResourceBundle bundle;

    public L7dLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public ResourceBundle getResourceBundle() {
        return bundle;
    }

    public void setResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public void l7dlog(Level level, String key, Object[] params, Throwable t) {
        String pattern = this.getResourceBundleString(key);
        String msg;
        // Params are applied only to a bundle pattern; a key used as the fallback message is
        // logged unformatted.
        if (pattern == null) {
            msg = key;
        }
        else {
            // The pattern "Bad file {0}" with params {"a.mfs"} gives "Bad file a.mfs".
            msg = MessageFormat.format(pattern, params);
        }

        logger.log(level, msg, t);
    }

    public void l7dlog(Level level, String key, Throwable t) {
        String msg = this.getResourceBundleString(key);
        if (msg == null) {
            msg = key;
        }
        logger.log(level, msg, t);
    }

    /**
     * Returns null both when no bundle is set and when the key is absent, and logs an error only
     * in the second case.
     */
    protected String getResourceBundleString(String key) {
        if (bundle == null) {
            return null;
        }

        try {
            return bundle.getString(key);
        }
        catch (MissingResourceException mre) {
                logger.error("No resource is associated with key \""+key+"\".");
                return null;
        }
    }

    public String getName() {
        return logger.getName();
    }
    
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();	  
  }
  public void debug(String message) {
    logger.debug(message);	  
  }
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();	  
  }
  public boolean isEnabledFor(Level level) {
    return logger.isEnabled(level);
  }
  
  public void log (String FQCN, Level level, Object message, Throwable t) {
    logger.log(level, message, t);  
  }
}
