package com.velsavan.core.security;

/**
 * Holders of the hidden key material (I: AES IV, C: RSA public key, P: RSA private key). This build
 * carries none, so EncryptUtils.verify yields no key and EncryptManager runs without an encryptor.
 */
final class Instituation {
    static final byte[] I = new byte[0];
    static final byte[] C = new byte[0];
    static final byte[] P = new byte[0];

    private Instituation() {
    }
}
