/*
 * Checked exception that holds only a cause; Exception builds its message from that cause.
 */
package com.solrirel.crypto;

/**
 * Encrypting or decrypting with AesCrypto failed; the cause tells why.
 */
public class CryptoException extends Exception {

    private static final long serialVersionUID = 1L;

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
