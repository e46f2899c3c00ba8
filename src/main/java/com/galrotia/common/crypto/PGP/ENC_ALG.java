/*
 * Pairs two symmetric cipher choices with their Bouncy Castle algorithm tags, returned as plain
 * ints through value().
 */
package com.galrotia.common.crypto.PGP;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;

public enum  ENC_ALG
{
    TRIPLE_DES(SymmetricKeyAlgorithmTags.TRIPLE_DES),
    BLOWFISH(SymmetricKeyAlgorithmTags.BLOWFISH);
    
    private final int iValue;
    
    ENC_ALG(int iValue)
    {
        this.iValue = iValue;
    }
    
    public int value()
    {
        return this.iValue;
    }
}
