package com.velsavan.core.security;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

class EncryptUtils {

    /**
     * Would reveal the text hidden in an Instituation constant. No key material is held in this
     * build, so this always throws and the callers' catch blocks take over.
     */
    static String verify(byte[] secret) throws GeneralSecurityException {
        throw new GeneralSecurityException("no key material in this build");
    }

    /**
     * Loads an RSA private key from Base64 PKCS#8 text.
     */
    static PrivateKey loadKey(String key) throws GeneralSecurityException {
        byte[] der = Base64.decode(key, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
