/*
 * Makes random 16-character strings for use as secrets.
 */
package cn.mirevo.pay.common.utils;

import java.security.SecureRandom;

import org.springframework.stereotype.Component;

/**
 * 密钥生成器
 */
@Component
public class SecretGenerator {

    private static final String KEY_ARR = "abcdefghijklmnopqrsturwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static final SecureRandom RANDOM = new SecureRandom();

    public SecretGenerator() {
    }

    public String generate() {
        char[] charArray = KEY_ARR.toCharArray();
        StringBuilder stringBuilder = new StringBuilder();
        // Each of the 16 characters is an independent SecureRandom pick of an index into KEY_ARR,
        // so the result only ever contains characters of that string.
        for (int i = 0; i < 16; i++) {
            int index = RANDOM.nextInt(charArray.length);
            stringBuilder.append(charArray[index]);
        }
        return stringBuilder.toString();
    }
}
