/*
 * Command-line tool that sends its first argument through CryptoService.encPass and prints the
 * result as a KEYSTORE_PASSWORD line to paste into PCFTC.ini; with no argument it prints usage and
 * exits with -1.
 */
package com.galrotia.pcftc;

import com.galrotia.common.crypto.PKCS7.CryptoService;

public class Generate {
    public static void main(String args[]) {
        CryptoService cs = null;
        String strPass = null;

        // test usage
        if (args.length < 1) {
            System.out.println("usage: [PASSWORD]");
            System.exit(-1);
        }

        try {
            cs = new CryptoService();
            strPass = args[0];
            strPass = cs.encPass(strPass);
            System.out.println("Paste the following line into PCFTC.ini");
            System.out.println("KEYSTORE_PASSWORD=" + strPass);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
