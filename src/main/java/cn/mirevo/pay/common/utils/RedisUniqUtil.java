/*
 * Hands out increasing numbers from Redis counters through the atomic increment command, so
 * concurrent callers on any instance never receive the same value for a key.
 */
package cn.mirevo.pay.common.utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisUniqUtil {

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * 获取下一个唯一编号
     *
     * @param key    key
     * @param offset 偏移量
     */
    public Long getNextUniqNumber(String key, Long offset) {
        // A missing key counts as 0, so the first call returns the offset itself.
        return redisTemplate.opsForValue().increment(key, offset);
    }

    /**
     * 获取下一个唯一编号
     *
     * @param key key
     */
    public Long getNextUniqNumber(String key) {
        return redisTemplate.opsForValue().increment(key, 1L);
    }
}
