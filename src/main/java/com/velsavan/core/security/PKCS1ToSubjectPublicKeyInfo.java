package com.velsavan.core.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * Wraps a PKCS#1 RSAPublicKey (DER) in an X.509 SubjectPublicKeyInfo so KeyFactory can read it.
 */
class PKCS1ToSubjectPublicKeyInfo {
    /** DER of AlgorithmIdentifier { rsaEncryption (1.2.840.113549.1.1.1), NULL }. */
    private static final byte[] RSA_ALGORITHM_ID = {
            0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    static PublicKey decodePKCS1PublicKey(byte[] pkcs1Der) throws GeneralSecurityException {
        ByteArrayOutputStream bitString = new ByteArrayOutputStream();
        // BIT STRING with no unused bits, holding the PKCS#1 key
        bitString.write(0x03);
        writeLength(bitString, pkcs1Der.length + 1);
        bitString.write(0x00);
        bitString.write(pkcs1Der, 0, pkcs1Der.length);

        ByteArrayOutputStream spki = new ByteArrayOutputStream();
        spki.write(0x30);
        writeLength(spki, RSA_ALGORITHM_ID.length + bitString.size());
        spki.write(RSA_ALGORITHM_ID, 0, RSA_ALGORITHM_ID.length);
        spki.write(bitString.toByteArray(), 0, bitString.size());

        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.toByteArray()));
    }

    /**
     * DER length: short form below 128, else 0x80 | byte count followed by the big-endian bytes.
     */
    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int bytes = length > 0xffff ? 3 : (length > 0xff ? 2 : 1);
        out.write(0x80 | bytes);
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(length >> (8 * i));
        }
    }
}
