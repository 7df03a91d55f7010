// Stand-in for the absent com.vmware.vcde.crypto type CryptoService: only the members this project calls.
package com.vmware.vcde.crypto;

/**
 * Reversible encryption and salted one-way hashing of secrets.
 */
public interface CryptoService {
   char[] encrypt(char[] clearText);

   char[] decrypt(char[] cipherText);

   char[] computeHash(char[] clearText);

   /** Whether the clear text matches a hash made by computeHash; false when either is null. */
   boolean checkHash(char[] clearText, char[] hash);
}
