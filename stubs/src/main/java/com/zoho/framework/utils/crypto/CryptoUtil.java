// Stand-in for the help-desk server's framework: encrypts and decrypts configuration values
// with the installed implementation (AES-256 by default).
package com.zoho.framework.utils.crypto;

public class CryptoUtil {

    private static EnDecryptAES256Impl instance = new EnDecryptAES256Impl();

    public static void setEnDecryptInstance(EnDecryptAES256Impl impl) {
        instance = impl;
    }

    public static String encrypt(String plainText) {
        return instance.encrypt(plainText, EnDecryptAES256Impl.DEFAULT_KEY_NAME);
    }

    public static String encrypt(String plainText, String keyName) {
        return instance.encrypt(plainText, keyName);
    }

    public static String decrypt(String cipherText) {
        return instance.decrypt(cipherText, EnDecryptAES256Impl.DEFAULT_KEY_NAME);
    }

    public static String decrypt(String cipherText, String keyName) {
        return instance.decrypt(cipherText, keyName);
    }
}
