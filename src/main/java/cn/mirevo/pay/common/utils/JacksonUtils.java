/*
 * Shares one ObjectMapper that omits null fields when writing and ignores unknown properties when
 * reading; changing its configuration affects every caller.
 */
package cn.mirevo.pay.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JacksonUtils {

    private static final ObjectMapper INSTANCE = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtils() {
        throw new UnsupportedOperationException();
    }

    public static ObjectMapper getInstance() {
        return INSTANCE;
    }
}
