package com.galrotia.common.crypto.PGP;

public enum  COMP_ALG
{
    UNCOMPRESSED(0),
    ZIP(1),
    ZLIB(2);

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
