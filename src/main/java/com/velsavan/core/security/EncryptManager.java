/*
 * An eagerly built singleton that assembles one ZContentEncryptor and exposes encrypt and decrypt
 * wrappers over it. The encryptor is built from an RSA public key, an RSA private key and an IV
 * string, each obtained by passing an Instituation constant to EncryptUtils.verify. Key-loading
 * failures are printed and yield null keys instead of stopping construction.
 */
package com.velsavan.core.security;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;

import java.security.PrivateKey;
import java.security.PublicKey;

public class EncryptManager {

    private static final String TAG = "ZEN:EncryptManager ->";

    private static final EncryptManager instance = new EncryptManager();

    private final ZContentEncryptor encryptor;

    public static EncryptManager getInstance() {
        return instance;
    }

    /**
     * If building the encryptor throws, the field stays null. The wrappers then hit an exception
     * that their catch blocks turn into null or "{}".
     */
    private EncryptManager() {
        ZContentEncryptor contentEncryptor = null;
        try {
            contentEncryptor = new ZContentEncryptor(getPublicKey(), getPrivateKey(), EncryptUtils.verify(Instituation.I));
        } catch (Exception e) {
            LogTool.e(TAG, e.getMessage());
        }
        encryptor = contentEncryptor;
    }

    private PublicKey getPublicKey() {
        PublicKey pubKey = null;
        try {
            // The Base64 text is decoded with the DEFAULT flag before the bytes go to the key
            // decoder.
            byte[] realPubKeyPKCS1 = Base64.decode(EncryptUtils.verify(Instituation.C), Base64.DEFAULT);
            pubKey = PKCS1ToSubjectPublicKeyInfo.decodePKCS1PublicKey(realPubKeyPKCS1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pubKey;
    }

    private PrivateKey getPrivateKey() {
        PrivateKey priKey = null;
        try {
            priKey = EncryptUtils.loadKey(EncryptUtils.verify(Instituation.P));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return priKey;
    }

    public ZContentEncryptor getContentEncryptor() {
        return encryptor;
    }

    public String encryptContent(String content) {
        try {
            return encryptor.encryptContent(content);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns "{}" on an exception, but passes through the encryptor's own null results unchanged.
     */
    public String decryptJsonObject(JsonObject obj) {
        try {
            return encryptor.decryptJsonObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
    }

}
