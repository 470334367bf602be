/*
 * Decrypts Base64 AES/ECB/PKCS5Padding ciphertext into a UTF-8 string.
 */
package cn.mirevo.pay.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * AES-256-ECB解密,密钥为商户key的md5(小写)
 */
public class AES256Util {

    private AES256Util() {
        throw new UnsupportedOperationException();
    }

    public static String decode(String base64Cipher, String key) throws Exception {
        // The key bytes are the 32 ASCII characters of the lowercase MD5 hex of key, giving a
        // 256-bit AES key. Bad padding or a wrong key makes doFinal throw.
        SecretKeySpec keySpec = new SecretKeySpec(DigestUtils.md5Hex(key).toLowerCase().getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        return new String(cipher.doFinal(Base64.decodeBase64(base64Cipher)), StandardCharsets.UTF_8);
    }
}
