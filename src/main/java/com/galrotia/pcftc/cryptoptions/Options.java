/*
 * Marker interface with no members, implemented by EncryptOptions.
 */
package com.galrotia.pcftc.cryptoptions;

public interface Options
{
}
