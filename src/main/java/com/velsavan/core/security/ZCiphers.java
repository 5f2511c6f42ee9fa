/*
 * Holds an RSA key pair and a fixed IV string and performs the primitive steps of hybrid
 * encryption. RSA with PKCS#1 padding handles small payloads such as a session key, and AES-CBC
 * with PKCS5 padding handles bulk data. Failures inside the cipher calls are logged or printed and
 * become a null result, or an empty string for md5.
 */
package com.velsavan.core.security;

import com.velsavan.core.LogTool;

import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZCiphers {
    private static final String TAG = "ZEN:Encrypt ->";

    private static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5PADDING";

    final String aesInitVector;
    final PublicKey publicKey;
    final PrivateKey privateKey;

    public ZCiphers(PublicKey publicKey, PrivateKey privateKey, String aesInitVector) {
        this.aesInitVector = aesInitVector;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public byte[] rsaPrivateDecrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogTool.e(TAG, "Failed to initialize RSA cipher" + e.getMessage());
        }
        return null;
    }

    /**
     * RSA with PKCS#1 v1.5 padding accepts at most the key size in bytes minus 11, e.g. 245 bytes
     * for a 2048-bit key. A 16-byte AES key fits easily; larger input makes doFinal throw and
     * gives null.
     */
    public byte[] rsaPublicEncrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogTool.e(TAG, "Failed to encrypt via RSA: " + e.getMessage());
        }
        return null;
    }

    /**
     * The IV string is turned into bytes with the default charset, and AES-CBC needs exactly 16
     * bytes. Any other length makes init throw, and the static overload returns null.
     */
    public byte[] aesEncrypt(byte[] secret, byte[] data) {
        return aesEncrypt(secret, aesInitVector.getBytes(), data);
    }

    public byte[] aesDecrypt(byte[] secret, byte[] data) {
        return aesDecrypt(secret, aesInitVector.getBytes(), data);
    }

    /**
     * The key length picks the AES variant: 16, 24 or 32 bytes give AES-128, -192 or -256. PKCS5
     * padding rounds the output up to the next multiple of 16, e.g. 20 bytes in give 32 out.
     */
    public static byte[] aesEncrypt(byte[] secret, byte[] aesInitVector, byte[] data) {
        byte[] raw = null;
        try {
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(secret, "AES"),
                    new IvParameterSpec(aesInitVector));
            raw = cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return raw;
    }

    /**
     * A wrong key or corrupted input usually fails the padding check in doFinal, which yields null
     * here.
     */
    public static byte[] aesDecrypt(byte[] secret, byte[] aesInitVector, byte[] data) {
        byte[] raw = null;
        try {
            Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(secret, "AES"),
                    new IvParameterSpec(aesInitVector));
            raw = cipher.doFinal(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return raw;
    }

    /**
     * Gives the 32-character lowercase hex of the MD5 of the text's default-charset bytes. Each
     * byte is formatted as two uppercase digits and the whole string is lower-cased at the end,
     * e.g. 0xAB becomes "ab".
     */
    public static String md5(String data) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(data.getBytes());
            byte[] bytes = digest.digest();
            for (byte aByte : bytes) {
                sb.append(String.format("%02X", aByte));
            }
            return sb.toString().toLowerCase();
        } catch (Exception e) {
            LogTool.e("Utils", e.getMessage());
            return "";
        }
    }

}
