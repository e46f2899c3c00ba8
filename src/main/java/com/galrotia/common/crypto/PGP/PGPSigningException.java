/*
 * Reports signing failures as a PGPException; its package-private constructors let only classes in
 * this package create one, optionally keeping a cause.
 */
package com.galrotia.common.crypto.PGP;

import org.bouncycastle.openpgp.PGPException;

public class PGPSigningException extends PGPException
{
   private static final long serialVersionUID = 1L;

   PGPSigningException(String strMsg)
   {
      super(strMsg);
   }
   
   PGPSigningException(String strMsg, Exception e)
   {
      super(strMsg, e);
   }
}
