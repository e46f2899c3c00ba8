/*
 * Holds the single SHA-1 hash choice and returns its Bouncy Castle tag from value().
 */
package com.galrotia.common.crypto.PGP;

import org.bouncycastle.bcpg.HashAlgorithmTags;

public enum HASH_ALG 
{
    SHA1(HashAlgorithmTags.SHA1);

    private final int iValue;
    
    HASH_ALG(int iValue)
    {
        this.iValue = iValue;
    }
    
    public int value()
    {
        return this.iValue;
    }
}
