package com.galrotia.common.crypto.SSL;

/**
 * Extends Error rather than Exception, so callers need not declare or catch it.
 */
public class AuthSSLInitializationError extends Error
{
   public AuthSSLInitializationError()
   {
   }

   /**
    * Creates a new AuthSSLInitializationError with the specified message
    * string.
    *
    * @param message The exception detail message
    */
   public AuthSSLInitializationError(String message)
   {
      super(message);
   }
}
