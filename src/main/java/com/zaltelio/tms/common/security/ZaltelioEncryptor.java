package com.zaltelio.tms.common.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding 암호화. AES 키는 키 문자열의 SHA-256, IV 는 그 키의 SHA-256 앞 16 byte.
 * IV 가 고정이므로 같은 평문은 같은 암호문이 된다 (암호화된 email/phone 으로 중복 제거와 조회를 하기 위해).
 * 결과는 Base64 문자열; urlSafe 가 true 면 URL-safe Base64 (padding 없음).
 */
public final class ZaltelioEncryptor {

    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private ZaltelioEncryptor() {
    }

    public static String encrypt(String plain, String key, boolean urlSafe) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // URL-safe output drops '=' padding and standard output keeps it; decrypt needs the
            // same urlSafe flag.
            Base64.Encoder encoder = urlSafe ? Base64.getUrlEncoder().withoutPadding() : Base64.getEncoder();
            return encoder.encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            // Checked crypto errors are rethrown unchecked, so encrypt declares no exceptions,
            // unlike decrypt.
            throw new IllegalStateException("encrypt error", e);
        }
    }

    static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        // A null key is rejected before hashing.
        if (key == null) {
            throw new IllegalArgumentException("encryption key is null");
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // SHA-256 gives 32 bytes, so the AES key is always 256 bits whatever the length of the key
        // string.
        byte[] aesKey = sha256.digest(key.getBytes(StandardCharsets.UTF_8));
        // The IV is hashed from the derived key, not from the key string. Changing either
        // derivation step makes every stored value fail to decrypt.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aesKey), 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
