/*
 * Packs text into a JSON envelope and back using hybrid encryption. A fresh 16-byte AES key
 * encrypts the content, the RSA public key encrypts that AES key, and a CRC32 over both
 * ciphertexts lets the receiver detect damaged data before decrypting. The two ciphertexts are
 * stored as Base64 under "content" and "key", with the checksum under "crc". Decryption reverses
 * these steps with the RSA private key.
 */
package com.velsavan.core.security;

import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.zip.CRC32;

public class ZContentEncryptor {
    private static final String TAG = "ZEN:Encryptor ->";

    final private SecureRandom random = new SecureRandom();
    private final ZCiphers ciphers;

    /**
     * A failed ZCiphers construction leaves ciphers null, and both public methods check for that
     * and answer "{}".
     */
    public ZContentEncryptor(PublicKey publicKey, PrivateKey privateKey, String aesInitVector) {
        ZCiphers cipher = null;
        try {
            cipher = new ZCiphers(publicKey, privateKey, aesInitVector);
        } catch (Exception e) {
            LogTool.e(TAG, e.getMessage());
        }
        ciphers = cipher;
    }

    public ZCiphers getCiphers() {
        return ciphers;
    }

    public String encryptContent(String content) {
        if (ciphers == null) {
            LogTool.e(TAG, "encryptContent, return empty, invalid encryptor");
            return "{}";
        }

        JsonObject wrapper = new JsonObject();
        byte[] aesKey = new byte[16];
        // A new key on each call means identical content gives different envelopes. Only the
        // RSA-wrapped copy of the key travels with the data.
        random.nextBytes(aesKey);
        byte[] encryptedContent = ciphers.aesEncrypt(aesKey, content.getBytes());
        byte[] encryptedKey = ciphers.rsaPublicEncrypt(aesKey);
        // The checksum covers content bytes then key bytes, and decryptJsonObject must use the
        // same order to match. getValue lies in 0..4294967295, so it is stored as a long.
        CRC32 crc = new CRC32();
        crc.update(encryptedContent);
        crc.update(encryptedKey);
        long checkSum = crc.getValue();
        wrapper.addProperty("content", Base64.encodeToString(encryptedContent, Base64.NO_WRAP));
        wrapper.addProperty("key", Base64.encodeToString(encryptedKey, Base64.NO_WRAP));
        wrapper.addProperty("crc", checkSum);
        return wrapper.toString();
    }

    public String decryptJsonObject(JsonObject wrapper) {
        if (ciphers == null) {
            LogTool.e(TAG, "decryptJsonObject, return empty, invalid encryptor");
            return "{}";
        }

        try {
            // A missing field gives null, unlike the "{}" returned when no ciphers exist.
            if (!wrapper.has("content") || !wrapper.has("crc") || !wrapper.has("key")) {
                return null;
            }
            String encodedContent = wrapper.get("content").getAsString();
            String encodedKey = wrapper.get("key").getAsString();
            byte[] encryptedContent = Base64.decode(encodedContent, Base64.DEFAULT);
            byte[] encryptedKey = Base64.decode(encodedKey, Base64.DEFAULT);
            CRC32 crc = new CRC32();
            crc.update(encryptedContent);
            crc.update(encryptedKey);
            long checkSum = crc.getValue();
            long expectedChecksum = wrapper.get("crc").getAsLong();
            if (checkSum != expectedChecksum) {
               Log.i(TAG, "CRC check failed!");
                return null;
            }
            // If RSA decryption fails, aesKey is null and aesDecrypt returns null. new String then
            // throws, and the catch returns null.
            byte[] aesKey = ciphers.rsaPrivateDecrypt(encryptedKey);
            byte[] decrypted = ciphers.aesDecrypt(aesKey, encryptedContent);

            return new String(decrypted, "UTF-8");
        } catch(Exception ex) {
            ex.printStackTrace();
            LogTool.e(TAG, "Failed to decrypt json object:" + wrapper.toString());
        }
        return null;
    }
}
