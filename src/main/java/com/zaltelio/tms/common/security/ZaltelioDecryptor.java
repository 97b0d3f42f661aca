/*
 * Decrypts a string: it trims surrounding whitespace, decodes the Base64, decrypts with the AES
 * cipher that ZaltelioEncryptor builds from the key, and decodes the result as strict UTF-8.
 */
package com.zaltelio.tms.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * ZaltelioEncryptor 의 역. 잘못된 Base64, 잘못된 키나 평문(UTF-8 이 아닌 결과)은 예외를 던진다.
 */
public final class ZaltelioDecryptor {

    private ZaltelioDecryptor() {
    }

    /**
     * Uses the standard Base64 alphabet; a null input returns null before the key is checked.
     */
    public static String decrypt(String encrypted, String key) throws Exception {
        return decrypt(encrypted, key, false);
    }

    public static String decrypt(String encrypted, String key, boolean urlSafe) throws Exception {
        if (encrypted == null) {
            return null;
        }
        // Java's decoders accept input with or without '=' padding, so unpadded URL-safe text
        // decodes as well.
        Base64.Decoder decoder = urlSafe ? Base64.getUrlDecoder() : Base64.getDecoder();
        byte[] bytes = decoder.decode(encrypted.trim());
        Cipher cipher = ZaltelioEncryptor.cipher(Cipher.DECRYPT_MODE, key);
        byte[] plain = cipher.doFinal(bytes);
        // REPORT makes bytes that are not valid UTF-8 throw instead of turning into replacement
        // characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain)).toString();
    }
}
