/*
 * Turns a string into URL-safe Base64 AES ciphertext and back, using AES in CBC mode with PKCS5
 * padding. The key comes from PBKDF2 over the constant password and salt fields. Both encrypt and
 * decrypt derive the key again on every call and use the same fixed 16-byte IV. Text encrypted
 * here can therefore be read back only with these same constants. Any failure, from a bad
 * algorithm name to bad input, reaches the caller wrapped in a CryptoException.
 */
package com.solrirel.crypto;

import java.security.Key;
import java.security.spec.KeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCrypto {

    /**
     * Used for both directions, so the bytes that are encrypted and the bytes that are decoded
     * after decryption match.
     */
    static final String CHARSET_NAME = "UTF-8";

    private static final String KEY_PASSWORD = "<KEY_PASSWORD>";
    private static final String KEY_SALT = "<KEY_SALT>";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String data) throws CryptoException {
        try {
            Key derivedKey = deriveKey();
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // CBC needs an IV of exactly one AES block, 16 bytes, and decrypt must build the same
            // bytes to get the plaintext back.
            byte[] ivBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            cipher.init(Cipher.ENCRYPT_MODE, derivedKey, new IvParameterSpec(ivBytes));
            // PKCS5 padding always adds bytes up to the next multiple of 16, so a 5-byte string
            // gives 16 bytes and a 16-byte string gives 32.
            byte[] cryptedData = cipher.doFinal(data.getBytes(CHARSET_NAME));
            // The URL alphabet uses '-' and '_' in place of '+' and '/', and '=' padding is kept,
            // so 16 bytes become 24 characters.
            String encodedData = Base64.getUrlEncoder().encodeToString(cryptedData);
            return encodedData;
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    public static String decrypt(String encodedData) throws CryptoException {
        try {
            Key derivedKey = deriveKey();
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            byte[] ivBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            cipher.init(Cipher.DECRYPT_MODE, derivedKey, new IvParameterSpec(ivBytes));
            // Must use the URL decoder to match encrypt; input containing '+' or '/' makes decode
            // throw IllegalArgumentException, which is wrapped below.
            byte[] cryptedData = Base64.getUrlDecoder().decode(encodedData);
            // doFinal checks and strips the padding, so a wrong key or altered data usually fails
            // here with BadPaddingException.
            byte[] decryptedData = cipher.doFinal(cryptedData);
            String decodedData = new String(decryptedData, CHARSET_NAME);
            return decodedData;
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }

    private static Key deriveKey() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // 65536 iterations and a 256-bit output give an AES-256 key; the salt bytes use the
        // platform default charset, not CHARSET_NAME.
        KeySpec spec = new PBEKeySpec(KEY_PASSWORD.toCharArray(), KEY_SALT.getBytes(), 65536, 256);
        SecretKey key = factory.generateSecret(spec);
        // Re-wraps the raw derived bytes as an "AES" key, because the factory's key carries the
        // PBKDF2 algorithm name and not the cipher's.
        SecretKeySpec secret = new SecretKeySpec(key.getEncoded(), "AES");
        return secret;
    }

    private AesCrypto() {
        //Suppress default constructor to prevent instantiation.
    }
}
