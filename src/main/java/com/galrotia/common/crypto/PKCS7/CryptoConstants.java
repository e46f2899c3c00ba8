package com.galrotia.common.crypto.PKCS7;

/**
 * This class contains encryption-related constants needed to support symmetric 
 * algorithms, such as the algorithm used to hide and recover passwords.
 *
 */
public class CryptoConstants 
{
    /* This contains the encoded key for symmetric encoding and decoding for 
     * encrypting and decrypting stored password values. 
     */
    public static String encodedKey = "'BwzGwz&";
}
