/*
 * Holds the client version tag sent as Client-Version; main prints it.
 */
package com.galrotia.pcftc;

public class Version
{
  public static final String CVS_TAG = "V02B000b0119";
  public static void main( String[] args ) {
    System.out.println( Version.class.getName() + " version " + CVS_TAG );
  }
}
