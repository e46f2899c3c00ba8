package com.galrotia.common.crypto.PGP;

public enum HASH_ALG 
{
    SHA1(2);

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
