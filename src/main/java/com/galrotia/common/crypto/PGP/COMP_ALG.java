/*
 * Enumerates three compression choices, each carrying the Bouncy Castle integer tag that value()
 * hands to OpenPGP calls.
 */
package com.galrotia.common.crypto.PGP;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;

public enum  COMP_ALG
{
    UNCOMPRESSED(CompressionAlgorithmTags.UNCOMPRESSED),
    ZIP(CompressionAlgorithmTags.ZIP),
    ZLIB(CompressionAlgorithmTags.ZLIB);

    private final int iValue;
    
    COMP_ALG(int iValue)
    {
        this.iValue = iValue;
    }
    
    public int value()
    {
        return this.iValue;
    }
}
