package com.galrotia.common.crypto.PGP;

public enum  ENC_ALG
{
    TRIPLE_DES(2),
    BLOWFISH(4);
    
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
