/*
 * Produces a JSON string of any object with null fields dropped and the keys of every object in
 * sorted order. It serializes once, reparses into plain maps and lists, and serializes again with
 * map-key ordering on. It returns null and logs the error when any step throws.
 */
package cn.mirevo.pay.common.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties
public class JsonSortUtil {

    private static final Logger log = LoggerFactory.getLogger(JsonSortUtil.class);

    private JsonSortUtil() {
        throw new UnsupportedOperationException();
    }

    public static String sortBy(Object obj) {
        String orderByStr = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            String json = mapper.writeValueAsString(obj);
            // Key ordering applies only to Map values, so it affects the second write, which
            // serializes the generic maps built from the tree rather than the original object.
            mapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
            JsonNode jsonNode = mapper.readTree(json);
            Object request = mapper.treeToValue(jsonNode, Object.class);
            orderByStr = mapper.writeValueAsString(request);
        } catch (Exception ex) {
            log.error("sortBy with error", ex);
        }
        return orderByStr;
    }
}
